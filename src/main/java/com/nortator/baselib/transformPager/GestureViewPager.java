/*
 * ViewPager whose swiping can be switched off and which reports single taps on the current page to
 * an OnPageTapListener. Setting a tap listener creates a GestureDetector, and onTouchEvent feeds
 * it every event. onSingleTapUp then calls notifyPageTap with getCurrentItem. Exceptions from
 * ViewPager's own touch handling are swallowed and treated as not handled.
 */
package com.nortator.baselib.transformPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureViewPager extends ViewPager implements GestureDetector.OnGestureListener {

    private boolean scrollEnabled = true;
    private GestureDetector gestureDetector;

    private OnPageTapListener tapListener;

    public GestureViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureViewPager(Context context) {
        super(context);
    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // With swiping off the pager never intercepts, so child views keep receiving touches.
            return scrollEnabled && super.onInterceptTouchEvent(event);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event even with scrolling off, so taps are still reported while
        // swiping is disabled; with a tap listener set, the down event is taken so that the up
        // event follows.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        if (!scrollEnabled) {
            return gestureDetector != null;
        }
        // handleGesture is a subclass hook that runs only while swiping is enabled, before
        // ViewPager handles the event.
        handleGesture(event);
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
        }
        return false;
    }

    public void setViewPagerTapListener(OnPageTapListener listener) {
        // The detector exists only while a listener is set, so passing null also stops gesture
        // detection in onTouchEvent.
        if (gestureDetector == null && listener != null) {
            gestureDetector = new GestureDetector(getContext(), this);
        }
        if (gestureDetector != null && listener == null) {
            gestureDetector = null;
        }
        this.tapListener = listener;
    }

    public void setViewPagerGestureEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    public void notifyPageTap(int index) {
        if (tapListener != null) {
            tapListener.onPageTap(this, index);
        }
    }

    public void handleGesture(MotionEvent ev) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Reports the page currently shown, not a page worked out from where the tap landed.
        notifyPageTap(this.getCurrentItem());
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
