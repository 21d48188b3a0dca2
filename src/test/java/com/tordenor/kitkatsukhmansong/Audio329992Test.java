/*
 * Drives the Audio329992 screen like a user, with five rows and a 4000 ms track. tap idles once
 * with 0 and then for 200 ms, so the player has started before checks. The tests cover playback,
 * seeking while paused, shuffle and repeat that persist across a reopen, sharing before and after
 * playback, refresh, and track info with and without a status page. Where a stream has no status
 * page, the screen records its URL in lastBadHtml and later starts no infoTask for it. Setting
 * sounds needs a single storage grant, and a stream is refused as an alarm.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import java.net.InetAddress;
import java.net.ServerSocket;
import loopback.LoopbackServer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio329992 opened from the launcher and used as a user would. */
public class Audio329992Test extends PlayerScreen<Audio329992> {
    private static final String REMOTE = "http://localhost:8741/audio/remote_two.wav";
    /**
     * Row 2's stream URL; it is expected in the share text and in lastBadHtml.
     */
    private static final String STREAM = "http://localhost:8741/stream";

    public Audio329992Test() {
        // The 5 and 4000 agree with the row count and the 4000 ms seek-bar maximum asserted below.
        super(Audio329992.class, R.string.Audio329992_activity_title, 5, 4000, 100);
    }

    /** A tap on a row or button, then the time the player takes to start. */
    private void tap(View view) {
        view.performClick();
        // idle(0) runs what the click queued before the 200 ms wait begins.
        idle(0);
        idle(200);
    }

    @Test
    public void listShowsTheTracksAndATapPlaysWithTheControlsFollowing() {
        assertEquals("Tone", text(row(0), R.id.row_title));
        assertEquals("New song", text(row(1), R.id.row_title));
        assertEquals("Loopback radio", text(row(2), R.id.row_title));
        // The playlist entry is replaced by the songs its M3U file lists.
        assertEquals("remote_one.wav", text(row(3), R.id.row_title));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        tap(row(1));
        assertEquals("New song", text(R.id.track_title));
        // The 4000 ms length is shown as "0:04".
        assertEquals("0:04", text(R.id.time_total));
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(4000, seekBar.getMax());
        idle(1200);
        assertEquals("0:01", text(R.id.time_current));

        // While paused, the time stays at "0:01" even after a further second.
        tap(view(R.id.pause));
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:01", text(R.id.time_current));
        // Seeking while paused moves the service to exactly 2500, shown as "0:02".
        seek(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());
        // Playing resumes from 2500; 200 ms from tap plus 1000 ms gives 3700, shown as "0:03".
        tap(view(R.id.play));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        idle(1000);
        assertEquals("0:03", text(R.id.time_current));

        tap(view(R.id.next));
        assertEquals("Loopback radio", text(R.id.track_title));
        // The first prev is not waited on. Together with the next tap, it steps from row 2 back to
        // row 0.
        view(R.id.prev).performClick();
        tap(view(R.id.prev));
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToggleTintAndStaySet() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        view(R.id.indicator_repeat).performClick();
        assertToast(R.string.repeating_current_song);
        // From off, a repeat tap selects repeat one, shown by the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));

        reopen();
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        view(R.id.indicator_shuffle).performClick();
        assertToast(R.string.audio_shuffle_is_off);
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        // From repeat one, a tap selects repeat all.
        view(R.id.indicator_repeat).performClick();
        assertToast(R.string.repeating_all_songs);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_repeat));
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
        // Before anything plays, the list's current track is shared.
        shadowOf(screen).clickMenuItem(R.id.share);
        // Row 0, the bundled tone, is shared by title only.
        assertEquals("Listening to Tone", sharedText());

        tap(row(1));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to New song " + REMOTE, sharedText());

        pick(2, R.string.audio_context_menu_share);
        // The context-menu share of the stream row includes STREAM.
        assertEquals("Listening to Loopback radio " + STREAM, sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        assertRefreshShowsANewFile();
    }

    @Test
    public void streamTrackInfoShowsTheServersStatus() throws Exception {
        streamInfo("Loopback radio");
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        serveAgain(false);
        View info = trackInfo(2);
        assertEquals("Loopback radio", text(info, R.id.title_text));
        assertGone(info, R.id.shoutcast_text);
        assertEquals("The live stream of the loopback radio", text(info, R.id.description_text));
        // lastBadHtml holds the URL of the stream whose status page was unusable.
        assertEquals(STREAM, screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();

        // Its info now shows at once: a server that never answers is not asked.
        server.stop();
        // The server is left stopped and the field is cleared, because the test binds the port
        // itself.
        server = null;
        // The socket accepts but never answers, so any request from the screen would stall.
        try (ServerSocket silent = new ServerSocket(LoopbackServer.PORT, 50, InetAddress.getLoopbackAddress())) {
            pick(2, R.string.audio_context_menu_track_info);
            // No info task was started, and the dialog already shows the title without the host
            // being run.
            assertNull(screen.infoTask);
            assertEquals("Loopback radio", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        }
    }

    @Test
    public void fileAndAssetTrackInfoShowTheirTags() throws Exception {
        // The device's part: the tags in the remote file and in the bundled asset.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        tagAsset(MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        View info = trackInfo(1);
        assertEquals("New song", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        // The year tag is on the asset only, so the remote file has no year line and the asset has
        // no artist line.
        assertGone(info, R.id.year_text);
        ShadowDialog.getLatestDialog().dismiss();

        info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertGone(info, R.id.artist_text);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        // The device's part: its storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first time, the app asks for the storage; the user allows it.
        pick(1, R.string.audio_context_menu_alarm_sound);
        grantStorage();
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        // After the first grant, later picks set their sound without asking again; row 3 is
        // remote_one.wav.
        pick(0, R.string.audio_context_menu_ringtone);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        pick(3, R.string.audio_context_menu_notification_sound);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        pick(2, R.string.audio_context_menu_alarm_sound);
        // The stream row is refused as an alarm with a toast.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingKeepsTheTrackInfoOpen() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "New Album");
        View info = trackInfoAfterRotation(1);
        assertEquals("New song", text(info, R.id.title_text));
        assertEquals("New Album", text(info, R.id.album_text));
    }
}
