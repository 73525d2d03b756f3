/*
 * Describes one step of a drawn path as a plain value: an operation code, an end point and up to
 * two control points. The constructor is private, so the static factories are the only way to
 * build one. Each factory fills just the fields its operation uses and leaves the other control
 * fields at zero.
 */
package com.nortator.procalendar.customview;

/**
 * 动画路径上的一个点：移动、直线、二阶或三阶贝塞尔曲线的终点及其控制点
 */
public class PathPoint {
    public static final int MOVE = 0;
    public static final int LINE = 1;
    public static final int QUAD = 2;
    public static final int CUBIC = 3;

    public float x, y;
    public float control0X, control0Y;
    public float control1X, control1Y;
    public int operation;

    private PathPoint(int operation, float x, float y) {
        this.operation = operation;
        this.x = x;
        this.y = y;
    }

    public static PathPoint moveTo(float x, float y) {
        return new PathPoint(MOVE, x, y);
    }

    public static PathPoint lineTo(float x, float y) {
        return new PathPoint(LINE, x, y);
    }

    public static PathPoint quadTo(float c0X, float c0Y, float x, float y) {
        PathPoint point = new PathPoint(QUAD, x, y);
        point.control0X = c0X;
        point.control0Y = c0Y;
        return point;
    }

    public static PathPoint cubicTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        // Reuses quadTo so the first control point and the end point are set in one place, then
        // switches the operation from QUAD to CUBIC before adding the second control point.
        PathPoint point = quadTo(c0X, c0Y, x, y);
        point.operation = CUBIC;
        point.control1X = c1X;
        point.control1Y = c1Y;
        return point;
    }
}
