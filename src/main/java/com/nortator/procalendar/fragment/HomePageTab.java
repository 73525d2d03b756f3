/*
 * Base for home-page tabs: each tab keeps the home activity passed at construction and must build
 * its own view, while the resume, pause and activity-result hooks do nothing unless overridden.
 */
package com.nortator.procalendar.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.procalendar.activity.HomePageActivity;

public abstract class HomePageTab {
    private HomePageActivity activity;

    HomePageTab(HomePageActivity activity) {
        this.activity = activity;
    }

    HomePageActivity getActivity() {
        return this.activity;
    }

    /**
     * Subclasses inflate and return the tab's root view here.
     */
    public abstract View createView(LayoutInflater layoutInflater, ViewGroup viewGroup);

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
