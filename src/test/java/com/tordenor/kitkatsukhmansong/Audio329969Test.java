/*
 * Drives the Audio329969 screen like a user: a five-row list with descriptions and an M3U entry
 * expanded into its songs. After an action it idles the main looper for a set time before
 * checking. It covers playback, a blinking elapsed-time label while paused, options-menu modes,
 * sharing and refresh, setting sounds after a storage grant, and track info for the stream, the
 * file and the asset, including after rotation. It uses the activity shadow's clickMenuItem for
 * the options menu, and several shared checks are passed this screen's titles.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio329969 opened from the launcher and used as a user would. */
public class Audio329969Test extends PlayerScreen<Audio329969> {
    private static final String REMOTE = "http://localhost:8741/audio/remote_two.wav";

    public Audio329969Test() {
        // The 5 and 3000 agree with the five rows listed and the 3000 ms track length.
        super(Audio329969.class, R.string.Audio329969_activity_title, 5, 3000, 100);
    }

    @Test
    public void listShowsTheTracksAndATapPlaysWithTheControlsFollowing() {
        assertEquals("Drone", text(row(0), R.id.row_title));
        assertEquals("A short drone bundled with the app", text(row(0), R.id.row_description));
        assertEquals("Evening song", text(row(1), R.id.row_title));
        assertEquals("Loopback radio", text(row(2), R.id.row_title));
        // The playlist entry is replaced by the songs its M3U file lists.
        assertEquals("remote_one.wav", text(row(3), R.id.row_title));
        assertEquals("remote_two.wav", text(row(4), R.id.row_title));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // The titles passed are those of row 1, row 2 and row 0, in that order.
        assertRow1PlaysAndTheControlsFollow("Evening song", "Loopback radio", "Drone");
    }

    @Test
    public void pauseBlinksTheElapsedTimeAndPlayingKeepsItSteady() throws Exception {
        row(0).performClick();
        idle(1100);
        View elapsed = view(R.id.time_current);
        // While playing, the elapsed label is still visible half a second later.
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        // Pausing hides the label at once, and it shows again after 500 ms. The time stays frozen
        // at "0:01".
        view(R.id.pause).performClick();
        idle(0);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        assertEquals("0:01", text(R.id.time_current));

        // Opened again while paused, the screen blinks at once.
        reopen();
        elapsed = view(R.id.time_current);
        // Two samples 500 ms apart differ, so the reopened paused screen is already blinking.
        idle(0);
        int first = elapsed.getVisibility();
        idle(500);
        assertNotEquals(first, elapsed.getVisibility());

        // One second after play, the label reads "0:02" and stays visible half a second later.
        view(R.id.play).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        assertEquals("0:02", text(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void optionsMenuModesShareGotoAndRefresh() throws Exception {
        row(2).performClick();
        idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing the stream row appends its stream URL after the title.
        assertEquals("Listening to Loopback radio http://localhost:8741/stream", sharedText());

        turnModesOn();

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertToast(R.string.no_current_track);

        reopen();
        assertModesOnThenRepeatOff();
        // Turning shuffle off from the menu drops the indicator's tint away from the play button's
        // tint.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_shuffle));

        assertRefreshShowsANewFile();
    }

    @Test
    public void contextMenuSetsSoundsAndShares() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's part: the media store gives each entered sound an id.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(1);
        pick(0, R.string.audio_context_menu_ringtone);
        // A new user is asked for storage first.
        grantStorage();
        // The host waits for each answer in turn by its count, before the next pick is made.
        host.runUntil(() -> soundAnswers() == 1);
        pick(1, R.string.audio_context_menu_notification_sound);
        host.runUntil(() -> soundAnswers() == 2);
        pick(0, R.string.audio_context_menu_alarm_sound);
        host.runUntil(() -> soundAnswers() == 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        pick(2, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused as an alarm with a toast.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening song " + REMOTE, sharedText());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTagsOfFileAndAsset() throws Exception {
        // The device's part: the tags in the remote file and in the bundled asset.
        tagRemoteAndAsset(REMOTE, "Ragas");

        View info = streamInfo("Loopback radio");
        assertEquals("The live stream of the loopback radio", text(info, R.id.description_text));
        // Robolectric prepares a managed dialog only when it first creates it; the file and asset
        // answers fill the open dialog themselves.
        ShadowDialog.getLatestDialog().dismiss();
        // After the stream dialog is dismissed, the shared check reads the tags of row 1 and of
        // row 0's asset.
        assertFileAndAssetTags("Evening song", "Drone", "Ragas");
    }

    @Test
    public void rotatingKeepsTheTrackInfoOpen() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        View info = trackInfoAfterRotation(1);
        assertEquals("Evening song", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
    }
}
