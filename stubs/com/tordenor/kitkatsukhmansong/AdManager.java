// Ad stand-in: no ad network is reached and no ad is shown; the calls only keep the app's code running.
package com.tordenor.kitkatsukhmansong;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void initialize(Context context) {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
