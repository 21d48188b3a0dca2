/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each job records its
 * progress through setStatus, which writes both a field and private SharedPreferences, so the
 * static readStatus, isLoading and isSaving queries work from any context. Results go out as
 * broadcasts with CATEGORY_DEFAULT, and failures go through broadcastError, which attaches the
 * latest status. The loaded or expanded playlist is kept in a static field shared across service
 * instances. CANCEL is acted on in onStartCommand on the main thread, so it can reach a job
 * already running in the queue.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio329992_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance; LOAD and EXPAND set it only on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so for the rest of this instance later LOAD intents report
	 * cancellation and EXPAND returns before building.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds whichever loader ran last, for a load or a save, so that CANCEL and onDestroy can mark
	 * it cancelled by writing its state.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;

	/*
	 * ********************** STATIC METHODS **********************
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A missing key gives UNKNOWN, and a stored null is mapped to UNKNOWN; valueOf throws
	 * IllegalArgumentException for a name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", null);
			if (name == null) {
				name = PlaylistStatus.UNKNOWN.name();
			}
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context).equals(PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading here and saving below, since an expansion can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
	}

	public Audio329992_PlaylistManager() {
		super("Audio329992_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a write in progress can finish; the
		// expander is cancelled whatever the status.
		if (!status.equals(PlaylistStatus.SAVING)) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME");
				// With no extra, a playlist older than one day counts as stale.
				long maxAgeMillisecs = intent.getLongExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename goes straight to ERROR_LOADING without opening
				// anything.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// A cancel can show up as the instance flag or as a cancelled loader or
					// expander, so all three are checked after loading.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Playlist loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						// A null result leaves the status loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING. The broadcast carries that status.
						if (playlist == null) {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            playlistNotLoadedIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(playlistNotLoadedIntent);
						} else {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_LOADED");
					            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast so receivers
								// calling getCurrentPlaylist see it; the status stays FRESH as
								// loadPlaylist left it.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", playlistFilename);
								sendBroadcast(playlistLoadedIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					int filesArrayResId = intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResId = intent.getIntExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveImmediately = (!"".equals(filename) && intent.getBooleanExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before building, so a main-thread
							// cancel or onDestroy can reach it during addTracks and build.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] typeNames = resources.getStringArray(trackTypesArrayResId);
		
								String[] names;
								names = resources.getStringArray(titlesArrayResId);
		
								String[] descriptions = resources.getStringArray(descriptionsArrayResId);
		
								String[] uriNames;
								uriNames = resources.getStringArray(filesArrayResId);
		
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.creator = playlist.creator;
								builder.language = playlist.language;
								builder.category = playlist.category;
								builder.image = playlist.image;
								// The arrays go to addTracks in the order files, titles,
								// descriptions, types, whatever order they were read in.
								expandedPlaylist = builder.addTracks(uriNames, names, descriptions, typeNames).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Playlist expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								playlistExpandedIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(playlistExpandedIntent);
							}
							// The save runs after the EXPANDED broadcast and moves the status to
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveImmediately) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report, so the error carries
					// neither filename nor playlist id.
					broadcastError(null, null);
				}
			} else if ("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null playlist or an empty filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME"));
			} else if ("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing here. It is handled at onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it leaves STALE, NOT_FOUND
	 * or ERROR_LOADING for the caller to broadcast. FileNotFoundException is caught first because
	 * it is a subclass of IOException.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// The time is read before opening, so the time spent opening does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, playlistFilename);
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// If this playlist was loaded properly but it is too old,
					// then do not return it. Instead, set its status
					// accordingly.
					long playlistAgeMillisecs = now - playlistFile.timestamp;
					// A max age of zero or less turns the check off, and a timestamp in the future
					// counts as stale. Example: a max age of 86400000 and an age of 90000000 give
					// STALE, and the playlist is never read.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// An IOException from readPlaylist leaves the status as LOADING until the
						// catch sets ERROR_LOADING.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean valid = (playlist != null && filename != null && !"".equals(filename));
		if (valid) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field, so a CANCEL can mark the writer, while onDestroy leaves it
			// alone because the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				// Clearing valid sends the failed write into the same ERROR_SAVING path as invalid
				// input.
				valid = false;
			}
		}
		if (!valid) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra is the last value passed to setStatus, so callers set the error status
	 * before calling this.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		// Notify the UI that something went wrong.
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * commit writes the value synchronously, so it is stored before any broadcast sent after this
	 * call and readStatus in a receiver sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Save the status.
		SharedPreferences prefs = getSharedPreferences(
				"com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
