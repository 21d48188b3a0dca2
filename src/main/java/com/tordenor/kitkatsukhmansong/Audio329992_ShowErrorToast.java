/*
 * Runnable bound to one Audio329992 that reports a failed look-up with a long toast and opens no
 * info dialog.
 */
package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

final class Audio329992_ShowErrorToast implements Runnable {
    Audio329992_ShowErrorToast(Audio329992 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio329992 owner;
}
