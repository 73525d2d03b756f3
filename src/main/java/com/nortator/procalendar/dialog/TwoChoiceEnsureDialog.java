/*
 * Confirmation dialog whose texts and colors the caller stores through the setters before showing
 * it. applyContent copies them onto the views once, when the view is created. Any field left at
 * -1, or an empty message, keeps what the layout defines. The close icon reports -10000, the left
 * button -30000 and the right button -20000.
 */
package com.nortator.procalendar.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.procalendar.R;

public class TwoChoiceEnsureDialog extends BaseDialog implements View.OnClickListener {

    /**
     * A value of -1 means not set, and applyContent skips such fields so the layout text stays.
     */
    private int leftTextRes = -1;
    private int rightTextRes = -1;
    private int detailTextRes = -1;
    private int titleTextRes = -1;

    /**
     * -1 is also the int value of opaque white (0xFFFFFFFF), so white cannot be asked for through
     * these color fields.
     */
    private int leftColor = -1;
    private int rightColor = -1;
    private int titleColor = -1;

    /**
     * It is applied after detailTextRes, so a non-empty message wins when both are set.
     */
    private CharSequence message;

    private AppCompatTextView titleView, detailView;
    private AppCompatTextView leftButton, rightButton;

    /**
     * hideDetail clears it, and when it is false the detail view is hidden whatever text was set.
     */
    private boolean showDetail = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_two_choice_ensure, container, false);

        titleView = view.findViewById(R.id.dialog_title);
        detailView = view.findViewById(R.id.dialog_detail);
        leftButton = view.findViewById(R.id.dialog_left);
        rightButton = view.findViewById(R.id.dialog_right);

        // This runs only once here, so setters called after the view exists have no visible
        // effect.
        applyContent();

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // Touches outside the dialog do not dismiss it.
        getDialog().setCanceledOnTouchOutside(false);
        view.findViewById(R.id.dialog_close).setOnClickListener(this);

        return view;
    }

    private void applyContent() {
        if (leftTextRes != -1) {
            leftButton.setText(leftTextRes);
        }

        if (rightTextRes != -1) {
            rightButton.setText(rightTextRes);
        }

        if (detailTextRes != -1) {
            detailView.setText(detailTextRes);
        }

        if (titleTextRes != -1) {
            titleView.setText(titleTextRes);
        }

        if (leftColor != -1) {
            leftButton.setTextColor(leftColor);
        }

        if (rightColor != -1) {
            rightButton.setTextColor(rightColor);
        }

        if (titleColor != -1) {
            titleView.setTextColor(titleColor);
        }

        if (!TextUtils.isEmpty(message)) {
            detailView.setText(message);
        }

        if (!showDetail) {
            detailView.setVisibility(View.GONE);
        }
    }

    public void hideDetail() {
        this.showDetail = false;
    }

    /**
     * Set texts via resource id.
     * <p>
     * To make default text color to be used, you can pass -1 to any color.
     */
    public void setResourceTexts(int leftTextRes, int rightTextRes, int detailTextRes, int titleTextRes, int leftColor,
                                 int rightColor, int titleColor) {
        this.leftTextRes = leftTextRes;
        this.rightTextRes = rightTextRes;
        this.detailTextRes = detailTextRes;
        this.titleTextRes = titleTextRes;
        this.leftColor = leftColor;
        this.rightColor = rightColor;
        this.titleColor = titleColor;
    }

    /**
     * Set texts via CharSequence.
     * <p>
     * To make default text color to be used, you can pass -1 to any color.
     */
    public void setMessageTexts(int leftTextRes, int rightTextRes, CharSequence message, int titleTextRes,
                                int leftColor, int rightColor, int titleColor) {
        // detailTextRes is left unchanged, so a value from an earlier setResourceTexts call is
        // still applied and then replaced by a non-empty message.
        this.leftTextRes = leftTextRes;
        this.rightTextRes = rightTextRes;
        this.message = message;
        this.titleTextRes = titleTextRes;
        this.leftColor = leftColor;
        this.rightColor = rightColor;
        this.titleColor = titleColor;
    }

    @Override
    public void onClick(View v) {
        if (R.id.dialog_close == v.getId()) {
            closeWithResult(-10000);
        } else if (R.id.dialog_left == v.getId()) {
            closeWithResult(-30000);
        } else if (R.id.dialog_right == v.getId()) {
            closeWithResult(-20000);
        }
    }
}
