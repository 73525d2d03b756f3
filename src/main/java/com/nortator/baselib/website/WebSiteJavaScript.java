/*
 * Serves as the base object for JavaScript interfaces added to WebSiteView, linking them to a
 * fragment and to a Handler on the main looper. Messages built through its helpers run
 * onHandleMessage on the main thread. By default, a message carrying an Intent is passed to the
 * fragment's onActivityResult with REQUEST_CODE and RESULT_OK. The fragment is held weakly, and
 * setFragment must be called before getContext or dispatchActivityResult, because fragmentRef is
 * null until then.
 */
package com.nortator.baselib.website;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class WebSiteJavaScript {
    public static final String MESSAGE_KEY = "message";

    public static final int REQUEST_CODE = 40701;

    private WeakReference<Fragment> fragmentRef;

    /**
     * Because the Handler is bound to the main looper, handleMessage runs on the UI thread
     * whichever thread sends the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };

    public Context getContext() {
        Fragment fragment = fragmentRef.get();
        if (fragment != null) {
            // Returns null once the fragment has been collected, and may also be null while the
            // fragment is not attached to an activity.
            return fragment.getActivity();
        }
        return null;
    }

    public void setFragment(Fragment fragment) {
        fragmentRef = new WeakReference<Fragment>(fragment);

    }

    public Message obtainMessageWith(int what, Object obj) {
        return handler.obtainMessage(what, obj);
    }

    public Message obtainMessage(int what) {
        return handler.obtainMessage(what);
    }

    public Handler getHandler() {
        return handler;
    }

    public void sendMessageDelayed(Message message, long duration) {
        handler.sendMessageDelayed(message, duration);
    }

    /**
     * Removes every pending message with the same what, not only this Message instance.
     */
    public void removeMessages(Message message) {
        handler.removeMessages(message.what);
    }

    public void dispatchActivityResult(int request, int result, Intent intent) {
        Fragment fragment = fragmentRef.get();
        if (fragment != null) {
            fragment.onActivityResult(request, result, intent);
        }

    }

    public void onJsEvent(String action) {
    }

    /**
     * A non-null obj must be an Intent, or the cast throws ClassCastException.
     */
    public void onHandleMessage(Message msg) {
        if (msg.obj != null) {
            dispatchActivityResult(REQUEST_CODE, Activity.RESULT_OK, (Intent) msg.obj);
        }
    }

    public void clearMessages() {
        // Every pending message is removed, whatever its what.
        handler.removeCallbacksAndMessages(null);
    }
}
