/*
 * Shows a confirmation dialog with three buttons and reports the choice through closeWithResult:
 * the close and left buttons both give -10000, and the right button gives -20000.
 */
package com.nortator.procalendar.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.procalendar.R;

public class CancelJoinedProDialog extends BaseDialog implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_cancel_joined_project, container, false);
        rootView.findViewById(R.id.dialog_close).setOnClickListener(this);
        rootView.findViewById(R.id.dialog_left).setOnClickListener(this);
        rootView.findViewById(R.id.dialog_right).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The close and left buttons share one result, so the caller cannot tell them apart.
        if (R.id.dialog_close == v.getId() || R.id.dialog_left == v.getId()) {
            closeWithResult(-10000);
            return;
        }

        if (R.id.dialog_right == v.getId()) {
            closeWithResult(-20000);
        }
    }
}
