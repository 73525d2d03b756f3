// Stand-in for cn.finalteam.okhttpfinal.HttpRequest (OkHttpFinal): GET and form POST through okhttp3, answers on the main thread.
package cn.finalteam.okhttpfinal;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequest {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /** Task key of requests whose params have no HttpCycleContext. */
    private static final String NO_CYCLE_KEY = "";

    public static void get(String url, RequestParams params, BaseHttpRequestCallback callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        for (String[] param : params.formParams) {
            urlBuilder.addQueryParameter(param[0], param[1]);
        }
        execute(url, params, new Request.Builder().url(urlBuilder.build()).get(), callback);
    }

    public static void post(String url, RequestParams params, BaseHttpRequestCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (String[] param : params.formParams) {
            body.add(param[0], param[1]);
        }
        execute(url, params, new Request.Builder().url(url).post(body.build()), callback);
    }

    /** Cancels the running requests started for this url; they call back no more. */
    public static void cancel(String url) {
        HttpTaskHandler.getInstance().cancelUrl(url);
    }

    private static void execute(String url, RequestParams params, Request.Builder builder,
                                final BaseHttpRequestCallback callback) {
        Request request = builder.headers(params.headers.build()).tag(url).build();
        final String key = params.httpCycleContext == null ? NO_CYCLE_KEY : params.httpCycleContext.getHttpTaskKey();
        final Call call = OkHttpFinal.getInstance().getOkHttpClient().newCall(request);
        HttpTaskHandler.getInstance().addTask(key, call);
        if (callback != null) {
            callback.onStart();
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(BaseHttpRequestCallback.ERROR_RESPONSE_IO, String.valueOf(e.getMessage()), null);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        deliver(response.code(), body, response.headers());
                    } else {
                        deliver(response.code(), response.message(), null);
                    }
                } catch (IOException e) {
                    onFailure(c, e);
                } finally {
                    response.close();
                }
            }

            /** headers is null for a failure; then code and text go to onFailure. */
            private void deliver(final int code, final String text, final Headers headers) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!HttpTaskHandler.getInstance().finishTask(key, call) || callback == null) {
                            return;
                        }
                        if (headers != null) {
                            callback.onResponse(text, headers);
                        } else {
                            callback.onFailure(code, text);
                        }
                        callback.onFinish();
                    }
                });
            }
        });
    }
}
