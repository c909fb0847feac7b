/*
 * Static helpers that read the screen's size class and pixel width from a Context's resources; the
 * private constructor keeps the class from being instantiated.
 */
package com.telroto.serpientes;

import android.content.Context;
import android.content.res.Configuration;

/** What the layouts need to know of the screen. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Large as Android's configuration reports the screen: screen layout size large or more. */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, because screenLayout also packs other layout flags
        // into the same int.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
