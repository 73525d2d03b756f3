/*
 * Shows the reminder layout and reports which action the user chose: the close view closes with
 * result -10000 and the bottom view with -20000, both through one onClick that dispatches on view
 * id.
 */
package com.nortator.procalendar.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.procalendar.R;

public class AlarmRemindDialog extends BaseDialog implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.dialog_remind, container, false);
        View closeView = mView.findViewById(R.id.dialog_close);
        mView.findViewById(R.id.dialog_bottom).setOnClickListener(this);
        closeView.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View view) {
        // Only these two views are given this listener, so no other id reaches this method.
        if (R.id.dialog_close == view.getId()) {
            closeWithResult(-10000);
        } else if (R.id.dialog_bottom == view.getId()) {
            closeWithResult(-20000);
        }
    }
}
