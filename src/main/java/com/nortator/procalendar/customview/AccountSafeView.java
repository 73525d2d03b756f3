/*
 * Draws a three-segment strength bar. setAccountGrade turns the grade text into a lit-segment
 * count and a colour, then invalidates the view. onDraw splits the padded width into three equal
 * rounded segments separated by 4dp gaps. Lit segments use levelColor and the rest use
 * EMPTY_COLOR.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 账号安全等级条：三段，"高" 点亮三段（绿）、"中" 两段（橙）、其他一段（红）
 */
public class AccountSafeView extends View {
    private static final int EMPTY_COLOR = Color.parseColor("#FFE0E0E0");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF segment = new RectF();
    /**
     * Before any grade is set, one red segment is drawn, which matches the fallback branch.
     */
    private int level = 1;
    private int levelColor = Color.parseColor("#FFF44336");

    public AccountSafeView(Context context) {
        super(context);
    }

    public AccountSafeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAccountGrade(String grade) {
        if ("高".equals(grade)) {
            level = 3;
            levelColor = Color.parseColor("#FF4CAF50");
        } else if ("中".equals(grade)) {
            level = 2;
            levelColor = Color.parseColor("#FFFF9800");
        } else {
            level = 1;
            levelColor = Color.parseColor("#FFF44336");
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = 4 * getResources().getDisplayMetrics().density;
        // Two gaps sit between three segments. For example, at width 300px with no padding and
        // density 2, the gap is 8 and each segment is (300 − 16) / 3 ≈ 94.7px.
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * gap) / 3;
        float left = getPaddingLeft();
        // The radius is half the content height, so each segment's ends are fully round.
        float radius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < 3; i++) {
            segment.set(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom());
            paint.setColor(i < level ? levelColor : EMPTY_COLOR);
            canvas.drawRoundRect(segment, radius, radius, paint);
            left += width + gap;
        }
    }
}
