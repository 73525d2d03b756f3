/*
 * Callback pair carrying a view's new and old width and height after resizing.
 */
package com.nortator.baselib.website;

public interface SizeChangeListener {
    void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

    void onSizeChangeDone(int width, int height, int oldWidth, int oldHeight);

}
