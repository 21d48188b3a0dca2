/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar, times) and a track-info dialog, all driving a bound
 * AudioService through start-service intents. The track list either comes straight from resource
 * arrays or, when expandable, from Audio329992_PlaylistManager, which loads, expands and saves it
 * and answers through broadcasts. onStart binds the audio service and registers the receivers, and
 * onStop undoes all of it and saves the playlist. The shared `playlist` field may be swapped for
 * the service's or manager's instance, while shuffle and repeat modes persist in shared
 * preferences and are pushed to both playlists.
 */
package com.tordenor.kitkatsukhmansong;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, list-item-click and list-context-menu listener, so every control and row
 * event is routed back into the methods below.
 */
public class Audio329992 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * a fixed style name.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Last text put in the track title view. It is saved in the bundle, restored in onCreate, and
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set to -1 until onCreate looks up the app-name resource, which the share text falls back to
     * when a track gives no text.
     */
    int appNameId = -1;
    /**
     * Set-sound request in flight: 1 ringtone, 2 notification, 3 alarm, with -1 meaning none. It
     * is paired with pendingItemIndex, and both are set and reset together so a permission answer
     * arriving later knows what to do.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart; the intents sent to the service still
     * carry player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private Toast toast = null;
    /**
     * Both tints start equal and are replaced by applyToolbarTheme; active marks playing controls
     * and enabled modes, inactive marks modes that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * When true, the next service connection or playlist refresh plays track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Remembers a refresh spinner requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; bindPending covers
     * the gap between bindService and the connection callback so onStart does not bind twice.
     */
    private boolean audioServiceBound = false;
    private boolean bindPending = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private AsyncLoader trackLoader;

    // Context and options menu flags
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Whether the options menu keeps its refresh action; true only for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshActionNeeded;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Track-info dialog state kept in fields so it survives recreation: whether dialog 2 is up,
     * its scroll offset and the texts applyTrackInfoFields shows.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    View trackInfoView;

    /**
     * URI compared by hasNewHtml before a stream metadata fetch; a live stream whose URI equals it
     * skips the fetch and shows empty stream info. Volatile because it may be read off the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched for the progress dialog; saved as a parcelable so a
     * recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    private AudioServiceReceiver audioServiceReceiver;
    private int toolbarColor;
    private boolean blinkOn;
    private int lastRotation = -1;

    /**
     * Each tick flips the elapsed-time label between visible and invisible; it is started while
     * paused and stopped on other states, which also force the label visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Posts track info dialog updates to the UI thread
    private final Handler handler = new Handler();

    /**
     * Self-rescheduling seek bar refresher: each run reads the service position and posts itself
     * again one second later while the service is playing. The loop ends when playback stops, the
     * service reference is null or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    // A position of -1 means none is known, so the label reads "0:00"; otherwise
                    // e.g. 83000 ms is formatted by TimeFormatter.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // If still playing, schedule another update (every 1000 ms)
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the bound AudioService and reconciles playlists: the activity adopts the service's
     * instance when both hold the same list, or hands its own to a service that has none.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, which is unwrapped here;
            // updateSeekBar then needs audioService set to refresh.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updateSeekBar();

            // A service found paused makes the elapsed time blink at once, as the paused broadcast
            // would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // If the service's instance of Playlist holds the same playlist as our local instance,
            // get a reference to the service's instance. If the service doesn't have a Playlist
            // instance, apply ours to the service.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlistFromService = audioService.getPlaylist();

                    // Only a non-empty service playlist counts; a null or empty one is replaced by
                    // the activity's list in the else branch.
                    if ((playlistFromService != null) && (playlistFromService.size() != 0)) {
                        // Use the service's Playlist instance if it is the same playlist
                        if (playlist.isSamePlaylist(playlistFromService)) {
                            // Adopting the service's instance makes later index and mode changes
                            // on either side act on one shared object; the adapter is pointed at
                            // it too so rows show the service's current track.
                            playlist = playlistFromService;
                            // Clearing the resume position and the pending resume makes the next
                            // play start from the beginning rather than a stored offset.
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);

                            AudioListAdapter adapter =
                                    (AudioListAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(playlistFromService);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                    }

                    // Deferred auto-play requested before the service was bound is carried out
                    // now, once, then cleared.
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Indicators always follow the saved preferences, not the playlist fields, so they
            // match what the shuffle and repeat controls read.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference, and the next onStart
            // can bind again because the flag is false.
            audioServiceBound = false;
        }
    };

    /**
     * Binds to the cache service and, on connect, queues the cache data file name with it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queue("Audio329992_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the track loader together with the cache binding.
            trackLoader = null;
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache entry with the disk and with the
     * audio service, returning a Boolean that says whether rows must be redrawn. The `activity`
     * field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio329992 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needToRefresh = false;

            // Nothing to reconcile without both a playlist and a bound cache service; the result
            // is then false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                boolean retainWhenOffline = CacheSettings.isCacheEnabled();

                // With a bound audio service, the pass also corrects transient play states and
                // marks the current item's live state; the else branch below only checks
                // retention.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in as
                    // current, so the current-item checks below compare against it.
                    AudioItem currentItem = isPlayingThisPlaylist?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Is this item in the cache? If so, check the state of the cached file and
                        // the network connectivity.
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean okToKeep;

                                // A cached file is kept only when offline retention is on, the URI
                                // is non-empty and the file still exists on disk; any failure
                                // clears the cached flag and asks for a redraw.
                                if (!retainWhenOffline || (activity.cacheService == null) ||
                                        (uri == null) || (uri.length() <= 0)) {
                                    okToKeep = false;
                                } else {
                                    File file = new File(activity.cacheService.getPath(uri));
                                    okToKeep = file.exists();
                                }

                                if (!okToKeep) {
                                    // The cached file may not be kept, so remove it.
                                    activity.cacheService.setCached(uri, false);
                                    needToRefresh = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // A queued entry starts downloading only with auto-download on and
                            // only for cacheable, non-live items; live streams stay queued.
                            if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needToRefresh = true;
                                }
                            }
                        }

                        // The service's current item gets its state from the service: STREAMING
                        // when played over the network, PLAYING when played from the cached file,
                        // PAUSED when paused. Each sets a redraw.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    // Streaming while caching
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    // Playing the cached file
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }

                                needToRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                needToRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the retention rule is applied; play states
                    // are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.isCached(uri)
                                && activity.cacheService.getItem(uri).cached) {
                            boolean okToKeep = retainWhenOffline && (uri != null) && (uri.length() > 0)
                                    && new File(activity.cacheService.getPath(uri)).exists();

                            if (!okToKeep) {
                                activity.cacheService.setCached(uri, false);
                                needToRefresh = true;
                            }
                        }
                    }
                }
            }

            // AsyncTask here is raw, so the flag is boxed into an Object and unboxed in
            // onPostExecute.
            return (new Boolean(needToRefresh));
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needToRefresh = (Boolean) result;

            // A cancelled task, e.g. from onStop, never touches the views; otherwise a full redraw
            // picks up the new cache states.
            if (!isCancelled() && needToRefresh) {
                // Force the RecyclerView to be updated with any changes in the items'
                // cache states.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Row taps with a negative position are ignored; any other position starts that track through
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            // Ignore the click
        } else {
            playTrack(position);

            String eventName = getEventName();
            String partner = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. The row position becomes each item's id and the
        // group id selects the action, e.g. group 1 with id 4 means set row 4 as ringtone, which
        // onContextItemSelected decodes.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the row has an item; otherwise a generic
            // header is used.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            // Can't set ringtone on WiFi-only devices
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Notification, alarm and share entries follow their enable flags only; they need no
        // telephony check.
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final String getActivityTitleForAnalytics() {
        return(getString(R.string.Audio329992_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Audio");
    }

    @Override
    protected final boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected final boolean isDetailActivity() {
        return(false);
    }

    /**
     * Asks the shared checker whether the parent activity can be reached from this screen.
     */
    @Override
    protected final boolean isParentReachable() {
        return(parentChecker.isReachable(this, "material"));
    }

    @Override
    protected final boolean isToolbarEnabled() {
        return(true);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsAndSet. If the grant now holds, the stored set-sound request
        // continues into the storage permission step; if not, the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                        setAsSoundWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Play, pause and stop are sent to the service as intents; previous
     * and next go to the service only when it plays this list, otherwise they move the local
     * selection.
     */
    @Override
    public final void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play needs the bound service. It first receives this activity's playlist, then a play
        // intent with the list's current index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Give the service this activity's playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX",
                        (playlist != null)? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String partner = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays another list, previous only moves this list's current index
            // and redraws the rows; no audio starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
            // playlist field.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu; -1 marks items not built
     * there, which go to the superclass. Each handled group returns true.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return(super.onContextItemSelected(item));
        }

        int group = item.getGroupId();
        String eventName;
        String partner;

        switch (group) {
            // Set-sound groups 1 to 3 first need the write-settings grant; without it the user is
            // sent to grant it, and the same code and position resume afterwards.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }

                break;
            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }

                break;
            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }

                break;
            // Shares the row's track text as plain text. A missing playlist or item shows an error
            // toast and no chooser opens.
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    String nowPlayingText = "";

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null) {
                            nowPlayingText = buildNowPlayingText(item2);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppBranding.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the matching metadata fetch.
            case 6: // Get track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(3);
                    }
                }

                break;
            // Pre-fetch applies only to cacheable, non-live items. Without a bound cache service,
            // a DOWNLOAD intent with the URI and auto-play on starts the service; otherwise the
            // bound service is called directly with auto-play true.
            case 11: // Pre-fetch
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if ((item2 != null) && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            // Start the service to download the item.
                            Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", true);
                            startService(intent);
                        } else {
                            cacheService.download(item2.uri, false, true);
                        }

                        eventName = getEventName();
                        partner = getActivityTitleForAnalytics();
                    }
                }

                break;
            // Same as group 11 but with auto-play off in both the intent and the direct call.
            case 12: // Pre-fetch without auto-play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if ((item2 != null) && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            // Start the service to download the item.
                            Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(item2.uri, false, false);
                        }
                    }
                }

                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: // Pause download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }

                break;
            // Both play groups do the same thing here: start the row's track.
            case 14: // Play
            case 15: // Play when Ready
                playTrack(position);

                eventName = getEventName();
                partner = getActivityTitleForAnalytics();

                break;
            // Pause applies only when the service plays this list and the row is its current item,
            // so pausing another row does nothing.
            case 16: // Pause
                // If this is the currently playing item, pause it.
                boolean pause = false;

                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = playlist.isCurrent(position);

                    pause = samePlaylist && isCurrentItem;
                }

                if (pause) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            case 17: // Stop
                boolean stop = false;

                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = playlist.isCurrent(position);

                    stop = samePlaylist && isCurrentItem;
                }

                if (stop) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            // Restart seeks the current playing item to 0 and resets its cached position too; for
            // any other row only the cached position is reset, and only when the cache service is
            // bound. Rows redraw only if something changed.
            case 18: // Restart
                boolean working = false;

                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = playlist.isCurrent(position);

                    if (samePlaylist && isCurrentItem) {
                        // Restart the current item from the beginning.
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        working = true;

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        // Otherwise only reset the cached item's position.
                        cacheService.setPosition(playlist.getUri(position), 0);
                        working = true;
                    }

                    if (working) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // Deletes the row's cached copy directly when the cache service is bound, otherwise
            // through a DELETE intent that starts it.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item2.uri);
                        } else {
                            Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            default:
                return(super.onContextItemSelected(item));
        }

        return(true);
    }

    /**
     * Builds the screen, restores saved dialog and status state, then picks the playlist source: a
     * load already running, a saved expandable playlist, or the resource arrays.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio329992_activity_title);

        // The controls layout is inflated into the stub; the null check covers a layout without
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id given in its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Create listener for buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Fixed size is allowed because row content changes do not resize the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppBranding.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the state written by onSaveInstanceState; a saved pending item means a
        // track-info fetch was cut off and onPrepareDialog will start it again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the last status text to the title view at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // A load or expansion already running is left alone; its broadcast delivers the playlist,
        // and only a running expansion restarts the spinner.
        if (Audio329992_PlaylistManager.isLoading(this)) {
            // If the playlist is being loaded or expanded now, restore the view.
            if (savedInstanceState == null) {
                // New run - check whether the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio329992_track_types, R.array.Audio329992_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Audio329992_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // If the playlist is expandable, load the saved playlist file.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio329992_track_types, R.array.Audio329992_track_files);

            // Expandable lists load from the saved JSON file, accepting a copy up to one day old,
            // or passing 0 instead while a track-info dialog is showing or being fetched.
            if (playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo)?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable - build the playlist from resources.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                builder.path = "Audio329992/playlist_810461_702461_329992";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio329992_track_files,
                        R.array.Audio329992_track_titles,
                        R.array.Audio329992_track_descriptions,
                        R.array.Audio329992_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, layout);

        // The display rotation is recorded at creation.
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar color is known yet, so the colors come from the theme overlay.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view, dialog 3 the indeterminate progress shown while metadata
     * loads; other ids go to the superclass.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        Dialog alertDialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in a field so applyTrackInfoFields and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the showing flag, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item, then removes the dialog so the next showDialog(3) builds and
                        // prepares it anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                alertDialog = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }

        return alertDialog;
    }

    /**
     * Inflates the options menu; share becomes an always-shown action, and refresh is kept only
     * for expandable lists.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            // The refresh item is kept so the spinner can be put on it; a spinner asked for before
            // the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, layout);
    }

    /**
     * Cancels a running info fetch and stops the blink so nothing touches views after destruction;
     * the service reference is dropped.
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
    }

    /**
     * Options handler. Items that leave `matched` false, such as the shuffle choices, are also
     * passed to the superclass after their mode is applied.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean matched = true;
        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String eventName;
        String partner;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved first so the refreshed list scrolls back to it.
            case R.id.refresh:
                // Save the current list position and expand the playlist again.
                saveListPosition();
                expandPlaylist();

                eventName = getEventName();
                partner = getActivityTitleForAnalytics();

                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                matched = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                matched = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    matched = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    matched = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    matched = false;
                }

                break;
            // Share text prefers the service's now-playing text when it is prepared, adding the
            // current item's URI when shareable; otherwise the local current item is used, then
            // the app name.
            case R.id.share:
                String nowPlayingText = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The service's no_track placeholder is not shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppBranding.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                break;
            default:
                matched = false;
                break;
        }

        if (!matched) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saving the scroll position and player state here means it is stored whenever the activity
     * leaves the foreground.
     */
    @Override
    protected final void onPause() {
        super.onPause();

        saveListPosition();

        // Configuration-change retention ends once the activity pauses.
        retainingInstance = false;
    }

    /**
     * Pushes the trackInfo* fields into the info dialog's view; nothing to do before the view
     * exists.
     */
    void applyTrackInfoFields() {
            // Each of the five optional sections is shown with its heading and divider only when
            // its text is non-empty, and hidden as a unit otherwise.
            if (trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    // A missing or empty title shows the no-title text instead of a blank line.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }

                View headingPane = trackInfoView.findViewById(R.id.artist_heading);
                View linePane = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.VISIBLE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.GONE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingPane = trackInfoView.findViewById(R.id.album_heading);
                linePane = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.VISIBLE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.GONE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingPane = trackInfoView.findViewById(R.id.year_heading);
                linePane = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.VISIBLE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.GONE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingPane = trackInfoView.findViewById(R.id.shoutcast_heading);
                linePane = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.VISIBLE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.GONE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingPane = trackInfoView.findViewById(R.id.description_heading);
                linePane = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.VISIBLE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout has measured the new
                            // description; scrolling now could be clamped to zero.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingPane != null) {
                        headingPane.setVisibility(View.GONE);
                    }

                    if (linePane != null) {
                        linePane.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Ends the track-info fetch: the task and the pending item are dropped.
     */
    void dismissLoadingDialog() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Starts the next info dialog at the top; the trackInfo* fields are left as they are.
     */
    void resetTrackInfoCache() {
        trackInfoScrollY = 0;
    }

    /**
     * For dialog 2 the fields are pushed into the view. For dialog 3 the fetch matching the
     * pending item's type starts: stream metadata for live streams, asset or file metadata
     * otherwise, each reporting back through a callback.
     */
    @Override
    protected final void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                applyTrackInfoFields();
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    String bumpedUrl = pendingItem.uri;

                    // A live stream whose URI equals lastBadHtml skips the fetch and shows the
                    // info with empty stream data straight away.
                    if (hasNewHtml(pendingItem.uri)) {
                        Audio329992_MetadataListener callback = new Audio329992_MetadataListener(this, pendingItem);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        infoTask = task;
                        task.execute(bumpedUrl);
                    } else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    // The local copy keeps the item reachable in the catch branch after the field
                    // is cleared there.
                    AudioItem pendingItem = this.pendingItem;
                    Audio329992_TrackInfoCallback callback = new Audio329992_TrackInfoCallback(this, pendingItem);

                    if (pendingItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;
                        AssetFileDescriptor afd = null;

                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist.folder;

                            if ((folder != null) && (folder.equals("") == false)) {
                                // Asset paths are relative to the playlist folder, e.g. folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                                // folder leaves the uri as is.
                                uri = folder + "/" + uri;
                            }

                            afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback callback is posted to the UI thread with the item, so the
                            // dialog still resolves.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio329992_TrackInfoFallback(this, pendingItem));
                            }

                            return;
                        }
                    } else {
                        String bumpedUrl = pendingItem.uri;
                        FileMetadataTask task = new FileMetadataTask(callback);
                        infoTask = task;
                        task.execute(bumpedUrl);
                    }
                }
            } else {
                // Reaching the progress dialog with no pending item posts an error toast instead.
                if (handler != null) {
                    handler.post(new Audio329992_ShowErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens, so they reflect changes made from the indicators.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                int subId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subId = R.id.shuffle_mode_off;
                } else {
                    subId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(subId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int subId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(subId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Codes 1 to 3 are the storage requests made by setAsSoundWithPermission and map to ringtone,
     * notification and alarm types. The pending request is cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returning to an expandable list re-syncs it with the manager's status: EXPANDED expands
     * again, SAVED reloads a copy up to one day old, and other statuses do nothing.
     */
    @Override
    protected final void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio329992_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves dialog and status state for recreation. The scroll offset is read from the live dialog
     * only while it is showing, otherwise the stored value is kept.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once, guarded by the bound and pending flags, and registers the
     * three receivers, which onStop unregisters and nulls so each start registers them again.
     */
    @Override
    protected final void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.tordenor.kitkatsukhmansong.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then fills audioService.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs now to disable or refresh the seek bar; the connection callback calls it again once
        // the service arrives.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds, unregisters receivers and drops cached views.
     */
    @Override
    protected final void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio329992_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when bound or while a bind is pending. bindPending is cleared so the next
        // onStart binds again.
        if (audioServiceBound || bindPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes later updates look them up again; a null seekBar also ends the
        // progress loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the title color
     * is still applied.
     */
    @Override
    protected final void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    @Override
    protected final void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text, e.g. title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)", plus a space and the URI when shareable. With no title only the URI is used, and the
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";

                    if (haveArtist) {
                        trackTitle += artist;

                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            trackTitle += album;

                            if (haveYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                trackTitle += year;
                            }
                        }
                    }

                    trackTitle += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                nowPlayingText = trackTitle;
            } else {
                String uriString = item.uri;

                if ((uriString != null) && (uriString.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return(getString(R.string.listening_to, nowPlayingText));
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return(getString(nameResId));
    }

    /**
     * Counts as telephony when the phone type is not NONE; with no TelephonyManager the device is
     * assumed to have one.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            has = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return(has);
    }

    /**
     * Compares the given text, in practice a stream URI, with lastBadHtml: true only when non-null
     * and different.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNewHtml = (html != null) && !html.equals(lastBadHtml);

        return(hasNewHtml);
    }

    /**
     * True only when the service is bound, this activity has a playlist and the service's playlist
     * is the same list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean hasPlaylist = (audioService != null) && (playlist != null);
        boolean sameList = hasPlaylist && playlist.isSamePlaylist(audioService.getPlaylist());

        return(sameList);
    }

    /**
     * Records the request before checking storage permission, since the dialog, permission and
     * settings callbacks read these fields. With the permission already granted, it starts the
     * set-sound service for the stored type and clears the request.
     */
    private void setAsSoundWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;

        boolean granted = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!granted) {
            // Request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio329992.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No need to show a rationale - request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // The permission has been granted - proceed
            switch (permissionRequestCode) {
                case 1: // ringtone
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON; maxAgeMillis is passed as the maximum age
     * of that file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asynchronously load the playlist.
        Intent intent = new Intent("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.action.LOAD", null, this,
                Audio329992_PlaylistManager.class);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329992_playlist.json");
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields from an item and optional stream data, then swaps the progress dialog
     * for the info dialog. The UI work is posted to the handler, so callers off the UI thread can
     * use it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        final String newline = System.getProperty("line.separator");

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Compared by reference against the empty instance; stream data adds the
                    // current song under the item title after a blank line, e.g. "Station", blank
                    // line, "Song".
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate are each put on their own line.
                        int statusResId = (info.status != 0)?
                                R.string.metadata_status_online : R.string.metadata_status_offline;

                        trackInfoShoutcast = getString(statusResId) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so they are blanked to hide those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list, reshuffling it for SHUFFLE, and to the service's
     * list, which is reshuffled only when its order differs from the local one. The mode is
     * persisted under PLAYLIST_MODE with commit, so it is written before return.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    // Re-shuffle the service's playlist unless it matches this one.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The toast is shown only for a non-empty message; the options menu passes null and gets
        // none.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle indicator: active for SHUFFLE, inactive otherwise. SEQUENTIAL falls
     * through into default, which also resets the icon, while SHUFFLE only changes the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            int colorFilter = inactiveColor;

            switch (shuffleMode) {
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                case SEQUENTIAL:
                    colorFilter = inactiveColor;
                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            btn.setColorFilter(colorFilter, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the indicator and persists
     * it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat icon and tint per mode: ONE_TRACK shows the repeat-one icon, ALL_TRACKS
     * and ONE_TRACK are active. The SRC_IN filter at the end is applied in every case and replaces
     * any earlier filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            int colorFilter = inactiveColor;

            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
            }

            button.setColorFilter(colorFilter, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android M no write-settings grant exists, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return(granted);
    }

    /**
     * Stores the request, then asks the user in a dialog; OK opens the system write-settings
     * screen for this app with request code 50, whose result returns through onActivityResult.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.tordenor.kitkatsukhmansong");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the `which` value; cancel
     * goes to the separate listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio329992.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only while the service is playing this activity's list; any other
     * state shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pushes a newly received playlist to the service. If the service holds a different instance
     * of the same list, the new list's current index is aligned to the service's current item; if
     * it holds a different list, the service is left alone.
     */
    private void applyPlaylistToService(Playlist fromActivity) {
        if ((audioService != null) && (fromActivity != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                // Compared against the playlist field; callers pass that same field, so matching
                // means the service already has this instance.
                boolean create = !currentPlaylist.isSameInstance(playlist);

                if (create) {
                    if (currentPlaylist.isSamePlaylist(fromActivity)) {
                        int index = currentPlaylist.getCurrentIndex();

                        // The service's index is trusted only when it still points at the track
                        // being played; otherwise the track is found in the new list, first as an
                        // item, then by URI.
                        if ((index == -1) || !AudioItem.areSameTrack(currentPlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();

                            if (item != null) {
                                index = fromActivity.indexOf(item);

                                if (index == -1) {
                                    index = fromActivity.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if (fromActivity.isValidIndex(index)) {
                            fromActivity.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }

                // The new list takes over the service's playback state before it replaces the
                // service's list.
                fromActivity.playerState = audioService.getState();
            }

            audioService.setPlaylist(fromActivity);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick indicator taps replace its text instead of queueing several.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints. A title color from the toolbar becomes the active color; -1 takes
     * the primary text color of the toolbar theme overlay. The inactive color is the overlay's
     * secondary text color, or the active color when there is no overlay.
     */
    private void applyToolbarTheme(int toolbarTitleColor) {
        int themeOverlayResId;

        if (toolbarTitleColor != -1) {
            activeColor = toolbarTitleColor;
        } else {
            themeOverlayResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeOverlayResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeOverlayResId));
            }
        }

        inactiveColor = activeColor;
        themeOverlayResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeOverlayResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, themeOverlayResId), activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Hands a row to the set-sound service after the checks: external storage mounted, a valid
     * row, not a live stream, and telephony for ringtones. Each failed check shows its own toast
     * and nothing starts.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    boolean hasTelephony = hasTelephony();

                    if (!hasTelephony) {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds continue.
                        switch (ringtoneType) {
                            case RingtoneManager.TYPE_RINGTONE:
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();

                                return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays a row: sets the list index, hands the list to the service with resume cleared, and
     * sends a play intent with the index. Nothing is sent when the adapter has no item there or
     * the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar refetch it and set the new
                // now-playing text.
                trackTitleView = null;

                // When not bound, the same play intent is reused to bind; otherwise the seek bar
                // refreshes at once.
                if (!audioServiceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A track-less
     * playlist carrying path, modes and owner is staged as the manager's current playlist first,
     * and the rebuilt list is saved to the same JSON file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio329992_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);

        builder.path = "Audio329992/playlist_810461_702461_329992";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio329992_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio329992_track_files);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio329992_track_titles);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio329992_track_descriptions);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio329992_track_types);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329992_playlist.json");
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only given the new list.
     * The view then scrolls to the saved row, and any deferred auto-play runs.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio329992));
        } else {
            adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        // The scroll row comes from this activity's own preferences, not the shared file used for
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Auto-play starts track 0 only when the service is stopped, or paused on another
            // list; the request is cleared either way.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.tordenor.kitkatsukhmansong.AudioActivity", Context.MODE_PRIVATE);

        return(prefs);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none is stored; an unknown stored name
     * makes valueOf throw IllegalArgumentException. The playlist and service fallbacks apply only
     * when the preferences are null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for shuffle, defaulting to SEQUENTIAL under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * list's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Removes the spinner and any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Puts the spinner on the refresh item when it exists; otherwise the request is deferred until
     * onCreateOptionsMenu creates the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Update the SeekBar's "thumb" position and schedule updates if playing
    private void updateSeekBar() {
        // The view is looked up on every call, which also restores the field after onStop cleared
        // it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // The bar is enabled only while the service is bound and plays this list; for any other
        // list it stays disabled.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // Set the max value and current progress
            if (audioService.isPrepared()) {
                // The bar's range is the track duration, so progress values are milliseconds, like
                // the position passed to seekTo.
                seekBar.setMax(audioService.getDuration());

                // The title is set here only after the view was dropped, e.g. by playTrack or
                // onStop, so broadcasts keep control of it the rest of the time.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalMs = audioService.getDuration();
                String totalTime = (totalMs != -1)? TimeFormatter.format(totalMs) : "0:00";

                setTotalTime(totalTime);

                // If still playing, schedule another update
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call; only user drags seek, and only while the
            // service still plays this list, though the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    // Only react if the user is dragging
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set the play/pause buttons now that the service is started
            boolean isPlaying = audioService.isPlaying();

            updatePlayPauseButtons(isPlaying);
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Stages the current playlist in the manager's static slot, then requests a SAVE to the same
     * file name used by load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.action.SAVE", null, this,
                Audio329992_PlaylistManager.class);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329992_playlist.json");
        Audio329992_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered in onStart for the two set-sound outcome actions and matches both.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist, push it
     * to the service and redraw; NOT_LOADED starts an expansion; an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = "com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);

            if (success) {
                // Computed before the local list is replaced: true when the service is bound and
                // has no list or the same list as the old local one, and only then does the
                // service get the new list again below.
                success = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist localPlaylist = Audio329992_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A freshly loaded list is saved back at once; the expanded path skips this
                    // because the expansion was asked to save after expanding.
                    savePlaylist();

                    if (success) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // A service found paused on this list starts the blink, as on connection.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        // Blink the elapsed time while paused
                        boolean isPaused = (audioService.getState() ==
                                AudioService.PlaybackState.Paused);

                        if (isPaused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                success = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist localPlaylist = Audio329992_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (success) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.tordenor.kitkatsukhmansong.Audio329992.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name; valueOf throws on an unknown
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts in the transport bar, but only while the service plays this
     * activity's list; broadcasts for other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts unless the service is playing this activity's playlist.
                return;
            }

            if ("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.STATE");
                int playerType = intent.getIntExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                // Stopped resets the bar and time and may blank the title; Preparing shows the
                // now-playing text and pause button; Playing restarts seek updates; Paused shows
                // play and starts the blink. After any state change the rows redraw to show the
                // current item.
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            // Stop blinking and show the elapsed time.
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already shows no_track, so that
                        // placeholder survives.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            // Stop blinking and show the elapsed time.
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            // Stop blinking and show the elapsed time.
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in milliseconds, matching the bar range, and is formatted
                // for the label; with no seek bar it is ignored.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.tordenor.kitkatsukhmansong.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped any other text is
                // blanked unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.tordenor.kitkatsukhmansong.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.ERROR_MESSAGE");

                // Service errors replace the title with the message; a missing message leaves the
                // title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
