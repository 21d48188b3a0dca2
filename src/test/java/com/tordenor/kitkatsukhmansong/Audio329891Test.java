/*
 * Drives the Audio329891 player screen through the PlayerScreen base class. The tests cover
 * tapping rows, the play, pause, shuffle and repeat controls, sharing, and refreshing the
 * playlist. They also cover the track info dialogs for a stream, a remote file and an asset, and
 * setting ringtone, notification and alarm sounds. The base class supplies the screen, the host
 * that runs it until a condition holds, and the row, view, pick and idle helpers.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio329891 opened from the launcher and used as a user would. */
public class Audio329891Test extends PlayerScreen<Audio329891> {
    /**
     * The remote track's URL: the key under which its tags are faked, and the text that sharing
     * that row appends.
     */
    private static final String REMOTE = "http://localhost:8741/audio/remote_one.wav";

    public Audio329891Test() {
        super(Audio329891.class, R.string.Audio329891_activity_title, 5, 3000, 100);
    }

    @Test
    public void listShowsTheTracksAndNoTrack() {
        assertEquals("Chime", text(row(0), R.id.row_title));
        assertEquals("A short chime bundled with the app", text(row(0), R.id.row_description));
        assertEquals("Remote song", text(row(1), R.id.row_title));
        assertEquals("Loopback radio", text(row(2), R.id.row_title));
        // The playlist entry is replaced by the songs its M3U file lists.
        assertEquals("remote_two.wav", text(row(4), R.id.row_title));
        assertEquals("The songs of the server's playlist", text(row(4), R.id.row_description));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndTheControlsFollow() {
        assertRow1PlaysAndTheControlsFollow("Remote song", "Loopback radio", "Chime");
    }

    @Test
    public void pauseBlinksTheElapsedTimeAndResumeGoesOn() {
        row(0).performClick();
        // 1100 ms of play makes the elapsed time read 0:01.
        idle(1100);
        view(R.id.pause).performClick();
        idle(0);
        View elapsed = view(R.id.time_current);
        // While paused, the elapsed time blinks, switching visibility every 500 ms; it starts
        // hidden right after the pause.
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        assertEquals("0:01", text(R.id.time_current));

        view(R.id.play).performClick();
        // Play resumes from where it stopped, so one more second gives 0:02, and the time stays
        // visible from then on.
        idle(1000);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        assertEquals("0:02", text(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleTintAndStaySet() throws Exception {
        turnModesOn();

        // Reopening the screen shows that the modes were kept across a new instance.
        reopen();
        assertModesOnThenRepeatOff();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // After the menu turns shuffle off, tapping the indicator turns it back on and a toast
        // says so.
        view(R.id.indicator_shuffle).performClick();
        assertToast(R.string.audio_shuffle_is_on);
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        row(0).performClick();
        idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing from the menu while an asset plays gives only its title; sharing a remote track
        // from its row menu adds its URL.
        assertEquals("Listening to Chime", sharedText());

        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote song " + REMOTE, sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesIt() throws Exception {
        assertRefreshShowsANewFile();
        File saved = app.getFileStreamPath("Audio329891_playlist.json");
        // Rather than checking once, the test waits until the saved file exists and lists the
        // refreshed entry.
        host.runUntil(() -> saved.exists() && new String(readAll(saved)).contains("remote_three.wav"));
    }

    private static byte[] readAll(File file) {
        try {
            // A read failure gives an empty array, so the wait keeps polling instead of ending in
            // an exception.
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    @Test
    public void streamTrackInfoShowsTheServersStatus() throws Exception {
        View info = streamInfo("Loopback radio");
        assertEquals("The live stream of the loopback radio", text(info, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageShowsTheInfoWithoutStatus() throws Exception {
        serveAgain(false);
        // Row 2 is the live stream.
        View info = trackInfo(2);
        assertEquals("Loopback radio", text(info, R.id.title_text));
        assertGone(info, R.id.shoutcast_text);
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        // The stream is remembered, so its next info is shown without asking its server again.
        assertEquals("http://localhost:8741/stream", screen.lastBadHtml);
    }

    @Test
    public void fileAndAssetTrackInfoShowTheirTags() throws Exception {
        // The device's part: the tags in the remote file and in the bundled asset.
        tagRemoteAndAsset(REMOTE, "Bells");
        assertFileAndAssetTags("Remote song", "Chime", "Bells");
    }

    @Test
    public void rotatingKeepsTheTrackInfoOpen() throws Exception {
        // The artist is set for the remote URL before the dialog opens, so the info shown after
        // rotation must come from that file.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        View info = trackInfoAfterRotation(1);
        assertEquals("Remote song", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
    }

    /** Runs what the screen asked SetRingtoneService to do and waits for its answer. */
    private void setSound() {
        // The device's part: the media store gives the entered sound an id.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(1);
        // Waits until soundAnswers counts an answer; copy needs the insert id set above to get
        // back a usable uri.
        host.runUntil(() -> soundAnswers() > 0);
    }

    @Test
    public void ringtoneAsksForWhatItNeedsThenSetsTheDefault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starting without the right to change system settings makes the screen ask for that right
        // first.
        allowWriteSettings(false);
        pick(0, R.string.audio_context_menu_ringtone);

        // First the right to change system settings, on the system's settings page.
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Intent settings = openWriteSettings();
        allowWriteSettings(true);
        // Coming back from the settings page with the right granted lets the screen move on to
        // storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then storage, through the permission request.
        grantStorage();
        setSound();
        // A default ringtone uri proves the whole chain ran: the copy, the media store entry, then
        // setActualDefaultRingtoneUri.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void soundsAreSetAtOnceOnceAllowedButNeverFromALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

        pick(1, R.string.audio_context_menu_alarm_sound);
        setSound();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Only the alarm default is set, and the notification default stays empty, which shows
        // that the picked menu entry decides which default is written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
