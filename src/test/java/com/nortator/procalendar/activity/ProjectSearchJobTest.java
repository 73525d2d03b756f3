/*
 * Drives project search from the hall toolbar. The toolbar click's recorded intent is built into a
 * ProjectSearchActivity. A padded keyword is typed and the keyboard's search action fired. Then
 * the views of both ProjectSearchFragment tabs are collected and checked: the open and ended
 * results with their order and count, opening a detail, the bottom offer button, and clearing and
 * cancelling the search.
 */
package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.dialog.OfferProjectDialog;
import com.nortator.procalendar.fragment.ProjectSearchFragment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: search from the hall's toolbar: both tabs get the keyword's projects by deadline with their count, a result
 * opens the detail, the bottom button offers a project, clear and cancel work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ProjectSearchJobTest {

    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @Test
    public void keywordSearchFillsBothTabsAndOpensAResult() throws Exception {
        AppRun.standIn();
        HomePageActivity home = AppRun.launch().get();
        home.findViewById(R.id.toolbar_search).performClick();
        ProjectSearchActivity search = Robolectric.buildActivity(ProjectSearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditText input = search.findViewById(R.id.base_center);
        // The spaces around the keyword stay in the input; the results below must still match it.
        input.setText(" 基金 ");
        // Fires the keyboard's search action directly; no button is clicked.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // The tabs are taken in the fragment manager's order. The test treats the first as open
        // projects and the second as ended ones.
        List<View> tabs = search.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProjectSearchFragment).map(Fragment::getView).collect(Collectors.toList());
        assertEquals(2, tabs.size());
        // Both counts are waited on together, since each tab loads on its own.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(tabs.get(0), R.id.adapter_item_title).size() == 3
                && AppRun.texts(tabs.get(1), R.id.adapter_item_title).size() == 2));
        assertEquals(Arrays.asList("国家自然科学基金面上项目", "国家社会科学基金年度项目", "中国博士后科学基金面上资助"),
                AppRun.texts(tabs.get(0), R.id.adapter_item_title));
        // The count bar shows the number of open results, 3 here.
        assertEquals(Arrays.asList("共找到3个课题"), AppRun.texts(tabs.get(0), R.id.base_bar));
        // Ended projects: latest deadline first.
        assertEquals(Arrays.asList("广东省基础与应用基础研究基金", "北京市自然科学基金"), AppRun.texts(tabs.get(1), R.id.adapter_item_title));

        RecyclerView results = tabs.get(0).findViewById(R.id.base_recycler);
        // The click goes to the fourth attached child of the open tab. The detail intent must
        // carry project id "6" as a String extra.
        results.getChildAt(3).performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(ProjectDetailShareActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("6", detail.getStringExtra("project_id"));

        // The bottom bar of a result tab opens the offer dialog.
        tabs.get(0).findViewById(R.id.base_bottom).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog(search, OfferProjectDialog.class) != null));

        search.findViewById(R.id.base_right).performClick();
        assertEquals("", input.getText().toString());
        // After clearing, the clear button turns INVISIBLE rather than GONE, so it keeps its space
        // in the layout.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.base_right).getVisibility());
        search.findViewById(R.id.base_cancel).performClick();
        // Cancel finishes the search activity. isFinishing is polled until it holds.
        assertTrue(AppRun.waitFor(search::isFinishing));
    }
}
