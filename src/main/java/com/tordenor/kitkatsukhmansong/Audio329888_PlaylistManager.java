/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, chosen by the LOAD, EXPAND, SAVE or CANCEL action. Each step records its status in the
 * volatile field and in SharedPreferences under "STATUS", so the static isLoading, isExpanding and
 * isSaving helpers can read it from any component. Results go out as broadcasts, and a loaded or
 * expanded playlist is placed in the static currentPlaylist before its broadcast is sent. EXPAND
 * works on currentPlaylist, so it needs an earlier LOAD or setCurrentPlaylist call. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the loader and builder that the
 * running job checks after each step.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio329888_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance and other components can read it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields, not locals, so onStartCommand and onDestroy can reach the loader or builder
	 * of the job that is running.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Only ever set to true, so every later intent handled by this same instance is also treated
	 * as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Audio329888_PlaylistManager() {
		super("Audio329888_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null on a cancelled or failed open, a stale file, a missing file or a read error.
	 * A failed open sets ERROR_LOADING; after a cancelled one the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
        // Replaces any earlier loader, so a CANCEL now marks this load rather than an older save.
        loader = new Playlist.PlaylistLoader();
    	if (loader == null)
    		return playlist;
    	
    	try {
    		// Get current time
    		long currentTimeMillisecs = System.currentTimeMillis();
    		
    		// Load playlist
    		loader.open(this, filename);
    		
    		// Open failures are reported through hasFailed rather than by an exception, so they
    		// need this explicit check.
    		if (loader.hasFailed())
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		if ((loader.isCancelled()) || (loader.hasFailed()))
    			return playlist;
    		
    		// Determine if playlist is too old to use
    		long playlistAgeMillisecs = currentTimeMillisecs - loader.timestamp;
    		if (maxAgeMillisecs > 0) {
    			if ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)) {
    	    		setStatus(PlaylistStatus.STALE);
    				return playlist;
    			}
    		}
	
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    		playlist = null;
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    		playlist = null;
    	}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Also reached by SAVE before any playlist is loaded, since currentPlaylist is then null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
			
        // Replacing the field lets CANCEL mark this write. onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
        	return;
    	}
    	
    	try {
			loader.write(this, filename);
        	// SAVED is stored before the broadcast, so a receiver calling readStatus already sees
        	// it.
        	setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.example.musicapp.Audio329888.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
    	} catch (IOException e) {
    		e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.example.musicapp.Audio329888.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// The stored string is a constant name written by setStatus, which is what valueOf
			// needs.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, because an expand can end in a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.example.musicapp.Audio329888.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			// commit writes synchronously, so the new status is stored before the broadcast
    			// that follows it.
    			editor.commit();
    		}
    	}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.example.musicapp.Audio329888.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Takes the status field, so callers set the status before broadcasting the error.
    	intent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
	    	intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
    	if (playlistID != null)
	    	intent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.musicapp.Audio329888.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms, one day. Sending zero or less
				// turns off the age check.
				long maxAgeMillisecs = intent.getLongExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
	        	if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after the load has finished, so a cancel that arrives during a
				// successful read still throws the playlist away. The expander check also catches
				// a builder cancelled earlier in this instance.
				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.musicapp.Audio329888.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers find the new playlist through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.musicapp.Audio329888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// Carries the status that loadPlaylist left behind, such as NOT_FOUND, STALE
		        	// or ERROR_LOADING, so receivers can tell why nothing was loaded.
		        	broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", status.name());
		        	broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.example.musicapp.Audio329888.PlaylistManager.action.EXPAND".equals(action)) {
				boolean saveAfterExpanding = false;
				String filename = "";
				Playlist expandedPlaylist = null;
				
        		setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so a setCurrentPlaylist call during expansion does not change the
				// source midway.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistID = sourcePlaylist.id;

				// The four resource ids default to 0. Each one is resolved with getStringArray
				// further down.
				int filesResID = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
				// A save follows only when the flag is true and the filename is not empty.
				saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
			        	// The new builder keeps the source id and title. The lines below copy
			        	// creator, annotation, info and image, then add tracks from the four
			        	// arrays.
			        	expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
			        	if (expander != null) {
				        	String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
	
							expander.creator = sourcePlaylist.creator;
							expander.annotation = sourcePlaylist.annotation;
							expander.info = sourcePlaylist.info;
							expander.image = sourcePlaylist.image;
							
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			        	}
					}
				}
				
				// Catches a cancel that onStartCommand sent while addTracks or build was running.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				
				if (expandedPlaylist != null) {
					// The expanded result is stored and broadcast before the optional save, so
					// PLAYLIST_EXPANDED reaches receivers before PLAYLIST_SAVED or a save error.
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.musicapp.Audio329888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				
			} else if ("com.example.musicapp.Audio329888.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist changes this to ERROR_SAVING when there is no current playlist or
				// no filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.example.musicapp.Audio329888.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	if (intent != null) {
    		String action = intent.getAction();
    		if ("com.example.musicapp.Audio329888.PlaylistManager.action.CANCEL".equals(action)) {
    			// Runs on the main thread as soon as CANCEL arrives, instead of waiting in the
    			// queue, so a job already running on the worker thread sees these flags.
    			cancelled = true;
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    		}
    	}
    	// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
    	// with it.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
		// A loader in the middle of a write is not cancelled here while the status is SAVING. A
		// pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
			expander.cancel();
		super.onDestroy();
	}
}
