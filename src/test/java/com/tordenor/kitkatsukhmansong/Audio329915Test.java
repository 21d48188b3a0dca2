/*
 * Drives the Audio329915 screen the way a user would, inside Robolectric. Each test taps rows and
 * buttons, or chooses toolbar or context-menu entries, then runs the host so the AudioService and
 * the main looper can answer. It then checks the service state, the shown text, tints, toasts,
 * shared text and the track info dialog. Track info tests register tags in
 * ShadowMediaMetadataRetriever under DataSource keys, and resetDataSource clears DataSource after
 * every test. Some tests stop the loopback server and listen on its port themselves, which proves
 * the screen makes no request.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toolbar;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.HashMap;
import loopback.LoopbackServer;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio329915 opened from the launcher and used as a user would. */
public class Audio329915Test extends PlayerScreen<Audio329915> {
    /**
     * The URL that row 1 plays and shares, and the DataSource key under which its tags are
     * registered.
     */
    private static final String REMOTE = "http://localhost:8741/audio/remote_two.wav";

    public Audio329915Test() {
        // The 3 and 3000 agree with the three rows and the 3000 ms seek-bar maximum that the tests
        // assert.
        super(Audio329915.class, R.string.Audio329915_activity_title, 3, 3000, 0);
    }

    @After
    public void resetDataSource() {
        // Runs after every test, so the file-descriptor transform set in
        // trackInfoOfTheAssetAndTheRemoteFileShowsTheirTags does not stay in place for later
        // tests.
        DataSource.reset();
    }

    private void tap(int id) {
        // Clicks, then runs the host, so the service has answered before the caller reads state or
        // visibility.
        view(id).performClick();
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private Menu menu() {
        // Items are looked up on the screen's Toolbar menu.
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void choose(int id) {
        // Passing flag 0 makes performIdentifierAction run the item as if the user had selected
        // it; host.run then lets the result appear.
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    /** Track info of a row: waits for this screen's (support library) info dialog and returns its view. */
    @Override
    View trackInfo(int row) {
        pick(row, R.string.audio_context_menu_track_info);
        // Polls until the newest dialog is a support-library AlertDialog and is showing. An older
        // framework dialog, or an info dialog not yet shown, therefore does not end the wait.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The scroll view inside the dialog is the root for the text and shows lookups that
        // follow.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void listPlaysATappedTrackAndItsControlsFollow() {
        // Rows appear in list order, and the header shows no_track until something plays.
        assertEquals("Bundled tone", text(row(0), R.id.row_title));
        assertEquals("Remote Two", text(row(1), R.id.row_title));
        assertEquals("Loopback Radio", text(row(2), R.id.row_title));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // Clicking row 1 starts REMOTE; host.run lets the service report Playing.
        row(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(REMOTE, player().getCurrentItem().uri);
        assertEquals("Remote Two", text(R.id.track_title));
        // The 3000 ms length is shown as whole minutes and seconds, "0:03".
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        // Advancing the main looper by 1000 ms moves both the elapsed label and the seek bar on by
        // one second of playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        // Pause and play swap which button is visible, and the service state follows each tap.
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // Next moves from row 1 to row 2. Two prev taps then step back one row each, to row 0, and
        // playback keeps going.
        tap(R.id.next);
        assertEquals("Loopback Radio", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Bundled tone", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());

        // Seeking to 2000 ms sets the service position exactly and updates both the label and the
        // seek bar to match.
        seek(2000);
        assertEquals(2000, player().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, seekBar.getProgress());
    }

    @Test
    public void leavingBeforeThePlayerConnectsKeepsTheListPlace() {
        // The screen opened again and left at once, before its player service has connected.
        Audio329915 early = Robolectric.buildActivity(Audio329915.class)
                .create().start().resume().pause().get();
        // The saved listIndex is 0, not the -1 default, so pausing before the connection still
        // stores the list place.
        assertEquals(0, early.getPreferences(0).getInt("listIndex", -1));
    }

    @Test
    public void optionsMenuModesShareAndCurrentTrack() throws Exception {
        // Not expandable: no refresh.
        assertNull(menu().findItem(R.id.refresh));
        // With nothing played yet, going to the current track only shows a toast.
        choose(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
        row(1).performClick();
        host.run();
        choose(R.id.share);
        // The menu share formats listening_to with the title alone and appends a space and the
        // URL. The context-menu share at the end of the file puts the URL inside the format
        // argument instead.
        assertEquals(app.getString(R.string.listening_to, "Remote Two") + " " + REMOTE, sharedText());

        ImageView shuffle = view(R.id.indicator_shuffle);
        ImageView repeat = view(R.id.indicator_repeat);
        // The unset filter is recorded so that later states can be compared with it.
        Object inactive = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        Object active = shuffle.getColorFilter();
        assertNotEquals(inactive, active);
        // From off, the first repeat tap repeats the current song and takes the same active filter
        // as shuffle.
        tap(R.id.indicator_repeat);
        assertToast(R.string.repeating_current_song);
        assertEquals(active, repeat.getColorFilter());
        // Menu choices override the indicator taps: repeat becomes ALL_TRACKS in the service and
        // shuffle goes back to the inactive filter.
        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_off);
        assertEquals(inactive, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // After reopening, the checked menu items and the indicator tints are restored from the
        // modes chosen before.
        reopen();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(active, tint(R.id.indicator_repeat));
        assertEquals(inactive, tint(R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServerStatus() {
        // Row 2 is the stream. Its info starts with the online status and includes the bitrate
        // that LoopbackServer serves.
        View info = trackInfo(2);
        assertEquals("Loopback Radio", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, LoopbackServer.BITRATE)));
        assertFalse(shows(info, R.id.artist_text));
        assertEquals("The live stream of the loopback server", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheAssetAndTheRemoteFileShowsTheirTags() {
        // Every asset file descriptor maps to the key "asset", whatever its offset, so tags
        // registered under that key reach the bundled tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        // The remote key is the URL with an empty header map. Tags appear only if the screen's
        // retriever is set with an equal DataSource.
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        View info = trackInfo(0);
        assertEquals("Bundled tone", text(info, R.id.title_text));
        assertEquals("Chimes", text(info, R.id.album_text));
        assertFalse(shows(info, R.id.artist_text));
        // Dismissing first keeps the still-showing old dialog from ending the next trackInfo wait.
        ShadowDialog.getLatestDialog().dismiss();

        info = trackInfo(1);
        assertEquals("Remote Two", text(info, R.id.title_text));
        assertEquals("Loopback Band", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertFalse(shows(info, R.id.album_text));
        assertFalse(shows(info, R.id.shoutcast_text));
        assertEquals("A remote file from the loopback server", text(info, R.id.description_text));
    }

    @Test
    public void anUnusableStatusPageStillShowsTheInfoAndIsNotAskedAgain() throws Exception {
        // The loopback server is set up with false for this test; the info still shows its title
        // but no status line.
        serveAgain(false);
        View info = trackInfo(2);
        assertEquals("Loopback Radio", text(info, R.id.title_text));
        assertFalse(shows(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        // The same stream again: the info at once, and its server is not asked again.
        server.stop();
        try (ServerSocket status = new ServerSocket(LoopbackServer.PORT, 4, InetAddress.getLoopbackAddress())) {
            pick(2, R.string.audio_context_menu_track_info);
            // The dialog is checked straight after pick, without running the host, so it did not
            // wait on the server.
            assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Accepting a connection within 200 ms fails the test; a timeout means the status page
            // was not asked for again.
            status.setSoTimeout(200);
            try {
                status.accept().close();
                fail("asked again");
            } catch (SocketTimeoutException expected) {
            }
        }
        // Once the listening socket is closed, a fresh server is started on the port and kept in
        // the server field.
        server = serve(true);
    }

    @Test
    public void contextMenuSetsTheAssetAsEachSoundAndShares() {
        // Setting a sound needs the storage permission and mounted external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        for (int i = 0; i < types.length; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // The lambda cannot capture i, which changes, so the type is copied into an
            // effectively final local.
            int type = types[i];
            pick(0, entries[i]);
            // The default is set asynchronously, so the host runs until the type's default URI is
            // no longer null.
            host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }

        // Row 2 is a live stream, so it is refused with a toast that names the alarm_sound kind.
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        pick(1, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, "Remote Two " + REMOTE), sharedText());
    }

    @Test
    public void rotatingKeepsTheInfoDialogWithTheSameText() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        trackInfo(1);
        Dialog old = ShadowDialog.getLatestDialog();
        // Switching to landscape and applying the configuration change recreates the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        host.run();
        assertNotEquals(screen, controller.get());
        // screen is pointed at the new instance so that later lookups read the recreated activity.
        screen = controller.get();
        View info = restoredTrackInfo(old);
        assertEquals("Remote Two", text(info, R.id.title_text));
        assertEquals("Loopback Band", text(info, R.id.artist_text));
        assertEquals("A remote file from the loopback server", text(info, R.id.description_text));
    }
}
