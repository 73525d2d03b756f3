/*
 * Presents twelve pages that cycle through the first three HomePageTab items. Each page is built
 * by its tab's createView.
 */
package com.nortator.procalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.adapter.PagerableAdapter;
import com.nortator.procalendar.fragment.HomePageTab;

public class HomeContentPager extends PagerableAdapter<HomePageTab> {

    public HomeContentPager(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return 12;
    }


    @Override
    public View createPageView(LayoutInflater inflater, ViewGroup container, int position) {
        // For example, page 7 uses tab 7 % 3 = 1.
        HomePageTab tab = getItem(position % 3);
        return tab.createView(inflater, container);
    }
}
