/*
 * Runnable that closes progress dialog 3 and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

final class Audio329949_ShowErrorToast implements Runnable {
    /**
     * Fixed at construction; the toast uses it as context.
     */
    final Audio329949 activity;

    Audio329949_ShowErrorToast(Audio329949 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
