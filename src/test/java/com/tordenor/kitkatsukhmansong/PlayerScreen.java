/*
 * Base for the player-screen tests. Subclasses pass the screen class, its launcher title, the
 * expected row count, and the duration and prepare delay the shadow player gives every track.
 * Before each test it copies stubs/loopback/audio into a temporary folder, serves that folder on
 * LoopbackServer.PORT, makes AudioService bindable, and opens the screen from MainActivity's list.
 * The helpers act as the user (taps, long presses, seek drags, menu items) and read back views,
 * dialogs, toasts and intents. Most helpers end with host.run or idle, so that services and
 * main-thread work started by an action have finished before anything is asserted.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import loopback.LoopbackServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player-screen tests' common part: the screen opened from the launcher, with the track data's
 * server on its port (serving a copy of stubs/loopback/audio), and what a user does and reads there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public abstract class PlayerScreen<A extends Activity> {
    /** The track info's status of the live stream with one listener. */
    static final String STATUS =
            "Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps";

    /**
     * A fresh folder for each test, removed afterwards, so that adding files does not touch the
     * stubs.
     */
    @Rule
    public TemporaryFolder audio = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    private final Class<A> cls;
    /**
     * title is a string resource matched against the launcher's entries; duration and prepare are
     * in ms and are handed to the shadow player.
     */
    private final int title, rows, duration, prepare;
    LoopbackServer server;
    /**
     * Kept so that reopen and recreate can drive this screen's lifecycle.
     */
    ActivityController<? extends A> controller;
    A screen;

    /** The screen of that class and launcher title, whose list shows that many rows once loaded. */
    PlayerScreen(Class<A> cls, int title, int rows, int duration, int prepare) {
        this.cls = cls;
        this.title = title;
        this.rows = rows;
        this.duration = duration;
        this.prepare = prepare;
    }

    @Before
    public void start() throws Exception {
        // Copies only the top-level entries of the stub folder.
        for (File file : new File("stubs/loopback/audio").listFiles())
            Files.copy(file.toPath(), new File(audio.getRoot(), file.getName()).toPath());
        // true serves the SHOUTcast status page, which streamInfo expects.
        server = serve(true);
        // The device's part: every track is that long and ready that long after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, prepare));
        // This must run before open() so that the screen's bindService receives the instance Host
        // runs.
        host.bindable(AudioService.class);
        open();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The track data's server, once its port is free. */
    LoopbackServer serve(boolean shoutcast) throws Exception {
        // A fixed port is used here, unlike the other tests, so the wait covers another run that
        // still holds the port.
        return Host.onPort(() -> new LoopbackServer(LoopbackServer.PORT, audio.getRoot(), shoutcast).start());
    }

    /** The track data's server stopped and started again, with or without the SHOUTcast status page. */
    void serveAgain(boolean shoutcast) throws Exception {
        // Stopping first frees the port, and serve then retries until the new server binds it.
        server.stop();
        server = serve(shoutcast);
    }

    /** The launcher, then a tap on the screen's entry; waits for the (expanded) list. */
    void open() throws Exception {
        // setup() takes the launcher through to resumed, so its list is populated.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) StartApp.findList(launcher.getWindow().getDecorView());
        // Every entry whose text equals the title is clicked; if none matches, no activity starts
        // and intent below is null.
        for (int i = 0; i < entries.getCount(); i++)
            if (app.getString(title).equals(entries.getItemAtPosition(i)))
                entries.performItemClick(entries.getChildAt(i), i, i);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // asSubclass throws if the launcher started an activity of another class than this test's
        // screen.
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(cls), intent).setup();
        screen = controller.get();
        // Counts child views, which are only the rows currently laid out.
        host.runUntil(() -> list().getChildCount() == rows);
    }

    ListView list() {
        return (ListView) StartApp.findList(screen.getWindow().getDecorView());
    }

    View row(int index) {
        // getChildAt counts from the first visible row, so the adapter index is offset by
        // getFirstVisiblePosition; a row scrolled out of view gives null.
        return list().getChildAt(index - list().getFirstVisiblePosition());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    static boolean shows(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The colour filter of an image control: the tint that marks a mode as on. */
    Object tint(int id) {
        // A mode indicator counts as on when its filter equals the play button's filter.
        return ((ImageView) view(id)).getColorFilter();
    }

    /** The drawable resource an image control shows. */
    int icon(int id) {
        // Compares the resource the drawable was created from, not the drawable instance.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Shuffle on and repeat one by the indicators, then repeat all by the options menu: each shows. */
    void turnModesOn() {
        view(R.id.indicator_shuffle).performClick();
        assertToast(R.string.audio_shuffle_is_on);
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        view(R.id.indicator_repeat).performClick();
        assertToast(R.string.repeating_current_song);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
    }

    /** Both modes show as on (as kept over a reopening); a tap on the repeat indicator turns repeat off. */
    void assertModesOnThenRepeatOff() {
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        view(R.id.indicator_repeat).performClick();
        assertToast(R.string.repeat_is_off);
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_repeat));
    }

    /** Lets the given time pass on the main thread, running what it starts. */
    void idle(long ms) {
        // Running before idling delivers work already due; running after delivers what the elapsed
        // time started.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /** A tap on row 1 plays it (3 s long): title, times and seek bar follow, a drag seeks, next and previous skip. */
    void assertRow1PlaysAndTheControlsFollow(String title, String next, String first) {
        row(1).performClick();
        // The 100 ms assumes the subclass's prepare delay is at most 100; the "0:03" and 3000
        // below assume a 3000 ms duration.
        idle(100);
        assertEquals(title, text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        idle(1200);
        // 1200 ms of playing shows 0:01, since the seconds are truncated.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        seek(2500);
        // 2500 ms shows 0:02, again truncated, while the service holds the exact 2500.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());

        view(R.id.next).performClick();
        idle(100);
        assertEquals(next, text(R.id.track_title));
        view(R.id.prev).performClick();
        view(R.id.prev).performClick();
        idle(100);
        assertEquals(first, text(R.id.track_title));
    }

    /** Long press on a row, then a tap on the context menu's entry. */
    void pick(int row, int entry) {
        row(row).performLongClick();
        // Lets the long press's dialog be shown before the latest dialog is read.
        idle(0);
        // The latest dialog must be the context menu, an AlertDialog with a list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        boolean found = false;
        // Entries are matched by their text; every match is clicked, and the assert only requires
        // at least one.
        for (int i = 0; i < items.getCount(); i++)
            if (app.getString(entry).equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                found = true;
            }
        assertTrue("no context menu entry " + app.getString(entry), found);
        idle(0);
    }

    /** The track info dialog, once it shows. */
    View trackInfo() {
        // The latest dialog may still be the context menu, so the wait also requires title_text,
        // which only the track info has.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The track info of a row, from its context menu. */
    View trackInfo(int row) {
        pick(row, R.string.audio_context_menu_track_info);
        return trackInfo();
    }

    /** The track info of a row, then the screen made anew as on a rotation: the same info shown again. */
    View trackInfoAfterRotation(int row) {
        View before = trackInfo(row);
        // The old dialog is kept so the restored one can be shown to be a different object.
        Dialog old = ShadowDialog.getLatestDialog();
        recreate();
        idle(0);
        View info = restoredTrackInfo(old);
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.description_text})
            assertEquals(text(before, id), text(info, id));
        return info;
    }

    /**
     * The track info that a device restores into the screen made anew: the framework creates and
     * prepares dialog 2 there. Robolectric keeps managed dialogs out of the saved state, so the host
     * does that part. The dialog read is the new screen's, not the old one's.
     */
    View restoredTrackInfo(Dialog old) {
        screen.showDialog(2);
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(old, dialog);
        // The dialog must be registered under id 2 in the new screen, not only be the latest
        // dialog shown.
        assertSame(dialog, shadowOf(screen).getDialogById(2));
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** The device's part: the remote file's artist (Remote Artist) and year (2018), the asset's album. */
    void tagRemoteAndAsset(String remote, String album) throws Exception {
        // Metadata is keyed by the remote URL string, which must be the exact string the app hands
        // the retriever.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        tagAsset(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    }

    /** The track info of the remote file in row 1 and of the asset in row 0: each shows the tags it has. */
    void assertFileAndAssetTags(String file, String asset, String album) {
        View info = trackInfo(1);
        assertEquals(file, text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        assertEquals("2018", text(info, R.id.year_text));
        // A tag the track lacks hides its field as GONE: album for the remote file, artist for the
        // asset.
        assertGone(info, R.id.album_text);
        // The dialog is closed before the next row's context menu opens.
        ShadowDialog.getLatestDialog().dismiss();

        info = trackInfo(0);
        assertEquals(asset, text(info, R.id.title_text));
        assertEquals(album, text(info, R.id.album_text));
        assertGone(info, R.id.artist_text);
    }

    static void assertGone(View parent, int id) {
        assertEquals(View.GONE, parent.findViewById(id).getVisibility());
    }

    /** The track info of the live stream in row 2 while one listener is on it: the song it sends and the server's status. */
    View streamInfo(String title) throws Exception {
        // Holding one listener on the stream makes the server's status match STATUS with one
        // listener.
        try (InputStream listener = new URL("http://localhost:8741/stream").openStream()) {
            listener.read();
            View info = trackInfo(2);
            // The title shown is the given title, a blank line, then the song the stream is
            // sending.
            assertTrue(text(info, R.id.title_text).matches(title + "\n\nremote_(one|two)\\.wav"));
            assertEquals(STATUS, text(info, R.id.shoutcast_text));
            return info;
        }
    }

    /** The bundled asset's tag, as the device reads it from the asset's file descriptor. */
    void tagAsset(int key, String value) throws Exception {
        // Descriptors become "asset@" plus their offset, so the key registered here equals the one
        // derived when the app opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each screen's asset lies in a folder named after the screen class's simple name.
        try (AssetFileDescriptor asset = app.getAssets().openFd(cls.getSimpleName() + "/bundled_track.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()), key, value);
        }
    }

    void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** The user drags the seek bar to that position. */
    void seek(int ms) {
        SeekBar seekBar = view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
        host.run();
    }

    /** The screen closed and opened again from the launcher. */
    void reopen() throws Exception {
        // A full teardown, then a new screen from the launcher; Host and its AudioService survive,
        // which is how modes can carry over a reopening.
        controller.pause().stop().destroy();
        open();
    }

    /** The screen made anew, as on a rotation. */
    void recreate() {
        // recreate destroys the screen and builds a new one from its saved state, so screen must
        // be reread.
        controller.recreate();
        screen = controller.get();
    }

    String sharedText() {
        // Takes the next started activity, which must be the share intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A file the server's M3U playlist lists from now on. */
    void addRemoteThree() throws Exception {
        // The copy becomes a new entry in the served folder.
        Files.copy(new File(audio.getRoot(), "remote_one.wav").toPath(), new File(audio.getRoot(), "remote_three.wav").toPath());
    }

    /** That file added, then Refresh in the options menu: the list shows it among the playlist's songs. */
    void assertRefreshShowsANewFile() throws Exception {
        addRemoteThree();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh must bring the list to six rows, with the new file at row 4.
        host.runUntil(() -> list().getChildCount() == 6);
        assertEquals("remote_three.wav", text(row(4), R.id.row_title));
    }

    /** Lets (or stops letting) the app change system settings. */
    void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS operation for this app's uid and package; MODE_IGNORED denies
        // it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Yes in the dialog that asks for the right to change system settings: the system's page opens. */
    Intent openWriteSettings() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the button's click handler run so the settings page is started.
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        return settings;
    }

    /** The user allows the storage the screen asked for. */
    void grantStorage() {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is recorded before the callback, so a check made inside
        // onRequestPermissionsResult already sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** How many requests SetRingtoneService has answered. */
    int soundAnswers() {
        int answers = 0;
        // Counts every broadcast since the test began whose action carries SetRingtoneService's
        // prefix.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction().startsWith("com.tordenor.kitkatsukhmansong.SetRingtoneService.")) answers++;
        return answers;
    }
}
