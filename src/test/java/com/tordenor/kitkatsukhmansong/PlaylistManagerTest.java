/*
 * Runs each playlist manager service under Robolectric, one parameter row per manager, by starting
 * it with the EXPAND, LOAD, SAVE and CANCEL intents a screen would send. Each test then checks the
 * broadcasts the manager sent, the playlist it holds and the file it wrote. The manager class is
 * found by name, and its static methods are reached through call by reflection. The current
 * playlist is shared state, so it is cleared before every test. await has host run queued work
 * until enough broadcasts of a name have appeared.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import loopback.LoopbackServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of the seven playlist managers, each started by intent as its screen starts it, with
 * the screen's track arrays (Audio329888 and Audio330052 have no screen: they get 329891's).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The app package; it prefixes every manager class name and, for all rows but one, the
     * actions, extras and preference names too.
     */
    private static final String P = "com.tordenor.kitkatsukhmansong";

    /**
     * Each row holds the screen name, the prefix its intents and preferences use, and the screen
     * whose track arrays it reads; for example, Audio329888 uses com.example.musicapp and
     * Audio329891's arrays.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Audio329888", "com.example.musicapp", "Audio329891"},
                {"Audio329891", P, "Audio329891"}, {"Audio329915", P, "Audio329915"},
                {"Audio329949", P, "Audio329949"}, {"Audio329969", P, "Audio329969"},
                {"Audio329992", P, "Audio329992"}, {"Audio330052", P, "Audio329891"}});
    }

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final String screen, prefix, arrays;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final Class<? extends Service> cls;
    /**
     * Set only by tests that serve files; stopServer stops it after each test.
     */
    private LoopbackServer server;

    public PlaylistManagerTest(String screen, String prefix, String arrays) throws Exception {
        this.screen = screen;
        this.prefix = prefix;
        this.arrays = arrays;
        // For example, Audio329891 resolves to
        // com.tordenor.kitkatsukhmansong.Audio329891_PlaylistManager; asSubclass fails the
        // construction if that class is not a Service.
        cls = Class.forName(P + "." + screen + "_PlaylistManager").asSubclass(Service.class);
    }

    @Before
    public void noCurrentPlaylist() throws Exception {
        // call invokes with no instance, so the playlist is static and would leak between tests;
        // the Object cast passes null as one argument, where a bare null would be taken as the
        // varargs array itself.
        call("setCurrentPlaylist", (Object) null);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void expandSavesTheTracksAndLoadReadsThemBack() throws Exception {
        File folder = temp.newFolder();
        // The server lists these two files; the remote entry is expected to expand into exactly
        // them, in this order.
        Files.write(new File(folder, "a.wav").toPath(), new byte[] {1, 2});
        Files.write(new File(folder, "b.wav").toPath(), new byte[] {3, 4});
        // Serves on LoopbackServer.PORT, which is the port the expected URIs built below point at.
        server = Host.onPort(() -> new LoopbackServer(LoopbackServer.PORT, folder, true)).start();
        Playlist template = template();
        call("setCurrentPlaylist", template);

        app.startService(expand());
        // expand() sets SAVE_AFTER_EXPANDING, so one EXPAND ends with a PLAYLIST_SAVED broadcast,
        // and PLAYLIST_EXPANDED must come before it.
        await("PLAYLIST_SAVED", 1);

        List<Intent> all = sent(null);
        Intent expanded = sent("PLAYLIST_EXPANDED").get(0);
        assertTrue(all.indexOf(expanded) < all.indexOf(sent("PLAYLIST_SAVED").get(0)));
        assertEquals(template.id, expanded.getStringExtra(extra("PLAYLIST_ID")));
        // Each entry in order; the remote playlist's place holds the files its M3U lists.
        List<String> uris = new ArrayList<>(), titles = new ArrayList<>();
        // Example: for types [file, playlist, file], the expected URIs are files[0],
        // .../audio/a.wav, .../audio/b.wav and files[2].
        String[] files = strings("files"), names = strings("titles"), types = strings("types");
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("playlist")) {
                for (String name : new String[] {"a.wav", "b.wav"}) {
                    uris.add("http://localhost:" + LoopbackServer.PORT + "/audio/" + name);
                    titles.add(name);
                }
            } else {
                uris.add(files[i]);
                titles.add(names[i]);
            }
        }
        Playlist playlist = current();
        assertEquals(uris, uris(playlist));
        JSONArray stored;
        // The saved JSON sits in the app's private files under the name from file(), and lists
        // tracks with their uri.
        try (InputStream in = app.openFileInput(file())) {
            stored = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("tracks");
        }
        assertEquals(uris.size(), stored.length());
        for (int i = 0; i < stored.length(); i++)
            assertEquals(uris.get(i), stored.getJSONObject(i).getString("uri"));

        // Cleared so that the playlist checked next can only have come from the file.
        call("setCurrentPlaylist", (Object) null);
        app.startService(load(file()));
        await("PLAYLIST_LOADED", 1);
        Playlist loaded = current();
        assertEquals(uris, uris(loaded));
        for (int i = 0; i < loaded.size(); i++) {
            assertEquals(titles.get(i), loaded.getItem(i).title);
            // Types are compared with the expanded playlist, since the expected lists track only
            // URIs and titles.
            assertEquals(playlist.getItem(i).type, loaded.getItem(i).type);
        }
        assertEquals(template.id, loaded.id);
        // folder is the screen name, the first segment of the template path.
        assertEquals(screen, loaded.folder);
    }

    @Test
    public void loadReportsStaleMissingBrokenAndNamelessFiles() throws Exception {
        call("setCurrentPlaylist", template());
        app.startService(intent("SAVE").putExtra(extra("FILENAME"), file()));
        await("PLAYLIST_SAVED", 1);
        // The sleep makes the saved file at least 1 ms old, so the MAX_AGE_MILLISECS of 1 below
        // yields STALE.
        Thread.sleep(20);
        // Truncated JSON, to produce ERROR_LOADING rather than NOT_FOUND.
        Files.write(app.getFileStreamPath("broken.json").toPath(), "{\"tracks\": [".getBytes());

        app.startService(load(file()).putExtra(extra("MAX_AGE_MILLISECS"), 1L));
        app.startService(load("missing.json"));
        app.startService(load("broken.json"));
        // The three LOADs are answered in the order they were started: stale, missing, broken.
        await("PLAYLIST_NOT_LOADED", 3);
        assertEquals("STALE", sent("PLAYLIST_NOT_LOADED").get(0).getStringExtra(extra("STATUS")));
        assertEquals("NOT_FOUND", sent("PLAYLIST_NOT_LOADED").get(1).getStringExtra(extra("STATUS")));
        assertEquals("ERROR_LOADING", sent("PLAYLIST_NOT_LOADED").get(2).getStringExtra(extra("STATUS")));
        // Failed loads must not leave the stored status reading as loading.
        assertFalse((Boolean) call("isLoading", app));

        // A nameless load is reported as a general ERROR rather than PLAYLIST_NOT_LOADED.
        app.startService(load(""));
        await("ERROR", 1);
        assertEquals("ERROR_LOADING", sent("ERROR").get(0).getStringExtra(extra("STATUS")));
        assertTrue(sent("PLAYLIST_LOADED").isEmpty());
    }

    @Test
    public void saveAndExpandWithoutAPlaylistAreErrors() throws Exception {
        // @Before left no current playlist, so SAVE reports ERROR_SAVING and no file may be
        // written.
        app.startService(intent("SAVE").putExtra(extra("FILENAME"), file()));
        await("ERROR", 1);
        app.startService(expand());
        await("ERROR", 2);
        assertEquals("ERROR_SAVING", sent("ERROR").get(0).getStringExtra(extra("STATUS")));
        assertEquals("ERROR_EXPANDING", sent("ERROR").get(1).getStringExtra(extra("STATUS")));
        assertFalse(app.getFileStreamPath(file()).exists());
    }

    @Test
    public void cancelStopsASlowExpansionWithOneError() throws Exception {
        // The screens' M3U address answers nothing until the client hangs up.
        Socket client = null;
        // Hands the accepted connection from the accept thread to the test.
        BlockingQueue<Socket> fetching = new LinkedBlockingQueue<>();
        // A loopback server that accepts but never writes, so a manager fetching the M3U blocks on
        // its read.
        try (ServerSocket slow = Host.onPort(() -> new ServerSocket(LoopbackServer.PORT, 4, InetAddress.getLoopbackAddress()))) {
            // If no connection arrives, closing slow at the end of the try block makes accept
            // throw, and the thread ends quietly.
            new Thread(() -> {
                try {
                    fetching.add(slow.accept());
                } catch (Exception ignored) {
                }
            }).start();
            Playlist template = template();
            call("setCurrentPlaylist", template);
            app.startService(expand());
            host.run();
            // Only screens with a remote playlist entry fetch the M3U; the others expand from
            // their arrays and finish without waiting.
            boolean m3u = Arrays.asList(strings("types")).contains("playlist");
            if (m3u) {
                // Waits up to 5 s for the manager to connect; while it waits, its stored status is
                // EXPANDING.
                client = fetching.poll(5, TimeUnit.SECONDS);
                assertTrue(client != null);
                assertEquals(PlaylistStatus.EXPANDING, call("readStatus", app));
            } else {
                await("PLAYLIST_SAVED", 1);
            }

            app.startService(intent("CANCEL"));
            if (m3u) {
                // With a blocked fetch, CANCEL ends the expansion with exactly one ERROR, tagged
                // with the template's id.
                await("ERROR", 1);
                assertEquals(template.id, sent("ERROR").get(0).getStringExtra(extra("PLAYLIST_ID")));
            }
            // A later expansion of this instance finds the cancel at once; a nameless load after it
            // shows when the worker has done with it.
            app.startService(expand());
            app.startService(load(""));
            // The ERROR_LOADING from the nameless load marks that the worker has handled every
            // earlier intent.
            host.runUntil(() -> sent("ERROR").stream().anyMatch(
                    i -> "ERROR_LOADING".equals(i.getStringExtra(extra("STATUS")))));
            List<String> statuses = new ArrayList<>();
            for (Intent error : sent("ERROR")) statuses.add(error.getStringExtra(extra("STATUS")));
            List<String> expected = new ArrayList<>();
            // With an M3U the list reads CANCELLED_EXPANDING twice, then ERROR_LOADING; without
            // one, CANCELLED_EXPANDING once, then ERROR_LOADING.
            if (m3u) expected.add("CANCELLED_EXPANDING");
            expected.addAll(Arrays.asList("CANCELLED_EXPANDING", "ERROR_LOADING"));
            assertEquals(expected, statuses);
            // Without an M3U the first expansion finished before the cancel, so exactly one
            // PLAYLIST_EXPANDED was sent.
            assertEquals(m3u ? 0 : 1, sent("PLAYLIST_EXPANDED").size());
        } finally {
            // Closing the accepted connection ends the manager's pending read.
            if (client != null) client.close();
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        // With no STATUS stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call("readStatus", app));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Expected isLoading, isSaving and isExpanding for each stored value; EXPANDING counts as
        // all three, and SAVING counts only as saving.
        boolean[][] loadingSavingExpanding = {
                {true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // Preferences are named prefix.screen.PlaylistManager; commit writes them before the
            // manager reads them back.
            app.getSharedPreferences(prefix + "." + screen + ".PlaylistManager", 0).edit()
                    .putString("STATUS", stored[i]).commit();
            assertEquals(PlaylistStatus.valueOf(stored[i]), call("readStatus", app));
            assertEquals(loadingSavingExpanding[i][0], call("isLoading", app));
            assertEquals(loadingSavingExpanding[i][1], call("isSaving", app));
            assertEquals(loadingSavingExpanding[i][2], call("isExpanding", app));
        }
    }

    /** The empty playlist that the screen hands to the manager before EXPAND. */
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // For Audio329915 the path becomes Audio329915/playlist_810461_702461_329915; substring(5)
        // drops the leading "Audio". No tracks are added, since EXPAND supplies them.
        builder.path = screen + "/playlist_810461_702461_" + screen.substring(5);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = P + "." + screen;
        return builder.build();
    }

    private String file() {
        return screen + "_playlist.json";
    }

    private Intent intent(String action) {
        // For example: com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.action.EXPAND,
        // aimed at the manager class.
        return new Intent(prefix + "." + screen + ".PlaylistManager.action." + action, null, app, cls);
    }

    private Intent expand() {
        // Each RES_ID extra carries the resource id of one of the screen's track arrays.
        return intent("EXPAND")
                .putExtra(extra("FILES_RES_ID"), array("files"))
                .putExtra(extra("TITLES_RES_ID"), array("titles"))
                .putExtra(extra("DESCRIPTIONS_RES_ID"), array("descriptions"))
                .putExtra(extra("TRACK_TYPES_RES_ID"), array("types"))
                .putExtra(extra("FILENAME"), file())
                .putExtra(extra("SAVE_AFTER_EXPANDING"), true);
    }

    private Intent load(String fileName) {
        return intent("LOAD").putExtra(extra("FILENAME"), fileName);
    }

    /**
     * Unlike actions, extra names carry the prefix without the screen name.
     */
    private String extra(String name) {
        return prefix + ".PlaylistManager.extra." + name;
    }

    private int array(String kind) {
        // getIdentifier returns 0 when no array of that name exists.
        return app.getResources().getIdentifier(arrays + "_track_" + kind, "array", app.getPackageName());
    }

    private String[] strings(String kind) {
        return app.getResources().getStringArray(array(kind));
    }

    /** The broadcasts of that name this manager sent, in order; all of them for null. */
    private List<Intent> sent(String name) {
        List<Intent> result = new ArrayList<>();
        String action = prefix + "." + screen + ".PlaylistManager.broadcast." + name;
        // The recorded list is copied first, so broadcasts the service sends meanwhile cannot
        // disturb the loop.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if (name == null || action.equals(intent.getAction())) result.add(intent);
        return result;
    }

    private void await(String name, int count) {
        // Counts every broadcast of that name since the test began, so a second expected ERROR is
        // awaited with count 2.
        host.runUntil(() -> sent(name).size() >= count);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getUri(i));
        return uris;
    }

    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method matching the name and argument count; invoking on null
        // works only for static methods.
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
