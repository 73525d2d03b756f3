/*
 * Maps each item to a row layout by its class. register appends a class and its MultiItemView at
 * the same index, and getItemViewType finds that index. onCreateViewHolder then inflates the
 * matching layout, and onBindViewHolder hands the item to the same view. Registering A then B
 * makes A type 0 and B type 1.
 */
package com.nortator.baselib.adapter.mutitype;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the row view of each item by the item's class; the view type is the index of the
 * registered class.
 */
public class MultiTypeAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private List<Class<?>> classes = new ArrayList<>();
    private List<MultiItemView> itemViews = new ArrayList<>();
    private List<?> items = new ArrayList<>();

    public <T> void register(Class<T> clazz, MultiItemView<T> itemView) {
        classes.add(clazz);
        itemViews.add(itemView);
    }

    public void setItems(List<?> items) {
        // Stores the list without notifying, so callers must refresh the adapter themselves.
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // indexOf compares exact classes, so a subclass of a registered class is not matched. A
        // class registered twice always resolves to its first entry.
        return classes.indexOf(items.get(position).getClass());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemViews.get(viewType).getLayoutId(), parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        itemViews.get(holder.getItemViewType()).onBindView(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
