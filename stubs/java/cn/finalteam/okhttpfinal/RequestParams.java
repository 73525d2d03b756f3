// Stand-in for cn.finalteam.okhttpfinal.RequestParams (OkHttpFinal): form fields and headers of one request.
package cn.finalteam.okhttpfinal;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

public class RequestParams {
    final HttpCycleContext httpCycleContext;
    final List<String[]> formParams = new ArrayList<>();
    final Headers.Builder headers = new Headers.Builder();

    public RequestParams() {
        this(null);
    }

    public RequestParams(HttpCycleContext cycleContext) {
        this.httpCycleContext = cycleContext;
    }

    public void addFormDataPart(String key, String value) {
        if (value == null) {
            value = "";
        }
        formParams.add(new String[]{key, value});
    }

    public void addFormDataPart(String key, int value) {
        addFormDataPart(key, String.valueOf(value));
    }

    public void addFormDataPart(String key, long value) {
        addFormDataPart(key, String.valueOf(value));
    }

    public void addFormDataPart(String key, boolean value) {
        addFormDataPart(key, String.valueOf(value));
    }

    public void addFormDataPart(String key, double value) {
        addFormDataPart(key, String.valueOf(value));
    }

    public void addHeader(String key, String value) {
        headers.add(key, value);
    }
}
