/*
 * Hosts a two-tab pager of ProjectBoxFragment pages, one given status "0" and one status "1",
 * titled from the project_box_tabs string array. onCreateView finds the pager and tab strip and
 * calls setupPager, which reuses any ProjectBoxFragment children the child fragment manager still
 * holds after re-creation instead of building new ones. onViewCreated may clear the cache and
 * plays an entry sound after a short delay, and onDestroy releases the audio helper. showEmpty
 * forwards its flag to every page through the adapter.
 */
package com.nortator.procalendar.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseFragment;
import com.nortator.baselib.utils.AudioUtils;
import com.nortator.baselib.utils.CacheUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.adapter.ProjectBoxPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyProjectBoxFragment extends BaseFragment {

  private ViewPager pager;
  private TabLayout tabLayout;
  private ProjectBoxPagerAdapter pagerAdapter;

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The cache is cleared only when consumeMessageReceiveBox returns true; the check runs on
    // every view creation.
    if (PreferenceUtils.getInstance().consumeMessageReceiveBox()) {
      CacheUtils.deleteRecursive(getActivity(), null);
    }
    // getActivity() is read when the 200 ms delay expires, not when the post is made.
    new Handler().postDelayed(() -> AudioUtils.getInstance().play(getActivity(), "enter_project_box.m4a"),
        200L);
  }

  @Override
  public void onDestroy() {
    // Pairs with the play call in onViewCreated.
    AudioUtils.release();
    super.onDestroy();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_my_project_box, container, false);
    pager = view.findViewById(R.id.base_pager);
    tabLayout = view.findViewById(R.id.base_top);
    setupPager();
    return view;
  }

  private void setupPager() {
    String[] titles = getResources().getStringArray(R.array.project_box_tabs);
    List<ProjectBoxFragment> fragmentList = new ArrayList<>();
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    // After re-creation the child manager already holds the restored pages, so they are collected
    // in the manager's order rather than replaced; only ProjectBoxFragment children are kept.
    if (fragments != null && !fragments.isEmpty()) {
      for (Fragment fragment : fragments) {
        if (fragment instanceof ProjectBoxFragment) {
          fragmentList.add((ProjectBoxFragment) fragment);
        }
      }
    } else {
      ProjectBoxFragment currentFragment = new ProjectBoxFragment();
      ProjectBoxFragment archiveFragment = new ProjectBoxFragment();
      // These values are sent as subject_status and choose ascending ("0") or descending ("1")
      // deadline order in ProjectBoxFragment.sortSubjects.
      currentFragment.setStatus("0");
      archiveFragment.setStatus("1");
      fragmentList.add(currentFragment);
      fragmentList.add(archiveFragment);
    }
    pagerAdapter = new ProjectBoxPagerAdapter(getChildFragmentManager(), fragmentList, titles);
    pager.setAdapter(pagerAdapter);
    pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    // A limit of 2 keeps both pages alive, so switching tabs does not rebuild them.
    pager.setOffscreenPageLimit(2);
    tabLayout.setupWithViewPager(pager);
  }

  /**
   * 通知所有子fragment显示空数据页面或重新加载数据
   */
  public void showEmpty(boolean flag) {
    // pagerAdapter is assigned only in onCreateView, so this must not be called before the view
    // exists.
    for (int index = 0; index < pagerAdapter.getCount(); index++) {
      pagerAdapter.getFragment(index).showEmpty(flag);
    }
  }
}
