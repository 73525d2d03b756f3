/*
 * Maps an animation fraction through a cubic Bézier easing curve: getInterpolation bisects on t
 * until the curve's x matches the input, then returns the curve's y at that t, both computed by
 * the shared bezier helper.
 */
package com.nortator.procalendar.util;

import android.view.animation.Interpolator;

/**
 * 三次贝塞尔曲线插值器，控制点为 (x1, y1) 和 (x2, y2)，起点 (0, 0)，终点 (1, 1)
 */
public class CubicBezierInterpolator implements Interpolator {
    private final float x1, y1, x2, y2;

    public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public float getInterpolation(float input) {
        // x 随 t 单调递增，二分求出 x(t) = input 的 t
        float low = 0f, high = 1f, t = input;
        for (int i = 0; i < 20; i++) {
            t = (low + high) / 2;
            if (bezier(t, x1, x2) < input) {
                low = t;
            } else {
                high = t;
            }
        }
        // t is the last midpoint; inputs outside 0..1 pin it near 0 or 1.
        return bezier(t, y1, y2);
    }

    private static float bezier(float t, float p1, float p2) {
        float u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }
}
