/*
 * Hands out TypefaceSpans for the sans-serif-medium family through one lazily created shared
 * instance that holds no state.
 */
package com.nortator.procalendar.util;

import android.content.Context;
import android.text.style.TypefaceSpan;

/**
 * 提供中等粗细字体的文字样式
 */
public class TypefaceManager {
    private static final String MEDIUM_FAMILY = "sans-serif-medium";
    private static TypefaceManager instance;

    /**
     * Synchronized on the class so concurrent first calls still create just one instance.
     */
    public static synchronized TypefaceManager getInstance(Context context) {
        if (instance == null) {
            instance = new TypefaceManager();
        }
        return instance;
    }

    /**
     * 每次返回新的样式对象，同一段文字的多处可以各自设置
     */
    public TypefaceSpan createMediumFont() {
        return new TypefaceSpan(MEDIUM_FAMILY);
    }
}
