/*
 * Extends the com.tencent.smtt.sdk WebView so that each size change is passed on to an optional
 * SizeChangeListener after the superclass has handled it.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.nortator.baselib.website.SizeChangeListener;
import com.tencent.smtt.sdk.WebView;

public class BaseWebView extends WebView {
    /**
     * Protected so subclasses can read or replace the listener directly.
     */
    protected SizeChangeListener sizeChangeListener;

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // With no listener set, only the superclass handles the change. Passing null to the setter
        // removes a listener.
        if (this.sizeChangeListener != null) {
            this.sizeChangeListener.onSizeChanged(width, height, oldWidth, oldHeight);
        }
    }

    public void setSizeChangeListener(SizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }
}
