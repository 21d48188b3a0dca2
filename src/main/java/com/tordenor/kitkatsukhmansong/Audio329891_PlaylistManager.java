/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a saved
 * playlist file, EXPAND rebuilds the current playlist from four resource string arrays, and SAVE
 * writes the current playlist to a file. Each step records its progress in shared preferences
 * through persistStatus, so the static isLoading, isSaving and isExpanding checks work from any
 * context without binding to the service. Results go out as broadcasts, with a separate ERROR
 * broadcast on failure. The loaded or expanded playlist is kept in a static field shared by all
 * instances. CANCEL is caught in onStartCommand and sets flags that the worker checks after each
 * stage.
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
 * Encapsulates methods for loading, expanding and saving the playlist.
 */
public class Audio329891_PlaylistManager extends IntentService
{
	// status values
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// working data
	private static Playlist currentPlaylist;
	private volatile boolean cancelRequested;
	/**
	 * Both loadPlaylist and savePlaylist replace this loader, so a cancel reaches only whichever
	 * loader was created last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;

	// member functions
	// -----------------------------------------------------------------------

	static boolean isLoading(ContextWrapper context)
	{
		// Reads the persisted value rather than the status field. EXPANDING counts as both loading
		// and saving, because EXPAND may end with a save.
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	public Audio329891_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio329891_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// CANCEL is handled here because onStartCommand runs as soon as the intent arrives. In
			// onHandleIntent it would wait in the queue behind the very task it is meant to stop.
			if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.action.CANCEL".equals(action))
			{
				// set working flags and cancel loading
				cancelRequested = true;

				// cancel current tasks
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// The intent is still passed to super below, so CANCEL is also queued;
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader is left alone while the status is SAVING, so a write in progress is not marked
	 * cancelled when the service is torn down.
	 */
	@Override
	public void onDestroy()
	{
		// cancel current tasks
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isRunning() || playlistStore.isPending()))
		{
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// extract the action
			final String action = intent.getAction();

			if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.action.LOAD".equals(action))
			{
				// update status
				persistStatus(PlaylistStatus.LOADING);

				// get the expiry age
				long maxAge = intent
						.getLongExtra(
								"com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				// get the playlist filename
				final String fileName = intent
						.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME");

				// sanity check the file name
				if (fileName == null || "".equals(fileName))
				{
					// update status and broadcast
					persistStatus(PlaylistStatus.ERROR_LOADING);
					// A null file name is left out of the error broadcast, because broadcastError
					// adds FILENAME only when it is non-null; an empty name is sent as is.
					broadcastError(fileName, null);
					return;
				}

				// load playlist
				Playlist playlist = loadPlaylist(fileName, maxAge);

				// if cancelled, broadcast error
				final boolean taskCancelled = (playlistStore != null)
						&& playlistStore.isCancelled();
				// Checked after loadPlaylist returns. This catches a CANCEL that arrived during
				// the load, or a cancelled expander left over from an earlier EXPAND in this same
				// instance.
				if (cancelRequested || taskCancelled
						|| ((expander != null) && expander.isCancelled()))
				{
					// task was cancelled, broadcast
					persistStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// A null result without cancellation means loadPlaylist has already persisted
				// STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist != null)
				{
					// set the current playlist
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before sendBroadcast, so receivers can fetch
						// it through getCurrentPlaylist. The status stays FRESH, as loadPlaylist
						// left it.
						setCurrentPlaylist(playlist);
						broadcast
								.putExtra(
										"com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME",
										fileName);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status
							.name());
					broadcast
							.putExtra(
									"com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME",
									fileName);
					sendBroadcast(broadcast);
				}
				return;
			}

			else if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.action.EXPAND".equals(action))
			{
				// update status
				persistStatus(PlaylistStatus.EXPANDING);

				// final playlist instance
				Playlist playlist = null;

				// preserve original playlist info
				final Playlist originalPlaylist = getCurrentPlaylist();

				// EXPAND needs an earlier LOAD or EXPAND to have set the current playlist.
				if (originalPlaylist == null)
				{
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is kept apart so the later error broadcasts can name the playlist even if
				// expansion produces nothing.
				final String playlistId = originalPlaylist.id;

				if (cancelRequested)
				{
					// update status and broadcast
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else
				{
					// get playlist creation args
					final int filesResId = intent
							.getIntExtra(
									"com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final Resources resources = getResources();

					if (resources != null)
					{
						// expand the current playlist
						expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
								originalPlaylist.title);
						// The four arrays are read with the ids from the intent extras and passed
						// to addTracks together.
						if (expander != null)
						{
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// carry over the original playlist's metadata
							final Playlist.PlaylistBuilder builder = expander;
							// Only id and title go through the builder's constructor; the other
							// metadata is copied field by field so the expanded playlist keeps it.
							builder.creator = originalPlaylist.creator;
							builder.annotation = originalPlaylist.annotation;
							builder.info = originalPlaylist.info;
							builder.image = originalPlaylist.image;
							playlist = builder
									.addTracks(files, titles, descriptions,
											trackTypes)
									.build();
						}
					}
				}

				// if task was cancelled, broadcast error
				if (expander != null && expander.isCancelled())
				{
					// task was cancelled, broadcast error
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// broadcast result
				boolean callSave = false;
				// A null name passes the callSave check below, since an empty string does not
				// equal null. savePlaylist then rejects it and broadcasts ERROR_SAVING.
				final String fileName = intent
						.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME");

				if (playlist != null)
				{
					persistStatus(PlaylistStatus.EXPANDED);
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						// This replaces the static playlist with the expanded one before receivers
						// are told.
						setCurrentPlaylist(playlist);
						broadcast
								.putExtra(
										"com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						sendBroadcast(broadcast);
					}
					// Saving happens only when SAVE_AFTER_EXPANDING is true and expansion
					// succeeded. Then savePlaylist moves the status from EXPANDED on to SAVING.
					callSave = (!"".equals(fileName) && intent
							.getBooleanExtra(
									"com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
				}

				else
				{
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				if (callSave)
					savePlaylist(playlist, fileName);
				return;
			}

			else if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.action.SAVE".equals(action))
			{
				// update status
				persistStatus(PlaylistStatus.SAVING);

				// get the playlist filename
				final String fileName = intent
						.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME");

				// save the playlist
				savePlaylist(getCurrentPlaylist(), fileName);
				// SAVE writes whatever the static current playlist holds. If it is null,
				// savePlaylist reports ERROR_SAVING.
				return;
			}

			else if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.action.CANCEL".equals(action))
			{
				// intercepted in onStartCommand
				return;
			}
		}
	}

	// -----------------------------------------------------------------------

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error. Each case
	 * persists its own status, except a cancelled open.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// load playlist
		Playlist newPlaylist = null;
		// Each load builds a new loader and stores it in the field, so onStartCommand and
		// onDestroy can mark it cancelled.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
		{
			return null;
		}
		try
		{
			// The time is taken before open, so the age is measured from when the request started,
			// not from when the file finished opening.
			final long now = System.currentTimeMillis();
			playlistStore.open(this, fileName);
			if (playlistStore.hasFailed())
			{
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled open returns null without persisting a status. The status stays LOADING
			// until onHandleIntent records CANCELLED_LOADING.
			if (playlistStore.isCancelled() || playlistStore.hasFailed())
			{
				return null;
			}
			final long then = playlistStore.timestamp;
			final long age = now - then;
			// With the default maxAge of one day (86,400,000 ms), a timestamp 90,000,000 ms old
			// gives age > maxAge and so STALE. A timestamp in the future gives a negative age and
			// is also stale. A maxAge of zero or less turns the check off.
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				// playlist is stale
				persistStatus(PlaylistStatus.STALE);
				return null;
			}
			newPlaylist = playlistStore.readPlaylist(this);
			persistStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException fnfe)
		{
			// FileNotFoundException is a subclass of IOException, so this catch has to come before
			// the general one for NOT_FOUND to be reported.
			persistStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			persistStatus(PlaylistStatus.ERROR_LOADING);
			newPlaylist = null;
		}

		// playlist was loaded successfully
		return newPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context
				.getSharedPreferences("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the name is null
	 * or empty, or the write throws IOException. Only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			persistStatus(PlaylistStatus.SAVING);

			// save playlist
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				// Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
				playlistStore.write(this, fileName);

				// update status
				persistStatus(PlaylistStatus.SAVED);

				// broadcast the save
				Intent broadcast = new Intent();
				broadcast
						.setAction("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME",
						fileName);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// save attempt failed, broadcast error
		persistStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Also updates the status field, which broadcastError and the PLAYLIST_NOT_LOADED extra read,
	 * so callers persist a status before they broadcast.
	 */
	private void persistStatus(PlaylistStatus value)
	{
		// set status and flush to shared prefs
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value right away.
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is taken from the status field at send time, so it reflects the most recent
	 * persistStatus call.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status
				.name());
		if (fileName != null)
			broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
