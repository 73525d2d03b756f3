/*
 * Shows filter tags as toggleable chips and keeps each tag's subscribed flag matched to the chip's
 * selected state. bindItem paints a chip from a ProjectFilterTagBean tag and saves the adapter
 * position as the row's view tag. onClick reads that position back, flips both the bean's flag and
 * the view's selection, and then reports ITEM_CHANGE_CODE to the optional DialogResultListener.
 * The items list is the shared state, and clicks change it in place.
 */
package com.nortator.procalendar.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.adapter.BaseRecyclerAdapter;
import com.nortator.baselib.adapter.BaseViewHolder;
import com.nortator.baselib.listener.DialogResultListener;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.StateLinearLayout;
import com.nortator.procalendar.databean.ProjectFilterTagBean;

public class FilterTagAdapter extends BaseRecyclerAdapter implements View.OnClickListener {
    /**
     * This is the same value as SubscribePushAdapter.ITEM_CHANGE_CODE, and it is the only code
     * this adapter sends to its listener.
     */
    public static final int ITEM_CHANGE_CODE = 0x296;

    private Context context;
    /**
     * This listener is optional: when it is null, a toggle still updates the bean, but nothing is
     * notified.
     */
    private DialogResultListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FilterTagViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    public FilterTagAdapter(Context context) {
        super(context);
        this.context = context;
    }

    public FilterTagViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item_filter_tag, parent, false);
        return new FilterTagViewHolder(view);
    }

    public void bindItem(FilterTagViewHolder holder, int position) {
        holder.nameView.setText(((ProjectFilterTagBean.GroupsBean.TagsBean) getItems().get(position)).getName());
        // A subscribed value of 1 selects the chip, and any other value, such as 0, clears it.
        // Both branches are needed because a recycled row may still show another tag's selection.
        if (((ProjectFilterTagBean.GroupsBean.TagsBean) getItems().get(position)).getSubscribed() == 1) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
        // onClick uses this saved position to find the bean, so it is only correct until the list
        // changes without the row being rebound.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the base_linear view act here. The clicked view is cast to
        // StateLinearLayout, so the row's root must be that layout.
        if (R.id.base_linear == v.getId()) {
            int position = (Integer) v.getTag();
            StateLinearLayout linearLayout = (StateLinearLayout) v;
            // The flag flips in place: for example, 1 becomes 0 and the chip is deselected. The
            // view is changed directly, without a rebind.
            if (((ProjectFilterTagBean.GroupsBean.TagsBean) getItems().get(position)).getSubscribed() == 1) {
                linearLayout.setSelected(false);
                ((ProjectFilterTagBean.GroupsBean.TagsBean) getItems().get(position)).setSubscribed(0);
            } else {
                linearLayout.setSelected(true);
                ((ProjectFilterTagBean.GroupsBean.TagsBean) getItems().get(position)).setSubscribed(1);
            }
            if (listener != null) {
                listener.onResult(ITEM_CHANGE_CODE);
            }
        }
    }

    static class FilterTagViewHolder extends BaseViewHolder {
        AppCompatTextView nameView;
        StateLinearLayout itemLayout;

        FilterTagViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.adapter_item_textview);
            itemLayout = itemView.findViewById(R.id.base_linear);
        }
    }
}
