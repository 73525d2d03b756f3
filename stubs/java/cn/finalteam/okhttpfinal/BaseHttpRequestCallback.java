// Stand-in for cn.finalteam.okhttpfinal.BaseHttpRequestCallback (OkHttpFinal): request callback run on the main thread.
package cn.finalteam.okhttpfinal;

import okhttp3.Headers;

public class BaseHttpRequestCallback<T> {
    /** Error code given to onFailure when the request fails without an HTTP status (I/O error, timeout). */
    public static final int ERROR_RESPONSE_IO = -1;

    public void onStart() {
    }

    /** A 2xx answer with its body text; subclasses turn it into T and call onSuccess. */
    public void onResponse(String response, Headers headers) {
    }

    protected void onSuccess(T t) {
    }

    public void onFailure(int errorCode, String msg) {
    }

    public void onFinish() {
    }
}
