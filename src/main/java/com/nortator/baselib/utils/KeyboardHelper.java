/*
 * Once register adds it as a global layout listener on the decor view, every layout pass measures
 * how far the visible window frame ends above the root view's bottom. Only changes in that gap are
 * passed on, sorted into shown or hidden by a quarter-screen threshold. unregister removes the
 * listener again.
 */
package com.nortator.baselib.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's visible frame and reports the soft keyboard's height whenever it changes.
 */
public class KeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private Activity activity;
    private KeyboardListener listener;
    private int lastKeyboardHeight;

    public KeyboardHelper(Activity activity) {
        this.activity = activity;
    }

    public void register() {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void unregister() {
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        View rootView = activity.getWindow().getDecorView().getRootView();
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        // What the frame loses at the bottom; a navigation bar alone also counts here.
        int keyboardHeight = rootView.getHeight() - visibleFrame.bottom;
        if (keyboardHeight == lastKeyboardHeight) {
            return;
        }
        // Stored even when no listener is set, so a listener added later hears nothing until the
        // gap changes again.
        lastKeyboardHeight = keyboardHeight;
        if (listener == null) {
            return;
        }
        // More than a quarter of the screen is taken to be the keyboard.
        if (keyboardHeight > rootView.getHeight() / 4) {
            listener.onKeyboardShown(keyboardHeight);
        } else {
            listener.onKeyboardHidden(keyboardHeight);
        }
    }

    public interface KeyboardListener {

        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden(int keyboardHeight);
    }
}
