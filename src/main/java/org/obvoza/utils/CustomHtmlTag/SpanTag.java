/*
 * Handles <span> for HtmlTagHandler, from its attributes: class "dic_gcolor" (a keyword of the
 * explanation) colours the text in the keyword colour; a style attribute's color,
 * background-color and font-weight: bold are applied as well. Spans may nest.
 */
package org.obvoza.utils.CustomHtmlTag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.obvoza.zen.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class SpanTag {
    private final int _keywordColor;
    /**
     * One entry per open span: where its text starts and the spans its attributes ask for.
     */
    private final Deque<OpenSpan> _openSpans = new ArrayDeque<>();

    private static class OpenSpan {
        int start;
        List<Object> spans = new ArrayList<>();
    }

    public SpanTag(Context context) {
        _keywordColor = context.getColor(R.color.span_tag_dic_gcolor);
    }

    void start(Editable output, Attributes attributes) {
        OpenSpan open = new OpenSpan();
        open.start = output.length();

        String className = attributes.getValue("class");
        if (className != null && className.contains("dic_gcolor"))
            open.spans.add(new ForegroundColorSpan(_keywordColor));

        String style = attributes.getValue("style");
        if (style != null) {
            // style="color: #ff0000; font-weight: bold"
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon < 0)
                    continue;
                String name = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = declaration.substring(colon + 1).trim();
                Integer color;
                switch (name) {
                    case "color":
                        color = parseColor(value);
                        if (color != null)
                            open.spans.add(new ForegroundColorSpan(color));
                        break;
                    case "background-color":
                        color = parseColor(value);
                        if (color != null)
                            open.spans.add(new BackgroundColorSpan(color));
                        break;
                    case "font-weight":
                        if (value.equalsIgnoreCase("bold"))
                            open.spans.add(new StyleSpan(Typeface.BOLD));
                        break;
                    default:
                        break;
                }
            }
        }
        _openSpans.push(open);
    }

    void end(Editable output) {
        OpenSpan open = _openSpans.poll();
        if (open == null || output.length() <= open.start)
            return;
        for (Object span : open.spans)
            output.setSpan(span, open.start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * "#rrggbb", "#aarrggbb", a colour name or "rgb(r, g, b)"; null when it is none of these.
     */
    private static Integer parseColor(String value) {
        try {
            String v = value.toLowerCase(Locale.ROOT);
            if (v.startsWith("rgb(") && v.endsWith(")")) {
                String[] parts = v.substring(4, v.length() - 1).split(",");
                return Color.rgb(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(v);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }
}
