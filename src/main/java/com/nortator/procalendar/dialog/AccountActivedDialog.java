/*
 * Shows the account-activated layout; the close view and the bottom view share one onClick, which
 * always closes with result -10000, so the caller cannot tell which view was tapped.
 */
package com.nortator.procalendar.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.procalendar.R;

/**
 * 账户已激活弹窗
 */
public class AccountActivedDialog extends BaseDialog implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // itself.
        View mView = inflater.inflate(R.layout.dialog_accout_actived, container, false);
        View closeView = mView.findViewById(R.id.dialog_close);
        mView.findViewById(R.id.dialog_bottom).setOnClickListener(this);
        closeView.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View view) {
        closeWithResult(-10000);
    }
}
