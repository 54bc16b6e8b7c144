package com.app.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for laying out ads.
 */
public final class ScreenUtil {

    private ScreenUtil() { }

    /** The screen's width and height in pixels. */
    public static int[] getScreenSize(Context context) {
        // Index 0 is the width and index 1 the height, as the resources report them now.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
