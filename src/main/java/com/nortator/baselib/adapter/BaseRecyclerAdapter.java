/*
 * Base for list adapters. Subclasses supply views and binding, while this class owns a private
 * copy of the data and counts rows as headers plus items plus footers. For example, one header,
 * five items and no footer give six rows.
 */
package com.nortator.baselib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the data items; subclasses add header and footer rows around them by overriding
 * getHeaderCount and getFooterCount, and map positions to items themselves.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List items = new ArrayList();

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public List getItems() {
        return items;
    }

    /**
     * Replaces the items and rebinds every row; null leaves the list empty.
     */
    public void setData(List data) {
        // Copies into the adapter's own list, so later changes to the caller's list don't reach
        // the adapter. getItems, by contrast, hands out that own list.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public View inflateView(int layoutId, ViewGroup parent, boolean attachToRoot) {
        return LayoutInflater.from(context).inflate(layoutId, parent, attachToRoot);
    }

    public int getHeaderCount() {
        return 0;
    }

    public int getFooterCount() {
        return 0;
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + items.size() + getFooterCount();
    }
}
