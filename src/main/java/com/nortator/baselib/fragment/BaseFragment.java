/*
 * Base support Fragment that adds one-time lazy loading, page timing through MobclickAgent,
 * centered custom toasts and handling of a single dialog per instance. Lazy loading fires from
 * whichever of onActivityCreated and setUserVisibleHint finds both a view and a visible hint. The
 * instance's hash code is part of both its dialog tag and its HTTP task key, and onDestroy removes
 * that key's tasks from HttpTaskHandler.
 */
package com.nortator.baselib.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.HttpTaskHandler;

import com.nortator.baselib.R;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment implements HttpCycleContext, HttpCycleOwner {

    private static final String TAG_HTTP_CYCLE = "fragment_http_cycle";

    /**
     * Set in onCreate to the class's simple name plus the hash code, so the dialogs of different
     * instances don't collide in the shared FragmentManager.
     */
    private String dialogTag;

    private boolean hasLazyLoaded = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dialogTag = this.getClass().getSimpleName() + hashCode();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setFitsSystemWindows(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tryLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        tryLazyLoad();
    }

    private void tryLazyLoad() {
        // The hint can be set before the view exists or after it, so both callers check. The flag
        // limits onLazyLoad to one call per instance, and nothing here resets it.
        if (getView() != null
                && getUserVisibleHint()
                && !hasLazyLoaded) {
            onLazyLoad();
            hasLazyLoaded = true;
        }
    }

    /**
     * fragment对用户可见，且rootView创建
     *
     * @return true 表示当前{@link BaseFragment}内容已经懒加载过
     */
    protected boolean isLazyLoaded() {
        return hasLazyLoaded;
    }

    @Override
    public void onDestroy() {
        // Removes the tasks kept under this fragment's key before destruction completes.
        HttpTaskHandler.getInstance().removeTask(getHttpTaskKey());
        super.onDestroy();
    }

    @Override
    public boolean isHttpCycleEnabled() {
        return true;
    }

    /**
     * 懒加载接口
     */
    protected void onLazyLoad() {
        //默认为空实现
    }

    @Override
    public String getHttpTaskKey() {
        return TAG_HTTP_CYCLE + hashCode();
    }

    /**
     * 显示toast 提示
     */
    public void showToast(int resId) {
        if (isAdded()) {
            // The inflated root is cast to TextView, so toast_layout_center must have a TextView
            // as its root. Inflating with no parent works because the toast takes the view itself.
            TextView toastText = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.toast_layout_center, null);
            toastText.setText(resId);
            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(toastText);
            toast.show();
        }
    }

    public void showToast(String msg) {
        if (isAdded()) {
            TextView toastText = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.toast_layout_center, null);
            toastText.setText(msg);
            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(toastText);
            toast.show();
        }
    }


    /**
     * Dialog
     */
    public void showDialog(DialogFragment dialogFragment) {
        // Every dialog of this fragment shares dialogTag, so only one is tracked; the previous one
        // is dismissed before the new one is shown.
        dismissDialog();
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        // show commits a fragment transaction, which throws IllegalStateException once the host
        // has saved its state. Any exception is swallowed, and the dialog is then simply not
        // shown.
        try {
            dialogFragment.show(fm, dialogTag);
        } catch (Exception e) {
        }
    }

    public void dismissDialog() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(dialogTag);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public boolean isDialogShowing() {
        FragmentManager fm = getFragmentManager();
        // With no FragmentManager this reports true. Otherwise, any fragment still registered
        // under dialogTag counts as showing.
        if (fm == null) {
            return true;
        }
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(dialogTag);
        return dialog != null;

    }
}
