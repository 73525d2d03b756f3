/*
 * Callback that receives the previous and the new index when a selected value changes.
 */
package com.nortator.baselib.listener;

public interface OnValueChangeListener {

    void onValueChange(int oldIndex, int newIndex);

}
