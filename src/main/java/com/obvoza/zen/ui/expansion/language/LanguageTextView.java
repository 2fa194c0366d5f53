/*
 * Text view that shows the translation of a key taken from its layout attributes, in the current
 * language. It refreshes the text through UpdateLanguage and ignores a press that starts within
 * 500 ms of the previous one.
 */
package com.obvoza.zen.ui.expansion.language;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;

import org.obvoza.utils.LanguageUtil;

public class LanguageTextView extends AppCompatTextView {
    private Context _context;
    private AttributeSet _attrs;
    private int _defStyleAttr;
    /**
     * Cached after the first non-empty read, so a later refresh reuses it instead of reading the
     * attributes again.
     */
    private String _textLanKey;

    public LanguageTextView(Context context) {
        super(context);
        _context = context;
        initCustomTextView();
    }

    public LanguageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        _attrs = attrs;
        initCustomTextView();
    }

    public LanguageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        _attrs = attrs;
        _defStyleAttr = defStyleAttr;
        initCustomTextView();
    }

    private void initCustomTextView() {
        TypedArray array = _context.obtainStyledAttributes(_attrs, R.styleable.LanguageTextView);
        if (_textLanKey == null || _textLanKey.isEmpty())
            _textLanKey = array.getString(R.styleable.LanguageTextView_lanTextKey);
        array.recycle();

        if (_textLanKey != null && !_textLanKey.isEmpty()) {
            SpannableString spannableString = new SpannableString(_textLanKey);
            // The lookup uses the language current at call time, so calling UpdateLanguage after a
            // switch is what changes the shown text.
            String uiString = LanguageUtil.GetUiText(GlobalData.CURRENT_LANGUAGE(), _textLanKey, GlobalData.LANGUAGE_UI_MAP());

            // An empty translation keeps whatever text is already shown.
            if (!uiString.isEmpty())
                 setText(uiString);
        }
    }

    private long lastTime = 0;
    private final long TIME_GAP = 500L;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            // Rejected presses still update lastTime, so taps 300 ms apart after the first are all
            // swallowed.
            if (currentTime - lastTime < TIME_GAP) {
                lastTime = currentTime;
                return true;
            }
            lastTime = currentTime;
        }
        return super.onTouchEvent(event);
    }

    public void UpdateLanguage() {
        initCustomTextView();
    }
}
