package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowMediaPlayer;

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

    @Rule
    public TemporaryFolder audio = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    private final Class<A> cls;
    private final int title, rows, duration, prepare;
    LoopbackServer server;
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
        for (File file : new File("stubs/loopback/audio").listFiles())
            Files.copy(file.toPath(), new File(audio.getRoot(), file.getName()).toPath());
        server = serve(true);
        // The device's part: every track is that long and ready that long after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, prepare));
        host.bindable(AudioService.class);
        open();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The track data's server, once its port is free. */
    LoopbackServer serve(boolean shoutcast) throws Exception {
        return Host.onPort(() -> new LoopbackServer(LoopbackServer.PORT, audio.getRoot(), shoutcast).start());
    }

    /** The launcher, then a tap on the screen's entry; waits for the (expanded) list. */
    void open() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) StartApp.findList(launcher.getWindow().getDecorView());
        for (int i = 0; i < entries.getCount(); i++)
            if (app.getString(title).equals(entries.getItemAtPosition(i)))
                entries.performItemClick(entries.getChildAt(i), i, i);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(cls), intent).setup();
        screen = controller.get();
        host.runUntil(() -> list().getChildCount() == rows);
    }

    ListView list() {
        return (ListView) StartApp.findList(screen.getWindow().getDecorView());
    }

    View row(int index) {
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
        return ((ImageView) view(id)).getColorFilter();
    }

    /** The drawable resource an image control shows. */
    int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Lets the given time pass on the main thread, running what it starts. */
    void idle(long ms) {
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /** Long press on a row, then a tap on the context menu's entry. */
    void pick(int row, int entry) {
        row(row).performLongClick();
        idle(0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        boolean found = false;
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
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A listener on the server's live stream, once the stream has begun. */
    static InputStream listen() throws Exception {
        InputStream listener = new URL("http://localhost:8741/stream").openStream();
        listener.read();
        return listener;
    }

    String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A file the server's M3U playlist lists from now on. */
    void addRemoteThree() throws Exception {
        Files.copy(new File(audio.getRoot(), "remote_one.wav").toPath(), new File(audio.getRoot(), "remote_three.wav").toPath());
    }

    /** Lets (or stops letting) the app change system settings. */
    void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Yes in the dialog that asks for the right to change system settings: the system's page opens. */
    Intent openWriteSettings() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        return settings;
    }

    /** The user allows the storage the screen asked for. */
    void grantStorage() {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** How many requests SetRingtoneService has answered. */
    int soundAnswers() {
        int answers = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction().startsWith("com.tordenor.kitkatsukhmansong.SetRingtoneService.")) answers++;
        return answers;
    }
}
