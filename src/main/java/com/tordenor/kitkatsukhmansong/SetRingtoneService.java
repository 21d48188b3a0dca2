/*
 * Each request runs alone on the IntentService worker thread. onHandleIntent reads the extras and
 * hands the item to copy. copy returns the media store uri of the written copy, and that uri
 * becomes the system default for the requested type. Exactly one broadcast reports the outcome
 * whatever happened, so a screen waiting for the answer always hears back.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset, a local file, or a download of its URL) to the shared Ringtones, Notifications or Alarms
 * folder, registers the copy with the media store as that kind of sound, and sets it as the
 * default. It answers with RINGTONE_SET, or ERROR when the track is a live stream or any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The folder is used only for asset tracks, as the parent of the asset path; the type
        // falls back to TYPE_RINGTONE when the extra is absent.
        AudioItem item = intent.getParcelableExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // Starting with ERROR means every path that stops before the default is set reports
        // failure, including a null item.
        String result = "com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR";
        try {
            // A live stream has no end, so there is nothing to copy.
            if (item != null && !item.type.isLiveStream()) {
                Uri uri = copy(item, folder, type);
                // Writing the default changes a system setting, which needs the right to modify
                // system settings; without it the call throws a SecurityException, which the catch
                // below takes.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Reported below as ERROR.
        }

        Intent broadcast = new Intent(result);
        // A receiver's filter must list CATEGORY_DEFAULT as well as the action, since every
        // category of a broadcast has to appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the shared folder of its sound type and enters the copy into the media
     * store, flagged as that kind of sound. Returns the copy's media store uri.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, such as TYPE_ALL, lands in the Ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the track's own file name; for example, an item uri ending in chime.ogg
        // gives chime.ogg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // An unknown or missing extension gives a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Assets are opened as folder/uri inside the app package, remote tracks are downloaded,
        // and anything else is read as a local file path.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : item.hasShareableUri() ? new URL(item.uri).openStream()
                : new FileInputStream(Uri.parse(item.uri).getPath());
        try {
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file, and the copy is written through it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before scoped storage the file is written directly; an existing folder is kept,
                // and an earlier copy with the same name is overwritten.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // DATA points the media store entry at the file's path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                // The nested finally blocks close out before in and release both streams even when
                // reading or writing fails.
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }
}
