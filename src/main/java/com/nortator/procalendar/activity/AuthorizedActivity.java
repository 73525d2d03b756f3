/*
 * Walks the user through storage, location and notification permissions in that order, one step at
 * a time. onCreate posts run() 500 ms later, and run() starts the storage step. Each step moves
 * straight to the next one when the permissions are already held. Otherwise it prompts through
 * EasyPermissions, and the granted or denied callbacks route on the request code to the next step.
 * When a request is permanently denied, or notifications are off, the user is sent to the app's
 * system settings, and pendingSettingsRequest tells onResume where to continue after the user
 * comes back. The walk ends in finishWithSuccess.
 */
package com.nortator.procalendar.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.nortator.baselib.activity.BaseActivity;
import com.nortator.procalendar.R;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AuthorizedActivity extends BaseActivity implements Runnable, EasyPermissions.PermissionCallbacks {
    /**
     * Request codes for the two permission prompts. The granted and denied callbacks route on
     * these, so they must differ from each other and from the settings codes below.
     */
    public static final int RC_STORAGE_PERMISSION = 547;
    public static final int RC_LOCATION_PERMISSION = 548;
    public static final int RC_STORAGE_SETTINGS = 102;
    public static final int RC_LOCATION_SETTINGS = 103;
    public static final int RC_APP_SETTINGS = 104;
    public static final String STORAGE_DENIED_MESSAGE = "您已经禁止了存储权限，请点击允许前往设置界面修改";
    public static final String LOCATION_DENIED_MESSAGE = "您已经禁止了定位权限，请点击允许前往设置界面修改";
    private String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private AppCompatTextView baseTitleView;
    private boolean needResult;
    /**
     * Set to the step to continue from after a trip to system settings. -1 means no trip is
     * pending. onResume resets it to -1 each time, so one return from settings continues the chain
     * only once.
     */
    private int pendingSettingsRequest = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_alpha_in, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorized_runtime);
        baseTitleView = findViewById(R.id.base_title);
        // run() is posted on the main thread, so need_result on the next line is read before run()
        // can fire.
        baseTitleView.postDelayed(this, 500);
        needResult = getIntent().getBooleanExtra("need_result", false);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.activity_alpha_out);
    }

    @Override
    public void run() {
        // The delayed start does nothing once the user has left with back.
        if (isFinishing()) {
            return;
        }
        requestStoragePermission();
    }

    private void requestStoragePermission() {
        if (EasyPermissions.hasPermissions(this, storagePermissions)) {
            requestLocationPermission();
        } else {
            // The tip in the title view appears 300 ms after the prompt. The callbacks and
            // onResume hide it again.
            baseTitleView.postDelayed(() -> baseTitleView.setVisibility(View.VISIBLE), 300);
            EasyPermissions.requestPermissions(this, "允许存储授权后，您可以设置头像、分享以及保存图片等", RC_STORAGE_PERMISSION, storagePermissions);

        }
    }

    private void requestLocationPermission() {
        if (EasyPermissions.hasPermissions(this, locationPermissions)) {
            requestNotificationPermission();
        } else {
            baseTitleView.postDelayed(() -> baseTitleView.setVisibility(View.VISIBLE), 300);
            EasyPermissions.requestPermissions(this, "允许位置授权后，可以为您推荐所在地相关课题信息", RC_LOCATION_PERMISSION, locationPermissions);
        }
    }


    /**
     * Once notifications are on, the chain finishes at once. Otherwise the title shows a settings
     * notice after 300 ms, and the app details settings open after 2000 ms unless the activity is
     * already finishing.
     */
    private void requestNotificationPermission() {
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            finishWithSuccess();
        } else {
            baseTitleView.postDelayed(() -> {
                baseTitleView.setText("即将前往设置，请为课题日历开启通知");
                baseTitleView.setVisibility(View.VISIBLE);
            }, 300);
            baseTitleView.postDelayed(() -> {
                if (isFinishing()) {
                    return;
                }
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Set only after startActivity succeeds. If opening settings fails, the toast
                    // is the last step and nothing continues the chain.
                    pendingSettingsRequest = RC_APP_SETTINGS;
                } catch (Exception e) {
                    AuthorizedActivity.this.showToast("打开系统设置失败");
                }
            }, 2000);
        }
    }

    /**
     * Waits 800 ms before finishing. With need_result it returns RESULT_OK to the caller;
     * otherwise it shows a success toast instead.
     */
    private void finishWithSuccess() {
        baseTitleView.postDelayed(() -> {
            if (needResult) {
                setResult(RESULT_OK);
                finish();
            } else {
                showToastWithIcon("权限配置完成", R.drawable.ic_toast_success);
                finish();
            }
        }, 800);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        baseTitleView.setVisibility(View.INVISIBLE);
        if (requestCode == RC_STORAGE_PERMISSION) {
            requestLocationPermission();
        } else if (requestCode == RC_LOCATION_PERMISSION) {
            requestNotificationPermission();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        baseTitleView.setVisibility(View.INVISIBLE);
        // If the whole set is held by the time the denial arrives, the flow continues as if it had
        // been granted. If the prompt is denied without a permanent denial and the set is still
        // missing, no branch matches and the flow stops here.
        if (requestCode == RC_STORAGE_PERMISSION && EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            requestLocationPermission();
        } else if (requestCode == RC_LOCATION_PERMISSION && EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})) {
            requestNotificationPermission();
        } else if (requestCode == RC_STORAGE_PERMISSION && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showPermissionDialog(STORAGE_DENIED_MESSAGE, RC_STORAGE_SETTINGS);
        } else if (requestCode == RC_LOCATION_PERMISSION && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showPermissionDialog(LOCATION_DENIED_MESSAGE, RC_LOCATION_SETTINGS);
        }
    }

    /**
     * Shows a dialog that cannot be cancelled. Its negative button skips straight to the next
     * step. Its positive button opens app settings and records requestCode, which is
     * RC_STORAGE_SETTINGS or RC_LOCATION_SETTINGS, so onResume picks the chain up again.
     */
    private void showPermissionDialog(String message, int requestCode) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("申请权限");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setOnKeyListener((dialog, keyCode, event) -> event.getAction() == 4);
        builder.setNegativeButton("拒绝", (dialog, which) -> {
            dialog.dismiss();
            if (requestCode == RC_STORAGE_SETTINGS) {
                requestLocationPermission();
            } else if (requestCode == RC_LOCATION_SETTINGS) {
                requestNotificationPermission();
            }
        });
        builder.setPositiveButton("允许", (dialog, which) -> {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                showToast("打开系统设置失败");
            }
            // Recorded even when opening settings failed, so the chain continues at the next
            // onResume either way.
            pendingSettingsRequest = requestCode;
            dialog.dismiss();
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the raw result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        baseTitleView.setVisibility(View.INVISIBLE);
        // Restores the default tip, because requestNotificationPermission may have replaced the
        // text with the settings notice.
        baseTitleView.setText(R.string.authorized_activity_always_allow_tip);
        // 从系统设置返回后，继续之前的授权流程
        switch (pendingSettingsRequest) {
            case RC_STORAGE_SETTINGS:
                requestLocationPermission();
                break;
            case RC_LOCATION_SETTINGS:
                requestNotificationPermission();
                break;
            // On return from the notification settings the activity finishes with success whatever
            // the setting now is, without checking it again.
            case RC_APP_SETTINGS:
                finishWithSuccess();
                break;
        }
        pendingSettingsRequest = -1;
    }
}
