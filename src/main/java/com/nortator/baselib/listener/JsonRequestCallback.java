/*
 * HTTP callback that logs the tag and raw response in debug mode, then parses the body as a JSON
 * object and passes it to handleJson for subclasses. Failures are only logged, and only in debug
 * mode.
 */
package com.nortator.baselib.listener;

import cn.finalteam.okhttpfinal.StringHttpRequestCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.utils.LoggerUtils;

public class JsonRequestCallback extends StringHttpRequestCallback {

    private String tag;

    public JsonRequestCallback(String tag) {
        super();
        this.tag = tag;
    }

    @Override
    protected void onSuccess(String data) {
        if (LoggerUtils.isDebugEnabled()) {
            LoggerUtils.logInfo(tag + "success");
            LoggerUtils.logJson(data);
        }
        // Parse errors and exceptions thrown by handleJson are both caught and printed, so none of
        // them leaves onSuccess.
        try {
            handleJson(JSON.parseObject(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int errorCode, String message) {
        if (LoggerUtils.isDebugEnabled()) {
            LoggerUtils.logDebug(tag + " failure : " + errorCode + " message : " + message);
        }
    }

    public void handleJson(JSONObject data) {
    }
}
