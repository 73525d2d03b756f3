/*
 * Callback for a tap on a pager, given the view and the page index.
 */
package com.nortator.baselib.transformPager;

import android.view.View;

public interface OnPageTapListener {

    void onPageTap(View v, int position);

}
