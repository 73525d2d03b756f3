/*
 * Shows three stacked options as a bottom sheet and maps the top, center and bottom views to
 * -30000, -20000 and -10000 through closeWithResult. The caller tells the choice apart by the code
 * alone.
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

public class OptionThreeDialog extends BaseDialogLarge implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_option_three, container, false);
        view.findViewById(R.id.dialog_top).setOnClickListener(this);
        view.findViewById(R.id.dialog_center).setOnClickListener(this);
        view.findViewById(R.id.dialog_bottom).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only these three ids are registered for clicks, so no other view arrives here.
        switch (v.getId()) {
            case R.id.dialog_top:
                closeWithResult(-30000);
                break;

            case R.id.dialog_center:
                closeWithResult(-20000);
                break;

            case R.id.dialog_bottom:
                closeWithResult(-10000);
                break;
        }
    }

    /**
     * Bottom gravity together with the bottom animation style anchors the sheet to the screen
     * edge.
     */
    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public int getAnimationStyle() {
        return R.style.DialogAnim_Bottom;
    }
}
