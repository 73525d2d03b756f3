/*
 * Draws clickable text spans that take on a pressed look while touched, and routes touches to
 * them. TouchMovementMethod tracks the span under the finger during one gesture. It sets the
 * span's pressed flag and selection on down, clears them when the finger leaves, and clicks only
 * on release. Each change calls invalidate, so updateDrawState repaints with the new flag. The
 * pressed look appears only when TouchMovementMethod is set as the TextView's movement method.
 */
package com.nortator.procalendar.customview;

import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 可点击的文字：平时为链接色，按下时换按下色并加浅色底。按下状态由 {@link TouchMovementMethod} 设置
 */
public abstract class TouchableSpan extends ClickableSpan {
    private static final int NORMAL_COLOR = Color.parseColor("#FF2F86F6");
    private static final int PRESSED_COLOR = Color.parseColor("#FF1A5DB8");
    private static final int PRESSED_BG_COLOR = Color.parseColor("#FFD9E8FD");
    /**
     * Read on every repaint; only TouchMovementMethod changes it.
     */
    private boolean pressed;

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The superclass applies the link styling first; the color set below then replaces its
        // color.
        super.updateDrawState(ds);
        ds.setColor(pressed ? PRESSED_COLOR : NORMAL_COLOR);
        ds.bgColor = pressed ? PRESSED_BG_COLOR : Color.TRANSPARENT;
    }

    /**
     * LinkMovementMethod that also marks the TouchableSpan under the finger as pressed.
     */
    public static class TouchMovementMethod extends LinkMovementMethod {
        /**
         * The span pressed in the current gesture, or null when the finger is not on one. It is
         * kept between calls because one gesture is delivered as several events.
         */
        private TouchableSpan pressedSpan;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                pressedSpan = findSpan(widget, buffer, event);
                if (pressedSpan != null) {
                    pressedSpan.setPressed(true);
                    // Selects the span's text range for as long as it stays pressed.
                    Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Leaving the span cancels the press for the rest of the gesture. Moving back onto
                // it does not press it again, because only ACTION_DOWN sets pressedSpan.
                if (pressedSpan != null && pressedSpan != findSpan(widget, buffer, event)) {
                    pressedSpan.setPressed(false);
                    pressedSpan = null;
                    Selection.removeSelection(buffer);
                }
            } else if (pressedSpan != null) {
                pressedSpan.setPressed(false);
                Selection.removeSelection(buffer);
                if (action == MotionEvent.ACTION_UP) pressedSpan.onClick(widget);
                pressedSpan = null;
                widget.invalidate();
                return true;
            }
            widget.invalidate();
            // While a span is pressed the event is consumed here; otherwise LinkMovementMethod
            // handles it as usual.
            return pressedSpan != null || super.onTouchEvent(widget, buffer, event);
        }

        private TouchableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
            // Turns view coordinates into layout coordinates. A touch at x 120, with 16 of total
            // left padding and no scroll, lands at layout x 104.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            // A zero-width range returns the spans that cover the offset; when several overlap,
            // the first one returned wins.
            TouchableSpan[] spans = buffer.getSpans(offset, offset, TouchableSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }
    }
}
