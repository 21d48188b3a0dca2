/*
 * Keeps one MediaPlayer at a time. playTrack releases the old player, builds a new one for the
 * chosen track and prepares it asynchronously; onPrepared starts it, onCompletion moves on, and
 * onError or a failed setup ends in fail. state changes only through setState, which mirrors it
 * into the playlist's playerState and broadcasts it. Binding and rebinding update playerType and
 * may restart a stopped track once when resumePending is set.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a player screen hands to it. The screens bind it, give it
 * their playlist, and then start it with its own actions (play, pause, stop, previous, next); it
 * reports what happens through the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names travel in the STATE extra. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Exposed only through the get...Action methods, so screens build their start intents with
     * them.
     */
    private static final String ACTION_PLAY = "com.tordenor.kitkatsukhmansong.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.tordenor.kitkatsukhmansong.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.tordenor.kitkatsukhmansong.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.tordenor.kitkatsukhmansong.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.tordenor.kitkatsukhmansong.audio.action.NEXT";

    /**
     * TRACK_INDEX picks the track to play; PLAYER_TYPE is read from any intent and sent back in
     * STATE_CHANGED.
     */
    private static final String EXTRA_TRACK_INDEX = "com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE";

    /**
     * Where the next track that is prepared starts, in ms. It is used once and then set back to 0.
     */
    public int resumePosition;
    /**
     * When true, the next client that binds makes a stopped service play the playlist's current
     * track again, from resumePosition.
     */
    private boolean resumePending;

    /**
     * Shared with the screen that set it: setState writes playerState into it, and setRepeatMode
     * changes its repeatMode.
     */
    private Playlist playlist;
    /**
     * Null when no track is loaded; playTrack and releasePlayer are the only places that replace
     * it.
     */
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track loaded into the player, which stays set after it stops. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Keeps the last value any bind or start intent carried, because each read uses the current
     * value as its default.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        // The resume check runs before the binder is returned.
        resumeIfPending(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true makes the next client that binds arrive through onRebind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        resumeIfPending(intent);
    }

    private void resumeIfPending(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (resumePending && state == PlaybackState.Stopped && playlist != null) {
            resumePending = false;
            // A current index of -1 is raised to 0, so the first track plays.
            playTrack(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            // The screens may send -1 when their playlist has no current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
            play(Math.max(index, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause is dropped unless the track is playing, for example while it is still
            // Preparing.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next return false when there is nowhere to move, and then nothing is
            // played.
            if (playlist != null && playlist.previous())
                playTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: the system does not restart the service by itself after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player when the service ends.
        releasePlayer();
    }

    /** Resumes a paused track, leaves the one already playing alone, and starts any other. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // Compared with the loaded track, not with the playlist's current index.
        boolean sameTrack = AudioItem.areSameTrack(playlist.getItem(index), currentItem);
        // Cases: same track and Paused resumes it; same track and Playing or Preparing does
        // nothing; a different track, or the same track after a stop, loads it anew.
        if (sameTrack && state == PlaybackState.Paused) {
            playlist.setCurrentIndex(index);
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            playTrack(index);
        }
    }

    /** Loads the track at the index from its start (or resumePosition) and plays it once prepared. */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item leaves the old player and state untouched.
        if (item == null)
            return;
        // Releasing first means no more than one player ever exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        // Listeners get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new now-playing
        // text.
        sendBroadcast(newBroadcast("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.tordenor.kitkatsukhmansong.extra.NOW_PLAYING_TEXT", nowPlayingText));

        mediaPlayer = new MediaPlayer();
        // A partial wake lock is held while this player plays.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder inside the app's assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once; the result arrives later in onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        // Clears the player but keeps currentItem, so fail can still name the track.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Stops and reports that the current track cannot be played. */
    private void fail() {
        stop();
        // Uses the title, or the uri when the title is empty, or "" when no track was ever loaded.
        String name = currentItem != null && !TextUtils.isEmpty(currentItem.title)
                ? currentItem.title : currentItem != null ? currentItem.uri : "";
        sendBroadcast(newBroadcast("com.tordenor.kitkatsukhmansong.broadcast.ERROR")
                .putExtra("com.tordenor.kitkatsukhmansong.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_play_track, name)));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A resumePosition of 30000 starts the track 30 s in; it is cleared even when 0, so it
        // applies to one track only.
        if (resumePosition > 0)
            mp.seekTo(resumePosition);
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track: the same track again, the next one, or a stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the current index. Otherwise playlist.next decides; false means there
        // is no next track, and playback stops.
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
            playTrack(playlist.getCurrentIndex());
        else if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        sendBroadcast(newBroadcast("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED")
                .putExtra("com.tordenor.kitkatsukhmansong.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist takes the service's current state at once, without a broadcast.
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    /** In ms; 0 while no track is loaded. */
    public int getCurrentPosition() {
        // False while Preparing, so this returns 0 then rather than querying the unprepared
        // player.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** In ms; -1 while no track is loaded. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The loaded track comes from the network. */
    public boolean isStreaming() {
        // Only http or https tracks count, and only while not Stopped.
        return !isStopped() && currentItem != null && currentItem.hasShareableUri();
    }

    /** A track is loaded and can be played, paused and sought. */
    public boolean isPrepared() {
        // Preparing does not count, since the player cannot yet report its position or be sought.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The title of the track being played, or the no_track text when nothing plays. */
    public String getNowPlayingText() {
        // The stored title is kept after a stop, but this shows the no_track text while Stopped or
        // when the title is empty.
        return state != PlaybackState.Stopped && nowPlayingText.length() != 0
                ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Moves a loaded track to the position; before it is loaded, it starts there. */
    public void seekTo(int msec) {
        // Example: seekTo(30000) while Preparing sets resumePosition, so onPrepared starts the
        // track 30 s in; while Playing it moves at once and broadcasts POSITION_CHANGED.
        if (isPrepared()) {
            mediaPlayer.seekTo(msec);
            sendBroadcast(newBroadcast("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED")
                    .putExtra("com.tordenor.kitkatsukhmansong.extra.SEEK_POSITION", msec));
        } else {
            resumePosition = msec;
        }
    }

    /** Sets the repeat mode of the playlist the service holds. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the call has no effect, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
