/*
 * Extends WebView to track the WebSiteJavaScript objects it exposes to page scripts and to report
 * size changes to an optional SizeChangeListener. addScript registers an object under a JavaScript
 * name and also keeps it in a list. sendToScripts walks that list to deliver an action to each
 * object. destroy clears each script's pending handler messages, empties the list, detaches the
 * view from its parent and only then destroys the WebView.
 */
package com.nortator.baselib.website;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class WebSiteView extends WebView {
    protected SizeChangeListener sizeChangeListener;
    private List<WebSiteJavaScript> scripts = new ArrayList<>();

    public WebSiteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebSiteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebSiteView(Context context) {
        super(context);
    }

    @Override
    public void destroy() {
        // Pending messages are cleared before the WebView is destroyed, so queued work no longer
        // reaches the scripts.
        for (WebSiteJavaScript js : scripts) {
            js.clearMessages();
        }
        scripts.clear();

        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        removeAllViews();
        super.destroy();
    }

    public void addScript(WebSiteJavaScript script, String name) {
        addJavascriptInterface(script, name);
        scripts.add(script);
    }

    public void sendToScripts(String action) {
        for (WebSiteJavaScript js : scripts) {
            js.onJsEvent(action);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(width, height, oldWidth, oldHeight);
        }
    }

    public void setSizeChangeListener(SizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }
}
