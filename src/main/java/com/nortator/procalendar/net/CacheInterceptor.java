/*
 * Rewrites successful answers to marked requests so that OkHttp's cache keeps them: intercept lets
 * the call proceed first, then checks the request's marker header and the answer's status. No
 * state is held between calls.
 */
package com.nortator.procalendar.net;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes answers to requests that carry ConstantApi.HEADER_CACHE_MAX_AGE cacheable for that many seconds, so the
 * client's okhttp Cache serves them again until they run out or the cache folder is cleared. As a network
 * interceptor it rewrites what the cache stores; as an application interceptor it sees the same rewrite again.
 */
public class CacheInterceptor implements Interceptor {

    public CacheInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        String maxAge = request.header(ConstantApi.HEADER_CACHE_MAX_AGE);
        // Unmarked requests and failed answers pass through untouched, so an error answer is never
        // made cacheable.
        if (maxAge == null || !response.isSuccessful()) {
            return response;
        }
        return response.newBuilder().removeHeader("Pragma").header("Cache-Control", "max-age=" + maxAge).build();
    }
}
