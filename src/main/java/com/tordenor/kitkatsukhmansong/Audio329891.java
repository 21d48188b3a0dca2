/*
 * Lists one playlist's tracks, drives a bound player service with start-service intents, and
 * mirrors its state in a seek bar, time labels, play/pause buttons and shuffle/repeat indicators.
 * The playlist is built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by a playlist manager service whose results arrive by broadcast. onStart binds the player
 * and registers the receivers, and onStop undoes both, so service updates only reach a started
 * screen. Long-press menus set ringtones after permission steps, share, manage cached downloads or
 * open a track-info dialog filled by background metadata tasks.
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
import android.graphics.PorterDuff;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio329891 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean sFirstLaunch = true;

    /**
     * Keys for savePlaylistState's entries in this activity's private preferences from
     * getPreferences; refreshPlaylistView reads the list index back to scroll the list to where
     * the user left it.
     */
    private final static String PLAYLIST_STATE = "playerState";
    private final static String PLAYLIST_CURRENT_TRACK = "currentTrack";
    private final static String PLAYLIST_LIST_VIEW_INDEX = "listIndex";

    /**
     * Keys for the shuffle and repeat modes, kept as enum names in the named file returned by
     * getPlayerPreferences rather than in getPreferences, and parsed back with valueOf by
     * getSavedShuffleMode and getSavedRepeatMode.
     */
    private final static String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached with the material theme name.
     */
    private static ParentReachability parentChecker = new ParentReachability();

    /**
     * This screen's copy of the playlist, null until onCreate builds it or the playlist manager
     * delivers one. It may be a different object from the service's playlist; isSamePlaylist
     * between the two decides whether controls and broadcasts act on the service.
     */
    private Playlist playlist;

    /**
     * Cached views, looked up lazily by the setters below; onStop nulls seekBar and trackTitleView
     * so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int appNameId = -1;
    /**
     * Primary colour from the toolbar swatch, painted behind the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Request codes 1 to 3 double as the pending permission type: the same value names the sound
     * type in setRingtoneWithPermission and comes back as requestCode in
     * onRequestPermissionsResult. Code 50 returns from the system write-settings screen through
     * onActivityResult instead.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int PERMISSION_REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * The sound type and track index waiting on a permission dialog; -1 means nothing is pending,
     * and every way out of the dialogs (grant, denial, cancel, negative button) resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart; STREAM is the value before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles replace the visible
     * message instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Tints for control icons and labels: active for lit controls, inactive for shuffle and repeat
     * when off. Both start as white at alpha 0xdf and are replaced by applyThemeColors in onCreate
     * and again when the toolbar swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set when playerConnection connects and cleared in onDestroy; every use is null-checked
     * because clicks, menus and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true while connected; bindRequested marks a bindService call already made,
     * so onStart does not bind twice while the connection is pending. onStop unbinds when either
     * is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True while cacheConnection is connected; callers check cacheService itself before using it.
     */
    private boolean cacheBound;

    /**
     * Switches for the long-press entries; each is checked both when the menu is built and again
     * when an entry is chosen, and a disabled choice is swallowed by returning true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Non-null means registered: onStart registers whichever are null and onStop unregisters and
     * nulls each, keeping registration matched to the started state.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background pass matching cache entries to the playlist; onStop cancels it, and its loops
     * check isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; used to move
     * dialog and toast work out of onPrepareDialog and showTrackInfo.
     */
    private final Handler handler = new Handler();
    /**
     * Flips each time blinkTimer ticks, alternating the elapsed-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Makes the elapsed time flash while playback is paused: it is started on the Paused state and
     * stopped on Stopped, Playing and Preparing, where the label is forced visible again so it
     * cannot stay hidden mid-blink.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second by posting itself again on the seek
     * bar, but only while the service reports it is playing; after a pause or stop the loop ends
     * on its own and refreshSeekBar restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if(audioService == null)
                return;

            if (seekBar != null)
            {
                int msec = audioService.getCurrentPosition();
                // -1 means the service has no position to report; the label then falls back to
                // 0:00.
                if(msec != -1)
                {
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
                else
                {
                    seekBar.setProgress(msec);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling here is what keeps the loop alive; each run re-reads isPlaying, so
                // no separate cancel is needed when playback stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Receives the player service after bindService: adopts or hands over the playlist, draws the
     * seek bar, restarts blinking for a paused track and repaints the shuffle and repeat
     * indicators from saved preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service object is taken from it
            // directly, which works because the service lives in this process.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Draws the seek bar and play/pause buttons immediately, so a track already playing
            // when the screen opens shows its position without waiting for a broadcast.
            refreshSeekBar();
            if(audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTimer != null)
                    blinkTimer.start();
            }

            // Reconciles the two playlists: when the service holds a non-empty playlist that
            // isSamePlaylist matches, this screen adopts the service's object so both share one
            // current index and order; when the service's playlist is empty or missing, this
            // screen's playlist is handed to it. A different non-empty playlist on the service is
            // left alone. Resume state is cleared in both handover branches.
            if(playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();

                if(newPlaylist != null && newPlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(newPlaylist))
                    {
                        playlist = newPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                }

                // A refresh waiting for the service starts the first track now; clearing the flag
                // keeps it to one start.
                if(refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Repaints both indicators from the saved preferences once the service is known.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, keeps the cache service and passes this screen's cache data file name to its
     * queue method.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.queue("Audio329891_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            bindTask = null;
        }
    };

    /**
     * savePlaylistState and refreshPlaylistView use layoutManager to save and restore the first
     * visible row; recyclerView must exist in the layout, since onCreate and several handlers use
     * it without a null check.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The refresh item found in onCreateOptionsMenu, or null when that item was removed or the
     * menu is not built yet; showRefreshAction and hideRefreshAction swap its spinner view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Playlist flags kept across recreation: playlistExpandable says a manager loads the list,
     * needRefreshAction keeps the refresh menu item, and progressWhenReady remembers a spinner
     * asked for before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set false in onCreate; when true, the next service connection or playlist redraw starts
     * track 0 and clears it.
     */
    private boolean refreshPending;
    private boolean progressWhenReady;
    /**
     * Track-info dialog state, saved in onSaveInstanceState and restored in onCreate:
     * showingTrackInfo means dialog 2 is open, pendingTrackItem is the item whose info is being
     * fetched under dialog 3.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    /**
     * Last text put in the track title view, kept so onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * Compared by isNewBadHtml against a stream uri to decide whether a live stream's info is
     * fetched again; saved and restored with instance state. volatile makes a write on one thread
     * visible to the others.
     */
    volatile String lastBadHtml;
    private AsyncLoader bindTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, a window that
     * covers the onDestroy of a configuration change.
     */
    private boolean retainingInstance;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the screen can cancel
     * it; null when no fetch is in progress.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; applyTrackInfoFields and
     * onSaveInstanceState read from it.
     */
    private View trackInfoView;
    /**
     * Texts for dialog 2, filled by setTrackInfo and written into the view by
     * applyTrackInfoFields; saving them with instance state lets the dialog be refilled after
     * rotation. A null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after the description is
     * laid out.
     */
    int trackInfoScrollY;

    /**
     * Display rotation at creation, or -1 when no default display is returned.
     */
    private int rotation = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Audio329891_activity_title);
    }

    /**
     * Fixed answers to the base activity's hooks: no custom window colour, toolbar on, and a
     * top-level rather than detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        // The theme name is fixed; the shared checker decides reachability from it and this
        // activity.
        String themeName = "material";
        return parentChecker.isReachable(this, themeName);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent screens come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the controls stub is inflated before any button lookup, and the
        // recycler and layout manager exist before the playlist is built and shown.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio329891_activity_title);

        // The controls layout sits in a ViewStub and is inflated here; NO_ID leaves the inflated
        // root with the id its own layout gives it. No stub found means the layout has none and
        // the step is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Every control is optional: each is looked up and wired to onClick only when the layout
        // provides it. The play and pause buttons are cached for updatePlayPauseButtons.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes cannot change its own size, so it skips
        // re-laying out itself on each notify.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 marks the app name id as not fetched yet.
        if(appNameId == -1)
            appNameId = AppBranding.getAppNameId(this);
        // Set when a track-info fetch was in progress at save time; it, like an open info dialog,
        // makes the playlist load below use a max age of 0.
        boolean needTrackInfo = false;
        // Restores the keys written by onSaveInstanceState; getBoolean and getString give false
        // and null for keys that were never saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; no refresh carries over from a previous instance.
        refreshPending = false;
        // When the manager is not already loading, this instance decides how the playlist is made.
        // An expandable playlist is loaded from the saved file, normally with a one-day limit
        // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) and with 0 when track info is shown or pending;
        // the result arrives at PlaylistManagerReceiver.
        if(!Audio329891_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio329891_track_types,
                            R.array.Audio329891_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || needTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A fixed playlist is built in place from four parallel resource arrays, with the
                // saved shuffle and repeat modes and this class as owner, then shown at once
                // without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio329891/playlist_810461_702461_329891";
                builder = builder.addTracks(this,
                        R.array.Audio329891_track_files,
                        R.array.Audio329891_track_titles,
                        R.array.Audio329891_track_descriptions,
                        R.array.Audio329891_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running. A fresh launch computes the expandable flag itself, while
            // a recreated screen keeps the value restored above; a running expansion shows the
            // spinner.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio329891_track_types,
                        R.array.Audio329891_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio329891_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if(d != null)
            rotation = d.getRotation();

        // -1 asks applyThemeColors to derive the tints from the toolbar theme;
        // onToolbarSwatchReady can repeat this later with a real colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container that onCreate filled.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if(v == null)
            return;

        int id = v.getId();
        // Play hands this screen's playlist to the service, replacing whatever it held, and starts
        // the playlist's current index, or 0 with no playlist; the player type extra 0 matches the
        // one used when binding.
        if(id == R.id.play) {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent audioPlayer = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                audioPlayer.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX", position);
                audioPlayer.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                startService(audioPlayer);

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null)
            {
                Intent audioPlayer = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioPlayer);
            }
        } else if(id == R.id.stop) {
            if(audioService != null)
            {
                Intent audioPlayer = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioPlayer);
            }
        } else if(id == R.id.prev) {
            // When the service plays this playlist, Previous goes to the service; otherwise only
            // the local current index moves and the list is redrawn, so nothing starts playing
            // until Play is pressed.
            if (isPlayingThisPlaylist()) {
                Intent prevActionPlayer = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()); //Previous track.
                startService(prevActionPlayer);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if(id == R.id.next) {
            // Same split as Previous: the service advances when playing this playlist, otherwise
            // the local index moves with AdvanceReason.MANUAL.
            if(isPlayingThisPlaylist()) {
                Intent nextActionPlayer = new Intent(audioService.getNextAction(), null, this, audioService.getClass()); //Next track.
                startService(nextActionPlayer);
            } else {
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if(id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode rather than the playlist field, so it works with no
            // playlist loaded. SEQUENTIAL turns into SHUFFLE and any other mode into SEQUENTIAL.
            Playlist.ShuffleMode current = getSavedShuffleMode();
            if(current == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode current = getSavedRepeatMode();
            switch(current) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a track's long-press menu. The group id names the action and the item id carries the
     * track index, which onContextItemSelected reads back; an invalid index or missing playlist
     * gives no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if(playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track-info dialog; it is offered only when the item exists.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone (group 1) is offered only on devices with a phone radio; notification (2),
        // alarm (3) and share (4) depend only on their switches.
        if(ringtoneEnabled && hasCellularRadio())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if(notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index from onCreateItemContextMenu; -1 marks an item that did
        // not come from a track menu and goes to the base class.
        int index = item.getItemId();
        if(index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Groups 1 to 3 follow the same path: with write-settings access, go straight to the
            // storage permission step; without it, the system settings screen comes first and
            // onActivityResult resumes with the pending type and index. A disabled entry breaks
            // out of the switch and still returns true.
            case 1:
            if(!ringtoneEnabled)
                break;
            if (canWriteSettings())
                setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
            else
                requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
            return true;
            case 2:
            if(!notificationEnabled)
                break;
            if (canWriteSettings())
                setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
            else
                requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
            return true;
            case 3:
            if(!alarmEnabled)
                break;
            if (canWriteSettings())
                setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
            else
                requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
            return true;
            case 4: {
            if(!shareEnabled)
                break;

            // Share builds the text from the chosen item; an empty result falls back to the
            // listening_to text with the app name. Without a playlist or item, a toast explains
            // and the final return true swallows the selection.
            Intent intent = null;
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    String msg = buildNowPlayingText(selectedItem);
                    if(msg.length() == 0)
                        msg = getString(R.string.listening_to, AppBranding.getAppName(this, appNameId));

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if(intent != null)
            {
                startActivity(intent);
                return true;
            }
            break;
        }

            // Download-and-play applies only to cacheable items that are not live streams. A
            // connected cache service is called directly; otherwise the service is started with
            // the DOWNLOAD action, the item's uri and AUTOPLAY true. This case returns true even
            // when nothing was started.
            case 11: //Download and play
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if(cacheService != null)
                            cacheService.download(selectedItem.uri, false, true);
                        else
                        {
                            Intent serviceLauncher = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceLauncher.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", selectedItem.uri);
                            serviceLauncher.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", true);
                            startService(serviceLauncher);
                        }

                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Plain download, with the same checks and the same two routes but AUTOPLAY false; the
            // break when nothing happens still reaches the final return true.
            case 12: //Download
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if(cacheService != null)
                            cacheService.download(selectedItem.uri, false, false);
                        else
                        {
                            Intent serviceLauncher = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceLauncher.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", selectedItem.uri);
                            serviceLauncher.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", false);
                            startService(serviceLauncher);
                        }
                        return true;
                    }
                }
                break;

            case 13: //Cancel download
                // Cancelling needs the connected cache service; without it nothing is cancelled.
                if(playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if(selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            // Delete uses the connected cache service or, failing that, starts it with the DELETE
            // action and the item's uri.
            case 19: //Delete
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if(selectedItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCached(selectedItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent serviceLauncher = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceLauncher.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", selectedItem.uri);
                            startService(serviceLauncher);
                            return true;
                        }
                    }
                }
                break;

            // Track info stores the item in pendingTrackItem and opens dialog 3; onPrepareDialog
            // then starts the fetch whose result replaces it with dialog 2.
            case 6:
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if(selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen track through playTrackAt.
            case 14:
            case 15: //Play
                playTrackAt(index);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and Stop act only when the service plays this playlist and the chosen row is
            // its current track; resume state is cleared before the command is sent.
            case 16: //Pause
                if(audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isCurrentTrack && playlist.isCurrent(index))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        Intent audioPlayer = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioPlayer);
                        return true;
                    }
                }
                break;

            case 17: //Stop
                if(audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isCurrentTrack && playlist.isCurrent(index))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        Intent audioPlayer = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioPlayer);
                        return true;
                    }
                }
                break;

            // Replay from start: for the current track the service seeks to 0 and the cache's
            // saved position is reset too; for any other track only the cache position is reset,
            // so its next play starts at 0. The list is redrawn when either happened.
            case 18: //Replay from the start
                if(audioService != null && playlist != null)
                {
                    boolean pastStart = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isCurrentTrack && playlist.isCurrent(index))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        pastStart = true;
                        if(cacheService != null)
                        {
                            String uri = playlist.getUri(index);
                            cacheService.setPosition(uri, 0);
                        }
                    }
                    else if(cacheService != null)
                    {
                        String uri = playlist.getUri(index);
                        cacheService.setPosition(uri, 0);
                        pastStart = true;
                    }

                    if(pastStart)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Any other group belongs to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position, playback state and current index each time the screen leaves
        // the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For a manager-loaded playlist, the manager's status decides what a restart does: an
        // already expanded list is expanded again, a saved one is reloaded with the one-day limit;
        // other statuses do nothing.
        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio329891_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read each start, so a changed preference applies on return to the screen.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if no connection exists or is pending. BIND_AUTO_CREATE creates the service
        // if needed, and the START action and player type 0 travel in the bind intent.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioStarter = new Intent("com.tordenor.kitkatsukhmansong.audio.action.START", null, this, AudioService.class);
            audioStarter.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
            bindService(audioStarter, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Results from SetRingtoneService after a sound was set or failed.
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Redraws the seek bar now; if the service is not connected yet, it stays disabled until
        // playerConnection calls this again.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its json file on every stop unless a save is
        // already running.
        if(playlistExpandable && !Audio329891_PlaylistManager.isSaving(this))
            savePlaylistFile();

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also needed when the bind is only requested, since bindService was already
        // called; both flags reset so the next onStart binds afresh.
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Stops any refresh spinner; progressWhenReady is cleared along with it.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running metadata fetch is cancelled and the blink timer stopped before the service
        // reference is dropped.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if(blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the pending sound type set in setRingtoneWithPermission, and
        // pendingTrackIndex still holds the row. An empty results array, as when the request is
        // interrupted, or a denial sets nothing; pending state is cleared afterwards in every
        // case.
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: the result code is ignored and access is
        // checked again with canWriteSettings. If granted and a request is pending, the flow
        // continues with the storage step; otherwise pending state is dropped.
        switch(requestCode)
        {
            case PERMISSION_REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when enabled, otherwise removed.
        if(shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for manager-loaded playlists; a spinner asked for before
        // the menu existed is shown now that the item is known.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument hook finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu radio items that match the saved modes each time the menu opens, so
        // they stay in step with the toggle buttons.
        MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if(itemShuffleMode != null)
        {
            SubMenu subMenu = itemShuffleMode.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);
                if(item != null)
                    item.setChecked(true);
            }
        }

        MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
        if(itemRepeatMode != null)
        {
            SubMenu subMenu = itemRepeatMode.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(menuId);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                // Share text prefers the service's now-playing text when it is prepared:
                // listening_to with that text unless it is empty or the no_track placeholder, then
                // a space and the current uri when that is shareable. Otherwise the local current
                // item is used, and the app name is the last fallback.
                String msg = "";
                if(audioService != null && audioService.isPrepared())
                {
                    String songTitle = audioService.getNowPlayingText();
                    if(songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, songTitle);

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if(currentTrack != null && currentTrack.hasShareableUri()) {
                        if(msg.length() > 0)
                            msg = msg + " ";
                        msg = msg + currentTrack.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    msg = buildNowPlayingText(playlist.getCurrentItem());

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppBranding.getAppName(this, appNameId));

                Intent sendComment = new Intent(Intent.ACTION_SEND);
                sendComment.setType("text/plain");
                sendComment.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendComment);
                consumed = true;
            }
            break;
            // Stop is consumed even when no service is connected.
            case R.id.stop:
                if(audioService != null)
                {
                    Intent audioPlayer = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioPlayer);
                }
                consumed = true;
                break;

            // Refresh saves list state and asks the manager to expand the playlist again, showing
            // the spinner until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an expansion
            // error.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The shuffle menu items set the mode without a toast and leave consumed false, so the
            // base class also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat menu items need a playlist, and then set the mode without a toast.
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            default:
                break;
        }

        // Unhandled items go to the base class, whose answer is returned.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        // -1 means no primary colour; the secondary colour is still applied, and -1 there makes
        // applyThemeColors fall back to the toolbar theme.
        if(primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrackItem is saved only when a fetch is pending; onCreate treats its presence as
        // a fetch to resume.
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise no key is
        // written and onCreate's getInt default of 0 applies.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as a row that is no longer bound, are ignored.
        if(index < 0)
            return;

        playTrackAt(index);

        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog builds each once and onPrepareDialog refills it on every
        // show. Dialog 2 keeps its content view in trackInfoView; OK or cancel clears
        // showingTrackInfo so the dialog is not refilled after rotation.
        switch(id) {
            case 2: //Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: //Getting track info dialog
            {
                // Dialog 3 is the indeterminate progress shown while metadata is fetched.
                // Cancelling it stops the task and removes the dialog, so the next showDialog(3)
                // builds and prepares a fresh one; with no task running, cancelling only closes
                // it.
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return d;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Pushes the trackInfo* texts into the info dialog's view. Before the dialog is first created
     * there is no view, and nothing happens.
     */
    void applyTrackInfoFields()
    {
                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text together when its field is non-empty, and
                // hides all three with GONE otherwise, so no empty heading remains. The title is
                // always shown, with a placeholder when empty.
                if(trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The stored scroll offset is applied in a post, after the new
                            // description has been laid out; scrolling earlier would be limited by
                            // the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        // Dialog 2 is refilled only while showingTrackInfo is set.
        switch(id) {
            case 2: //Track info dialog
                if(showingTrackInfo)
                    applyTrackInfoFields();
                break;

            case 3: //Getting track info dialog
                // Dialog 3 starts the fetch when it is shown. Live streams use StreamMetadataTask
                // with the stream uri, assets an AssetMetadataTask on an opened file descriptor,
                // and other items a FileMetadataTask with the uri; each task is given a callback
                // built with this activity and the item.
                if(pendingTrackItem != null) {
                    final AudioItem finalSelectedItem = pendingTrackItem;

                    // A live stream whose page last returned unusable HTML is shown without fetching again
                    if(finalSelectedItem.type.isLiveStream() && !isNewBadHtml(finalSelectedItem.uri)) {
                        showTrackInfo(finalSelectedItem, ShoutcastInfo.empty());
                    } else {
                        pendingTrackItem = finalSelectedItem;

                        if(finalSelectedItem.type.isLiveStream()) {
                            StreamMetadataTask task = new StreamMetadataTask(new Audio329891_MetadataListener(this, finalSelectedItem));
                            trackInfoTask = task;
                            task.execute(finalSelectedItem.uri);
                        } else if(finalSelectedItem.isAsset()) {
                            try {
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder music and uri a.mp3 open music/a.mp3.
                                String assetPath = finalSelectedItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;

                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                                AssetMetadataTask task = new AssetMetadataTask(new Audio329891_TrackInfoCallback(this, finalSelectedItem));
                                trackInfoTask = task;
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            Toast.makeText(Audio329891.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(new Audio329891_TrackInfoCallback(this, finalSelectedItem));
                            trackInfoTask = task;
                            task.execute(finalSelectedItem.uri);
                        }
                    }
                } else {
                    // No pending item, for example after a recreation that saved none, closes the
                    // dialog and reports the failure the same deferred way.
                    if(handler != null)
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);

                                Toast.makeText(Audio329891.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                }

                break;
        }
    }

    /**
     * Stores the request first, since the permission callbacks only receive the sound type.
     * Without storage permission, the rationale dialog or a direct request ends in
     * onRequestPermissionsResult; with it, the sound is set now and pending state cleared.
     */
    private void setRingtoneWithPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale path: OK requests the permission with the pending type as request
                // code; Cancel, back or any other button drops the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio329891.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
        }
        else {
            // Storage access already granted: the sound type picks the RingtoneManager type;
            // unknown types do nothing.
            switch (permissionType) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private static String buildAnalyticsEventName()
    {
        return "audio_event";
    }

    /**
     * Builds the share text for one item. A title gets the non-empty album, artist and year in
     * that order inside parentheses: title Song, album LP, no artist, year 1999 gives Song (LP,
     * 1999). A shareable uri is appended after a space; an item with no title uses its uri alone.
     * The result is always wrapped in listening_to, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;

                        if(hasArtist)
                            title = title + ", " + artist;
                        if(hasYear)
                            title = title + ", " + year;
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear)
                            title = title + ", " + year;
                    } else if(hasYear)
                        title = title + year;

                    title = title + ")";
                }
                if(item.hasShareableUri()) {
                    if(title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
                text = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the dialog fields for a live stream. With real info (ShoutcastInfo.empty() is compared
     * by identity), the title gains two line breaks and the stream's song title when it has one,
     * and a statistics block lists status (online when status is non-zero), listeners, peak,
     * maximum and bitrate. Artist, album and year are blanked so their sections hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if(info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch with a result: task state is cleared at once, then on the main thread the
     * progress dialog is removed, the fields filled, the scroll reset to the top and dialog 2
     * shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /** Ends the track-info fetch; the caller has already removed dialog 3. */
    void dismissLoadingDialog()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Fresh info opens at the top. */
    void resetTrackInfoCache()
    {
        trackInfoScrollY = 0;
    }

    private boolean isNewBadHtml(String uri)
    {
        // True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, any
        // non-null uri counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, so the title survives into
        // onSaveInstanceState.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText)
    {
        // Looked up on first use; the same lazy pattern serves the total time label below.
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The manager's current
     * playlist is first set to one built with only path, modes and owner, the arrays travel as
     * resource ids, and SAVE_AFTER_EXPANDING true asks for the json file to be written when done.
     * The spinner runs until an expansion result or onStop.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio329891_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio329891/playlist_810461_702461_329891";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio329891_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio329891_track_files);
        serviceIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio329891_track_titles);
        serviceIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio329891_track_descriptions);
        serviceIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio329891_track_types);
        serviceIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329891_playlist.json");
        serviceIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as click
     * and menu listener, later calls swap the playlist in. The saved first visible row is
     * restored, and a pending refresh starts track 0 when the service is stopped, or paused on
     * another playlist.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio329891));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if(sp != null)
        {
            int savedIndex = sp.getInt(PLAYLIST_LIST_VIEW_INDEX, 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }

        if(refreshPending && playlist != null && audioService != null)
        {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack))
            {
                playTrackAt(0);
            }

            refreshPending = false;
        }

    }

    private void savePlaylistState() {
        if(layoutManager == null)
            return;

        // The first fully visible row is saved; -1, when no row is fully visible, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == -1)
            listIndex = 0;

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putInt(PLAYLIST_LIST_VIEW_INDEX, listIndex);

                if(playlist != null)
                {
                    editor.putString(PLAYLIST_STATE, playlist.playerState.name());
                    editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the screen moves
                // on.
                editor.commit();
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A named file rather than getPreferences holds the shuffle and repeat modes.
        return getSharedPreferences("com.tordenor.kitkatsukhmansong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets shuffle on both playlists and persists it. The local list is reshuffled on SHUFFLE; the
     * service's copy is reshuffled only when its order differs from the local one, which skips a
     * second shuffle when both are the same object. A null or empty message, as from the options
     * menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        if(playlist != null)
        {
            playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE)
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(newMode);

        SharedPreferences sp = getPlayerPreferences();
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putString(PLAYLIST_SHUFFLE_MODE, newMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, repaints the indicator and
     * persists the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if(audioService != null)
            audioService.setRepeatMode(newMode);

        if(playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        SharedPreferences sp = getPlayerPreferences();
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putString(PLAYLIST_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0)
            showToast(msg);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Reads the saved mode, SEQUENTIAL when none was stored. The fallbacks below apply only
        // when no mode was obtained: the local playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPlayerPreferences();
        if(sp != null)
            mode = Playlist.ShuffleMode.valueOf(sp.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Same lookup for repeat, defaulting to OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPlayerPreferences();
        if(sp != null)
            mode = Playlist.RepeatMode.valueOf(sp.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the icon with the active colour; any other mode restores the plain shuffle
        // icon and the inactive tint.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            // ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS keeps the plain icon but lit, and
            // OFF or anything else shows it plain and dim.
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void refreshSeekBar() {
        // Looked up on every call because onStop drops the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null)
            return;

        // The seek bar is disabled unless the service plays this playlist; a different playlist on
        // the service leaves these controls inert.
        if(audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        // A prepared player gives the range and position: max is the duration in ms, and a -1
        // position or duration shows 0:00. The title is set only while trackTitleView is uncached,
        // which is why playTrackAt clears it. A playing track also restarts the once-a-second
        // refresh.
        if(audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            if(trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int msec = audioService.getCurrentPosition();
            if(msec != -1)
            {
                seekBar.setProgress(msec);
                setCurrentTimeText(TimeFormatter.format(msec));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int length = audioService.getDuration();
            setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
        else
            seekBar.setProgress(0);

        // A user drag seeks only while this playlist is still the service's; the elapsed label
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if(isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Run on every enabled path, prepared or not.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isPlayingThisPlaylist()
    {
        // Means the service holds this screen's playlist, not that it is playing; prev/next, the
        // seek bar and AudioServiceReceiver are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands a freshly loaded playlist to the player service, keeping the service's current track selected
    private void setPlaylist(Playlist newPlaylist) {
        if(audioService == null || newPlaylist == null)
            return;

        // Returns early without a service or playlist. If the service holds a different object
        // from the current local playlist, the new list is handed over only when it is the same
        // playlist, and its current index is then taken from the service; prepareComparison runs
        // before these comparisons.
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.prepareComparison();
            if(!servicePlaylist.isSameInstance(playlist))
            {
                if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's index is kept when it still points at the service's current item;
                // otherwise the item is searched in the new list, first as an item and then by
                // uri. Example: service index 3 while its current item now sits at 5 in the new
                // list gives 5; a track found nowhere leaves the new list's index unchanged.
                int index = servicePlaylist.getCurrentIndex();
                if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if(index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }

                if(newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's playback state whenever the service already had a
            // playlist.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

    private void playTrackAt(int index) {
        // The local index is set before the item check, so an index with no adapter item still
        // moves it but starts nothing.
        if(playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item == null)
            return;

        // The service gets this playlist and a play intent for the index. Clearing trackTitleView
        // lets refreshSeekBar set the title again; without a binding, the play intent doubles as
        // the bind intent and the connection callback redraws.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            Intent audioPlayer = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioPlayer.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX", index);
            startService(audioPlayer);
            trackTitleView = null;
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(audioPlayer, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshSeekBar();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while playing this playlist and Play otherwise, so exactly one of the
        // two is visible when both exist.
        boolean isPlayingActive = isPlaying && isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(isPlayingActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(isPlayingActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePlaylistFile() {
        // The playlist to save is handed over through the manager's static current playlist before
        // the SAVE intent starts; the file name is the same one LOAD reads.
        Intent serviceIntent = new Intent("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.action.SAVE", null, this, Audio329891_PlaylistManager.class);
        serviceIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329891_playlist.json");
        Audio329891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED adopts the list,
        // PLAYLIST_NOT_LOADED expands it from resources instead.
        Intent serviceIntent = new Intent("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.action.LOAD", null, this, Audio329891_PlaylistManager.class);
        serviceIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329891_playlist.json");
        serviceIntent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    private void showRefreshAction()
    {
        // With the refresh item known, its action view becomes the progress layout; otherwise
        // progressWhenReady remembers the request for onCreateOptionsMenu.
        boolean showAnimation = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showAnimation = false;
        }
        progressWhenReady = showAnimation;
    }

    private void hideRefreshAction()
    {
        // Restores the plain refresh icon and forgets any deferred spinner.
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    private void applyThemeColors(int primaryColor)
    {
        // -1 derives the active colour from the toolbar theme's primary text colour, keeping the
        // current value when the theme attribute is absent; any other value is used as is. The
        // inactive colour starts equal to it and becomes the theme's secondary text colour,
        // derived from the active one, when the theme exists.
        if(primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
            activeColor = primaryColor;

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, title, times and previous/next take the active colour; shuffle and repeat
        // start dim until their update methods relight them.
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if(buttonView != null)
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        buttonView = (ImageView)findViewById(R.id.pause);
        if(buttonView != null)
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeColor);
        ImageView toolbarButtonView = (ImageView)findViewById(R.id.prev);
        if(toolbarButtonView != null)
            toolbarButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        toolbarButtonView = (ImageView)findViewById(R.id.next);
        if(toolbarButtonView != null)
            toolbarButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(indicator != null)
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null)
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(activeColor);
    }

    private void showToast(String msg) {
        // Empty messages are ignored; the single Toast is created on first use and reused.
        if(msg == null || msg.length() == 0)
            return;

        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResource;
        // Maps a RingtoneManager type to its label for error toasts; callers pass only the three
        // types, and anything else throws IllegalArgumentException.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelResource);
    }

    private void setRingtoneForItem(int index, int ringtoneType) {
        // Checks in order and stops at the first failure with a toast: external storage mounted, a
        // playlist, a valid item, not a live stream, and for ringtones a phone radio. Then
        // SetRingtoneService gets the item, the playlist folder and the type; SetRingtoneReceiver
        // listens for its RINGTONE_SET and ERROR broadcasts.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if(selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        else if(selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        else if(!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Context context = this;

        Intent serviceLauncher = new Intent(context, SetRingtoneService.class);
        serviceLauncher.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_ITEM", selectedItem);
        serviceLauncher.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceLauncher.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceLauncher);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Modify-system-settings access is a separate grant only from API 23 (M); earlier versions
        // count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    private boolean hasCellularRadio() {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
        // without a phone radio, such as a tablet.
        boolean hasCellularRadio = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null)
            hasCellularRadio = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasCellularRadio;
    }

    /**
     * Explains why system settings access is needed, then opens the system screen for this
     * package; the answer returns to onActivityResult with code 50. Declining or cancelling drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tordenor.kitkatsukhmansong"));
                        startActivityForResult(intent, PERMISSION_REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * Applies player broadcasts to the controls, but only while the service plays this playlist;
     * anything about another playlist is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.STATE");
                int playerType = intent.getIntExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar and time, shows Play, stops blinking with the label
                    // visible, and blanks the title unless it already shows the no_track text.
                    case Stopped:
                    {
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Playing redraws through refreshSeekBar, which also restarts the progress
                    // loop; Preparing shows the new track's text and a zeroed position while the
                    // Pause button is already shown.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change, including states not handled above, redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in milliseconds and are applied only while the seek bar is
                // cached.
                if(seekBar != null)
                {
                    int msec = intent.getIntExtra("com.tordenor.kitkatsukhmansong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            }
            else if ("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track text. A non-empty text while the
                // service is stopped and the title holds something other than no_track gives a
                // blank title; otherwise the text is shown as is.
                String title = text != null && text.length() != 0
                        ? audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)) ? "" : text
                        : getString(R.string.no_track);
                setTrackTitle(title);
            }
            else if ("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.tordenor.kitkatsukhmansong.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's playlist
     * with the saved modes, hand it to the service through setPlaylist and redraw; LOADED also
     * saves it back and redraws the seek bar, and EXPANDED ends the spinner. NOT_LOADED falls back
     * to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Captured before the playlist is replaced: true when the service has no playlist
                // or holds the old local one, in which case the service is given the new playlist
                // outright below.
                boolean isCurrentTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio329891_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the loaded list back to its file through the manager.
                    savePlaylistFile();

                    if(isCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshSeekBar();

                    // A paused track of this playlist resumes blinking after the redraw.
                    if(audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }
                }
            }
            else if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the playlist is rebuilt from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio329891_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if(isCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist was delivered.
                hideRefreshAction();
            }
            else if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.tordenor.kitkatsukhmansong.Audio329891.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; only an expansion error changes the screen,
                // by ending the spinner.
                String statusString = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if(status != null)
                    switch(status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
            }
        }
    }

    /**
     * Matches the cache service's entries to this playlist on a background thread and reports
     * whether the list needs a redraw. Entries marked cached whose file is gone are unmarked; with
     * caching off the file check always fails, so every cached mark is cleared. Playing or
     * streaming entries that are not the current track become STOPPED, queued entries start
     * downloading when auto-download is on, and the current track takes the player's state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio329891 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateUI = false;
            if(activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            else {
                // The first setting gates the file check and the second gates queued downloads.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean isCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A placeholder item stands in when the service plays another playlist; the
                    // state checks below also require isCurrentTrack.
                    AudioItem currentTrack = isCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // isCancelled is checked per item, so the cancel in onStop ends the loop
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem selectedItem = activity.playlist.getItem(i);
                        if(selectedItem != null) {
                            String uri = selectedItem.uri;
                            boolean uriIsCurrentTrack = selectedItem.isSameAs(currentTrack);

                            // Drop cache entries whose files are gone and stop items that are no longer playing
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    // A cached entry counts as present only when caching is
                                    // enabled and its file exists at the path the cache service
                                    // gives.
                                    boolean fileExists = cacheEnabled && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        updateUI = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // An entry left PLAYING or STREAMING for any track other than the
                                // service's current one is reset to STOPPED.
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentTrack || !uriIsCurrentTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                } else if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                        activity.cacheService.download(selectedItem.uri, false, false);
                                    }
                                }
                            }

                            //Update PLAYING, STREAMING, PAUSED items for current track
                            if (isCurrentTrack && uriIsCurrentTrack) {
                                // The current track's entry copies the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped player
                                // leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
                else { // No player service: only drop cache entries whose files are gone
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem selectedItem = activity.playlist.getItem(i);
                        if(selectedItem != null) {
                            String uri = selectedItem.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    boolean fileExists = cacheEnabled && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return updateUI;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or one with nothing changed skips the
            // redraw.
            boolean updateUI = (Boolean)result;
            if(!isCancelled() && updateUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
