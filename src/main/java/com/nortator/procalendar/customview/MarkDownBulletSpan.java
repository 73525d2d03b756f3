/*
 * A leading-margin span for list items. getLeadingMargin indents by one cell per nesting level
 * plus one more. The cell width is twice the TextView's text size. drawLeadingMargin draws the
 * marker centred in the item's own cell on its first line: "n." for ordered items, a filled circle
 * at level 0 or an outlined circle deeper. The paint is restored afterwards.
 */
package com.nortator.procalendar.customview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 列表项的缩进和符号：无序项画圆点（第一层实心、更深层空心），有序项画 "序号."。每深一层多缩进一格
 */
public class MarkDownBulletSpan implements LeadingMarginSpan {
    private final int level;
    private final int color;
    private final int itemNumber;
    /**
     * Held weakly so that text carrying the span does not keep the TextView alive. Once the view
     * is gone, the indent is 0.
     */
    private final WeakReference<TextView> viewRef;

    /**
     * @param level      嵌套层级，0 为最外层
     * @param itemNumber 有序列表的序号（从 1 起），无序列表为 -1
     */
    public MarkDownBulletSpan(int level, int color, int itemNumber, TextView view) {
        this.level = level;
        this.color = color;
        this.itemNumber = itemNumber;
        this.viewRef = new WeakReference<>(view);
    }

    /** 每层缩进的宽度：两个字宽 */
    private float indent() {
        TextView view = viewRef.get();
        // A text size of 30px gives a 60px cell.
        return view == null ? 0 : view.getTextSize() * 2;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Level 1 with a 60px cell gives a 120px margin: one cell for the parent level and one for
        // the marker.
        return (int) (indent() * (level + 1));
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // Draws only on the line where this span starts. Wrapped lines and other paragraphs
        // covered by the span get no marker.
        if (!first || ((Spanned) text).getSpanStart(this) != start) return;
        // The paint is shared with text drawing, so its colour, style and alignment are saved here
        // and restored after drawing.
        int oldColor = p.getColor();
        Paint.Style oldStyle = p.getStyle();
        p.setColor(color);
        // The centre of this level's cell, mirrored by dir for right-to-left text. With x = 0, dir
        // = 1, level 1 and a 60px cell, it is 90.
        float center = x + dir * (indent() * level + indent() / 2);
        if (itemNumber > 0) {
            Paint.Align oldAlign = p.getTextAlign();
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText(itemNumber + ".", center, baseline, p);
            p.setTextAlign(oldAlign);
        } else {
            float radius = p.getTextSize() / 6;
            p.setStyle(level == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
            // The circle is centred on the text's vertical middle, with a radius of one sixth of
            // the text size.
            c.drawCircle(center, baseline + (p.ascent() + p.descent()) / 2, radius, p);
        }
        p.setColor(oldColor);
        p.setStyle(oldStyle);
    }
}
