package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

final class Audio329992$19 implements Runnable {
    Audio329992$19(Audio329992 paramAudio329992) {
        owner = paramAudio329992;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio329992 owner;
}
