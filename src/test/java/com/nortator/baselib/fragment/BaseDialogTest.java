/*
 * Checks how BaseDialog reports the way it ended: a listener appends each reported code to a
 * shared list, one dialog is closed with a result, then a second is shown and dismissed. Because
 * the list spans both dialogs, the final check sees the first dialog's code followed by
 * CODE_DESTROY_VIEW.
 */
package com.nortator.baselib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseDialogTest {

    private final List<Integer> results = new ArrayList<>();

    private BaseDialog show(FragmentActivity activity) {
        BaseDialog dialog = new BaseDialog();
        dialog.setListener(results::add);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // DialogFragment.show commits its transaction asynchronously, so the paused main looper
        // must run before the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void closeReportsItsCodeOnceAndDismissReportsDestroy() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        BaseDialog closed = show(activity);
        closed.closeWithResult(7);
        shadowOf(Looper.getMainLooper()).idle();
        // Closing destroys the view too, but the listener was dropped after the first result.
        assertEquals(Arrays.asList(7), results);
        // The closed dialog was also removed from the fragment manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        BaseDialog dismissed = show(activity);
        dismissed.dismissAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(7, BaseDialog.CODE_DESTROY_VIEW), results);
    }
}
