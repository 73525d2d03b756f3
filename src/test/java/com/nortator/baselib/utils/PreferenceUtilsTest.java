/*
 * Checks PreferenceUtils' read-once flags and its tip counter, starting from cleared preferences
 * so that values from earlier tests cannot leak in.
 */
package com.nortator.baselib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceUtilsTest {

    @Test
    public void flagsAreReadOnceAndTipShowsFiveTimes() {
        PreferenceUtils prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
        // The singleton may come from an earlier test; bind it to this test's preferences.
        prefs.init(RuntimeEnvironment.getApplication());
        prefs.clearAll();

        // Each consume call returns the flag and clears it: false before setting, true once after,
        // false again.
        assertFalse(prefs.consumeMainPageChanged());
        prefs.setMainPageChanged();
        assertTrue(prefs.consumeMainPageChanged());
        assertFalse(prefs.consumeMainPageChanged());

        prefs.setAccountActiveDialogShow();
        assertTrue(prefs.consumeAccountActiveDialogShow());
        assertFalse(prefs.consumeAccountActiveDialogShow());

        int shown = 0;
        // Only five of the eight asks answer true, so the tip is capped at five showings.
        for (int i = 0; i < 8; i++) {
            if (prefs.shouldShowTipRemind()) {
                shown++;
            }
        }
        assertEquals(5, shown);
    }
}
