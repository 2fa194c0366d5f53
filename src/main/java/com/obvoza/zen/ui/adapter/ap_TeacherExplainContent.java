/*
 * Renders a JSON array of lecture items as clickable English text, with an optional description
 * under each. Binding passes each item's "name" through prepareEnglishContent, which rewrites word
 * and lesson-sentence markup into inline markers and fills wordMap and sentenceMap. It then passes
 * the result through changeTextViewColor, which walks the text token by token, strips the markers
 * and attaches click, color, underline and icon spans. A click highlights the tapped range,
 * records it in the last* fields and sends a UIFacade notification for a translation or for a word
 * or sentence popup; resetClickWord later rebuilds that item to drop the highlight. Font size,
 * description visibility and the paragraph being read are adapter-wide settings that take effect
 * through a full rebind.
 */
package com.obvoza.zen.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.expansion.NormalClick;
import com.obvoza.zen.ui.expansion.ReadingClick;
import com.obvoza.zen.ui.expansion.VerticalAlignImageSpan;
import com.obvoza.zen.ui.expansion.ZenWordClick;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.CustomHtmlTag.CustomText;
import org.obvoza.utils.CustomSpan.CustomTypefaceSpan;
import org.obvoza.utils.GetDeviceResolutionUtils;

/**
 * This class displays the English/Chinese comparison of teacher explanations
 */
public class ap_TeacherExplainContent extends RecyclerView.Adapter<ap_TeacherExplainContent.ViewHolder> {
    private Context mContext;
    /**
     * Each element is a JSONObject read for optional "name" and "description" keys; it is public
     * and read on every bind, so replacing it needs a notify call before the list reflects it.
     */
    public JSONArray _mList;
    private boolean isShowChinese = true;
    /**
     * Colors resolved once in the constructor: backgroundZenWord highlights a word clicked for its
     * popup, backgroundGoogle a range clicked for translation, and essayRead tints the trailing
     * character of words in the paragraph being read.
     */
    private int backgroundZenWord, backgroundGoogle, essayRead;
    private int backgroundZenSentence;
    /**
     * Written by every click handler; lastPosition is the adapter index whose text resetClickWord
     * rebuilds.
     */
    private int lastStartIndex = 0, lastEndIndex = 0, lastPosition = 0;
    /**
     * Stays null until the first click, and resetClickWord dereferences it, so that method needs a
     * prior click.
     */
    private TextView lastClickView = null;
    /**
     * One drawable instance is shared by every sentence icon, so the bounds set last by
     * insertImage2TextView apply to all icons already placed.
     */
    private Drawable drawable;

    /**
     * Holds the prepared text of the item processed most recently; changeTextViewColor splits this
     * field rather than its parameter, so prepareEnglishContent must run right before it.
     */
    private String finalText = "";
    /**
     * Recomputed on each changeTextViewColor call: true only for the item whose position equals
     * changeIndex while isPlayVideo is set.
     */
    private boolean isChangeReadEssay = false;
    /**
     * "#A!" wraps a tagged word and is three characters long, which the index arithmetic in
     * changeTextViewColor depends on; " * " surrounds a lesson sentence, so that splitting on
     * spaces yields a lone "*" token at each end.
     */
    private final String mZenWordTag = "#A!", mZenSentenceTag = " * ";
    /**
     * Both are set by essayChangeGreen; nothing in this adapter sets isPlayVideo back to false.
     */
    private boolean isPlayVideo = false;
    private int changeIndex = 0;
    /**
     * Size in sp passed to setTextSize; insertImage2TextView also uses it to choose the icon size,
     * and it only takes the values 16, 20 or 24.
     */
    private int fontSize = 20;
    /**
     * Both maps are replaced on every prepareEnglishContent call. wordMap is keyed by word text,
     * so a repeated word keeps the lwid of its last occurrence; sentenceMap is consumed in
     * insertion order by changeTextViewColor.
     */
    private LinkedHashMap<String, JSONObject> wordMap = new LinkedHashMap<>();
    private LinkedHashMap<String, JSONObject> sentenceMap = new LinkedHashMap<>();
    /**
     * User level read by getUserLevel; it stays empty when no user data is present, and only
     * "level3" and "level4" get sentence icons.
     */
    private String ulid = "";
    /**
     * Views outside the list, registered through setOriginView, that get fontSize applied on every
     * bind.
     */
    private TextView textView20, tvOriginal;

    /**
     * The user level is read once here, so a later change to it only shows after getUserLevel is
     * called again.
     */
    public ap_TeacherExplainContent(Context context, JSONArray list) {
        this.mContext = context;
        this._mList = list;
        getUserLevel();
        drawable = ContextCompat.getDrawable(context, R.drawable.ic_sentence_taped);
        backgroundZenSentence = context.getColor(R.color.teacher_explain_background_zen_sentence2);

        backgroundZenWord = context.getColor(R.color.teacher_explain_background_zen_word);
        backgroundGoogle = context.getColor(R.color.teacher_explain_background_google);
        essayRead = context.getColor(R.color.current_read_essay);
    }

    @NonNull
    @Override
    public ap_TeacherExplainContent.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.x_teacher_explain_content_item, parent, false);
        return new ap_TeacherExplainContent.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ap_TeacherExplainContent.ViewHolder holder, int position) {
        // Guards against a missing list or a position beyond its length by leaving the holder
        // unchanged.
        if (_mList == null || _mList.length() <= position)
            return;
        JSONObject lectureContentModel = null;
        try {
            lectureContentModel = (JSONObject) _mList.get(position);
            String name = lectureContentModel.has("name")
                    ? lectureContentModel.getString("name")
                    : "";
            String stringName = CustomText.ReplaceHtml(name);
            // Must come before changeTextViewColor, because it fills wordMap, sentenceMap and
            // finalText, which the span pass reads.
            finalText = prepareEnglishContent(stringName);

            SpannableStringBuilder spannableStringBuilder = changeTextViewColor(position, finalText);
            // LinkMovementMethod lets the ClickableSpan subclasses receive taps; the transparent
            // highlight hides the default press tint, so only the BackgroundColorSpan set by a
            // click is visible.
            holder.tvContentName.setMovementMethod(LinkMovementMethod.getInstance());
            holder.tvContentName.setHighlightColor(Color.TRANSPARENT);
            // The font is loaded from assets on each bind and applied over the whole text after
            // the click spans are in place.
            Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/times_roman.ttf");
            spannableStringBuilder.setSpan(new CustomTypefaceSpan("monospace", type), 0, spannableStringBuilder.toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.tvContentName.setText(spannableStringBuilder);
            holder.tvContentName.setTextSize(fontSize);
            String description = lectureContentModel.has("description")
                    ? lectureContentModel.getString("description")
                    : "";
            description = CustomText.ReplaceHtml(description);
            holder.tvContentDescription.setText(description);
            holder.tvContentDescription.setTextSize(fontSize);
            holder.tvContentDescription.setTextColor(mContext.getColor(R.color.video_lesson_gray));
            // Visibility follows isShowChinese, which ShowChinese and HideChinese toggle before
            // rebinding everything.
            if (isShowChinese)
                holder.tvContentDescription.setVisibility(View.VISIBLE);
            else
                holder.tvContentDescription.setVisibility(View.GONE);
            // The external views follow fontSize here, so changeFontSize reaches them through the
            // rebind it triggers.
            if (textView20 != null)
                textView20.setTextSize(fontSize);
            if (tvOriginal != null)
                tvOriginal.setTextSize(fontSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return _mList == null ? 0 : _mList.length();
    }

    /**
     * Display the description
     */
    public void ShowChinese() {
        this.isShowChinese = true;
        notifyDataSetChanged();
    }

    /**
     * Hide description
     */
    public void HideChinese() {
        this.isShowChinese = false;
        notifyDataSetChanged();
    }

    /**
     * Play the reading, change the color of the corresponding paragraph
     *
     * @param index paragraph position
     */
    public void essayChangeGreen(int index) {
        // From here on every bind compares its position with changeIndex to choose ReadingClick
        // spans and the essayRead tint.
        isPlayVideo = true;
        changeIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Adjust the font size of the content
     *
     * @param type 1: large, 0: medium, 2: small, others: unchanged
     */
    public void changeFontSize(int type) {
        switch (type) {
            case 1:
                fontSize = 24;
                break;
            case 0:
                fontSize = 20;

                break;
            case 2:
                fontSize = 16;

                break;
            default:
                break;
        }
        // An unknown type still rebinds all items, leaving fontSize unchanged.
        notifyDataSetChanged();
    }

    /**
     * Used to set the color of the click word
     */
    public void resetClickWord() {
        try {
            // Rebuilds the text of lastPosition from its JSON into a fresh builder and sets it on
            // lastClickView, so the BackgroundColorSpan that the click added to the old builder
            // disappears.
            JSONObject lectureContentModel = (JSONObject) _mList.get(lastPosition);
            if (isPlayVideo && changeIndex == lastPosition) {
                isChangeReadEssay = true;
            } else {
                isChangeReadEssay = false;
            }
            String name = lectureContentModel.has("name")
                    ? lectureContentModel.getString("name")
                    : "";
            String stringName = CustomText.ReplaceHtml(name);
            finalText = prepareEnglishContent(stringName);

            SpannableStringBuilder spannableStringBuilder = changeTextViewColor(lastPosition, finalText);
            Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/times_roman.ttf");
            spannableStringBuilder.setSpan(new CustomTypefaceSpan("monospace", type), 0, spannableStringBuilder.toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            lastClickView.setMovementMethod(LinkMovementMethod.getInstance());
            lastClickView.setHighlightColor(Color.TRANSPARENT);
            lastClickView.setText(spannableStringBuilder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String prepareEnglishContent(String stringName) {
        stringName = checkWord(stringName);
        stringName = checkSentence(stringName);
        finalText = stringName.replace("&nbsp;", " ");
        return finalText;
    }

    /**
     * Builds the spans for one item. Each space-separated token is located in the builder, its
     * markers are removed, and click spans are attached that send it for translation or open a
     * word popup. Pairs of "*" tokens mark a sentence, which is underlined and, for level3 or
     * level4 users, ends with a clickable icon. All indexes refer to the builder as already
     * shortened by earlier marker removals. A JSONException yields an empty builder.
     */
    private SpannableStringBuilder changeTextViewColor(int position, String text) {
        try {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            if (isPlayVideo && changeIndex == position) {
                isChangeReadEssay = true;
            } else {
                isChangeReadEssay = false;
            }
            // end of the previous word, also where the search for the next word starts
            int lastIndex = 0;
            // endIndex ends up holding the start of the current sentence's text and startIndex the
            // position of the placeholder after it; isTapSpace is true between an opening and a
            // closing "*".
            int startIndex = 0;
            int endIndex = 0;
            boolean isTapSpace = false;
            boolean isLastIndex = false;
            // set once the closing sentence marker has been reached
            boolean isSentenceEnd = false;
            // Splits the finalText field, which both callers have just set to the same string as
            // text; empty tokens from double spaces are skipped below.
            String[] words = finalText.split(" ");
            if (words.length > 0) {
                for (String item : words) {
                    if (!item.equals("")) {
                        String strA = item;
                        // Searching from lastIndex maps repeated words to successive occurrences;
                        // a token that is not found gives -1 here.
                        int indexWord = spannableStringBuilder.toString().indexOf(strA, lastIndex);
                        lastIndex = indexWord + strA.length();
                        // When CustomText.lastWordNotEnglish reports true for the token, lastIndex
                        // moves back one, so the final character is left out of the word's span.
                        isLastIndex = CustomText.lastWordNotEnglish(strA) && !strA.endsWith(mZenWordTag);
                        if (isLastIndex)
                            lastIndex--;
                        String finalStrA = strA;
                        if (strA.contains(mZenWordTag)) {

                            // zenWordStartTag and zenWordEndTag are the positions of the two
                            // markers inside the token; without a second marker the substring
                            // below throws, and the whole token is used as the lookup name.
                            int zenWordStartTag = strA.indexOf(mZenWordTag);
                            int zenWordEndTag = strA.indexOf(mZenWordTag, zenWordStartTag + 3);
                            String wordTagName;
                            try {
                                wordTagName = strA.substring(zenWordStartTag + 3, zenWordEndTag);
                            } catch (Exception e) {
                                e.printStackTrace();
                                wordTagName = strA;
                            }
                            strA = strA.replace(mZenWordTag, "");
                            String wordWithoutTag = strA;
                            try {
                                // The first marker is removed first, which shifts the second
                                // marker three places left; that is why the next removal subtracts
                                // 3 from indexWord + zenWordEndTag.
                                spannableStringBuilder.replace(indexWord + zenWordStartTag, (indexWord + zenWordStartTag) + 3, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (zenWordEndTag >= 0)
                                    spannableStringBuilder.replace((indexWord + zenWordEndTag) - 3, indexWord + zenWordEndTag, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Both removed markers shorten the token by six characters, a single
                            // one by three. For
                            // example, "#A!run#A!" found at 10 gives a lastIndex of 19 (before the
                            // lastWordNotEnglish step), which drops to 13, the end of "run".
                            lastIndex = zenWordEndTag >= 0 ? (lastIndex - 6) : (lastIndex - 3);
                            // When zenWordStartTag > 0, text precedes the tagged word inside the token; that
                            // prefix gets a translation span, and the popup span below runs from
                            // the word's start to lastIndex.
                            if (zenWordStartTag > 0) {
                                if (isChangeReadEssay) {
                                    int finalIndexWord = indexWord;
                                    spannableStringBuilder.setSpan(new ReadingClick(mContext) {
                                        @Override
                                        public void onClick(@NonNull View view) {
                                            if (GlobalData.IS_CLICK_WORD)
                                                return;
                                            GlobalData.IS_CLICK_WORD = true;
                                            TextView textView = ((TextView) view);
                                            lastClickView = textView;
                                            lastStartIndex = finalIndexWord;
                                            lastEndIndex = indexWord + zenWordStartTag;
                                            lastPosition = position;
                                            spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                            textView.setText(spannableStringBuilder);
                                            UIFacade.getInstance().sendNotification("a_TeacherExplain_google_translate", wordWithoutTag);
                                        }

                                    }, (indexWord), (indexWord + zenWordStartTag), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                                } else {
                                    int finalIndexWord1 = indexWord;
                                    try {
                                        spannableStringBuilder.setSpan(new NormalClick() {
                                            @Override
                                            public void onClick(@NonNull View view) {
                                                if (GlobalData.IS_CLICK_WORD)
                                                    return;
                                                GlobalData.IS_CLICK_WORD = true;
                                                TextView textView = ((TextView) view);
                                                lastClickView = textView;
                                                lastStartIndex = finalIndexWord1;
                                                lastPosition = position;
                                                spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, (indexWord + zenWordStartTag), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                                textView.setText(spannableStringBuilder);
                                                UIFacade.getInstance().sendNotification("a_TeacherExplain_google_translate", wordWithoutTag);
                                            }
                                        }, (indexWord), (indexWord + zenWordStartTag), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                // The lookup fails when wordTagName fell back to the whole token,
                                // and then no popup span is added.
                                JSONObject wordData = wordMap.get(wordTagName);
                                if (wordData != null) {
                                    try {
                                        String lwid = wordData.has("lwid") ? wordData.getString("lwid") : "";
                                        int finalIndexWord2 = indexWord;
                                        int finalLastIndex = lastIndex;
                                        spannableStringBuilder.setSpan(new ZenWordClick(mContext) {
                                            @Override
                                            public void onClick(@NonNull View view) {
                                                if (GlobalData.IS_CLICK_WORD)
                                                    return;
                                                GlobalData.IS_CLICK_WORD = true;

                                                TextView textView = ((TextView) view);
                                                lastClickView = textView;
                                                lastStartIndex = finalIndexWord2 + zenWordStartTag;
                                                lastEndIndex = finalLastIndex;
                                                lastPosition = position;
                                                spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundZenWord), lastStartIndex, lastEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                                textView.setText(spannableStringBuilder);
                                                UIFacade.getInstance().sendNotification("a_TeacherExplain_open_word_popup", lwid);
                                            }

                                        }, indexWord + zenWordStartTag, lastIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                // The word starts the token. In the reading paragraph, the
                                // character excluded by the lastWordNotEnglish step gets the
                                // essayRead tint.
                                if (isChangeReadEssay && isLastIndex) {
                                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(essayRead);
                                    spannableStringBuilder.setSpan(foregroundColorSpan, lastIndex, lastIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                JSONObject wordData = wordMap.get(wordTagName);
                                if (wordData != null) {
                                    String lwid = wordData.has("lwid") ? wordData.getString("lwid") : "";
                                    String word = wordData.has("word") ? wordData.getString("word") : "";
                                    int finalIndexWord2 = indexWord;
                                    spannableStringBuilder.setSpan(new ZenWordClick(mContext) {
                                        @Override
                                        public void onClick(@NonNull View view) {
                                            if (GlobalData.IS_CLICK_WORD)
                                                return;
                                            GlobalData.IS_CLICK_WORD = true;
                                            TextView textView = ((TextView) view);
                                            lastClickView = textView;
                                            lastStartIndex = finalIndexWord2;
                                            lastEndIndex = finalIndexWord2 + word.length();
                                            lastPosition = position;
                                            spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundZenWord), lastStartIndex, lastEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                            textView.setText(spannableStringBuilder);
                                            UIFacade.getInstance().sendNotification("a_TeacherExplain_open_word_popup", lwid);
                                        }
                                    }, indexWord, indexWord + word.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    // Text that follows the tagged word in the same token gets its
                                    // own translation span. For example, "#A!run#A!ning" has the
                                    // popup span on "run" and sends "ning" for translation.
                                    if (wordWithoutTag.length() - word.length() > 0) {
                                        String googleWord = wordWithoutTag.substring(wordTagName.length());
                                        if (isChangeReadEssay) {
                                            int finalIndexWord3 = indexWord;
                                            spannableStringBuilder.setSpan(new ReadingClick(mContext) {
                                                @Override
                                                public void onClick(@NonNull View view) {
                                                    if (GlobalData.IS_CLICK_WORD)
                                                        return;
                                                    GlobalData.IS_CLICK_WORD = true;
                                                    TextView textView = ((TextView) view);
                                                    lastClickView = textView;
                                                    lastStartIndex = finalIndexWord3 + word.length() + 1;
                                                    lastEndIndex = finalIndexWord3 + wordWithoutTag.length();
                                                    lastPosition = position;
                                                    spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                                    textView.setText(spannableStringBuilder);
                                                    UIFacade.getInstance().sendNotification("a_TeacherExplain_google_translate", googleWord);
                                                }

                                            }, indexWord + word.length(), indexWord + wordWithoutTag.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                        } else {
                                            int finalIndexWord3 = indexWord;
                                            spannableStringBuilder.setSpan(new NormalClick() {
                                                @Override
                                                public void onClick(@NonNull View view) {
                                                    if (GlobalData.IS_CLICK_WORD)
                                                        return;
                                                    GlobalData.IS_CLICK_WORD = true;
                                                    TextView textView = ((TextView) view);
                                                    lastClickView = textView;
                                                    lastStartIndex = finalIndexWord3 + word.length() + 1;
                                                    lastEndIndex = finalIndexWord3 + wordWithoutTag.length();
                                                    lastPosition = position;
                                                    spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                                    textView.setText(spannableStringBuilder);
                                                    UIFacade.getInstance().sendNotification("a_TeacherExplain_google_translate", googleWord);
                                                }

                                            }, indexWord + word.length(), indexWord + wordWithoutTag.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                        }

                                    }

                                }
                            }
                        }

                        // Plain tokens, with no word marker and not a sentence marker, get a
                        // single span that sends the whole token for translation.
                        if ((!finalStrA.contains(mZenWordTag)) && !strA.equals("*")) {
                            int finalLastIndex1 = lastIndex;
                            int finalIndexWord4 = indexWord;
                            if (isChangeReadEssay) {
                                int readEndIndex = lastIndex;
                                // In the reading paragraph the span is widened by one, to cover
                                // the character excluded by lastWordNotEnglish, and lastIndex
                                // moves past it so that the next search starts after it.
                                if (isLastIndex)
                                    readEndIndex++;
                                spannableStringBuilder.setSpan(new ReadingClick(mContext) {
                                    @Override
                                    public void onClick(@NonNull View view) {
                                        if (GlobalData.IS_CLICK_WORD)
                                            return;
                                        GlobalData.IS_CLICK_WORD = true;
                                        TextView textView = ((TextView) view);
                                        lastClickView = textView;
                                        lastStartIndex = finalIndexWord4;
                                        lastEndIndex = finalLastIndex1;
                                        lastPosition = position;
                                        spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                        textView.setText(spannableStringBuilder);
                                        UIFacade.getInstance().sendNotification("a_TeacherExplain_google_translate", finalStrA);
                                    }

                                }, indexWord, readEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                lastIndex = readEndIndex;
                            } else {
                                spannableStringBuilder.setSpan(new NormalClick() {
                                    @Override
                                    public void onClick(@NonNull View view) {
                                        if (GlobalData.IS_CLICK_WORD)
                                            return;
                                        GlobalData.IS_CLICK_WORD = true;
                                        TextView textView = ((TextView) view);
                                        lastClickView = textView;
                                        lastStartIndex = finalIndexWord4;
                                        lastEndIndex = finalLastIndex1;
                                        lastPosition = position;
                                        spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                        textView.setText(spannableStringBuilder);
                                        UIFacade.getInstance().sendNotification("a_TeacherExplain_google_translate", finalStrA);
                                    }

                                }, indexWord, finalLastIndex1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                            }
                        }
                        // sentence markers come in pairs: the first one opens the sentence, the second one closes it
                        if (isTapSpace && strA.equals("*")) {
                            // The closing marker's three characters " * " become a single
                            // placeholder "A", a net loss of 2. The placeholder carries the icon
                            // and sentence click, and startIndex records its position.
                            int paragraphFirstIndex = spannableStringBuilder.toString().indexOf(strA, endIndex + 1);
                            spannableStringBuilder.replace(paragraphFirstIndex - 1, paragraphFirstIndex + 2, "A");
                            lastIndex -= 2;
                            startIndex = paragraphFirstIndex - 1;
                            isTapSpace = false;
                            isSentenceEnd = true;
                        } else if (strA.equals("*")) {
                            // The opening marker's " * " is removed entirely. endIndex is set on
                            // the first character of the sentence text. For example,
                            // "xy * ab * z" becomes "xyab * z" with endIndex
                            // 2, then "xyabAz" with startIndex 4, and "ab" at 2..4 is underlined.
                            int paragraphFirstIndex = spannableStringBuilder.toString().indexOf(strA, startIndex + 1);
                            spannableStringBuilder.replace(paragraphFirstIndex - 1, paragraphFirstIndex + 2, "");
                            lastIndex -= 2;
                            endIndex = paragraphFirstIndex - 1;
                            isTapSpace = true;
                        }
                        // Clamps keep the span ranges below from going negative.
                        if (endIndex < 0)
                            endIndex = 0;
                        if (startIndex < 0)
                            startIndex = 1;
                        if (isSentenceEnd) {
                            // Only level3 and level4 users get the sentence icon and popup; other
                            // levels drop the placeholder character.
                            if (ulid.equals("level3") || ulid.equals("level4")) {
                                insertImage2TextView(spannableStringBuilder, startIndex, startIndex + 1);

                                // Each closing marker takes the first remaining sentenceMap entry
                                // and removes it, so sentences are matched to lssid values in the
                                // order checkSentence found them.
                                if (sentenceMap.size() > 0) {
                                    String firstKey = sentenceMap.entrySet().iterator().next().getKey();
                                    JSONObject sentenceData = sentenceMap.get(firstKey);
                                    if (sentenceData != null) {
                                        String lssid = sentenceData.has("lssid")
                                                ? sentenceData.getString("lssid")
                                                : "";

                                        sentenceMap.remove(firstKey);
                                        // Unlike the word spans, this handler ignores
                                        // GlobalData.IS_CLICK_WORD and adds no highlight.
                                        spannableStringBuilder.setSpan(new ClickableSpan() {
                                            @Override
                                            public void onClick(@NonNull View view) {
                                                UIFacade.getInstance().sendNotification("a_TeacherExplain_open_sentence_popup", lssid);
                                                lastClickView = (TextView) view;
                                                lastPosition = position;
                                            }
                                        }, startIndex, startIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    }
                                }
                            } else {
                                spannableStringBuilder.replace(startIndex, startIndex + 1, "");
                            }

                            // The underline runs from the sentence start to the placeholder. Its
                            // paint gets backgroundZenSentence as underline colour and 10.0F as
                            // underline thickness, and baselineShift is reset to 0.
                            spannableStringBuilder.setSpan(new UnderlineSpan() {
                                @Override
                                public void updateDrawState(@NonNull TextPaint ds) {
                                    ds.underlineColor = backgroundZenSentence;
                                    ds.underlineThickness = 10.0F;
                                    ds.baselineShift = 0;
                                }
                            }, endIndex, startIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            isSentenceEnd = false;
                        }
                    }
                }
            }
            return spannableStringBuilder;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new SpannableStringBuilder("");
    }

    /**
     * Repeatedly finds the first "&lt;word" tag, reads the lwid between the two "$lwid" markers
     * and the text up to the closing tag, and records both in wordMap. It then replaces the
     * opening tag and the text with "#A!text#A!", keeping the closing tags, which are stripped
     * once after the loop. Each pass removes one opening tag, so the loop ends when none is left.
     */
    private String checkWord(String name) {
        wordMap = new LinkedHashMap<>();
        int indexWord = 1;
        while (indexWord >= 0) {
            indexWord = name.indexOf("&lt;word");
            if (indexWord >= 0) {
                int wordEndIndex = name.indexOf("&gt;", indexWord) + 4;
                String word = name.substring(indexWord, wordEndIndex);
                int lwidStart = word.indexOf("$lwid") + 5;
                int lwidEnd = word.indexOf("$lwid", lwidStart);
                String lwid = word.substring(lwidStart, lwidEnd);

                String wordText = name.substring(wordEndIndex, name.indexOf("&lt;/word&gt", wordEndIndex));
                try {
                    JSONObject wordObject = new JSONObject()
                            .put("word", wordText)
                            .put("lwid", lwid);
                    wordMap.put(wordText, wordObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                name = name.substring(0, indexWord) + mZenWordTag + wordText + mZenWordTag + name.substring(wordEndIndex + wordText.length());
            }
        }
        name = name.replace("&lt;/word&gt;", "");
        return name;
    }

    /**
     * Works like checkWord for "&lt;lesson_sentence" tags, reading lssid between "$lssid" markers
     * and wrapping the text in " * ". The closing tag is consumed here, since its 24 characters
     * are skipped. An opening tag without a closing tag ends the loop and is left in the text.
     */
    private String checkSentence(String name) {
        sentenceMap = new LinkedHashMap<>();
        int indexSentence = 1;
        while (indexSentence >= 0) {
            indexSentence = name.indexOf("&lt;lesson_sentence");
            if (indexSentence >= 0) {
                int sentenceEndIndex = name.indexOf("&gt;", indexSentence) + 4;
                String sentence = name.substring(indexSentence, sentenceEndIndex);
                int lssidStart = sentence.indexOf("$lssid") + 6;
                int lssidEnd = sentence.indexOf("$lssid", lssidStart);
                String lssid = sentence.substring(lssidStart, lssidEnd);
                int sentenceEnd = name.indexOf("&lt;/lesson_sentence&gt;", sentenceEndIndex);
                if (sentenceEnd >= 0) {
                    String sentenceText = name.substring(sentenceEndIndex, sentenceEnd);
                    try {
                        JSONObject sentenceObject = new JSONObject()
                                .put("word", sentenceText)
                                .put("lssid", lssid);
                        sentenceMap.put(sentenceText, sentenceObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    name = name.substring(0, indexSentence) + mZenSentenceTag + sentenceText + mZenSentenceTag + name.substring(sentenceEnd + 24);
                } else {
                    indexSentence = -1;
                }
            }
        }
        name = name.replace("&lt;/lesson_sentence&gt;", "");
        return name;
    }

    /**
     * Icon side length in pixels by font size: 20 gives 60, 24 gives 80, and 16 gives 50. Tablets
     * divide by 1.7 with truncation, giving 35, 47 and 29. The bounds start 10 pixels in, which
     * leaves a gap before the icon.
     */
    private void insertImage2TextView(SpannableStringBuilder spannableStringBuilder, int indexImageStart, int indexImageEnd) {

        if (fontSize == 20) {
            int googleImageSize = GetDeviceResolutionUtils.isPad(mContext) ? (int) (60 / 1.7) : 60;
            drawable.setBounds(10, 0, googleImageSize + 10, googleImageSize);
        } else if (fontSize == 24) {
            int googleImageSize = GetDeviceResolutionUtils.isPad(mContext) ? (int) (80 / 1.7) : 80;
            drawable.setBounds(10, 0, googleImageSize + 10, googleImageSize);
        } else {
            int googleImageSize = GetDeviceResolutionUtils.isPad(mContext) ? (int) (50 / 1.7) : 50;
            drawable.setBounds(10, 0, googleImageSize + 10, googleImageSize);
        }
        VerticalAlignImageSpan span = new VerticalAlignImageSpan(drawable);
        spannableStringBuilder.setSpan(span, indexImageStart, indexImageEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Holds the name and description views of the x_teacher_explain_content_item layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvContentName;
        private TextView tvContentDescription;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvContentName = itemView.findViewById(R.id.tvContentName);
            tvContentDescription = itemView.findViewById(R.id.tvContentDescription);
        }
    }

    /**
     * Reads ulid from the first entry of USER().rt.user, defaulting to "level2" when that entry
     * lacks it; ulid stays unchanged when there is no user data, no "rt" or an empty list.
     */
    public void getUserLevel() {
        if (GlobalData.USER() != null && GlobalData.USER().has("rt")) {
            try {
                JSONObject baseUser = (JSONObject) GlobalData.USER().get("rt");
                if (baseUser.has("user")) {
                    JSONArray jsonUserList = (JSONArray) baseUser.get("user");
                    if (jsonUserList.length() > 0) {
                        JSONObject user = (JSONObject) jsonUserList.get(0);
                        ulid = user.has("ulid") ? user.getString("ulid") : "level2";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null argument keeps the previously registered view.
     */
    public void setOriginView(TextView tv_20, TextView tvOri) {
        if (tv_20 != null)
            textView20 = tv_20;
        if (tvOri != null)
            tvOriginal = tvOri;
    }
}
