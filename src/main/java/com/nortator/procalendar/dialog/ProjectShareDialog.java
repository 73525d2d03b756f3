/*
 * Shows share choices as a sheet at the bottom of the screen. onCreateView wires the five channel
 * views and the close button to this one listener. onClick turns the tapped view's id into a
 * result code and passes it to closeWithResult. getGravity and getAnimationStyle supply the
 * placement and style that BaseDialogLarge uses.
 */
package com.nortator.procalendar.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseDialogLarge;
import com.nortator.procalendar.R;

/**
 * Bottom sheet of share channels. Reports 1001 WeChat, 1002 Moments, 1003 QQ, 1004 Weibo,
 * 1005 system share, and -10000 when closed without a choice.
 */
public class ProjectShareDialog extends BaseDialogLarge implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_project_share, container, false);
        view.findViewById(R.id.share_wechat).setOnClickListener(this);
        view.findViewById(R.id.share_moments).setOnClickListener(this);
        view.findViewById(R.id.share_qq).setOnClickListener(this);
        view.findViewById(R.id.share_weibo).setOnClickListener(this);
        view.findViewById(R.id.share_system).setOnClickListener(this);
        view.findViewById(R.id.dialog_close).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each case closes the dialog once with its own code. An id that is not listed is ignored,
        // though only the six registered views can reach here.
        switch (v.getId()) {
            case R.id.share_wechat:
                closeWithResult(1001);
                break;
            case R.id.share_moments:
                closeWithResult(1002);
                break;
            case R.id.share_qq:
                closeWithResult(1003);
                break;
            case R.id.share_weibo:
                closeWithResult(1004);
                break;
            case R.id.share_system:
                closeWithResult(1005);
                break;
            case R.id.dialog_close:
                closeWithResult(-10000);
                break;
        }
    }

    @Override
    public int getGravity() {
        // Pins the dialog to the bottom edge; it is used together with the DialogAnim_Bottom style
        // returned below.
        return Gravity.BOTTOM;
    }

    @Override
    public int getAnimationStyle() {
        return R.style.DialogAnim_Bottom;
    }
}
