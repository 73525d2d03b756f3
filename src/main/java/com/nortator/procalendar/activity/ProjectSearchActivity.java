/*
 * Search screen with two tabbed ProjectSearchFragment pages in a ViewPager. Pressing the
 * keyboard's search action sends the trimmed query to every page. When the activity is recreated,
 * the fragments the FragmentManager already holds are reused instead of creating new ones. The
 * clear button's visibility follows the text length, and cancel hides the keyboard before
 * finishing.
 */
package com.nortator.procalendar.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.utils.SoftinputUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.adapter.SearchPagerAdapter;
import com.nortator.procalendar.dialog.OfferProjectDialog;
import com.nortator.procalendar.fragment.ProjectSearchFragment;

import java.util.ArrayList;
import java.util.List;

public class ProjectSearchActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener, TextView.OnEditorActionListener {
    private SearchPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private AppCompatEditText searchEditText;
    private AppCompatImageView clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_project);
        StatusBarUtil.setColor(this,
                getResources().getColor(R.color.base_status_bar), 0);
        findViewById(R.id.base_cancel).setOnClickListener(this);
        clearButton = findViewById(R.id.base_right);
        viewPager = findViewById(R.id.base_pager);
        TabLayout tabLayout = findViewById(R.id.base_bar_title);
        clearButton.setOnClickListener(this);

        String[] tabTitles = getResources().getStringArray(R.array.project_box_tabs);
        List<ProjectSearchFragment> fragments = new ArrayList<>();
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // On a fresh start, two new pages are created with subject status 0 and 1. Otherwise every
        // ProjectSearchFragment the manager restored is reused in the order the manager lists
        // them, and no status is set here.
        if (fragmentList == null || fragmentList.isEmpty()) {
            ProjectSearchFragment offerFragment = new ProjectSearchFragment();
            ProjectSearchFragment offeredFragment = new ProjectSearchFragment();
            offerFragment.setSubjectStatus(0);
            offeredFragment.setSubjectStatus(1);
            fragments.add(offerFragment);
            fragments.add(offeredFragment);
        } else {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ProjectSearchFragment) {
                    fragments.add((ProjectSearchFragment) fragment);
                }
            }
        }
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        searchEditText = findViewById(R.id.base_center);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);
        // The keyboard opens on entry with focus on the search box.
        SoftinputUtils.showSoftInput(this, searchEditText);
    }

    /**
     * Shows an OfferProjectDialog through the base activity's dialog-fragment helper.
     */
    public void showOfferDialog() {
        OfferProjectDialog dialog = new OfferProjectDialog();
        showDialogFragment(dialog);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.base_right) {
            searchEditText.setText("");
        } else if (v.getId() == R.id.base_cancel) {
            SoftinputUtils.hideSoftInput(this, searchEditText);
            // Asks to hide the keyboard, then posts finish to run 100 ms later.
            searchEditText.postDelayed(() -> finish(), 100);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button stays INVISIBLE while the box is empty and becomes visible once it
        // holds any character.
        if (s.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed. Other actions return false so their default handling
        // applies.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch();
            return true;
        }
        return false;
    }

    /**
     * A query that is empty after trimming does nothing and leaves the keyboard open. Otherwise
     * the keyboard is hidden and each page, cast to ProjectSearchFragment, searches for the same
     * text.
     */
    private void performSearch() {
        String searchName = searchEditText.getText().toString().trim();
        if (TextUtils.isEmpty(searchName)) {
            return;
        }
        SoftinputUtils.hideSoftInput(this, searchEditText);
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            ProjectSearchFragment fragment = (ProjectSearchFragment) pagerAdapter.getFragment(i);
            fragment.searchProjects(searchName);
        }
    }
}
