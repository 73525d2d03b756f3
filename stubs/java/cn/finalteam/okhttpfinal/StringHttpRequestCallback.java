// Stand-in for cn.finalteam.okhttpfinal.StringHttpRequestCallback (OkHttpFinal): callback that receives the body text.
package cn.finalteam.okhttpfinal;

import okhttp3.Headers;

public class StringHttpRequestCallback extends BaseHttpRequestCallback<String> {

    @Override
    public void onResponse(String response, Headers headers) {
        onSuccess(response);
    }
}
