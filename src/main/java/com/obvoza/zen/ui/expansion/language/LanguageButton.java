/*
 * Button whose label is looked up by a language key and whose background is a rounded colour that
 * changes with state. Initialisation reads colours, corner radius and the key from the view's
 * styled attributes. It then replaces the text with the translation for the current language and
 * builds normal, pressed and disabled rounded drawables, combined in a StateListDrawable. Layout
 * keeps those drawables sized to the view, and touch handling drops a press that starts too soon
 * after the previous one. UpdateLanguage re-runs initialisation to re-translate after the language
 * changes.
 */
package com.obvoza.zen.ui.expansion.language;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;

import org.obvoza.utils.LanguageUtil;
import org.obvoza.utils.RoundCornerDrawableUtil;

public class LanguageButton extends AppCompatButton {
    private Context _context;
    private AttributeSet _attrs;
    private int _defStyleAttr;
    private int _colorNormal, _colorDisabled;
    private float _cornerRadius;
    /**
     * Translation key; once a non-empty key is read it is kept, so later initialisation reuses it
     * rather than reading the attribute again.
     */
    private String _lanKey;

    private RoundCornerDrawableUtil _bgDrawableNormal;
    private RoundCornerDrawableUtil _bgDrawablePressed;
    private RoundCornerDrawableUtil _bgDrawableDisabled;

    public LanguageButton(Context context) {
        super(context);
        _context = context;
    }

    public LanguageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        _attrs = attrs;
        initCustomButton();
    }

    public LanguageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        _attrs = attrs;
        _defStyleAttr = defStyleAttr;
        initCustomButton();
    }

    private void initCustomButton() {
        TypedArray array = _context.obtainStyledAttributes(_attrs, R.styleable.LanguageButton);
        _colorNormal = array.getColor(R.styleable.LanguageButton_lanColorNormal, Color.TRANSPARENT);
        _colorDisabled = array.getColor(R.styleable.LanguageButton_lanColorDisabled, Color.TRANSPARENT);
        _cornerRadius = array.getDimension(R.styleable.LanguageButton_lanCornerRadius, 0);

        if (_lanKey == null || _lanKey.isEmpty())
            _lanKey = array.getString(R.styleable.LanguageButton_lanKey);

        if (_lanKey != null && !_lanKey.isEmpty()) {
            SpannableString spannableString = new SpannableString(_lanKey);
            String uiString = LanguageUtil.GetUiText(GlobalData.CURRENT_LANGUAGE(), _lanKey, GlobalData.LANGUAGE_UI_MAP());

            // An empty lookup result leaves the current text untouched.
            if (!uiString.isEmpty())
                setText(uiString);
        }

        makeBackgroundDrawable();
        array.recycle();
    }

    private void makeBackgroundDrawable() {
        _bgDrawableNormal = new RoundCornerDrawableUtil(_colorNormal, _cornerRadius);
        // The view has no size yet during construction, so these bounds start at zero and are
        // corrected in onLayout.
        _bgDrawableNormal.setRect(getWidth(), getHeight());

        // Keeps the RGB of the normal colour and forces alpha to 0x50; for example 0xFF2196F3
        // becomes 0x502196F3, a translucent version of the same hue.
        int _pressedColor = 0x50000000 | (0x00FFFFFF & _colorNormal);
        _bgDrawablePressed = new RoundCornerDrawableUtil(_pressedColor, _cornerRadius);
        _bgDrawablePressed.setRect(getWidth(), getHeight());

        _bgDrawableDisabled = new RoundCornerDrawableUtil(_colorDisabled, _cornerRadius);
        _bgDrawableDisabled.setRect(getWidth(), getHeight());

        StateListDrawable _stateListDrawable = new StateListDrawable();
        // State sets are matched in order; the first two split enabled buttons by pressed state,
        // and the last covers every disabled state.
        _stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, _bgDrawableNormal);
        _stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, _bgDrawablePressed);
        _stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, _bgDrawableDisabled);

        setBackgroundDrawable(_stateListDrawable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The null checks cover constructors that never build the drawables.
        if (_bgDrawableNormal != null)
            _bgDrawableNormal.setRect(right - left, bottom - top);

        if (_bgDrawablePressed != null)
            _bgDrawablePressed.setRect(right - left, bottom - top);

        if (_bgDrawableDisabled != null)
            _bgDrawableDisabled.setRect(right - left, bottom - top);
    }

    private long lastTime = 0;
    private final long TIME_GAP = 500L;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down event within TIME_GAP ms of the previous one is consumed without reaching the
        // button. lastTime is updated even on a rejected press, so downs at 0, 300 and 600 ms are
        // accepted, rejected and rejected.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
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
