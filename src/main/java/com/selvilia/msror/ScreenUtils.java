/*
 * Two size helpers that read the current resources: one compares smallestScreenWidthDp with 600,
 * the other converts 600dp to pixels.
 */
package com.selvilia.msror;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /** A tablet is a screen whose shorter side is 600dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The width, in pixels, that a grid's default columns are meant to take together: 600dp. */
    static int getPreferredWidth(Context context) {
        // density is pixels per dp, so at a density of 2.0 this gives 1200 pixels; rounding gives
        // the nearest whole pixel.
        return Math.round(600 * context.getResources().getDisplayMetrics().density);
    }
}
