/*
 * Pages ProjectSearchFragment instances and supplies a tab title for each page from a parallel
 * array.
 */
package com.nortator.procalendar.adapter;

import android.support.v4.app.FragmentManager;

import com.nortator.baselib.adapter.PagerFragmentAdapter;
import com.nortator.procalendar.fragment.ProjectSearchFragment;

import java.util.List;

public class SearchPagerAdapter extends PagerFragmentAdapter<ProjectSearchFragment> {

    private String[] titles;

    public SearchPagerAdapter(FragmentManager fm, List<ProjectSearchFragment> list, String[] titles) {
        super(fm, list);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles array needs an entry for every fragment position; index i titles fragment i.
        return titles[position];
    }
}
