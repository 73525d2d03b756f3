// Stand-in for com.umeng.socialize.ShareAction (Umeng share): shares only to a client a test marked installed.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private static ShareAction lastShared;
    private SHARE_MEDIA platform;
    private Object media;
    private String text;
    private UMShareListener callback;

    /**
     * The activity is ignored; Umeng's ShareAction keeps it to open the platform's client app.
     */
    public ShareAction(Activity activity) {
    }

    /** The last share that reached an installed client, or null. */
    public static ShareAction getLastShared() {
        return lastShared;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.media = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.media = web;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    /** The UMImage or UMWeb given to withMedia. */
    public Object getMedia() {
        return media;
    }

    public String getText() {
        return text;
    }

    /** Results reach the callback on the main thread. */
    public void share() {
        final boolean installed = UMShareAPI.isInstalled(platform);
        if (installed) {
            lastShared = this;
        }
        if (callback == null) {
            return;
        }
        UMShareAPI.MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!installed) {
                    callback.onError(platform, new Throwable(UMShareAPI.NOT_INSTALLED));
                    return;
                }
                // onResult comes right after onStart, while Umeng's SDK reports it only once the
                // client app returns.
                callback.onStart(platform);
                callback.onResult(platform);
            }
        });
    }
}
