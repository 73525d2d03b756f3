// Stand-in for the app's own HTTP API server: answers the endpoints of API.md from data.json and its state.
package com.nortator.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Serves the app's API on 127.0.0.1. Every answer is the envelope {code, message, data}: code 1 on success, -1 on a
 * refused request and {@link #LOGIN_EXPIRED} where a login is needed and the "token" header is missing or stale.
 * Dates in the data file are day offsets from today; paths starting with "/" are made absolute against this server.
 * Run from the project folder: {@code java -cp <classes>:fastjson-1.2.83.jar com.nortator.standin.ApiStandIn [port] [data.json]}
 * (port 8765 and stubs/server/data.json by default); the app reaches it with -Dprocalendar.api.base=http://127.0.0.1:8765.
 */
public class ApiStandIn {
    /**
     * Envelope code sent when a route needs a login and the token header is missing, unknown or
     * past its end; need throws it, and refresh_token throws it for a bad refresh token.
     */
    public static final int LOGIN_EXPIRED = -2;
    /**
     * Access-token lifetime in seconds, 604800 or seven days; session stores now plus this as the
     * token's end and reports it as expire_sec.
     */
    static final long TOKEN_SECONDS = 7 * 24 * 3600;
    /**
     * Epoch-second end given to invite codes without end_days; the invite lists compare against it
     * to print 永久有效, and activation treats such a code as never past its end.
     */
    static final long UNLIMITED = 1900000000L;
    /**
     * User fields that view copies as text, a missing one becoming empty text; USER_INT lists
     * those copied as integers, a missing one becoming 0.
     */
    static final String[] USER_TEXT = {"id", "username", "nickname", "avatar", "sex", "email", "mobile", "vip", "status",
            "school_id", "school_name", "titles", "timeline_on", "invite_code", "created", "updated", "wechat_nickname",
            "qq_nickname"};
    static final String[] USER_INT = {"qq_binded", "confirm_name", "mobile_checked", "is_activated", "email_checked",
            "wechat_binded", "has_password"};

    /**
     * Data file that reset reads again on each call.
     */
    private final File file;
    /**
     * Whole data set held in memory; every route reads and changes it, and nothing writes it back
     * to the file, so changes last until reset or a restart.
     */
    private JSONObject db;
    /**
     * Access token to user id; tokenEnds holds the same tokens' ends in epoch seconds, and login
     * checks this map first, so a token logout removed is refused whatever its end.
     */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Long> tokenEnds = new HashMap<>();
    /**
     * Refresh token to user id; refresh_token removes the entry it redeems, so each refresh token
     * works once.
     */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /**
     * Latest code per mobile number; a new request replaces the old code, and a successful bind
     * removes it.
     */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private String lastSmsCode;
    /**
     * Users created by wx_login so far; the first such user gets id 100, the next 101, and reset
     * sets it back to 0.
     */
    private int newUsers;
    private HttpServer server;
    private String base;

    /**
     * Null picks stubs/server/data.json relative to the working folder; the file is read at once,
     * so a missing or malformed file fails here.
     */
    public ApiStandIn(File dataOrNull) throws IOException {
        file = dataOrNull != null ? dataOrNull : new File("stubs/server/data.json");
        reset();
    }

    /** Back to the starting data, with no sessions. */
    public synchronized void reset() throws IOException {
        // Reads the file again rather than undoing changes one by one, so all users, subjects and
        // codes return to their stored state.
        db = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        tokens.clear();
        tokenEnds.clear();
        refreshTokens.clear();
        smsCodes.clear();
        lastSmsCode = null;
        newUsers = 0;
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. Returns the bound port. */
    public int start(int port) throws IOException {
        // Binds only the loopback address; base is built from the port actually bound, which
        // matters when port 0 lets the system choose, and abs and detail build every absolute url
        // from it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return server.getAddress().getPort();
    }

    public void stop() {
        // Stops at once without waiting for exchanges in progress; like getPort it needs start to
        // have run, as server is null before.
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return base;
    }

    /** The code last "sent" by mobileCodeUrl, as the stand-in SMS gateway printed it. */
    public synchronized String getLastSmsCode() {
        return lastSmsCode;
    }

    /** Sets a subject's field, as the server's editors would: its desc, detail, or a deadline text that lists show. */
    public synchronized void setSubject(String id, String key, Object value) {
        // Throws Fail with 课题不存在 for an unknown id. A deadline set here replaces the stage-3 date
        // only in list rows built by item; detail, mine and ended still use the stages.
        subject(id).put(key, value);
    }

    /** Signs a user in without a password, as a test's shortcut; returns the new token. */
    public synchronized String tokenFor(String userId) {
        // Issues a full session, refresh token included, as signin does; for an unknown id find
        // gives null and session then throws NullPointerException.
        return session(find("users", "id", userId)).getString("token");
    }

    public static void main(String[] args) throws IOException {
        // First argument is the port, second the data file; a port that is not a number throws
        // NumberFormatException before anything starts.
        ApiStandIn standIn = new ApiStandIn(args.length > 1 ? new File(args[1]) : null);
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(standIn.getBaseUrl());
    }

    /**
     * Thrown from route and its helpers to end a request; handle turns it into the envelope with
     * this code, message and data, except code 404, which goes out as HTTP 404 with envelope code
     * -1.
     */
    static class Fail extends RuntimeException {
        final int code;
        final JSONObject data;

        Fail(int code, String message, JSONObject data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    /**
     * The usual refusal: envelope code -1, HTTP 200 and an empty data object.
     */
    static Fail fail(String message) {
        return new Fail(-1, message, new JSONObject());
    }

    /**
     * Synchronized together with the public helpers, so requests and test calls change db and the
     * session maps one at a time. /img/ and /index/ paths are answered before routing and without
     * a token check; every other path gets the JSON envelope.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        if (path.startsWith("/img/")) {
            send(ex, 200, "image/png", png(path));
            return;
        }
        if (path.startsWith("/index/")) {
            send(ex, 200, "text/html; charset=utf-8", page(path, p).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Ordered object, so the keys go out as code, message, data.
        JSONObject envelope = new JSONObject(true);
        int status = 200;
        try {
            Object data = route(path, p, ex.getRequestHeaders().getFirst("token"), ex.getRequestHeaders().getFirst("device-token"));
            envelope.put("code", 1);
            envelope.put("message", "成功");
            // Routes that return null, such as logout or the binds, still send data as an empty
            // object.
            envelope.put("data", data == null ? new JSONObject() : data);
        } catch (Fail f) {
            // Only an unknown path changes the HTTP status; every other refusal is HTTP 200 with
            // its code inside the envelope, so a client must read code, not the status.
            status = f.code == 404 ? 404 : 200;
            envelope.put("code", f.code == 404 ? -1 : f.code);
            envelope.put("message", f.getMessage());
            envelope.put("data", f.data);
        }
        send(ex, status, "application/json; charset=utf-8", envelope.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private Object route(String path, Map<String, String> p, String token, String deviceToken) {
        switch (path) {
            // Both account kinds arrive in the email parameter: text with @ is looked up by email,
            // anything else by mobile. A user without a stored password cannot sign in here.
            case "/api/user/signin": {
                String account = p.getOrDefault("email", "");
                JSONObject u = account.contains("@") ? find("users", "email", account) : find("users", "mobile", account);
                if (u == null || u.getString("password") == null || !u.getString("password").equals(p.get("password"))) {
                    throw fail("账号或密码错误");
                }
                return session(u);
            }
            case "/api/user/wx_login": {
                // An openid matching no user creates one and binds it. find matches nothing for a
                // missing or empty openid, so each such call creates another user.
                JSONObject u = find("users", "wechat_openid", p.get("openid"));
                if (u == null) {
                    u = new JSONObject(true);
                    u.put("id", String.valueOf(100 + newUsers++));
                    u.put("username", "wx_" + p.get("openid"));
                    u.put("nickname", p.get("nickname"));
                    u.put("avatar", p.get("avatar"));
                    u.put("sex", p.get("sex"));
                    u.put("created", today(0));
                    u.put("updated", today(0));
                    bindThirdParty(u, "wechat", p);
                    db.getJSONArray("users").add(u);
                }
                return session(u);
            }
            case "/api/user/logout":
                // Only the access token goes; its refresh token stays redeemable. No login check
                // is made, so an unknown or missing token still gets success.
                tokens.remove(token);
                return null;
            case "/api/user/info":
                return view(need(token));
            case "/api/user/refresh_token": {
                // The removal makes each refresh token single use: a second try with the same one
                // gets LOGIN_EXPIRED, as does a token whose user was merged away by bind_mobile.
                String userId = refreshTokens.remove(p.get("refresh_token"));
                if (userId == null || find("users", "id", userId) == null) {
                    throw new Fail(LOGIN_EXPIRED, "登录已过期，请重新登录", new JSONObject());
                }
                // The old token stays valid until its own end, so requests the app sent with it meanwhile still pass.
                JSONObject s = session(find("users", "id", userId));
                // The lifetime is named expire here but expire_sec in the session that signin
                // returns.
                return obj("token", s.get("token"), "refresh_token", s.get("refresh_token"), "expire", TOKEN_SECONDS);
            }
            case "/api/user/device_token":
                // Stores the device-token header, not a form parameter; a request without the
                // header stores null.
                need(token).put("device_token", deviceToken);
                return null;
            case "/api/user/activate": {
                JSONObject me = need(token);
                // The code is upper-cased before the lookup, so only codes stored in upper case
                // can match.
                JSONObject code = find("invite_codes", "code", p.getOrDefault("code", "").toUpperCase());
                if (me.getIntValue("is_activated") == 1) {
                    throw fail("账号已激活");
                }
                // Refused when the code is unknown, already used, past its end as codeEnd computes
                // it, or owned by the caller.
                if (code == null || code.get("used_by") != null || codeEnd(code) < now() || me.getString("id").equals(code.getString("owner"))) {
                    throw fail("邀请码无效或已被使用");
                }
                code.put("used_by", me.getString("id"));
                me.put("is_activated", 1);
                return null;
            }
            case "/api/user/mobile_code": {
                String mobile = p.getOrDefault("mobile", "");
                if (!mobile.matches("1\\d{10}")) {
                    throw fail("手机号格式不正确");
                }
                // nextInt(10000) gives 0 to 9999, padded to four digits, so 42 becomes 0042.
                lastSmsCode = String.format("%04d", random.nextInt(10000));
                smsCodes.put(mobile, lastSmsCode);
                System.out.println("[短信] " + mobile + " 验证码: " + lastSmsCode);
                return null;
            }
            case "/api/user/bind_mobile":
                return bindMobile(need(token), p.getOrDefault("mobile", ""), p.get("code"));
            case "/api/user/bind_wechat":
            case "/api/user/bind_qq": {
                JSONObject me = need(token);
                // Both paths share one body; kind picks the field prefix of openid, _binded and
                // _nickname.
                String kind = path.endsWith("qq") ? "qq" : "wechat";
                JSONObject other = find("users", kind + "_openid", p.get("openid"));
                // Binding an openid the caller already holds passes and just rewrites the
                // nickname.
                if (other != null && other != me) {
                    throw fail("该账号已绑定其他用户");
                }
                bindThirdParty(me, kind, p);
                return null;
            }
            case "/api/user/unbind_qq": {
                JSONObject me = need(token);
                // Succeeds whether or not QQ was bound before.
                me.put("qq_binded", 0);
                me.put("qq_nickname", "");
                me.remove("qq_openid");
                return null;
            }
            case "/api/user/bind_email":
            case "/api/user/resend_check_email": {
                JSONObject me = need(token);
                String email = p.getOrDefault("email", "");
                JSONObject other = find("users", "email", email);
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw fail("邮箱格式不正确");
                }
                if (other != null && other != me) {
                    throw fail("该邮箱已被其他账号使用");
                }
                // Re-sending to the current address keeps email_checked; a new address resets it
                // to 0 until the printed link is opened, which page handles.
                if (!email.equals(me.getString("email"))) {
                    me.put("email", email);
                    me.put("email_checked", 0);
                }
                System.out.println("[邮件] " + email + " 验证链接: " + base + "/index/user/check_email?uid=" + me.getString("id"));
                return null;
            }
            case "/api/subject/index": {
                // Works without login. A subject that has not ended is listed for anonymous
                // callers, callers without tags, or callers sharing a tag with it: tags [3]
                // against subject tags [1, 3] list it, tags [2] do not.
                JSONObject me = login(token);
                JSONArray list = new JSONArray();
                for (Object o : db.getJSONArray("subjects")) {
                    JSONObject s = (JSONObject) o;
                    if (!ended(s) && (me == null || isEmpty(me.getJSONArray("tags")) || overlaps(me.getJSONArray("tags"), s.getJSONArray("tags")))) {
                        list.add(item(s));
                    }
                }
                return obj("subjects", list, "all_notice_count", noticeCount(me));
            }
            case "/api/slider/index": {
                // Data paths starting with / are made absolute against this server; each post is
                // cloned first so the stored rows keep their relative paths for later calls.
                JSONArray banners = new JSONArray();
                for (Object o : db.getJSONArray("banners")) {
                    JSONObject b = (JSONObject) o;
                    banners.add(obj("banner_img", abs(b.getString("banner_img")), "banner_url", abs(b.getString("banner_url"))));
                }
                JSONArray posts = new JSONArray();
                for (Object o : db.getJSONArray("posts")) {
                    JSONObject post = (JSONObject) ((JSONObject) o).clone();
                    for (String key : new String[]{"thumbnail_url", "avatar", "url"}) {
                        post.put(key, abs(post.getString(key)));
                    }
                    posts.add(post);
                }
                return obj("banner", banners, "post", posts);
            }
            case "/api/subject/detail": {
                JSONObject me = login(token);
                JSONObject s = subject(p.get("sub_id"));
                // Opening a subject clears the caller's notice count for it, so the totals from
                // index and notifications drop by that amount.
                if (me != null && me.getJSONObject("notices") != null) {
                    me.getJSONObject("notices").remove(s.getString("id"));
                }
                return detail(s, me);
            }
            case "/api/subject/subscribe_alarm": {
                JSONObject me = need(token);
                JSONObject s = subject(p.get("sub_id"));
                String alarmId = p.getOrDefault("alarm_id", "");
                // Alarm ids are the subject id followed by one stage digit 1 to 5, so subject 12
                // has alarms 121 to 125; any other id is refused.
                if (!alarmId.matches(s.getString("id") + "[1-5]")) {
                    throw fail("提醒不存在");
                }
                if (!s.getJSONArray("joined").contains(me.getString("id"))) {
                    throw fail("请先加入课题");
                }
                JSONArray alarms = list(me, "alarms");
                // The Integer is removed as an element, not an index, so the list never holds it
                // twice; operator_clock 1 adds it back, any other value leaves the alarm off.
                alarms.remove(Integer.valueOf(alarmId));
                if ("1".equals(p.get("operator_clock"))) {
                    alarms.add(Integer.valueOf(alarmId));
                }
                return null;
            }
            case "/api/subject/join": {
                JSONObject me = need(token);
                JSONObject s = subject(p.get("sub_id"));
                if (ended(s)) {
                    throw fail("课题已截止");
                }
                if (s.getJSONArray("joined").contains(me.getString("id"))) {
                    throw fail("已加入该课题");
                }
                s.getJSONArray("joined").add(me.getString("id"));
                // Joining turns on all five stage alarms, as the app shows it; cancel takes them off again.
                for (int i = 1; i <= 5; i++) {
                    // Same id scheme as subscribe_alarm: subject 7 adds 71 to 75.
                    list(me, "alarms").add(s.getIntValue("id") * 10 + i);
                }
                return null;
            }
            case "/api/subject/cancel": {
                JSONObject me = need(token);
                JSONObject s = subject(p.get("sub_id"));
                // remove gives false when the caller was not in joined, which is the refusal;
                // otherwise every alarm of this subject is dropped, matched on the id's decimal
                // text.
                if (!s.getJSONArray("joined").remove(me.getString("id"))) {
                    throw fail("未加入该课题");
                }
                list(me, "alarms").removeIf(a -> String.valueOf(a).matches(s.getString("id") + "[1-5]"));
                return null;
            }
            case "/api/user/notifications":
                return obj("all_notice_count", noticeCount(need(token)));
            case "/api/credit/record":
                // records is the text of a JSON array of objects with type and data; award decides
                // what pays.
                return award(need(token), JSON.parseArray(p.getOrDefault("records", "[]")));
            case "/api/subject/publish_link": {
                JSONObject me = need(token);
                JSONObject s = subject(p.get("sub_id"));
                // Only http or https links without whitespace pass; any logged-in caller may
                // publish and becomes the subject's publisher.
                if (!p.getOrDefault("link", "").matches("https?://\\S+")) {
                    throw fail("请填写正确的链接");
                }
                s.put("public_location", p.get("link"));
                s.put("publisher", me.getString("id"));
                return null;
            }
            case "/api/subject/mine": {
                JSONObject me = need(token);
                JSONArray list = new JSONArray();
                for (Object o : db.getJSONArray("subjects")) {
                    JSONObject s = (JSONObject) o;
                    // ended(s) equals the flag: subject_status 1 lists ended subjects, any other
                    // value or none lists ongoing ones. public_time is the date of stage index 4,
                    // the fifth stage.
                    if (s.getJSONArray("joined").contains(me.getString("id")) && ended(s) == "1".equals(p.get("subject_status"))) {
                        JSONObject d = detail(s, me);
                        JSONObject row = obj("id", d.get("id"), "title", d.get("title"), "deadline", d.get("deadline"),
                                "notice_num", notices(me, s), "now_status", d.get("now_status"), "public_time", day(s, 4),
                                "public_location", d.get("public_location"), "desc", s.getString("desc"), "alarm", d.get("alarm"));
                        list.add(row);
                    }
                }
                return obj("subjects", list);
            }
            case "/api/subject/search": {
                String keyword = p.getOrDefault("keyword", "").trim();
                JSONArray list = new JSONArray();
                for (Object o : db.getJSONArray("subjects")) {
                    JSONObject s = (JSONObject) o;
                    // A blank keyword finds nothing; matching is a plain substring of the title,
                    // with the same ended filter as mine. No login is checked.
                    if (!keyword.isEmpty() && s.getString("title").contains(keyword) && ended(s) == "1".equals(p.get("subject_status"))) {
                        list.add(item(s));
                    }
                }
                return obj("subjects", list);
            }
            case "/api/tag/groups":
                // Every tag group is listed; subscribed marks the ids held in the caller's tags
                // list, or push_tags for the push endpoint.
                return obj("groups", tagGroups(need(token), "tags"));
            case "/api/push/tags":
                return obj("groups", tagGroups(need(token), "push_tags"));
            case "/api/tag/subscribe":
            case "/api/push/subscribe": {
                JSONObject me = need(token);
                JSONArray ids = JSON.parseArray(p.getOrDefault("tags", "[]"));
                // Filter tags need at least one id, while push tags may be cleared with an empty
                // array; either list replaces the previous one whole.
                if (path.startsWith("/api/tag/") && ids.isEmpty()) {
                    throw fail("请至少选择一个标签");
                }
                me.put(path.startsWith("/api/tag/") ? "tags" : "push_tags", ids);
                return null;
            }
            case "/api/school/list":
                return db.getJSONArray("schools");
            case "/api/school/choose": {
                JSONObject me = need(token);
                JSONObject school = find("schools", "id", p.get("school_id"));
                if (school == null) {
                    throw fail("学校不存在");
                }
                me.put("school_id", school.getString("id"));
                me.put("school_name", school.getString("name"));
                return obj("school_id", school.getString("id"), "school_name", school.getString("name"));
            }
            case "/api/invite/codes":
            case "/api/invite/used": {
                JSONObject me = need(token);
                // used picks codes that were taken; the unused list also drops codes past their
                // end, while taken codes are shown whatever their end.
                boolean used = path.endsWith("used");
                JSONArray list = new JSONArray();
                for (Object o : db.getJSONArray("invite_codes")) {
                    JSONObject c = (JSONObject) o;
                    if (!me.getString("id").equals(c.getString("owner")) || (c.get("used_by") != null) != used || (!used && codeEnd(c) < now())) {
                        continue;
                    }
                    // end_days 3 gives the date three days after today followed by 到期; a code
                    // without end_days reads 永久有效.
                    String des = codeEnd(c) == UNLIMITED ? "永久有效" : today(c.getIntValue("end_days")) + "到期";
                    if (used) {
                        JSONObject u = find("users", "id", c.getString("used_by"));
                        list.add(obj("code", c.getString("code"), "end_time_des", des, "activeUser",
                                obj("nickname", u == null ? "" : u.getString("nickname"), "avatar", u == null ? "" : abs(u.getString("avatar")))));
                    } else {
                        list.add(obj("code", c.getString("code"), "end_time", codeEnd(c), "end_time_des", des));
                    }
                }
                return list;
            }
            case "/api/app/version": {
                JSONObject v = db.getJSONObject("app_version");
                // Answers only when platform and app both equal the stored values; a missing
                // parameter fails equals and gets the refusal.
                if (!v.getString("platform").equals(p.get("platform")) || !v.getString("app").equals(p.get("app"))) {
                    throw fail("暂无版本信息");
                }
                return obj("version", v.getString("version"), "content", v.getString("content"));
            }
            default:
                // Code 404 is the one handle turns into HTTP 404.
                throw new Fail(404, "接口不存在", new JSONObject());
        }
    }

    /**
     * Checks the SMS code, then either sets the number on the caller or, when another user holds
     * it, refuses or merges. is_merge and is_phone_binded tell the app which happened, and a wrong
     * code sends both as 0 in the refusal data.
     */
    private JSONObject bindMobile(JSONObject me, String mobile, String code) {
        JSONObject answer = obj("is_merge", 0, "is_phone_binded", 0);
        // A code works only for the mobile it was sent to and only once, since a successful bind
        // removes it below.
        if (code == null || !code.equals(smsCodes.get(mobile))) {
            throw new Fail(-1, "验证码错误", answer);
        }
        JSONObject other = find("users", "mobile", mobile);
        if (other != null && other != me) {
            // Any email, mobile or password on the caller refuses the merge with is_phone_binded
            // 1.
            if (!isEmpty(me.getString("email")) || !isEmpty(me.getString("mobile")) || me.getIntValue("has_password") == 1) {
                answer.put("is_phone_binded", 1);
                throw new Fail(-1, "该手机号已绑定其他账号", answer);
            }
            // An account known only by WeChat/QQ is merged into the phone's account, which must sign in again.
            for (String kind : new String[]{"wechat", "qq"}) {
                if (me.getIntValue(kind + "_binded") == 1) {
                    // Copies openid, nickname and the binded flag of each platform the caller has
                    // bound, replacing what the phone's account held for it.
                    for (String key : new String[]{"_binded", "_nickname", "_openid"}) {
                        other.put(kind + key, me.get(kind + key));
                    }
                }
            }
            // The caller's row and all its access tokens go, so its next request gets
            // LOGIN_EXPIRED and it must sign in to the phone's account.
            db.getJSONArray("users").remove(me);
            tokens.values().removeIf(me.getString("id")::equals);
            answer.put("is_merge", 1);
        } else {
            me.put("mobile", mobile);
            me.put("mobile_checked", 1);
        }
        smsCodes.remove(mobile);
        return answer;
    }

    /**
     * Pays each record whose type has a value in the awards table, once per key kept in the user's
     * awarded list: the type with the record's sub_id, or with today's date when there is none.
     * Two records of one type without sub_id pay once a day; sub_id 5 and 6 pay twice. Unknown
     * types pay nothing.
     */
    private JSONObject award(JSONObject me, JSONArray records) {
        int total = 0;
        for (Object o : records) {
            JSONObject r = (JSONObject) o;
            String type = r.getString("type");
            JSONObject data = r.getJSONObject("data");
            String key = type + ":" + (data != null && data.containsKey("sub_id") ? data.getString("sub_id") : today(0));
            if (db.getJSONObject("awards").containsKey(type) && !list(me, "awarded").contains(key)) {
                list(me, "awarded").add(key);
                total += db.getJSONObject("awards").getIntValue(type);
            }
        }
        // credit grows by this request's total, and the answer gives both.
        me.put("credit", me.getIntValue("credit") + total);
        return obj("award_total", total, "credit", me.getIntValue("credit"));
    }

    /**
     * Every group and tag from tag_groups, each tag marked subscribed 1 when its id is in the
     * user's list under key; list stores an empty list on the user when none exists.
     */
    private JSONArray tagGroups(JSONObject me, String key) {
        JSONArray groups = new JSONArray();
        for (Object g : db.getJSONArray("tag_groups")) {
            JSONArray tags = new JSONArray();
            for (Object t : ((JSONObject) g).getJSONArray("tags")) {
                JSONObject tag = (JSONObject) t;
                tags.add(obj("id", tag.getIntValue("id"), "name", tag.getString("name"),
                        "subscribed", list(me, key).contains(tag.getIntValue("id")) ? 1 : 0));
            }
            groups.add(obj("name", ((JSONObject) g).getString("name"), "tags", tags));
        }
        return groups;
    }

    /**
     * Issues a random 32-hex-character access token and refresh token; the user's older tokens
     * stay valid, so several sessions can run at once.
     */
    private JSONObject session(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getString("id"));
        tokenEnds.put(token, now() + TOKEN_SECONDS);
        refreshTokens.put(refresh, user.getString("id"));
        return obj("token", token, "expire_sec", TOKEN_SECONDS, "refresh_token", refresh, "user", view(user));
    }

    /**
     * Null for no token, an unknown token, one past its end, or a user no longer in the data;
     * routes open to anonymous callers use this, the others need.
     */
    private JSONObject login(String token) {
        String userId = token == null ? null : tokens.get(token);
        return userId == null || tokenEnds.get(token) < now() ? null : find("users", "id", userId);
    }

    private JSONObject need(String token) {
        JSONObject user = login(token);
        if (user == null) {
            throw new Fail(LOGIN_EXPIRED, "登录已过期，请重新登录", new JSONObject());
        }
        return user;
    }

    /**
     * Sends only the listed fields, so the password and openids stay on the server. security_level
     * counts checked mobile, checked email, a password and one point for any third-party binding:
     * a checked mobile plus WeChat gives 2, 中; 3 or more gives 高, less than 2 低.
     */
    private JSONObject view(JSONObject u) {
        JSONObject v = new JSONObject(true);
        for (String key : USER_TEXT) {
            v.put(key, u.getString(key) == null ? "" : u.getString(key));
        }
        for (String key : USER_INT) {
            v.put(key, u.getIntValue(key));
        }
        v.put("avatar", abs(v.getString("avatar")));
        int safe = u.getIntValue("mobile_checked") + u.getIntValue("email_checked") + u.getIntValue("has_password")
                + (u.getIntValue("wechat_binded") | u.getIntValue("qq_binded"));
        v.put("security_level", safe >= 3 ? "高" : safe == 2 ? "中" : "低");
        return v;
    }

    /**
     * Writes the fields under the kind prefix, as wechat_openid; a missing nickname parameter
     * stores null, which view sends as empty text.
     */
    private void bindThirdParty(JSONObject u, String kind, Map<String, String> p) {
        u.put(kind + "_openid", p.get("openid"));
        u.put(kind + "_binded", 1);
        u.put(kind + "_nickname", p.get("nickname"));
    }

    /**
     * deadline prefers a value set through setSubject over the stage-3 date.
     */
    private JSONObject item(JSONObject s) {
        return obj("id", s.getIntValue("id"), "title", s.getString("title"), "deadline", s.getOrDefault("deadline", day(s, 3)), "desc", s.getString("desc"),
                "joined_peoples_count", s.getJSONArray("joined").size(), "joined_peoples", avatars(s),
                "subject_level", s.getString("subject_level"));
    }

    private JSONObject detail(JSONObject s, JSONObject me) {
        boolean joined = me != null && s.getJSONArray("joined").contains(me.getString("id"));
        // now_status is the stage the project is heading for: the first whose date is still to come, else the last.
        int nowStatus = 0;
        JSONArray alarms = new JSONArray();
        for (int i = 0; i < 5; i++) {
            // Stage offsets [-10, -3, 2, 5, 9] make index 2 the first date after today, so
            // nowStatus is 3; a stage dated today does not count, and with none in the future
            // nowStatus stays 0 and 5 is sent.
            nowStatus = nowStatus == 0 && LocalDate.parse(day(s, i)).isAfter(LocalDate.now()) ? i + 1 : nowStatus;
            int id = s.getIntValue("id") * 10 + i + 1;
            // Every alarm is at 09:00:00 on its stage date; stage_titles needs at least five
            // entries.
            alarms.add(obj("id", id, "alarm_time", day(s, i) + " 09:00:00", "alarm_title", db.getJSONArray("stage_titles").getString(i),
                    "is_subscribed", joined && list(me, "alarms").contains(id) ? 1 : 0));
        }
        // alarm_num counts alarm entries, not users: one user subscribed to three stages of this
        // subject adds 3.
        int alarmUsers = 0;
        for (Object u : db.getJSONArray("users")) {
            for (Object a : list((JSONObject) u, "alarms")) {
                alarmUsers += String.valueOf(a).matches(s.getString("id") + "[1-5]") ? 1 : 0;
            }
        }
        JSONObject author = s.getString("author") == null ? null : find("users", "id", s.getString("author"));
        JSONObject publisher = s.getString("publisher") == null ? null : find("users", "id", s.getString("publisher"));
        // Links in detail written as href="/ become absolute against this server.
        JSONObject d = obj("id", s.getIntValue("id"), "title", s.getString("title"), "deadline", day(s, 3), "detail", s.getString("detail").replace("href=\"/", "href=\"" + base + "/"),
                "publisher_avatar", publisher == null ? "" : abs(publisher.getString("avatar")),
                "publisher_nickname", publisher == null ? "" : publisher.getString("nickname"),
                "subject_level", s.getString("subject_level"),
                "author_id", author == null ? "" : author.getString("id"),
                "author_avatar", author == null ? "" : abs(author.getString("avatar")),
                "author_nickname", author == null ? "" : author.getString("nickname"));
        d.put("now_status", nowStatus == 0 ? 5 : nowStatus);
        // 2 when ended, else 0 for a member and 1 for others; ended wins over membership.
        d.put("subject_status", ended(s) ? 2 : joined ? 0 : 1);
        d.put("is_joined", joined ? 1 : 0);
        d.put("public_location", abs(s.getString("public_location")));
        d.put("alarm_num", alarmUsers);
        d.put("joined_peoples_count", s.getJSONArray("joined").size());
        d.put("joined_peoples", avatars(s));
        d.put("alarm", alarms);
        return d;
    }

    /**
     * Avatars of the first five joined users still present; ids without a user are skipped and do
     * not use up a place.
     */
    private JSONArray avatars(JSONObject s) {
        JSONArray urls = new JSONArray();
        for (Object id : s.getJSONArray("joined")) {
            JSONObject u = find("users", "id", String.valueOf(id));
            if (u != null && urls.size() < 5) {
                urls.add(abs(u.getString("avatar")));
            }
        }
        return urls;
    }

    /**
     * Count from the user's notices object keyed by subject id, used only while the user is a
     * member; anonymous callers and non-members get 0.
     */
    private int notices(JSONObject me, JSONObject s) {
        JSONObject n = me == null ? null : me.getJSONObject("notices");
        return n == null || !s.getJSONArray("joined").contains(me.getString("id")) ? 0 : n.getIntValue(s.getString("id"));
    }

    private int noticeCount(JSONObject me) {
        int count = 0;
        for (Object o : db.getJSONArray("subjects")) {
            count += notices(me, (JSONObject) o);
        }
        return count;
    }

    private JSONObject subject(String id) {
        JSONObject s = find("subjects", "id", id);
        if (s == null) {
            throw fail("课题不存在");
        }
        return s;
    }

    /**
     * The subject's stages array holds day offsets from today, so offset 3 is three days ahead;
     * index 3 serves as the deadline.
     */
    private String day(JSONObject s, int stage) {
        return today(s.getJSONArray("stages").getIntValue(stage));
    }

    /**
     * Ended only once the deadline day has passed; on the deadline day itself the subject is still
     * open.
     */
    private boolean ended(JSONObject s) {
        return LocalDate.parse(day(s, 3)).isBefore(LocalDate.now());
    }

    /**
     * Last second of the end day in the system zone: end_days 0 gives the start of tomorrow minus
     * one second, so a code is usable all of its last day.
     */
    private static long codeEnd(JSONObject code) {
        return code.get("end_days") == null ? UNLIMITED
                : LocalDate.now().plusDays(code.getIntValue("end_days") + 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - 1;
    }

    /**
     * First row whose key field equals value as text; a null or empty value matches nothing, so a
     * missing parameter never finds a row with an empty field.
     */
    private JSONObject find(String table, String key, String value) {
        for (Object o : db.getJSONArray(table)) {
            if (value != null && !value.isEmpty() && value.equals(((JSONObject) o).getString(key))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /**
     * Array stored under key, created and stored when absent so later adds persist; a null object
     * gets a detached empty array whose adds are lost.
     */
    private static JSONArray list(JSONObject o, String key) {
        if (o == null) {
            return new JSONArray();
        }
        if (o.getJSONArray(key) == null) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    private static boolean overlaps(JSONArray a, JSONArray b) {
        for (Object x : a) {
            if (b.contains(x)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for null, empty text and an empty array, which prints as [].
     */
    private static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty() || o.toString().equals("[]");
    }

    /**
     * A leading / becomes base plus the path, null becomes empty text, and anything else passes
     * unchanged.
     */
    private String abs(String url) {
        return url != null && url.startsWith("/") ? base + url : url == null ? "" : url;
    }

    /**
     * Today plus offset days in the system zone, as ISO yyyy-MM-dd text.
     */
    private static String today(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Ordered object from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    /**
     * Plain page for web links: check_email marks the uid's email as checked, or titles the page
     * 链接无效 when no user has that id; forget_password only changes the title, and any other /index/
     * path gets the default title.
     */
    private String page(String path, Map<String, String> p) {
        String title = "课题日历";
        if (path.equals("/index/user/check_email")) {
            JSONObject u = find("users", "id", p.get("uid"));
            if (u != null) {
                u.put("email_checked", 1);
            }
            title = u == null ? "链接无效" : "邮箱验证成功";
        } else if (path.equals("/index/user/forget_password")) {
            title = "设置密码";
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>" + path
                + "</p></body></html>";
    }

    /**
     * A 16x16 image with white diagonal lines where x plus y is a multiple of 8, on a colour from
     * the low 24 bits of the path's hash, so each path always gives the same picture.
     */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, (x + y) % 8 == 0 ? 0xffffff : path.hashCode() & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Query parameters are read first and body parameters second, so a key in both keeps the
     * body's value; the body is read whole as UTF-8 text.
     */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        form(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        return p;
    }

    /**
     * Splits on &, decodes both sides as UTF-8 url encoding, with + becoming a space; a pair
     * without = maps to empty text and a repeated key keeps its last value.
     */
    private static void form(String text, Map<String, String> p) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * The length is sent with the headers, so the body must be written whole before the exchange
     * closes.
     */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
