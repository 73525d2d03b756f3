// Stand-in for com.umeng.socialize.media.UMImage (Umeng share): an image to share; nothing is sent anywhere.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Arguments are dropped; Umeng's UMImage keeps them.
 */
public class UMImage {

    public UMImage(Context context, Bitmap bitmap) {
    }

    public UMImage(Context context, File file) {
    }

    public UMImage(Context context, int resId) {
    }

    public UMImage(Context context, String url) {
    }
}
