/*
 * Reads two facts from the context's current resources: whether the orientation is landscape, and
 * the display width in pixels.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isLandscape(Context context) {
        // Only ORIENTATION_LANDSCAPE counts, so a portrait or undefined orientation gives false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The display width in pixels. */
    static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
