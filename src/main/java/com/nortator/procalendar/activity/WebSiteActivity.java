/*
 * Base activity that shows a single WebSiteView page and gives subclasses hooks into it. onCreate
 * calls initWebPage, which inflates the layout, binds the view (settings, scroll bars, clients)
 * and loads a URL built from the launching intent's URL extra plus a Bundle of query parameters.
 * Navigation to a URL starting with a configurable prefix is stopped, decoded and passed to
 * onUrlDispatched. Load errors and progress go to onWebError and onPageProgress, which are empty
 * here for subclasses to fill. The WebView is resumed, paused and destroyed along with the
 * activity, and Back steps through web history first.
 */
package com.nortator.procalendar.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortator.baselib.utils.LoggerUtils;
import com.nortator.baselib.website.WebSiteView;
import com.nortator.procalendar.R;

import java.util.Set;

public class WebSiteActivity extends BaseMenuActivity {
    private WebSiteView webView;
    /**
     * Null until setUrlPrefix is called; while it is null or empty, interceptUrl lets every URL
     * load normally.
     */
    private String urlPrefix = null;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWebPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is only assigned at the end of bindWebView, so it stays null if an overriding
        // initWebPage never binds a view; each lifecycle call checks for that.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history and only leaves the activity when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The steps must run in this order: the layout must be set before findViewById, and
     * bindWebView must assign webView before loadUrl, which uses it without a null check. If the
     * URL is null or empty, the view stays blank.
     */
    public void initWebPage() {
        setContentView(R.layout.fragment_single_webview);
        WebSiteView siteView = findViewById(R.id.base_display);
        bindWebView(siteView);
        String url = buildRequestUrl();
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    public void configureSettings(WebSettings settings) {
        // Turns on JavaScript, DOM storage and databases, and allows file access. It blocks file
        // URLs from reaching other origins and, on API 21+, never loads http content into an https
        // page.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    public void bindWebView(WebSiteView view) {
        WebSettings settings = view.getSettings();
        configureSettings(settings);
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the WebView's own load, so a URL that matches the prefix
                // is only dispatched and never shown.
                return interceptUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                WebSiteActivity.this.onWebError(view, request, error);
            }
        });
        view.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WebSiteActivity.this.onPageProgress(newProgress);
            }
        });
        // Assigned last, so getWebView and the lifecycle methods see null until binding has
        // finished.
        webView = view;
    }

    public WebSiteView getWebView() {
        return webView;
    }

    public String buildRequestUrl() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("extra.Academe.Web.URL");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        UrlBuilder builder = new UrlBuilder(url);
        Bundle param = intent.getBundleExtra("extra.Academe.Web.PARAM");
        if (param != null && !param.isEmpty()) {
            builder.putParams(param);
        }
        return builder.build().toString();
    }

    public String getCurrentUrl() {
        return webView != null ? webView.getUrl() : null;
    }

    /**
     * 拦截以指定前缀开头的链接，解码后分发
     *
     * @param url
     * @return 是否已拦截
     */
    public boolean interceptUrl(String url) {
        if (TextUtils.isEmpty(urlPrefix)) {
            return false;
        }
        if (TextUtils.isEmpty(url) || !url.startsWith(urlPrefix)) {
            return false;
        }
        String sub = url.substring(urlPrefix.length());
        sub = Uri.decode(sub);
        if (LoggerUtils.isDebugEnabled()) {
            LoggerUtils.logDebug("dispatch from override loading : " + sub);
        }
        onUrlDispatched(sub);
        return true;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public void onUrlDispatched(String url) {

    }

    public void onWebError(WebView webView, WebResourceRequest request, WebResourceError error) {

    }


    public String buildJsCall(String callback, String params) {
        // params is inserted as given, so the caller must quote and escape JavaScript arguments:
        // ("cb", "'a',2") gives "javascript:cb('a',2)".
        return String.format("javascript:%s(%s)", callback, params);
    }

    public String buildJsCallNoArgs(String callback) {
        return String.format("javascript:%s()", callback);
    }

    /**
     * 执行 javascript
     *
     * @param js
     */
    public void runJavascript(String js) {
        if (LoggerUtils.isDebugEnabled()) {
            LoggerUtils.logDebug("javascript : " + js);
        }
        // Loading a javascript: URL runs the script in the current page. webView must already be
        // bound or this throws.
        webView.loadUrl(js);
    }

    /**
     * 原生 webview loadUrl
     *
     * @param url
     */
    public void loadUrl(String url) {
        if (LoggerUtils.isDebugEnabled()) {
            LoggerUtils.logDebug("loading : " + url);
        }
        webView.loadUrl(url);
    }

    /**
     * 网页加载进度
     *
     * @param progress
     */
    public void onPageProgress(int progress) {
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Collects string parameters and appends them to a base URL. Only values are percent-encoded;
     * keys go in as given.
     */
    private static class UrlBuilder {

        private String url;
        private Bundle params;

        UrlBuilder(String url) {
            this.url = url;
            this.params = new Bundle();
        }

        void putParam(String key, String value) {
            params.putString(key, value);
        }

        void putParams(Bundle params) {
            this.params.putAll(params);
        }

        CharSequence appendParams() {
            StringBuilder builder = new StringBuilder(url);
            Set<String> keys = params.keySet();
            int i = 0;
            boolean hasQuery = hasQuery(url);
            for (String key : keys) {
                // The first pair starts with "?" unless the base URL already contains one, and
                // every later pair starts with "&". So "u" with a=1,b=2 becomes "u?a=1&b=2", and
                // "u?z=0" becomes "u?z=0&a=1&b=2".
                builder.append(i == 0 && !hasQuery ? "?" : "&");
                builder.append(key);
                builder.append("=");
                builder.append(Uri.encode(params.getString(key)));
                i++;
            }
            return builder;
        }

        CharSequence build() {
            // An empty or null base gives "" and drops the parameters.
            return url == null || url.isEmpty() ? "" : this.appendParams();
        }

        private boolean hasQuery(String url) {
            return url.indexOf('?') != -1;
        }

    }

}
