/*
 * Differs from BaseDialog only by returning MATCH_PARENT from getWidth.
 */
package com.nortator.baselib.fragment;

import android.view.ViewGroup;

/**
 * BaseDialog whose window spans the full screen width, as bottom sheets need.
 */
public class BaseDialogLarge extends BaseDialog {

    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
