package com.nortator.procalendar.net;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.standin.ApiStandIn;
import com.nortator.umeng.UmengDeviceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.OkHttpFinal;
import cn.finalteam.okhttpfinal.OkHttpFinalConfiguration;
import cn.finalteam.okhttpfinal.StringHttpRequestCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * application = Application.class keeps the app's own Application class from being created, which
 * is why setUp initialises the singletons it needs itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConstantApiTest {
    private ApiStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = AppRun.standIn();
        // An empty builder gives a default client. HttpRequest sends through this client, so it
        // must be set up before the first request.
        OkHttpFinal.getInstance().init(new OkHttpFinalConfiguration.Builder().build());
        UmengDeviceUtil.getInstance(RuntimeEnvironment.getApplication());
        MemberManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void commonHeadersCarryTheStoredToken() throws Exception {
        // This request runs before any member is saved, so it carries no stored token.
        JSONObject loggedOut = getUserInfo();
        assertTrue(ConstantApi.isLoginExpired(loggedOut));
        assertFalse(ConstantApi.isSuccess(loggedOut));

        Member member = new Member();
        member.id = "1";
        member.token = standIn.tokenFor("1");
        // The next request's headers pick up the saved member; its id and token both belong to
        // user "1".
        MemberManager.getInstance().saveMember(member);
        JSONObject loggedIn = getUserInfo();
        assertTrue(ConstantApi.isSuccess(loggedIn));
        assertFalse(ConstantApi.isLoginExpired(loggedIn));
        assertEquals("李明", loggedIn.getJSONObject("data").getString("nickname"));
    }

    private JSONObject getUserInfo() throws InterruptedException {
        // A one-element array, so the anonymous callback can store into it while the local
        // variable itself stays effectively final.
        final JSONObject[] answer = new JSONObject[1];
        HttpRequest.get(ConstantApi.userUrl, ConstantApi.withCommonHeaders(() -> "test"),
                new StringHttpRequestCallback() {
                    // Only success is recorded; on failure, answer stays null and the poll below
                    // runs out.
                    @Override
                    protected void onSuccess(String body) {
                        answer[0] = JSON.parseObject(body);
                    }
                });
        // Callbacks are posted to the main looper, which is not run on its own here, so each 25 ms
        // pause is followed by idling it. 200 rounds allow about 5 s before null is returned.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return answer[0];
    }
}
