package com.nortator.procalendar.net;

import com.alibaba.fastjson.JSON;
import com.nortator.standin.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class CacheInterceptorTest {
    /**
     * Gives each test its own empty cache directory, so no response cached by an earlier run can
     * answer the first request.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new ApiStandIn(null);
        standIn.start(0);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void servesTheCachedAnswerWithinMaxAgeAndAFreshOneAfter() throws Exception {
        // The same interceptor class sits at both levels: application interceptors see every call,
        // while network interceptors see only calls that reach the server. The cache holds up to 1
        // MiB.
        OkHttpClient client = new OkHttpClient.Builder().cache(new Cache(folder.newFolder(), 1024 * 1024))
                .addInterceptor(new CacheInterceptor(null)).addNetworkInterceptor(new CacheInterceptor(null)).build();
        String token = standIn.tokenFor("2");
        // The max-age header value "2" is in seconds, going by the timing below: the later sleep
        // of 3000 ms outlasts it by one second.
        Request detail = new Request.Builder().url(standIn.getBaseUrl() + "/api/subject/detail?sub_id=3")
                .header("token", token).header(ConstantApi.HEADER_CACHE_MAX_AGE, "2").build();
        try (Response first = client.newCall(detail).execute()) {
            assertNotNull(first.networkResponse());
            assertEquals(0, joinedCount(first));
        }
        // Only the join's side effect on the server matters, so its response is closed at once to
        // release the connection.
        client.newCall(new Request.Builder().url(standIn.getBaseUrl() + "/api/subject/join?sub_id=3")
                .header("token", token).build()).execute().close();

        // This call must run within two seconds of the first; on a machine slow enough to exceed
        // that, the answer comes from the network and the assertion fails.
        try (Response cached = client.newCall(detail).execute()) {
            assertNull(cached.networkResponse());
            assertEquals(0, joinedCount(cached));
        }
        Thread.sleep(3000);
        try (Response fresh = client.newCall(detail).execute()) {
            assertNotNull(fresh.networkResponse());
            assertEquals(1, joinedCount(fresh));
        }
    }

    private static int joinedCount(Response response) throws Exception {
        // body().string() consumes the body, so each response is read once. getIntValue yields 0
        // when the field is missing.
        return JSON.parseObject(response.body().string()).getJSONObject("data").getIntValue("joined_peoples_count");
    }
}
