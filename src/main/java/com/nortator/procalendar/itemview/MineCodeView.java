/*
 * Binds a row showing one of the user's own invite codes with its expiry text. Clicks on the row's
 * button go to the OnCodeClickListener with the code, its end time and the row position.
 */
package com.nortator.procalendar.itemview;

import android.support.annotation.NonNull;

import com.nortator.baselib.adapter.mutitype.ItemViewHolder;
import com.nortator.baselib.adapter.mutitype.MultiItemView;
import com.nortator.procalendar.R;
import com.nortator.procalendar.databean.MyCodeBean;

public class MineCodeView extends MultiItemView<MyCodeBean> {
    private OnCodeClickListener listener;

    @Override
    @NonNull
    public int getLayoutId() {
        return R.layout.adapter_item_mine_code;
    }

    @Override
    public void onBindView(@NonNull ItemViewHolder viewHolder, @NonNull MyCodeBean data, int position) {
        // 邀请码
        viewHolder.setText(R.id.adapter_item_left, data.getCode());

        // 过期时间
        viewHolder.setText(R.id.adapter_item_right, data.getEnd_time_des());

        // The lambda captures data and position at bind time, so if items move without a rebind
        // the reported position is the bound one. The listener field is read at click time.
        viewHolder.setOnClickListener(R.id.adapter_item_button, v -> {
            if(listener != null) {
                listener.onCodeClick(data.getCode(), data.getEnd_time(), position);
            }
        });
    }

    public void setListener(OnCodeClickListener listener) {
        this.listener = listener;
    }

    public interface OnCodeClickListener {

        void onCodeClick(String code, long endTime, int position);
    }
}
