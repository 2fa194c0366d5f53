/*
 * Shows the full explanation page for either one word or one sentence, as a PureMVC mediator that
 * drives an Activity passed in as its view component. On registration it reads lwid or lssid from
 * the stored view data, inflates the matching layout, and sends a page request through
 * a_AllExplanation_general_result. The reply comes back as a _result notification, which fills the
 * views. Speaker icons play HLS audio in two steps: PlayMusic stores the URL and requests a token,
 * then getTokenResult appends the token and starts the shared MediaPlayer. The collect button
 * sends a collect or an uncollect request depending on isCollect, and that flag only changes when
 * a reply reports no error.
 */
package com.obvoza.zen.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.model.m_AllExplanation;
import com.obvoza.zen.ui.model.m_ViewManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.CustomHtmlTag.CustomText;
import org.obvoza.utils.CustomHtmlTag.HtmlTagHandler;
import org.obvoza.utils.CustomHtmlTag.SpanTag;
import org.puremvc.java.interfaces.INotification;

/**
 * Keeps one page's state across notifications: model holds the last reply, isCollect mirrors the
 * collect icon, and the view fields are only filled once initAllExplanationWord or
 * initAllExplanationSentence has inflated a layout.
 */
public class v_AllExplanation extends BaseView {

    /**
     * Replaced on every page result. The speaker click handlers read its record and do nothing
     * while it is still null, that is, before the first reply arrives.
     */
    private m_AllExplanation model;
    private TextView tvName, tvPhonetic, tvCode1, tvCodeName1, tvCode2, tvCodeName2;
    private TextView tvSentenceName1, tvSentenceDescription1, tvSentenceName2, tvSentenceDescription2;
    /**
     * ivSpeakImage is not bound from the layout; it points at whichever speaker icon was tapped
     * last, so the completion listener and the token reply know which icon to update.
     */
    private ImageView btnBack, btnCollect, ivSpeakerName, ivSpeakerSentence1, ivSpeakerSentence2, ivSpeakImage;
    private boolean isCollect = false;               //是否收藏
    /**
     * Cleared by the success branch of each collect and uncollect result; both collect click
     * handlers return early while it is true.
     */
    private boolean isSendAPI = false;               //收藏單字的API發送中，先把收藏按鈕鎖住
    /**
     * Drawable the tapped speaker showed before playback, put back by the completion listener or
     * by StopMusic when another icon is tapped.
     */
    private Drawable beforeImage;
    private m_ViewManager.m_ViewData m_viewData;
    /**
     * Created once in CreateView and reused for every clip; endActivity resets, releases and nulls
     * it.
     */
    private MediaPlayer _mediaPlayer;                // 建立一個MediaPlayer 物件
    /**
     * Kept as text: an Integer in the view data becomes its decimal string, e.g. 112 becomes
     * "112". The empty string means this is not a word page.
     */
    private String lwid = "";                        // 單字的資料庫id
    private String lssid = "";                       // 單句的資料庫id
    /**
     * Holds only the most recent request's URL, so if two token requests overlap, both replies
     * build on the later URL.
     */
    private String tempWordM3u8 = "";                // 存取m3u8，因為要先取得token，得到再接上去
    private TextView tvDescription;                  //單句說明
    private TextView tvExplanation;                  //單句解釋


    /**
     * Returns null before a view component exists; otherwise casts it, so the component must be an
     * Activity.
     */
    public Activity getActivity() {
        if (viewComponent == null) return null;
        return (Activity) viewComponent;
    }

    /**
     * Fetches the stored view data for this mediator's name; getViewData later reads the back
     * payload, lwid and lssid from it.
     */
    public v_AllExplanation(String name, Object viewComponent) {
        super(name, viewComponent);
        m_viewData = v_ViewManager.GetViewData(name);
    }

    @Override
    public String[] listNotificationInterests() {
        // Each name ending in _result delivers the reply to a request this view sent under the
        // same name without that suffix, e.g. a_AllExplanation_get_token is answered by
        // a_AllExplanation_get_token_result.
        return new String[]
        {
            "a_AllExplanation_register",
            "a_AllExplanation_open",
            "a_AllExplanation_close",
            "a_AllExplanation_create",
            "a_AllExplanation_back",
            "a_AllExplanation_get_token_result",
            "a_AllExplanation_collect_word_result",
            "a_AllExplanation_uncollect_word_result",
            "a_AllExplanation_collect_sentence_result",
            "a_AllExplanation_uncollect_sentence_result",
            "a_AllExplanation_get_page_all_explanation_word_result",
            "a_AllExplanation_get_page_all_explanation_sentence_result",
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        // Dispatches on the notification name alone; every result handler then ignores a body that
        // is not a RestApiModel.
        switch (notification.getName()) {
            case "a_AllExplanation_register":
                registerView(notification.getBody());
                break;
            case "a_AllExplanation_open":
                OpenView(notification.getBody(), "a_AllExplanation", getActivity());
                break;
            case "a_AllExplanation_close":
                CloseView(notification.getBody(), "a_AllExplanation");
                break;
            case "a_AllExplanation_back":
                BackView(notification.getBody(), "a_AllExplanation", getActivity());
                break;
            case "a_AllExplanation_get_token_result":
                getTokenResult(notification.getBody());
                break;
            case "a_AllExplanation_collect_word_result":
                collectWordResult(notification.getBody());
                break;
            case "a_AllExplanation_uncollect_word_result":
                unCollectWordResult(notification.getBody());
                break;
            case "a_AllExplanation_collect_sentence_result":
                collectSentenceResult(notification.getBody());
                break;
            case "a_AllExplanation_uncollect_sentence_result":
                unCollectSentenceResult(notification.getBody());

                break;
            case "a_AllExplanation_get_page_all_explanation_word_result":
                getPageAllExplanationWordResult(notification.getBody());
                break;
            case "a_AllExplanation_get_page_all_explanation_sentence_result":
                getPageAllExplanationSentenceResult(notification.getBody());
                break;
            case "a_AllExplanation_on_resume":
                onResume();
                break;
            case "a_AllExplanation_on_pause":
                onPause();
                break;
        }
    }

    @Override
    public void onRegister() {
        // Registers and opens itself with the stored view data, then builds the page only if
        // InitView returns true.
        super.registerView(viewComponent);
        super.OpenView(m_viewData, mediatorName, getActivity());

        if (InitView(getActivity()))
            CreateView(getActivity());
    }

    @Override
    public boolean InitView(Object activity) {
        // Reads lwid and lssid before the base initialisation, so CreateView can already choose a
        // layout from them.
        getViewData();
        return super.InitView(activity);
    }

    @Override
    public boolean CreateView(Object activity) {
        // The player is created before any layout, because the speaker handlers and the token
        // reply use _mediaPlayer without a null check.
        super.CreateView(activity);

        // 初始化MediaPlayer
        initMediaPlayer();

        // 把所有解釋欄的內容放上去
        if (!lwid.equals("")) {
            // A word id takes precedence over a sentence id; when both are empty no layout is set
            // and no request is sent. The layout is inflated before the request so the result
            // handler finds its views bound.
            initAllExplanationWord();
            getPageAllExplanationWord();
        } else if (!lssid.equals("")){
            initAllExplanationSentence();
            getPageAllExplanationSentence();
        }
        return true;
    }

    @Override
    public boolean CloseView(Object input, String fromMediatorName) {
        // 這裡寫 關閉程式要做的事
        endActivity();
        // Releases the player and finishes the Activity first, then lets the base class finish the
        // close.
        return super.CloseView(input, fromMediatorName);
    }

    @Override
    public boolean BackView(Object input, String fromMediatorName, Activity activity) {
        // 這裡寫 返回時 要做的特殊動作
        StopMusic(null);
        // Goes back by asking the view manager to close this view; the base BackView is not called
        // here.
        sendNotification("a_ViewManager_close", "a_AllExplanation");
        return false;
    }

    @Override
    public void onRemove() {
        // Same teardown as CloseView. endActivity's null check makes a second call skip the
        // already released player.
        endActivity();
    }

    /**
     * reset before release drops any loaded source; the player field is nulled so later calls see
     * that it is gone.
     */
    private void endActivity(){
        if(_mediaPlayer !=null){
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer=null;
        }
        if (getActivity() !=null) {
            getActivity().finish();
        }
    }

    private void getViewData() {
        if (m_viewData != null && m_viewData.getData() != null) {
            try {
                // A "back" entry carries the page to restore as Base64-encoded JSON in backUrl. It
                // replaces the view data before the ids are read, so the ids come from the
                // restored page.
                if (m_viewData.getData().has("type")) {
                    String strNext = m_viewData.getData().getString("type");

                    switch (strNext) {
                        case "back":
                            if (m_viewData.getData().has("backUrl")) {
                                // Decoded without line wrapping, then read as UTF-8 text.
                                // Malformed JSON throws a JSONException, caught below, before lwid
                                // and lssid are reset, so they keep their earlier values.
                                byte[] byte1 = Base64.decode(m_viewData.getData().getString("backUrl"), Base64.NO_WRAP);
                                JSONObject backData = new JSONObject(new String(byte1, StandardCharsets.UTF_8));
                                m_viewData.setData(backData);
                            }
                            break;
                    }
                }


                // Reset first so that a missing key, or a value that is neither a String nor an
                // Integer (a Long, for example), leaves the id empty.
                lwid = "";
                if (m_viewData.getData().has("lwid")) {
                    if (m_viewData.getData().get("lwid") instanceof String)
                        lwid = (String) m_viewData.getData().get("lwid");
                    else if (m_viewData.getData().get("lwid") instanceof Integer)
                        lwid = "" + m_viewData.getData().get("lwid");

                }

                // Same rule as lwid: only a String or an Integer value is taken, and anything else
                // leaves lssid empty.
                lssid = "";
                if (m_viewData.getData().has("lssid")) {
                    if (m_viewData.getData().get("lssid") instanceof String)
                        lssid = (String) m_viewData.getData().get("lssid");
                    else if (m_viewData.getData().get("lssid") instanceof Integer)
                        lssid = "" + m_viewData.getData().get("lssid");

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates the word layout and wires its handlers. It must run before
     * getPageAllExplanationWordResult, which writes into these views without null checks.
     */
    private void initAllExplanationWord(){

        getActivity().setContentView(R.layout.x_all_explanation_word);
        btnBack = (ImageView) getActivity().findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            StopMusic(null);
            sendNotification("a_ViewManager_close", "a_AllExplanation");
        });
        btnCollect = (ImageView) getActivity().findViewById(R.id.btnCollect);
        btnCollect.setOnClickListener(v -> {
            // Ignores taps while a collect request is pending. Otherwise isCollect picks the
            // request: collected sends uncollect, not collected sends collect.
            if (isSendAPI)
                return;

            if (isCollect) {            //收藏狀態就執行去收藏
                unCollectWord();
            } else {                    //去收藏狀態就執行收藏
                collectWord();
            }
        });
        tvName = (TextView) getActivity().findViewById(R.id.tvName);
        ivSpeakerName = (ImageView) getActivity().findViewById(R.id.ivSpeakerName);
        ivSpeakerName.setOnClickListener(v -> {
            // Calling StopMusic first restores the previously tapped icon, or restarts the player
            // and shows the playing image when this same icon is tapped again.
            StopMusic(v);
            if(model!=null&&model.record!=null) {
                // Plays only when the word audio URL is non-empty. The result handler also hides
                // this icon when the URL is empty or the text "null".
                if (model.record.phoneticAudioUrlM3u8 != null && model.record.phoneticAudioUrlM3u8.length() > 0)
                    PlayMusic(v, model.record.phoneticAudioUrlM3u8);
            }
        });
        tvPhonetic = (TextView) getActivity().findViewById(R.id.tvPhonetic);
        tvCode1 = (TextView) getActivity().findViewById(R.id.tvCode1);
        tvCodeName1 = (TextView) getActivity().findViewById(R.id.tvCodeName1);
        ivSpeakerSentence1 = (ImageView) getActivity().findViewById(R.id.ivSpeakerSentence1);
        ivSpeakerSentence1.setOnClickListener(v -> {
            StopMusic(v);
            if(model!=null&&model.record!=null) {
                // Only a null check here, but the result handler hides this icon for an empty or
                // "null" URL, so a visible icon always has a URL.
                if (model.record.audioUrlM3u8_1 != null)
                    PlayMusic(v, model.record.audioUrlM3u8_1);
            }
        });
        tvSentenceName1 = (TextView) getActivity().findViewById(R.id.tvSentenceName1);
        tvSentenceDescription1 = (TextView) getActivity().findViewById(R.id.tvSentenceDescription1);
        tvCode2 = (TextView) getActivity().findViewById(R.id.tvCode2);
        tvCodeName2 = (TextView) getActivity().findViewById(R.id.tvCodeName2);
        ivSpeakerSentence2 = (ImageView) getActivity().findViewById(R.id.ivSpeakerSentence2);
        ivSpeakerSentence2.setOnClickListener(v -> {
            StopMusic(v);
            if(model!=null&&model.record!=null) {
                // Same guard as the first sentence's speaker, using the second sentence's audio
                // URL.
                if (model.record.audioUrlM3u8_2 != null)
                    PlayMusic(v, model.record.audioUrlM3u8_2);
            }
        });
        tvSentenceName2 = (TextView) getActivity().findViewById(R.id.tvSentenceName2);
        tvSentenceDescription2 = (TextView) getActivity().findViewById(R.id.tvSentenceDescription2);
    }

    private void initAllExplanationSentence(){
            getActivity().setContentView(R.layout.x_all_explanation_sentence);
            btnBack = (ImageView) getActivity().findViewById(R.id.btnBack);
            btnBack.setOnClickListener(v -> {
                StopMusic(null);
                sendNotification("a_ViewManager_close", "a_AllExplanation");
            });
            btnCollect = (ImageView) getActivity().findViewById(R.id.btnCollect);
            // A sentence page hides the collect button when UID is empty, i.e. no user is logged
            // in; the word layout leaves the button visible.
            if(GlobalData.UID().equals("")) {       //未登入則隱藏收藏
                btnCollect.setVisibility(View.GONE);
            } else {
                btnCollect.setVisibility(View.VISIBLE);
            }
            btnCollect.setOnClickListener(v -> {
                // Same pending-request guard and isCollect choice as the word page, but it sends
                // the sentence requests keyed by lssid.
                if(isSendAPI)
                    return;

                if(isCollect){            //收藏狀態就執行去收藏
                    unCollectSentence();
                } else {                    //去收藏狀態就執行收藏
                    collectSentence();
                }
            });
            tvName = (TextView) getActivity().findViewById(R.id.tvName);
            tvDescription = (TextView) getActivity().findViewById(R.id.tvDescription);
            tvExplanation = (TextView) getActivity().findViewById(R.id.tvExplanation);
    }

    private void initMediaPlayer(){
        // One player for the whole page. The completion listener resets it to the idle state,
        // which setDataSource in getTokenResult requires for the next clip.
        _mediaPlayer = new MediaPlayer();

        // 設定播完要做的事
        _mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            // 停止媒體播放器，再換回原本的圖示
            _mediaPlayer.stop();
            _mediaPlayer.reset();
            // Restores the drawable saved by PlayMusic into the icon that was playing, posted
            // through runOnUiThread.
            getActivity().runOnUiThread(() -> {
                Glide.with(getActivity())
                        .load(beforeImage)
                        .into(ivSpeakImage);
            });
        });
    }

    /**
     * 播放音頻
     * */
    private void PlayMusic(View v, String output){
        // Saves the icon's current drawable before getTokenResult swaps in the playing image; v
        // must be an ImageView. No audio starts here: playback begins only when the token reply
        // arrives.
        beforeImage = ((ImageView) v).getDrawable();
        ivSpeakImage = (ImageView) v;
        getToken(output);
    }

    /**
     * 停止音頻
     * */
    private void StopMusic(View v){
        // Same icon tapped again: start() is called only while the clip is still playing, and the
        // playing image is shown. In any other
        // case, including v null from the back button, the saved drawable goes back on the last
        // played icon. Neither branch calls stop(); stop and reset happen in getTokenResult when a
        // new clip begins.
        if(v!=null && ivSpeakImage==v) {
            if (_mediaPlayer.isPlaying())
                _mediaPlayer.start();
            getActivity().runOnUiThread(() -> {
                ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing));
            });
        }  else {
            if(ivSpeakImage!=null) {
                Glide.with(getActivity())
                        .load(beforeImage)
                        .into(ivSpeakImage);
            }
        }
    }

    private void getPageAllExplanationWord(){
        JSONObject data = new JSONObject();
        try{
            // The request pairs the user id with the word id; the reply arrives as
            // a_AllExplanation_get_page_all_explanation_word_result.
            data.put("uid", GlobalData.UID());
            data.put("lwid", lwid);
            sendNotification("a_AllExplanation_general_result", data, "a_AllExplanation_get_page_all_explanation_word");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getPageAllExplanationWordResult(Object input){
        if(input instanceof RestApiModel) {
            //先把API 的值傳入model
            model = new m_AllExplanation(input);

            // Maps the global size setting to a text size in sp, the unit of setTextSize(float): 0
            // gives 16, 1 gives 20, 2 gives 12, and anything else 0. The name is drawn 1.33 times
            // larger, e.g. setting 0 gives 16 × 1.33 = 21.28.
            double fontSize = 0;
            switch(GlobalData.GLOBAL_FONT_SIZE){
                case 0:
                    fontSize = 16;
                    break;
                case 1:
                    fontSize = 20;
                    break;
                case 2:
                    fontSize = 12;
                    break;
                default:
                    fontSize = 0;
                    break;
            }

            tvName.setTextSize((float)(fontSize*1.33));
            tvName.setText(CustomText.ReplaceHtml(model.record.name));
            tvPhonetic.setTextSize((float)fontSize);
            tvPhonetic.setText(CustomText.ReplaceHtml(model.record.phonetic));

            if (btnCollect != null) {
                // isCollect is taken from the reply's "Y" flag, so the next tap sends the opposite
                // request; any other value counts as not collected.
                if (model.record.isCollect.equals("Y")) {
                    isCollect = true;
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
                } else {
                    isCollect = false;
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023));
                }
            }

            //空的要拿掉元件(單字原音播放)
            if (model.record.phoneticAudioUrlM3u8.length()>0 && !model.record.phoneticAudioUrlM3u8.equals("null"))
                ivSpeakerName.setVisibility(View.VISIBLE);
            else
                ivSpeakerName.setVisibility(View.GONE);

            // Each field below is shown only when non-empty and not the literal text "null".
            // Otherwise hideComponent collapses it to zero height, so the row takes no vertical
            // room.
            if (model.record.speechCode1.length()>0 && !model.record.speechCode1.equals("null")){
                tvCode1.setTextSize((float)fontSize);
                tvCode1.setText(model.record.speechCode1);
                tvCode1.setVisibility(View.VISIBLE);
            } else {
                hideComponent(tvCode1);
            }

            if (model.record.speechName1.length()>0 && !model.record.speechName1.equals("null")){
                tvCodeName1.setTextSize((float)fontSize);
                tvCodeName1.setText(model.record.speechName1);
                tvCodeName1.setVisibility(View.VISIBLE);
            } else {
                hideComponent(tvCodeName1);
            }

            //空的要拿掉元件(句子原音播放)
            if (model.record.audioUrlM3u8_1.length()>0 && !model.record.audioUrlM3u8_1.equals("null"))
                ivSpeakerSentence1.setVisibility(View.VISIBLE);
            else
                ivSpeakerSentence1.setVisibility(View.GONE);

            // Sentences and their descriptions go through ChangeTextColor so marked keywords are
            // coloured; part-of-speech codes and names are set as plain text.
            if (model.record.sentenceName1.length()>0 && !model.record.sentenceName1.equals("null")){
                tvSentenceName1.setTextSize((float)fontSize);
                tvSentenceName1.setText(ChangeTextColor(model.record.sentenceName1));
                tvSentenceName1.setVisibility(View.VISIBLE);
            } else {
                hideComponent(tvSentenceName1);
            }

            if (model.record.sentenceDescription1.length()>0 && !model.record.sentenceDescription1.equals("null")){
                tvSentenceDescription1.setTextSize((float)fontSize);
                tvSentenceDescription1.setText(ChangeTextColor(model.record.sentenceDescription1));
                tvSentenceDescription1.setVisibility(View.VISIBLE);
            } else {
                hideComponent(tvSentenceDescription1);
            }

            if (model.record.speechCode2.length()>0 && !model.record.speechCode2.equals("null")){
                tvCode2.setTextSize((float)fontSize);
                tvCode2.setText(model.record.speechCode2);
                tvCode2.setVisibility(View.VISIBLE);
            } else {
                hideComponent(tvCode2);
            }

            if (model.record.speechName2.length()>0 && !model.record.speechName2.equals("null")){
                tvCodeName2.setTextSize((float)fontSize);
                tvCodeName2.setText(model.record.speechName2);
                tvCodeName2.setVisibility(View.VISIBLE);
            } else {
                hideComponent(tvCodeName2);
            }

            //空的要拿掉元件(句子原音播放)
            if (model.record.audioUrlM3u8_2.length()>0 && !model.record.audioUrlM3u8_2.equals("null"))
                ivSpeakerSentence2.setVisibility(View.VISIBLE);
            else
                ivSpeakerSentence2.setVisibility(View.GONE);

            if (model.record.sentenceName2.length()>0 && !model.record.sentenceName2.equals("null")){
                tvSentenceName2.setTextSize((float)fontSize);
                tvSentenceName2.setText(ChangeTextColor(model.record.sentenceName2));
                tvSentenceName2.setVisibility(View.VISIBLE);
            } else {
                hideComponent(tvSentenceName2);
            }

            if (model.record.sentenceDescription2.length()>0 && !model.record.sentenceDescription2.equals("null")){
                tvSentenceDescription2.setTextSize((float)fontSize);
                tvSentenceDescription2.setText(ChangeTextColor(model.record.sentenceDescription2));
                tvSentenceDescription2.setVisibility(View.VISIBLE);
            } else {
                hideComponent(tvSentenceDescription2);
            }

        }
    }

    private void getPageAllExplanationSentence(){
        JSONObject data = new JSONObject();
        try{
            data.put("uid", GlobalData.UID());
            // The request pairs the user id with the sentence id; the reply arrives as
            // a_AllExplanation_get_page_all_explanation_sentence_result.
            data.put("lssid", lssid);
            sendNotification("a_AllExplanation_general_result", data, "a_AllExplanation_get_page_all_explanation_sentence");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getPageAllExplanationSentenceResult(Object input){
        if(input instanceof RestApiModel) {
            //先把API 的值傳入model
            model = new m_AllExplanation(input);

            // btnCollect was bound by initAllExplanationSentence before this request was sent, and
            // it gets the icon even when it is hidden for logged-out users.
            if(model.record.lesson_sentence_is_collect.equals("Y")) {
                isCollect = true;
                btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
            } else{
                isCollect = false;
                btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023));
            }

            // Name and description get the keyword colouring; the explanation below is rendered as
            // full HTML instead.
            tvName.setText(ChangeTextColor(model.record.lesson_sentence_name));
            tvDescription.setText(ChangeTextColor(model.record.lesson_sentence_description));

            Spanned spannable;
            HtmlTagHandler htmlTagHandler = new HtmlTagHandler();

            htmlTagHandler.registerTag("span", new SpanTag(getActivity()));
            // The same HtmlTagHandler, with SpanTag registered for span, is passed both as the
            // image getter and as the tag handler, so span tags in the explanation are handled by
            // SpanTag.
            spannable = Html.fromHtml(model.record.lesson_sentence_explanation, htmlTagHandler, htmlTagHandler);
            tvExplanation.setText(spannable);

        }
    }

    // =================================================================================================
    // get token
    // =================================================================================================
    private void getToken(String m3u8){
        try{
            // Remembers the clip URL so getTokenResult can append the token; the reply arrives as
            // a_AllExplanation_get_token_result.
            tempWordM3u8 = m3u8;
            JSONObject data = new JSONObject();
            data.put("src", m3u8);
            sendNotification("a_AllExplanation_general_result", data, "a_AllExplanation_get_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getTokenResult(Object input) {
        if (input instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) input;
            // Plays only when error_code is empty and data is present. A missing get_video_token
            // or data level skips playback silently, and the icon stays unchanged.
            if (result.error_code.isEmpty() && result.data != null) {
                try {
                    JSONObject jObj = null;
                    if (result.data.has("get_video_token")) {
                        jObj = (JSONObject) result.data.get("get_video_token");
                    }

                    if (jObj != null) {
                        JSONObject jData = null;
                        if(jObj.has("data"))
                            jData = (JSONObject) jObj.get("data");

                        if(jData!=null){
                            String token = "";
                            if(jData.has("token"))
                                token = jData.getString("token");

                            // A missing token key still builds a URL ending in "?token=" with an
                            // empty value; with token abc, ".../v.m3u8" becomes
                            // ".../v.m3u8?token=abc".
                            tempWordM3u8 = tempWordM3u8 + "?token=" + token;

                            // Stops a clip that is still playing and resets it to idle so the new
                            // source is accepted; a clip that already finished was reset by the
                            // completion listener.
                            if (_mediaPlayer.isPlaying()) {
                                _mediaPlayer.stop();
                                _mediaPlayer.reset();
                            }
                            // 設定資料來源（加入資料地址）
                            try {
                                // prepare() is synchronous, so this waits until the stream is
                                // ready before start(). An IOException skips playback and the icon
                                // keeps its old drawable.
                                _mediaPlayer.setDataSource(tempWordM3u8);
                                // 媒體播放器準備就緒
                                _mediaPlayer.prepare();
                                // 開始播放音樂
                                _mediaPlayer.start();
                                getActivity().runOnUiThread(() -> {
                                    Glide.with(getActivity())
                                            .load(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing))
                                            .into(ivSpeakImage);
                                });

                            } catch (IOException e) {
                                e.printStackTrace();
                                _mediaPlayer.reset();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // =================================================================================================
    // Collect   unCollect
    // =================================================================================================
    private void collectWord(){
        // Sends the word id and user id; collectWordResult updates the icon and flags only when
        // the reply succeeds.
        JSONObject data = new JSONObject();
        try{
            data.put("lwid",lwid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_AllExplanation_general_result", data, "a_AllExplanation_collect_word");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void collectWordResult(Object input){
        if(input instanceof RestApiModel) {
            RestApiModel result = (RestApiModel)input;
            // On an error the icon, isCollect and isSendAPI all stay as they were.
            if(result.error_code.isEmpty()) {
                btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
                isCollect = true;
                isSendAPI = false;

            }
        }
    }

    private void unCollectWord(){
        try{
            JSONObject data = new JSONObject();
            data.put("lwid",lwid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_AllExplanation_general_result", data, "a_AllExplanation_uncollect_word");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void unCollectWordResult(Object input){
        if(input instanceof RestApiModel) {
            if (((RestApiModel) input).error_code.isEmpty()) {
                // On success shows the uncollected icon and clears isCollect, so the next tap
                // sends a collect request again.
                Glide.with(getActivity())
                        .load(R.drawable.img023)
                        .into(btnCollect);
                isCollect = false;
                isSendAPI = false;
            }
        }
    }
    private void collectSentence(){
        JSONObject data = new JSONObject();
        try{
            // Sentence counterpart of collectWord, keyed by lssid instead of lwid.
            data.put("lssid",lssid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_AllExplanation_general_result", data, "a_AllExplanation_collect_sentence");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void collectSentenceResult(Object input){
        if(input instanceof RestApiModel) {
            RestApiModel result = (RestApiModel)input;
            // Same rule as the word result: state changes only when error_code is empty.
            if(result.error_code.isEmpty()) {
                btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
                isCollect = true;
                isSendAPI = false;

            }
        }
    }

    private void unCollectSentence(){
        try{
            JSONObject data = new JSONObject();
            data.put("lssid",lssid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_AllExplanation_general_result", data, "a_AllExplanation_uncollect_sentence");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void unCollectSentenceResult(Object input){
        if(input instanceof RestApiModel) {
            // On success shows the uncollected icon and clears isCollect, mirroring
            // unCollectWordResult.
            if (((RestApiModel) input).error_code.isEmpty()) {
                Glide.with(getActivity())
                        .load(R.drawable.img023)
                        .into(btnCollect);
                isCollect = false;
                isSendAPI = false;
            }
        }
    }

    // =================================================================================================
    // Hide View
    // =================================================================================================
    private void hideComponent(View component) {
        // Changes only the height of the view's existing layout params, so the view stays in the
        // layout with its width and margins.
        ViewGroup.LayoutParams param = component.getLayoutParams();
        param.height = 0;
        component.setLayoutParams(param);
    }

    // =================================================================================================
    // change color & style part
    // =================================================================================================

    private SpannableStringBuilder ChangeTextColor(String text){
        // Returns the text with every dic_gcolor span's contents coloured #00b99d and all of these
        // tags removed. Positions are found in the tagged copy and mapped onto the stripped text.
        String t1 = text;
        //htmlTag移除
        t1 = t1.replace("<p>","").replace("</p>","").replace("<i>","").replace("</i>","").replace("<strong>","").replace("</strong>","");
        t1 = CustomText.ReplaceHtml(t1);

        // The opening marker is 25 characters and the closing one 7; these lengths convert
        // positions in the tagged string into positions in the stripped one.
        String keyword = "<span class=\"dic_gcolor\">";
        String keyword2 = "</span>";
        String tempString = t1;
        int countTotal = t1.length();
        int keywordLength = keyword.length();
        int keywordLength2 = keyword2.length();
        int beginPosition = 0;
        int endPosition = 0;
        int offset = 0;                 // 已處理部分在最後字串中的長度

        //移除字串多餘的字
        t1 = t1.replace(keyword,"").replace(keyword2,"");

        SpannableStringBuilder style = new SpannableStringBuilder(t1);          //建立最後要呈現的字串

        //尋找keyword，有找到就上色
        while(countTotal>0){
            beginPosition = tempString.indexOf(keyword);
            if (beginPosition == -1)
                return style;
            endPosition = tempString.indexOf(keyword2);

            // offset tracks where the scanned part ends in the stripped text. For "ab<span
            // class="dic_gcolor">cd</span>ef": beginPosition 2 and endPosition 29, so start is 2
            // and offset becomes 29 − 25 = 4, colouring "cd" in "abcdef". tempString then
            // continues at "ef", and any later match is shifted by 4.
            int start = beginPosition + offset;
            offset += endPosition - keywordLength;

            //設定被特定字顏色
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#00b99d")), start, offset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // countTotal also bounds the loop: it drops by the characters of tempString consumed on
            // each pass, and the loop ends once it reaches zero or below.
            countTotal -= endPosition + keywordLength2;

            // Scanning resumes after the closing marker. Each opening marker is matched with the
            // first closing marker found in the remaining text.
            tempString = tempString.substring(endPosition+keywordLength2);      // 去掉已經掃過的字串
        }

        return  style;
    }

    /**
     * Empty hooks: pausing and resuming leave the player and the views as they are.
     */
    private void onPause() {

    }

    private void onResume() {

    }

    // =========================================================
    // unit test
    // =========================================================
    private RestApiModel unitTest(){

        // Builds a sample word reply by hand: one lesson_word record and two
        // lesson_word_sentence_speech records, wrapped in a RestApiModel with empty second and
        // third arguments.
        try{
            // JSONObject.put replaces an existing key, so the repeated insertt keeps the second
            // value.
            JSONObject word1 = new JSONObject()
                    .put("prefixid", "zen")
                    .put("lwid", "112")
                    .put("name","organism")
                    .put("description", "")
                    .put("explanation", "")
                    .put("phonetic", "/\u02cb\u0254rg\u0259n\u0375\u026az\u0259m/")
                    .put("part_of_speech", "")
                    .put("lsid", "18")
                    .put("seq", "3")
                    .put("switch", "Y")
                    .put("insertt", "2021-01-20 17:50:23")
                    .put("insertt", "2021-01-20 17:50:23")
                    .put("alid", "479")
                    .put("is_collect", "N");

            JSONArray lesson_word = new JSONArray();
            lesson_word.put(word1);

            // The sentence name carries a dic_gcolor span, the form ChangeTextColor colours once
            // the reply is displayed.
            JSONObject word_sentence1 = new JSONObject()
                    .put("prefixid", "zen")
                    .put("lwsid", "87")
                    .put("name", "Though there are a few exceptions, the vast majority of <span class=\"dic_gcolor\">living organisms</span> cannot live without oxygen.")
                    .put("description", "雖然有極少數例外，但絕大多數的有機生命體在沒有氧氣的情況下都無法存活。")
                    .put("explanation", "")
                    .put("lwid", "112")
                    .put("seq", "10")
                    .put("switch", "Y")
                    .put("insertt", "2021-01-20 17:50:23")
                    .put("insertt", "2021-01-20 17:50:23")
                    .put("alid", "480")
                    .put("speech_name", "有機體")
                    .put("speech_code", "n.")
                    .put("audio_url_m3u8", "http://media.example/vod/formal/480/v.m3u8")
                    .put("audio_url_endat", "http://media.example/vod/formal/480/480.endat");

            JSONObject word_sentence2 = new JSONObject()
                    .put("prefixid", "zen")
                    .put("lwsid", "87")
                    .put("name", "The evening <span class=\"dic_gcolor\"> performance </span> begins at 8 o'clock.")
                    .put("description", "晚上的演出八點開始。")
                    .put("explanation", "")
                    .put("lwid", "112")
                    .put("seq", "10")
                    .put("switch", "Y")
                    .put("insertt", "2021-01-20 17:50:23")
                    .put("insertt", "2021-01-20 17:50:23")
                    .put("alid", "480")
                    .put("speech_name", " 人；人民；人們；人類；種族，民族，居民，國民，平民，臣民，老百姓；家人，親屬，家族 (尤指父母)；家屬，親戚；祖先；教區教徒；隨從；僱員；公民。")
                    .put("speech_code", "pron.")
                    .put("audio_url_m3u8", "http://media.example/vod/formal/480/v.m3u8")
                    .put("audio_url_endat", "http://media.example/vod/formal/480/480.endat");

            JSONArray lesson_word_sentence_speech = new JSONArray();
            lesson_word_sentence_speech.put(word_sentence1);
            lesson_word_sentence_speech.put(word_sentence2);

            JSONObject data = new JSONObject()
                    .put("lesson_word", lesson_word)
                    .put("lesson_word_sentence_speech", lesson_word_sentence_speech);

            // Returns null only when building the JSON throws.
            return new RestApiModel(data, "", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
