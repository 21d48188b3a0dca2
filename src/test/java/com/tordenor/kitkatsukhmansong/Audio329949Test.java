/*
 * Drives the Audio329949 screen like a user, with five rows; its playlist entry is replaced by the
 * songs its M3U file lists. After a click it idles the main looper for a set time, usually 100 ms,
 * instead of running the host. The toolbar menu is prepared again before each use, so its checked
 * items reflect the current modes. The tests cover the playback controls, shuffle and repeat that
 * stay set across a reopen, sharing, refresh, track info from the stream's status page or from
 * file tags, rotation, and setting sounds. Setting a sound first needs the right to write system
 * settings and then storage.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toolbar;
import java.net.URL;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio329949 opened from the launcher and used as a user would. */
public class Audio329949Test extends PlayerScreen<Audio329949> {
    /**
     * Row 1's URL. Its tags are registered under this plain string key.
     */
    private static final String REMOTE = "http://localhost:8741/audio/remote_two.wav";

    public Audio329949Test() {
        // The 5 and 3000 agree with the five rows counted after recreate and the 3000 ms seek-bar
        // maximum.
        super(Audio329949.class, R.string.Audio329949_activity_title, 5, 3000, 100);
    }

    /** A tap on a control, then 0.1 s for the service to answer. */
    private void tap(int id) {
        view(id).performClick();
        idle(100);
    }

    /** The toolbar's menu, as the screen prepares it when it opens. */
    private Menu menu() {
        // Invalidating and then idling with 0 lets the menu be prepared again before its items are
        // read, so checked states are current.
        screen.invalidateOptionsMenu();
        idle(0);
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    @Test
    public void theListPlaysAndTheControlsFollow() {
        assertEquals("Evening Bells", text(row(0), R.id.row_title));
        assertEquals("Kirtan Radio", text(row(2), R.id.row_title));
        // The playlist entry is replaced by the songs its M3U file lists.
        assertEquals("remote_one.wav", text(row(3), R.id.row_title));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        row(0).performClick();
        idle(100);
        AudioService service = host.service(AudioService.class);
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals("Evening Bells", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, seekBar.getMax());
        // 1100 ms gives one second of playback on top of the 100 ms answer time, so the label
        // reads "0:01".
        idle(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        tap(R.id.pause);
        // The check is made inside music_controls, and the play button must be showing while
        // paused.
        assertTrue(service.isPaused() && shows(view(R.id.music_controls), R.id.play));
        tap(R.id.play);
        assertTrue(service.isPlaying() && shows(view(R.id.music_controls), R.id.pause));
        // Seeking to 2500 ms shows "0:02", because the label keeps only whole seconds, while the
        // service position is exactly 2500.
        seek(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, service.getCurrentPosition());

        // Next from row 0 plays row 1, and prev goes back to row 0.
        tap(R.id.next);
        assertEquals("Village Song", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Evening Bells", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToastTintAndStaySet() throws Exception {
        // The titles are recorded before shuffle is turned on, so the row order can be checked
        // against them afterwards.
        String[] titles = new String[5];
        for (int i = 0; i < 5; i++) titles[i] = text(row(i), R.id.row_title);
        tap(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        // An active indicator has the same tint as the play button.
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        // The rows keep their order, and each plays its own track.
        for (int i = 4; i >= 0; i--) {
            row(i).performClick();
            idle(100);
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(titles[i], text(R.id.track_title));
        }
        // From off, a repeat tap repeats the current song; the menu then sets repeat all.
        tap(R.id.indicator_repeat);
        assertToast(R.string.repeating_current_song);
        menu().performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));

        reopen();
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // From repeat all, a tap turns repeat off.
        tap(R.id.indicator_repeat);
        assertToast(R.string.repeat_is_off);
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        row(1).performClick();
        idle(100);
        menu().performIdentifierAction(R.id.share, 0);
        // Sharing a remote row adds its URL after the title.
        assertEquals("Listening to Village Song " + REMOTE, sharedText());
        pick(0, R.string.audio_context_menu_share);
        // The bundled row 0 is shared by title only, with no URL.
        assertEquals("Listening to Evening Bells", sharedText());
        menu().performIdentifierAction(R.id.goto_current_track, 0);
        assertToast(R.string.no_current_track);
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        addRemoteThree();
        Menu menu = menu();
        // While the refresh runs, the menu item has an action view; the host runs until the list
        // holds six rows.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.runUntil(() -> list().getChildCount() == 6);
        // The added remote_three.wav appears at row 4, and the item's action view is cleared once
        // the list is filled.
        assertEquals("remote_three.wav", text(row(4), R.id.row_title));
        assertEquals(null, menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void streamTrackInfoShowsTheServersStatus() throws Exception {
        View info = streamInfo("Kirtan Radio");
        assertEquals("Live around the clock", text(info, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        serveAgain(false);
        View info = trackInfo(2);
        assertEquals("Kirtan Radio", text(info, R.id.title_text));
        assertTrue(!shows(info, R.id.shoutcast_text) && shows(info, R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        // The stream is remembered by its URL, across a rotation: its server is not asked again,
        // even once it answers. (The rotation also gives a fresh dialog: Robolectric prepares a
        // managed dialog only when it creates it.)
        serveAgain(true);
        recreate();
        // After recreate, the host waits until the list shows its five rows before opening the
        // info.
        host.runUntil(() -> list().getChildCount() == 5);
        info = trackInfo(2);
        assertEquals("Kirtan Radio", text(info, R.id.title_text));
        assertTrue(!shows(info, R.id.shoutcast_text));
    }

    @Test
    public void fileAndAssetTrackInfoShowTheirTags() throws Exception {
        // The device's part: the tags in the remote file and in the bundled asset.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Village Choir");
        // The album tag goes only on the asset, so the remote file's info has artist and year but
        // no album line.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        tagAsset(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");

        View info = trackInfo(1);
        assertEquals("Village Song", text(info, R.id.title_text));
        assertEquals("Village Choir", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertTrue(!shows(info, R.id.album_text));
        // Dismissing first keeps the old dialog from being found by the next trackInfo.
        ShadowDialog.getLatestDialog().dismiss();

        info = trackInfo(0);
        assertEquals("Evening Bells", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertTrue(!shows(info, R.id.artist_text));
    }

    @Test
    public void rotatingKeepsTheTrackInfoOpen() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Village Choir");
        View info = trackInfoAfterRotation(1);
        assertEquals("Village Song", text(info, R.id.title_text));
        assertEquals("Village Choir", text(info, R.id.artist_text));
        assertEquals("A song from the server", text(info, R.id.description_text));
    }

    /** Waits for SetRingtoneService's answer to what the screen asked, then the default of the type. */
    private void assertSoundSet(int type) {
        // The device's part: the media store gives the entered sound an id.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(1);
        // Setting the sound is asynchronous, so the host runs until the type's default URI is no
        // longer null.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings permission starts out denied, so the first pick has to ask for it.
        allowWriteSettings(false);
        pick(0, R.string.audio_context_menu_ringtone);

        // First the right to change system settings, on the system's page for this app.
        Intent settings = openWriteSettings();
        // The settings intent's data names this app's package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(true);
        // The right is granted before RESULT_OK is delivered, so the screen sees it allowed when
        // it resumes the request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then storage, through the permission request.
        grantStorage();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE);

        // Once both rights are held, the notification and alarm picks go straight on to setting
        // the sound.
        pick(1, R.string.audio_context_menu_notification_sound);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM);
    }
}
