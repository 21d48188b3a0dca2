package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;
import java.io.File;
import java.io.InputStream;
import java.net.BindException;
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

/** Audio329949 opened from the launcher and used as a user would (helpers as in Audio329891Test). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio329949Test {
    private static final String REMOTE = "http://localhost:8741/audio/remote_two.wav";

    @Rule
    public TemporaryFolder audio = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private LoopbackServer server;
    private ActivityController<? extends Activity> controller;
    private Audio329949 screen;

    @Before
    public void start() throws Exception {
        for (File file : new File("stubs/loopback/audio").listFiles())
            Files.copy(file.toPath(), new File(audio.getRoot(), file.getName()).toPath());
        server = serve(true);
        // The device's part: every track is 3 s long and ready 0.1 s after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        host.bindable(AudioService.class);
        open();
    }

    /** The server on the port the track data names; another run on this machine may hold it a while. */
    private LoopbackServer serve(boolean shoutcast) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                return new LoopbackServer(LoopbackServer.PORT, audio.getRoot(), shoutcast).start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The launcher, then a tap on the screen's entry; waits for the expanded list. */
    private void open() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> entries = StartApp.findList(launcher.getWindow().getDecorView());
        String title = app.getString(R.string.Audio329949_activity_title);
        for (int i = 0; i < entries.getCount(); i++)
            if (title.equals(entries.getItemAtPosition(i)))
                entries.performItemClick(entries.getChildAt(i), i, i);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Audio329949.class), intent).setup();
        screen = (Audio329949) controller.get();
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
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /** A tap on a control, then 0.1 s for the service to answer. */
    private void tap(int id) {
        view(id).performClick();
        idle(100);
    }

    /** The toolbar's menu, as the screen prepares it when it opens. */
    private Menu menu() {
        screen.invalidateOptionsMenu();
        idle(0);
        return ((Toolbar) view(R.id.toolbar)).getMenu();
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

    private boolean shows(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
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
        idle(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        tap(R.id.pause);
        assertTrue(service.isPaused() && shows(view(R.id.music_controls), R.id.play));
        tap(R.id.play);
        assertTrue(service.isPlaying() && shows(view(R.id.music_controls), R.id.pause));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, service.getCurrentPosition());

        tap(R.id.next);
        assertEquals("Village Song", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Evening Bells", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToastTintAndStaySet() throws Exception {
        ImageView play = view(R.id.play);
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu().performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());

        controller.pause().stop().destroy();
        open();
        play = view(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        row(1).performClick();
        idle(100);
        menu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Village Song " + REMOTE, sharedText());
        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening Bells", sharedText());
        menu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Files.copy(new File(audio.getRoot(), "remote_one.wav").toPath(), new File(audio.getRoot(), "remote_three.wav").toPath());
        Menu menu = menu();
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.runUntil(() -> list().getChildCount() == 6);
        assertEquals("remote_three.wav", text(row(4), R.id.row_title));
        assertEquals(null, menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void streamTrackInfoShowsTheServersStatus() throws Exception {
        try (InputStream listener = new URL("http://localhost:8741/stream").openStream()) {
            listener.read();
            pick(2, R.string.audio_context_menu_track_info);
            View info = trackInfo();
            assertTrue(text(info, R.id.title_text).matches("Kirtan Radio\n\nremote_(one|two)\\.wav"));
            assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals("Live around the clock", text(info, R.id.description_text));
        }
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        server.stop();
        server = serve(false);
        pick(2, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Kirtan Radio", text(info, R.id.title_text));
        assertTrue(!shows(info, R.id.shoutcast_text) && shows(info, R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        // The stream is remembered by its URL, across a rotation: its server is not asked again,
        // even once it answers. (The rotation also gives a fresh dialog: Robolectric prepares a
        // managed dialog only when it creates it.)
        server.stop();
        server = serve(true);
        controller.recreate();
        screen = (Audio329949) controller.get();
        host.runUntil(() -> list().getChildCount() == 5);
        pick(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Kirtan Radio", text(info, R.id.title_text));
        assertTrue(!shows(info, R.id.shoutcast_text));
    }

    @Test
    public void fileAndAssetTrackInfoShowTheirTags() throws Exception {
        // The device's part: the tags in the remote file and in the bundled asset.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Village Choir");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio329949/bundled_track.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        }

        pick(1, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Village Song", text(info, R.id.title_text));
        assertEquals("Village Choir", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertTrue(!shows(info, R.id.album_text));
        ShadowDialog.getLatestDialog().dismiss();

        pick(0, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Evening Bells", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertTrue(!shows(info, R.id.artist_text));
    }

    @Test
    public void rotatingKeepsTheTrackInfoOpen() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Village Choir");
        pick(1, R.string.audio_context_menu_track_info);
        trackInfo();
        controller.recreate();
        screen = (Audio329949) controller.get();
        idle(0);
        View info = trackInfo();
        assertEquals("Village Song", text(info, R.id.title_text));
        assertEquals("Village Choir", text(info, R.id.artist_text));
        assertEquals("A song from the server", text(info, R.id.description_text));
    }

    /** Waits for SetRingtoneService's answer to what the screen asked, then the default of the type. */
    private void assertSoundSet(int type) {
        // The device's part: the media store gives the entered sound an id.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(1);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        pick(0, R.string.audio_context_menu_ringtone);

        // First the right to change system settings, on the system's page for this app.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then storage, through the permission request.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSoundSet(RingtoneManager.TYPE_RINGTONE);

        pick(1, R.string.audio_context_menu_notification_sound);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM);
    }
}
