/*
 * Adds nothing to LinearLayout except its three standard constructors, so it can be named in
 * layout XML. Passing the selected state on to children comes from ViewGroup's own selection
 * dispatch.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 可选中的 LinearLayout：setSelected 会传给所有子 View，子 View 的 selector 背景、文字颜色随之切换
 */
public class StateLinearLayout extends LinearLayout {

    public StateLinearLayout(Context context) {
        super(context);
    }

    public StateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
