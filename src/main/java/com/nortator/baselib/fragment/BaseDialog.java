/*
 * Base DialogFragment that shows a dialog without a title bar and gives it a window size, offset,
 * gravity and animation taken from overridable getters, which onStart applies. It also reports one
 * integer result to a DialogResultListener. A result goes out through closeWithResult or
 * notifyResult, and both clear the listener after the first callback. If no result was delivered
 * before the view is torn down, onDestroyView sends CODE_DESTROY_VIEW instead.
 */
package com.nortator.baselib.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.nortator.baselib.R;
import com.nortator.baselib.listener.DialogResultListener;

public class BaseDialog extends DialogFragment {

    /**
     * Fixed negative result codes; of these, CODE_DESTROY_VIEW is the one sent automatically, from
     * onDestroyView.
     */
    public static final int CODE_DESTROY_VIEW = -10000;
    public static final int CODE_CANCEL = -20000;
    public static final int CODE_ERROR = -30000;

    protected DialogResultListener listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // An exception from the framework's setup is caught, and the dialog is dismissed with
        // state loss allowed instead of letting the exception propagate.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature only takes effect before the dialog gets its content, which
        // DialogFragment sets after onCreateDialog returns, so the title has to be removed here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public int getAnimationStyle() {
        return R.style.DialogAnim_Center;
    }

    @Override
    public void onStart() {

        Dialog dialog = getDialog();
        Window window = null;
        if (dialog != null) {
            window = dialog.getWindow();
        }
        if (window != null) {
            // This runs before super.onStart shows the dialog, so the first frame already uses
            // these values. With the defaults the window wraps its content, is centered and has no
            // offset; x and y are offsets measured against the gravity.
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = this.getHeight();
            params.width = this.getWidth();
            params.x = this.getX();
            params.y = this.getY();
            window.setAttributes(params);
            window.setGravity(this.getGravity());
            window.setWindowAnimations(getAnimationStyle());
        }
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // A listener that is still set here means no result was delivered yet. dismiss is false
        // because the view is already going away.
        if (this.listener != null) {
            notifyResult(CODE_DESTROY_VIEW, false);
        }
        super.onDestroyView();
    }

    /**
     * 显示toast 提示
     */
    public void showToast(int resId) {
        // getActivity is null once the fragment is detached, so the toast is shown only while it
        // is added.
        if (isAdded()) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示toast 提示
     */
    public void showToast(String msg) {
        if (isAdded()) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public int getGravity() {
        return Gravity.CENTER;
    }

    public int getWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getX() {
        return 0;
    }

    public int getY() {
        return 0;
    }


    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    protected void closeWithResult(int resultCode) {
        notifyResult(resultCode, true);
    }

    /**
     * Clearing the listener makes delivery one-shot. closeWithResult(5) calls onResult(5) and
     * dismisses; the onDestroyView that follows finds the listener null and sends nothing more.
     */
    protected void notifyResult(int resultCode, boolean dismiss) {
        if (listener != null) {
            listener.onResult(resultCode);
            this.listener = null;
        }
        if (dismiss) {
            dismissAllowingStateLoss();
        }
    }
}
