package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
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

/** Audio329891 opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio329891Test {
    private static final String REMOTE = "http://localhost:8741/audio/remote_one.wav";

    @Rule
    public TemporaryFolder audio = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private LoopbackServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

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

    /** The launcher, then a tap on the screen's entry; waits for the list. */
    private void open() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> entries = StartApp.findList(launcher.getWindow().getDecorView());
        String title = app.getString(R.string.Audio329891_activity_title);
        for (int i = 0; i < entries.getCount(); i++)
            if (title.equals(entries.getItemAtPosition(i)))
                entries.performItemClick(entries.getChildAt(i), i, i);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screen = controller.get();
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
        row(1).performClick();
        idle(100);
        assertEquals("Remote song", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        idle(1200);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());

        view(R.id.next).performClick();
        idle(100);
        assertEquals("Loopback radio", text(R.id.track_title));
        view(R.id.prev).performClick();
        view(R.id.prev).performClick();
        idle(100);
        assertEquals("Chime", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksTheElapsedTimeAndResumeGoesOn() {
        row(0).performClick();
        idle(1100);
        view(R.id.pause).performClick();
        idle(0);
        View elapsed = view(R.id.time_current);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        assertEquals("0:01", text(R.id.time_current));

        view(R.id.play).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        assertEquals("0:02", text(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleTintAndStaySet() throws Exception {
        ImageView play = view(R.id.play);
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());

        controller.pause().stop().destroy();
        open();
        play = view(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        row(0).performClick();
        idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime", sharedText());

        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote song " + REMOTE, sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesIt() throws Exception {
        Files.copy(new File(audio.getRoot(), "remote_one.wav").toPath(), new File(audio.getRoot(), "remote_three.wav").toPath());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> list().getChildCount() == 6);
        assertEquals("remote_three.wav", text(row(4), R.id.row_title));
        File saved = app.getFileStreamPath("Audio329891_playlist.json");
        host.runUntil(() -> saved.exists() && new String(readAll(saved)).contains("remote_three.wav"));
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    @Test
    public void streamTrackInfoShowsTheServersStatus() throws Exception {
        try (InputStream listener = new URL("http://localhost:8741/stream").openStream()) {
            listener.read();
            pick(2, R.string.audio_context_menu_track_info);
            View info = trackInfo();
            // The song the stream sends at that moment.
            assertTrue(text(info, R.id.title_text).matches("Loopback radio\n\nremote_(one|two)\\.wav"));
            assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals("The live stream of the loopback radio", text(info, R.id.description_text));
        }
    }

    @Test
    public void streamWithoutStatusPageShowsTheInfoWithoutStatus() throws Exception {
        server.stop();
        server = serve(false);
        pick(2, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Loopback radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        // The stream is remembered, so its next info is shown without asking its server again.
        assertEquals("http://localhost:8741/stream", ((Audio329891) screen).lastBadHtml);
    }

    @Test
    public void fileAndAssetTrackInfoShowTheirTags() throws Exception {
        // The device's part: the tags in the remote file and in the bundled asset.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio329891/bundled_track.wav");
        DataSource chime = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");

        pick(1, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Remote song", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        pick(0, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void rotatingKeepsTheTrackInfoOpen() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        pick(1, R.string.audio_context_menu_track_info);
        trackInfo();
        controller.recreate();
        screen = controller.get();
        idle(0);
        View info = trackInfo();
        assertEquals("Remote song", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
    }

    /** Runs what the screen asked SetRingtoneService to do and waits for its answer. */
    private void setSound() {
        // The device's part: the media store gives the entered sound an id.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(1);
        host.runUntil(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents())
                if (sent.getAction().startsWith("com.tordenor.kitkatsukhmansong.SetRingtoneService.")) return true;
            return false;
        });
    }

    @Test
    public void ringtoneAsksForWhatItNeedsThenSetsTheDefault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        pick(0, R.string.audio_context_menu_ringtone);

        // First the right to change system settings, on the system's settings page.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then storage, through the permission request.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        setSound();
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
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
