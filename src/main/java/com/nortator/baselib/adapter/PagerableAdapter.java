/*
 * Turns each page position into a view built by the subclass and adds it to the pager's container.
 * The view itself is used as the page key, so isViewFromObject is an identity check and
 * destroyItem removes that same view. Subclasses also need getCount, which PagerAdapter leaves
 * abstract.
 */
package com.nortator.baselib.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over plain views: subclasses build each page's view from the items in createPageView.
 */
public abstract class PagerableAdapter<T> extends PagerAdapter {

    private LayoutInflater inflater;
    private List<T> items = new ArrayList<>();

    public PagerableAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<T> items) {
        // Keeps the caller's list itself, not a copy. Pages already built stay as they are,
        // because getItemPosition keeps its default.
        this.items = items;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public abstract View createPageView(LayoutInflater inflater, ViewGroup container, int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createPageView(inflater, container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
