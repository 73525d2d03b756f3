/*
 * Records an animation path as an ordered list of PathPoint entries, adding one entry per moveTo,
 * lineTo, quadTo or cubicTo call.
 */
package com.nortator.procalendar.customview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 规划动画路径
 */
public class AnimatorPath {
    private List<PathPoint> pathPoints = new ArrayList<>();

    public void moveTo(float x,float y){
        pathPoints.add(PathPoint.moveTo(x,y));
    }

    public void lineTo(float endX,float endY){
        pathPoints.add(PathPoint.lineTo(endX,endY));
    }

    public void quadTo(float c0X,float c0Y,float endX,float endY){
        pathPoints.add(PathPoint.quadTo(c0X,c0Y,endX,endY));
    }

    public void cubicTo(float c0X,float c0Y,float c1X,float c1Y,float endX,float endY){
        pathPoints.add(PathPoint.cubicTo(c0X,c0Y,c1X,c1Y,endX,endY));
    }

    /**
     * Returns the internal list itself, not a copy, so callers see later additions and can change
     * it.
     */
    public Collection<PathPoint> getPoints(){
        return pathPoints;
    }
}
