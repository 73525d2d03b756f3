/*
 * Shows push-subscription tags as toggleable chips, reusing the filter-tag row layout, and keeps
 * each SubscribePushBean tag's subscribed flag matched to its chip. bindItem sets the name and
 * selection and stores the row position as the view tag. onClick uses that position to flip both
 * the bean and the view, then sends ITEM_CHANGE_CODE to the optional DialogResultListener. The
 * items list is changed in place and is the state that other code sees.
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
import com.nortator.procalendar.databean.SubscribePushBean;

public class SubscribePushAdapter extends BaseRecyclerAdapter implements View.OnClickListener {

    /**
     * This shares its value with FilterTagAdapter.ITEM_CHANGE_CODE, so the code alone does not
     * tell the two adapters apart.
     */
    public static final int ITEM_CHANGE_CODE = 0x296;

    private Context context;
    /**
     * This listener may be null, in which case a toggle still updates the beans without any
     * notification.
     */
    private DialogResultListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PushTagViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    public SubscribePushAdapter(Context context) {
        super(context);
        this.context = context;
    }

    public PushTagViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // The same adapter_item_filter_tag layout as the filter adapter is used, so the holder
        // looks up the same view ids.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item_filter_tag, parent, false);
        return new PushTagViewHolder(view);
    }

    public void bindItem(PushTagViewHolder holder, int position) {
        holder.nameView.setText(((SubscribePushBean.GroupsBean.TagsBean) getItems().get(position)).getName());
        // Only a subscribed value of 1 selects the row. The explicit false branch clears any
        // selection left on a recycled view.
        if (((SubscribePushBean.GroupsBean.TagsBean) getItems().get(position)).getSubscribed() == 1) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
        // This position is what onClick uses to find the bean, and it stays correct only while the
        // list is unchanged since the last bind.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The click must come from the base_linear view, which is then cast to StateLinearLayout.
        if (R.id.base_linear == v.getId()) {
            int position = (Integer) v.getTag();
            StateLinearLayout linearLayout = (StateLinearLayout) v;
            // The flag is toggled in place, so 0 becomes 1 with the row selected, and 1 becomes 0
            // with it cleared. The view is updated directly instead of through a rebind.
            if (((SubscribePushBean.GroupsBean.TagsBean) getItems().get(position)).getSubscribed() == 1) {
                linearLayout.setSelected(false);
                ((SubscribePushBean.GroupsBean.TagsBean) getItems().get(position)).setSubscribed(0);
            } else {
                linearLayout.setSelected(true);
                ((SubscribePushBean.GroupsBean.TagsBean) getItems().get(position)).setSubscribed(1);
            }
            if (listener != null) {
                listener.onResult(ITEM_CHANGE_CODE);
            }
        }
    }

    static class PushTagViewHolder extends BaseViewHolder {
        AppCompatTextView nameView;
        StateLinearLayout itemLayout;

        PushTagViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.adapter_item_textview);
            itemLayout = itemView.findViewById(R.id.base_linear);
        }
    }
}
