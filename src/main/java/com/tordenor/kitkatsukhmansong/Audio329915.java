/*
 * Runs a screen that lists audio tracks under a playback control bar, plays them through a bound
 * AudioService and downloads them through AudioCacheService. The playlist is either built from
 * resource arrays in onCreate or, when the track resources are expandable, requested from a
 * playlist-manager service whose broadcasts PlaylistManagerReceiver turns into the live playlist
 * and pushes to the audio service. Audio-service broadcasts drive the seek bar, title, play/pause
 * buttons and the blinking time shown while paused, but only while the service is playing this
 * screen's playlist. Context-menu actions set a track as ringtone, notification or alarm sound
 * after permission steps, share it, control or cache it, or fetch its metadata into a track-info
 * dialog. onStart binds the service and registers the receivers, and onStop undoes both and saves
 * an expandable playlist.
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
import android.support.v4.app.ActivityCompat;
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

/**
 * Serves as click listener for the control-bar buttons, as the adapter's row-click listener (a
 * click plays that row) and as the builder of each row's context menu.
 */
public class Audio329915 extends AndromoActivity
        implements android.view.View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * These three codes do three jobs: they are the request type kept in pendingRequestType, the
     * request code passed to requestPermissions, and the key that onRequestPermissionsResult and
     * requestSetAsSound map back to a RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet; onCreate fills it from AppBranding, and the share actions use it
     * to name the app when no track text can be built.
     */
    int appNameId = -1;

    // sound request (1 ringtone, 2 notification, 3 alarm) waiting for a permission
    private int pendingRequestType = -1;

    /**
     * Playlist index of the track to set as a sound, kept across the permission dialogs and the
     * settings screen; -1 means nothing is pending, and every finished or cancelled attempt resets
     * it together with pendingRequestType.
     */
    private int pendingRequestSound = -1;

    /**
     * Background colour of the music-controls bar, taken from onToolbarSwatchReady when it reports
     * a colour other than -1.
     */
    private int toolbarColor;
    private boolean retainingConfig;
    private Playlist playlist;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call
     * already made, so onStart and playTrack don't bind twice, and onStop unbinds when either flag
     * is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * playerConnection links to AudioService and cacheConnection to AudioCacheService; both are
     * built in the constructor so they exist before the first bind.
     */
    private ServiceConnection playerConnection, cacheConnection;
    private TextView currentTimeView, totalTimeView, titleView;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run while the refresh menu item doesn't exist yet;
     * onCreateOptionsMenu starts it later, and it is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; it is true whenever the playlist comes from
     * expandable resources.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built directly; it decides the load path in onCreate, the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Static, so every instance of this screen shares one helper when answering isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();
    private static boolean firstLaunch = true;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private Toast toast;
    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int lastRotation;
    private AsyncLoader cacheLoadTask;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Tints for the controls: activeColor for buttons, title and times, inactiveColor for shuffle
     * and repeat when the mode is off; applyThemeColors replaces these starting values.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Last text put in the title view; it is saved in the instance state, restored in onCreate and
     * compared with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * onCreate sets it to false; while true, the next service connection or list refresh starts
     * track 0 and then clears it.
     */
    private boolean refreshPending;
    /**
     * These four flags decide which sound and share entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blinker tick to alternate the current-time view between shown and hidden.
     */
    private boolean blinkVisible;
    private Runnable progressUpdater;
    private BlinkController blinker;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; the dialog
     * changes requested from metadata callbacks go through it.
     */
    private final Handler handler;
    /**
     * True while the track-info dialog (id 2) is meant to be showing; it is cleared by the
     * dialog's OK and cancel and saved so recreation can restore it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and re-applied by
     * applyTrackInfoFields.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog; an empty or null value hides that row.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being fetched behind progress dialog 3; it is parcelled into the
     * saved state so onCreate knows a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream uri with this value; a live stream whose uri equals it skips the
     * metadata request and gets empty Shoutcast info.
     */
    volatile String lastBadHtml;

    /**
     * Builds the listeners and runnables here rather than in onCreate, so the fields they use and
     * the service callbacks exist before any lifecycle method runs.
     */
    public Audio329915() {
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder carries a reference to the running service; it is cast and kept until
                // onDestroy clears it.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
                serviceBound = true;
                // Refreshes the controls first, so the seek bar and buttons reflect the service as
                // soon as it is reachable, before the playlist is reconciled.
                refreshPlaybackUi();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // When the service already holds a non-empty playlist with the same content, this
                // screen adopts the service's instance, so both share one current index and state;
                // when the service holds none or an empty one, it gets this screen's playlist. A
                // different non-empty playlist is left playing untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Clearing the resume position and flag keeps the service from jumping
                            // back to an old saved position for the playlist it just received or
                            // shared.
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (audiolistadapter != null) {
                                audiolistadapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                    }
                    // A refresh requested before the service was reachable starts the first track
                    // now that playback is possible.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
                // Indicators follow the saved preferences, not the service, so they match what the
                // options menu will check.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy, so
                // calls made meanwhile still reach the old object.
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
                cacheServiceBound = true;
                // Once bound, the cache service is told to process the cache data file for this
                // screen's tracks.
                cacheService.queue("Audio329915_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheServiceBound = false;
                cacheLoadTask = null;
            }

        };
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        // Repeats once a second: copies the service position into the seek bar and current-time
        // text, posting itself again only while the service reports playing, so a pause ends the
        // loop. A position of -1 still goes to the seek bar, with the text set to 0:00.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        };
        // Each blinker tick flips the current-time view; blinkVisible starts false, so the first
        // tick hides the view, the second shows it, and so on.
        blinker = new BlinkController(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }

        });
    }

    /**
     * Builds the share text: the title plus a bracket of whichever of album, artist and year are
     * non-empty, separated by commas, then the uri when it is shareable; with no title the uri
     * alone is used. Example: title Song, no album, artist A, year 1999 gives "Song (A, 1999)".
     * The result goes into the listening_to string.
     */
    private String describeTrack(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail exists, so a bare title stays
                // as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A space separates title and uri only when the title has text.
                if (audioitem.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * i is one of the three request codes and j the playlist index. Without the storage permission
     * it asks for it, through an explanation dialog when the platform advises one, and the answer
     * arrives in onRequestPermissionsResult with the same code; with the permission it sets the
     * sound at once and clears the pending pair.
     */
    private void requestSetAsSound(int i, int j) {
        pendingRequestType = i;
        pendingRequestSound = j;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // OK requests the permission using the stored pendingRequestType and keeps
                        // the pending pair for the result callback; Cancel and any other button
                        // clear it.
                        switch (which) {
                        default:
                            pendingRequestType = -1;
                            pendingRequestSound = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio329915.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRequestType);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestSound = -1;
                            break;
                        }
                    }

                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestType = -1;
                        pendingRequestSound = -1;
                    }

                });
            } else {
                // With no explanation needed, the request goes out directly, using i as its code
                // so the result can be mapped back to the sound type.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, i);
            }
            return;
        }
        // Maps the request code to the RingtoneManager type; a code outside 1 to 3 sets nothing,
        // and the pending pair is still cleared below.
        switch (i) {
        case PERMISSION_REQUEST_SET_NOTIFICATION:
            setAsSound(pendingRequestSound, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case PERMISSION_REQUEST_SET_ALARM:
            setAsSound(pendingRequestSound, RingtoneManager.TYPE_ALARM);
            break;

        case PERMISSION_REQUEST_SET_RINGTONE:
            setAsSound(pendingRequestSound, RingtoneManager.TYPE_RINGTONE);
            break;
        }
        pendingRequestType = -1;
        pendingRequestSound = -1;
    }

    /**
     * Asks the playlist-manager service to load the saved playlist file, with l passed as the
     * maximum age in milliseconds; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes 86,400,000 ms (24 hours) unless track info is
     * being restored, when it passes 0.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.action.LOAD", null, this, Audio329915_PlaylistManager.class);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329915_playlist.json");
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are emptied, so those rows
     * are hidden. With Shoutcast data, the song title follows the track title after two line
     * separators, and the Shoutcast text has five lines: online or offline (status 0 means
     * offline), current and unique listeners, peak, maximum and bitrate.
     */
    private void setStreamTrackInfo(AudioItem audioItem, ShoutcastInfo shoutInfo) {
        String shoutcastText;
        // The comparison with ShoutcastInfo.empty() is by reference, so only that exact object
        // counts as no data.
        if (shoutInfo != null && shoutInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = shoutInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + shoutInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(shoutInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutInfo.currentListeners), Integer.valueOf(shoutInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(shoutInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes progress dialog 3,
     * fills the stream fields, resets the scroll and shows dialog 2. Dialogs are managed by id, so
     * the progress dialog must be removed before the result dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, shoutInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the fetch task and pending item only; no dialog is removed here.
     */
    void dismissLoadingDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoCache() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to this screen's playlist, then to the service's playlist, then updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the message if one was given. The menu
     * passes null, so choosing from the menu shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            // The service's playlist is reshuffled only if its order differs from the one just
            // shuffled here, so a shared instance isn't shuffled twice into an order the list
            // doesn't show.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so getSavedShuffleMode, called right after by the
                // shuffle toggle and the menu, reads the new value.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other value
     * reset the icon and tint it inactive.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (shufflemode) {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imagebutton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to this screen's playlist, then updates the icon
     * and stores the mode under REPEAT_MODE for getSavedRepeatMode to read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but tints it
     * active; OFF and anything else show the plain icon in the inactive tint.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeatmode) {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by the button
     * value; the cancel listener covers Back and touches outside the dialog.
     */
    private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The flag counts only if the service is playing this screen's playlist; then pause shows and
     * play hides, otherwise the reverse. Both buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean flag) {
        flag = flag && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility;
            if (flag) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility;
            if (flag) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * False when the cache service isn't bound or the uri is empty; otherwise true only if the
     * file at the cache service's path for that uri exists.
     */
    private boolean isCacheFilePresent(String s) {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getPath(s)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri passes.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * For devices where the app can't yet write system settings: OK opens the system screen for
     * this package with request code 50, and onActivityResult rechecks and continues with
     * requestSetAsSound using the stored pair; Cancel or dismiss clears it.
     */
    private void requestWriteSettingsThenSet(int i, int j) {
        pendingRequestType = i;
        pendingRequestSound = j;
        String s = getString(R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                default:
                    pendingRequestType = -1;
                    pendingRequestSound = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.tordenor.kitkatsukhmansong"));
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingRequestSound = -1;
                    break;
                }
            }

        };
        android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestType = -1;
                pendingRequestSound = -1;
            }

        };
        showConfirmDialog(s, onclicklistener, oncancellistener);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * playlist is the same object this screen held, no index work is needed. Otherwise the content
     * must match, or the method returns and leaves the service alone. A service with no playlist
     * simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when it still points at the item being
                    // played. Otherwise newPlaylist is searched by item, then by uri. Example: the
                    // service's index is -1 but its current item sits at 5 in newPlaylist, so
                    // index 5 becomes current; if both searches fail, the index stays -1 and isn't
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list rows show the same state as the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queueing one
     * after another.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * i of -1 means take the active colour from the toolbar theme's primary text colour; if that
     * theme can't be resolved, activeColor keeps its old value. inactiveColor comes from the
     * theme's secondary text colour, falling back to activeColor. Buttons, title and times get the
     * active tint; shuffle and repeat get the inactive one until updateModeIndicators re-tints
     * them.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                i = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = i;
            }
        } else {
            activeColor = i;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
    }

    /**
     * i is the playlist index and j a RingtoneManager type. The checks run in order: external
     * storage mounted, playlist present, item found, not a live stream, and for ringtones a phone
     * radio. Only then does SetRingtoneService get the item, folder and type; each failure shows a
     * long toast naming the reason.
     */
    private void setAsSound(int i, int j) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(j)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio can't take a ringtone, so that type is refused
                    // there, while notification and alarm sounds still go ahead.
                    if (!hasPhoneService() && j == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(j)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Marks index i current, then takes the item from the adapter. With no service, only the index
     * changes. Otherwise the playlist goes to the service with its resume state cleared, and a
     * play intent carries the index.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (audiolistadapter != null) {
            audioitem = audiolistadapter.getItem(i);
        } else {
            audioitem = null;
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi fetch the now-playing text from the
            // service again, because it sets the title only when titleView is null.
            titleView = null;
            // If the service isn't bound yet, binding with the play intent lets onServiceConnected
            // refresh the controls; if it is bound, they are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static String getAudioEventName() {
        return "audio_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws, for example 7
     * gives "Invalid type: 7".
     */
    private String getSoundTypeLabel(int i) {
        switch (i) {
            default:
                throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(i).toString());

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
    }

    /**
     * Keeps the text in statusText so it survives recreation and can be compared with no_track,
     * then shows it, looking the view up lazily.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Puts a builder-made playlist, carrying the saved shuffle and repeat modes, into the
     * manager's static slot, then asks the manager to expand the track resource arrays and save
     * the result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio329915_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.path = "Audio329915/playlist_810461_702461_329915";
        playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getSavedShuffleMode();
        playlistbuilder.repeatMode = getSavedRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        Audio329915_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio329915_track_files);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio329915_track_titles);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio329915_track_descriptions);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio329915_track_types);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329915_playlist.json");
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter and later calls swap its playlist. The list then scrolls
     * to the listIndex stored by saveListState.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio329915));
        } else {
            AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audiolistadapter != null) {
                audiolistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        // A pending refresh starts track 0 when the service is stopped, or paused on a different
        // playlist; the && binds first, so a stopped service starts regardless of playlist.
        if (refreshPending && playlist != null && audioService != null) {
            boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !flag) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes for every caller, unlike
     * getPreferences, which holds this screen's list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.tordenor.kitkatsukhmansong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, and valueOf throws for a name that isn't a RepeatMode
     * constant. The playlist-then-service-then-OFF fallback is used only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedpreferences = getPlayerPreferences();
        Playlist.RepeatMode repeatmode;
        if (sharedpreferences != null) {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatmode = null;
        }
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else
            if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    /**
     * Same pattern as getSavedRepeatMode: the stored name defaults to SEQUENTIAL, an unknown name
     * makes valueOf throw, and the playlist and service are consulted only without preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedpreferences = getPlayerPreferences();
        Playlist.ShuffleMode shufflemode;
        if (sharedpreferences != null) {
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shufflemode = null;
        }
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else
            if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it; -1, when no row is
     * fully visible, is stored as 0. The playlist's player state and current index are stored
     * alongside when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * Compares playlist content with isSamePlaylist, not identity.
     */
    private boolean isPlayingThisPlaylist() {
        // Every UI update from service broadcasts and every user seek is gated on this, so a
        // service playing another playlist leaves this screen's controls alone.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time view visible after stopping, since the blinker may have stopped on a hidden
     * phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writing system settings needs an explicit grant only from API 23 (M); older versions report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE, as on devices
     * without a cellular radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, its action view becomes the progress layout; without it,
     * refreshSpinning records the request so onCreateOptionsMenu can start the spinner once the
     * item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        refreshSpinning = refreshMenuItem == null;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Enables the seek bar only while the service plays this screen's playlist. When the service
     * is prepared, it also sets the maximum to the duration, fills the title (only if titleView is
     * unset), the position and total texts, and starts the one-second updater while playing; when
     * it isn't, progress goes to 0. Otherwise the bar is disabled.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String s;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this playlist; the
                // time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * Places the current playlist in the manager's static slot before sending SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.action.SAVE", null, this, Audio329915_PlaylistManager.class);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329915_playlist.json");
        Audio329915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Reads the saved preferences rather than the playlist, so the icons match what the options
     * menu checks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the playlist index, which onContextItemSelected reads back. The
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio329915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static helper shared by all instances.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSet. Its result
        // code isn't consulted; the permission is checked again, and if granted the stored request
        // continues into the storage-permission step.
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestSound != -1) {
                    requestSetAsSound(pendingRequestType, pendingRequestSound);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestSound = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int i = view.getId();
        // Play hands the whole playlist to the service and starts at its current index, or 0 with
        // no playlist, with player type 0.
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int j;
                if (playlist != null) {
                    j = playlist.getCurrentIndex();
                } else {
                    j = 0;
                }
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX", j);
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (i == R.id.prev) {
            // When the service plays this playlist, it moves to the previous track itself;
            // otherwise only the local current index moves and the rows are redrawn, with no
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatmode = getSavedRepeatMode();
            switch (repeatmode) {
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
     * The item id is the playlist index set in onCreateItemContextMenu; -1 goes to the superclass.
     * Groups handled here return true even when their checks fail; unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(menuitem);
        }
        switch (menuitem.getGroupId()) {
        case 1:
            if (ringtoneAllowed) {
                // Sound requests take up to two permission steps in fixed order: write-settings
                // approval through the system screen when needed, then the storage permission in
                // requestSetAsSound, and only then setAsSound.
                if (canWriteSettings()) {
                    requestSetAsSound(PERMISSION_REQUEST_SET_RINGTONE, i);
                } else {
                    requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_RINGTONE, i);
                }
                return true;
            }
            break;

        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestSetAsSound(PERMISSION_REQUEST_SET_NOTIFICATION, i);
                } else {
                    requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_NOTIFICATION, i);
                }
                return true;
            }
            break;

        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestSetAsSound(PERMISSION_REQUEST_SET_ALARM, i);
                } else {
                    requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_ALARM, i);
                }
                return true;
            }
            break;

        case 4:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        String s = describeTrack(audioitem);
                        // Falls back to listening_to with the app name when the track description
                        // comes back empty.
                        String text = s.length() == 0
                                ? getString(R.string.listening_to, AppBranding.getAppName(this, appNameId)) : s;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        case 6:
            if (playlist != null) {
                AudioItem audioitem1 = playlist.getItem(i);
                if (audioitem1 != null) {
                    audioitem1.type.isLiveStream();
                    // Storing the item before showDialog(3) matters, because onPrepareDialog reads
                    // pendingTrackInfoItem to start the metadata fetch.
                    pendingTrackInfoItem = audioitem1;
                    showDialog(3);
                }
            }
            break;

        // Groups 11 and 12 download a cacheable, non-live track, with and without autoplay,
        // through the bound cache service or, without it, a DOWNLOAD intent to AudioCacheService.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(i);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(item.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", item.uri);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(i);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(item.uri, false, false);
                    } else {
                        Intent intent1 = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent1.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", item.uri);
                        intent1.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", false);
                        startService(intent1);
                    }
                }
            }
            break;

        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem audioitem2 = playlist.getItem(i);
                if (audioitem2 != null) {
                    cacheService.cancelDownload(audioitem2.uri);
                }
            }
            break;

        // Both groups play the chosen row through playTrack.
        case 14:
        case 15:
            playTrack(i);
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only if the chosen row is the current track of the playlist the
        // service is playing, and they clear the service's resume state first.
        case 16:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(i)) {
                audioService.resumePosition = 0;
                audioService.setResumePending(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(i)) {
                audioService.resumePosition = 0;
                audioService.setResumePending(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Resets the track to position 0: in the player and the cache when it is the playing
        // track, otherwise in the cache service alone; rows are redrawn only if something was
        // reset.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(i)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(i), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setPosition(playlist.getUri(i), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the track's cached copy through the bound cache service or, without it, a DELETE
        // intent.
        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(item.uri);
                    } else {
                        Intent intent2 = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", item.uri);
                        startService(intent2);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and title state, then obtains the
     * playlist. An expandable playlist is loaded asynchronously through the manager; otherwise one
     * is built from resource arrays. The theme colours are applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio329915_activity_title);
        // The controls are inflated into the stub; a null result hides the stub instead of leaving
        // an empty slot.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppBranding.getAppNameId(this);
        }
        // flag ends up true when the saved state shows the track-info dialog was open or a
        // metadata fetch was pending.
        boolean flag;
        if (bundle != null) {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                flag = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            flag = false;
        }
        refreshPending = false;
        // If the manager is already loading, for example after a rotation mid-load, no new request
        // is sent; the running one will broadcast. Only on a fresh start are the expandable flags
        // recomputed, and the spinner restarts if an expansion is in progress.
        if (!Audio329915_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio329915_track_types, R.array.Audio329915_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long l;
                if (!showingTrackInfo && !flag) {
                    // Normally a saved playlist up to 86,400,000 ms (24 hours) old is requested;
                    // with track info being restored, the maximum age passed is 0.
                    l = 86400000L;
                } else {
                    l = 0L;
                }
                loadPlaylist(l);
            } else {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.path = "Audio329915/playlist_810461_702461_329915";
                Playlist.PlaylistBuilder loadedBuilder = playlistbuilder.addTracks(this, R.array.Audio329915_track_files,
                        R.array.Audio329915_track_titles,
                        R.array.Audio329915_track_descriptions,
                        R.array.Audio329915_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getSavedShuffleMode();
                loadedBuilder.repeatMode = getSavedRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio329915_track_types, R.array.Audio329915_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio329915_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog; its inflated view is kept in trackInfoView so
     * applyTrackInfoFields and onSaveInstanceState can reach it, and OK or cancel clears
     * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the fetch and
     * removes the dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a
     * new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
        default:
            break;

        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;
        }
        return super.onCreateDialog(i);
    }

    /**
     * Share is pinned to the toolbar with its icon or removed, depending on shareMenuEnabled. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, stops the blinker and drops the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    /**
     * Repeat entries need a playlist, or the superclass gets them. Shuffle entries apply the mode
     * but leave handled false, so the superclass also sees them. Refresh saves the list position
     * before expanding, so the list can scroll back afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            // The share text comes from the service's now-playing text plus the current item's
            // shareable uri when the service is prepared, otherwise from the playlist's current
            // item; with neither, it falls back to the app name.
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppBranding.getAppName(this, appNameId)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Saves the list position and playback state on every pause, so refreshList can restore the
     * scroll after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * For id 3, starts a fetch for pendingTrackInfoItem that fits its kind: a stream metadata task
     * for live streams, an asset task for bundled files, a file task otherwise. For id 2, fills
     * the dialog while it should be showing.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i != 2) {
            if (i == 3) {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream whose uri matches lastBadHtml skips the request and shows the
                    // dialog with empty Shoutcast data.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audio329915_MetadataListener streamCallback = new Audio329915_MetadataListener(this, item);
                            StreamMetadataTask streammetadatatask = new StreamMetadataTask(streamCallback);
                            trackInfoTask = streammetadatatask;
                            streammetadatatask.execute(new String[] {
                                item.uri
                            });
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    Audio329915_TrackInfoCallback fileCallback = new Audio329915_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetmetadatatask = new AssetMetadataTask(fileCallback);
                        trackInfoTask = assetmetadatatask;
                        try {
                            // The asset path joins the playlist folder and file name; for example
                            // folder Audio and file a.mp3 open Audio/a.mp3, while an empty folder
                            // opens a.mp3 alone.
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetmetadatatask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                            return;
                        }
                        catch (IOException ioexception) {
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // After a failed open, the task state is cleared, and the dialog
                            // removal and toast are posted so they run after this prepare call
                            // returns. A titled track gets track_has_no_info, an untitled one
                            // unable_to_get_track_info.
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String title = item.title;
                                        if (title != null && title.length() > 0)
                                            Toast.makeText(Audio329915.this, getString(R.string.track_has_no_info), Toast.LENGTH_LONG).show();
                                        else
                                            Toast.makeText(Audio329915.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                                    }

                                });
                            }
                            return;
                        }
                    }
                    FileMetadataTask filemetadatatask = new FileMetadataTask(fileCallback);
                    trackInfoTask = filemetadatatask;
                    filemetadatatask.execute(new String[] {
                        item.uri
                    });
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the handler and a short error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio329915.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_SHORT).show();
                        }

                    });
                }
            }
            return;
        }
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        applyTrackInfoFields();
    }

    /**
     * Puts the stored texts into the dialog view. The title falls back to track_has_no_title.
     * Artist, album, year, Shoutcast and description each show heading, divider and value only
     * when the text is non-empty, and hide all three otherwise.
     */
    void applyTrackInfoFields() {
        if (trackInfoView == null) {
            return;
        }
        TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textview != null) {
            String s;
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                s = trackInfoTitle;
            } else {
                s = getString(R.string.track_has_no_title);
            }
            textview.setText(s);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
                valueView.setText(trackInfoArtist);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (valueView != null) {
                valueView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
                valueView.setText(trackInfoAlbum);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (valueView != null) {
                valueView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
                valueView.setText(trackInfoYear);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (valueView != null) {
                valueView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
                valueView.setText(trackInfoShoutcast);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (valueView != null) {
                valueView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (valueView != null) {
                valueView.setText(trackInfoDescription);
                valueView.setVisibility(View.VISIBLE);
                // The scroll restore is posted so it runs after the description text has been laid
                // out; scrolling earlier would not reach the saved offset.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {

                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }

                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (valueView != null) {
                valueView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; a saved mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatmode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSetAsSound; a grant sets the stored track as that sound, and a
     * denial does nothing visible. The pending pair is cleared after every result, including codes
     * this class didn't send.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        switch (i) {
        default:
            super.onRequestPermissionsResult(i, permissions, grantResults);
            break;

        case PERMISSION_REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestSound, RingtoneManager.TYPE_ALARM);
            }
            break;

        case PERMISSION_REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestSound, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestSound, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        pendingRequestType = -1;
        pendingRequestSound = -1;
    }

    /**
     * Reacts to the manager's saved status when an expandable playlist screen comes back: EXPANDED
     * starts a new expansion, SAVED reloads with a 24-hour (86,400,000 ms) maximum age, and any
     * other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playliststatus = Audio329915_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll is read from the live view only while the track-info dialog is showing;
     * otherwise no scroll value is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // Keeping refreshSpinning, needRefreshAction and playlistExpandable lets onCreate skip
        // recomputing them while the manager is still loading.
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with auto-create, unless bound or binding already, and registers the
     * three receivers, each only if not already registered. refreshPlaybackUi runs at once, and
     * onServiceConnected runs it again once the service is reachable.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.tordenor.kitkatsukhmansong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.tordenor.kitkatsukhmansong.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentfilter2);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already in progress, cancels the cache sync,
     * unbinds the player and unregisters the receivers. The cached title and seek-bar views are
     * dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio329915_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * i is the toolbar background and j the control text colour; an i of -1 leaves the bar colour
     * alone, while j always goes to applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Turns the playlist manager's results into the live playlist. LOADED and EXPANDED adopt the
     * manager's playlist with the saved modes, sync it to the service and refresh the list and
     * icons; NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // adopt is decided before playlist is replaced, because it compares the service's
                // playlist with the old one: a service with no playlist, or with the same content,
                // receives the new one; a missing service or a different playlist leaves it alone.
                boolean adopt = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    adopt = false;
                }
                Playlist.RepeatMode repeatmode = getSavedRepeatMode();
                Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
                Playlist loaded = Audio329915_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is saved right away, and the controls and paused blink are
                    // restored because the playlist instance just changed.
                    savePlaylist();
                    if (adopt) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean adopt = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    adopt = false;
                }
                Playlist.RepeatMode repeatmode = getSavedRepeatMode();
                Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
                Playlist expanded = Audio329915_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (adopt) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner started by expandPlaylist stops here whether or not the manager
                // returned a playlist.
                stopRefreshAnimation();
                return;
            }
            if (!"com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.tordenor.kitkatsukhmansong.Audio329915.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status text isn't a PlaylistStatus constant.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.STATE");
                intent.getIntExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and pause button with progress at 0:00; Stopped resets
                // progress, shows play and blanks the title unless it is no_track; Playing
                // refreshes everything; Paused shows play and starts blinking. valueOf throws if
                // the state extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after each state change so their state marks match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.tordenor.kitkatsukhmansong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; new text that arrives while the service is stopped
                // and a real title is showing is blanked instead, so a stopped player shows no
                // stale title.
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
                return;
            }
            if (!"com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.tordenor.kitkatsukhmansong.broadcast.ERROR".equals(action)) {
                // An error message replaces the title when one is supplied.
                String s = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Syncs the cache service's entries with the playlist in the background and reports whether
     * anything changed, so onPostExecute redraws the rows only then. The activity field has to be
     * set before execute, since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio329915 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Caching and auto-download settings are read once per run; the loop checks
            // isCancelled on each item, so cancelling in onStop ends the run early.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty(), so
                    // isCurrent compares each row with that object.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheitem = activity.cacheService.getItem(uri);
                                // An entry marked cached loses the mark when caching is off or its
                                // file is missing, for example after the cache folder was cleared.
                                if (cacheitem.cached && !(cacheEnabled && activity.isCacheFilePresent(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // downloaded; otherwise an entry marked PLAYING or STREAMING that
                                // isn't the service's current track is set to STOPPED.
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                                        activity.cacheService.download(audioitem.uri, false, false);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other state the
                            // entry is left as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only stale cached marks are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(cacheEnabled && activity.isCacheFilePresent(uri))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Nothing is redrawn when the task was cancelled or nothing changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
