package com.nortator.baselib.website;

/**
 * Receives size changes from WebSiteView, which only calls onSizeChanged.
 */
public interface SizeChangeListener {
    void onSizeChanged(int l, int t, int oldl, int oldt);

    void onSizeChangeDone(int l, int t, int oldl, int oldt);

}
