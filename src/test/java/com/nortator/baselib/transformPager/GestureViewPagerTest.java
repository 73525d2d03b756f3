/*
 * Checks that GestureViewPager still reports a tap after setViewPagerGestureEnabled(false), by
 * sending a down and an up at the same point through a laid-out parent.
 */
package com.nortator.baselib.transformPager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GestureViewPagerTest {

    @Test
    public void aTapIsReportedWhileSwipingIsOff() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        GestureViewPager pager = new GestureViewPager(parent.getContext());
        parent.addView(pager, 100, 100);
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        // Measuring and laying out gives the pager real 100×100 bounds; without them the touch at
        // (50, 50) would miss it.
        parent.measure(exactly, exactly);
        parent.layout(0, 0, 100, 100);
        int[] taps = {0};
        pager.setViewPagerTapListener((v, position) -> taps[0]++);
        pager.setViewPagerGestureEnabled(false);
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // Same position 50 ms after the down, so the gesture counts as a tap rather than a drag.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(1, taps[0]);
    }
}
