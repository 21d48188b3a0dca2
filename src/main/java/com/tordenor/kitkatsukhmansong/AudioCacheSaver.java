/*
 * IntentService counterpart of AudioCacheLoader. It takes the map as a Parcelable extra, writes
 * its toJson text as UTF-8, and broadcasts the outcome together with the file name, so that a
 * sender can match the reply to its request.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map to the app's private file named by FILENAME and reports SAVED or ERROR
 * with that FILENAME as an in-app broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.tordenor.kitkatsukhmansong.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        // Stays SAVED unless writing or JSON conversion throws one of the caught exceptions.
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.tordenor.kitkatsukhmansong.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
