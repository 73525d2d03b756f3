/*
 * A ViewPager that appears to scroll endlessly. setAdapter wraps the real adapter in FakeAdapter,
 * which reports LOOP_TIMES copies of its pages and maps each position back by modulo. initPager
 * jumps to the middle of that range. startLoop arms a task that advances one page every
 * LOOP_INTERVAL ms. Touch, detaching and attaching pause and resume the task, and
 * setPagerCanScroll turns off both swiping and auto-advance.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 循环轮播的 ViewPager：真实 adapter 被包进 FakeAdapter，页数放大 LOOP_TIMES 倍后按取余显示，
 * startLoop 后每 LOOP_INTERVAL 毫秒翻一页，按住时不翻
 */
public class LoopViewPager extends ViewPager {
    /**
     * Pages are multiplied by this factor, giving about realCount × 500 pages of room in each
     * direction from the middle.
     */
    private static final int LOOP_TIMES = 1000;
    private static final long LOOP_INTERVAL = 4000;
    private FakeAdapter fakeAdapter;
    private boolean canScroll = true;
    private boolean looping;
    /**
     * The task always posts itself again, so it keeps ticking until removed. It only advances when
     * scrolling is allowed and there is more than one page.
     */
    private final Runnable loopTask = new Runnable() {
        @Override
        public void run() {
            if (canScroll && fakeAdapter != null && fakeAdapter.getCount() > 1) {
                setCurrentItem(getCurrentItem() + 1, true);
            }
            postDelayed(this, LOOP_INTERVAL);
        }
    };

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Every adapter, including one set from a layout, is wrapped. Null clears both the wrapper
        // and the pager.
        fakeAdapter = adapter == null ? null : new FakeAdapter(adapter);
        super.setAdapter(fakeAdapter);
    }

    public FakeAdapter getFakeAdapter() {
        return fakeAdapter;
    }

    /**
     * 从中间开始，向左向右都能翻；停在第一个真实页上
     */
    public void initPager() {
        int realCount = fakeAdapter == null ? 0 : fakeAdapter.getRealCount();
        if (realCount > 1) {
            // realCount × 500 is always a multiple of realCount, so this lands on real page 0.
            // With 3 pages: middle is 1500, 1500 % 3 = 0, and the pager shows position 1500, which
            // is real page 0.
            int middle = realCount * LOOP_TIMES / 2;
            setCurrentItem(middle - middle % realCount, false);
        }
    }

    public void setPagerCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /**
     * looping records that auto-play was requested. pauseLoop leaves the flag alone, so resumeLoop
     * can restart. Before startLoop, resumeLoop only clears pending callbacks.
     */
    public void startLoop() {
        looping = true;
        resumeLoop();
    }

    public void pauseLoop() {
        removeCallbacks(loopTask);
    }

    /**
     * Removes any pending task first, so repeated resumes never stack several tasks. Each resume
     * waits a full interval.
     */
    public void resumeLoop() {
        removeCallbacks(loopTask);
        if (looping) postDelayed(loopTask, LOOP_INTERVAL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A finger down stops auto-advance. Up or cancel restarts it with a fresh 4-second delay.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pauseLoop();
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            resumeLoop();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With canScroll false the pager neither intercepts nor handles touches, so swipes pass
        // through and paging stops.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resumeLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        pauseLoop();
        super.onDetachedFromWindow();
    }

    /**
     * 把真实 adapter 的页数放大，位置取余后交给真实 adapter
     */
    public static class FakeAdapter extends PagerAdapter {
        private final PagerAdapter realAdapter;

        FakeAdapter(PagerAdapter realAdapter) {
            this.realAdapter = realAdapter;
        }

        public int getRealCount() {
            return realAdapter.getCount();
        }

        @Override
        public int getCount() {
            int realCount = getRealCount();
            // With zero or one real page there is no multiplication, so a single page cannot be
            // swiped onto copies of itself.
            return realCount > 1 ? realCount * LOOP_TIMES : realCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return realAdapter.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions are mapped back by modulo, so the real adapter only ever sees 0 to
            // realCount − 1. With 3 pages, position 1501 becomes 1.
            return realAdapter.instantiateItem(container, position % getRealCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            realAdapter.destroyItem(container, position % getRealCount(), object);
        }

        @Override
        public int getItemPosition(Object object) {
            // 数据变化后各页重建
            return POSITION_NONE;
        }
    }
}
