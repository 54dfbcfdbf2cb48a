/*
 * Static helpers that read the adaptive-columns preference and the display's shorter side in
 * pixels.
 */
package com.Quatatix.DJAlokSongFF577;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Screen settings and sizes.
 */
public final class ScreenUtils {
    /**
     * @return the adaptive-columns setting.
     */
    public static boolean useAdaptiveColumns(Context context) {
        // Defaults to false when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adaptive_columns), false);
    }

    /**
     * @return the display's portrait width in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller dimension stays the same in either orientation, e.g. 1080x1920 and 1920x1080
        // both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
