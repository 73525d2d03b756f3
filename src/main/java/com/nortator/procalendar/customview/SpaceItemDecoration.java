/*
 * Adds a gap before each item of a linear RecyclerView, measured along the list's axis. It can
 * also add gaps at both outer edges and can leave a leading run of items untouched. All settings
 * are fixed in the constructor and are only read afterwards.
 */
package com.nortator.procalendar.customview;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 线性列表的项间距（像素）
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int space;
    private final boolean includeEdge;
    private final int skipCount;

    /**
     * @param orientation LinearLayoutManager.HORIZONTAL (0) 或 VERTICAL (1)
     * @param space       相邻两项之间的距离
     * @param includeEdge 第一项之前和最后一项之后也留出 space
     * @param skipCount   开头不加间距的项数（如头部）
     */
    public SpaceItemDecoration(int orientation, int space, boolean includeEdge, int skipCount) {
        this.orientation = orientation;
        this.space = space;
        this.includeEdge = includeEdge;
        this.skipCount = skipCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Skipped items get no offset. getChildAdapterPosition returns -1 for a view with no
        // adapter position, and that is also below any skipCount of zero or more.
        if (position < skipCount) return;
        // Every item after the first decorated one gets space before it; the first decorated one
        // gets it only with includeEdge. With skipCount 1, space 8 and no edge, position 1 gets 0
        // and position 2 gets 8.
        int before = position > skipCount || includeEdge ? space : 0;
        // Only the last item gets a trailing gap, and only with includeEdge. The count comes from
        // state, so it follows the adapter's current item count.
        int after = includeEdge && position == state.getItemCount() - 1 ? space : 0;
        // Any orientation value other than HORIZONTAL is laid out as vertical.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
