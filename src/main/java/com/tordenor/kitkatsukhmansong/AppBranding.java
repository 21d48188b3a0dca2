/*
 * Resolves the app's display name, using the label's string id when there is one and the
 * PackageManager's label otherwise.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;

/** The app's name, for texts that fall back on it. */
final class AppBranding {
    private AppBranding() {
    }

    /** The string id of the app's label (0 when the label is not a resource). */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int id) {
        // loadLabel returns a CharSequence, hence String.valueOf.
        return id != 0 ? context.getString(id)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
