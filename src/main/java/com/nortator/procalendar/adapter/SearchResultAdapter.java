/*
 * Lists search results under a single header row that can show the result count. Adapter position
 * 0 is always the header, and each later position p shows item p - 1, so getItemViewType,
 * createItemHolder and bindItem all depend on that offset. Tapping a result passes its id, kept as
 * the row's view tag, to the PerformItemListener with SEARCH_CLICK_CODE. resultCountVisible is the
 * only extra state; showResultCount turns it on and nothing here turns it off.
 */
package com.nortator.procalendar.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.adapter.BaseRecyclerAdapter;
import com.nortator.baselib.adapter.BaseViewHolder;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.procalendar.R;
import com.nortator.procalendar.databean.SearchResultBean;

public class SearchResultAdapter extends BaseRecyclerAdapter implements View.OnClickListener {

    public static final int SEARCH_CLICK_CODE = 2020;

    private static final int TYPE_HEADER = 0; //Header类型的视图
    private static final int TYPE_ITEM = 1; //Item类型的视图

    private PerformItemListener<String> listener;
    /**
     * This flag starts false and only showResultCount sets it. It is read when the header is
     * bound, so the header needs rebinding to reflect a change.
     */
    private boolean resultCountVisible;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SearchResultViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void showResultCount() {
        resultCountVisible = true;
    }

    public void setListener(PerformItemListener<String> listener) {
        this.listener = listener;
    }

    public SearchResultAdapter(Context context) {
        super(context);
    }

    /**
     * HeaderViewHolder extends SearchResultViewHolder, so both row kinds can come back through the
     * same return type.
     */
    public SearchResultViewHolder createItemHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            final View view = inflateView(R.layout.item_home_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            final View view = inflateView(R.layout.adapter_item_search_result, parent, false);
            return new SearchResultViewHolder(view);
        }
    }

    public void bindItem(SearchResultViewHolder holder, int position) {
        // Position 0 is always the header, so the holder made for TYPE_HEADER is safe to cast
        // here.
        if (position == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.barView.setBackgroundColor(headerViewHolder.barView.getResources().getColor(R.color.base_white));
            // INVISIBLE rather than GONE keeps the header's space when the count is hidden. The
            // count is the number of items, which does not include the header.
            if (resultCountVisible) {
                headerViewHolder.barView.setVisibility(View.VISIBLE);
                headerViewHolder.barView.setText(String.format(headerViewHolder.barView.getResources().getString(R.string.home_search_result_num), getItems().size()));
            } else {
                headerViewHolder.barView.setVisibility(View.INVISIBLE);
            }
        } else {
            // 刷新Item数据
            holder.titleView.setText(((SearchResultBean.SubjectsBean) getItems().get(position - 1)).getTitle());
            holder.timeView.setText(String.format(holder.timeView.getResources().getString(R.string.apply_dead_line), ((SearchResultBean.SubjectsBean) getItems().get(position - 1)).getDeadline()));
            holder.itemView.setOnClickListener(this);
            // onClick reads this tag back and casts it to String, so the id must be a String.
            holder.itemView.setTag(((SearchResultBean.SubjectsBean) getItems().get(position - 1)).getId());
            // 最后一项隐藏分割线
            if (position - 1 == getItems().size() - 1) {
                holder.lineView.setVisibility(View.INVISIBLE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only views with the adapter_item_hint id send an event, and listener is called without a
        // null check, so setListener must run first.
        if (view.getId() == R.id.adapter_item_hint) {
            listener.onPerformItem(SEARCH_CLICK_CODE, (String) view.getTag());
        }
    }

    @Override
    public int getHeaderCount() {
        // The one header row comes before the items.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * 头部布局的VIewHolder
     */
    static class HeaderViewHolder extends SearchResultViewHolder {
        AppCompatTextView barView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            barView = itemView.findViewById(R.id.base_bar);
        }
    }

    /**
     * 内容布局的ViewHolder
     */
    static class SearchResultViewHolder extends BaseViewHolder {
        AppCompatTextView titleView;
        AppCompatTextView timeView;
        View lineView;

        SearchResultViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.adapter_item_title);
            timeView = itemView.findViewById(R.id.adapter_item_time);
            lineView = itemView.findViewById(R.id.adapter_item_line);
        }
    }
}
