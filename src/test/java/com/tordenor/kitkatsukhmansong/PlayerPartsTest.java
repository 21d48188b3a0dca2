/*
 * Tests StreamMetadataTask against a LoopbackServer on a free port, and tests TimeFormatter.
 * fetchStatus runs the task with a listener that records each error and keeps the reported info,
 * then waits with a new Host until info is set. The failure cases show that onError fires with the
 * stream URL and a code before an empty info is delivered. The boolean passed to startServer
 * chooses whether the server offers the SHOUTcast status page.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import loopback.LoopbackServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared parts of the player screens that carry rules of their own. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPartsTest {
    private LoopbackServer server;
    /**
     * Each error is stored as "url code", so a whole list can be compared as one string.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Null until the task reports; fetchStatus waits on this.
     */
    private ShoutcastInfo info;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private void fetchStatus(String streamUrl) {
        new StreamMetadataTask(new StreamMetadataTask.AudioPlayerListener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                info = shoutcastInfo;
            }

            @Override
            public void onError(String url, int code) {
                errors.add(url + " " + code);
            }
        }).execute(streamUrl);
        // A Host is created only for its polling, which idles the main looper while the task
        // finishes.
        new Host().runUntil(() -> info != null);
    }

    private String startServer(boolean shoutcast) throws Exception {
        // Port 0 lets the server choose a free port; the stream is at path /stream on it.
        server = new LoopbackServer(0, new File("stubs/loopback/audio"), shoutcast).start();
        return "http://localhost:" + server.getPort() + "/stream";
    }

    @Test
    public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
        String stream = startServer(true);
        // Reading one byte holds a listener on the stream during the fetch, which is why every
        // listener count reads 1.
        try (InputStream listening = new URL(stream).openStream()) {
            listening.read();
            fetchStatus(stream);
        }
        assertEquals("[]", errors.toString());
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(LoopbackServer.MAX_LISTENERS, info.maxListeners);
        assertEquals(LoopbackServer.BITRATE, info.bitrate);
        assertEquals("remote_one.wav", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusBodyReportsTheStreamUrlThenNoStatus() throws Exception {
        String stream = startServer(false);
        fetchStatus(stream);
        assertEquals("[" + stream + " -3]", errors.toString());
        // assertSame requires the shared empty instance itself, not merely an equal object.
        assertSame(ShoutcastInfo.empty(), info);
    }

    @Test
    public void anUnreachableServerReportsAReadFailureThenNoStatus() throws Exception {
        String stream = startServer(true);
        // Stopping the server leaves nothing on the port; clearing the field keeps the @After from
        // stopping it a second time.
        server.stop();
        server = null;
        fetchStatus(stream);
        assertEquals("[" + stream + " -1]", errors.toString());
        assertSame(ShoutcastInfo.empty(), info);
    }

    @Test
    public void timesShowMinutesAndTwoDigitSeconds() {
        // 999 ms gives 0:00 because seconds are truncated, 65000 gives 1:05 with two-digit
        // seconds, and 4500000 gives 75:00 because minutes never roll over into hours.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
