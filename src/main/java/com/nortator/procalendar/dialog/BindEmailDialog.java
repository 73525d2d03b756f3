/*
 * Lets the user enter an email, pre-filled from the stored verified address, and posts it with the
 * common headers and an app field to the bind_email endpoint. On success the address is saved to
 * PreferenceUtils and handed to resultListener. A server error is shown as a toast of its message,
 * and a network failure as a generic toast; in both cases the dialog stays open. The close view
 * reports -10000 through closeWithResult.
 */
package com.nortator.procalendar.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.net.ConstantApi;

public class BindEmailDialog extends BaseDialog implements View.OnClickListener {

   private AppCompatEditText emailInput;
   /**
    * Receives the bound address from handleJson; it is the only way the caller learns that binding
    * succeeded.
    */
   private PerformItemListener<String> resultListener;

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View mView = inflater.inflate(R.layout.dialog_bind_email, container, false);
      mView.findViewById(R.id.dialog_close).setOnClickListener(this);
      emailInput = mView.findViewById(R.id.base_center);
      mView.findViewById(R.id.dialog_bottom).setOnClickListener(this);

      // Read from PreferenceUtils, so reopening after a successful bind shows the last address
      // that handleJson saved.
      if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getEmailVerify())) {
         emailInput.setText(PreferenceUtils.getInstance().getEmailVerify());
      }

      // Outside taps do not dismiss the dialog, which leaves the close view as its own exit.
      getDialog().setCanceledOnTouchOutside(false);

      return mView;
   }

   public void setResultListener(PerformItemListener<String> resultListener) {
      this.resultListener = resultListener;
   }

   @Override
   public void onClick(View view) {
      if (R.id.dialog_close == view.getId()) {
         closeWithResult(-10000);
      } else if (R.id.dialog_bottom == view.getId()) {
         if (getActivity() == null) return;

         // Trimmed before validation, so surrounding spaces neither fail isEmail nor get sent to
         // the server.
         final String email = emailInput.getText().toString().trim();
         if (!CharUtils.isEmail(email)) {
            showToast("请输入正确的邮箱");
            return;
         }

         RequestParams params = ConstantApi.withCommonHeaders(((BaseActivity) getActivity()));
         params.addFormDataPart("email", email);
         params.addFormDataPart("app", "keti");
         HttpRequest.post(ConstantApi.BASE_URL + "/api/user/bind_email", params, new JsonRequestCallback("发送邮箱验证码") {
            @Override
            public void handleJson(JSONObject jsonObject) {
               // The email is stored before the listener runs. setResultListener must have been
               // called first. The listener receives -20000 with the email, and this path does not
               // call closeWithResult.
               if (ConstantApi.isSuccess(jsonObject)) {
                  PreferenceUtils.getInstance().setEmailVerify(email);
                  resultListener.onPerformItem(-20000, email);
               } else showToast(jsonObject.getString("message"));
            }

            @Override
            public void onFailure(int resultCode, String resultMsg) {
               // No response message is available on this path, so only the generic network string
               // is shown.
               showToast(R.string.network_server_failure);
            }
         });
      }
   }
}
