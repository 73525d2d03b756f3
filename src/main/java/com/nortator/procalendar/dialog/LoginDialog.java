/*
 * Shows a login prompt whose message text the caller chooses. newInstance stores the message's
 * string resource id in the arguments, and onCreateView reads it back into the detail view. Both
 * buttons end the dialog through closeWithResult.
 */
package com.nortator.procalendar.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.procalendar.R;

/**
 * 未登录时提示登录的弹窗：去登录返回 -20000，关闭返回 -10000
 */
public class LoginDialog extends BaseDialog implements View.OnClickListener {

    /**
     * messageRes must be a string resource id, because it is passed to TextView.setText(int).
     */
    public static LoginDialog newInstance(int messageRes) {
        LoginDialog dialog = new LoginDialog();
        Bundle args = new Bundle();
        args.putInt("message", messageRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.dialog_login, container, false);
        mView.findViewById(R.id.dialog_close).setOnClickListener(this);
        mView.findViewById(R.id.dialog_bottom).setOnClickListener(this);
        // A dialog made without newInstance has no arguments and keeps the layout's own text.
        if (getArguments() != null) {
            ((TextView) mView.findViewById(R.id.dialog_detail)).setText(getArguments().getInt("message"));
        }
        return mView;
    }

    @Override
    public void onClick(View view) {
        // Only two views have this listener, so any view other than dialog_bottom is dialog_close.
        closeWithResult(R.id.dialog_bottom == view.getId() ? -20000 : -10000);
    }
}
