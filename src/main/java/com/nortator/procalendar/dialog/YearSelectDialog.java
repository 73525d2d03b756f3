/*
 * Lets the user pick a year from 2000 to 2059 in a bottom sheet, with the starting year and the
 * listener set by the caller before showing it. On confirm, onPerformItem gets the picked year
 * string, then closeWithResult sends -20000 to the same object. Cancel sends only -10000.
 */
package com.nortator.procalendar.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseDialogLarge;
import com.nortator.baselib.listener.DialogResultListener;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.NumberPickerView;

public class YearSelectDialog extends BaseDialogLarge implements View.OnClickListener {

    private NumberPickerView yearPicker;
    private int selectedYear;

    private String[] years;

    private PerformItemListener<String> listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_year_selector, container, false);

        view.findViewById(R.id.dialog_left).setOnClickListener(this);
        view.findViewById(R.id.dialog_right).setOnClickListener(this);
        yearPicker = view.findViewById(R.id.dialog_bottom);

        // There are 60 entries and index i shows 2000 + i, so the picker index and the year always
        // differ by 2000.
        years = new String[60];
        for (int i = 0; i < years.length; i++) {
            years[i] = "" + (2000 + i);
        }

        yearPicker.setDisplayedValues(years);
        // setSelectedYear has to be called before the view is created, and 2024 maps to index 24,
        // so the year must lie in 2000..2059 to match a listed entry.
        yearPicker.setValue(selectedYear - 2000);

        return view;
    }

    public void setSelectedYear(int selectedYear) {
        this.selectedYear = selectedYear;
    }

    @Override
    public void onClick(View v) {
        if (R.id.dialog_left == v.getId()) {
            closeWithResult(-10000);
        } else if (R.id.dialog_right == v.getId()) {
            if (listener != null) {
                // The year is delivered before the result code, so the listener gets the value
                // first.
                listener.onPerformItem(-20000, years[yearPicker.getValue()]);
            }
            closeWithResult(-20000);
        }
    }

    /**
     * listener must also implement DialogResultListener, or the cast throws ClassCastException. It then
     * receives both the year and the result code.
     */
    public void setOnYearSelectedListener(PerformItemListener<String> listener) {
        this.listener = listener;
        this.setListener((DialogResultListener) listener);
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public int getAnimationStyle() {
        return R.style.DialogAnim_Bottom;
    }
}
