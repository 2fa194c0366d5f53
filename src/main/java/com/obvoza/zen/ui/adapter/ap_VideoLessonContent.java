/*
 * Shows the instructor's lesson sentences as rows: each English sentence from "name" is split into
 * one clickable TextView per word inside a WordWrapView, with the "description" text below.
 * Tapping a word highlights part of it and sends the word in the UIFacade notification
 * "a_VideoLesson_google_translate". The map of highlighted words blocks further taps until
 * resetClickWord clears that word's entry. ShowChinese, HideChinese, essayChangeGreen and
 * changeFontSize change adapter-wide state and call notifyDataSetChanged, so every visible row
 * rebinds.
 */
package com.obvoza.zen.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.expansion.WordWrapView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.CustomHtmlTag.CustomText;

/**
 * @Description: app, 畫面列表 - 講師日版 Adapter
 */
public class ap_VideoLessonContent extends RecyclerView.Adapter<ap_VideoLessonContent.ViewHolder> {

    private Context mContext;
    public JSONArray _mList;

    //是否顯示中文
    private boolean isShowChinese = true;

    //是否播放中
    private boolean isPlayVideo = false;

    //改變哪一個index變綠色
    private int changeIndex = 0;

    /**
     * Text size in sp for the word views and the description; changeFontSize sets it to 24, 16 or
     * 20.
     */
    private int fontSize = 20;

    /**
     * Maps a word key from CustomText.Replace to the TextView currently highlighted for it. While
     * it holds any entry, every word tap is ignored, and two words with the same key share one
     * entry.
     */
    private Map<String, TextView> map = new HashMap<>();

    public ap_VideoLessonContent(Context context, JSONArray data) {
        mContext = context;
        _mList = data;
    }

    @NonNull
    @Override
    public ap_VideoLessonContent.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.x_video_lesson_content_item, parent, false);
        return new ap_VideoLessonContent.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ap_VideoLessonContent.ViewHolder holder, int position) {

        if (_mList == null || _mList.length() <= position) {
            return;
        }

        try {
            JSONObject data = (JSONObject) _mList.get(position);

            // This colour is set on each word, then overwritten by the colour loops after the
            // words are built.
            int defaultColor = ContextCompat.getColor(mContext, R.color.zen_black);

            // The container is cleared because holders are recycled; without this, the words of
            // earlier rows would pile up.
            holder.wordWrapView.removeAllViews();

            // A missing "name" gives an empty string, which yields a single empty word view.
            String name = data.has("name") ? data.getString("name") : "";

            //英文句子切割Html Tag
            String reformatName = CustomText.ReplaceHtml(name);

            //英文句子按照空格一個單字一個單字切割
            String wordArr[] = reformatName.split(" ");

            // The split is on single spaces, so "a  b" with two spaces also produces an empty
            // TextView between the two words.
            for (String str : wordArr) {
                TextView textView = new TextView(mContext);

                //設定英文字體
                Typeface times_roman = Typeface.createFromAsset(mContext.getAssets(), "fonts/times_roman.ttf");
                // The asset font is loaded again for every word on every bind.
                textView.setTypeface(times_roman);

                textView.setText(str);
                textView.setTextSize(fontSize);
                textView.setTextColor(defaultColor);

                // Missing "start" or "end" values default to 0, giving a 0–0 span that highlights
                // nothing. The int casts require the values to be Integers.
                JSONObject output = CustomText.compare(str);
                int startIndex = output.has("start") ? (int) output.get("start") : 0;
                int endIndex = output.has("end") ? (int) output.get("end") : 0;
                // This key is what resetClickWord must be given later to find and clear this view.
                String key = CustomText.Replace(str);

                //設定點選單字會顯示翻譯
                textView.setOnClickListener(view -> {
                    //如果map裡面有資料要等到Google 翻譯回來才能點擊其他的Word
                    if (map.size() > 0) {
                        return;
                    }

                    // The highlight covers the range from start (inclusive) to end (exclusive) of
                    // the raw word.
                    SpannableStringBuilder builder = new SpannableStringBuilder(str);
                    // 設置背景顏色
                    builder.setSpan(new BackgroundColorSpan(Color.parseColor("#96EADD")), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    TextView tempTextView = (TextView) view;
                    tempTextView.setText(builder);

                    //記錄哪一個Textview背景變色
                    map.put(key, tempTextView);

                    // The raw word, not the key, is sent to the translation handler.
                    UIFacade.getInstance().sendNotification("a_VideoLesson_google_translate", str);
                });

                holder.wordWrapView.addView(textView);
            }

            //如果是做動畫的那一個字，文字變色變綠色
            if (isPlayVideo && changeIndex == position) {
                // The position given to essayChangeGreen colours every word of that row.
                // isPlayVideo is never set back to false here, so once playback has started, one
                // row is always highlighted.
                for (int i = 0; i < holder.wordWrapView.getChildCount(); i++) {
                    TextView tv = (TextView) holder.wordWrapView.getChildAt(i);
                    tv.setTextColor(mContext.getColor(R.color.current_read_essay));
                }
            } else {
                for (int i = 0; i < holder.wordWrapView.getChildCount(); i++) {
                    TextView tv = (TextView) holder.wordWrapView.getChildAt(i);
                    tv.setTextColor(mContext.getColor(R.color.black));
                }
            }

            // The description passes through ReplaceHtml and uses the shared font size.
            String content_description = data.has("description") ? data.getString("description") : "";
            content_description = CustomText.ReplaceHtml(content_description);//英文句子切割Html Tag
            holder.tvContentDescription.setText(content_description);
            holder.tvContentDescription.setTextSize(fontSize);
            holder.tvContentDescription.setTextColor(mContext.getColor(R.color.video_lesson_gray));

            // The Chinese description is hidden with GONE, so the row shrinks to the words alone.
            if (isShowChinese) {
                holder.tvContentDescription.setVisibility(View.VISIBLE);
            } else {
                holder.tvContentDescription.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return _mList == null ? 0 : _mList.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private WordWrapView wordWrapView;
        private TextView tvContentDescription;

        public ViewHolder(View itemView) {
            super(itemView);
            //講師內容
            wordWrapView = itemView.findViewById(R.id.wordWrapView);
            tvContentDescription = itemView.findViewById(R.id.tvContentDescription);
        }
    }

    /**
     * Redraws all rows with the description shown.
     */
    public void ShowChinese() {
        isShowChinese = true;
        notifyDataSetChanged();
    }

    public void HideChinese() {
        isShowChinese = false;
        notifyDataSetChanged();
    }


    /**
     * changeIndex is an adapter position. Calling this turns on playing mode and moves the green
     * highlight to that row.
     */
    public void essayChangeGreen(int changeIndex) {
        isPlayVideo = true;
        this.changeIndex = changeIndex;
        notifyDataSetChanged();
    }

    //將英文句子內容設定字體大小
    public void changeFontSize(int size) {
        // 1 maps to 24 sp and 2 maps to 16 sp; any other value, including 0, maps to 20 sp.
        switch (size) {
            case 1:
                fontSize = 24;
                break;
            case 2:
                fontSize = 16;
                break;
            default:
                fontSize = 20;
                break;
        }
        notifyDataSetChanged();
    }


    //重新設定單字再也不會顯示翻譯結果過
    public void resetClickWord(String str, String key) {
        // Rebuilds the word's text with a zero-alpha background span over the same start–end range
        // as the tap. str and key must match the tapped word for the lookup to succeed.
        int startIndex = 0;
        int endIndex = 0;

        JSONObject output = CustomText.compare(str);
        try {
            if (output.has("start")) {
                startIndex = (int) output.get("start");
            }

            if (output.has("end")) {
                endIndex = (int) output.get("end");
            }

            SpannableStringBuilder builder = new SpannableStringBuilder(str);
            // 去除背景顏色
            builder.setSpan(new BackgroundColorSpan(Color.parseColor("#00FFFFFF")), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            //去除背景顏色
            if (map.size() > 0 && map.containsKey(key)) {
                if (map.get(key) != null) {
                    TextView tempTextView = map.get(key);
                    if (tempTextView != null) {
                        tempTextView.setText(builder);
                        //清除Key
                        map.remove(key);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
