/*
 * Update prompt whose detail and center text are supplied before it is shown. Callers set the
 * messages through the setters, and onCreateView copies each into its text view only when it is
 * non-empty, so the layout's default text stays otherwise. The close and left views close with
 * -10000 and the right view with -20000. The dialog is centered, 300 dp wide, has a transparent
 * background and is not dismissed by outside touches.
 */
package com.nortator.procalendar.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.procalendar.ProApplication;
import com.nortator.procalendar.R;

/**
 * 应用升级弹窗
 */
public class AppUpdateDialog extends BaseDialog implements View.OnClickListener {

    private AppCompatTextView detailView, centerView;
    private String detailMessage, centerMessage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() returns null when the fragment is not shown as a dialog; the catch lets the
        // view still be built in that case.
        try {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        View mView = inflater.inflate(R.layout.dialog_app_update, container, false);
        View closeView = mView.findViewById(R.id.dialog_close);
        closeView.setOnClickListener(this);
        View leftView = mView.findViewById(R.id.dialog_left);
        leftView.setOnClickListener(this);
        View rightView = mView.findViewById(R.id.dialog_right);
        rightView.setOnClickListener(this);
        detailView = mView.findViewById(R.id.dialog_detail);
        centerView = mView.findViewById(R.id.dialog_center);

        if (!TextUtils.isEmpty(detailMessage))
            detailView.setText(detailMessage);
        if (!TextUtils.isEmpty(centerMessage))
            centerView.setText(centerMessage);

        return mView;
    }

    /**
     * Must be called before the view is created; a later call only changes the field, not the text
     * view that has already been filled.
     */
    public void setCenterMessage(String centerMessage) {
        this.centerMessage = centerMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    @Override
    public void onClick(View view) {
        if (R.id.dialog_close == view.getId()) {
            closeWithResult(-10000);
        } else if (R.id.dialog_left == view.getId()) {
            closeWithResult(-10000);
        } else if (R.id.dialog_right == view.getId()) {
            closeWithResult(-20000);
        }
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public int getWidth() {
        // Converts 300 dp to pixels with the application context, so the width scales with screen
        // density.
        return CharUtils.dipToPx(ProApplication.getAppContext(), 300);
    }
}
