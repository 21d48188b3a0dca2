package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio329949_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread;
	 * volatile makes the latest instance visible there so it can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true in this class, by a CANCEL request; a new service instance starts with
	 * false.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value persisted by setStatus; error broadcasts send this field's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	
	public Audio329949_PlaylistManager() {
		super("Audio329949_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. E.g. with
	 * maxAge 86,400,000 (24 h), a file modified 25 h ago is STALE, and so is one modified in the
	 * future (elapsed < 0). A maxAge of 0 or less skips the age check. A failed read sets
	 * ERROR_LOADING; a cancelled one leaves the status unchanged.
	 */
	private Playlist loadPlaylist( String playlistFilename, long maxAge ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Captured before the read, so the age is measured from the start of the request,
				// not after a slow read.
				long now = System.currentTimeMillis();
				loader.open( this, playlistFilename );
		        if ( loader.hasFailed() ) {
		        	setStatus( PlaylistStatus.ERROR_LOADING );
		        }
		        if ( !loader.isCancelled()  &&  !loader.hasFailed()  ) {
		        	long elapsed = now - loader.timestamp;
		        	if ( maxAge > 0  &&  ( elapsed < 0  ||  elapsed > maxAge ) ) {
						setStatus( PlaylistStatus.STALE );
						playlist = null;
		        	} else {
		    			playlist = loader.readPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
		        	}
		        }
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, or valueOf throws.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextSource ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must be the same preferences name as in setStatus.
		SharedPreferences setting = contextSource.getSharedPreferences( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager", MODE_PRIVATE );
		if ( setting != null ) {
			if ( setting.contains( "STATUS" ) ) {
				status = PlaylistStatus.valueOf( setting.getString("STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success the
	 * early return keeps the error path from running.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist != null && filename != null  &&  ! "".equals(filename) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null ) {
				try {
					loader.write(this, filename);
					setStatus( PlaylistStatus.SAVED );
					
					// Intent to indicate that the playlist file has been "saved"
					Intent intent = new Intent();
					intent.setAction( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", filename );
           			sendBroadcast( intent );
					return;	// Success!  There's nothing else left to do to complete the save.
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
   /**
    * commit() writes synchronously, so readStatus called from another component sees the new value
    * at once.
    */
   private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;
        SharedPreferences setting = getSharedPreferences( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager", MODE_PRIVATE );
		if ( setting != null ) {
			SharedPreferences.Editor editor = setting.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", newStatus.name() );
				editor.commit();
			}
		}
    }
    
	/**
	 * Sends the current status, so setStatus must be called first to say which operation failed.
	 */
	private void broadcastError( String filename, String playlist_id ) {
		// Broadcast Intent for a failed operation
		Intent intent = new Intent();
		intent.setAction( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			intent.putExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlist_id != null ) {
			intent.putExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID", playlist_id );
		}
		sendBroadcast( intent );
	}

	static boolean isExpanding( ContextWrapper contextSource ) {
		return readStatus( contextSource) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading( ContextWrapper contextSource ) {
		PlaylistStatus status = readStatus( contextSource );
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand request may end with a save.
	 */
	static boolean isSaving( ContextWrapper contextSource ) {
		PlaylistStatus status = readStatus( contextSource );
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A read or write in progress is cancelled unless a save is running, so a save is not cut
		// short.
		if ( status != PlaylistStatus.SAVING
				&&  loader != null  &&  ( loader.isPending()  ||  loader.isRunning() )  ) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ( expander != null  &&  ( expander.isRunning()  ||  expander.isPending() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if ( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME" );
				// The default is 24 h (1000 × 60 × 60 × 24 = 86,400,000 ms). The caller may
				// override it, and 0 or less disables the age check.
				long maxAge = 1000L * 60L * 60L * 24L;
				maxAge = intent.getLongExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
				if ( filename == null  ||  "".equals(filename) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;	// There's nothing else left to do because the filename wasn't passed to this intent service
				}
				playlist = loadPlaylist( filename, maxAge );
				// Any cancellation flag wins over a successful read: currentPlaylist stays
				// unchanged and an error is broadcast instead.
				if ( cancelled
						||  (loader != null  &&  loader.isCancelled() )
						||  ( expander != null  &&  expander.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;	// There's nothing else left to do because the task has been cancelled
				}
				if ( playlist != null ) {
					if ( playlist != null ) {
						// Intent to indicate that the playlist file has been loaded
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// currentPlaylist is replaced only after a load that was neither stale nor
						// cancelled.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", filename );
	           			sendBroadcast( playlistLoadedIntent );
					}
				} else {
					// Intent to indicate that the playlist file has not been loaded
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					playlistNotLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Here the status tells why: STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS", status.name() );
					playlistNotLoadedIntent.putExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", filename );
	    			sendBroadcast( playlistNotLoadedIntent );
				}
			} else if ( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.action.EXPAND".equals( action ) ) {
            	// Without a current playlist nothing is built, and the request ends as
            	// ERROR_EXPANDING with a null id.
            	String sourcePlaylistId = null;
            	String saveFilename = null;
				playlist = null;
            	boolean saveAfterExpanding = false;
				setStatus( PlaylistStatus.EXPANDING );
				if ( currentPlaylist != null ) {
					sourcePlaylistId = currentPlaylist.id;
					// The ids default to 0, which is never a valid resource id, so a missing extra
					// makes getStringArray throw Resources.NotFoundException.
					int fileRes = intent.getIntExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titleRes = intent.getIntExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionRes = intent.getIntExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypeRes = intent.getIntExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					saveFilename = intent.getStringExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME" );
					// A save is done only when the flag is set and the filename is not empty. A
					// null filename is later rejected by savePlaylist with ERROR_SAVING.
					if ( ! "".equals(saveFilename)  &&  intent.getBooleanExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) {
						saveAfterExpanding = true;
					}
					if ( cancelled ) {
						// There's no need to continue further.  The cancellation has already been requested or completed.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						return;
					} else if ( currentPlaylist != null ) {
						Resources res = getResources();
						if ( res != null ) {
							// The expanded playlist keeps the source id, title, creator, link,
							// category and image.
							expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );
							if ( expander != null ) {
								String[] files = res.getStringArray( fileRes );
								String[] titles = res.getStringArray( titleRes );
								String[] descriptions = res.getStringArray( descriptionRes );
								String[] trackTypes = res.getStringArray( trackTypeRes );
								expander.creator = currentPlaylist.creator;
								expander.link = currentPlaylist.link;
								expander.category = currentPlaylist.category;
								expander.image = currentPlaylist.image;
								playlist =  expander.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
	            	}
					// A cancellation during building discards the result, and currentPlaylist is
					// not replaced.
					if ( expander != null  &&  expander.isCancelled() ) {
						// Someone requested cancellation of the expansion.
						// Regardless of whether the expansion has been completed, this should be considered complete.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylistId );
						return;	// There's nothing else left to do to complete the expansion.
					}
				}
            	if ( playlist != null ) {
            		// Successfully expanded new playlist without a cancellation in between
					setStatus( PlaylistStatus.EXPANDED );
					if ( playlist != null ) {
						// Intent to indicate that the playlist file has been expanded
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						playlistExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
	           			sendBroadcast( playlistExpandedIntent );
					}
					// Runs after the EXPANDED broadcast; the status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					if ( saveAfterExpanding ) {
						savePlaylist(playlist, saveFilename);
					}
            	} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, sourcePlaylistId );
            	}
			} else if ( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( "com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME" );
				// A null currentPlaylist ends as ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			} else if ( "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.action.CANCEL".equals( action ) ) {
				// Handled via onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the request arrives. Handling CANCEL in onHandleIntent would
		// wait until the running request ends, because requests are processed one at a time.
		if ( intent != null  &&  "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			// Handle subsequent requests for cancelling loading
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels again whatever is still running. The
			// CANCEL intent is still queued by super and ignored in onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
