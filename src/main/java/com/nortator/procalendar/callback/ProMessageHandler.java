/*
 * Decides what tapping a Umeng push notification opens. When the message extras carry action
 * open_native, the web_url extra is mapped to an app screen by createClickIntent and wrapped in a
 * PendingIntent. Any other message keeps the default click handling.
 */
package com.nortator.procalendar.callback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.nortator.baselib.utils.CacheUtils;
import com.nortator.baselib.utils.LoggerUtils;
import com.nortator.procalendar.activity.MineInviteCodeActivity;
import com.nortator.procalendar.activity.ProjectDetailShareActivity;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

public class ProMessageHandler extends UmengMessageHandler {
    private final static String SUBJECT_DETAIL_PREFIX = "subject/detail/";
    private final static String INVITE_CODE_LISTS = "invite_code_lists";

    @Override
    public void handleMessage(Context context, UMessage uMessage) {
        super.handleMessage(context, uMessage);
    }

    @Override
    public PendingIntent getClickPendingIntent(Context context, UMessage uMessage) {
        // Extras are logged as JSON only when debug logging is on and extras exist.
        if (LoggerUtils.isDebugEnabled() &&
                uMessage.extra != null) {
            LoggerUtils.logDebug("友盟消息 ： " + JSON.toJSONString(uMessage.extra));
        }
        // getOpenAction returns null for missing or empty extras, so uMessage.extra is non-null
        // whenever this branch reads web_url.
        if ("open_native".equals(getOpenAction(uMessage))) {
            CacheUtils.deleteRecursive(context,null);
            String openWebUrl = uMessage.extra.get("web_url");

            // An open_native message without web_url yields no PendingIntent at all, rather than
            // the default one.
            if (TextUtils.isEmpty(openWebUrl)) {
                return null;
            }

            Intent clickIntent = createClickIntent(context, openWebUrl);
            if (clickIntent == null) {
                return super.getClickPendingIntent(context, uMessage);
            }
            // The request code is the current time in seconds cast to int, so taps in different
            // seconds get distinct PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of one
            // created in the same second.
            return PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return super.getClickPendingIntent(context, uMessage);
    }

    private String getOpenAction(UMessage message) {
        if (message.extra == null || message.extra.size() == 0)
            return null;
        return message.extra.get("action");
    }

    private Intent createClickIntent(Context context, String openWebUrl) {
        Intent intent = null;
        // "invite_code_lists" must match exactly. "subject/detail/<id>" passes the rest as
        // project_id, e.g. "subject/detail/42" gives "42". Any other target gives null, and the
        // default click is used.
        if (openWebUrl.equals(INVITE_CODE_LISTS)) {
            intent = new Intent(context, MineInviteCodeActivity.class);
        }
        else if (openWebUrl.startsWith(SUBJECT_DETAIL_PREFIX)) {
            intent = new Intent(context, ProjectDetailShareActivity.class);
            intent.putExtra("has_message", true);
            intent.putExtra("project_id",openWebUrl.replace(SUBJECT_DETAIL_PREFIX, ""));
        }
        else {
            return null;
        }
        // An activity launched through PendingIntent.getActivity runs outside any existing
        // activity's task, so it needs this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

}
