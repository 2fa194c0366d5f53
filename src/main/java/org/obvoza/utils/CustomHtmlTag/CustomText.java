/*
 * Static text helpers. One turns HTML marked with the dic_gcolor span into a
 * SpannableStringBuilder with those runs colored; others strip paragraph tags, decode a few HTML
 * entities, or hand markup to Html.fromHtml with a custom tag handler. The rest work on a fixed
 * set of punctuation and dash characters: removing them, measuring how many sit at either end,
 * testing the last character, and trimming non-letters from the first and last three characters.
 * The methods share no state.
 */
package org.obvoza.utils.CustomHtmlTag;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomText {
    /**
     * 取代字串裡面的span tag
     */
    public static SpannableStringBuilder ChangeTextColor(String value, int color) {
        // Plain <p> and </p> are removed first, so the check below only sees opening p tags that
        // carry attributes.
        value = value.replace("<p>", "");
        value = value.replace("</p>", "");
        value = value.replace("&nbsp;", " ");

        // Only the first attributed <p ...> is cut out, ending at the first '>' found in the
        // string.
        if (value.contains("<p")) {
            // 先找出p tag的結尾
            int pTagEndIndex = value.indexOf(">");

            // 取代 p tag
            if (value.indexOf("<p") == 0) {
                pTagEndIndex++;
                value = value.substring(pTagEndIndex, value.length());
            } else {
                value = value.substring(0, value.indexOf("<p"))
                        + value.substring(value.indexOf(">") + 1);
            }
        }

        // 原始字串長度
        int string_length = value.length();

        // The builder holds the text with every color tag removed, while value keeps the tags so
        // their positions can be found; count maps positions in value back into this tag-free
        // text.
        String string = value.replace("<span class=\"dic_gcolor\">", "");
        string = string.replace("</span>", "");

        SpannableStringBuilder builder = new SpannableStringBuilder(string);
        int count = 0;

        // Each pass colors the text between the first opening tag and the first closing tag of
        // what remains, then drops everything up to that closing tag. For ab<span
        // class="dic_gcolor">cd</span>ef, start is 2 and end is 29, so the span covers 2 to 4
        // ("cd") in "abcdef". count then becomes 4 and value becomes "ef", which has no tag, so
        // the loop ends.
        while (string_length > 0) {
            // start index
            int start = value.indexOf("<span class=\"dic_gcolor\">");

            // 沒有找到
            if (start == -1) {
                break;
            }

            // end index
            int end = value.indexOf("</span>");

            // 取代字串 (25 = 開頭 span tag 的長度)
            try {
                // The opening tag is 25 characters long, so end minus 25 is where the colored text
                // ends once the tag is gone. A bad range throws and is printed, and the loop still
                // advances.
                builder.setSpan(new ForegroundColorSpan(color),
                        start + count, end + count - 25,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // count adds the tag-free length of the consumed prefix, keeping the next span's
            // offsets aligned with the builder; string_length drops by the consumed part of value.
            count = count + end - 25;
            string_length = string_length - (end + 7);
            // 7 = "</span>" 的長度
            value = value.substring(end + 7, value.length());
        }

        return builder;
    }

    /**
     * 把 html 裡面的特殊字元替換掉
     */
    public static String ReplaceHtml(String value) {
        // Replacements run in this order, so "&amp;nbsp;" ends as the literal text "&nbsp;", not a
        // space.
        value = value.replace("&nbsp;", " ");
        value = value.replace("<br>", "\n");
        value = value.replace("&amp;", "&");    // &
        value = value.replace("&sbquo;", ",");    // ,
        value = value.replace("&bdquo;", "„"); // „
        value = value.replace("&lsquo;", "‘"); // ‘
        value = value.replace("&rsquo;", "’"); // ’
        value = value.replace("&ldquo;", "“"); // “
        value = value.replace("&rdquo;", "”"); // ”
        return value;
    }

    /**
     * 把 html 裡面的&nbsp 替換掉
     */
    public static String ReplaceEmpty(String value) {
        value = value.replace("&nbsp;", " ");
        return value;
    }

    /**
     * 替換句尾符號
     */
    public static String Replace(String k) {
        // Removes these characters wherever they occur, not only at the end; the ASCII hyphen, "'"
        // and "’" are left in place.
        k = k.replace(":", "");
        k = k.replace(",", "");
        k = k.replace(".", "");
        k = k.replace("[", "");
        k = k.replace("]", "");
        k = k.replace("\u4e00", "");       // 一
        k = k.replace("\uff0d", "");       // 中文虛線
        k = k.replace("\u2500", "");       // 全形橫線
        k = k.replace("#", "");
        k = k.replace("?", "");
        k = k.replace("!", "");
        k = k.replace("\u201c", "");       // “
        k = k.replace("\u201d", "");       // ”
        k = k.replace("\u2018", "");       // ‘

        return k;
    }

    /**
     * 替換字串裡面的tag
     */
    public static Spanned ReplaceHTMLTag(String text) {
        HtmlTagHandler htmlTagHandler = new HtmlTagHandler();
        // The same handler instance serves as both the image getter and the tag handler.
        return Html.fromHtml(text, htmlTagHandler, htmlTagHandler);
    }

    /**
     * 檢查字串是 End,開頭都不是英文字的長度
     */
    public static JSONObject compare(String string) {
        int start = 0;
        // Each symbol counts at most once. start counts symbols whose first occurrence is at index
        // 0, and end drops by one for each symbol whose first occurrence is later and followed
        // only by symbols, so a hyphen inside "well-known" is kept. For "[word]:" (length 7), "["
        // gives start 1, "]" and ":" give end 5, and substring(1, 5) is "word". An empty string
        // returns start 0 and end 0.
        int end = string.length();
        JSONObject result = new JSONObject();

        try {
            // :
            int index = string.indexOf(":");
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // ,
            index = string.indexOf(",");
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // .
            index = string.indexOf(".");
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // [
            index = string.indexOf("[");
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // ]
            index = string.indexOf("]");
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // 一
            index = string.indexOf("\u4e00");       // 一
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // 中文虛線
            index = string.indexOf("\uff0d");       // 中文虛線
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // 全形橫線
            index = string.indexOf("\u2500");       // 全形橫線
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // -
            index = string.indexOf("-");
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // #
            index = string.indexOf("#");
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // ?
            index = string.indexOf("?");
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // !
            index = string.indexOf("!");
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // “
            index = string.indexOf("\u201c");       // “
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            // ”
            index = string.indexOf("\u201d");       // ”
            if (index == 0) {
                start++;
            } else if(index > 0 && onlySymbolsFrom(string, index)) {
                end--;
            }

            result.put("start", start);
            result.put("end", end);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 檢查字串結尾是不是符號 ("#" 除外)
     */
    public static boolean lastWordNotEnglish(String context) {
        // The string must be non-empty, since substring(-1, 0) throws on an empty one.
        String lastWord = context.substring(context.length() - 1, context.length());

        if (lastWord.indexOf(":") == 0) {
            return true;
        } else if (context.lastIndexOf(",") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf(".") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("[") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("]") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("\u4e00") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("\uff0d") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("\u2500") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("-") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("#") == context.length() - 1) {
            return false;
        } else if (context.lastIndexOf("?") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("!") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("\u201c") == context.length() - 1) {
            return true;
        } else if (context.lastIndexOf("\u201d") == context.length() - 1) {
            return true;
        } else  {
            return false;
        }
    }

    /**
     * 去掉搜尋字串前後的非英文字串母
     */
    public static String ReplaceSymbol(String string) {
        // The class [^a-z^A-Z] removes everything except ASCII letters and '^'; when nothing is
        // left, an empty string is returned before any slicing.
        String result = string.replaceAll("[^a-z^A-Z]", "");  // 取得只有英文的字串

        if (result.length() < 1) {
            return "";
        }

        // Up to six characters, every one lies in the first or last three.
        if (string.length() < 6) {
            return result;
        }

        // 取得搜尋字串的前3劃英文字母字串
        String str_bf = string.substring(0, 3);
        // Only the first and last three characters lose their non-letters; the middle is kept as
        // is. For "[[apple]!", the head gives "a", the middle "ppl" and the tail "e", returning
        // "apple".
        str_bf = str_bf.replaceAll("[^a-z^A-Z]", "");

        // 取得搜尋字串的後3劃英文字母字串
        String str_last = string.substring(string.length() - 3);
        str_last = str_last.replaceAll("[^a-z^A-Z]", "");

        // 取得搜尋字串的中間字串
        String str_mid = string.substring(3, string.length() - 3);

        // 附加最後字串
        str_bf += str_mid + str_last;

        return str_bf;
    }

    /**
     * 檢查字元是不是符號
     *
     * @param data = :,.[]一－─#-?!“”'’′‘
     */
    private static boolean checkChar(String data) {
        // Compares the whole string with equals, so only these eighteen single characters return
        // true and any longer string returns false.
        if (data.equals(":")) {
            return true;
        } else if (data.equals(",")) {
            return true;
        } else if (data.equals(".")) {
            return true;
        } else if (data.equals("[")) {
            return true;
        } else if (data.equals("]")) {
            return true;
        } else if (data.equals("\u4e00")) {
            return true;
        } else if (data.equals("\uff0d")) {
            return true;
        } else if (data.equals("\u2500")) {
            return true;
        } else if (data.equals("#")) {
            return true;
        } else if (data.equals("-")) {
            return true;
        } else if (data.equals("?")) {
            return true;
        } else if (data.equals("!")) {
            return true;
        } else if (data.equals("\u201c")) {
            return true;
        } else if (data.equals("\u201d")) {
            return true;
        } else if (data.equals("'")) {
            return true;
        } else if (data.equals("\u2019")) {
            return true;
        } else if (data.equals("\u2032")) {
            return true;
        } else if (data.equals("\u2018")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 檢查 index 之後的字元是不是都是符號
     */
    private static boolean onlySymbolsFrom(String string, int index) {
        for (int i = index; i < string.length(); i++) {
            if (!checkChar(string.substring(i, i + 1))) {
                return false;
            }
        }
        return true;
    }
}
