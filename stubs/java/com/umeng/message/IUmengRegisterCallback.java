// Stand-in for com.umeng.message.IUmengRegisterCallback (Umeng push): result of the device registration.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
