/*
 * onCreate works out a file name, then downloads the URL from the intent on the shared OkHttp
 * client into the cache download directory. The callback runs off the main thread, so both
 * outcomes return through runOnUiThread. Failure hides the progress view and shows a failure
 * toast. Success hands the file to displayFile, which opens a chooser and closes the page.
 */
package com.nortator.procalendar.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import cn.finalteam.okhttpfinal.OkHttpFinal;

import com.nortator.baselib.utils.CacheUtils;
import com.nortator.procalendar.R;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 文件预览：把网页里点击下载的文件下载到缓存目录，再交给系统中能打开它的应用显示
 */
public class FileDisplayActivity extends BaseToolBarActivity {

    public static final String EXTRA_FILE_URL = "download_file_url";
    public static final String EXTRA_FILE_NAME = "superFileName";
    /** 带点的后缀，如 ".pdf" */
    public static final String EXTRA_SUFFIX = "suffix_name";

    private String suffix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuButton.setVisibility(View.GONE);
        suffix = getIntent().getStringExtra(EXTRA_SUFFIX);
        String name = getIntent().getStringExtra(EXTRA_FILE_NAME);
        // 网页没有给出名称时，用链接里的文件名
        String fileName = TextUtils.isEmpty(name) ? URLUtil.guessFileName(getIntent().getStringExtra(EXTRA_FILE_URL), null, null) : name + suffix;
        titleView.setText(fileName);

        File dir = new File(CacheUtils.getRootDir() + CacheUtils.DOWNLOAD_DIR);
        dir.mkdirs();
        final File file = new File(dir, fileName);
        Request request = new Request.Builder().url(getIntent().getStringExtra(EXTRA_FILE_URL)).build();
        OkHttpFinal.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showDownloadFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> showDownloadFailed());
                    return;
                }
                // Okio.sink opens the file for writing from the start, so an earlier download with
                // the same name is replaced.
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                sink.writeAll(response.body().source());
                sink.close();
                response.close();
                runOnUiThread(() -> displayFile(file));
            }
        });
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.activity_file_display, parent, false);
    }

    private void showDownloadFailed() {
        findViewById(R.id.file_progress).setVisibility(View.GONE);
        showToastWithIcon(R.string.file_display_failed, R.drawable.ic_toast_failed);
    }

    /**
     * 通过 FileProvider 把文件交给系统选择器，由用户选的应用打开，然后关闭本页
     */
    private void displayFile(File file) {
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type comes from the suffix without its dot, so ".pdf" is looked up as "pdf". An
        // unknown extension gives a null type.
        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.substring(1)));
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.file_display_open)));
        finish();
    }
}
