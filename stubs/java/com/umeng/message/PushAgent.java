// Stand-in for com.umeng.message.PushAgent (Umeng push): local registration and message handler, no push service.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {
    /** Umeng's common SDK looks this field up by name to tell a push SDK it supports; its value is not read. */
    static boolean isZyb;
    private static PushAgent instance;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private int notificationPlaySound;
    private int displayNotificationNumber;
    private boolean notificationOnForeground = true;
    private String registrationId;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setNotificationPlaySound(int notificationPlaySound) {
        this.notificationPlaySound = notificationPlaySound;
    }

    public void setDisplayNotificationNumber(int number) {
        this.displayNotificationNumber = number;
    }

    public void setNotificaitonOnForeground(boolean onForeground) {
        this.notificationOnForeground = onForeground;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    /** Makes a device token locally and hands it to onSuccess on the main thread. */
    public void register(final IUmengRegisterCallback callback) {
        // Unlike Umeng's PushAgent, which gets the token from its push service and may report
        // onFailure, this stub makes a random UUID once and always calls onSuccess.
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(registrationId);
            }
        });
    }
}
