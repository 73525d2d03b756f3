/*
 * Builds the shared toolbar screen for its subclasses. onCreate sets the common layout, adds the
 * view returned by createCenterView into toolbar_container, colors the status bar and wires the
 * cancel, menu and project box buttons to onClick. Cancel calls onCancelClick, which finishes by
 * default. The menu button opens the popup without the invite entry and with the login entry.
 * Popup items act only while popupWindow is still set. A project box click reaches onClick but
 * matches no branch here.
 */
package com.nortator.procalendar.activity;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaeger.library.StatusBarUtil;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.BadgeImageView;

public abstract class BaseToolBarActivity extends BaseMenuActivity implements View.OnClickListener {

    public AppCompatTextView titleView;
    Toolbar toolbar;
    public AppCompatImageView menuButton;
    public BadgeImageView projectBoxButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_base_toolbar);
        LinearLayout toolbarContainer = findViewById(R.id.toolbar_container);
        // Runs inside this onCreate, before any code a subclass places after its super.onCreate
        // call. The center view therefore cannot rely on fields that such code sets.
        View customView = createCenterView(inflater, toolbarContainer);
        toolbarContainer.addView(customView);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.base_status_bar), 0);
        AppCompatImageView cancelButton = findViewById(R.id.base_cancel);
        cancelButton.setOnClickListener(this);
        toolbar = findViewById(R.id.base_toolbar);
        titleView = findViewById(R.id.tool_bar_title);
        menuButton = findViewById(R.id.base_menu);
        projectBoxButton = findViewById(R.id.toolbar_project_box);
        menuButton.setOnClickListener(this);
        projectBoxButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (R.id.base_cancel == v.getId()) {
            onCancelClick();
        } else if (R.id.base_menu == v.getId()) {
            showPopupMenu(menuButton, false, false);
        } else if (R.id.pop_login == v.getId() && popupWindow != null) {
            popupWindow.dismiss();
            logout();
        } else if (R.id.pop_feedback == v.getId() && popupWindow != null) {
            popupWindow.dismiss();
            showFeedbackDialog();
        }
    }

    public void onCancelClick() {
        finish();
    }

    /**
     * Called once from onCreate. The returned view is added to the toolbar container, so it must
     * not already have a parent.
     */
    public abstract View createCenterView(final LayoutInflater inflater, final ViewGroup parent);

}
