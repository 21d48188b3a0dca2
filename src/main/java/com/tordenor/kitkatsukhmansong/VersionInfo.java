/*
 * Reads the installed app's version name from its own package info.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionInfo {
    private VersionInfo() {
    }

    /** The versionName of the installed package, or "" when the package manager has none. */
    static String getVersionName(Context context) {
        try {
            // Flags of 0 ask only for the basic package info, which already carries versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
