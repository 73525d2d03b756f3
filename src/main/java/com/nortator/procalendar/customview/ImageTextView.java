/*
 * A text view with one compound drawable that can be replaced or removed together with the text.
 * On the first call the icon's side is taken from whatever drawable the layout set, or left when
 * none is set. That side is used from then on, and drawables on the other sides are kept.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 带一个图标的文字：图标放在布局里已设图标的那一侧（未设时在左侧），可与文字一起更换或去掉
 */
public class ImageTextView extends AppCompatTextView {
    /** 图标所在的一侧：0 左、1 上、2 右、3 下，首次更换时取布局里的 */
    private int side = -1;

    public ImageTextView(Context context) {
        super(context);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param drawableRes 图标资源，null 时去掉图标
     */
    public void setDrawableAndText(Integer drawableRes, String text) {
        Drawable[] drawables = getCompoundDrawables();
        // The loop runs from bottom to left, so the lowest-index side wins. With icons on top and
        // right the side is 1, and with no icons it is 0.
        if (side < 0) {
            side = 0;
            for (int i = 3; i >= 0; i--) if (drawables[i] != null) side = i;
        }
        Drawable drawable = drawableRes == null ? null : ContextCompat.getDrawable(getContext(), drawableRes);
        // setCompoundDrawables uses the bounds as given, so the intrinsic size has to be set here
        // or the icon would not show.
        if (drawable != null) drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawables[side] = drawable;
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        setText(text);
    }

    public void setDrawableAndText(int drawableRes, int textRes) {
        // The int resource is boxed into the Integer overload, so this form always sets an icon.
        setDrawableAndText(drawableRes, getResources().getString(textRes));
    }
}
