package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        AudioItem item = intent.getParcelableExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String result = "com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR";
        try {
            // A live stream has no end, so there is nothing to copy.
            if (item != null && !item.type.isLiveStream()) {
                File file = copy(item, folder, type);
                Uri uri = register(item, file, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            // Reported below as ERROR.
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** Copies the track into the shared folder of its sound type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : item.hasShareableUri() ? new URL(item.uri).openStream()
                : new FileInputStream(Uri.parse(item.uri).getPath());
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Enters the copy into the media store with the flag of its sound type; null on failure. */
    private Uri register(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // An earlier copy of the same file is replaced, not listed twice.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(table, values);
    }
}
