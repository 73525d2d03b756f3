/*
 * An AppCompat image view that adds setTranslate, which moves the view by setting translationX and
 * translationY from a PathPoint's x and y. Its constructors only pass through to the superclass.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class AnimateImageView extends AppCompatImageView {
    public AnimateImageView(Context context) {
        super(context);
    }

    public AnimateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTranslate(PathPoint newLoc) {
        setTranslationX(newLoc.x);
        setTranslationY(newLoc.y);
    }
}
