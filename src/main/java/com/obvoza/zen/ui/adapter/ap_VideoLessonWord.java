/*
 * Shows a JSON array of vocabulary entries as a RecyclerView list, one inflated row per entry.
 * onCreateViewHolder inflates the row layout, and ViewHolder looks up its child views once.
 * onBindViewHolder then fills the row from the entry at that position: the word, its phonetic, up
 * to two speech code and name pairs, and up to two example sentences, hiding views whose text is
 * empty. Audio icons play nothing here; a click posts an "a_VideoLesson_get_token" notification
 * through UIFacade with the audio address, the tapped ImageView and a style string. Sentence text
 * goes through ChangeTextColor, which turns dic_gcolor span tags into colored spans.
 */
package com.obvoza.zen.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.CustomHtmlTag.CustomText;

public class ap_VideoLessonWord extends RecyclerView.Adapter<ap_VideoLessonWord.ViewHolder> {

    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private Context mContext;
    /**
     * Public and read at every bind and count, so callers can replace or edit it; RecyclerView
     * only redraws rows after the adapter is notified of the change.
     */
    public JSONArray _mList;

    public ap_VideoLessonWord(Context mContext, JSONArray list) {
        this.mContext = mContext;
        this._mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the XML root's layout params apply.
        View view = LayoutInflater.from(this.mContext).inflate( R.layout.x_video_lesson_word_item, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Guards against a null list or a stale position; getItemCount reports 0 for a null list,
        // so normally this only returns when the array shrank without a notify.
        if(this._mList == null || (this._mList.length() <=  position))
            return;

        // Numbering is one-based: position 0 shows "1.", position 4 shows "5.".
        holder.tvWordIndex1.setText((position + 1) + ".");

        try {
            // Each element must be a JSONObject; the cast throws ClassCastException otherwise,
            // which the JSONException catch below does not catch.
            JSONObject obj = (JSONObject) this._mList.get(position);
            holder.tvWordName1.setText( CustomText.ReplaceHtml(obj.has("name") ? obj.getString("name") : "") );

            final String tempPhonetic = CustomText.ReplaceHtml(obj.has("phonetic") ? obj.getString("phonetic"):"");
            holder.tvWordPhonetic1.setText(tempPhonetic);

            // The listener is installed even when the address falls back to an empty string, so a
            // tap then posts an empty src.
            final String audioSrc = obj.has("audio_url_m3u8") ? obj.getString("audio_url_m3u8") : "";
            holder.ivWordAudio1.setOnClickListener(v -> {

                try {
                    // Word audio is posted with type "black", while sentence audio below uses
                    // "green"; the receiver gets the ImageView itself inside the JSON payload.
                    UIFacade.getInstance().sendNotification("a_VideoLesson_get_token", new JSONObject()
                            .put("src", audioSrc)
                            .put("view", (ImageView) v)
                            .put("type", "black"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            });

            // Unlike the has-guarded keys above, this key is required: if it is missing, get
            // throws JSONException, the catch at the end skips the rest of this row's binding, and
            // only the alternating background is still applied.
            final JSONArray arr_speech = (JSONArray) obj.get("lesson_word_speech_rt");
            if(arr_speech.length() > 0) {
                if(arr_speech.length() < 2) {
                    holder.tvWordCode1_2.setVisibility(View.GONE);
                    holder.tvWordSpeechName1_2.setVisibility(View.GONE);
                }

                // Only the first two elements have views; any further elements are walked but
                // ignored.
                for(int i = 0; i < arr_speech.length(); i++)
                {
                    JSONObject speechObj = (JSONObject) arr_speech.get(i);
                    if(i == 0) {

                        String tempCategory = CustomText.ReplaceHtml(speechObj.has("code") ? speechObj.getString("code") : "");
                        if(tempCategory.length() > 0) {
                            // The code string goes through ReplaceHtml and then ReplaceHTMLTag,
                            // while the speech name below only gets ReplaceHtml.
                            holder.tvWordCode1_1.setText(CustomText.ReplaceHTMLTag(tempCategory));
                            holder.tvWordCode1_1.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.tvWordCode1_1.setText("");
                            holder.tvWordCode1_1.setVisibility(View.GONE);
                        }

                        tempCategory = CustomText.ReplaceHtml(speechObj.has("name") ? speechObj.getString("name") : "");
                        if(tempCategory.length() > 0) {
                            holder.tvWordSpeechName1_1.setText(tempCategory);
                            holder.tvWordSpeechName1_1.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.tvWordSpeechName1_1.setText("");
                            holder.tvWordSpeechName1_1.setVisibility(View.GONE);
                        }
                    }
                    else if(i == 1) {
                        String tempCategory = CustomText.ReplaceHtml(speechObj.has("code") ? speechObj.getString("code") : "");
                        if(tempCategory.length() > 0) {
                            holder.tvWordCode1_2.setText(CustomText.ReplaceHTMLTag(tempCategory));
                            holder.tvWordCode1_2.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.tvWordCode1_2.setText("");
                            holder.tvWordCode1_2.setVisibility(View.GONE);
                        }
                        tempCategory = CustomText.ReplaceHtml(speechObj.has("name") ? speechObj.getString("name") : "");
                        if(tempCategory.length() > 0) {
                            holder.tvWordSpeechName1_2.setText(tempCategory);
                            holder.tvWordSpeechName1_2.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.tvWordSpeechName1_2.setText("");
                            holder.tvWordSpeechName1_2.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else
            {
                // An empty speech array removes both code and name pairs from layout.
                holder.tvWordCode1_1.setVisibility(View.GONE);
                holder.tvWordCode1_2.setVisibility(View.GONE);
                holder.tvWordSpeechName1_1.setVisibility(View.GONE);
                holder.tvWordSpeechName1_2.setVisibility(View.GONE);
            }

            // Also required; a missing key ends binding for this row the same way as the speech
            // array.
            final JSONArray arr_sentence = (JSONArray) obj.get("lesson_word_sentence");
            if(arr_sentence.length() > 0) {
                holder.vTopDivider.setVisibility(View.VISIBLE);
                if(arr_sentence.length() < 2) {
                    holder.tvWordSentenceName1_2.setVisibility(View.GONE);
                    holder.tvWordSentenceDescription1_2.setVisibility(View.GONE);
                    holder.ivWordSpeechAudio1_2.setVisibility(View.GONE);
                    holder.textView9.setVisibility(View.GONE);
                }

                for(int i = 0; i < arr_sentence.length(); i++)
                {
                    JSONObject sentenceObj = (JSONObject) arr_sentence.get(i);
                    if(i == 0) {

                        // getString throws if "name" or "description" is absent, so both keys must
                        // exist even when empty, unlike audio_url_m3u8 which defaults to "".
                        String str_tmp = sentenceObj.getString("name");
                        if(str_tmp.length() < 1) {
                            holder.tvWordSentenceName1_1.setVisibility(View.GONE);
                        } else {
                            // ChangeTextColor runs ReplaceHtml again itself after stripping p, i
                            // and strong tags.
                            holder.tvWordSentenceName1_1.setText(this.ChangeTextColor(CustomText.ReplaceHtml(str_tmp)));
                            holder.tvWordSentenceName1_1.setVisibility(View.VISIBLE);
                        }

                        str_tmp = sentenceObj.getString("description");
                        if(str_tmp.length() < 1) {
                            holder.tvWordSentenceDescription1_1.setVisibility(View.GONE);
                        } else {
                            holder.tvWordSentenceDescription1_1.setText(this.ChangeTextColor(CustomText.ReplaceHtml(str_tmp)));
                            holder.tvWordSentenceDescription1_1.setVisibility(View.VISIBLE);
                        }

                        final String tempSentenceAudio = (sentenceObj.has("audio_url_m3u8") ? sentenceObj.getString("audio_url_m3u8") : "");
                        if(tempSentenceAudio.length() < 1) {
                            holder.ivWordSpeechAudio1_1.setVisibility(View.GONE);
                            // Without audio the icon and textView8 both leave the layout.
                            holder.textView8.setVisibility(View.GONE);
                        } else {
                            // The listener captures this sentence's own address, so each row's
                            // icon posts the URL it was bound with.
                            holder.ivWordSpeechAudio1_1.setOnClickListener(v -> {

                                try {
                                    UIFacade.getInstance().sendNotification("a_VideoLesson_get_token", new JSONObject()
                                            .put("src", tempSentenceAudio)
                                            .put("view", (ImageView) v)
                                            .put("type", "green"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            });
                            holder.ivWordSpeechAudio1_1.setVisibility(View.VISIBLE);
                            // With audio, textView8 becomes INVISIBLE rather than GONE, so it
                            // keeps its space in the layout.
                            holder.textView8.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if(i == 1)
                    {
                        String str_tmp = sentenceObj.getString("name");
                        if(str_tmp.length() < 1) {
                            holder.tvWordSentenceName1_2.setVisibility(View.GONE);
                        } else {
                            holder.tvWordSentenceName1_2.setText(this.ChangeTextColor(CustomText.ReplaceHtml(str_tmp)));
                            holder.tvWordSentenceName1_2.setVisibility(View.VISIBLE);
                        }

                        str_tmp = sentenceObj.getString("description");
                        if(str_tmp.length() < 1) {
                            holder.tvWordSentenceDescription1_2.setVisibility(View.GONE);
                        } else {
                            holder.tvWordSentenceDescription1_2.setText(this.ChangeTextColor(CustomText.ReplaceHtml(str_tmp)));
                            holder.tvWordSentenceDescription1_2.setVisibility(View.VISIBLE);
                        }

                        final String tempSentenceAudio = (sentenceObj.has("audio_url_m3u8") ? sentenceObj.getString("audio_url_m3u8") : "");
                        if(tempSentenceAudio.length() < 1) {
                            holder.ivWordSpeechAudio1_2.setVisibility(View.GONE);
                            holder.textView9.setVisibility(View.GONE);
                        } else {
                            holder.ivWordSpeechAudio1_2.setOnClickListener(v -> {

                                try {
                                    UIFacade.getInstance().sendNotification("a_VideoLesson_get_token", new JSONObject()
                                            .put("src", tempSentenceAudio)
                                            .put("view", (ImageView) v)
                                            .put("type", "green"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            });
                            holder.ivWordSpeechAudio1_2.setVisibility(View.VISIBLE);
                            holder.textView9.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            else
            {
                // With no sentences, the divider above them and every sentence text, audio icon
                // and spacer view are removed from layout.
                holder.vTopDivider.setVisibility(View.GONE);
                holder.tvWordSentenceName1_1.setVisibility(View.GONE);
                holder.tvWordSentenceName1_2.setVisibility(View.GONE);
                holder.tvWordSentenceDescription1_1.setVisibility(View.GONE);
                holder.tvWordSentenceDescription1_2.setVisibility(View.GONE);
                holder.ivWordSpeechAudio1_1.setVisibility(View.GONE);
                holder.ivWordSpeechAudio1_2.setVisibility(View.GONE);
                holder.textView8.setVisibility(View.GONE);
                holder.textView9.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Odd positions (rows numbered 2, 4, 6, ...) get the alternate background, giving striped
        // rows.
        if(position % 2 != 0) {
            holder.clLessonWordList.setBackgroundColor(Color.parseColor("#F7F7F7"));
        }
        else {
            holder.clLessonWordList.setBackground(holder.defaultBackground == null ? null : holder.defaultBackground.newDrawable());
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this._mList == null ? 0 : this._mList.length();
    }

    /**
     * Finds every row view once per inflation so binding does no repeated findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private ConstraintLayout clLessonWordList;
        private TextView tvWordIndex1;
        private TextView tvWordName1;
        private TextView tvWordPhonetic1;
        private ImageView ivWordAudio1;
        private TextView tvWordCode1_1;
        private TextView tvWordSpeechName1_1;
        private TextView tvWordCode1_2;
        private TextView tvWordSpeechName1_2;
        private ImageView ivWordSpeechAudio1_1;
        private TextView tvWordSentenceName1_1;
        private TextView tvWordSentenceDescription1_1;
        private ImageView ivWordSpeechAudio1_2;
        private TextView tvWordSentenceName1_2;
        private TextView tvWordSentenceDescription1_2;
        private TextView textView9;
        private TextView textView8;
        private View vTopDivider;
        private Drawable.ConstantState defaultBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            clLessonWordList = itemView.findViewById(R.id.clLessonWordList);
            tvWordIndex1 = itemView.findViewById(R.id.tvWordIndex1);
            tvWordName1 = itemView.findViewById(R.id.tvWordName1);
            tvWordPhonetic1 = itemView.findViewById(R.id.tvWordPhonetic1);
            ivWordAudio1 = itemView.findViewById(R.id.ivWordAudio1);
            tvWordCode1_1 = itemView.findViewById(R.id.tvWordCode1_1);
            tvWordSpeechName1_1 = itemView.findViewById(R.id.tvWordSpeechName1_1);
            tvWordCode1_2 = itemView.findViewById(R.id.tvWordCode1_2);
            tvWordSpeechName1_2 = itemView.findViewById(R.id.tvWordSpeechName1_2);
            ivWordSpeechAudio1_1 = itemView.findViewById(R.id.ivWordSpeechAudio1_1);
            tvWordSentenceName1_1 = itemView.findViewById(R.id.tvWordSentenceName1_1);
            tvWordSentenceDescription1_1 = itemView.findViewById(R.id.tvWordSentenceDescription1_1);
            ivWordSpeechAudio1_2 = itemView.findViewById(R.id.ivWordSpeechAudio1_2);
            tvWordSentenceName1_2 = itemView.findViewById(R.id.tvWordSentenceName1_2);
            tvWordSentenceDescription1_2 = itemView.findViewById(R.id.tvWordSentenceDescription1_2);
            textView9 = itemView.findViewById(R.id.textView9);
            textView8 = itemView.findViewById(R.id.textView8);
            vTopDivider = itemView.findViewById(R.id.vTopDivider);
            Drawable background = clLessonWordList.getBackground();
            defaultBackground = background == null ? null : background.getConstantState();
        }
    }

    /**
     * Builds display text in which each text wrapped in a dic_gcolor span is colored. It strips
     * the tags from a copy to get the shown text, then walks the tagged copy, mapping each
     * highlighted run onto offsets in the tag-free text.
     */
    private SpannableStringBuilder ChangeTextColor(String input)
    {
        // p, i and strong tags are removed before any offset is measured, so they never shift span
        // positions.
        String tmp = CustomText.ReplaceHtml(input.replace("<p>", "").replace("</p>", "")
                .replace("<i>", "").replace("</i>", "")
                .replace("<strong>", "").replace("</strong>", ""));
        int tmpTotalLength = tmp.length();
        // Spans are set on this tag-free text, so every index found in tmp must be shifted to
        // account for the tags removed before it.
        String result = tmp.replace("<span class=\"dic_gcolor\">", "").replace("</span>", "");
        SpannableStringBuilder str = new SpannableStringBuilder(result);

        // accuValue counts the plain characters already consumed, so span offsets map onto the tag-free text
        int accuValue = 0;
        // Each pass consumes one highlighted run; the loop ends when no opening tag is left.
        while ( tmpTotalLength > 0 ) {
            int startIndex = tmp.indexOf("<span class=\"dic_gcolor\">");
            if( startIndex == -1) break;

            // Searches from startIndex so the closing tag belongs to this opening tag.
            int endIndex = tmp.indexOf("</span>", startIndex);
            try{
                // 25 is the length of the opening tag string. For tmp "ab<span
                // class="dic_gcolor">cd</span>e": startIndex 2, endIndex 29, span 2 to 29-25=4,
                // which covers "cd" in "abcde".
                str.setSpan(new ForegroundColorSpan(Color.parseColor("#00b99d")), startIndex + accuValue, endIndex - 25 + accuValue, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Plain characters consumed so far are the run's end offset; in the example accuValue
            // becomes 4.
            accuValue = accuValue + (endIndex - 25);
            // 7 is the length of "</span>"; the rest of tmp starts right after it, "e" in the
            // example, so the next search finds no tag and the loop ends.
            tmp = tmp.substring(endIndex + 7);
            tmpTotalLength = tmp.length();

        }

        return str;
    }
}
