package com.nortator.procalendar.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import com.nortator.baselib.utils.CharUtils;
import com.nortator.baselib.utils.LoggerUtils;
import com.nortator.baselib.website.SizeChangeListener;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.BaseWebView;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebViewActivity extends BaseToolBarActivity implements SizeChangeListener {

    /**
     * Intent extra keys. WEBVIEW_TITLE fixes the toolbar title; URL_DESCRIBE names downloaded
     * files.
     */
    public static final String DISPLAY_URL = "display_url";
    public static final String WEBVIEW_TITLE = "webview_title";
    public static final String URL_DESCRIBE = "url_describe";
    BaseWebView webView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swaps the cancel icon for a close icon shrunk to 80% on both axes.
        AppCompatImageView cancelView = findViewById(R.id.base_cancel);
        cancelView.setImageResource(R.drawable.ic_navigate_close);
        cancelView.setScaleX(0.8f);
        cancelView.setScaleY(0.8f);
        String title = getIntent().getStringExtra(WebViewActivity.WEBVIEW_TITLE);
        // Without a passed title, the title stays blank until onReceivedTitle supplies the page's
        // own title.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText("");
        }

        webView = findViewById(R.id.base_pager);
        // configureSettings reads the webView field, so it must be assigned first.
        configureSettings();
        progressBar = findViewById(R.id.base_progress);
        String url = getIntent().getStringExtra(WebViewActivity.DISPLAY_URL);
        webView.setDownloadListener(new FileDownloadListener());
        // With no URL extra, a fixed fallback page is loaded. Both paths still install the clients
        // after calling loadUrl.
        if (TextUtils.isEmpty(url)) {
            webView.loadUrl("http://www.homepage.example");
            setupWebViewClients();
            return;
        }
        //给一个默认的协议
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        webView.loadUrl(url);
        setupWebViewClients();
    }

    private void configureSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        // Wide viewport, overview mode and single-column layout fit the page to the screen width,
        // with pinch zoom enabled.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.activity_web_view, parent, false);
    }

    @Override
    public void onBackPressed() {
        // Steps back through page history first, then closes the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            this.finish();
        }
    }

    /**
     * 配置网页视图的监听与客户端
     */
    private void setupWebViewClients() {
        // Registers this activity for size changes so onSizeChanged can detect the keyboard.
        webView.setSizeChangeListener(this);
        // 禁用水平滚动条
        webView.setHorizontalScrollBarEnabled(false);
        // 禁用垂直滚动条
        webView.setVerticalScrollBarEnabled(false);
        // 添加网页支持
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView webView, String receivedTitle) {
                super.onReceivedTitle(webView, receivedTitle);
                if (LoggerUtils.isDebugEnabled()) {
                    LoggerUtils.logDebug(receivedTitle);
                }
                // The intent extra is read again on every title event, so a title passed in is
                // never replaced by the page's title.
                String title = getIntent().getStringExtra(WebViewActivity.WEBVIEW_TITLE);
                if (TextUtils.isEmpty(title)) {
                    titleView.setText(receivedTitle);
                }
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // Below 100 the bar is shown with the current value. At 100 it is hidden.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                    super.onProgressChanged(webView, newProgress);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The view is hidden at once, but destroy is delayed by the zoom-controls timeout, so zoom
        // controls that may still be showing can time out before the view is torn down.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setVisibility(View.GONE);
        long timeout = ViewConfiguration.getZoomControlsTimeout();
        webView.postDelayed(() -> webView.destroy(), timeout);
        super.onDestroy();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The threshold is 180dp in pixels: at density 3.0 that is 540px. A growth of more than
        // 540px means the keyboard closed, and a shrink of more than 540px means it opened. oldh >
        // 0 skips the first layout pass.
        int diff = (int) (180 * metrics.density);
        if (oldh > 0 && (h - oldh) > diff) {
            // This builds "javascript:window.onKeyboardDown && window.onKeyboardDown()", which
            // calls the page hook only if the page defines it.
            runJavascript(buildJsCallNoArgs("window.onKeyboardDown && window.onKeyboardDown"));
        } else if (oldh > 0 && (oldh - h) > diff) {
            runJavascript(buildJsCallNoArgs("window.onKeyboardUp && window.onKeyboardUp"));
        }
    }

    public void runJavascript(String js) {
        if (LoggerUtils.isDebugEnabled()) {
            LoggerUtils.logDebug("javascript : " + js);
        }
        // Runs the script in the loaded page by loading it as a javascript: URL.
        webView.loadUrl(js);
    }

    public String buildJsCall(String callback, String params) {
        // Arguments are inserted raw, so ("f", "1,'x'") gives "javascript:f(1,'x')". The caller
        // handles quoting.
        return String.format("javascript:%s(%s)", callback, params);
    }

    public String buildJsCallNoArgs(String callback) {
        return String.format("javascript:%s()", callback);
    }

    @Override
    public void showPopupMenu(View anchor, boolean showInvite, boolean skipLogin) {
        // skipLogin is always passed as true, whatever the caller asked for.
        super.showPopupMenu(anchor, showInvite, true);

    }

    @Override
    public void onSizeChangeDone(int width, int height, int oldWidth, int oldHeight) {

    }

    class FileDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Passes on the download URL, a file-name form of the URL_DESCRIBE extra, and the
            // extension of the guessed file name, including its dot. For example, "report.pdf"
            // gives ".pdf". This screen then finishes, so Back does not return to the page.
            Intent intent = new Intent(WebViewActivity.this, FileDisplayActivity.class);
            intent.putExtra("download_file_url", url);
            String webPageName = getIntent().getStringExtra(WebViewActivity.URL_DESCRIBE);
            intent.putExtra("superFileName", CharUtils.toFileName(webPageName));
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            String suffixName = fileName.substring(fileName.lastIndexOf("."), fileName.length());
            intent.putExtra("suffix_name", suffixName);

            startActivity(intent);
            finish();
        }
    }
}
