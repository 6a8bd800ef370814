/*
 * Static helpers that read the screen's size from a Context's resources.
 */
package com.quamebex;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

    /**
     * True when the screen's size class is large or extra large.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout; the size constants rise from small to
        // extra large, so comparing with LARGE covers both large and extra large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels, in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
