/*
 * Tests AudioCacheService by sending it the same intents the screens send, with downloads served
 * by a LoopbackServer on a free port from stubs/loopback/audio. Each test sends an action and lets
 * Host deliver it to the service. It then polls with runUntil until the cache reaches a state or a
 * broadcast appears, and reads the outcome from the broadcasts the shadow application has
 * recorded. Host keeps one service instance per class, so cache() returns the same
 * AudioCacheService throughout a test unless host is replaced. The server is started before each
 * test and stopped after it.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import loopback.LoopbackServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache as the screens drive it: intents to AudioCacheService, downloads from loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for every action, extra and broadcast name; each name is built by appending to it,
     * e.g. P + "extra.FROM_URI".
     */
    private static final String P = "com.tordenor.kitkatsukhmansong.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the server serves, and also the reference that downloaded bytes are compared
     * against.
     */
    private final File audio = new File("stubs/loopback/audio");
    /**
     * Not final: aSavedCacheLoadsBackInANewService swaps in a new Host so that cache() yields a
     * fresh service with an empty map.
     */
    private Host host = new Host();
    private LoopbackServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server choose a free port, which is read back to build base.
        server = new LoopbackServer(0, audio, true).start();
        base = "http://localhost:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Host creates the instance on the first call, which can come before any intent, as in
     * queueSavesTheLoadedFileThenLoadsTheNext.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Starts AudioCacheService with the action and FROM_URI, as the screens do, and runs it. */
    private void send(String action, String uri, boolean autoplay) {
        // An explicit component is needed because Host finds the service class from the intent's
        // component name.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay);
        // startService only records the intent; host.run then hands it to onStartCommand and idles
        // the main looper.
        app.startService(intent);
        host.run();
    }

    /**
     * Like send, but carries a FILENAME extra instead of a URI, for SAVE_CACHE and LOAD_CACHE.
     */
    private void sendFile(String action, String filename) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FILENAME", filename);
        app.startService(intent);
        host.run();
    }

    private List<Intent> broadcasts(String action) {
        // Every broadcast sent since the test began, including those sent while an earlier Host
        // was in use.
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<Intent> found = new ArrayList<>();
        // Holds the list's lock while walking it, so broadcasts sent from outside the test thread
        // during a download cannot change it mid-iteration.
        synchronized (all) {
            for (Intent intent : all) {
                // The whole action must match exactly, so "AudioCache.broadcast.DOWNLOADED" does
                // not also collect STATUS_CHANGE broadcasts.
                if ((P + action).equals(intent.getAction())) found.add(intent);
            }
        }
        return found;
    }

    /**
     * Lists the STATUS values, in broadcast order, of the status changes whose FILE extra equals
     * this URI; a fresh download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statusChanges(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts("AudioCache.broadcast.STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) states.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return states;
    }

    /**
     * Always asks with autoplay true, then returns the path the cache assigned once the item is
     * DOWNLOADED.
     */
    private String download(String uri) {
        send("DOWNLOAD", uri, true);
        // The transfer completes asynchronously, so this polls for up to Host's default ten
        // seconds.
        host.runUntil(() -> cache().getState(uri) == CacheItem.CacheState.DOWNLOADED);
        return cache().getPath(uri);
    }

    @Test
    public void downloadStoresTheServedTrackInTheCacheDirectory() throws Exception {
        String uri = base + "/audio/remote_one.wav";
        String path = download(uri);

        // The file must sit directly inside the cache directory, not in a subfolder.
        assertEquals(new File(cache().getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(audio, "remote_one.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        // The exact sequence is required; an extra or missing state fails.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(uri));
        Intent done = broadcasts("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        // The autoplay flag of the request is carried through to the DOWNLOADED broadcast.
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertTrue(cache().isCached(uri));
    }

    @Test
    public void downloadOfACachedUriAnswersAlreadyInCacheWithoutFetching() {
        String uri = base + "/audio/remote_two.wav";
        String path = download(uri);
        // The second request uses autoplay false, so the reply can be checked to carry this
        // request's flag rather than the first one's.
        send("DOWNLOAD", uri, false);

        Intent already = broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(uri, already.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, already.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(already.getBooleanExtra(P + "extra.AUTOPLAY", true));
        // A fetch would have set QUEUED first.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statusChanges(uri));
    }

    @Test
    public void aWebPageOrAMissingFileIsAnErrorAndLeavesNoFile() {
        // Two failures run in turn, an HTML page and a 404, so the two ERROR broadcasts arrive in
        // that order.
        for (String uri : new String[] {base + "/page.html", base + "/audio/missing.wav"}) {
            send("DOWNLOAD", uri, false);
            host.runUntil(() -> cache().getState(uri) == CacheItem.CacheState.ERROR);
            // A path is assigned even when the fetch fails, and neither the final file nor its
            // .part companion may remain.
            String path = cache().getPath(uri);
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
            assertFalse(cache().isCached(uri));
        }
        List<Intent> errors = broadcasts("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        // The reason for the error is carried in the FILE extra and is checked by substring only.
        assertTrue(errors.get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.FILE").contains("404"));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        // The test relies on the slow=1 query to keep the transfer in progress long enough to
        // cancel it partway.
        String uri = base + "/audio/remote_one.wav?slow=1";
        send("DOWNLOAD", uri, false);
        host.runUntil(() -> cache().getState(uri) == CacheItem.CacheState.DOWNLOADING);
        String path = cache().getPath(uri);
        // Waiting for bytes in the .part file makes the cancel land while data is flowing, not
        // before the transfer starts.
        host.runUntil(() -> new File(path + ".part").length() > 0);

        // The cancel is a direct call on the running instance, not an intent.
        cache().cancelDownload(uri);
        host.runUntil(() -> cache().getState(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        // DOWNLOADED must never appear after the cancel.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statusChanges(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/audio/remote_one.wav";
        String path = download(uri);

        send("DELETE", uri, false);
        host.runUntil(() -> !broadcasts("AudioCache.broadcast.DELETED").isEmpty());
        Intent deleted = broadcasts("AudioCache.broadcast.DELETED").get(0);
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // The entry survives the delete, marked not cached and back in READY.
        assertFalse(cache().getItem(uri).cached);
        assertEquals(CacheItem.CacheState.READY, cache().getState(uri));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() {
        String uri = base + "/audio/remote_one.wav";
        String path = download(uri);
        // A position is set before saving so that its round trip can be checked after loading.
        cache().setPosition(uri, 1234);
        sendFile("SAVE_CACHE", "saved.dat");
        host.runUntil(() -> !broadcasts("AudioCache.broadcast.SAVED").isEmpty());
        assertEquals("saved.dat", broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

        // The new Host holds a fresh service with an empty map, which the contains check then
        // confirms.
        host = new Host();
        assertFalse(cache().contains(uri));
        sendFile("LOAD_CACHE", "saved.dat");
        host.runUntil(() -> !broadcasts("AudioCache.broadcast.LOADED").isEmpty());
        assertTrue(cache().isCached(uri));
        assertEquals(path, cache().getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getState(uri));
        assertEquals(1234, cache().getItem(uri).position);
        // The loaded map reports its state changes too.
        cache().setState(uri, CacheItem.CacheState.PLAYING);
        // statusChanges reads the whole history twice; the last entry must be the PLAYING change
        // made on the loaded map.
        assertEquals("PLAYING", statusChanges(uri).get(statusChanges(uri).size() - 1));
    }

    @Test
    public void queueSavesTheLoadedFileThenLoadsTheNext() throws Exception {
        String uri = base + "/audio/remote_two.wav";
        // The first queue has no loaded file to save, so one LOADED broadcast marks the point
        // where a.dat is in use.
        cache().queue("a.dat");
        host.runUntil(() -> broadcasts("AudioCache.broadcast.LOADED").size() == 1);
        download(uri);

        // Queuing b.dat first saves the current map to a.dat and then loads b.dat, which does not
        // hold the URI.
        cache().queue("b.dat");
        host.runUntil(() -> broadcasts("AudioCache.broadcast.LOADED").size() == 2);
        assertEquals("a.dat", broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("b.dat", broadcasts("AudioCache.broadcast.LOADED").get(1).getStringExtra(P + "extra.FILENAME"));
        assertFalse(cache().contains(uri));
        // The saved a.dat keeps the URI as readable text.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("a.dat").toPath())).contains("remote_two.wav"));
    }

    @Test
    public void aCompleteFileAlreadyAtThePathIsNotFetchedAgain() throws Exception {
        // The server would answer 404 for missing.wav, so a successful download proves that no
        // fetch took place.
        String uri = base + "/audio/missing.wav";
        // The file is placed at exactly the path the cache derives through makeFilename.
        File file = new File(cache().getCacheDirectory(), cache().makeFilename(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // A fetch would answer 404 and end in ERROR.
        assertEquals(file.getPath(), download(uri));
        // The existing bytes must be left as they were, not overwritten.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anUnreadableCacheFileIsAnErrorAndKeepsTheCache() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the content is deliberately not a valid saved cache.
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        // Seeds an entry so the test can check that a failed load leaves the current map intact.
        cache().setState("x", CacheItem.CacheState.QUEUED);
        sendFile("LOAD_CACHE", "bad.dat");
        host.runUntil(() -> !broadcasts("AudioCache.broadcast.ERROR").isEmpty());
        assertTrue(broadcasts("AudioCache.broadcast.LOADED").isEmpty());
        assertTrue(cache().contains("x"));
    }

    @Test
    public void theMapTravelsWholeThroughAParcel() {
        // The map is tested alone, without a service.
        AudioCacheMap map = new AudioCacheMap();
        map.setFilename("u", map.makeFilename("u"));
        map.setPositionAndState("u", 42, CacheItem.CacheState.PAUSED);
        map.setCached("u", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The read position is reset to 0, because createFromParcel reads from the current
        // position, which sits at the end after writing.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the copy has been read out of it.
        parcel.recycle();
        assertEquals(map.getPath("u"), copy.getPath("u"));
        assertEquals(42, copy.getItem("u").position);
        assertEquals(CacheItem.CacheState.PAUSED, copy.getState("u"));
        assertTrue(copy.isCached("u"));
    }
}
