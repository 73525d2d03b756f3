/*
 * Shows work site names in a list and reports which row's name was tapped. Each bind sets the name
 * and reveals a hint spacer only under the last row. It also stores the row position as a tag,
 * which the click handler passes to an optional DialogResultListener.
 */
package com.nortator.procalendar.adapter;

import android.content.Context;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.adapter.BaseRecyclerAdapter;
import com.nortator.baselib.adapter.BaseViewHolder;
import com.nortator.baselib.listener.DialogResultListener;
import com.nortator.procalendar.R;
import com.nortator.procalendar.databean.EditWorkSiteBean;

public class EditWorkSiteAdapter extends BaseRecyclerAdapter {

    private DialogResultListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((EditWorkSiteViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public EditWorkSiteViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_item_edit_worksite, parent, false);
        return new EditWorkSiteViewHolder(view);
    }

    public void bindHolder(EditWorkSiteViewHolder holder, int position) {
        holder.nameView.setText(((EditWorkSiteBean) getItems().get(position)).getName());
        // Both visibilities are set because holders are recycled. For example, with 4 items only
        // position 3 shows the spacer.
        if (position == getItems().size() - 1)
            holder.hintSpace.setVisibility(View.VISIBLE);
        else holder.hintSpace.setVisibility(View.GONE);

        holder.itemView.setTag(position);
        // The position is read from the tag when the tap happens rather than captured at bind
        // time, so it matches the holder's latest bind.
        holder.nameView.setOnClickListener(view -> {
            // With no listener set, taps do nothing.
            if (listener != null)
                listener.onResult((Integer) holder.itemView.getTag());
        });
    }

    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }


    static class EditWorkSiteViewHolder extends BaseViewHolder {
        AppCompatTextView nameView;
        Space hintSpace;

        EditWorkSiteViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.adapter_item_textview);
            hintSpace = itemView.findViewById(R.id.adapter_item_hint);
        }
    }

    public EditWorkSiteAdapter(Context context) {
        super(context);
    }


}
