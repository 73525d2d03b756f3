/*
 * Ties each activity into app-wide services across its lifecycle. onCreate adds it to
 * ActivityStack and fixes its dialog tag, onResume and onPause report to analytics in pairs, and
 * onDestroy removes its HTTP tasks before leaving the stack. The HTTP key and the dialog tag both
 * use hashCode, so two live instances of the same class keep separate tasks and dialogs. Every
 * toast overload ends in showToastWithIcon, and showDialogFragment always clears the previous
 * dialog through dismissCurrentDialog first.
 */
package com.nortator.baselib.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.HttpTaskHandler;

import com.nortator.baselib.ActivityStack;
import com.nortator.baselib.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Base activity: kept in ActivityStack while alive, its requests are dropped when it is destroyed,
 * it reports resume/pause to analytics, shows centred toasts and holds a single dialog slot.
 */
public class BaseActivity extends AppCompatActivity implements HttpCycleContext {

    private static final String TAG_HTTP_CYCLE = "activity_http_cycle";

    /**
     * Null until onCreate runs, so the dialog methods need the activity to be created first.
     */
    private String dialogTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Class name plus hashCode gives each instance its own dialog tag, as in BaseFragment.
        this.dialogTag = this.getClass().getSimpleName() + hashCode();
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Uses the same per-instance key that getHttpTaskKey returns, so only this activity's
        // tasks are removed.
        HttpTaskHandler.getInstance().removeTask(getHttpTaskKey());
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public String getHttpTaskKey() {
        return TAG_HTTP_CYCLE + hashCode();
    }

    /**
     * 显示toast 提示
     */
    public void showToast(String msg) {
        showToastWithIcon(msg, 0);
    }

    public void showToast(int resId) {
        showToastWithIcon(getString(resId), 0);
    }

    public void showToastWithIcon(int resId, int iconId) {
        showToastWithIcon(getString(resId), iconId);
    }

    /**
     * 显示带图标的toast 提示，图标在文字上方；iconId 为 0 时不显示图标
     */
    public void showToastWithIcon(String msg, int iconId) {
        // Inflated with no parent, so the layout's root must itself be the TextView.
        TextView toastText = (TextView) LayoutInflater.from(this).inflate(R.layout.toast_layout_center, null);
        toastText.setText(msg);
        toastText.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastText);
        toast.show();
    }

    /**
     * Dialog: whatever dialog is under this activity's tag is dismissed first, so at most one
     * shows; if show throws, for example after state is saved, nothing shows.
     */
    public void showDialogFragment(DialogFragment dialogFragment) {
        dismissCurrentDialog();
        try {
            dialogFragment.show(getSupportFragmentManager(), dialogTag);
        } catch (Exception e) {
        }
    }

    public void dismissCurrentDialog() {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (dialog != null) {
            // Allowing state loss lets this run even after the activity has saved its state, where
            // a plain dismiss would throw.
            dialog.dismissAllowingStateLoss();
        }
    }
}
