/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and keeps one static
 * current playlist that other code in the process can read or replace. Each action in
 * onHandleIntent first records a progress status, then runs loadPlaylist, the expansion steps or
 * savePlaylist, and ends by broadcasting a result or error intent. Every status is written to both
 * an instance field and a private SharedPreferences file, so the static helpers such as isLoading
 * can query it from any context. Cancelling goes through onStartCommand, which sets a flag and
 * marks the loader and builder cancelled so the worker's checks see it.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio330052_PlaylistManager extends IntentService {
    /**
     * Loader for the most recent load or save, replaced on each call; volatile because the worker
     * thread writes it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Static, so it outlives any one service instance; null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Builder from the latest EXPAND; kept so a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirror of the last value passed to saveStatus; broadcastError and the not-loaded broadcast
     * copy it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    public Audio330052_PlaylistManager() {
        // Name given to the worker thread that runs onHandleIntent.
        super("Audio330052_PlaylistManager");
    }

    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // May be null, so callers must check before use.
        return currentPlaylist;
    }

    /**
     * Load a playlist
     *
     * @param maxAgeInMilliSecs returns null if this is exceeded. Set to zero for no limit.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
        // Stays null on every path except a fresh, successful read, including stale, failed and
        // cancelled loads.
        Playlist result = null;

        // Stored in the field before opening so a cancel arriving on the main thread can reach
        // this loader.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                store.open(this, fileName);
                // A failure reported without an exception records ERROR_LOADING; the next check
                // then skips the read.
                if (store.hasFailed())
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: with the default one day limit of 86,400,000 ms, a playlist stamped
                    // 30 hours ago has age 108,000,000, exceeds it and is marked STALE with null
                    // returned; a negative age from a future timestamp is also stale.
                    long playlistAgeInMilliSecs = now - store.timestamp;
                    if (maxAgeInMilliSecs > 0 && (playlistAgeInMilliSecs < 0 || playlistAgeInMilliSecs > maxAgeInMilliSecs))
                        saveStatus(PlaylistStatus.STALE);
                    else {
                        // If readPlaylist throws IOException, FRESH is never written and the catch
                        // records ERROR_LOADING instead.
                        result = store.readPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    }

    /**
     * Set the current playlist
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        // Replaces the shared playlist without any broadcast or status change.
        Audio330052_PlaylistManager.currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Save a Playlist
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING; the error
        // broadcast then carries no FILENAME extra when the name is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        } else {
            saveStatus(PlaylistStatus.SAVING);
            // Kept in the field, but onDestroy skips cancelling it while status is SAVING, so a
            // running write is left to finish.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, fileName);
                // The success path returns here, so the trailing error lines run only after write
                // throws IOException.
                saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when write threw.
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keep status in a shared preference that all contexts can read and in an instance
     * variable of the service.
     */
    private void saveStatus(PlaylistStatus status) {
        // Set before the preference write so a broadcastError right after this call on the same
        // thread reports the new status.
        this.status = status;
        // The preferences name must match the one in readStatus.
        SharedPreferences prefs = getSharedPreferences("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus that follows this call already sees
                // the new value.
                edit.commit();
            }
        }
    }

    /**
     * Read status from shared preferences
     *
     * @param context the context (Application context will do)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when the key was never written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Stored values come from saveStatus, which always writes an enum constant's name, so
            // valueOf gets a matching name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Broadcast a playlist service error
     */
    private void broadcastError(String fileName, String playlistId) {
        // The STATUS extra is read from the field, so saveStatus must be called before this
        // method.
        Intent intent = new Intent();
        intent.setAction("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Is expanding in progress?
     *
     * @param context the context (Application context will do)
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Reads the persisted value, which outlives the service instance that wrote it.
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is loading or expanding in progress?
     *
     * @param context the context (Application context will do)
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
        // during an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is saving or expanding in progress?
     *
     * @param context the context (Application context will do)
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* (non-Javadoc)
 * @see android.app.Service#onDestroy()
 */
    @Override
    public void onDestroy() {
        // A loader is cancelled only while status is not SAVING, so loads stop here but saves run
        // on.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored, with no status written.
        if (intent != null) {

            final String action = intent.getAction();

            // ---------------------- LOAD PLAYLIST ----------------------

            if ("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoading reports true while the load runs.
                saveStatus(PlaylistStatus.LOADING);
                // A missing name is caught just below and reported as ERROR_LOADING without
                // touching the file system.
                String playlistFileName = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeInMilliSecs = intent.getLongExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeInMilliSecs);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is dropped; the service flag, the loader and the builder from
                    // an earlier expand can each signal it.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist; status stays FRESH as set
                            // by loadPlaylist.
                            currentPlaylist = newPlaylist;
                            newIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING as left by
                        // loadPlaylist, telling receivers why nothing was loaded.
                        newIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", playlistFileName);
                        sendBroadcast(newIntent);
                    }
                }

                // ---------------------- EXPAND PLAYLIST ----------------------
            } else if ("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.action.EXPAND".equals(action)) {
                // While EXPANDING, both isLoading and isSaving report true.
                saveStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a concurrent setCurrentPlaylist does not change the playlist this
                // run expands.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist newPlaylist = null;
                    String basePlaylistId = playlist.id;
                    // Each id must name a string-array resource, because getStringArray is called
                    // on all four below.
                    int filesResId = intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off; a null name still reads the extra, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName)
                            ? intent.getBooleanExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    // A cancel that came in before building returns without creating a builder.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder reuses the current playlist's id and title, so the
                            // expanded playlist replaces it under the same id.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesAry = resources.getStringArray(filesResId);
                                String[] titlesAry = resources.getStringArray(titlesResId);
                                String[] descriptionsAry = resources.getStringArray(descriptionsResId);
                                String[] trackTypesAry = resources.getStringArray(trackTypesResId);
                                // Copies the base playlist's metadata so the expanded playlist
                                // keeps it.
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                // addTracks returns the builder, so build runs on the same
                                // instance with the new tracks added.
                                newPlaylist = expander.addTracks(filesAry, titlesAry, descriptionsAry, trackTypesAry).build();
                            }
                        }
                    }
                    // A builder cancelled during build wins even when a playlist came back, so
                    // nothing is published.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (newPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Current playlist is replaced before the broadcast, which carries the
                            // id taken from the base playlist.
                            currentPlaylist = newPlaylist;
                            newIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(newIntent);
                        }
                        // The save runs in this same worker call, so status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistFileName);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }

                // ---------------------- SAVE PLAYLIST ----------------------
            } else if ("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                // A null current playlist leads to ERROR_SAVING and an error broadcast inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME"));
                // ---------------------- CANCEL PLAYLIST ----------------------
            } else if ("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.action.CANCEL".equals(action)) {
                // dealt with in onStartCommand
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches work already in
        // progress on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.tordenor.kitkatsukhmansong.Audio330052.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Loader state is set directly; the builder is stopped through its cancel
                    // method.
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy, which repeats the cancel checks for work still
                // pending or running.
                stopSelf();
            }
        }

        // Queues every intent for onHandleIntent, including CANCEL, which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
