/*
 * Shows a permission statement covering storage, location and notifications, and marks each one as
 * enabled when access is already granted. The checks run once in onCreateView, so the marks show
 * the state at creation time and do not refresh if permissions change while the dialog is open.
 * Close reports -10000 and the detail view -20000. The dialog is 300 dp wide, has a transparent
 * background and ignores outside touches.
 */
package com.nortator.procalendar.dialog;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.procalendar.ProApplication;
import com.nortator.procalendar.R;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 应用权限声明弹窗
 */
public class AuthorizedDialog extends BaseDialog implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.dialog_authorized, container, false);
        View closeView = mView.findViewById(R.id.dialog_close);
        mView.findViewById(R.id.dialog_detail).setOnClickListener(this);
        closeView.setOnClickListener(this);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);

        // Without an attached activity the checks are skipped and no mark is shown.
        if (getActivity() != null) {
            String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
            // hasPermissions requires every listed permission, so storage is marked only when both
            // write and read are granted; the location check likewise needs both coarse and fine.
            if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                mView.findViewById(R.id.storage_enable).setVisibility(View.VISIBLE);
            }

            perms = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
            if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                mView.findViewById(R.id.location_enable).setVisibility(View.VISIBLE);
            }

            // Reflects the app-level notification switch reported by NotificationManagerCompat,
            // not a runtime permission.
            if (NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {
                mView.findViewById(R.id.push_enable).setVisibility(View.VISIBLE);
            }
        }
        return mView;
    }

    @Override
    public int getWidth() {
        return CharUtils.dipToPx(ProApplication.getAppContext(), 300);
    }

    @Override
    public void onClick(View view) {
        if (R.id.dialog_close == view.getId()) {
            closeWithResult(-10000);
        } else if (R.id.dialog_detail == view.getId()) {
            closeWithResult(-20000);
        }
    }
}
