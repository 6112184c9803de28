package com.mivira.musik80s90s;

import android.content.Context;

/**
 * What the layout needs to know of the screen.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /** A phone is a screen whose smallest width is below 600dp. */
    static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /** The display's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
