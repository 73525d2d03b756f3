/*
 * Widens a view's tap area through its parent's TouchDelegate, measured after the parent's next
 * layout pass.
 */
package com.nortator.baselib.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class TouchDelegateUtil {

    private static final float EXTRA_DIP = 10.0f;

    /**
     * 扩大 view 的点击区域，每边多 10dp；在父布局完成布局后设置
     */
    public static void expandTouchArea(final View view) {
        final View parent = (View) view.getParent();
        parent.post(() -> {
            Rect bounds = new Rect();
            view.getHitRect(bounds);
            int extra = CharUtils.dipToPx(view.getContext(), EXTRA_DIP);
            // Negative insets grow the rect. At density 3 the extra is 30 px, so a 100 px square
            // becomes 160 px.
            bounds.inset(-extra, -extra);
            parent.setTouchDelegate(new TouchDelegate(bounds, view));
        });
    }
}
