/*
 * Text view for an icon drawn as text in the solid (bold) style, as on the word card's icon
 * (modal_zen_word's imageView4). The icon's text comes from the layout.
 */
package com.obvoza.zen.ui.expansion;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class IconTextViewSolid extends AppCompatTextView {

    public IconTextViewSolid(Context context) {
        super(context);
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    public IconTextViewSolid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    public IconTextViewSolid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
