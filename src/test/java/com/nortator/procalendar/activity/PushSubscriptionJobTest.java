/*
 * Drives push subscription from the mine tab. A member whose school name is blank first gets a
 * confirm dialog, and its right button opens EditWorkSiteActivity. Picking a school saves it on
 * the member and goes on to SubscribePushActivity. There each tag toggle is saved at once with a
 * toast, and a fresh instance of the page must show the same toggles. selected() reads the toggle
 * state of every attached grid child.
 */
package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.dialog.TwoChoiceEnsureDialog;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.member.MemberManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Job: push subscriptions from the mine tab: a member without a school chooses one first, then the tags' toggles
 * are saved and come back on the next visit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class PushSubscriptionJobTest {

    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @Test
    public void memberWithoutSchoolChoosesOneThenSavesTags() throws Exception {
        AppRun.standIn();
        Member member = AppRun.login("13900000004", "123456");
        // The school is blanked and stored through MemberManager before launch, so the app starts
        // with a member that has no school.
        member.school_name = "";
        MemberManager.getInstance().updateMember(member);
        HomePageActivity home = AppRun.updateOffered(AppRun.launch().get());
        home.findViewById(R.id.ll_mine).performClick();
        // Idling the main looper runs the posted tab switch, so the next lookup finds the mine
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.mine_ll_subscribe_project).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The right button of the confirm dialog goes on to choosing a school.
        AppRun.dialog(home, TwoChoiceEnsureDialog.class).getView().findViewById(R.id.dialog_right).performClick();

        EditWorkSiteActivity schools = Robolectric.buildActivity(EditWorkSiteActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView schoolList = schools.findViewById(R.id.base_recycler);
        // The school list loads five rows from the server.
        assertTrue(AppRun.waitFor(() -> schoolList.getChildCount() == 5));
        schoolList.getChildAt(3).findViewById(R.id.adapter_item_textview).performClick();
        assertTrue(AppRun.waitFor(schools::isFinishing));
        // Choosing the fourth row writes its school into the member held by MemberManager.
        assertEquals("浙江大学", MemberManager.getInstance().getMember().school_name);

        // The next activity was started by the school page, not by home, so choosing a school
        // leads straight on to the subscription.
        SubscribePushActivity subscribe = Robolectric.buildActivity(SubscribePushActivity.class,
                shadowOf(schools).getNextStartedActivity()).setup().get();
        RecyclerView tags = subscribe.findViewById(R.id.base_recycler);
        assertTrue(AppRun.waitFor(() -> tags.getChildCount() == 7));
        // All seven tags start unselected.
        assertFalse(selected(tags).contains(true));
        // Resetting the toast count means only this test's toasts are counted.
        ShadowToast.reset();
        tags.getChildAt(0).performClick();
        // Each toggle saves on its own, so there is one toast per click; the second click's toast
        // must be the success text.
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() == 1));
        tags.getChildAt(6).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() == 2));
        assertEquals("保存成功", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // A new instance built from a plain intent shows that the toggles come back from saved
        // data, not from the previous activity.
        SubscribePushActivity again = Robolectric.buildActivity(SubscribePushActivity.class,
                new Intent(home, SubscribePushActivity.class)).setup().get();
        RecyclerView savedTags = again.findViewById(R.id.base_recycler);
        assertTrue(AppRun.waitFor(() -> savedTags.getChildCount() == 7));
        assertEquals(Arrays.asList(true, false, false, false, false, false, true), selected(savedTags));
    }

    /**
     * Idles the main looper so pending binds finish, then reads isSelected in child order. Only
     * attached children are counted.
     */
    private static List<Boolean> selected(RecyclerView grid) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> states = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            states.add(grid.getChildAt(i).isSelected());
        }
        return states;
    }
}
