/*
 * An EditText that draws its own row of character boxes in place of the normal text. A length
 * filter stops input at passwordLength characters. A text watcher reports every change and reports
 * completion when the text reaches that length. onSelectionChanged keeps the cursor at the end, so
 * editing is only by appending or deleting. onDraw lays out square boxes centred in the view,
 * outlines the next empty box in blue while focused, and draws the entered characters unmasked.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.nortator.procalendar.R;

/**
 * 分格输入框：每格一个字符，共 passwordLength 格（默认 4），填满时回调 onInputFinish
 */
public class GridPasswordView extends AppCompatEditText {
    private static final int BOX_COLOR = Color.parseColor("#FFBDBDBD");
    private static final int FOCUS_BOX_COLOR = Color.parseColor("#FF2F86F6");
    /**
     * Read from the gpvPasswordLength attribute, with a default of 4.
     */
    private final int passwordLength;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint charPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private OnPasswordChangedListener listener;

    public GridPasswordView(Context context) {
        this(context, null);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GridPasswordView);
        passwordLength = array.getInt(R.styleable.GridPasswordView_gpvPasswordLength, 4);
        array.recycle();
        float density = getResources().getDisplayMetrics().density;
        // Caps the text at the box count, so the draw loop never has more characters than boxes.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordLength)});
        // Uses the visible-password text class, so characters are typed as plain text and drawn
        // unmasked by onDraw.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The cursor, long-click menu and background are switched off because onDraw replaces all
        // of the EditText's own drawing.
        setCursorVisible(false);
        setLongClickable(false);
        setBackgroundColor(Color.TRANSPARENT);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(density);
        charPaint.setColor(Color.parseColor("#FF212121"));
        charPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
        charPaint.setTextAlign(Paint.Align.CENTER);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without a listener, changes are only redrawn.
                if (listener == null) return;
                listener.onTextChanged(s.toString());
                // This fires each time the length reaches passwordLength. Deleting the last
                // character and typing it again reports completion again.
                if (s.length() == passwordLength) listener.onInputFinish(s.toString());
            }
        });
    }

    public String getPassWord() {
        // Never returns null: an empty string stands in for missing text.
        return getText() == null ? "" : getText().toString();
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Any selection away from the end is moved to the end and the call returns. setSelection
     * brings the method back with end values, and that call then reaches super.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // 光标总在末尾
        if (getText() != null && (selStart != getText().length() || selEnd != getText().length())) {
            setSelection(getText().length());
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = 8 * getResources().getDisplayMetrics().density;
        float half = boxPaint.getStrokeWidth() / 2;
        // Boxes are square and limited by both height and width. For a 200×50px view at density 2
        // (stroke 2, gap 16, four boxes), the width gives (200 − 48) / 4 − 2 = 36, which is
        // smaller than 48, so size is 36.
        float size = Math.min(getHeight() - 2 * half, (getWidth() - gap * (passwordLength - 1)) / passwordLength - 2 * half);
        // Centres the row horizontally. In the 200px example, (200 − 4 × 38 − 48) / 2 + 1 = 1. Top
        // is (50 − 36) / 2 = 7.
        float left = (getWidth() - passwordLength * (size + 2 * half) - gap * (passwordLength - 1)) / 2 + half;
        float top = (getHeight() - size) / 2;
        String text = getPassWord();
        Paint.FontMetrics fm = charPaint.getFontMetrics();
        for (int i = 0; i < passwordLength; i++) {
            box.set(left, top, left + size, top + size);
            // The highlighted box is the one at index text.length(), which is the next to fill.
            // When every box is filled, none is highlighted.
            boxPaint.setColor(i == text.length() && isFocused() ? FOCUS_BOX_COLOR : BOX_COLOR);
            // The corner radius is twice the stroke width.
            canvas.drawRoundRect(box, 4 * half, 4 * half, boxPaint);
            if (i < text.length()) {
                // Each character is centred in its box, with the same ascent and descent shift
                // used for vertical centring.
                canvas.drawText(text.substring(i, i + 1), box.centerX(), box.centerY() - (fm.ascent + fm.descent) / 2, charPaint);
            }
            // Each step moves by the box size, the stroke on both sides and one gap.
            left += size + 2 * half + gap;
        }
    }

    public interface OnPasswordChangedListener {
        void onTextChanged(String psw);

        void onInputFinish(String psw);
    }
}
