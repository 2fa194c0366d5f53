/*
 * Lists downloaded lesson audio in four tabs (essay reading, teacher explanation, word preview,
 * word and sentence) and plays it through one shared MediaPlayer. PureMVC notifications drive the
 * lifecycle: onRegister opens, initializes and builds the screen, and the close and back
 * notifications end the activity or route to a web view. loadOfflineList scans the app's external
 * files directory for one type at a time. It turns each package's data JSON into a list row and
 * stores the package's sorted audio files in _offlineFileMap under a "type-package" key. Row
 * callbacks reach playSingleAudio or playMultiAudio, which rebuild each stored file into a
 * playable temp file with getFS2, while a Handler loop refreshes the row's labels and seek bar
 * every 200 ms.
 */
package com.obvoza.zen.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.berwin.cocoadialog.CocoaDialog;
import com.berwin.cocoadialog.CocoaDialogAction;
import com.berwin.cocoadialog.CocoaDialogActionStyle;
import com.berwin.cocoadialog.CocoaDialogStyle;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.adapter.ap_OfflineListen;
import com.obvoza.zen.ui.model.m_ViewManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.interfaces.INotification;

/**
 * Acts as the mediator for the offline listening screen and also owns all playback state. The list
 * fields, the player fields and the "last*" view references are shared by the tab pages, the row
 * callbacks and the player's completion listener.
 */
public class v_OfflineListen extends BaseView {
    /**
     * Looked up by mediator name when the object is built. Its JSON decides where the back actions
     * go, and InitView may replace that JSON with the decoded content of its backUrl.
     */
    private m_ViewManager.m_ViewData m_viewData;
    /**
     * Handler() with no arguments binds to the looper of the constructing thread. Its only job
     * here is scheduling updateProgressAction, and clearOffline and endActivity remove everything
     * it has queued.
     */
    private Handler handler = new Handler();
    /**
     * Reads UPDATE_PROGRESS_TYPE when it runs rather than when it is created, so a mode change
     * made by playAudio or playAudioByNum takes effect on the next 200 ms tick.
     */
    private final Runnable updateProgressAction = () -> updateProgressBar(this.UPDATE_PROGRESS_TYPE);
    /**
     * playAudio sets 0, while playAudioByNum and updateCurrNum set 2. updateProgressBar writes the
     * time text only for 0 or 1, because in mode 2 the duration label shows the "n/total" count.
     * The value -1 stands until the first playback.
     */
    private int UPDATE_PROGRESS_TYPE = -1;//0: 單個檔案有position, 1: 單個檔案沒有position, 2: 多個檔案
    /**
     * Zero-based index into the File[] of the package that is playing in sequence. The completion
     * listener passes this index plus one to updateCurrNum to move to the next file.
     */
    private int _currPlayIndex = 0;
    /**
     * Maps "type-package" keys to the numerically sorted audio files of each package. clearOffline
     * replaces the map on every loadOfflineList call, so it only holds entries for the type that
     * was loaded last.
     */
    private HashMap<String, File[]> _offlineFileMap;
    /**
     * Resume positions in milliseconds, one per key. pauseAudio writes them, and so does
     * playAudioByTime when the player is not playing that key. playAudio reads them when it
     * starts, and the completion listener removes them.
     */
    private HashMap<String, Integer> _offlinePlayTimeRecord;
    /**
     * Key of the package currently loaded into the player. The empty string means nothing is
     * loaded. A match with the requested key makes the play methods resume instead of reloading
     * from disk.
     */
    private String _offlinePlayerKey;
    /**
     * Type passed to the latest loadOfflineList call. The completion listener switches on it to
     * choose between single-file and sequential behavior.
     */
    private String _offlineType;

    private MediaPlayer _mediaPlayer;
    /**
     * The decoded copy that the player reads now; the next decode and endActivity delete it.
     */
    private File _tempMp3;
    /**
     * Chunk size in bytes used only by getFS when it reads the source stream.
     */
    private int bufferSize = 200000;

    /**
     * The view data has to be fetched here because InitView, which runs from onRegister, reads and
     * may rewrite it.
     */
    public v_OfflineListen(String mediatorName, Object viewComponent) {
        super(mediatorName, viewComponent);
        m_viewData = v_ViewManager.GetViewData(mediatorName);
    }

    /**
     * Every name listed here is delivered to handleNotification, and names without a matching case
     * there fall through to the default branch.
     */
    @Override
    public String[] listNotificationInterests()
    {
        return new String[] {
                "a_OfflineListen_register",
                "a_OfflineListen_open",
                "a_OfflineListen_close",
                "a_OfflineListen_create",
                "a_OfflineListen_back",
                "a_OfflineListen_on_request_permissions_result",
                "a_OfflineListen_on_resume",
                "a_OfflineListen_on_pause",
                "a_OfflineListen_del_page_offline_listen_result",
        };
    }

    /**
     * Routes each notification to the matching lifecycle or result method. The open, close and
     * back cases pass the fixed module name "a_OfflineListen" along to the base class.
     */
    @Override
    public void handleNotification(INotification notification)
    {
        switch(notification.getName())
        {
            case "a_OfflineListen_register":
                registerView(notification.getBody());
                break;
            case "a_OfflineListen_open":
                OpenView(notification.getBody(), "a_OfflineListen", getActivity());
                break;
            case "a_OfflineListen_close":
                CloseView(notification.getBody(), "a_OfflineListen");
                break;
            case "a_OfflineListen_create":
                CreateView(notification.getBody());
                break;
            case "a_OfflineListen_del_page_offline_listen_result":
                delPageOfflineListenResult(notification.getBody());
                break;
            case "a_OfflineListen_on_pause":
                onPause();
                break;
            case "a_OfflineListen_on_resume":
                onResume();
                break;
            case "a_OfflineListen_back":
                BackView(notification.getBody(), "a_OfflineListen", getActivity());
                break;
            default:
        }
    }

    /**
     * The order matters here. The view is registered and opened first, then InitView decodes any
     * "back" payload, and CreateView runs only if InitView reports success, so that the screen is
     * built on data that has already been decoded.
     */
    @Override
    public void onRegister()
    {
        super.registerView(viewComponent);

        super.OpenView(m_viewData, mediatorName, getActivity());
        if (InitView(getActivity())) {
            CreateView(getActivity());
        }
    }

    /**
     * If the data has type "back" and carries a backUrl, the whole data object is replaced by the
     * JSON decoded from that Base64 text as UTF-8. From then on, the "type" inside the decoded
     * JSON controls the back navigation. A JSON error leaves the data unchanged, and the base
     * InitView runs in every case.
     */
    @Override
    public boolean InitView(Object viewComponent)
    {
        //unBase64 Data
        try {
            if (m_viewData != null && m_viewData.getData() != null)
                if(m_viewData.getData().has("type") && m_viewData.getData().getString("type").equals("back"))
                    if(m_viewData.getData().has("backUrl")) {
                        byte[] decodedBytes = Base64.decode(m_viewData.getData().getString("backUrl"), Base64.NO_WRAP);
                        JSONObject decodedBackUrlObj = new JSONObject(new String(decodedBytes, StandardCharsets.UTF_8));
                        m_viewData.setData(decodedBackUrlObj);
                    }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.InitView(viewComponent);
    }

    /**
     * Builds the screen in dependency order: page count, empty lists, play and pause icons, a new
     * player with its completion listener, the four loaded lists, and finally the pager. The pager
     * comes last because SimplePagerAdapter reads the list fields while it instantiates pages.
     */
    @Override
    public boolean CreateView(Object viewComponent)
    {
        super.CreateView(viewComponent);
        initAdapterTotal();
        initPageData();
        mDrawablePlay = ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play);
        mDrawablePause = ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_pause);
        if (_mediaPlayer != null) _mediaPlayer.release();
        _mediaPlayer = new MediaPlayer();
        // stop() followed by reset() puts the player back into the idle state. updateCurrNum
        // relies on that state, because it calls setDataSource without resetting first.
        _mediaPlayer.setOnCompletionListener(mp -> {
            _mediaPlayer.stop();
            _mediaPlayer.reset();
            if (_offlinePlayerKey != null && !_offlinePlayerKey.isEmpty()) {
                getActivity().runOnUiThread(() -> {
                    // 移除播放記憶
                    if (_offlinePlayTimeRecord != null)
                        _offlinePlayTimeRecord.remove(_offlinePlayerKey);
                    // 更改圖示
                    switch (_offlineType) {
                        // Single-file types: when the track ends, the row icon goes back to "play"
                        // and the key is cleared. The next tap then takes playAudio's reload path
                        // and starts from the beginning.
                        case "essay":
                        case "explanation":
                            Glide.with(getActivity()).load(mDrawablePlay).into(lastPlayerPlay);
                            _offlinePlayerKey = "";
                            break;
                        // Sequential types move on to the next file. For example, with 3 files,
                        // finishing index 2 calls updateCurrNum(key, 3). Since 3 is not less than
                        // 3, the icon and key are reset and playback stops.
                        case "sentence":
                        case "preview":
                            if (_offlineFileMap != null && _offlineFileMap.containsKey(_offlinePlayerKey) && _offlineFileMap.get(_offlinePlayerKey) != null) {
                                updateCurrNum(_offlinePlayerKey, _currPlayIndex + 1);
                            }
                            break;
                    }
                });
            }
        });
        // Each loadOfflineList call clears the player and rebuilds _offlineFileMap. Loading
        // "essay" last therefore leaves the map and _offlineType set for essay, which matches tab
        // 0, the tab shown first.
        wordSentenceList = loadOfflineList("sentence"); //單字與例句
        wordPreviewList = loadOfflineList("preview"); //單字預習
        teacherExplainList = loadOfflineList("explanation"); //老師講解
        essayReadList = loadOfflineList("essay"); //文章朗讀
        // Has to run after the four lists are assigned, because the pager adapter created inside
        // builds its pages from these fields.
        initComponent();
        return true;
    }

    /**
     * Stops playback, releases the player and finishes the activity first. Only after that is the
     * mediator removed from the facade and the base close run.
     */
    @Override
    public boolean CloseView(Object viewComponent, String moduleName)
    {
        endActivity();
        UIFacade.GetInstance().removeMediator(moduleName);

        return super.CloseView(viewComponent, moduleName);
    }

    /**
     * Does nothing while offline. Online, it builds an a_WebView request from the data's type:
     * "open" reuses the data as is, "back" decodes backUrl, and any other type goes to Home in vue
     * mode. The result is always false. If decoding fails, jsonObj stays null and is still sent.
     */
    @Override
    public boolean BackView(Object viewComponent, String moduleName, Activity activity)
    {
        if (checkNetwork()) {
            if (m_viewData != null && m_viewData.getData() != null) {
                String type;
                m_ViewManager.m_ViewData jsonObj = null;
                try {
                    if(m_viewData.getData().has("type")) type = m_viewData.getData().getString("type");
                    else type = "";
                    // Clears the shared edit flag before navigating away, so the edit mode does
                    // not carry over to the next time the list is opened.
                    GlobalData.OFFLINE_IS_EDITED = false;
                    if (type.equals("open")) {
                        jsonObj = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());
                    } else if (type.equals("back")) {
                        if(m_viewData.getData().has("backUrl")){
                            try {
                                // This path URL-decodes first and then Base64-decodes the bytes
                                // (using the default charset) with Bouncy Castle. InitView instead
                                // decodes the same field with Android's Base64 and no URL
                                // decoding.
                                String encodedUrl = URLDecoder.decode(m_viewData.getData().getString("backUrl"), "utf-8");
                                byte[] utf8EncodedBytes = encodedUrl.getBytes();
                                byte[] decodedBytes = org.bouncycastle.util.encoders.Base64.decode(utf8EncodedBytes);
                                String secondDecodedStr = new String(decodedBytes);
                                JSONObject backUrlObj = new JSONObject(secondDecodedStr);
                                jsonObj = new m_ViewManager.m_ViewData("", "a_WebView", "none", backUrlObj);
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A missing or unknown type falls back to the Home route.
                        jsonObj = new m_ViewManager.m_ViewData("", "a_WebView", "none", new JSONObject().put("backUrl", "Home").put("mode", "vue"));
                    }
                    sendNotification("a_ViewManager_open", jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * The facade removing this mediator triggers the same cleanup as closing the screen.
     */
    @Override
    public void onRemove(){ endActivity(); }

    /**
     * The view component is the hosting Activity. Null is returned when there is none, and callers
     * that dereference the result assume an activity is present.
     */
    public Activity getActivity()
    {
        if(viewComponent == null)
            return null;

        return ((Activity)viewComponent);
    }

    /**
     * Pending progress ticks are removed before the player is released, so updateProgressAction
     * never reads a released player. Setting the field to null makes any later call skip the
     * release, and updateProgressBar treats it as a position and duration of 0.
     */
    private void endActivity()
    {
        GlobalData.OFFLINE_IS_EDITED = false;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (_mediaPlayer != null) {
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_tempMp3 != null)
            _tempMp3.delete();
        if(getActivity() != null)
            getActivity().finish();
    }

    /**
     * One JSON object per package data file, each with an added "key" of the form "type-package".
     * They are rebuilt by CreateView and after a delete.
     */
    private JSONArray essayReadList;
    private JSONArray teacherExplainList;
    private JSONArray wordPreviewList;
    private JSONArray wordSentenceList;

    /**
     * Kept per page so that destroyItem removes the same view that instantiateItem added.
     */
    private View vEssayRead;
    private View vTeacherExplain;
    private View vWordPreview;
    private View vWordSentence;

    /**
     * Null until a page with data is instantiated. A new adapter is created every time the pager
     * rebuilds that page.
     */
    private ap_OfflineListen ap_EssayRead;
    private ap_OfflineListen ap_TeacherExplain;
    private ap_OfflineListen ap_WordPreview;
    private ap_OfflineListen ap_WordSentence;

    /**
     * Holds 0 to 3, and only its size is used, as the pager's page count.
     */
    private SimplePagerAdapter simplePagerAdapter;
    private ArrayList<Integer> pages;

    private TextView tvEdit;

    /**
     * Wires the pager to the tabs and sets up the edit and back buttons. The buttons are shown
     * only when a network is available at build time.
     */
    @SuppressLint("SetTextI18n")
    private void initComponent()
    {
        TabLayout tabLayout = getActivity().findViewById(R.id.tabLayout);
        ViewPager viewPager = getActivity().findViewById(R.id.viewPager);

        //設置Adapter
        simplePagerAdapter = new SimplePagerAdapter();
        viewPager.setAdapter(simplePagerAdapter);

        //將TabLayout和viewpager關聯起來
        tabLayout.setupWithViewPager(viewPager);

        // On a tab change, the list for that tab is reloaded only for its side effects.
        // clearOffline stops playback and rebuilds _offlineFileMap with that type's files, so a
        // play tap in the new tab can find its audio. The returned JSON is dropped.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // The positions follow the same order as getPageTitle and instantiateItem: essay,
                // explanation, preview, sentence.
                switch (position) {
                    case 0:
                        loadOfflineList("essay"); //文章朗讀
                        break;
                    case 1:
                        loadOfflineList("explanation"); //老師講解
                        break;
                    case 2:
                        loadOfflineList("preview"); //單字預習
                        break;
                    case 3:
                        loadOfflineList("sentence"); //單字與例句
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //tab未被選中
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //tab重新選中
            }
        });

        tvEdit = getActivity().findViewById(R.id.tvEdit);
        ImageView btnBack = getActivity().findViewById(R.id.btnBack);
        if (checkNetwork()) {
            tvEdit.setVisibility(View.VISIBLE);
            // Toggles the shared GlobalData.OFFLINE_IS_EDITED flag and the button text, then
            // notifies every adapter that exists so its rows re-bind in the new mode.
            tvEdit.setOnClickListener(v -> {
                if (GlobalData.OFFLINE_IS_EDITED) {
                    tvEdit.setText("編輯");
                    GlobalData.OFFLINE_IS_EDITED = false;
                } else {
                    tvEdit.setText("完成");
                    GlobalData.OFFLINE_IS_EDITED = true;
                }
                if (ap_EssayRead != null) ap_EssayRead.notifyDataSetChanged();
                if (ap_TeacherExplain != null)  ap_TeacherExplain.notifyDataSetChanged();
                if (ap_WordPreview != null) ap_WordPreview.notifyDataSetChanged();
                if (ap_WordSentence != null) ap_WordSentence.notifyDataSetChanged();
            });

            btnBack.setVisibility(View.VISIBLE);
            // Uses the same routing as BackView, but checks the network again at tap time and
            // shows the offline alert if the connection has dropped since the screen was built.
            btnBack.setOnClickListener(v -> {
                if (checkNetwork()) {
                    if (m_viewData != null && m_viewData.getData() != null) {
                        String type;
                        m_ViewManager.m_ViewData jsonObj = null;
                        try {
                            if(m_viewData.getData().has("type")) type = m_viewData.getData().getString("type");
                            else type = "";
                            GlobalData.OFFLINE_IS_EDITED = false;
                            if (type.equals("open")) {
                                jsonObj = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());
                            } else if (type.equals("back")) {
                                if(m_viewData.getData().has("backUrl")){
                                    try {
                                        String encodedUrl = URLDecoder.decode(m_viewData.getData().getString("backUrl"), "utf-8");
                                        byte[] utf8EncodedBytes = encodedUrl.getBytes();
                                        byte[] decodedBytes = org.bouncycastle.util.encoders.Base64.decode(utf8EncodedBytes);
                                        String secondDecodedStr = new String(decodedBytes);
                                        JSONObject backUrlObj = new JSONObject(secondDecodedStr);
                                        jsonObj = new m_ViewManager.m_ViewData("", "a_WebView", "none", backUrlObj);
                                    } catch (JSONException | UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                jsonObj = new m_ViewManager.m_ViewData("", "a_WebView", "none", new JSONObject().put("backUrl", "Home").put("mode", "vue"));
                            }
                            sendNotification("a_ViewManager_open", jsonObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ShowOfflineAlert();
                }
            });

        } else {
            // INVISIBLE hides the buttons but keeps their space in the layout.
            tvEdit.setVisibility(View.INVISIBLE);
            btnBack.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Four pages, one per offline type.
     */
    private void initAdapterTotal() {
        pages = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            pages.add(i);
        }
    }

    /**
     * Gives each list an empty value before the player and real lists exist, so nothing reads a
     * null list if pages are built early.
     */
    private void initPageData() {
        essayReadList = new JSONArray();
        teacherExplainList = new JSONArray();
        wordPreviewList = new JSONArray();
        wordSentenceList = new JSONArray();
    }

    /**
     * Play/pause icon of the row that currently owns the player, or null when none does.
     * clearOffline resets it to "play" and then clears it.
     */
    private ImageView lastPlayerPlay;
    private Drawable mDrawablePlay;
    private Drawable mDrawablePause;
    /**
     * Toggles single-file playback for a row whose views arrive inside data. If no row owns the
     * player, this row takes it and starts. If the same row is tapped, it pauses or resumes. If
     * another row is tapped, the old icon goes back to "play", the old labels are dropped, and the
     * new row starts. The label and seek bar references are taken after playback starts, so the
     * first refresh that reaches them comes from the 200 ms tick.
     */
    private void playSingleAudio(JSONObject data, String key) {
        if (data.has("ivPlayerPlay")) {
            try {
                ImageView ivPlayerPlay = data.has("ivPlayerPlay") ? (ImageView) data.get("ivPlayerPlay") : null;
                if (lastPlayerPlay == null) {
                    lastPlayerPlay = ivPlayerPlay;
                    Glide.with(getActivity()).load(mDrawablePause).into(lastPlayerPlay);
                    playAudio(key);
                } else if (lastPlayerPlay != null && ivPlayerPlay == lastPlayerPlay) {
                    if (_mediaPlayer.isPlaying()) {
                        Glide.with(getActivity()).load(mDrawablePlay).into(lastPlayerPlay);
                        pauseAudio(key);
                    } else {
                        Glide.with(getActivity()).load(mDrawablePause).into(lastPlayerPlay);
                        playAudio(key);
                    }
                } else if (lastPlayerPlay != null && ivPlayerPlay != lastPlayerPlay) {
                    if (lastPosition != null) lastPosition = null;
                    if (lastDuration != null) lastDuration = null;
                    Glide.with(getActivity()).load(mDrawablePlay).into(lastPlayerPlay);
                    lastPlayerPlay = ivPlayerPlay;
                    Glide.with(getActivity()).load(mDrawablePause).into(lastPlayerPlay);
                    playAudio(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data.has("tvPosition")) {
            try {
                lastPosition = data.has("tvPosition") ? (TextView) data.get("tvPosition") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data.has("tvDuration")) {
            try {
                lastDuration = data.has("tvDuration") ? (TextView) data.get("tvDuration") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data.has("seekBar")) {
            try {
                lastSeekBar = data.has("seekBar") ? (SeekBar) data.get("seekBar") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts or resumes one package's first audio file in time-display mode 0. A matching key
     * means the same source is still loaded, so it only seeks to any saved position and starts.
     * Otherwise the player is reset, file index 0 is rebuilt through getFS2, prepared, moved to
     * the saved position and started. For example, pausing at 42000 ms stores 42000, and the next
     * tap seeks back there.
     */
    private void playAudio(String key) {
        UPDATE_PROGRESS_TYPE = 0;
        if (_mediaPlayer != null) {
            if (_offlinePlayerKey != null && !_offlinePlayerKey.isEmpty() && _offlinePlayerKey.equals(key)) {
                _mediaPlayer.pause();
                if (_offlinePlayTimeRecord != null && _offlinePlayTimeRecord.containsKey(key)) {
                    int _currPlayPosition = _offlinePlayTimeRecord.get(key);
                    _mediaPlayer.seekTo(_currPlayPosition);
                }
                _mediaPlayer.start();
                updateProgressBar(UPDATE_PROGRESS_TYPE);
            } else {
                _offlinePlayerKey = key;
                // reset() is allowed from any state and returns the player to idle, which
                // setDataSource requires. stop() is called only while playing.
                if (_mediaPlayer.isPlaying()) _mediaPlayer.stop();
                _mediaPlayer.reset();
                if (_offlineFileMap != null && _offlineFileMap.size() > 0 && _offlineFileMap.containsKey(key) && _offlineFileMap.get(key).length > 0) {
                    try {
                        FileInputStream fis;
                        // getFS2 returns null when the stored file lacks the device marker or
                        // cannot be converted. In that case nothing is played, even though
                        // _offlinePlayerKey has already changed.
                        fis = getFS2(new FileInputStream(_offlineFileMap.get(key)[0]), key);
                        if (fis != null) {
                            _mediaPlayer.setDataSource(fis.getFD());
                            fis.close();
                            _mediaPlayer.prepare();
                            if (_offlinePlayTimeRecord != null && _offlinePlayTimeRecord.containsKey(key)) {
                                int _currPlayPosition = _offlinePlayTimeRecord.get(key);
                                _mediaPlayer.seekTo(_currPlayPosition);
                            }
                            _mediaPlayer.start();
                            updateProgressBar(UPDATE_PROGRESS_TYPE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same three tap cases as playSingleAudio, but for packages made of several files. Switching
     * to a new row restarts at file 0, and resuming the same row replays the current index through
     * playAudioByNum.
     */
    private void playMultiAudio(JSONObject data, String key) {
        if (data.has("ivPlayerPlay")) {
            try {
                ImageView ivPlayerPlay = data.has("ivPlayerPlay") ? (ImageView) data.get("ivPlayerPlay") : null;
                if (lastPlayerPlay == null) {
                    lastPlayerPlay = ivPlayerPlay;
                    Glide.with(getActivity()).load(mDrawablePause).into(lastPlayerPlay);
                    _currPlayIndex = 0;
                    playAudioByNum(key, _currPlayIndex);
                } else if (lastPlayerPlay != null && ivPlayerPlay == lastPlayerPlay) {
                    if (_mediaPlayer.isPlaying()) {
                        Glide.with(getActivity()).load(mDrawablePlay).into(lastPlayerPlay);
                        pauseAudio(key);
                    } else {
                        Glide.with(getActivity()).load(mDrawablePause).into(lastPlayerPlay);
                        playAudioByNum(key, _currPlayIndex);
                    }
                } else if (lastPlayerPlay != null && ivPlayerPlay != lastPlayerPlay) {
                    Glide.with(getActivity()).load(mDrawablePlay).into(lastPlayerPlay);
                    lastPlayerPlay = ivPlayerPlay;
                    Glide.with(getActivity()).load(mDrawablePause).into(lastPlayerPlay);
                    _currPlayIndex = 0;
                    playAudioByNum(key, _currPlayIndex);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data.has("tvPosition")) {
            try {
                lastPosition = data.has("tvPosition") ? (TextView) data.get("tvPosition") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data.has("tvDuration")) {
            try {
                lastDuration = data.has("tvDuration") ? (TextView) data.get("tvDuration") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data.has("seekBar")) {
            try {
                lastSeekBar = data.has("seekBar") ? (SeekBar) data.get("seekBar") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays file playIndex of a package in mode 2 and shows "n/total" in the duration label. The
     * same key with the same index restarts the player, at any saved position first. Any other
     * combination reloads from disk, and an index at or beyond the array length leaves the player
     * reset and silent. Unlike playAudio, saved positions are not read when reloading.
     */
    private void playAudioByNum(String key, int playIndex) {
        UPDATE_PROGRESS_TYPE = 2;
        if (_mediaPlayer != null) {
            if (_offlinePlayerKey != null && !_offlinePlayerKey.isEmpty() && _offlinePlayerKey.equals(key) && _currPlayIndex == playIndex) {
                _mediaPlayer.pause();
                if (_offlinePlayTimeRecord != null && _offlinePlayTimeRecord.containsKey(key)) {
                    _mediaPlayer.seekTo(_offlinePlayTimeRecord.get(key));
                }
                _mediaPlayer.start();
                updateProgressBar(UPDATE_PROGRESS_TYPE);
            } else {
                _offlinePlayerKey = key;
                if (_mediaPlayer.isPlaying()) _mediaPlayer.stop();
                _mediaPlayer.reset();
                if (_offlineFileMap != null && _offlineFileMap.size() > 0 && _offlineFileMap.containsKey(key)) {
                    File[] fileArray = _offlineFileMap.get(key);
                    if (fileArray != null && fileArray.length > playIndex) {
                        try {
                            // Updated only after the bounds check, so the completion listener's
                            // "index + 1" always starts from an index that has played.
                            _currPlayIndex = playIndex;
                            FileInputStream fis;
                            fis = getFS2(new FileInputStream(fileArray[_currPlayIndex]), key);
                            if (fis != null) {
                                _mediaPlayer.setDataSource(fis.getFD());
                                fis.close();
                                _mediaPlayer.prepare();
                                _mediaPlayer.start();
                                updateProgressBar(UPDATE_PROGRESS_TYPE);
                                updateNumDuration(playIndex, fileArray.length);
                            }
                        } catch (IOException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a seek bar drag. If this key is loaded and playing, it jumps at once. Otherwise the
     * position is saved, and playAudio will seek there the next time this key starts.
     */
    private void playAudioByTime(String key, int _currPlayPosition) {
        if (key != null && !key.equals("") && key.equals(_offlinePlayerKey)) {
            if (_mediaPlayer != null) {
                if (_mediaPlayer.isPlaying()) {
                    _mediaPlayer.pause();
                    _mediaPlayer.seekTo(_currPlayPosition);
                    _mediaPlayer.start();
                } else {
                    _offlinePlayTimeRecord.put(key, _currPlayPosition);
                }
            }
        } else {
            _offlinePlayTimeRecord.put(key, _currPlayPosition);
        }
    }

    /**
     * The position is saved before pausing so that playAudio can restore it even after a
     * clearOffline or a reload. Nothing happens unless this key is the one playing.
     */
    private void pauseAudio(String key) {
        if (key != null && !key.equals("") && key.equals(_offlinePlayerKey) && _mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _offlinePlayTimeRecord.put(key, _mediaPlayer.getCurrentPosition());
            _mediaPlayer.pause();
        }
    }

    /**
     * Skips ahead 10 s while playing, stopping 100 ms before the end. For example, at 55000 ms of
     * 60000, the target 65000 is clamped to 59900.
     */
    private void forwardAudio(String key) {
        if (key != null && !key.equals("") && key.equals(_offlinePlayerKey) && _mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _mediaPlayer.pause();
            int _currPlayPosition = _mediaPlayer.getCurrentPosition() + 10000;
            if (_currPlayPosition >= _mediaPlayer.getDuration())
                _currPlayPosition = _mediaPlayer.getDuration() - 100;
            _mediaPlayer.seekTo(_currPlayPosition);
            _mediaPlayer.start();
        }
    }

    /**
     * Jumps back 10 s while playing, not going below 0. For example, 4000 ms gives -6000, which
     * becomes 0.
     */
    private void rewindAudio(String key) {
        if (key != null && !key.equals("") && key.equals(_offlinePlayerKey) && _mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _mediaPlayer.pause();
            int _currPlayPosition = _mediaPlayer.getCurrentPosition() - 10000;
            if (_currPlayPosition < 0) _currPlayPosition = 0;
            _mediaPlayer.seekTo(_currPlayPosition);
            _mediaPlayer.start();
        }
    }

    /**
     * Views of the row that owns playback, taken from the row's play data. updateProgressBar
     * writes to whichever ones are non-null.
     */
    private TextView lastPosition;
    private TextView lastDuration;
    private SeekBar lastSeekBar;

    /**
     * Copies the player's position and duration to the current row. Time text is written only in
     * modes 0 and 1, and the seek bar is updated in every mode. The method reposts itself every
     * 200 ms only while the player is playing, so the loop stops on pause or completion, and each
     * start path has to call it again. The duration check leaves the label alone while getDuration
     * is not positive.
     */
    private void updateProgressBar(int type) {
        long position = _mediaPlayer == null ? 0 : _mediaPlayer.getCurrentPosition();
        long duration = _mediaPlayer == null ? 0 : _mediaPlayer.getDuration();
        if (type == 0 || type == 1) {
            if (lastPosition != null)
                lastPosition.setText(ToMMSS(position));
            if (duration > 0 && lastDuration != null)
                lastDuration.setText(ToMMSS(duration));
        }
        if (lastSeekBar != null) {
            lastSeekBar.setMax((int) duration);
            lastSeekBar.setProgress((int) position);
        }
        if (_mediaPlayer != null && _mediaPlayer.isPlaying() && handler != null) {
            handler.postDelayed(updateProgressAction, 200);
        }
    }

    /**
     * Moves sequential playback to file playIndex. It calls setDataSource directly, so it relies
     * on the completion listener having already reset the player. Past the last file it puts the
     * icon back to "play" and clears the key and index, which ends the sequence.
     */
    private void updateCurrNum(String key, int playIndex) {
        if (_offlineFileMap != null && _offlineFileMap.size() > 0 && _offlineFileMap.containsKey(key)) {
            File[] fileArray = _offlineFileMap.get(key);
            if (fileArray != null && fileArray.length > playIndex) {
                UPDATE_PROGRESS_TYPE = 2;
                try {
                    _currPlayIndex = playIndex;
                    FileInputStream fis;
                    fis = getFS2(new FileInputStream(fileArray[_currPlayIndex]), key);
                    if (fis != null) {
                        _mediaPlayer.setDataSource(fis.getFD());
                        fis.close();
                        _mediaPlayer.prepare();
                        _mediaPlayer.start();
                        updateProgressBar(UPDATE_PROGRESS_TYPE);
                        updateNumDuration(playIndex, fileArray.length);
                    }
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                Glide.with(getActivity()).load(mDrawablePlay).into(lastPlayerPlay);
                _offlinePlayerKey = "";
                _currPlayIndex = 0;
            }
        }
    }

    /**
     * Shows a one-based count, so index 0 of 5 files reads "1/5".
     */
    @SuppressLint("SetTextI18n")
    private void updateNumDuration(int playIndex, int audioSize) {
        if (lastDuration != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(playIndex + 1).append("/").append(audioSize);
            lastDuration.setText(buffer);
        }
    }

    private JSONArray loadOfflineList(String type) {
        File cacheRootPath = getActivity().getExternalFilesDir(null);
        clearOffline();
        _offlineType = type;
        JSONArray listJsonArray = new JSONArray();
        File path = new File(cacheRootPath.getAbsolutePath() + "/lesson/" + type);
        if (path.isDirectory()) {
            File[] packageFiles = path.listFiles();
            if (packageFiles != null && packageFiles.length > 0) {
                // newest package first
                Arrays.sort(packageFiles, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                for (File packageFile : packageFiles) {
                    if (packageFile.isDirectory()) {
                        File[] categoryFiles = packageFile.listFiles();
                        if (categoryFiles != null) {
                            for (File categoryFile : categoryFiles) {
                                if (categoryFile.isDirectory()) {
                                    if (categoryFile.getName().equals("data")) {
                                        File[] dataFiles = categoryFile.listFiles();
                                        if (dataFiles != null) {
                                            for (File dataFile : dataFiles) {
                                                if (dataFile.isFile()) {
                                                    try {
                                                        StringBuilder stringBuilder = new StringBuilder();
                                                        BufferedReader bufferedReader = new BufferedReader(new FileReader(dataFile));
                                                        String line;
                                                        while ((line = bufferedReader.readLine()) != null) {
                                                            stringBuilder.append(line).append('\n');
                                                        }
                                                        bufferedReader.close();
                                                        // Empty files are skipped. A package holding several
                                                        // data files produces several rows that share one
                                                        // key.
                                                        if (!stringBuilder.toString().equals("")) {
                                                            JSONObject dataJsonObject = new JSONObject(stringBuilder.toString());
                                                            // The same "type-package" string becomes the
                                                            // _offlineFileMap key, which is how a row's play
                                                            // request finds its audio files.
                                                            dataJsonObject.put("key", type + "-" + packageFile.getName());
                                                            listJsonArray.put(dataJsonObject);
                                                        }
                                                    } catch (IOException | JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    } else if (categoryFile.getName().equals("file")) {
                                        File[] fileFiles = categoryFile.listFiles();
                                        if (fileFiles != null)
                                            Arrays.sort(fileFiles, new Comparator<File>() {
                                                @Override
                                                public int compare(File o1, File o2) {
                                                    // Orders audio files by their numeric names, so
                                                    // "10", "2", "1" sort as 1, 2, 10. A name that is
                                                    // not a number counts as 0 and sorts first.
                                                    return extractNumber(o1.getName()) - extractNumber(o2.getName());
                                                }

                                                private int extractNumber(String fileName) {
                                                    int fileNumber = 0;
                                                    try {
                                                        fileNumber = Integer.parseInt(fileName);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    return fileNumber;
                                                }
                                            });
                                        // Stored even when listFiles returned null. playAudioByNum
                                        // checks for null before using an entry.
                                        _offlineFileMap.put(type + "-" + packageFile.getName(), fileFiles);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return listJsonArray;
    }

    /**
     * Resets the playing row's icon before forgetting it, then replaces the file map and saved
     * positions, which drops all resume points. It cancels pending progress ticks and stops and
     * resets the player without releasing it, so the same instance can load the next source.
     */
    private void clearOffline() {
        if (lastPlayerPlay != null)
            Glide.with(getActivity()).load(mDrawablePlay).into(lastPlayerPlay);
        _offlineFileMap = new HashMap<String, File[]>();
        _offlinePlayTimeRecord = new HashMap<String, Integer>();
        _offlinePlayerKey = "";
        _offlineType = "";
        lastPosition = null;
        lastDuration = null;
        lastPlayerPlay = null;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (_mediaPlayer != null) {
            if (_mediaPlayer.isPlaying()) _mediaPlayer.stop();
            _mediaPlayer.reset();
        }
    }

    /**
     * Asks for confirmation before deleting a downloaded package. On confirm, it sends the delete
     * request, removes the package folder, reloads that type's list into its adapter, and calls
     * notifyDataSetChanged on the pager. Because getItemPosition returns POSITION_NONE, every page
     * is rebuilt, and a tab whose list is now empty shows the empty layout.
     */
    private void deleteAudioPopup(String displayTitle, String type, String lsid, String packageName) {
        Dialog dialog = new Dialog(getActivity(), R.style.alert_dialog_light);
        View view = getActivity().getLayoutInflater().inflate(R.layout.modal_delete_audio, null);
        //夾格內容
        dialog.setContentView(view);

        TextView tvContent = view.findViewById(R.id.tvContent);
        TextView tvLeft = view.findViewById(R.id.tvLeftName);
        TextView tvRight = view.findViewById(R.id.tvRightName);

        tvContent.setText("確定要刪除此項目" + displayTitle + "的音檔嗎?");
        tvRight.setOnClickListener(v -> {
            dialog.dismiss();
            delPageOfflineListen(lsid, type);
            deletePackage(type, packageName);
            // Reloading also stops playback and leaves _offlineFileMap holding only this type.
            switch (type) {
                case "essay":
                    if (ap_EssayRead != null) {
                        essayReadList = loadOfflineList("essay"); //文章朗讀
                        ap_EssayRead.updateJsonArray(essayReadList);
                    }
                    break;
                case "explanation":
                    if (ap_TeacherExplain != null) {
                        teacherExplainList = loadOfflineList("explanation"); //老師講解
                        ap_TeacherExplain.updateJsonArray(teacherExplainList);
                    }
                    break;
                case "preview":
                    if (ap_WordPreview != null) {
                        wordPreviewList = loadOfflineList("preview"); //單字預習
                        ap_WordPreview.updateJsonArray(wordPreviewList);
                    }
                    break;
                case "sentence":
                    if (ap_WordSentence != null) {
                        wordSentenceList = loadOfflineList("sentence"); //單字與例句
                        ap_WordSentence.updateJsonArray(wordSentenceList);
                    }
                    break;
            }
            simplePagerAdapter.notifyDataSetChanged();
        });
        tvLeft.setOnClickListener(v -> dialog.dismiss());
        dialog.show();

        Display d = getActivity().getWindowManager().getDefaultDisplay();    //取螢幕度、高度
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // The dialog width is set to 90% of the screen width, for example 972 px on a 1080 px
        // display.
        p.width = (int) (d.getWidth() * 0.9);
        dialog.getWindow().setAttributes(p);
    }

    /**
     * Sends uid, lsid and dtid as the body, using the PureMVC notification type as the third
     * argument to mark the operation.
     */
    private void delPageOfflineListen(String lsid, String dtid) {
        try {
            JSONObject data = new JSONObject()
                    .put("uid", GlobalData.UID())
                    .put("lsid", lsid)
                    .put("dtid", dtid);
            sendNotification("a_OfflineListen_general_result", data, "a_OfflineListen_del_page_offline_listen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the folder name by removing every occurrence of the type text and every hyphen. For
     * example, type "essay" with package "essay-123" gives lesson/essay/123. Blank arguments
     * delete nothing.
     */
    private void deletePackage(String type, String packageName) {
        if (packageName != null && !packageName.isEmpty() && type != null && !type.isEmpty()) {
            String packageNumber = packageName.replace(type, "").replace("-", "");
            File cacheRootPath = getActivity().getExternalFilesDir(null);
            File path = new File(cacheRootPath.getAbsolutePath() + "/lesson/" + type + "/" + packageNumber);
            deleteAll(path);
        }
    }

    /**
     * Depth first, because File.delete removes a directory only once it is empty. Failed deletions
     * are ignored, and a path that does not exist is skipped.
     */
    private void deleteAll(File file) { //刪除非空目錄
        if (!file.exists()) return;
        if (file.isFile()) {
            file.delete();
            return;
        }
        File[] fileArray = file.listFiles();
        if (fileArray != null) {
            for (File subFile : fileArray)
                deleteAll(subFile);
        }
        file.delete();
    }

    /**
     * Converts milliseconds to mm:ss, switching to hh:mm:ss from one hour on. For example, 65000
     * gives "01:05", and 3723000 gives 3723 s, which is "01:02:03".
     */
    @SuppressLint("DefaultLocale")
    private String ToMMSS(long msec) {
        long sec = msec / 1000;
        long second = sec % 60;
        long minute = sec / 60 % 60;
        long hour = sec / 3600;
        if (hour > 0) {
            return new Formatter().format("%02d:%02d:%02d", hour, minute, second).toString();
        } else {
            return new Formatter().format("%02d:%02d", minute, second).toString();
        }
    }

    /**
     * Chunked form of getFS2's conversion. Full bufferSize chunks are decoded one at a time, and
     * only the first one is checked for the device UUID and rearranged. A short read ends the
     * loop, and the remaining bytes are then read using available().
     */
    private FileInputStream getFS(InputStream is, String name) {
        try {
            // File.createTempFile requires a prefix of at least three characters, and
            // "type-package" keys meet that. The suffix "mp3" has no leading dot.
            File tempMp3 = File.createTempFile(name, "mp3", getActivity().getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            byte[] byteArray = new byte[bufferSize];
            int content = 0;
            boolean isFUUID = false;
            while((content = is.read(byteArray)) != -1){
                if(content != bufferSize) break;
                StringBuilder stringBuilder = new StringBuilder(new String(byteArray));
                if(!isFUUID){
                    if(stringBuilder.toString().contains(GlobalData.UUID(getActivity()))){
                        stringBuilder.replace(0, GlobalData.UUID(getActivity()).length(), "");
                        String replaceStr = stringBuilder.substring(stringBuilder.length()-1024, stringBuilder.length());
                        stringBuilder.delete(stringBuilder.length()-1024, stringBuilder.length()).insert(0, replaceStr);
                    }
                    isFUUID = true;
                }
                fos.write(Base64.decode(stringBuilder.toString(), Base64.NO_WRAP));
            }
            byte[] lastContent = new byte[is.available()+1];
            is.read(lastContent);
            StringBuilder finalStringBuilder = new StringBuilder(new String(lastContent));
            fos.write(Base64.decode(finalStringBuilder.toString(), Base64.NO_WRAP));
            fos.close();
            return new FileInputStream(tempMp3);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole stored file into one string. If it contains the device UUID, the first
     * UUID-length characters are removed, the final 1024 characters are moved to the front, and
     * the result is Base64-decoded into a temp file in the cache directory. A stream over that
     * temp file is returned. The removal always starts at index 0 wherever the UUID was found.
     * Content without the UUID, or any exception, gives null.
     */
    private FileInputStream getFS2(InputStream finputStream, String name) {
        // The stored file is read whole here, so its stream is closed here too.
        try (InputStream source = finputStream) {
            // An empty file is only logged, and processing goes on.
            if(((FileInputStream)finputStream).getChannel().size() == 0){
                Log.e(getMediatorName(),"The FileInputStream has no content!");
            }
            byte[] byteArray = new byte[finputStream.available()];
            finputStream.read(byteArray);
            StringBuilder stringBuilder = new StringBuilder(new String(byteArray));
            if(stringBuilder.toString().contains(GlobalData.UUID(getActivity()))){
                stringBuilder.replace(0, GlobalData.UUID(getActivity()).length(), "");
                String replaceStr = stringBuilder.substring(stringBuilder.length()-1024, stringBuilder.length());
                stringBuilder.delete(stringBuilder.length()-1024, stringBuilder.length()).insert(0, replaceStr);
                //Get File
                File tempMp3 = File.createTempFile(name, "mp3", getActivity().getCacheDir());
                tempMp3.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(tempMp3);
                fos.write(Base64.decode(stringBuilder.toString(), Base64.NO_WRAP));
                fos.close();
                if (_tempMp3 != null)
                    _tempMp3.delete();
                _tempMp3 = tempMp3;
                return new FileInputStream(tempMp3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True only when an active network exists and reports both available and connected. The edit
     * and back controls depend on this result.
     */
    protected boolean checkNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // 獲取網路連接訊息
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isAvailable() && info.isConnected();
    }

    /**
     * Offers two choices: quit the app, or clear the edit flag and send a_OfflineListen_create.
     * The second rebuilds the screen through CreateView, and the rebuild hides the edit and back
     * buttons because the network check now fails.
     */
    private void ShowOfflineAlert(){
        new CocoaDialog.Builder(getActivity(), CocoaDialogStyle.alert)
            .setTitle("離線狀態")
            .setMessage("目前為離線狀態，無法使用此功能")
            .addAction(new CocoaDialogAction("離開app", CocoaDialogActionStyle.cancel, Color.rgb(75, 200, 174), dialog -> {
                dialog.dismiss();
                // killProcess ends the current process, and System.exit runs only if that call
                // returns.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }))
            .addAction(new CocoaDialogAction("切換離線模式", CocoaDialogActionStyle.normal, Color.rgb(75, 200, 174), dialog -> {
                dialog.dismiss();
                GlobalData.OFFLINE_IS_EDITED = false;
                UIFacade.GetInstance().sendNotification("a_OfflineListen_create");
            }))
            .build().show();
    }

    //-----------------------------------------------Notification AREA
    private void delPageOfflineListenResult(Object body) {
    }
    private void onPause() {
    }
    private void onResume() { }

    /**
     * Builds each of the four pages on demand from the current list fields. Every page gets a
     * fresh view and adapter each time, and POSITION_NONE makes notifyDataSetChanged rebuild them
     * all.
     */
    private class SimplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view;
            switch (position) {
                case 0: //文章朗讀
                    if (essayReadList != null && essayReadList.length() > 0) {
                        vEssayRead = View.inflate(container.getContext(), R.layout.x_offline_listen_data, null);
                        RecyclerView recyclerView = vEssayRead.findViewById(R.id.recyclerView);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        // The adapter's "type" argument is passed on as the player key, so it has
                        // to equal a "type-package" key in _offlineFileMap for playback to find
                        // files.
                        ap_EssayRead = new ap_OfflineListen(getActivity(), essayReadList, new ap_OfflineListen.OnItemClickListener() {
                            @Override
                            public void onDeleteItem(int position, String lsid, String key) {
                                // The row's key is passed as deleteAudioPopup's packageName, so
                                // it must have the form deletePackage expects.
                                deleteAudioPopup("文章朗讀", "essay", lsid, key);
                            }

                            @Override
                            public void onPlayItem(JSONObject jsonElements, String type) {
                                playSingleAudio(jsonElements, type);
                            }

                            @Override
                            public void onRewind(String type) {
                                rewindAudio(type);
                            }

                            @Override
                            public void onForward(String type) {
                                forwardAudio(type);
                            }

                            @Override
                            public void onSeekBarSlide(String type, int progress) {
                                playAudioByTime(type, progress);
                            }
                        }, "essay");
                        recyclerView.setAdapter(ap_EssayRead);
                    } else {
                        vEssayRead = View.inflate(container.getContext(), R.layout.x_offline_listen_empty, null);
                    }
                    view = vEssayRead;
                    break;
                case 1: //老師講解
                    if (teacherExplainList != null && teacherExplainList.length() > 0) {
                        vTeacherExplain = View.inflate(container.getContext(), R.layout.x_offline_listen_data, null);
                        RecyclerView recyclerView = vTeacherExplain.findViewById(R.id.recyclerView);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        ap_TeacherExplain = new ap_OfflineListen(getActivity(), teacherExplainList, new ap_OfflineListen.OnItemClickListener() {
                            @Override
                            public void onDeleteItem(int position, String lsid, String key) {
                                deleteAudioPopup("老師講解", "explanation", lsid, key);
                            }

                            @Override
                            public void onPlayItem(JSONObject jsonElements, String type) {
                                playSingleAudio(jsonElements, type);
                            }

                            @Override
                            public void onRewind(String type) {
                                rewindAudio(type);
                            }

                            @Override
                            public void onForward(String type) {
                                forwardAudio(type);
                            }

                            @Override
                            public void onSeekBarSlide(String type, int progress) {
                                playAudioByTime(type, progress);
                            }
                        }, "explanation");
                        recyclerView.setAdapter(ap_TeacherExplain);
                    } else {
                        vTeacherExplain = View.inflate(container.getContext(), R.layout.x_offline_listen_empty, null);
                    }
                    view = vTeacherExplain;
                    break;
                case 2: //單字預習
                    if (wordPreviewList != null && wordPreviewList.length() > 0) {
                        vWordPreview = View.inflate(container.getContext(), R.layout.x_offline_listen_data, null);
                        RecyclerView recyclerView = vWordPreview.findViewById(R.id.recyclerView);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        ap_WordPreview = new ap_OfflineListen(getActivity(), wordPreviewList, new ap_OfflineListen.OnItemClickListener() {
                            @Override
                            public void onDeleteItem(int position, String lsid, String key) {
                                deleteAudioPopup("單字預習", "preview", lsid, key);
                            }

                            @Override
                            public void onPlayItem(JSONObject jsonElements, String type) {
                                // Preview rows go through playMultiAudio, which plays the
                                // package's files one after another.
                                playMultiAudio(jsonElements, type);
                            }

                            @Override
                            public void onRewind(String type) {
                                rewindAudio(type);
                            }

                            @Override
                            public void onForward(String type) {
                                forwardAudio(type);
                            }

                            @Override
                            public void onSeekBarSlide(String type, int progress) {
                                playAudioByTime(type, progress);
                            }
                        }, "preview");
                        recyclerView.setAdapter(ap_WordPreview);
                    } else {
                        vWordPreview = View.inflate(container.getContext(), R.layout.x_offline_listen_empty, null);
                    }
                    view = vWordPreview;
                    break;
                case 3: //單字與例句
                    if (wordSentenceList != null && wordSentenceList.length() > 0) {
                        vWordSentence = View.inflate(container.getContext(), R.layout.x_offline_listen_data, null);
                        RecyclerView recyclerView = vWordSentence.findViewById(R.id.recyclerView);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        ap_WordSentence = new ap_OfflineListen(getActivity(), wordSentenceList, new ap_OfflineListen.OnItemClickListener() {
                            @Override
                            public void onDeleteItem(int position, String lsid, String key) {
                                deleteAudioPopup("單字與例句", "sentence", lsid, key);
                            }

                            @Override
                            public void onPlayItem(JSONObject jsonElements, String type) {
                                playMultiAudio(jsonElements, type);
                            }

                            @Override
                            public void onRewind(String type) {
                                rewindAudio(type);
                            }

                            @Override
                            public void onForward(String type) {
                                forwardAudio(type);
                            }

                            @Override
                            public void onSeekBarSlide(String type, int progress) {
                                playAudioByTime(type, progress);
                            }
                        }, "sentence");
                        recyclerView.setAdapter(ap_WordSentence);
                    } else {
                        vWordSentence = View.inflate(container.getContext(), R.layout.x_offline_listen_empty, null);
                    }
                    view = vWordSentence;
                    break;
                default:
                    return 0;
            }
            container.addView(view);
            return view;
        }

        /**
         * Removes the view stored for this position. Since the fields hold only the latest
         * instance per tab, it is that instance that gets removed.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = null;
            switch (position) {
                case 0:
                    view = vEssayRead;
                    break;
                case 1:
                    view = vTeacherExplain;
                    break;
                case 2:
                    view = vWordPreview;
                    break;
                case 3:
                    view = vWordSentence;
                    break;
                default:
                    return;
            }
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key object.
            return object == view;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Marks every page as changed, so the pager destroys and rebuilds all of them after
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        /**
         * The titles follow the order that instantiateItem and the tab listener use for positions
         * 0 to 3.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = "文章朗讀";
                    break;
                case 1:
                    title = "老師講解";
                    break;
                case 2:
                    title = "單字預習";
                    break;
                case 3:
                    title = "單字與例句";
                    break;
            }
            return title;
        }
    }
}
