/*
 * Button that replaces its text with the translation of a key read from its layout attributes,
 * using the current language. It ignores a press that starts within 500 ms of the last one.
 * UpdateLanguage repeats the lookup with the cached key after the language changes.
 */
package com.obvoza.zen.ui.expansion.language;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;

import org.obvoza.utils.LanguageUtil;

public class LanguageCustomButton extends AppCompatButton {
    private Context _context;
    private AttributeSet _attrs;
    private int _defStyleAttr;
    private String _lanKey;

    public LanguageCustomButton(Context context) {
        super(context);
        _context = context;
    }

    public LanguageCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        _attrs = attrs;
        initCustomButton();
    }

    public LanguageCustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        _attrs = attrs;
        _defStyleAttr = defStyleAttr;
        initCustomButton();
    }

    private void initCustomButton() {
        TypedArray array = _context.obtainStyledAttributes(_attrs, R.styleable.LanguageCustomButton);

        // The key is read from the attributes only while none is cached, so a language refresh
        // keeps the first key found.
        if (_lanKey == null || _lanKey.isEmpty())
            _lanKey = array.getString(R.styleable.LanguageCustomButton_lanKey);

        if (_lanKey != null && !_lanKey.isEmpty()) {
            SpannableString spannableString = new SpannableString(_lanKey);
            String uiString = LanguageUtil.GetUiText(GlobalData.CURRENT_LANGUAGE(), _lanKey, GlobalData.LANGUAGE_UI_MAP());

            // An empty translation leaves the existing text in place.
            if (!uiString.isEmpty())
                setText(uiString);
        }
        array.recycle();
    }

    private long lastTime = 0;
    private final long TIME_GAP = 500L;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            // Rejected presses still move lastTime forward, so continuous tapping faster than
            // every 500 ms keeps being swallowed.
            if (currentTime - lastTime < TIME_GAP) {
                lastTime = currentTime;
                return true;
            }
            lastTime = currentTime;
        }
        return super.onTouchEvent(event);
    }

    public void UpdateLanguage() {
        initCustomButton();
    }
}
