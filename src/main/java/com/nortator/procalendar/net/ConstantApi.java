/*
 * Centralises how the app talks to its server: string constants name every endpoint,
 * withCommonHeaders and withCacheMaxAge fill a RequestParams before a call, and isSuccess and
 * isLoginExpired read the code field of a parsed answer. buildEvent makes one record object for a
 * records array. Everything here is static and fixed once the class is initialised; only the
 * header values are read fresh, from MemberManager and UmengDeviceUtil, on each withCommonHeaders
 * call.
 */
package com.nortator.procalendar.net;

import com.alibaba.fastjson.JSONObject;
import com.nortator.procalendar.BuildConfig;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.umeng.UmengDeviceUtil;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.RequestParams;

/**
 * The app's API: endpoint URLs, the common request headers and the answer checks. Every URL starts with BASE_URL,
 * taken from the system property "procalendar.api.base" when the class loads.
 */
public class ConstantApi {
    /**
     * Read once during class initialisation, so the property must be set before anything touches
     * ConstantApi; setting it later leaves this field and every URL below on the old base.
     */
    public static final String BASE_URL = System.getProperty("procalendar.api.base", "https://www.app-server.example");
    /** The answer code for a missing or stale login. */
    public static final int CODE_LOGIN_EXPIRED = -2;
    /** Request header read by CacheInterceptor: seconds a GET answer may be served from the cache. */
    public static final String HEADER_CACHE_MAX_AGE = "Cache-Max-Age";

    /**
     * Each URL is concatenated once at class load, so a base B gives B + "/api/user/signin" here.
     */
    public static final String signinUrl = BASE_URL + "/api/user/signin";
    public static final String wxLoginUrl = BASE_URL + "/api/user/wx_login";
    public static final String logoutUrl = BASE_URL + "/api/user/logout";
    public static final String userUrl = BASE_URL + "/api/user/info";
    public static final String URL_REFRESH_TOKEN = BASE_URL + "/api/user/refresh_token";
    public static final String URL_DEVICE_TOKEN = BASE_URL + "/api/user/device_token";
    public static final String ACTIVATE_ACCOUNT = BASE_URL + "/api/user/activate";
    public static final String mobileCodeUrl = BASE_URL + "/api/user/mobile_code";
    public static final String bindMobileUrl = BASE_URL + "/api/user/bind_mobile";
    public static final String notificationsUrl = BASE_URL + "/api/user/notifications";
    public static final String subjectsUrl = BASE_URL + "/api/subject/index";
    public static final String sliderIndexUrl = BASE_URL + "/api/slider/index";
    public static final String subjectDetailUrl = BASE_URL + "/api/subject/detail";
    public static final String subscribeAlarmUrl = BASE_URL + "/api/subject/subscribe_alarm";
    public static final String JOIN_PROJECT = BASE_URL + "/api/subject/join";
    public static final String cancelSubjectUrl = BASE_URL + "/api/subject/cancel";
    public static final String submitPublishLinkUrl = BASE_URL + "/api/subject/publish_link";
    public static final String mySubjectUrl = BASE_URL + "/api/subject/mine";
    public static final String searchUrl = BASE_URL + "/api/subject/search";
    public static final String creditRecordUrl = BASE_URL + "/api/credit/record";
    public static final String groupTagsUrl = BASE_URL + "/api/tag/groups";
    public static final String subscribeTagsUrl = BASE_URL + "/api/tag/subscribe";
    public static final String pushTagsUrl = BASE_URL + "/api/push/tags";
    public static final String subscribePushTagsUrl = BASE_URL + "/api/push/subscribe";
    public static final String schoolListUrl = BASE_URL + "/api/school/list";
    public static final String chooseSchoolUrl = BASE_URL + "/api/school/choose";
    public static final String inviteCodeListsUrl = BASE_URL + "/api/invite/codes";
    public static final String inviteCodeUsedListsUrl = BASE_URL + "/api/invite/used";
    public static final String URL_APP_VERSION = BASE_URL + "/api/app/version";

    /**
     * Params bound to the context's request group, with the headers every request carries: the login token, the push
     * device token and the app version.
     */
    public static RequestParams withCommonHeaders(HttpCycleContext context) {
        RequestParams params = new RequestParams(context);
        // Both tokens are read on every call, so params built before a login or logout keep the
        // headers of that moment.
        String token = MemberManager.getInstance().getToken();
        String deviceToken = UmengDeviceUtil.getInstance().getDeviceToken();
        // A null token becomes an empty value, so the token and device-token headers are always
        // present, empty while logged out.
        params.addHeader("token", token == null ? "" : token);
        params.addHeader("device-token", deviceToken == null ? "" : deviceToken);
        params.addHeader("app-version", BuildConfig.VERSION_NAME);
        return params;
    }

    /**
     * Marks the request for CacheInterceptor: 300 seconds adds Cache-Max-Age: 300, and a
     * successful answer is then stored with max-age=300.
     */
    public static void withCacheMaxAge(RequestParams params, int seconds) {
        params.addHeader(HEADER_CACHE_MAX_AGE, String.valueOf(seconds));
    }

    public static boolean isSuccess(JSONObject json) {
        // fastjson's getIntValue gives 0 for a missing code, so an answer without one is neither a
        // success nor an expired login.
        return json.getIntValue("code") == 1;
    }

    public static boolean isLoginExpired(JSONObject json) {
        return json.getIntValue("code") == CODE_LOGIN_EXPIRED;
    }

    /** One record of the records array: its type, the time in seconds and its data object. */
    public static JSONObject buildEvent(String type, long timeSeconds, JSONObject data) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("time", timeSeconds);
        event.put("data", data);
        return event;
    }
}
