/*
 * Evaluates position along one segment of an animated path. start is the previous point and end is
 * the target, whose operation field selects a cubic Bézier, a quadratic Bézier or a straight line.
 * The control points are read from end.
 */
package com.nortator.procalendar.customview;

import android.animation.TypeEvaluator;

/**
 * 沿 AnimatorPath 的各段求值：起点取上一个点，终点的类型决定直线或贝塞尔曲线
 */
public class PathEvaluator implements TypeEvaluator<PathPoint> {

    @Override
    public PathPoint evaluate(float t, PathPoint start, PathPoint end) {
        float u = 1 - t;
        float x, y;
        switch (end.operation) {
            case PathPoint.CUBIC:
                // Cubic Bézier in Bernstein form with u = 1 − t. At t = 0 it returns start, and at
                // t = 1 it returns end.
                x = u * u * u * start.x + 3 * u * u * t * end.control0X + 3 * u * t * t * end.control1X + t * t * t * end.x;
                y = u * u * u * start.y + 3 * u * u * t * end.control0Y + 3 * u * t * t * end.control1Y + t * t * t * end.y;
                break;
            case PathPoint.QUAD:
                // Quadratic Bézier with the single control point stored on end.
                x = u * u * start.x + 2 * u * t * end.control0X + t * t * end.x;
                y = u * u * start.y + 2 * u * t * end.control0Y + t * t * end.y;
                break;
            case PathPoint.LINE:
                x = start.x + t * (end.x - start.x);
                y = start.y + t * (end.y - start.y);
                break;
            // Any other operation, such as a move, jumps straight to the end point for every t.
            default:
                x = end.x;
                y = end.y;
                break;
        }
        // A new point is created on every frame, so the inputs are never modified.
        return PathPoint.moveTo(x, y);
    }
}
