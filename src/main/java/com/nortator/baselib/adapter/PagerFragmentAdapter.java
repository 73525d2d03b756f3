/*
 * Serves pages from a list of fragments held by reference, and getFragment returns the typed
 * element. The pager calls getItem only when it has no fragment for that position yet.
 */
package com.nortator.baselib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment of the given list, in list order.
 */
public class PagerFragmentAdapter<T extends Fragment> extends FragmentPagerAdapter {

    private List<T> fragments;

    public PagerFragmentAdapter(FragmentManager fm, List<T> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public T getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
