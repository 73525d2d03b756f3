/*
 * A horizontal row of up to MAX_COUNT circular avatars that overlap one another. setAvatars adds
 * CircleImage children only until there are enough and never removes any. Existing children are
 * reused on later calls: the first count get images and the rest are set to GONE.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 一排相互叠压的圆形头像，最多显示 MAX_COUNT 个
 */
public class AvatarListView extends LinearLayout {
    private static final int MAX_COUNT = 5;
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).build();
    /**
     * The size is 22dp and the overlap is 6dp, both converted to pixels once in the constructor.
     */
    private final int avatarSize;
    private final int overlap;

    public AvatarListView(Context context) {
        this(context, null);
    }

    public AvatarListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        avatarSize = (int) (22 * density);
        overlap = (int) (6 * density);
    }

    public void setAvatars(List<String> urls) {
        // A null list gives 0, which hides every child. Seven URLs give 5.
        int count = urls == null ? 0 : Math.min(urls.size(), MAX_COUNT);
        while (getChildCount() < count) {
            CircleImage avatar = new CircleImage(getContext());
            avatar.setBorderColor(Color.WHITE);
            avatar.setBorderWidth((int) getResources().getDisplayMetrics().density);
            LayoutParams params = new LayoutParams(avatarSize, avatarSize);
            // Only the very first child gets no margin. Every later child gets a negative left
            // margin and slides 6dp under its neighbour.
            params.leftMargin = getChildCount() == 0 ? 0 : -overlap;
            addView(avatar, params);
        }
        for (int i = 0; i < getChildCount(); i++) {
            CircleImage avatar = (CircleImage) getChildAt(i);
            if (i < count) {
                avatar.setVisibility(View.VISIBLE);
                // OPTIONS clears the view before loading, so a reused avatar does not show the
                // previous image while the new one arrives.
                ImageLoader.getInstance().displayImage(urls.get(i), avatar, OPTIONS);
            } else {
                avatar.setVisibility(View.GONE);
            }
        }
    }
}
