/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, handling
 * one queued intent at a time. Each outcome is written as a status name to SharedPreferences and
 * announced by a broadcast, so other components can ask readStatus, isLoading or isSaving without
 * binding. A load or an expansion stores its result in the static current playlist, which expand
 * and save then read, so an expand needs an earlier load or setCurrentPlaylist. Cancel intents are
 * acted on in onStartCommand on the main thread, where they flag the loader and expander that the
 * worker is using.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread that manages a Playlist instance.
 */
public class Audio329915_PlaylistManager extends IntentService {

    /*
    ** Constants
     */

    // Intent actions
    public static final String ACTION_LOAD = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.action.SAVE";
    /**
     * Unlike the other actions, this one takes effect in onStartCommand before it is queued, so it
     * can reach an operation that is already running.
     */
    public static final String ACTION_CANCEL = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.action.EXPAND";

    // Intent parameters/extras
    public static final String EXTRA_FILENAME = "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; when absent the load uses 24 * 60 * 60000 = 86,400,000 (one day),
     * and zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras are int resource ids of string arrays read during an
     * expansion; each defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() of the status held when the broadcast was built.
     */
    public static final String EXTRA_STATUS = "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast constants
    public static final String PLAYLIST_LOADED        = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED    = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED      = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED         = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failed or cancelled load, expand or save, with the status extra giving the
     * reason.
     */
    public static final String PLAYLIST_MANAGER_ERROR = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.ERROR";

    // SharedPreferences
    private static final String PREFS = "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager";
    /**
     * Holds a PlaylistStatus constant name; readStatus turns it back into the enum.
     */
    private static final String PREFS_STATUS = "STATUS";

    /*
    ** Member variables
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status written, read by broadcastError and by onDestroy; volatile
     * because onDestroy runs on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Serves both loads and saves, so each new operation replaces it; onStartCommand and onDestroy
     * set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Only ever set to true, in onStartCommand; the load and expand branches test it.
     */
    private volatile boolean cancelled = false;

    /**
    ** Class methods
     */

	/**
	** Constructor
	 */
    public Audio329915_PlaylistManager() {
        // Names the worker thread that IntentService runs onHandleIntent on.
        super("Audio329915_PlaylistManager");
    }

	/**
	** Returns the "current playlist" (after a successful load or expansion). May return "null".
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	** Attempts to load a serialized playlist from local storage.
	 */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on every failure, stale file or cancellation, so the caller must look at
        // status or the loader to learn why.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;

        try {
            // The clock is read before the file is opened, so the age is measured from when the
            // load began.
            long thisTime = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // A cancelled load returns null without writing a status; the caller then writes
            // CANCELLED_LOADING.
            if (playlistLoader.hasFailed()) writeStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
            // Example: with maxAge 86,400,000 and a timestamp written 90,000,000 ms earlier, age
            // is 90,000,000 > maxAge, giving STALE; a timestamp in the future gives a negative age
            // and is also STALE.
            long age = thisTime - playlistLoader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                writeStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The tracks are read only after the cancel, failure and age checks pass, and FRESH is
            // written only if the read does not throw.
            playlist = playlistLoader.readPlaylist(this);
            writeStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException fex) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first or
            // missing files would be reported as ERROR_LOADING.
            writeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException iex) {
            iex.printStackTrace();
            writeStatus((PlaylistStatus.ERROR_LOADING));
        }

        return playlist;
    }

	/**
	** Returns the indicated status.
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has yet been stored under the key.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a constant of
            // PlaylistStatus.
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

	/**
	** Sets the "current playlist" to be returned by getCurrentPlaylist().
	 */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	** Attempts to save the indicated playlist to local storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once, and the error broadcast
        // carries ERROR_SAVING because writeStatus runs first.
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored before the write so that isSaving reports true while it runs and
        // onDestroy leaves the loader alone.
        writeStatus(PlaylistStatus.SAVING);

        // The loader is built around the playlist to write and replaces any loader left by an
        // earlier load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.write(this, filename);
            // SAVED and PLAYLIST_SAVED happen only after write returns without throwing.
            writeStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
            return;
        } catch (IOException iex) {
            iex.printStackTrace();
        }

        // Reached only when write throws IOException.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	** Updates the internal (local) status value and writes it to shared preferences.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences, so a broadcast built right after a call carries
        // the new status even if the preferences are missing.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value before any broadcast that follows it.
                editor.commit();
            }
        }
    }

	/**
	** Broadcasts an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers write the failing status first; this method only reports whatever status is
        // current.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

	/**
	** Returns true if the current status is "EXPANDING".
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component that has a ContextWrapper,
        // not just this service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	** Returns true if the current status indicates a load or expansion operation in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because an expansion replaces the current playlist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	/**
	** Returns true if the current status indicates a save or expansion operation in progress.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving because an expansion may end with savePlaylist.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
    ** Service overrides
     */

	/**
	** @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

	/**
	** @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Runs on the main thread while the worker may still be busy, so cancelling here means
        // setting a flag that the loader and expander check.
        if (status != PlaylistStatus.SAVING) {  // don't interrupt a save operation...
            // we try to cancel a playlist loading operation
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // we try to cancel an expansion operation
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

	/**
	** @see android.app.IntentService#onHandleIntent(android.content.Intent)
	** Handles load, expand, save and cancel actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may pass a null intent when it restarts the service; nothing is done then.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading turns true as soon as
            // the worker takes the intent.
            writeStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000L);

            if (filename == null || "".equals(filename)) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist has already written FRESH, STALE, NOT_FOUND or ERROR_LOADING by the
            // time it returns.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins over the load result: even a playlist that was read is dropped and
            // CANCELLED_LOADING is reported.
            if (cancelled ||
                (playlistLoader != null && playlistLoader.isCancelled()) ||
                (playlistExpander != null && playlistExpander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status carried here tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast goes out, so a receiver calling
                // getCurrentPlaylist sees the new one.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            writeStatus(PlaylistStatus.EXPANDING);
            // The base comes from the static field, which is set by an earlier load, expansion or
            // setCurrentPlaylist call.
            Playlist basePlaylist = getCurrentPlaylist();

            if (basePlaylist == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is kept here so the error broadcasts below can name the base playlist.
            final String playlistId = basePlaylist.id;
            // The four ids must name string-array resources, because each is passed to
            // getStringArray below.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test when the flag is set; savePlaylist then rejects it
            // with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;

            if (cancelled) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // The builder starts from the base playlist's id and title, and the lines
                    // below copy its other metadata fields.
                    playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                    if (playlistExpander != null) {
                        String[] files        = resources.getStringArray(filesResId);
                        String[] titles       = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes   = resources.getStringArray(trackTypesResId);

                        playlistExpander.description = basePlaylist.description;
                        playlistExpander.category = basePlaylist.category;
                        playlistExpander.creator = basePlaylist.creator;
                        playlistExpander.copyright = basePlaylist.copyright;
                        // The four arrays are passed in the order files, titles, descriptions,
                        // track types, and build() produces the new playlist.
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // If the expander was cancelled while building, the result is discarded and
            // CANCELLED_EXPANDING is reported below.
            if (playlistExpander == null || !playlistExpander.isCancelled()) {
                if (playlist != null) {
                    writeStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers of
                        // PLAYLIST_EXPANDED can read it.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get that
                    // first, then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist writes SAVING again after checking its arguments, or ERROR_SAVING if
            // they fail.
            writeStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static field holds, which may be null if nothing was loaded,
            // expanded or set.
            final Playlist playlist = getCurrentPlaylist();

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancel action is handled in onStartCommand(), which is called before onHandleIntent()
        }
    }

	/**
	** @see Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so this reaches
            // a load or expansion that the worker is running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf asks the service to stop; onDestroy then repeats the cancellation of
                // the loader and expander.
                stopSelf();
            }
        }

        // The superclass queues every intent, cancels included, for onHandleIntent, which does
        // nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
