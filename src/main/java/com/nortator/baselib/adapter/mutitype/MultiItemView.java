/*
 * One per registered item class: getLayoutId gives the row layout to inflate, and onBindView fills
 * a holder with one item.
 */
package com.nortator.baselib.adapter.mutitype;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;

/**
 * Builds and binds the rows of one item class for MultiTypeAdapter.
 */
public abstract class MultiItemView<T> {

    @LayoutRes
    public abstract int getLayoutId();

    public abstract void onBindView(@NonNull ItemViewHolder viewHolder, @NonNull T data, int position);
}
