/*
 * Renders a divider row in the invite-code list, bound to a Boolean that decides whether the row
 * gets a top margin. The visibility passed to setVisibility is stored on the instance and applied
 * on each later bind.
 */
package com.nortator.procalendar.itemview;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.adapter.mutitype.ItemViewHolder;
import com.nortator.baselib.adapter.mutitype.MultiItemView;
import com.nortator.procalendar.R;

/**
 * 我的邀请码分割线
 */
public class MineCodeDivide extends MultiItemView<Boolean> {

    private int visibility = View.VISIBLE;

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    @Override
    @NonNull
    public int getLayoutId() {
        return R.layout.adapter_item_minecode_divide;
    }

    @Override
    public void onBindView(@NonNull ItemViewHolder viewHolder, @NonNull Boolean data, int position) {
        // true sets a 20dp top margin converted by screen density (20 × 3.0 = 60px); false resets
        // it to 0, so a recycled view never keeps an old margin.
        if (data) {
            ((ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams()).topMargin = (int) (20.0f * viewHolder.itemView.getResources().getDisplayMetrics().density);
        } else {
            ((ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams()).topMargin = 0;
        }
        viewHolder.itemView.setVisibility(visibility);
    }
}
