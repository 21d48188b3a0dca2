/*
 * Checks Playlist, its builder and loader, and AudioItem directly, without a manager. It covers
 * expandability by track type, navigation under the repeat and shuffle modes, a JSON round trip
 * through PlaylistLoader, a build whose remote playlist can't be read, and AudioItem kinds,
 * comparison and parceling. The Audio329915 arrays give three tracks and no remote entry;
 * Audio329891's arrays include such an entry.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import loopback.LoopbackServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the playlist, its builder and loader, and of AudioItem, that screens and managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The playlist a screen without a remote playlist builds at once. */
    private Playlist build915() {
        // With no remote entry, build reads only the four resource arrays and needs no network.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio329915/playlist_810461_702461_329915";
        return builder.addTracks(app, R.array.Audio329915_track_files, R.array.Audio329915_track_titles,
                R.array.Audio329915_track_descriptions, R.array.Audio329915_track_types).build();
    }

    @Test
    public void onlyARemotePlaylistEntryMakesTheScreenExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio329891_track_types, R.array.Audio329891_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio329915_track_types, R.array.Audio329915_track_files));
    }

    @Test
    public void navigationFollowsTheRepeatModeAndShuffleKeepsTheCurrentTrack() {
        Playlist playlist = build915();
        assertEquals("Audio329915", playlist.folder);
        assertEquals(3, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        // An index past the end yields null rather than throwing.
        assertNull(playlist.getItem(3));
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // With repeat OFF, next at the last track returns false and stays on index 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.isCurrent(2));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        Playlist other = build915();
        // Two builds from the same arrays match as a playlist and in order, but are different
        // instances.
        assertTrue(playlist.isSamePlaylist(other) && playlist.hasSameOrder(other));
        assertFalse(playlist.isSameInstance(other) || playlist.isSamePlaylist(null));
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(other));
        assertSame(current, playlist.getCurrentItem());
        assertEquals(1, playlist.indexOf(current));
        // Items 0 and 2 keep their places while hasSameOrder turns false, so shuffle changes a
        // play order, not the item list.
        assertTrue(playlist.getItem(0).isSameAs(other.getItem(0)) && playlist.getItem(2).isSameAs(other.getItem(2)));
        // A play order is followed only in SHUFFLE mode.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        AudioItem renamed = new AudioItem(current.uri, "another title", null, current.type);
        // indexOf matches the whole item, so a changed title gives -1, while indexOfUri matches
        // the URI alone.
        assertEquals(-1, playlist.indexOf(renamed));
        assertEquals(1, playlist.indexOfUri(renamed.uri));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }

    @Test
    public void loaderKeepsTheSaveTimeAndFailsOnBadContent() throws Exception {
        Playlist playlist = build915();
        // Optional fields are set so the round trip can show that each one is written.
        playlist.creator = "someone";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.getItem(1).artist = "an artist";
        // Taken before write, so the stored timestamp must fall between this value and the time of
        // reading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(app, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open alone fills timestamp, before the playlist is read.
        loader.open(app, "list.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(app);
        assertTrue(read.hasSameOrder(playlist));
        assertEquals("someone", read.creator);
        assertEquals("an artist", read.getItem(1).artist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        // The read playlist has no play order yet: its first move makes one, which plays each track once.
        read.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Set<Integer> played = new HashSet<>();
        // The loop stops early if next returns false; three distinct indexes mean each track
        // played once.
        for (int i = 0; i < 3 && read.next(Playlist.AdvanceReason.MANUAL); i++) played.add(read.getCurrentIndex());
        assertEquals(3, played.size());
        // Three moves under ALL_TRACKS bring the playlist back to index 0.
        assertEquals(0, read.getCurrentIndex());
        assertEquals("Audio329915", read.folder);

        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        // Opening non-JSON sets hasFailed instead of throwing; readPlaylist then throws
        // IOException.
        bad.open(app, "bad.json");
        assertTrue(bad.hasFailed());
        try {
            bad.readPlaylist(app);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void anUnreadableRemotePlaylistFailsTheBuild() throws Exception {
        // Port 0 takes any free port, which getPort reports; the empty folder makes missing.m3u
        // unavailable.
        LoopbackServer server = new LoopbackServer(0, temp.getRoot(), true).start();
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio329891/x", "t");
            builder.addTracks(new String[] {"http://localhost:" + server.getPort() + "/missing.m3u"},
                    new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"});
            assertFalse(builder.isCancelled());
            // build returns null, and isCancelled being false marks this as a failure, not a
            // cancellation.
            assertNull(builder.build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void audioItemKindsAndComparison() {
        AudioItem file = new AudioItem("https://localhost/a.wav", "A", "d", TrackType.FILE);
        AudioItem stream = new AudioItem("http://localhost/stream", "S", "d", TrackType.STREAM);
        AudioItem asset = new AudioItem("a.wav", "A", "d", TrackType.ASSET);
        // An https file is cacheable and shareable; a stream is only shareable; a bare asset name
        // is neither.
        assertTrue(file.isCacheable() && file.hasShareableUri() && !file.isAsset());
        assertTrue(!stream.isCacheable() && stream.hasShareableUri() && stream.type.isLiveStream());
        assertTrue(!asset.isCacheable() && !asset.hasShareableUri() && asset.isAsset());
        // Two nulls count as the same track, while a null and an item never do.
        assertTrue(AudioItem.areSameTrack(null, null));
        assertFalse(AudioItem.areSameTrack(file, null) || AudioItem.areSameTrack(null, file));
        assertFalse(AudioItem.areSameTrack(file, asset) || AudioItem.areSameTrack(AudioItem.empty(), file));

        file.album = "album";
        file.artist = "artist";
        file.year = "1999";
        Parcel parcel = Parcel.obtain();
        file.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(file));
        // Description, album, artist and year all survive the parcel.
        assertEquals("d album artist 1999",
                copy.description + " " + copy.album + " " + copy.artist + " " + copy.year);
    }
}
