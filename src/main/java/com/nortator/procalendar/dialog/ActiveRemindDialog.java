/*
 * Collects a four-character invite code in a GridPasswordView and posts it, with the common
 * headers, to the activation endpoint. onCreateView wires the views and shows a randomly chosen
 * support icon. onClick checks the code, turns the button into a loading state and sends the
 * request, and the requesting flag keeps a second request from starting while one is in flight.
 * The callback restores the button, then closes with -20000 on success. When the login has expired
 * it logs the user out and closes with -10000; otherwise it shows the server message in the tip
 * view.
 */
package com.nortator.procalendar.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.BaseMenuActivity;
import com.nortator.procalendar.customview.GridPasswordView;
import com.nortator.procalendar.net.ConstantApi;

import java.util.Random;

/**
 * 输入邀请码激活账户弹窗
 */
public class ActiveRemindDialog extends BaseDialog implements View.OnClickListener {


    /**
     * Image choices for the center view. onCreateView picks iconIndex with nextInt(3), which gives
     * 0, 1 or 2, one per entry, and picks again each time the view is created.
     */
    int[] icons = new int[]{
            R.drawable.ic_kefu_11,
            R.drawable.ic_kefu_12,
            R.drawable.ic_kefu_14};
    String[] iconNames = new String[]{"support11", "support12", "support14"};
    private AppCompatTextView tipView;
    private ProgressBar progressBar;
    private AppCompatTextView rightText, fakeButtonText;
    private RelativeLayout buttonLayout;
    private GridPasswordView passwordView;
    private int iconIndex;
    /**
     * Set just before the post and cleared in both handleJson and onFailure; while it is true, a
     * submit tap that passes the length check returns without sending.
     */
    private boolean requesting = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.dialog_active_remind, container, false);
        View closeView = mView.findViewById(R.id.dialog_close);
        AppCompatImageView centerView = mView.findViewById(R.id.dialog_center);
        iconIndex = new Random().nextInt(3);
        centerView.setImageResource(icons[iconIndex]);
        progressBar = mView.findViewById(R.id.dialog_left);
        rightText = mView.findViewById(R.id.dialog_right);
        fakeButtonText = mView.findViewById(R.id.tv_active_fakebtn);
        passwordView = mView.findViewById(R.id.invite_code_input);
        passwordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onTextChanged(String str) {
                // tipView is looked up only after this listener is registered, so the null check
                // covers an early change; any edit clears a previous error message.
                if (tipView != null)
                    tipView.setText("");
            }

            @Override
            public void onInputFinish(String str) {
            }
        });
        tipView = mView.findViewById(R.id.dialog_tip);
        mView.findViewById(R.id.rl_active_fakebtn).setOnClickListener(this);
        closeView.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View view) {
        if (R.id.dialog_close == view.getId()) {
            closeWithResult(-10000);
        } else if (R.id.rl_active_fakebtn == view.getId()) {//点击提交按钮，开始提交邀请码
            // The activity is needed for the common headers and, later, for logout; with none
            // attached the tap does nothing.
            if (getActivity() == null) return;
            tipView.setText("");
            final String code = passwordView.getPassWord();
            // Only length 4 is accepted; for example, a three-digit entry shows the code-error
            // string and sends nothing.
            if (TextUtils.isEmpty(code) || code.length() != 4) {
                tipView.setText(R.string.dialog_account_active_code_error);
                return;
            }
            if (requesting) return;

            //显示加载中
            progressBar.setVisibility(View.VISIBLE);
            rightText.setVisibility(View.VISIBLE);
            fakeButtonText.setVisibility(View.INVISIBLE);

            // The hosting activity is cast to BaseActivity for withCommonHeaders, which builds the
            // form params that the code is then added to.
            RequestParams params = ConstantApi.withCommonHeaders(((BaseActivity) getActivity()));
            params.addFormDataPart("code", code);
            requesting = true;
            HttpRequest.post(ConstantApi.ACTIVATE_ACCOUNT, params, new JsonRequestCallback("使用邀请码激活账户") {
                @Override
                public void handleJson(JSONObject jsonObject) {
                    requesting = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    rightText.setVisibility(View.INVISIBLE);
                    fakeButtonText.setVisibility(View.VISIBLE);

                    if (ConstantApi.isSuccess(jsonObject)) {
                        closeWithResult(-20000);
                    } else if (ConstantApi.isLoginExpired(jsonObject) && getActivity() != null) {
                        BaseMenuActivity activity = (BaseMenuActivity) getActivity();
                        activity.logoutUser();

                        showToast(R.string.login_state_expire);
                        closeWithResult(-10000);
                    } else
                        tipView.setText(jsonObject.getString("message"));

                }

                @Override
                public void onFailure(int resultCode, String resultMsg) {
                    super.onFailure(resultCode, resultMsg);
                    requesting = false;
                    // Restores the button and leaves the dialog open so the user can retry.
                    progressBar.setVisibility(View.GONE);
                    rightText.setVisibility(View.GONE);
                    fakeButtonText.setVisibility(View.VISIBLE);
                    showToast(R.string.network_server_failure);
                }
            });
        }
    }


}
