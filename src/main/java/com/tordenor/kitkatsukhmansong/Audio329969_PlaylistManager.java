/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * reporting each outcome through broadcasts and through a status name kept in private shared
 * preferences. onHandleIntent dispatches on the intent action: LOAD opens a file through a
 * PlaylistLoader and rejects it when too old, EXPAND rebuilds the static current playlist from
 * string-array resources through a PlaylistBuilder, and SAVE writes the current playlist. The
 * loader and builder in use sit in volatile fields so that a CANCEL intent, handled on the main
 * thread in onStartCommand, and onDestroy can mark them cancelled while the worker is still
 * running.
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

/**
 * This class runs in the background and handles loading (parsing), expanding, and saving.
 * It does all of these things asynchronously.
 */
public class Audio329969_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance, which stops once its queue is empty; it is
     * replaced only after a successful load or expand and is the playlist that SAVE and EXPAND
     * work on.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status set by this instance, read by broadcastError and onDestroy; setStatus also
     * persists it so readStatus can see it from any context.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save, replaced by each one and not cleared afterwards, so it
     * may refer to a finished operation.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a CANCEL intent and not cleared for the rest of this instance, so later LOAD or
     * EXPAND intents already queued on it also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name given here becomes the name of the worker thread.
     */
    public Audio329969_PlaylistManager() {
        super("Audio329969_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers install a playlist directly so that a later SAVE or EXPAND works on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running work; the CANCEL intent is still queued by super, but
     * onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                // The state is set directly; loadPlaylist and the LOAD branch notice it through
                // isCancelled after open returns.
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if ("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME");
                // Defaults to one day; a value of zero or less turns the age check in loadPlaylist
                // off.
                final long maxAgeMilliSecs =
                    intent.getLongExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null filename gives an error broadcast with no FILENAME extra, since
                // broadcastError skips null values.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist aPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // The builder may be left over from an earlier EXPAND on this instance, so its
                // cancelled state also counts as a cancelled load.
                if (cancelled || (
                    ((playlistFile != null) && playlistFile.isCancelled()) ||
                    ((playlistBuilder != null) && playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result without a cancel leaves the status at STALE, NOT_FOUND or
                // ERROR_LOADING. The status name is sent so receivers can tell these cases apart.
                if (aPlaylist == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                }
                if (aPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is published before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist sees the new one; the status stays at FRESH as
                    // set by loadPlaylist.
                    currentPlaylist = aPlaylist;
                    broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
            else if ("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Rebuilds the current playlist from the string-array resources named in the intent.
            	Playlist aPlaylist = null;
                // Taken into a local so that a setCurrentPlaylist call during the build does not
                // change which playlist is expanded or whose id is reported.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = originalPlaylist.id;

                // All four array resources are read together and passed in the same order to
                // addTracks, so each intent must carry all four ids.
                final int filesResId =
                    intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId =
                    intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId =
                    intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId =
                    intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null one falls through to the extra, and
                // if saving is asked for, savePlaylist then ends with ERROR_SAVING.
                boolean saveAfter =
                    "".equals(filename) ? false :
                    intent.getBooleanExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (originalPlaylist != null) {
    				Resources res = getResources();
		            if (res != null) {
    				    // The builder keeps the original id and revision, and the header fields
    				    // are copied over below, so only the tracks come from the resources.
    				    playlistBuilder =
    				        new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.revision);
		                if (playlistBuilder != null) {
        				    String[] files = res.getStringArray(filesResId);
        				    String[] titles = res.getStringArray(titlesResId);
        				    String[] descriptions = res.getStringArray(descriptionsResId);
		                    String[] trackTypes = res.getStringArray(trackTypesResId);
		                    playlistBuilder.ownerId = originalPlaylist.ownerId;
		                    playlistBuilder.title = originalPlaylist.title;
		                    playlistBuilder.ownerName = originalPlaylist.ownerName;
		                    playlistBuilder.description = originalPlaylist.description;
		                    aPlaylist =
		                        playlistBuilder.
		                            addTracks(files, titles, descriptions, trackTypes).
		                                build();
		                }
		            }
                }
                // A cancel during addTracks or build is checked before publishing, so a
                // cancelled build never replaces the current playlist.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // After EXPANDED is broadcast, an optional save moves the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (aPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = aPlaylist;
                    broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID", aPlaylist.id);
                    sendBroadcast(broadcast);
                    if (saveAfter) {
                        savePlaylist(aPlaylist, filename);
                    }
                }
                else {
                    // Reached when build returns null or when resources were unavailable.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
    }

    /**
     * Returns null unless the file opens, is fresh enough and is read; each outcome sets its own
     * status except a cancel, which leaves LOADING for the caller to replace with
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist rval = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                final long moment = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.isCancelled()) {
                    return rval;
                }
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return rval;
                }
                long age =
                    moment - playlistFile.timestamp;
                // For example, with the one-day default of 86,400,000 ms and a timestamp
                // 90,000,000 ms before the moment, the age exceeds the limit and the file is
                // STALE; a timestamp later than the moment gives a negative age and is also STALE.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return rval;
                }
                rval = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
    		} catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioex) {
    			ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
        return rval;
    }

    /**
     * Checks its inputs, wraps the playlist in a new loader and writes it, broadcasting
     * PLAYLIST_SAVED with the filename on success and an error with ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        if ((aPlaylist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so onDestroy can see it; onDestroy leaves the loader alone
        // while the status is SAVING, so a write in progress is not cancelled.
        playlistFile = new Playlist.PlaylistLoader(aPlaylist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
    		} catch (IOException ioex) {
    			ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
    		}
        }
    }
    
    /**
     * Every error broadcast carries the current status name, so the status must be set before
     * calling this; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; stored values always come from name() in
     * setStatus, so valueOf can map them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                rval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rval;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading because an expand replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as saving because an expand may save its result afterwards.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is under way, so a write is
        // allowed to finish; the builder below is cancelled in every pending or running case.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
            (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((playlistBuilder != null) &&
            (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
}
