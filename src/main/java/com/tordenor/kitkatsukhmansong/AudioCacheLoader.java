/*
 * IntentService that handles each request on its worker thread. It reads the whole named file into
 * memory and parses it with AudioCacheMap.fromJson, which is the reverse of what AudioCacheSaver
 * writes. It then broadcasts the outcome, attaching the map only when loading succeeded.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the map from the app's private file named by FILENAME and reports it in LOADED, or ERROR,
 * with that FILENAME as an in-app broadcast. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.tordenor.kitkatsukhmansong.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map;
        // try-with-resources closes the stream on every path, including when parsing throws.
        try (InputStream in = openFileInput(filename)) {
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the file, so the loop copies the whole file in
            // chunks of up to 8192 bytes.
            while ((count = in.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
            map = AudioCacheMap.fromJson(new String(data.toByteArray(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first;
            // otherwise a first run with no file would report ERROR.
            map = new AudioCacheMap();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // A read failure, malformed JSON or an unknown state name (CacheState.valueOf throws
            // IllegalArgumentException) leaves map null, which selects ERROR.
            map = null;
        }
        final Intent broadcast = new Intent("com.tordenor.kitkatsukhmansong.AudioCacheLoader.broadcast."
                + (map != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        if (map != null) {
            // An ERROR broadcast carries only the file name.
            broadcast.putExtra(EXTRA + "AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }
}
