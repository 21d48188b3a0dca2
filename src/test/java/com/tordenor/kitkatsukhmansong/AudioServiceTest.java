/*
 * Tests AudioService bound as a player screen binds it: bind() makes Host hand out the running
 * instance's binder, and tests then install a playlist with give() and send play, pause, next and
 * stop intents. ShadowMediaPlayer plays every track as LENGTH ms long and prepared 100 ms after
 * prepareAsync. play() advances the main looper's clock, which moves prepare, progress and
 * completion forward. Assertions read the service's state and the broadcasts the shadow
 * application recorded, whose names and extras carry the P prefix.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as a player screen drives it: bound, handed a playlist, then started. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.tordenor.kitkatsukhmansong.";
    /**
     * The length in ms of every track; 100 + LENGTH covers one prepare plus one full track, so
     * each such step ends one track.
     */
    private static final int LENGTH = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private AudioService service;

    @Before
    public void bind() {
        // The host knows every track: 3 s long, ready 0.1 s after prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
        // This must come before bindService so that the binder handed over belongs to the instance
        // Host runs.
        host.bindable(AudioService.class);
        Intent starter = new Intent(P + "audio.action.START", null, app, AudioService.class);
        starter.putExtra(P + "extra.PLAYER_TYPE", 0);
        app.bindService(starter, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Runs once host.run below idles the main looper, so service is set before any
                // test body starts.
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run();
    }

    /**
     * A playlist of "Track 1" (Audio329891's bundled asset) and remote tracks up to "Track n",
     * handed over as the screens do.
     */
    private Playlist give(int tracks) {
        // give(3) yields bundled_track.wav, track2.wav and track3.wav, titled Track 1 to Track 3;
        // index i is track(i+1), which trackThatFailsSendsError relies on.
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = i == 0 ? "bundled_track.wav" : "http://localhost:8741/audio/track" + (i + 1) + ".wav";
            titles[i] = "Track " + (i + 1);
            types[i] = i == 0 ? "asset" : "file";
        }
        Playlist playlist = new Playlist.PlaylistBuilder("Audio329891/test", "Test")
                .addTracks(files, titles, new String[tracks], types).build();
        service.setPlaylist(playlist);
        // Both are cleared so that no resume carries into a test;
        // onlyAPendingResumeStartsPlaybackOnBinding sets them itself.
        service.resumePosition = 0;
        service.setResumePending(false);
        return playlist;
    }

    /**
     * An index of -1 sends no TRACK_INDEX extra, as used for pause, next, previous and stop.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        app.startService(intent);
        host.run();
    }

    private void play(long ms) {
        // Advancing the looper clock lets the shadow player prepare, play and complete; run then
        // delivers any services started meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /** The given extra of every broadcast with that action, in order. */
    private List<Object> sent(String broadcast, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction()))
                values.add(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null);
        }
        return values;
    }

    @Test
    public void playPauseResumeStop() {
        // With no playlist yet, the text is the no_track resource.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        give(3);
        send(service.getPlayAction(), 0);
        // 100 ms is exactly the prepare delay, which moves the state from Preparing to Playing.
        play(100);
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Track 1"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", "STATE").size());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(LENGTH, service.getDuration());
        play(1000);
        int position = service.getCurrentPosition();
        // At least 1000 rather than exactly, since playback began within the earlier step.
        assertTrue(position >= 1000);

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        play(1000);
        // While paused, the position must not move across 1000 ms.
        assertEquals(position, service.getCurrentPosition());

        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Play on a paused track resumes at the held position instead of restarting the track.
        assertEquals(position, service.getCurrentPosition());
        play(500);
        assertEquals(position + 500, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        // Index 4 is the fifth change: Preparing, Playing, Paused, Playing, Stopped.
        assertEquals("Stopped", sent("STATE_CHANGED", "STATE").get(4));
        assertEquals(0, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndRepeatModes() {
        Playlist playlist = give(3);
        // The playlist object is shared with the service, so setting the mode here takes effect
        // there.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS, next from the last track wraps to the first, and previous from the
        // first wraps back to the last.
        send(service.getNextAction(), -1);
        assertEquals("Track 1", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Track 3", service.getCurrentItem().title);

        // ONE_TRACK: the end of the track plays it again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 100 + LENGTH reaches the end of Track 3; the extra 100 ms lets the replay finish
        // preparing.
        play(100 + LENGTH);
        play(100);
        assertEquals("Track 3", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // OFF: the end of the last track stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // After LENGTH ms the replaying track ends, and with OFF the service stops while keeping
        // Track 3 as current.
        play(LENGTH);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Track 3", service.getCurrentItem().title);
    }

    @Test
    public void shufflePlaysEachTrackOnceBeforeRepeating() {
        Playlist playlist = give(8);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order is drawn before playback starts.
        playlist.shuffle();
        send(service.getPlayAction(), 0);
        for (int i = 0; i < 8; i++)
            play(100 + LENGTH);
        List<Object> titles = sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
        // Nine titles: the first play plus eight track changes, the last of which begins the
        // second round.
        assertEquals(9, titles.size());
        // The first eight titles are distinct, so every track played once.
        assertEquals(8, new HashSet<>(titles.subList(0, 8)).size());
        // The second round starts with the same track that began the first.
        assertEquals(titles.get(0), titles.get(8));
        assertNotEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4", "Track 5",
                "Track 6", "Track 7", "Track 8"), titles.subList(0, 8));
    }

    @Test
    public void onlyAPendingResumeStartsPlaybackOnBinding() {
        give(3);
        send(service.getPlayAction(), 1);
        // Play then stop leaves Track 2 as current with no resume pending.
        send(service.getStopAction(), -1);
        Intent starter = new Intent(P + "audio.action.START", null, app, AudioService.class);
        service.resumePosition = 1500;
        // Unbinding and rebinding are simulated by direct calls with the start intent.
        service.onUnbind(starter);
        service.onRebind(starter);
        play(100);
        // Without a pending resume, rebinding leaves the service stopped even though
        // resumePosition is set.
        assertTrue(service.isStopped());

        service.setResumePending(true);
        service.onUnbind(starter);
        service.onRebind(starter);
        play(100);
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Exactly 1500, since the 100 ms was spent preparing and playback has not advanced yet.
        assertEquals(1500, service.getCurrentPosition());
    }

    @Test
    public void seekSendsThePosition() {
        give(3);
        send(service.getPlayAction(), 1);
        play(100);
        // seekTo is a direct call; host.run then lets the resulting broadcast go out.
        service.seekTo(2000);
        host.run();
        assertEquals(Arrays.asList(2000), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(2000, service.getCurrentPosition());
    }

    @Test
    public void trackThatFailsSendsError() {
        // Opening track2's URL throws at once, so playing index 1 fails without any time passing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8741/audio/track2.wav"),
                new IOException("not found"));
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(LENGTH, 100);
        // Track 3 prepares normally, then reports a player error 500 ms into playback.
        breaking.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8741/audio/track3.wav"), breaking);
        give(3);

        // The source cannot be opened.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Unable to play Track 2"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // The source breaks while it plays.
        send(service.getPlayAction(), 2);
        // 100 ms of prepare plus 600 ms of playing passes the 500 ms error point.
        play(100 + 600);
        // The error list accumulates across both cases.
        assertEquals(Arrays.asList("Unable to play Track 2", "Unable to play Track 3"),
                sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
