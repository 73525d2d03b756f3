/*
 * Lists alarm entries and tracks which single one is selected. Each row gets a one-based title and
 * the alarm's text, and is marked selected when its position equals selectedPosition. A tap on a
 * different row reports that position to the listener. The selection then moves: the tapped view
 * is selected and the previous row's holder, looked up through the hosting ProjectDetailActivity,
 * is deselected. When that holder is not found, every row is rebound instead.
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
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.ProjectDetailActivity;
import com.nortator.procalendar.databean.ProjectDetailBean;

public class AlarmAdapter extends BaseRecyclerAdapter implements View.OnClickListener {
    public AlarmAdapter(Context context, PerformItemListener<Integer> listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Only stores the index. Rows already on screen keep their selected state until they are bound
     * again.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    private Context context;
    private int selectedPosition;
    private PerformItemListener<Integer> listener;
    /**
     * Event code sent through listener.onPerformItem after a new alarm is chosen.
     */
    public static final int ALARM_SELECT_EVENT = 277;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AlarmViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AlarmViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item_alarm, parent, false);
        return new AlarmViewHolder(view);
    }

    public void bindHolder(AlarmViewHolder holder, int position) {
        // The title is one-based, so position 0 shows as 1.
        holder.titleView.setText(String.format(holder.titleView.getResources().getString(R.string.project_detail_alarm), position + 1));
        holder.descView.setText(((ProjectDetailBean.AlarmBean) getItems().get(position)).getAlarm_title());

        // Both branches are set because holders are recycled, and a reused view would otherwise
        // keep the previous row's selection.
        if (position == selectedPosition) {
            holder.itemView.setSelected(true);
        } else holder.itemView.setSelected(false);

        // onClick reads this position tag to know which row was tapped.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int tag = (int) v.getTag();
        if (tag == selectedPosition)
            return;

        // The listener runs before selectedPosition changes, so getSelectedPosition still returns
        // the old index during the callback.
        listener.onPerformItem(ALARM_SELECT_EVENT, (Integer) v.getTag());
        int previous = selectedPosition;
        selectedPosition = tag;
        v.setSelected(true);

        // The context must be a ProjectDetailActivity or this cast fails. A null holder means the
        // previous row is not on screen, so notifyDataSetChanged lets the next bind clear its
        // selection from selectedPosition.
        AlarmViewHolder selectedHolder = (AlarmViewHolder) ((ProjectDetailActivity) context).findViewHolder(previous);
        if (selectedHolder != null)
            selectedHolder.itemView.setSelected(false);
        else notifyDataSetChanged();
    }

    static class AlarmViewHolder extends BaseViewHolder {
        AppCompatTextView titleView;
        AppCompatTextView descView;

        AlarmViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.alarm_title);
            descView = itemView.findViewById(R.id.alarm_desc);
        }
    }
}
