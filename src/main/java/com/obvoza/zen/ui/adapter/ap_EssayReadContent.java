/*
 * Adapter that turns each JSON item's "name" markup into clickable, styled text in a RecyclerView.
 * Each bind runs checkWord and checkSentence to strip the word and lesson-sentence tags into
 * lookup maps, then changeTextViewColor walks the text token by token and attaches click, colour,
 * underline and image spans. Clicks record the selection in the last* fields, highlight the range
 * on the same builder, and post a notification through UIFacade; resetClickWord later rebuilds
 * that item from scratch. The public setters essayChangeGreen and changeFontSize change shared
 * state and rebind every row.
 */
package com.obvoza.zen.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.CustomHtmlTag.CustomText;
import org.obvoza.utils.CustomSpan.CustomTypefaceSpan;

/**
 * Holds one set of parsing state (wordMap, sentenceMap, finalText) that each bind overwrites, so
 * these maps always describe the item bound most recently.
 */
public class ap_EssayReadContent extends RecyclerView.Adapter<ap_EssayReadContent.ViewHolder> {

    private Context mContext;
    /**
     * Each element is read as a JSONObject whose optional "name" string is the item's markup; a
     * missing "name" renders as empty text.
     */
    public JSONArray _mList;
    /**
     * Span range and row of the last clicked token, written by the click handlers; resetClickWord
     * rebuilds the row at lastPosition.
     */
    private int lastStartIndex = 0;
    private int lastEndIndex = 0;
    private int lastPosition = 0;
    /**
     * Set by every click handler; resetClickWord needs it to be non-null, so a click must come
     * before a reset.
     */
    private TextView lastClickView = null;
    /**
     * Optional views outside the list whose text size follows fontSize; setOriginView supplies
     * them.
     */
    private TextView textView20, tvOriginal;
    /**
     * Holds the processed text that changeTextViewColor splits into tokens; prepareEnglishContent
     * must run first to set it.
     */
    private String finalText = "";
    private Drawable drawable;
    /**
     * True only while building the row whose position equals changeIndex after essayChangeGreen;
     * it picks ReadingClick spans over NormalClick ones.
     */
    private boolean isChangeReadEssay = false;
    /**
     * Once essayChangeGreen sets this, nothing in this class clears it.
     */
    private boolean isPlayVideo = false;
    private int changeIndex = 0;
    /**
     * Text size in sp; insertImage2TextView sizes the sentence icon from this same value, so both
     * rely on it being 16, 20 or 24.
     */
    private int fontSize = 20;
    /**
     * Keyed by the zen word text, with values holding "word" and "lwid"; a repeated word keeps a
     * single entry whose value is the last one parsed.
     */
    private LinkedHashMap<String, JSONObject> wordMap = new LinkedHashMap<>();
    /**
     * Keyed by sentence text, with values holding "lssid"; changeTextViewColor takes and removes
     * entries in insertion order, one per closed sentence.
     */
    private LinkedHashMap<String, JSONObject> sentenceMap = new LinkedHashMap<>();
    private int backgroundZenSentence;
    private int backgroundZenWord;
    private int backgroundGoogle;
    private int essayRead;
    /**
     * Stays empty until getUserLevel finds a user; only "level3" and "level4" get the clickable
     * sentence icon.
     */
    private String ulid = "";
    /**
     * checkWord and changeTextViewColor also use the literal "#A!" and its length 3 (and 6 for a
     * pair), so this marker can't change on its own.
     */
    private final String mZenWordTag = "#A!";

    /**
     * Resolves the user level and all colours once, so a later change to the level or theme is
     * seen only if getUserLevel runs again or the adapter is rebuilt.
     */
    public ap_EssayReadContent(Context mContext, JSONArray _musicFiles) {
        this.mContext = mContext;
        this._mList = _musicFiles;
        getUserLevel();
        drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_sentence_taped);
        backgroundZenSentence = mContext.getColor(R.color.teacher_explain_background_zen_sentence2);
        backgroundZenWord = mContext.getColor(R.color.teacher_explain_background_zen_word);
        backgroundGoogle = mContext.getColor(R.color.teacher_explain_background_google);
        essayRead = mContext.getColor(R.color.current_read_essay);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.x_essay_read_content_item, parent, false);
        return new ap_EssayReadContent.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Guards against a null list or a stale position, in which case the holder keeps whatever
        // text it had.
        if (_mList != null && _mList.length() > position) {
            try {
                JSONObject objData = (JSONObject) _mList.get(position);
                String content = objData.has("name") ? objData.getString("name") : "";
                // finalText is set here but prepareEnglishContent overwrites it right after with
                // the tag-free text.
                content = CustomText.ReplaceHtml(content);
                finalText = content;
                content = prepareEnglishContent(content);
                // Uses the maps that prepareEnglishContent just rebuilt, so the two calls must
                // stay in this order.
                SpannableStringBuilder spannableStringBuilder = changeTextViewColor(position, content);
                // LinkMovementMethod is what delivers taps to the ClickableSpan subclasses, and
                // the transparent highlight hides the default press colour so only the
                // BackgroundColorSpan shows.
                holder.tvContentName.setMovementMethod(LinkMovementMethod.getInstance());
                holder.tvContentName.setHighlightColor(Color.TRANSPARENT);

                // The asset font is loaded on every bind and laid over the whole text after the
                // other spans, so it covers any typeface the click spans set.
                Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/times_roman.ttf");
                spannableStringBuilder.setSpan( new CustomTypefaceSpan("monospace", font),0, spannableStringBuilder.toString().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.tvContentName.setText(spannableStringBuilder);
                // The side views get the same size so they stay matched with the list rows after
                // changeFontSize.
                holder.tvContentName.setTextSize(fontSize);
                if (textView20 != null) {
                    textView20.setTextSize(fontSize);
                }
                if(tvOriginal != null) {
                    tvOriginal.setTextSize(fontSize);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        if (_mList == null) {
            return 0;
        }
        return _mList.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvContentName;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvContentName = itemView.findViewById(R.id.tvContentName);
            ((TextView)itemView.findViewById(R.id.tvContentDescription)).setVisibility(View.GONE);
        }
    }

    /**
     * Marks the row at index as the one being read; the rebind gives that row ReadingClick spans
     * and essayRead colouring, and all other rows get NormalClick.
     */
    public void essayChangeGreen(int index) {
        this.isPlayVideo = true;
        this.changeIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Maps 0 to 20, 1 to 24 and 2 to 16; any other value leaves fontSize as it was but still
     * rebinds.
     */
    public void changeFontSize(int pos) {
        switch (pos) {
            case 0:
                fontSize = 20;
                break;
            case 1:
                fontSize = 24;
                break;
            case 2:
                fontSize = 16;
                break;
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the spans of the last clicked row and sets them on lastClickView, which drops the
     * click highlight because a fresh builder has none; GlobalData.IS_CLICK_WORD is left as it is.
     */
    public void resetClickWord() {
        try {
            JSONObject objData = (JSONObject) _mList.get(lastPosition);
            // Recomputed here as well because changeTextViewColor sets it again, so both agree
            // with the current changeIndex.
            isChangeReadEssay = isPlayVideo && changeIndex == lastPosition;
            String content = objData.has("name") ? objData.getString("name") : "";
            content = CustomText.ReplaceHtml(content);
            finalText = content;
            content = prepareEnglishContent(content);
            SpannableStringBuilder spannableStringBuilder = changeTextViewColor(lastPosition, content);
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/times_roman.ttf");
            spannableStringBuilder.setSpan( new CustomTypefaceSpan("monospace", font),0, spannableStringBuilder.toString().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            lastClickView.setMovementMethod(LinkMovementMethod.getInstance());
            lastClickView.setHighlightColor(Color.TRANSPARENT);
            lastClickView.setText(spannableStringBuilder);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: word tags come out before sentence tags, and "&nbsp;" turns into a space
     * only afterwards, so the space split in changeTextViewColor also breaks tokens at those
     * spaces.
     */
    private String prepareEnglishContent(String content) {
        content = checkWord(content);
        content = checkSentence(content);
        content = content.replace("&nbsp;", " ");
        this.finalText = content;
        return content;
    }

    /**
     * Works on a single builder whose text shrinks as markers are removed, so startIndex and
     * endIndex track positions in the builder's current text, not in finalText. Removing markers
     * only moves text that comes later, so the next indexOf search from endIndex still finds the
     * next token.
     */
    private SpannableStringBuilder changeTextViewColor(int position, String content) {
        int startIndex = 0;
        int endIndex = 0;
        boolean hasSentenceStart = false;
        boolean hasSentenceEnd = false;
        int hasSentenceStartIndex = 0;
        int hasSentenceEndIndex = 0;
        try {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
            isChangeReadEssay = isPlayVideo && changeIndex == position;
            // Splitting on one space leaves empty tokens wherever spaces repeat; the next check
            // skips them.
            String[] fixString = finalText.split(" ");
            if (fixString.length > 0) {
                for (String a : fixString) {
                    if(!a.equals("")) {
                        // The search begins at the end of the previous token, so a word that
                        // appears twice maps to its own place in order.
                        startIndex = spannableStringBuilder.toString().indexOf(a, endIndex);
                        // If the token's last visible character is reported as not English (such as
                        // trailing punctuation), endIndex is pulled back by one so the click range
                        // leaves it out.
                        endIndex = startIndex + a.length();
                        int startOriginIndex = startIndex;
                        boolean checkLastWordIsNotEnglish = CustomText.lastWordNotEnglish(a) && !a.endsWith(mZenWordTag);
                        if(checkLastWordIsNotEnglish)
                            endIndex--;
                        // zen words are wrapped in mZenWordTag markers by checkWord()
                        boolean isContain = a.contains(mZenWordTag);
                        if (isContain) {
                            // For "(#A!apple#A!," the start tag is at 1, the content begins at 4,
                            // and the end tag is found at 9.
                            int zenWordStartTag = a.indexOf(mZenWordTag);
                            int zenWordContentIndex =  zenWordStartTag + 3;
                            int zenWordEndTag = a.indexOf("#A!", zenWordStartTag + 3);
                            String widKey = a;
                            try {
                                // If no closing tag is found the substring throws, and widKey
                                // keeps the whole token, which then has no entry in wordMap.
                                widKey = a.substring(zenWordContentIndex, zenWordEndTag);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // From here on a is the visible token without markers, for example
                            // "(apple,".
                            a = a.replace("#A!", "");
                            try {
                                // Removes the opening marker; the closing marker then sits three
                                // characters further left, which is why the next replace subtracts
                                // 3 from zenWordEndTag.
                                spannableStringBuilder.replace(startIndex + zenWordStartTag, startIndex + zenWordStartTag + 3, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (zenWordEndTag >= 0)
                                    spannableStringBuilder.replace( startIndex + zenWordEndTag - 3, startIndex + zenWordEndTag, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Takes off both 3-character markers: with "(#A!apple#A!," (length 13)
                            // endIndex goes 13, then 12 for the comma, then 6, which ends right
                            // after "apple". A token holding only one marker loses 3.
                            endIndex = zenWordEndTag >= 0 ? endIndex - 6 : endIndex - 3;
                            // A positive start tag means text comes before the zen word in the
                            // same token, and that prefix gets its own translate click span.
                            if(zenWordStartTag > 0) {
                                String prefix = a;
                                try {
                                    prefix = a.substring(0, zenWordStartTag);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                int prefixEndIndex = startIndex + zenWordStartTag;
                                if (isChangeReadEssay) {
                                    String finalA1 = prefix;
                                    spannableStringBuilder.setSpan(new ReadingClick(mContext) {
                                        @Override
                                        public void onClick(View view) {
                                            // Each handler returns at once while
                                            // GlobalData.IS_CLICK_WORD is set, so only one
                                            // selection is active until other code clears the
                                            // flag.
                                            if (GlobalData.IS_CLICK_WORD) {
                                                return;
                                            }
                                            GlobalData.IS_CLICK_WORD = true;
                                            lastClickView = (TextView) view;
                                            lastStartIndex = startOriginIndex;
                                            lastEndIndex = prefixEndIndex;
                                            lastPosition = position;
                                            // The highlight is added to the builder captured at
                                            // bind time and set on the tapped view again, so it
                                            // shows right away but goes when the row is rebound.
                                            spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            lastClickView.setText(spannableStringBuilder);
                                            UIFacade.getInstance().sendNotification("a_EssayRead_google_translate", finalA1);
                                        }
                                    }, startIndex, prefixEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    String finalA1 = prefix;
                                    int finalStartIndex = startIndex;
                                    spannableStringBuilder.setSpan(new NormalClick() {
                                        @Override
                                        public void onClick(View view) {
                                            if (GlobalData.IS_CLICK_WORD) {
                                                return;
                                            }
                                            GlobalData.IS_CLICK_WORD = true;
                                            lastClickView = (TextView) view;
                                            lastStartIndex = finalStartIndex;
                                            lastPosition = position;
                                            spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, prefixEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            lastClickView.setText(spannableStringBuilder);
                                            UIFacade.getInstance().sendNotification("a_EssayRead_google_translate", finalA1);
                                        }
                                    }, startIndex, prefixEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                                // A token with markers whose key is absent from wordMap gets no
                                // zen word span, only the prefix span.
                                JSONObject itemZenWord = wordMap.get(widKey);
                                if (itemZenWord != null) {
                                    String lwid = "";
                                    if (itemZenWord.has("lwid"))
                                        lwid = itemZenWord.getString("lwid");
                                    String finalLwid = lwid;
                                    int finalEndIndex = endIndex;

                                    spannableStringBuilder.setSpan(new ZenWordClick(mContext) {
                                        @Override
                                        public void onClick(View view) {
                                            if (GlobalData.IS_CLICK_WORD) {
                                                return;
                                            }
                                            GlobalData.IS_CLICK_WORD = true;
                                            lastClickView = (TextView) view;
                                            // startOriginIndex + zenWordStartTag is where the word
                                            // begins once the prefix is skipped, and it matches
                                            // the span's own start.
                                            lastStartIndex = startOriginIndex + zenWordStartTag;
                                            lastEndIndex = finalEndIndex;
                                            lastPosition = position;

                                            spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundZenWord), lastStartIndex, lastEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            lastClickView.setText(spannableStringBuilder);
                                            UIFacade.getInstance().sendNotification("a_EssayRead_open_word_popup", finalLwid);
                                        }
                                    }, startIndex + zenWordStartTag, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                            } else {
                                // The token begins with the zen word. While reading, the trailing
                                // character left out of the click range is coloured essayRead on
                                // its own.
                                if(isChangeReadEssay) {
                                    if (checkLastWordIsNotEnglish) {
                                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(essayRead);
                                        spannableStringBuilder.setSpan(foregroundColorSpan, endIndex, endIndex + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    }
                                }

                                // widKey here is the word text, so the lookup finds the entry
                                // checkWord stored under the same key.
                                JSONObject itemZenWord = wordMap.get(widKey);
                                if (itemZenWord != null) {
                                    String lwid = "";
                                    String wordSpecial = "";
                                    if (itemZenWord.has("lwid"))
                                        lwid = itemZenWord.getString("lwid");
                                    if (itemZenWord.has("word"))
                                        wordSpecial = itemZenWord.getString("word");
                                    String finalLwid = lwid;

                                    final int finalStartIndex1 = startIndex;
                                    String finalWordSpecial = wordSpecial;
                                    ZenWordClick zenWordClick = new ZenWordClick(mContext) {
                                        @Override
                                        public void onClick(View view) {
                                            if (GlobalData.IS_CLICK_WORD) {
                                                return;
                                            }
                                            GlobalData.IS_CLICK_WORD = true;
                                            lastClickView = (TextView) view;
                                            lastStartIndex = finalStartIndex1;
                                            // Here the highlight covers only the stored word, not
                                            // any characters after it in the token.
                                            lastEndIndex = finalStartIndex1 + finalWordSpecial.length();
                                            lastPosition = position;
                                            spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundZenWord), lastStartIndex, lastEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            lastClickView.setText(spannableStringBuilder);
                                            UIFacade.getInstance().sendNotification("a_EssayRead_open_word_popup", finalLwid);
                                        }
                                    };
                                    // The zen word span covers exactly the stored word: for
                                    // "apple," it is [start, start+5).
                                    spannableStringBuilder.setSpan(zenWordClick, startIndex, startIndex + wordSpecial.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    // Any characters after the word, such as a trailing comma, get
                                    // a separate translate span and are sent as finalA, the token
                                    // minus the word.
                                    if (a.length() - wordSpecial.length() > 0) {
                                        String finalA = a.substring(widKey.length());
                                        String finalA1 = a;
                                        if (isChangeReadEssay) {
                                            ReadingClick googleClickHighLight = new ReadingClick(mContext) {
                                                @Override
                                                public void onClick(View view) {
                                                    if (GlobalData.IS_CLICK_WORD) {
                                                        return;
                                                    }
                                                    GlobalData.IS_CLICK_WORD = true;
                                                    lastClickView = (TextView) view;
                                                    // The highlight starts one past the word's end, so a
                                                    // remainder of a single character gets an empty
                                                    // highlight.
                                                    lastStartIndex = finalStartIndex1 + finalWordSpecial.length() + 1;
                                                    lastEndIndex = finalStartIndex1 + finalA1.length();
                                                    lastPosition = position;
                                                    spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                                    lastClickView.setText(spannableStringBuilder);
                                                    UIFacade.getInstance().sendNotification("a_EssayRead_google_translate", finalA);
                                                }
                                            };
                                            spannableStringBuilder.setSpan(googleClickHighLight, startIndex + wordSpecial.length(), startIndex + a.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        } else {
                                            spannableStringBuilder.setSpan(new NormalClick() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (GlobalData.IS_CLICK_WORD) {
                                                        return;
                                                    }
                                                    GlobalData.IS_CLICK_WORD = true;
                                                    lastClickView = (TextView) view;
                                                    lastStartIndex = finalStartIndex1 + finalWordSpecial.length() + 1;
                                                    lastEndIndex = finalStartIndex1 + finalA1.length();
                                                    lastPosition = position;
                                                    spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                                    lastClickView.setText(spannableStringBuilder);
                                                    UIFacade.getInstance().sendNotification("a_EssayRead_google_translate", finalA);
                                                }
                                            }, startIndex + wordSpecial.length(), startIndex + a.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                }
                            }
                        }

                        // Plain tokens, meaning no zen word and not the "*" sentence marker, each
                        // get one translate click span.
                        if(!isContain && !a.equals("*")) {
                            if (isChangeReadEssay) {
                                // While reading, the span takes back the trailing character that
                                // was pulled off, so it covers the whole token, while the
                                // highlight on click still stops before that character.
                                int updateIndex = endIndex;
                                if(checkLastWordIsNotEnglish)
                                    updateIndex++;
                                int finalEndIndex = endIndex;
                                String finalA1 = a;
                                int finalStartIndex1 = startIndex;
                                spannableStringBuilder.setSpan(new ReadingClick(mContext) {
                                    @Override
                                    public void onClick(View view) {
                                        if (GlobalData.IS_CLICK_WORD) {
                                            return;
                                        }
                                        GlobalData.IS_CLICK_WORD = true;
                                        lastClickView = (TextView) view;
                                        lastStartIndex = finalStartIndex1;
                                        lastEndIndex = finalEndIndex;
                                        lastPosition = position;
                                        spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        lastClickView.setText(spannableStringBuilder);
                                        UIFacade.getInstance().sendNotification("a_EssayRead_google_translate", finalA1);
                                    }
                                }, startIndex, updateIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                // Moves the search point forward past the token's last character
                                // again.
                                endIndex = updateIndex;
                            } else {
                                int finalStartIndex1 = startIndex;
                                // Outside reading mode endIndex stays one short for punctuated
                                // tokens, and the span and highlight both leave out that
                                // character.
                                int finalEndIndex1 = endIndex;
                                String finalA1 = a;
                                spannableStringBuilder.setSpan(new NormalClick() {
                                    @Override
                                    public void onClick(View view) {
                                        if (GlobalData.IS_CLICK_WORD) {
                                            return;
                                        }
                                        GlobalData.IS_CLICK_WORD = true;
                                        lastClickView = (TextView) view;
                                        lastStartIndex = finalStartIndex1;
                                        lastEndIndex = finalEndIndex1;
                                        lastPosition = position;
                                        spannableStringBuilder.setSpan(new BackgroundColorSpan(backgroundGoogle), lastStartIndex, lastEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        lastClickView.setText(spannableStringBuilder);
                                        UIFacade.getInstance().sendNotification("a_EssayRead_google_translate", finalA1);
                                    }
                                }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }

                        // a "*" word marks the start of a lesson sentence, the next one its end
                        if (hasSentenceStart && a.equals("*")) {
                            // Finds the closing "*" and swaps it, together with the spaces on both
                            // sides, for the single placeholder "A", so the text shrinks by two.
                            int sentenceEndMarker = spannableStringBuilder.toString().indexOf(a, hasSentenceStartIndex + 1);
                            spannableStringBuilder.replace(sentenceEndMarker - 1, Math.min(sentenceEndMarker + 2, spannableStringBuilder.length()), "A");
                            endIndex = endIndex - 2;
                            // Example: in "HiHello world. * Bye" the "*" sits at 15, the range
                            // [14,17) becomes "A", and the placeholder index is 14.
                            hasSentenceEndIndex = sentenceEndMarker - 1;
                            hasSentenceEnd = true;
                            hasSentenceStart = false;
                        } else {
                            if (a.equals("*")) {
                                // Removes the opening "*" and the spaces on both sides: in "Hi *
                                // Hello world." the "*" at 3 and the range [2,5) are cut, giving
                                // "HiHello world.".
                                hasSentenceStartIndex = spannableStringBuilder.toString().indexOf(a, hasSentenceEndIndex > 0 ? hasSentenceEndIndex + 1 : 0);
                                spannableStringBuilder.replace(Math.max(0, hasSentenceStartIndex - 1), hasSentenceStartIndex + 2, "");
                                endIndex = endIndex - 2;
                                hasSentenceStart = true;
                                // Stores two less than the star's old index (1 in the example);
                                // the +1 when the sentence closes makes it 2, the first letter of
                                // the sentence.
                                if (hasSentenceStartIndex > 1) {
                                    hasSentenceStartIndex = hasSentenceStartIndex - 2;
                                } else {
                                    hasSentenceStartIndex = 0;
                                }
                            }
                        }
                        // Keeps the next start search from beginning below index 1.
                        if (hasSentenceEndIndex < 0) {
                            hasSentenceEndIndex = 1;
                        }
                        if (hasSentenceEnd) {
                            // Only these levels keep the placeholder, draw the sentence icon over
                            // it and make it clickable; for other levels the placeholder is
                            // deleted.
                            if (ulid.equals("level3") || ulid.equals("level4")) {
                                insertImage2TextView(spannableStringBuilder, hasSentenceEndIndex, hasSentenceEndIndex + 1);
                                if (sentenceMap.size() > 0) {
                                    String lssid = "";
                                    // Takes the first entry left in sentenceMap, so the nth closed
                                    // sentence is matched to the nth parsed lesson sentence,
                                    // whatever its text; when the map is empty the icon shows but
                                    // is not clickable.
                                    Iterator iterator = sentenceMap.entrySet().iterator();
                                    Map.Entry entry = (Map.Entry) iterator.next();
                                    JSONObject itemSentence = sentenceMap.get(entry.getKey());
                                    if (itemSentence != null) {
                                        if (itemSentence.has("lssid"))
                                            lssid = itemSentence.getString("lssid");
                                        // Removing the entry makes the next closed sentence in
                                        // this row take the next lssid.
                                        sentenceMap.remove(entry.getKey());
                                        String finalLssid1 = lssid;
                                        spannableStringBuilder.setSpan(new ClickableSpan() {
                                            @Override
                                            public void onClick(View view) {
                                                UIFacade.getInstance().sendNotification("a_EssayRead_open_sentence_popup",finalLssid1);
                                                lastClickView = (TextView) view;
                                                lastPosition = position;
                                            }
                                        }, hasSentenceEndIndex, hasSentenceEndIndex + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    }
                                }
                            } else {
                                // Removing the placeholder moves the later text back by one more
                                // character, and the later searches take that into account.
                                spannableStringBuilder.replace(hasSentenceEndIndex, hasSentenceEndIndex + 1, "");
                            }
                            // Turns the stored start into the first letter of the sentence: in the
                            // example, 1 becomes 2, so the underline covers [2,14), "Hello
                            // world.".
                            if (hasSentenceStartIndex > 0) {
                                hasSentenceStartIndex = hasSentenceStartIndex + 1;
                            }
                            // The underline's draw state gets backgroundZenSentence as its colour
                            // and 10f as its thickness, and its baseline is shifted by -5.
                            spannableStringBuilder.setSpan(new UnderlineSpan(){
                                @Override
                                public void updateDrawState(TextPaint tp) {
                                    tp.underlineColor = backgroundZenSentence;
                                    tp.underlineThickness = 10f;
                                    tp.baselineShift = -5;
                                }
                            }, hasSentenceStartIndex, hasSentenceEndIndex , Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            hasSentenceEnd = false;
                        }
                    }
                }
            }
            // On a JSONException from reading "lwid", "word" or "lssid", the item is shown empty
            // instead of half-built.
            return spannableStringBuilder;
        } catch (JSONException e) {
            e.printStackTrace();
            return new SpannableStringBuilder("");
        }
    }

    private String checkWord(String content) {
        wordMap = new LinkedHashMap<>();
        // Starting at 1 makes the loop run at least once; it stops when no opening tag is left.
        int indexStartTag = 1;
        while (indexStartTag >= 0)
        {
            indexStartTag = content.indexOf("&lt;word");
            if(indexStartTag >= 0) {
                // The 4 skips the four characters of "&gt;", so contentIndex points at the first
                // character of the word.
                int contentIndex = content.indexOf("&gt;", indexStartTag) + 4;
                String teacherExample = content.substring(indexStartTag, contentIndex);
                int firstDollarSign = teacherExample.indexOf("$lwid");
                // The lwid lies between two "$lwid" markers of five characters each; if they can't
                // be found, lwid stays the whole tag text.
                int secondDollarSign = teacherExample.indexOf("$lwid", firstDollarSign + 5);
                String lwid = teacherExample;
                try {
                    lwid = teacherExample.substring(firstDollarSign + 5, secondDollarSign);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The key ends at the closing tag, which the rewrite below leaves in place.
                String key = content.substring(contentIndex, content.indexOf("&lt;/word&gt", contentIndex));
                try {
                    JSONObject jsonObject = new JSONObject().put("word", key).put("lwid", lwid);
                    wordMap.put(key, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cuts only the opening tag and the word and keeps the closing tags until the loop
                // ends, so the next indexOf can only find later word tags.
                content = content.substring(0, indexStartTag) + "#A!" + key + "#A!" + content.substring(contentIndex + key.length());
            }
        }
        // Removes every closing tag at once after all the opening tags are gone.
        content = content.replace("&lt;/word&gt;","");
        return content;
    }

    /**
     * Replaces each "&lt;lesson_sentence ...&gt;text&lt;/lesson_sentence&gt;" with its bare text
     * and stores the lssid, found between two "$lssid" markers of six characters each, in a new
     * sentenceMap under that text.
     */
    private String checkSentence(String content) {
        sentenceMap = new LinkedHashMap<>();
        int indexStartTag = 1;
        while (indexStartTag >= 0)
        {
            indexStartTag = content.indexOf("&lt;lesson_sentence");
            if(indexStartTag >= 0) {
                int contentIndex = content.indexOf("&gt;", indexStartTag) + 4;
                String tag = content.substring(indexStartTag, contentIndex);
                int firstDollarSign = tag.indexOf("$lssid");
                // If the tag has no two "$lssid" markers, the substring below throws.
                int lastIndexOfSentence = tag.indexOf("$lssid", firstDollarSign + 6);
                String lssid = tag.substring(firstDollarSign + 6, lastIndexOfSentence);

                int endIndex = content.indexOf("&lt;/lesson_sentence&gt;", contentIndex);
                String key = content.substring(contentIndex, endIndex);
                try {
                    JSONObject jsonObject = new JSONObject().put("word", key).put("lssid", lssid);
                    sentenceMap.put(key, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The 24 is the length of "&lt;/lesson_sentence&gt;", so the closing tag is
                // removed along with the opening one.
                content = content.substring(0, indexStartTag) + key + content.substring(endIndex + 24);
            }
        }
        // Removes any closing tags left without an opening tag, since each matched pair is already
        // gone.
        content = content.replace("&lt;/lesson_sentence&gt;","");
        return content;
    }

    /**
     * Puts the sentence icon over the range [dotStartIndex, dotEndIndex), which is one placeholder
     * character.
     */
    private void insertImage2TextView(SpannableStringBuilder ssb, int dotStartIndex, int dotEndIndex) {
        // The icon is 48, 60 or 40 pixels square with a 10-pixel left offset, chosen by font size.
        // A single Drawable is shared by every image span, so each call here sets the bounds for
        // all of them.
        if(fontSize == 20) {
            drawable.setBounds(10, 0, 58, 48);
        } else if(fontSize == 24) {
            drawable.setBounds(10, 0, 70, 60);
        } else {
            drawable.setBounds(10, 0, 50, 40);
        }
        ssb.setSpan(new VerticalAlignImageSpan(drawable), dotStartIndex, dotEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Reads GlobalData.USER().rt.user[0].ulid. If the first user has no "ulid" it becomes
     * "level2"; if the user structure is missing, ulid keeps its earlier value.
     */
    public void getUserLevel() {
        if (GlobalData.USER() != null && GlobalData.USER().has("rt")) {
            try {
                JSONObject userObj = (JSONObject) GlobalData.USER().get("rt");
                if(userObj.has("user")) {
                    JSONArray arrUser = (JSONArray) userObj.get("user");
                    if (arrUser.length() > 0) {
                        JSONObject object = (JSONObject) arrUser.get(0);
                        ulid = object.has("ulid") ? object.getString("ulid") : "level2";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null arguments are ignored, so a view set earlier can't be cleared through this method.
     */
    public void setOriginView(TextView view, TextView tvOriginal) {
        if(view != null)
            textView20 = view;
        if(tvOriginal != null)
            this.tvOriginal = tvOriginal;
    }
}
