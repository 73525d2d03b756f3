/*
 * A NumberPicker that shows a list of labels and keeps its value as the selected index. The wheel
 * does not wrap, and its inner fields cannot take focus.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * 滚动选择器：显示给定的文字列表，value 是所选项的下标（0 起）
 */
public class NumberPickerView extends NumberPicker {

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blocks focus on the inner edit field, so tapping the picker does not open a keyboard.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * 换成新的文字列表，可选范围随之变为 0 到 values.length - 1
     */
    @Override
    public void setDisplayedValues(String[] values) {
        // The old labels are cleared before the range changes, so no step pairs the previous
        // labels with the new range. The new labels are set once the range fits them.
        super.setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(values.length - 1);
        super.setDisplayedValues(values);
        setWrapSelectorWheel(false);
    }
}
