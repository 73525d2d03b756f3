/*
 * Binds one invite-code record row: the code as title, then either the activating user's avatar
 * and nickname or the code's end-time text. A last position read from PreferenceUtils marks the
 * final row, which shows a spacer instead of the separator line.
 */
package com.nortator.procalendar.itemview;

import android.support.annotation.NonNull;
import android.support.v4.widget.Space;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.baselib.adapter.mutitype.ItemViewHolder;
import com.nortator.baselib.adapter.mutitype.MultiItemView;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.CircleImage;
import com.nortator.procalendar.databean.CodeRecordBean;

public class MineCodeRecordView extends MultiItemView<CodeRecordBean> {

    @Override
    @NonNull
    public int getLayoutId() {
        return R.layout.adapter_item_code_record;
    }

    @Override
    public void onBindView(@NonNull ItemViewHolder viewHolder, @NonNull CodeRecordBean data, int position) {
        viewHolder.setText(R.id.adapter_item_title, data.getCode());

        // 如果已经激活
        if(data.getActiveUser() != null && !TextUtils.isEmpty(data.getActiveUser().getNickname())) {
            viewHolder.setVisible(R.id.adapter_item_desc, true);
            viewHolder.setVisible(R.id.adapter_item_detail, true);
            viewHolder.setVisible(R.id.adapter_item_time, false);

            CircleImage avatar = (CircleImage) viewHolder.getView(R.id.adapter_item_desc);
            ImageLoader.getInstance().displayImage(data.getActiveUser().getAvatar(), avatar);
            viewHolder.setText(R.id.adapter_item_detail, data.getActiveUser().getNickname());

        // 如果没有激活
        } else {
            // Both branches set all three views' visibility, because the holder may be recycled
            // from a row of the other kind.
            viewHolder.setVisible(R.id.adapter_item_desc, false);
            viewHolder.setVisible(R.id.adapter_item_detail, false);
            viewHolder.setVisible(R.id.adapter_item_time, true);

            viewHolder.setText(R.id.adapter_item_time, data.getEnd_time_des());
        }

        // 判断是否为最后一个列表
        int lastPostion = PreferenceUtils.getInstance().getMineCodeLastPosition();
        Space space = (Space) viewHolder.getView(R.id.record_space);
        if(position == lastPostion) {
            space.setVisibility(View.VISIBLE);
            viewHolder.setVisible(R.id.adapter_item_line, false);
        } else {
            space.setVisibility(View.GONE);
            viewHolder.setVisible(R.id.adapter_item_line, true);
        }
    }
}
