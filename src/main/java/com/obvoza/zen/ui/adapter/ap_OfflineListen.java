/*
 * Shows the lessons saved for offline listening as RecyclerView rows, filled from a JSONArray of
 * JSONObjects. onBindViewHolder reads the object at each position and fills the title, text,
 * download date, lesson image and player controls. It wires the delete, play, rewind, forward and
 * seek-bar controls to the OnItemClickListener, keyed by the item's "key". The dtid given at
 * construction is compared with "preview" and "sentence" both when a holder is made and on every
 * bind, and in those modes the position label and the rewind and forward buttons are hidden.
 * Deleting needs a live connection; without one, ShowOfflineAlert lets the user quit the app or
 * leave edit mode.
 */
package com.obvoza.zen.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.berwin.cocoadialog.CocoaDialog;
import com.berwin.cocoadialog.CocoaDialogAction;
import com.berwin.cocoadialog.CocoaDialogActionStyle;
import com.berwin.cocoadialog.CocoaDialogStyle;
import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.CustomHtmlTag.CustomText;

/**
 * @Description: app, 畫面列表 - 離線聽 Adapter
 */
public class ap_OfflineListen extends RecyclerView.Adapter<ap_OfflineListen.ViewHolder> {

    /**
     * Used for inflating rows, for Glide loads, for the connectivity service and as the owner of
     * the offline dialog.
     */
    private Context mContext;
    /**
     * Backing data; onBindViewHolder casts each element to JSONObject, and updateJsonArray
     * replaces the whole array.
     */
    public JSONArray _mList;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Set to true when the last row binds with an image, and it is never reset here; the image
     * branch does not depend on it.
     */
    private boolean imageReady = false;
    /**
     * Compared with equals in both the holder and onBindViewHolder, so it must not be null.
     */
    private String currDtid;

    public ap_OfflineListen(Context context, JSONArray data, OnItemClickListener onItemClickListener, String dtid) {
        mContext = context;
        _mList = data;
        mOnItemClickListener = onItemClickListener;
        currDtid = dtid;
    }

    @NonNull
    @Override
    public ap_OfflineListen.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.x_offline_listen_item, parent, false);
        // The dtid is passed so the holder can hide the sentence-mode controls as soon as it is
        // created.
        return new ap_OfflineListen.ViewHolder(view, currDtid);
    }

    @Override
    public void onBindViewHolder(@NonNull ap_OfflineListen.ViewHolder holder, int position) {

        // A position past the end of the list, for example after updateJsonArray shrinks the list
        // without a refresh, gets an empty row and an early return.
        if (_mList == null || _mList.length() <= position) {
            holder.ivDelete.setVisibility(View.GONE);
            holder.ivLesson.setVisibility(View.GONE);
            holder.ivPlayerPlay.setVisibility(View.GONE);
            holder.tvTitle.setVisibility(View.GONE);
            holder.tvText.setVisibility(View.GONE);
            holder.tvDate.setVisibility(View.GONE);
            holder.tvDuration.setVisibility(View.GONE);
            holder.seekBar.setVisibility(View.GONE);

            //detail單句、段落的部分
            if (currDtid.equals("preview") || currDtid.equals("sentence")) {
                // These controls are hidden in the empty branch only in preview and sentence
                // modes; in other modes they keep whatever state the recycled holder had.
                holder.tvPosition.setVisibility(View.INVISIBLE);
                holder.ivPlayerRewind.setVisibility(View.INVISIBLE);
                holder.ivPlayerForward.setVisibility(View.INVISIBLE);
            }
            return;
        }

        // The views are made visible again because this holder may have been hidden earlier by the
        // empty-row branch.
        holder.ivDelete.setVisibility(View.VISIBLE);
        holder.ivLesson.setVisibility(View.VISIBLE);
        holder.ivPlayerPlay.setVisibility(View.VISIBLE);
        holder.tvTitle.setVisibility(View.VISIBLE);
        holder.tvText.setVisibility(View.VISIBLE);
        holder.tvDate.setVisibility(View.VISIBLE);
        holder.tvDuration.setVisibility(View.VISIBLE);
        holder.seekBar.setVisibility(View.VISIBLE);

        //detail單句、段落的部分
        if (currDtid.equals("preview") || currDtid.equals("sentence")) {
            holder.tvPosition.setVisibility(View.INVISIBLE);
            holder.ivPlayerRewind.setVisibility(View.INVISIBLE);
            holder.ivPlayerForward.setVisibility(View.INVISIBLE);
        }

        try {
            // The element at this position is cast to JSONObject.
            JSONObject data = (JSONObject) _mList.get(position);
            // Delete is wired only when the item has both "lsid" and "key", since both go to
            // onDeleteItem.
            if (data.has("lsid") && data.has("key")) {
                holder.ivDelete.setOnClickListener(v -> {
                    // Connectivity is checked at tap time, not at bind time.
                    if (checkNetwork()) {
                        try {
                            // The lambda captures the position from this bind and the lsid and key
                            // read from the same JSONObject.
                            mOnItemClickListener.onDeleteItem(position, data.getString("lsid"), data.getString("key"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ShowOfflineAlert();
                    }
                });

                // The global edit flag is read on every bind, so every rebind replays the slide.
                // When the flag is on, the button slides in from one width to the left; when it is
                // off, the slide-out starts and the button is set to GONE at once.
                if (GlobalData.OFFLINE_IS_EDITED) {
                    moveRight(holder.ivDelete);
                    holder.ivDelete.setVisibility(View.VISIBLE);
                } else {
                    moveLeft(holder.ivDelete);
                    holder.ivDelete.setVisibility(View.GONE);
                }
            }

            if (data.has("title")) {
                // Title and text go through CustomText.ReplaceHtml, but the download date is shown
                // as stored.
                holder.tvTitle.setText(CustomText.ReplaceHtml(data.getString("title")));
            }

            if (data.has("text")) {//內容文字
                holder.tvText.setText(CustomText.ReplaceHtml(data.getString("text")));
            }

            if (data.has("download_date")) {//下載日期
                holder.tvDate.setText(data.getString("download_date"));
            }

            // Only "image" strings longer than 50 characters are treated as Base64 image data;
            // shorter ones leave ivLesson as it is.
            if (data.has("image") && data.getString("image").length() > 50) {
                //顯示圖片
                try {
                    // If decoding or loading throws, the catch below falls back to "image_url",
                    // but only when that string is not empty.
                    byte[] bytes = Base64.decode(data.getString("image"), Base64.DEFAULT);
                    Glide.with(mContext).load(bytes).into(holder.ivLesson);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (data.has("image_url") && data.getString("image_url").length() > 0) {
                        Glide.with(mContext).load(data.getString("image_url")).into(holder.ivLesson);
                    }
                }
                // The flag is set only when the last index binds. For a 5-item list, binding
                // position 4 with a long image string sets it.
                if (position == _mList.length() - 1) {
                    imageReady = true;
                }
            }

            //detail單句、段落的部分：整個lesson有幾個句子
            if (data.has("count") && (currDtid.equals("preview") || currDtid.equals("sentence"))) {
                // The label always starts at 1. For example, a count of "12" shows "1/12", and
                // this happens only in preview and sentence modes.
                StringBuffer strBuffer = new StringBuffer("1/");
                strBuffer.append(data.getString("count"));
                holder.tvDuration.setText(strBuffer);
            }

            if (data.has("key")) {
                // The row's own views are handed to onPlayItem inside a JSONObject, so the
                // listener can update that row's play icon, labels and seek bar during playback.
                holder.ivPlayerPlay.setOnClickListener(v -> {//開始撥放
                    try {
                        JSONObject output = new JSONObject()
                                .put("ivPlayerPlay", holder.ivPlayerPlay)
                                .put("tvPosition", holder.tvPosition)
                                .put("tvDuration", holder.tvDuration)
                                .put("seekBar", holder.seekBar);
                        mOnItemClickListener.onPlayItem(output, data.getString("key"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

                holder.ivPlayerRewind.setOnClickListener(v -> {
                    try {
                        mOnItemClickListener.onRewind(data.getString("key"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

                holder.ivPlayerForward.setOnClickListener(v -> {
                    try {
                        mOnItemClickListener.onForward(data.getString("key"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

                // The seek-bar listener is attached only when the layout's seekBar view was found.
                if (holder.seekBar != null) {
                    holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            try {
                                // Progress is reported only when the drag ends, so one drag gives
                                // one callback carrying the final value.
                                mOnItemClickListener.onSeekBarSlide(data.getString("key"), seekBar.getProgress());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

        } catch (JSONException e) {
            // A JSONException stops the rest of this bind, so fields set before the failing read
            // stay as set.
            e.printStackTrace();
        }

    }

    /**
     * @Description: 啟動右移動畫
     */
    private void moveRight(View view) {
        // The view moves from minus its own width to its layout position over 500 ms. fillAfter is
        // not set, so the view stays where the layout puts it once the animation ends.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        //開始時間0秒  移動500毫秒
        translateAnimation.setDuration(500);
        //開始動畫
        view.startAnimation(translateAnimation);
    }

    /**
     * @Description: 啟動左移動畫
     */
    private void moveLeft(View view) {
        // The view moves from its layout position to minus its own width over 500 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        //開始時間0秒  移動500毫秒
        translateAnimation.setDuration(500);
        //開始動畫
        view.startAnimation(translateAnimation);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return _mList == null ? 0 : _mList.length();
    }

    /**
     * Caches the row's child views so that binding doesn't repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ShapeableImageView ivLesson;
        private ImageView ivDelete, ivPlayerPlay, ivPlayerRewind, ivPlayerForward;
        private TextView tvTitle, tvText, tvDate, tvDuration, tvPosition;
        private SeekBar seekBar;

        /**
         * The dtid must not be null, because equals is called on it below.
         */
        public ViewHolder(View itemView, String currDtid) {
            super(itemView);
            ivDelete = itemView.findViewById(R.id.ivDelete);
            ivLesson = itemView.findViewById(R.id.ivLesson);
            ivPlayerPlay = itemView.findViewById(R.id.ivPlayerPlay);
            ivPlayerRewind = itemView.findViewById(R.id.ivPlayerRewind);
            ivPlayerForward = itemView.findViewById(R.id.ivPlayerForward);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvText = itemView.findViewById(R.id.tvText);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvPosition = itemView.findViewById(R.id.tvPosition);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            seekBar = itemView.findViewById(R.id.seekBar);

            //detail單句、段落的部分
            if (currDtid.equals("preview") || currDtid.equals("sentence")) {
                tvPosition.setVisibility(View.INVISIBLE);
                ivPlayerRewind.setVisibility(View.INVISIBLE);
                ivPlayerForward.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Callbacks for row actions. Every method except onDeleteItem identifies the item only by its
     * "key" string.
     */
    public interface OnItemClickListener {
        /**
         * id receives the item's "lsid" value.
         */
        void onDeleteItem(int position, String id, String key);

        void onPlayItem(JSONObject views, String key);

        void onRewind(String key);

        void onForward(String key);

        /**
         * time receives the raw SeekBar progress.
         */
        void onSeekBarSlide(String key, int time);
    }

    /**
     * @Description: [檢查連網狀況] 是否連網
     */
    protected boolean checkNetwork() {
        // Returns true only when an active network exists and reports both available and
        // connected; no active network gives false.
        boolean isNeedNetwork = false;
        ConnectivityManager con = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = con.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()
                && activeNetInfo.isConnected()) {
            // 有可用网絡
            isNeedNetwork = true;
        }
        return isNeedNetwork;
    }

    /**
     * @Description: 離線狀態提示框
     */
    private void ShowOfflineAlert() {
        // The dialog has two actions: the first quits the app and the second leaves edit mode.
        CocoaDialog alert = new CocoaDialog.Builder(
                mContext,
                CocoaDialogStyle.alert)
                .setTitle("離線狀態")
                .setMessage("目前為離線狀態，無法使用此功能")
                .addAction(
                        new CocoaDialogAction(
                                "離開app",
                                CocoaDialogActionStyle.cancel,
                                Color.rgb(75, 200, 174),
                                (dialog) -> {
                                    dialog.dismiss();
                                    // Kills the current process and then calls System.exit(0).
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                })
                ).addAction(
                        new CocoaDialogAction(
                                "切換離線模式",
                                CocoaDialogActionStyle.normal,
                                Color.rgb(75, 200, 174),
                                (dialog) -> {
                                    dialog.dismiss();
                                    // Turns off the global edit flag read by onBindViewHolder,
                                    // then sends the "a_OfflineListen_create" notification through
                                    // UIFacade.
                                    GlobalData.OFFLINE_IS_EDITED = false;
                                    UIFacade.GetInstance().sendNotification(
                                            "a_OfflineListen_create");
                                }))
                .build();
        alert.show();
    }

    /**
     * 根據最新json,重新填充數據
     */
    public void updateJsonArray(JSONArray json) {
        // A null argument is ignored. No notify call is made here, so the caller must refresh the
        // adapter after swapping data.
        if (json != null)
            this._mList = json;
    }
}
