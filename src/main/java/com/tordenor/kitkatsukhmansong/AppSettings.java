/*
 * Stores one boolean, the tracking switch, in a private preferences file that static helpers read
 * and write.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The analytics opt-out, kept in the app's preferences so it lasts across restarts. Tracking is on
 * until the user turns it off.
 */
public final class AppSettings {
    /**
     * Renaming the file or key makes earlier saved choices unreadable, so tracking falls back to
     * on.
     */
    private static final String PREFS = "AppSettings";
    private static final String TRACKING_ENABLED = "TrackingEnabled";

    private AppSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void disableTracking() {
        // apply() updates the in-memory value at once and writes to disk later, so
        // isTrackingEnabled sees the change immediately.
        prefs(AndromoApplication.getAppContext()).edit().putBoolean(TRACKING_ENABLED, false).apply();
    }

    static void enableTracking(Context context) {
        prefs(context).edit().putBoolean(TRACKING_ENABLED, true).apply();
    }

    static boolean isTrackingEnabled() {
        return prefs(AndromoApplication.getAppContext()).getBoolean(TRACKING_ENABLED, true);
    }
}
