/*
 * Binds the invite-code list header from an Integer count of available codes. A positive count
 * shows a title with the count highlighted and a small grey detail line. Zero or less hides the
 * title and shows a larger no-code message. The get-more view forwards clicks to the
 * OnMoreClickListener given to setListener, read at click time, so it may be set after binding.
 */
package com.nortator.procalendar.itemview;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.nortator.baselib.adapter.mutitype.ItemViewHolder;
import com.nortator.baselib.adapter.mutitype.MultiItemView;
import com.nortator.baselib.utils.TextStyleUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.ImageTextView;

public class MineCodeTopView extends MultiItemView<Integer> {

    /**
     * Null means clicks on the get-more view do nothing.
     */
    private OnMoreClickListener listener;

    @Override
    @NonNull
    public int getLayoutId() {
        return R.layout.adapter_item_minecode_top;
    }

    @Override
    public void onBindView(@NonNull ItemViewHolder viewHolder, @NonNull Integer data, int position) {
        AppCompatTextView title = (AppCompatTextView) viewHolder.getView(R.id.code_top_title);            // 标题（X个可用邀请码）
        AppCompatTextView desc = (AppCompatTextView) viewHolder.getView(R.id.code_top_desc);              // 描述
        ImageTextView getMoreView = (ImageTextView) viewHolder.getView(R.id.get_more_code);                   // 点击打开获取更多码页面

        // 有邀请码
        if(data > 0) {
            title.setVisibility(View.VISIBLE);
            String titleText = String.format(viewHolder.itemView.getResources().getString(R.string.mine_invite_code_desc), data);
            // Colours the characters from index 3 up to 3 plus the count's digit count, which
            // relies on the formatted string placing the count at index 3; a count of 12 gives the
            // range 3 to 5.
            title.setText(TextStyleUtils.foregroundColor(titleText,
                    Color.parseColor("#FFFF9F00"), 3, String.valueOf(data).length() + 3));

            desc.setTextSize(14.0f);
            desc.setTextColor(Color.parseColor("#FF9E9E9E"));
            desc.setText(R.string.mine_invite_code_detail);

        // 无邀请码
        } else {
            // INVISIBLE keeps the title's space in the layout; desc size and colour are set in
            // both branches because a recycled holder may carry the other branch's style.
            title.setVisibility(View.INVISIBLE);

            desc.setTextColor(Color.parseColor("#FF212121"));
            desc.setTextSize(18.0f);
            desc.setText(viewHolder.itemView.getResources().getString(R.string.mine_invite_code_no_code));
        }

        // A new click listener replaces the previous one on every bind.
        getMoreView.setOnClickListener(view -> {
            if (null != listener) {
                listener.onMoreClick();
            }
        });
    }

    public void setListener(OnMoreClickListener listener) {
        this.listener = listener;
    }

    public interface OnMoreClickListener {

        void onMoreClick();
    }
}
