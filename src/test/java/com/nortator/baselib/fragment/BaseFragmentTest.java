/*
 * Checks BaseFragment's lazy loading with a subclass that counts onLazyLoad calls: the fragment is
 * attached while hidden, then its visibility hint is toggled, and the count must reach one and
 * stay there.
 */
package com.nortator.baselib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseFragmentTest {

    public static class CountingFragment extends BaseFragment {
        int loads;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        protected void onLazyLoad() {
            loads++;
        }
    }

    @Test
    public void lazyLoadRunsOnceWhenVisibleWithView() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CountingFragment fragment = new CountingFragment();
        // The hint is cleared before attaching, so the fragment gets its view while invisible.
        fragment.setUserVisibleHint(false);
        // android.R.id.content is the activity's root frame, so the fragment's view is really
        // created.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // A view alone does not trigger the load; visibility is also needed.
        assertEquals(0, fragment.loads);

        fragment.setUserVisibleHint(true);
        // Hiding and showing again must not load a second time.
        fragment.setUserVisibleHint(false);
        fragment.setUserVisibleHint(true);
        assertEquals(1, fragment.loads);
        assertTrue(fragment.isLazyLoaded());
    }
}
