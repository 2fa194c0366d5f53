/*
 * Flow layout: places its children left to right in their measured sizes, with a small gap
 * between them, and starts a new row when the next child would pass the right edge. The height is
 * the sum of the rows. ap_VideoLessonContent fills it with one TextView per word of a sentence.
 */
package com.obvoza.zen.ui.expansion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WordWrapView extends ViewGroup {
    /**
     * Gaps in dp between two children of a row and between two rows.
     */
    private static final float SPACING_HORIZONTAL_DP = 4f, SPACING_VERTICAL_DP = 2f;
    private int _spacingHorizontal, _spacingVertical;

    public WordWrapView(Context context) {
        super(context);
        initSpacing();
    }

    public WordWrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpacing();
    }

    public WordWrapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSpacing();
    }

    private void initSpacing() {
        float density = getResources().getDisplayMetrics().density;
        _spacingHorizontal = (int) (SPACING_HORIZONTAL_DP * density + 0.5f);
        _spacingVertical = (int) (SPACING_VERTICAL_DP * density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        // Without a width limit everything goes on one row.
        int maxRight = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingRight();
        int[] used = placeChildren(maxRight, false);
        setMeasuredDimension(resolveSize(used[0] + getPaddingRight(), widthMeasureSpec),
                resolveSize(used[1] + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeChildren(r - l - getPaddingRight(), true);
    }

    /**
     * Walks the visible children row by row and, when layout is true, places them. Returns the
     * right edge of the widest row and the bottom of the last row, padding included on the left
     * and top.
     */
    private int[] placeChildren(int maxRight, boolean layout) {
        int left = getPaddingLeft();
        int x = left, y = getPaddingTop();
        int rowHeight = 0, usedRight = left;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // A child wider than the whole row still gets a row of its own.
            if (x > left && x + width > maxRight) {
                x = left;
                y += rowHeight + _spacingVertical;
                rowHeight = 0;
            }
            if (layout)
                child.layout(x, y, x + width, y + height);
            usedRight = Math.max(usedRight, x + width);
            rowHeight = Math.max(rowHeight, height);
            x += width + _spacingHorizontal;
        }
        return new int[]{usedRight, y + rowHeight};
    }
}
