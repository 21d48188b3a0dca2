/*
 * Starts SetRingtoneService with the extras a row's context menu sends, then waits on the host
 * loop for the first broadcast whose action carries the service's prefix, and checks that action.
 * A success must leave the system default for the sound type naming a media store row that is
 * flagged for that type. That row's file must sit in the shared Ringtones or Alarms folder and
 * have the same byte length as its source: an asset under Audio329891, or a file served by a
 * LoopbackServer on a free port. A STREAM item or an asset that does not exist must answer ERROR
 * and leave the default unset.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.util.List;
import loopback.LoopbackServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as the player screens start it from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and by every action it broadcasts; answer()
     * recognises the service's reply by it.
     */
    private static final String P = "com.tordenor.kitkatsukhmansong.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Host.runUntil is polled with a condition; set() relies on it to let the started service work
     * until a reply appears.
     */
    private final Host host = new Host();

    /** Starts the service for the item and returns the broadcast it answers with. */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio329891");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        app.startService(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only broadcasts from this index on count, so the first ERROR in
        // liveStreamOrMissingTrackIsAnError cannot be read again as the second call's reply.
        int before = sent.size();
        host.runUntil(() -> answer(sent, before) != null);
        return answer(sent, before);
    }

    /** The service's first broadcast from index on; another test's late broadcast is skipped. */
    private static String answer(List<Intent> sent, int from) {
        // Skips broadcasts without the prefix: with from = 1 and actions [P+ERROR, some system
        // action, P+RINGTONE_SET], index 1 is passed over and P+RINGTONE_SET is returned; null
        // means no reply yet.
        for (int i = from; i < sent.size(); i++)
            if (sent.get(i).getAction().startsWith(P))
                return sent.get(i).getAction();
        return null;
    }

    /** The default of the sound type: the media store row's file and its flag for that type. */
    private File defaultFile(int type, String flag) {
        // The default setting must name a media store row: column 0 is the file path and column 1
        // the IS_RINGTONE or IS_ALARM flag passed in, which must be 1.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            return new File(row.getString(0));
        }
    }

    @Test
    public void bundledAssetBecomesTheRingtone() {
        // An ASSET item names a file inside the asset folder given as AUDIO_FOLDER; its copy must
        // land directly in the shared Ringtones folder.
        assertEquals(P + "RINGTONE_SET",
                set(new AudioItem("bundled_track.wav", "Bundled track", null, TrackType.ASSET), RingtoneManager.TYPE_RINGTONE));
        File file = defaultFile(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES),
                file.getParentFile());
        // The source path is relative to the working directory, so the test has to run from the
        // project root.
        assertEquals(new File("src/main/assets/Audio329891/bundled_track.wav").length(), file.length());
    }

    @Test
    public void downloadedFileBecomesTheAlarm() throws Exception {
        // Port 0 takes any free port, so the URL is built from getPort(); the server is stopped
        // before the checks, which read only the saved copy.
        LoopbackServer server = new LoopbackServer(0, new File("stubs/loopback/audio"), true).start();
        try {
            String url = "http://localhost:" + server.getPort() + "/audio/remote_one.wav";
            assertEquals(P + "RINGTONE_SET",
                    set(new AudioItem(url, "Remote one", null, TrackType.FILE), RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop();
        }
        File file = defaultFile(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS),
                file.getParentFile());
        assertEquals(new File("stubs/loopback/audio/remote_one.wav").length(), file.length());
        // Setting the alarm must leave the ringtone default untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamOrMissingTrackIsAnError() {
        // Both calls target the notification sound: a STREAM item has no file to copy and
        // missing.wav is not among the assets, so each reply is ERROR.
        assertEquals(P + "ERROR", set(new AudioItem("http://localhost:8741/stream", "Live", null,
                TrackType.STREAM), RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(P + "ERROR", set(new AudioItem("missing.wav", "Missing", null,
                TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
