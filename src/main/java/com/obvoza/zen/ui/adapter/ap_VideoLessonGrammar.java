/*
 * Fills a striped grammar table: each row's LinearLayout is cleared and given three new TextViews
 * built from the item's "name", "description" and "explanation". Name and description pass through
 * CustomText.ReplaceEmpty, while the explanation is rendered as HTML. Odd positions get a grey
 * background.
 */
package com.obvoza.zen.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obvoza.zen.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.CustomHtmlTag.CustomText;

/**
 * @Description: app, 畫面列表 - 文法結構 Adapter
 */
public class ap_VideoLessonGrammar extends RecyclerView.Adapter<ap_VideoLessonGrammar.ViewHolder> {

    private Context mContext;
    public JSONArray _mList;

    public ap_VideoLessonGrammar(Context context, JSONArray data) {
        mContext = context;
        _mList = data;
    }

    @NonNull
    @Override
    public ap_VideoLessonGrammar.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.x_video_lesson_grammar_item, parent, false);
        return new ap_VideoLessonGrammar.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ap_VideoLessonGrammar.ViewHolder holder, int position) {

        if (_mList == null || _mList.length() <= position) {
            return;
        }

        try {
            JSONObject data = (JSONObject) _mList.get(position);

            // This typeface is set on tvName, but the setTypeface call below replaces it with the
            // default bold face.
            Typeface georgia = Typeface.createFromAsset(mContext.getAssets(), "fonts/georgia.ttf");

            Typeface notoSans = ResourcesCompat.getFont(mContext, R.font.noto_sans);

            // The container is cleared first because holders are recycled; otherwise the text
            // views would pile up on each rebind.
            holder.wordWrapView.removeAllViews();

            String name = data.has("name") ? data.getString("name") : "";
            name = CustomText.ReplaceEmpty(name);
            TextView tvName = new TextView(mContext);
            tvName.setTypeface(georgia);
            tvName.setText(name);
            tvName.setTextColor(mContext.getColor(R.color.zen_black));
            tvName.setTextSize(18);
            tvName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            holder.wordWrapView.addView(tvName);

            // A missing field gives an empty string, so the row still gets three views.
            String description = data.has("description") ? data.getString("description") : "";
            description = CustomText.ReplaceEmpty(description);
            TextView tvDescription = new TextView(mContext);
            tvDescription.setTypeface(notoSans);
            tvDescription.setText(description);
            tvDescription.setTextColor(mContext.getColor(R.color.video_lesson_gray));
            tvDescription.setTextSize(16);
            holder.wordWrapView.addView(tvDescription);

            String explanation = data.has("explanation") ? data.getString("explanation") : "";
            TextView tvExplanation = new TextView(mContext);
            tvExplanation.setTextColor(mContext.getColor(R.color.zen_black));
            tvExplanation.setTextSize(16);
            // The explanation skips ReplaceEmpty and goes through Html.fromHtml, so its markup is
            // shown as formatting.
            tvExplanation.setText(Html.fromHtml(explanation));
            holder.wordWrapView.addView(tvExplanation);

            //為了表格需要，單雙數背景不同
            if (position % 2 != 0) {
                // Only odd positions get this colour; for example, position 3 gives 3 % 2 = 1 and
                // is shaded.
                holder.wordWrapView.setBackgroundColor(Color.parseColor("#F7F7F7"));
            } else {
                holder.wordWrapView.setBackgroundColor(Color.TRANSPARENT);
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

        /**
         * Despite its name, this field holds a LinearLayout found by the wordWrapView id.
         */
        private LinearLayout wordWrapView;

        public ViewHolder(View itemView) {
            super(itemView);
            //文法結構
            wordWrapView = itemView.findViewById(R.id.wordWrapView);
        }
    }
}
