/*
 * An ImageView that draws a red pill with a count over its top-right corner. setBadgeNum stores
 * the number and invalidates the view. onDraw first draws the image, then sizes the pill from the
 * text, anchors it inside half of the right and top padding, and centres the text in it. Counts of
 * zero or less draw nothing, and counts above 99 show "99+".
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 右上角带数字角标的图片，数字为 0 时不显示角标，超过 99 显示 "99+"
 */
public class BadgeImageView extends AppCompatImageView {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeRect = new RectF();
    private int badgeNum;

    public BadgeImageView(Context context) {
        this(context, null);
    }

    public BadgeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        badgePaint.setColor(Color.parseColor("#FFFF4B4B"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(9 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getBadgeNum() {
        return badgeNum;
    }

    public void setBadgeNum(int badgeNum) {
        this.badgeNum = badgeNum;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Negative counts are treated like zero, so no badge is drawn.
        if (badgeNum <= 0) return;
        String text = badgeNum > 99 ? "99+" : String.valueOf(badgeNum);
        // The pill is 1.6 times the text size high and never narrower than it is high, so short
        // counts give a circle. At density 2 the text size is 18px and the height is 28.8px. A
        // label measuring 20px gives a width of 20 + 14.4 = 34.4px.
        float height = textPaint.getTextSize() * 1.6f;
        float width = Math.max(height, textPaint.measureText(text) + height / 2);
        // Anchored at half the right and top padding, so the badge can overlap the padding area
        // instead of the image.
        float right = getWidth() - getPaddingRight() / 2f;
        float top = getPaddingTop() / 2f;
        badgeRect.set(right - width, top, right, top + height);
        canvas.drawRoundRect(badgeRect, height / 2, height / 2, badgePaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The baseline is shifted by half of ascent plus descent (ascent is negative), which
        // centres the glyphs vertically in the pill.
        canvas.drawText(text, right - width / 2, top + height / 2 - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
