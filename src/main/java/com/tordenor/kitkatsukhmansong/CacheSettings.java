/*
 * Each check reads the preference file or the system service again on every call, so a changed
 * setting or network counts at once; this class keeps no copy of either.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The audio cache's policy, read from any thread with the application context: whether the cache
 * folder can be used, whether the cache is kept (a preference, on until turned off), and whether
 * queued tracks may be downloaded now (a preference, on until turned off, and a connected network).
 */
public final class CacheSettings {
    private static final String PREFS = "CacheSettings";
    private static final String CACHE_ENABLED = "CacheEnabled";
    private static final String AUTO_DOWNLOAD_ENABLED = "AutoDownloadEnabled";

    private CacheSettings() {
    }

    /**
     * Looked up on each call; the missing-key default of true in the getters means both features
     * are on until the user turns one off.
     */
    private static SharedPreferences prefs() {
        return AndromoApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when the external files directory, which holds the cache folder, is mounted. */
    static boolean isStorageAvailable() {
        return AndromoApplication.getAppContext().getExternalFilesDir(null) != null;
    }

    static boolean isCacheEnabled() {
        return prefs().getBoolean(CACHE_ENABLED, true);
    }

    static boolean isAutoDownloadEnabled() {
        final ConnectivityManager connectivity = (ConnectivityManager)
                AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as not allowed;
        // for example, the preference unset with a connected network gives true.
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        return prefs().getBoolean(AUTO_DOWNLOAD_ENABLED, true) && network != null && network.isConnected();
    }
}
