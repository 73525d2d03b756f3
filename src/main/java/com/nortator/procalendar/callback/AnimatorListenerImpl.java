/*
 * A no-op Animator.AnimatorListener, so that anonymous subclasses override only the callbacks they
 * need.
 */
package com.nortator.procalendar.callback;

import android.animation.Animator;

/**
 * 空实现，子类只重写需要的回调
 */
public class AnimatorListenerImpl implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
