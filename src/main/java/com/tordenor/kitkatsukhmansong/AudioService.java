package com.tordenor.kitkatsukhmansong;

import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder so that Playlist.playerState compiles; issue 5 replaces this file with the real
 * playback service.
 */
public class AudioService extends android.app.Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
