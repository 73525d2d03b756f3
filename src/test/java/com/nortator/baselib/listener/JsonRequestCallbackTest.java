/*
 * Runs one real GET through OkHttpFinal and JsonRequestCallback against an in-process HTTP server
 * whose handler echoes the request's query string back in a JSON body. The test then pumps the
 * main looper until handleJson fires, and checks that the parameters went out as a query and that
 * the UTF-8 body came back parsed whole.
 */
package com.nortator.baselib.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.OkHttpFinal;
import cn.finalteam.okhttpfinal.OkHttpFinalConfiguration;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonRequestCallbackTest {

    @Test
    public void receivesParsedBodyFromLocalServer() throws Exception {
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort();
        // binding to the loopback address keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/echo", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = ("{\"code\":1,\"data\":{\"query\":\"" + query + "\",\"title\":\"课题\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // OkHttpFinal must be initialised before HttpRequest can send; a default configuration
            // is enough here.
            OkHttpFinal.getInstance().init(new OkHttpFinalConfiguration.Builder().build());
            final JSONObject[] received = new JSONObject[1];
            RequestParams params = new RequestParams();
            // On a GET this form part becomes the query, which the server echoes as sub_id=12.
            params.addFormDataPart("sub_id", 12);
            HttpRequest.get("http://127.0.0.1:" + server.getAddress().getPort() + "/api/echo", params,
                    new JsonRequestCallback("测试") {
                        @Override
                        public void handleJson(JSONObject data) {
                            received[0] = data;
                        }
                    });
            // Answers are posted to the paused main looper, so it is run until one arrives.
            for (int i = 0; i < 500 && received[0] == null; i++) {
                // At most 500 rounds of 10 ms, about five seconds, before the null check fails the
                // test.
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(received[0]);
            // handleJson gets the whole body, code included, not only its data object.
            assertEquals(1, received[0].getIntValue("code"));
            assertEquals("sub_id=12", received[0].getJSONObject("data").getString("query"));
            assertEquals("课题", received[0].getJSONObject("data").getString("title"));
        } finally {
            // Stopped in finally so that the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
