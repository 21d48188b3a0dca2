package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import loopback.LoopbackServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio329992 opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio329992Test {
    private static final String REMOTE = "http://localhost:8741/audio/remote_two.wav";
    private static final String STREAM = "http://localhost:8741/stream";

    @Rule
    public TemporaryFolder audio = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private LoopbackServer server;
    private ActivityController<? extends Activity> controller;
    private Audio329992 screen;

    @Before
    public void start() throws Exception {
        for (File file : new File("stubs/loopback/audio").listFiles())
            Files.copy(file.toPath(), new File(audio.getRoot(), file.getName()).toPath());
        server = serve(true);
        // The device's part: every track is 4 s long and ready 0.1 s after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 100));
        host.bindable(AudioService.class);
        open();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The loopback server on the port the track data names, once that port is free. */
    private LoopbackServer serve(boolean shoutcast) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new LoopbackServer(LoopbackServer.PORT, audio.getRoot(), shoutcast).start();
            } catch (java.net.BindException busy) {
                if (tries == 600) throw busy;
                Thread.sleep(100);
            }
        }
    }

    /** The launcher, then a tap on the screen's entry; waits for the expanded list. */
    private void open() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> entries = StartApp.findList(launcher.getWindow().getDecorView());
        String title = app.getString(R.string.Audio329992_activity_title);
        for (int i = 0; i < entries.getCount(); i++)
            if (title.equals(entries.getItemAtPosition(i)))
                entries.performItemClick(entries.getChildAt(i), i, i);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Audio329992.class), intent).setup();
        screen = (Audio329992) controller.get();
        host.runUntil(() -> list().getChildCount() == 5);
    }

    private ListView list() {
        return (ListView) StartApp.findList(screen.getWindow().getDecorView());
    }

    private View row(int index) {
        return list().getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    /** Lets the given time pass on the main thread, running what it starts. */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /** A tap on a row or button, then the time the player takes to start. */
    private void tap(View view) {
        view.performClick();
        idle(0);
        idle(200);
    }

    /** Long press on a row, then a tap on the context menu's entry. */
    private void pick(int row, int entry) {
        row(row).performLongClick();
        idle(0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (app.getString(entry).equals(items.getItemAtPosition(i).toString()))
                items.performItemClick(null, i, i);
        idle(0);
    }

    /** The track info dialog, once it shows. */
    private View trackInfo() {
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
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
        assertEquals("0:04", text(R.id.time_total));
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(4000, seekBar.getMax());
        idle(1200);
        assertEquals("0:01", text(R.id.time_current));

        tap(view(R.id.pause));
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:01", text(R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());
        tap(view(R.id.play));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        idle(1000);
        assertEquals("0:03", text(R.id.time_current));

        tap(view(R.id.next));
        assertEquals("Loopback radio", text(R.id.track_title));
        view(R.id.prev).performClick();
        tap(view(R.id.prev));
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToggleTintAndStaySet() throws Exception {
        ImageView play = view(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());

        controller.pause().stop().destroy();
        open();
        play = view(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertNotEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Before anything plays, the list's current track is shared.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone", sharedText());

        tap(row(1));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to New song " + REMOTE, sharedText());

        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Loopback radio " + STREAM, sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Files.copy(new File(audio.getRoot(), "remote_one.wav").toPath(), new File(audio.getRoot(), "remote_three.wav").toPath());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> list().getChildCount() == 6);
        assertEquals("remote_three.wav", text(row(4), R.id.row_title));
    }

    @Test
    public void streamTrackInfoShowsTheServersStatus() throws Exception {
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            pick(2, R.string.audio_context_menu_track_info);
            View info = trackInfo();
            // The song the stream plays now, under the track's title.
            assertTrue(text(info, R.id.title_text).matches("Loopback radio\n\nremote_(one|two)\\.wav"));
            assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        server.stop();
        server = serve(false);
        pick(2, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Loopback radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The live stream of the loopback radio", text(info, R.id.description_text));
        assertEquals(STREAM, screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();

        // Its info now shows at once: a server that never answers is not asked.
        server.stop();
        server = null;
        try (ServerSocket silent = new ServerSocket(LoopbackServer.PORT, 50, InetAddress.getLoopbackAddress())) {
            pick(2, R.string.audio_context_menu_track_info);
            assertNull(screen.infoTask);
            assertEquals("Loopback radio", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        }
    }

    @Test
    public void fileAndAssetTrackInfoShowTheirTags() throws Exception {
        // The device's part: the tags in the remote file and in the bundled asset.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio329992/bundled_track.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }

        pick(1, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("New song", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        pick(0, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        // The device's part: its storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first time, the app asks for the storage; the user allows it.
        pick(1, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        pick(0, R.string.audio_context_menu_ringtone);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        pick(3, R.string.audio_context_menu_notification_sound);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingKeepsTheTrackInfoOpen() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "New Album");
        pick(1, R.string.audio_context_menu_track_info);
        trackInfo();
        controller.recreate();
        screen = (Audio329992) controller.get();
        idle(0);
        View info = trackInfo();
        assertEquals("New song", text(info, R.id.title_text));
        assertEquals("New Album", text(info, R.id.album_text));
    }
}
