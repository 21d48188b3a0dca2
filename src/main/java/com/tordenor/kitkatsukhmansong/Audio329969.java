/*
 * Shows one fixed set of audio tracks in a RecyclerView with a bar of play controls, and drives a
 * bound AudioService by starting it with action intents that carry a track index. The playlist is
 * either built in place from four resource arrays or loaded, expanded and saved as a JSON file by
 * Audio329969_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into new playlist,
 * adapter and service state. AudioServiceReceiver turns playback broadcasts into seek bar, time
 * label, title and play/pause changes, and a BlinkController flashes the time label while paused.
 * Shuffle and repeat modes persist in shared preferences and are copied onto both the activity's
 * list and the service's list. Row context menu actions set ringtones through a chain of
 * permission checks, share text, fetch track metadata on background tasks and drive the audio
 * cache service. onStart binds the service and registers three receivers, and onStop undoes each
 * of them, so the two must stay paired.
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so the control bar and list rows call straight back into this
 * instance.
 */
public class Audio329969 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {


    /**
     * onStop cancels this task and drops the reference, so a background pass never outlives the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when cacheServiceConnection connects; while it is null, the download and delete menu
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private static boolean sFirstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    private int toolbarColor;
    int appNameId = -1;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears it again;
     * onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True when the resource arrays describe tracks that need expanding; it picks the
     * load-from-JSON path in onCreate, makes onStop save the list and makes onRestart reload or
     * re-expand it. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The ringtone request waiting on a permission (1 ringtone, 2 notification sound, 3 alarm
     * sound) and, on the next line, the row it applies to; -1 in both means nothing is pending,
     * and every decline, cancel and completion path resets both.
     */
    private int pendingAction = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    private Playlist playlist;
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is available.
     */
    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AsyncLoader cacheTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored with the instance, and the Stopped and now-playing handlers compare it with
     * no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; applyTrackInfoFields fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * showProgress records a refresh animation requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; needRefreshAction decides whether that menu item is
     * kept at all.
     */
    private boolean showProgress;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * True while the track info dialog is meant to be up; the dialog's OK button and cancel clear
     * it. When restored as true, onCreate reloads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Text and scroll offset for the track info dialog; each is saved and restored under its own
     * key so the dialog can be rebuilt after recreation. showTrackInfo sets artist, album and year
     * to empty strings, which hides those sections.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running metadata task for dialog 3; cancelled when that progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; when non-null, preparing dialog 3 starts a fetch for it,
     * and it is saved as a parcelable so a fetch survives recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * URL compared by isNewBadHtml: a live stream whose URL equals it gets its info shown at once
     * with empty Shoutcast data instead of a network fetch. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Tint for controls in their on state and for the off state; both start as the same value and
     * applyThemeColors replaces them from the toolbar theme or palette.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and disconnect or onStop; bindPending is
     * true from the bindService call until onStop, which stops onStart from binding twice while a
     * connection is still on its way.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Views found lazily with findViewById; onStop clears trackTitleView and seekBar so they are
     * looked up afresh, and a null trackTitleView also makes updateSeekBar reload the title from
     * the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Gates for the row context menu entries and their handlers; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted by showTrackInfo and onPrepareDialog run on
     * the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * While paused, each tick flips the time label's visibility. blinkOn starts false and is
     * toggled after use, so the first tick hides the label and the next shows it.
     */
    private BlinkController blinkTimer =
            new BlinkController(new Runnable() {
                @Override
                public final void run() {
                    // currentTimeView is found only by setCurrentTimeText, so ticks before the
                    // first time update change nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });
    /**
     * Once bound, takes the service, refreshes the seek bar, starts blinking if already paused and
     * reconciles which playlist the service holds.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference; the cast holds because this
            // connection is bound only to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Flag first, then updateSeekBar, which needs audioService to enable the bar and read
            // position and duration.
            serviceBound = true;
            updateSeekBar();

            // A service already paused when we bind starts the time label blinking at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // the service might be holding a different playlist: give it ours, or adopt its matching one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is non-empty but a different playlist matches neither
                // branch, so the service keeps playing its own list and this activity's controls
                // stay inactive.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's own instance keeps its current index and player
                        // state in the list the adapter draws.
                        playlist = servicePlaylist;
                        // resumePosition 0 and resume off, so binding alone never starts playback.
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it receives this activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                }
                // A refresh requested before the service existed starts the first track now that
                // there is a service to play it.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators show the persisted modes, which may differ from what the service last
            // held.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service when it connects and queues the cache data file
     * "Audio329969_cache.dat"; on disconnect the flag and cacheTask are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queue("Audio329969_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Runs once a second through seekBar.postDelayed while the service reports playing; the chain
     * ends on the first run that finds the service not playing, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null)
                return;

            // getCurrentPosition returns -1 when there is no position; the label then reads 0:00.
            int newPosition = audioService.getCurrentPosition();
            if (newPosition != -1) {
                seekBar.setProgress(newPosition);
                setCurrentTimeText(TimeFormatter.format(newPosition));
            } else {
                seekBar.setProgress(newPosition);  // -1
                setCurrentTimeText("0:00");
            }

            // Re-posting only while playing means pause and stop need no explicit cancel of this
            // loop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Builds the share text for a track as the title followed by any of album, artist and year in
     * parentheses, then the URI when it is shareable, wrapped in the listening_to string. Example:
     * title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)". With no title only
     * the URI is used, and a null item yields listening_to with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String nowPlayingTitle = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist =  artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Separators go only between parts that exist, so a year alone gives "(1999)" with
                // no leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingTitle += " (";
                    if (hasAlbum) {
                        nowPlayingTitle += album;
                        if (hasArtist)
                            nowPlayingTitle += ", " + artist;
                        if (hasYear)
                            nowPlayingTitle += ", " + year;
                    } else if (hasArtist) {
                        nowPlayingTitle += artist;
                        if (hasYear)
                            nowPlayingTitle += ", " + year;
                    } else if (hasYear) {
                        nowPlayingTitle += year;
                    }
                    nowPlayingTitle += ")";
                }

                // The URI is appended after a space so a link can follow the description in the
                // shared text.
                if (item.hasShareableUri()) {
                    if (nowPlayingTitle.length() > 0)
                        nowPlayingTitle += " ";
                    nowPlayingTitle += item.uri;
                }

                nowPlayingText = nowPlayingTitle;
            } else {
                if (item.uri != null && item.uri.length() >0)
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // ringtoneType is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setRingtoneWithPermission(int ringtoneType, int selectedItemPosition) {
        // Recorded before any dialog or request, because the rationale listener and
        // onRequestPermissionsResult read the pending action and row rather than these parameters.
        pendingAction = ringtoneType;
        pendingTrackIndex = selectedItemPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first; OK requests the
            // permission using pendingAction as the request code, so onRequestPermissionsResult's
            // cases 1 to 3 line up with the ringtone types.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio329969.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The request code equals ringtoneType for the same reason: the result callback
                // maps codes 1, 2 and 3 back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Storage permission already held, so the menu group number maps straight to a
            // RingtoneManager type and the pending request is cleared.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(selectedItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(selectedItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(selectedItemPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list if it is no older than maxAge
     * milliseconds; the outcome arrives later as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.action.LOAD", null, this, Audio329969_PlaylistManager.class);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329969_playlist.json");
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with fetched metadata: clears the fetch state at once, then on the handler thread
     * removes progress dialog 3, fills the dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio329969.this.removeDialog(3);
                    String shoutcastInfoText = "";
                    // ShoutcastInfo.empty() is matched by reference, so only that shared value or
                    // null counts as no stream data.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream song title goes under the track title after a blank
                        // line; the stream text has five lines: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + shoutcastInfo.getSongTitle()
                                : item.title;
                        shoutcastInfoText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll starts at the top for newly fetched info; restored offsets only apply
                    // to a dialog rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio329969.this.showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the fetch state only; it does not remove dialog 3.
     */
    void dismissLoadingDialog() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Only the saved scroll offset is reset; the stored text fields stay as they were.
     */
    void resetTrackInfoCache() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and any
     * other mode reset the drawable and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Applies a shuffle mode to both lists, persists it and shows the optional toast; the options
     * menu passes null, so it changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the activity list straight away; turning it off only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only if its order differs from the activity list, so a
            // shared instance that was just shuffled above is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under "PLAYLIST_MODE" and committed synchronously;
                // getShuffleMode reads it back with valueOf.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, the other modes the plain repeat drawable;
     * ONE_TRACK and ALL_TRACKS are tinted active, OFF and anything else inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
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
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter rather than through its
     * playlist field; the activity list and preferences are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button value; the cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Playing is shown only when the service plays this activity's list, so another list playing
     * leaves the play button visible; exactly one of the two buttons is visible whenever both
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL returns false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to open the system write-settings screen for this package; the screen is
     * started with request code 50, and onActivityResult then re-enters setRingtoneWithPermission
     * with the saved pending values, which goes on to check storage permission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int selectedItemPosition) {
        pendingAction = ringtoneType;
        pendingTrackIndex = selectedItemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.tordenor.kitkatsukhmansong"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens, not even the hand-over below.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds the activity's current instance, its index is
                // already correct and only the state copy and hand-over follow.
                if (!currentServicePlaylist.isSameInstance(playlist)) {
                    // A service busy with an unrelated playlist keeps it: the method returns
                    // before handing anything over.
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item is still the service's current
                    // track; otherwise it finds that track in the new list, first by item then by
                    // URI. Example: the service plays index 4, but in the new list that track sits
                    // at 2, so indexOf returns 2.
                    int newIndex = currentServicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.areSameTrack(currentServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's state so the adapter can draw the current row as playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            // The list is handed over even when the service had none before, and resumePosition goes
            // back to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reuses one Toast so a quick run of messages replaces the text in place rather than queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() >0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the active tint from the toolbar theme's primary text color; any
     * other value is used as is. If no toolbar theme resolves, a -1 call leaves activeColor at its
     * previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attrToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrToolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attrToolbarTheme));
            }
        } else
            activeColor = color;

        // The inactive tint starts equal to the active one and is replaced by the theme's
        // secondary text color when the toolbar theme attribute resolves.
        inactiveColor = activeColor;
        int attrToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrToolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attrToolbarTheme), activeColor);
        }
        ImageView im = (ImageView)findViewById(R.id.play);
        if (im != null)
            im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        im = (ImageView)findViewById(R.id.pause);
        if (im != null)
            im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);
        im = (ImageView)findViewById(R.id.prev);
        if (im != null)
            im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        im = (ImageView)findViewById(R.id.next);
        if (im != null)
            im.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat are reset to the inactive tint here; their update methods later tint
        // them active when a mode is on.
        im = (ImageView)findViewById(R.id.indicator_shuffle);
        if (im != null) {
            im.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView)findViewById(R.id.indicator_repeat);
        if (im != null) {
            im.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream and, for ringtones, the device has a phone radio; each failure
     * shows a long toast. Otherwise SetRingtoneService gets the item, folder and type, and its
     * outcome arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int selectedItemPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(selectedItemPosition)) {
                    item = playlist.getItem(selectedItemPosition);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio329969.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio329969.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio329969.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio329969.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio329969.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Marks the row current, hands the activity list to the service with resume cleared and sends
     * the play action with the row index. The adapter supplies the item, so with no adapter or no
     * service the index changes but nothing is played.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item =  adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar reload the title from the
            // service.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the seek bar later; bindPending stops onStart from binding again.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three ringtone types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * statusText is recorded even when no title view exists, so the text can be saved and restored
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Registers a playlist built from path, modes and owner, with no tracks added, as the
     * manager's current playlist, then starts an EXPAND with the four resource array ids. The
     * manager saves after expanding and replies PLAYLIST_EXPANDED or an error; the refresh spinner
     * runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio329969_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio329969/playlist_810461_702461_329969";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio329969_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio329969_track_files);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio329969_track_titles);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio329969_track_descriptions);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio329969_track_types);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329969_playlist.json");
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current list, then scrolls to the
     * row saved by savePlaybackState (0 if none).
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio329969));
        else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null)
                audioListAdapter.setPlaylist(playlist);
        }
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // With a refresh pending, the first track starts when the service is stopped, or when it
        // is paused on a different playlist; && binds tighter than || here, so a stopped service
        // always qualifies.
        if (pendingRefresh && playlist != null && audioService != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            boolean newListMatchesServiceList = playlist.isSamePlaylist(currentServicePlaylist);
            if (audioService.isStopped() || audioService.isPaused() && !newListMatchesServiceList) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * A named preferences file that holds the repeat and shuffle modes, separate from this
     * activity's own getPreferences file, which holds scroll and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.tordenor.kitkatsukhmansong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the persisted mode, defaulting to OFF; valueOf throws for a stored name that is not a
     * RepeatMode constant. The playlist and service fallbacks are reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the list's player state
     * and its current index, committed synchronously; refreshList reads listIndex back to restore
     * scrolling.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION)
            firstVisiblePosition = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int currentIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as this activity's;
     * controls, seeking and receiver updates all depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // true when there is no telephony service or the device has a phone radio
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a spinner in the refresh menu item; when that item does not exist yet, showProgress is
     * set so onCreateOptionsMenu can start the spinner once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        showProgress = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        showProgress = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the cached reference. The
     * bar is disabled when there is no service or the service plays another list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            // Before the service is prepared only the progress is zeroed; the time labels keep
            // their previous text.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second progress loop when the service is already playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count; the label follows the thumb even when the list
                    // is inactive, but the service seeks only for the active list.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through its static slot, then asks it to write the
     * JSON file; the resulting PLAYLIST_SAVED broadcast changes nothing here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.action.SAVE", null, this, Audio329969_PlaylistManager.class);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329969_playlist.json");
        Audio329969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions (no row) are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires a phone radio, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio329969_activity_title);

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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen in
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // now that we have permission to write system settings, we can set the ringtone
                if (pendingAction != -1 && pendingTrackIndex != -1) {
                    // Re-entering the normal path means storage permission is still checked before
                    // the ringtone is set.
                    setRingtoneWithPermission(pendingAction, pendingTrackIndex);
                }
            } else {
                // user declined to give permission for writing system settings
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Views are matched by id, so any view wired to this listener with another id does
        // nothing.
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands over this activity's list, taking the service away from any
                // other list, and plays the list's current index (0 when there is no list).
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With the service on this list, it moves to the previous track itself; otherwise only
            // the local index moves and the adapter is redrawn, without starting playback.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio329969.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL is passed as the reason for the local advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio329969.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, not the list's
            // field.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with a
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row positions travel in the item id, so AdapterView.INVALID_POSITION means no row was
        // attached to the item.
        int selectedItemPosition = item.getItemId();  // the menu item ID holds the row index
        if (selectedItemPosition != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1:  // ringtone
                    if (ringtoneAllowed) {
                        // Setting a system sound needs write-settings permission first; when it is
                        // missing, the user is sent to the settings screen and the request resumes
                        // in onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, selectedItemPosition);
                        } else {
                            requestWriteSettingsPermission(1, selectedItemPosition);
                        }
                    }
                    break;

                case 2:  // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, selectedItemPosition);
                        } else {
                            requestWriteSettingsPermission(2, selectedItemPosition);
                        }
                    }
                    break;

                case 3:  // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, selectedItemPosition);
                        } else {
                            requestWriteSettingsPermission(3, selectedItemPosition);
                        }
                    }
                    break;

                case 4:  // share
                    if (shareAllowed) {
                        // A share intent is built only when both the list and the row's item
                        // exist; otherwise a toast explains why nothing is shared.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(selectedItemPosition);
                            if (shareItem != null) {
                                String nowPlayingText = getNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppBranding.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio329969.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio329969.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:  // track info
                    if (playlist != null) {
                        // Setting gettingTrackInfoItem before showDialog(3) matters:
                        // onPrepareDialog reads it to choose and start the metadata task.
                        AudioItem trackInfoItem = playlist.getItem(selectedItemPosition);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            gettingTrackInfoItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: {  // download and play
                    if (playlist != null) {
                        AudioItem downloadStartItem = playlist.getItem(selectedItemPosition);
                        // Only cacheable, non-live tracks can be downloaded; live streams and
                        // other items are skipped silently.
                        if (downloadStartItem != null
                                && downloadStartItem.isCacheable()
                                && !downloadStartItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The bound service is called directly; without it, a DOWNLOAD
                                // intent with AUTOPLAY true starts the cache service instead.
                                cacheService.download(downloadStartItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", downloadStartItem.uri);
                                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {  // download
                    if (playlist != null) {
                        AudioItem downloadStartItem = playlist.getItem(selectedItemPosition);
                        if (downloadStartItem != null
                                && downloadStartItem.isCacheable()
                                && !downloadStartItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadStartItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", downloadStartItem.uri);
                                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: {  // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem downloadCancelItem = playlist.getItem(selectedItemPosition);
                        if (downloadCancelItem != null) {
                            cacheService.cancelDownload(downloadCancelItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {  // play
                    playTrackAt(selectedItemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {  // pause
                    // Pause and stop act only on the track the service is currently on in this
                    // same playlist; other rows are ignored.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(selectedItemPosition)) {
                        // Resume is cleared so the service does not restart from a saved position
                        // afterwards.
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {  // stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(selectedItemPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: {  // go to beginning
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // For the current track the service seeks to 0 and any cached position is
                        // reset; for another row only the cached position is reset, which needs a
                        // bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(selectedItemPosition)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(selectedItemPosition), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(selectedItemPosition), 0);
                            updated = true;
                        }
                        // The adapter is redrawn only when something was reset, so rows can show
                        // the new position.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {  // delete cached file
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(selectedItemPosition);
                        if (deleteItem != null) {
                            // The bound service deletes the file directly; otherwise a DELETE
                            // intent starts the cache service with the URI.
                            if (cacheService != null) {
                                cacheService.deleteCached(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unmatched groups go to the superclass; matched groups return true even when
                    // their checks skipped the action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio329969_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The control bar layout is inflated into the stub; the stub is hidden if inflation
            // returns nothing.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton im = (ImageButton)findViewById(R.id.prev);
        if (im != null)
            im.setOnClickListener(this);
        im = (ImageButton)findViewById(R.id.next);
        if (im != null)
            im.setOnClickListener(this);
        im = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (im != null)
            im.setOnClickListener(this);
        im = (ImageButton)findViewById(R.id.indicator_repeat);
        if (im != null)
            im.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is assumed to exist from here on; later methods call getAdapter on it
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id has not been resolved yet.
        if (appNameId == -1)
            appNameId = AppBranding.getAppNameId(this);

        pendingRefresh = false;
        boolean restoringTrackInfoState = false;
        if (savedInstanceState != null) {
            // A saved item still being fetched also counts as restoring track info, so the
            // playlist is reloaded fresh below.
            restoringTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfoState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                restoringTrackInfoState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is not already loading, an expandable list is loaded from the saved
        // JSON file, and a plain one is built here from the files, titles, descriptions and types
        // arrays.
        if (!Audio329969_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio329969_track_types, R.array.Audio329969_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms; the long suffix keeps the product in long
                // arithmetic.
                long maxAgeMilliSecs = 1000l * 60 * 60 * 24;  // one day
                // While track info is shown or being restored, a maximum age of 0 is passed so the
                // saved file is not reused.
                if (showingTrackInfo || restoringTrackInfoState)
                    maxAgeMilliSecs = 0;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio329969/playlist_810461_702461_329969";
                builder = builder.addTracks(this, R.array.Audio329969_track_files, R.array.Audio329969_track_titles, R.array.Audio329969_track_descriptions, R.array.Audio329969_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A load already under way will answer by broadcast; on a fresh start only the
            // expandable flag and refresh action are recomputed, and a running expansion resumes
            // the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio329969_track_types, R.array.Audio329969_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio329969_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 means theme-derived colors until onToolbarSwatchReady supplies a palette color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {  // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Dismissal by OK or by cancel clears showingTrackInfo, so a rebuilt
                        // activity will not reopen the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, positive)
                        .setOnCancelListener(cancelListener)
                        .create();
            }

            case 3: {  // track info progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3 entirely, so the next
                        // showDialog(3) rebuilds it and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon when enabled, or removed from
        // the menu.
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled, the blink timer stopped and the service
        // reference dropped; unbinding already happened in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any item still unhandled goes to the superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio329969.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.share: {
                String nowPlayingText = "";
                // When the service is prepared, its now-playing text is preferred unless it reads
                // no_track, and a shareable URI of the current item is appended.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppBranding.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                // The scroll and playback state is saved before the list is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            default: // return false
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else
            return true;

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and current track in preferences whenever the activity
        // leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog: the title falls back to track_has_no_title, and each of the artist,
     * album, year, Shoutcast and description sections hides its heading, divider and text when its
     * value is null or empty.
     */
    void applyTrackInfoFields() {
        if (trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String headerText = trackInfoTitle;
                if (headerText == null || headerText.length() == 0)
                    headerText = getString(R.string.track_has_no_title);
                textView.setText(headerText);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is restored only when there is a description and is posted, so it
                    // runs after the new text has been laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {  // track info
                // Only filled while showingTrackInfo, so a stale dialog being prepared keeps its
                // old content.
                if (showingTrackInfo)
                    applyTrackInfoFields();
                break;
            }

            case 3: {  // track info progress
                final AudioItem trackInfoItem = gettingTrackInfoItem;
                if (trackInfoItem != null) {
                    // Live streams with a URL not matching lastBadHtml fetch stream metadata over
                    // the network; a matching URL shows the info at once with empty stream data.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackInfoItem.uri)) {
                            gettingTrackInfoItem = trackInfoItem;
                            Audio329969_MetadataListener streamHandler = new Audio329969_MetadataListener(this, trackInfoItem);
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamHandler);
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = trackInfoItem;
                        Audio329969_TrackInfoCallback metadataHandler = new Audio329969_TrackInfoCallback(this, trackInfoItem);

                        // Bundled assets are opened by file descriptor for the asset metadata
                        // task; other tracks pass their URI to the file metadata task.
                        if (trackInfoItem.isAsset()) {
                            AssetMetadataTask afdMetadataTask = new AssetMetadataTask(metadataHandler);
                            trackInfoTask = afdMetadataTask;
                            try {
                                String filename = trackInfoItem.uri;
                                String assetSubdir = playlist.folder;
                                // A non-empty folder is prefixed to the asset name; for example
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                if (assetSubdir != null && !"".equals(assetSubdir)) {
                                    filename = assetSubdir + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                afdMetadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog removed, posted so it runs after this
                                // prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio329969.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataHandler);
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed right after it is
                    // prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio329969.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted shuffle and repeat modes each time
        // the menu opens; OFF is the default choice for any other repeat mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types set by setRingtoneWithPermission; only the
        // first grant result is checked, and the row comes from pendingTrackIndex.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including denials and codes passed to
        // the superclass.
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, an EXPANDED status triggers a fresh expansion, SAVED a reload with
        // a one-day maximum age; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio329969_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 1000l * 60 * 60 * 24;  // one day
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining the instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is in progress, so onCreate can tell a pending fetch from none.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the previously stored value is kept in memory but not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a changed preference applies after the
        // activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while one is still connecting; onStop clears both
        // flags.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.tordenor.kitkatsukhmansong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts must match both action and
            // category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Before the service connects, audioService may still be null and this only disables the
        // seek bar; onServiceConnected runs it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are written back unless the manager is already saving.
        if (playlistExpandable && !Audio329969_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was made, even one that has not connected yet, then clears both
        // flags so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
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
        // Cached views are dropped so the next lookup finds the views of the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteItemColor) {
        // A swatch of -1 leaves the control bar background unchanged; the palette color, or -1 for
        // theme colors, is still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlContainer != null)
                controlContainer.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(paletteItemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies the manager's results: a loaded or expanded list replaces the activity list, keeps
     * the persisted modes and is synced to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: it compares the service's list with
                // the old activity list, so the service is replaced only if it had no list or held
                // the same playlist.
                boolean replaced = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio329969_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The persisted modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Loaded lists are saved again, while the expanded branch below skips this
                    // because the manager saves after expanding.
                    savePlaylist();

                    if (replaced) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // A paused active list starts the blinking.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaced = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio329969_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replaced) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a list.
                stopRefreshAnimation();
            } else if ("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.tordenor.kitkatsukhmansong.Audio329969.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status string is converted with valueOf; only a failed expansion needs
                    // UI work, to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this activity's are ignored entirely.
            if (!isPlaylistActive())
                return;

            if ("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.STATE");
                intent.getIntExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // updateSeekBar restarts the progress loop; blinking stops and the label is
                    // forced visible so it is not left hidden halfway through a blink.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped zeroes the bar and label and clears the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // While preparing, the title comes from the service, the pause button is shown
                    // and the position is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // After any state change, the rows are redrawn so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int newPosition = intent.getIntExtra("com.tordenor.kitkatsukhmansong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track.
                if (nowPlayingText != null && nowPlayingText.length() !=0) {
                    // while stopped, a title other than no_track is blanked
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.tordenor.kitkatsukhmansong.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback, then redraws the list if any entry changed; it reads and writes the activity's
     * fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio329969 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean updateList = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the lists differ, serviceItem is AudioItem.empty() and the marking step
                    // below is skipped by matchesService.
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isMatch = item.isSameAs(serviceItem);

                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // drop the cached flag when the cached file is gone
                                boolean exists = cacheEnabled && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getPath(uri)).exists();
                                // An entry marked cached whose file is missing, or with caching
                                // disabled, loses its cached flag.
                                if (cacheItem.cached && !exists) {
                                    activity.cacheService.setCached(uri, false);
                                    updateList = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live tracks start
                                // downloading without autoplay.
                                if (autoDownloadEnabled
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesService || !isMatch)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // mark the track the service is currently playing, streaming or paused on
                            if (matchesService && isMatch) {
                                // Streaming and local playback are marked as different cache
                                // states, and a paused service marks the row PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    updateList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only stale cached flags are cleared; play states
                    // are left alone.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)
                                    && activity.cacheService.getItem(uri).cached) {
                                // drop the cached flag when the cached file is gone
                                boolean exists = cacheEnabled && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getPath(uri)).exists();
                                if (!exists) {
                                    activity.cacheService.setCached(uri, false);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed because the raw AsyncTask works with Object results.
            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean updateList = (Boolean) value;
            // Cancelled passes do not touch the adapter, so a pass cancelled in onStop has no
            // effect on the list.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
