package com.prinemex.mhlaba;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The size of the screen.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A screen at least 600dp across its shorter side, such as a tablet's.
     */
    static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width of the screen in pixels as it is held upright: its shorter side, so the same in
     * either orientation. A grid that is wider in landscape then gets more columns of that width.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
