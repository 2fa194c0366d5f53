/*
 * Edit field whose hint and initial text come from translation keys in its layout attributes. The
 * keys are looked up in the current language at construction and again through UpdateLanguage.
 * initHint links a separate text view that is shown only while the field is empty, acting as a
 * placeholder. Touch handling drops a press that begins within 500 ms of the previous one.
 * refitText can shrink the text size step by step until a string fits a given width.
 */
package com.obvoza.zen.ui.expansion.language;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;

import org.obvoza.utils.LanguageUtil;

public class LanguageEditText extends AppCompatEditText {
    private Context _context;
    private AttributeSet _attrs;
    private int _defStyleAttr;

    private float _textSize;
    private Paint _paint;
    private Canvas _canvas;
    /**
     * Hint and text keys are cached after the first non-empty read, so re-running initialisation
     * only re-translates them.
     */
    private String _hintLanKey, _textLanKey;

    public LanguageEditText(Context context) {
        super(context);
        _context = context;

        initCustomEditText();
    }

    public LanguageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        _attrs = attrs;

        initCustomEditText();
    }

    public LanguageEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        _attrs = attrs;
        _defStyleAttr = defStyleAttr;
        initCustomEditText();
    }

    private void initCustomEditText() {
        TypedArray array = _context.obtainStyledAttributes(_attrs, R.styleable.LanguageEditText);
        if (_hintLanKey == null || _hintLanKey.isEmpty())
            _hintLanKey = array.getString(R.styleable.LanguageEditText_lanHintKey);

        if (_textLanKey == null || _textLanKey.isEmpty())
            _textLanKey = array.getString(R.styleable.LanguageEditText_lanTextKey);
        array.recycle();

        if (_hintLanKey != null && !_hintLanKey.isEmpty()) {
            SpannableString spannableString = new SpannableString(_hintLanKey);
            String uiString = LanguageUtil.GetUiText(GlobalData.CURRENT_LANGUAGE(), _hintLanKey, GlobalData.LANGUAGE_UI_MAP());

            // Hint and text are handled independently; an empty translation for either leaves that
            // one unchanged.
            if (!uiString.isEmpty())
                setHint(uiString);
        }

        if (_textLanKey != null && !_textLanKey.isEmpty()) {
            SpannableString spannableString = new SpannableString(_textLanKey);
            String uiString = LanguageUtil.GetUiText(GlobalData.CURRENT_LANGUAGE(), _textLanKey, GlobalData.LANGUAGE_UI_MAP());

            if (!uiString.isEmpty())
                setText(uiString);
        }

    }

    /**
     * Visibility changes only on later edits, so the linked view keeps its current state until the
     * text first changes. INVISIBLE keeps its layout space, so surrounding views do not shift as
     * the user types.
     */
    public void initHint(LanguageTextView languageTextView) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence != null) {
                    if (charSequence.toString().isEmpty()) {
                        languageTextView.setVisibility(VISIBLE);
                    } else {
                        languageTextView.setVisibility(INVISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private long lastTime = 0;
    private final long TIME_GAP = 500L;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            // lastTime moves even for rejected presses, so a steady run of taps under 500 ms apart
            // is swallowed entirely.
            if (currentTime - lastTime < TIME_GAP) {
                lastTime = currentTime;
                return true;
            }
            lastTime = currentTime;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Works on a copy of the view's paint so that measuring at trial sizes does not change the
     * drawn text; only the final size is applied, in pixels.
     */
    private void refitText(String text, int textWidth) {
        if (textWidth > 0) {
            _textSize = this.getTextSize();
            _paint = new Paint();
            _paint.set(this.getPaint());

            Drawable[] drawables = getCompoundDrawables();
            int iconWidths = 0;
            for (int i = 0; i < drawables.length; i++) {
                if (drawables[i] != null) {
                    iconWidths += drawables[i].getBounds().width();
                }
            }
            // Example: width 300, padding 16 on each side, drawable padding 8 and one 24 px icon
            // leave 300-16-16-8-24 = 236 px for text.
            int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight() - this.getCompoundDrawablePadding() - iconWidths;
            float trayWidth = getTextLength(_textSize, text);
            // Shrinks one pixel at a time, re-measuring at each size, until the text is no wider
            // than the available width.
            while (trayWidth > availableWidth) {
                _paint.setTextSize(--_textSize);
                trayWidth = getTextLength(_textSize, text);
            }
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, _textSize);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        this._canvas = canvas;
        super.onDraw(canvas);
    }

    /**
     * Relies on refitText having created _paint first.
     */
    private float getTextLength(float textSize, String text) {
        // measure the text width at the given text size
        _paint.setTextSize(textSize);
        return _paint.measureText(text);
    }

    public void UpdateLanguage() {
        initCustomEditText();
    }
}
