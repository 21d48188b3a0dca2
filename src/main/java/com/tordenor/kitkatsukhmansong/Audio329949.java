/*
 * Shows a playlist of audio tracks in a RecyclerView with a bottom control bar (play, pause,
 * previous, next, shuffle, repeat and a seek bar), and drives playback by sending intents to a
 * bound AudioService. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Audio329949_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver. AudioServiceReceiver copies the service's state, position and
 * now-playing text into the controls. Binding and receiver registration happen in onStart and are
 * undone in onStop, so service broadcasts only reach the UI while the activity is started. A
 * long-press menu sets a track as ringtone, notification or alarm sound after write-settings and
 * storage permission checks, shares it, manages cached downloads, or opens a track-info dialog
 * filled by asynchronous metadata tasks. The track-info state survives recreation through the
 * saved instance bundle.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for AudioListAdapter rows, which is why refreshList passes this three
 * times when it creates the adapter.
 */
public class Audio329949 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean showTrackInfoFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentNavigation = new AndromoActivity.ParentReachability();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private String statusText;
    /**
     * The list this screen shows. It may be null until onCreate builds it or the playlist manager
     * broadcasts a loaded or expanded list, and it is then replaced as a whole, so most handlers
     * check it for null first.
     */
    private Playlist playlist;
    private MenuItem refreshItem;
    private Audio329949.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It decides whether
     * onCreate loads through the playlist manager, whether onStop saves, and whether onRestart
     * reloads; it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of refreshList or onServiceConnected that finds both a playlist and a
     * service plays track 0 and clears it; onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Keeps or removes the refresh entry in onCreateOptionsMenu; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Remembers that a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can apply it once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * -1 means no request is pending; otherwise 1, 2 or 3 for ringtone, notification or alarm
     * sound. Together with pendingRequestArg, the track index, it carries the request across the
     * write-settings screen and the permission dialogs.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    /**
     * Taken from the binder in playbackConnection and cleared only in onDestroy; null until the
     * first connection, so every use is guarded.
     */
    private AudioService audioService;
    private Audio329949.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects; while null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlayerType playerType;
    /**
     * Reused by showToast so that a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    private Audio329949.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Colors the play, pause, previous and next icons and the time and title texts, and marks an
     * active shuffle or repeat mode; tintColor colors an inactive indicator. Both are recomputed
     * by applyThemeColors.
     */
    private int accentColor;
    private AsyncLoader trackInfoLoader;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio329949.CacheSyncTask cacheSyncTask;
    /**
     * Set to true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean configRetained;
    /**
     * True while the track-info dialog (id 2) is on screen; saved in the bundle, and
     * onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts for the track-info dialog, set by showTrackInfo and applied by applyTrackInfoFields;
     * each is saved and restored with the instance state so the dialog can be rebuilt after
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied by
     * a post once the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. It is non-null while the progress dialog (id 3) is
     * pending and is saved in the bundle, so a recreated activity treats the fetch as still
     * wanted.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URI equals this value gets empty Shoutcast info instead of a metadata
     * request; the value is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through AppBranding; used to name the app in share messages.
     */
    int appNameId;
    /**
     * serviceBinding is set before bindService and serviceBound once the service connects. onStart
     * binds only when both are clear, so a bind already in flight is not repeated, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    private int tintColor;

    /**
     * Flipped on each blink tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread;
     * metadata callbacks use it to change dialogs on that thread.
     */
    private final Handler handler;
    private int displayRotation;

    /**
     * Connection for the playback service; it is bound in onStart and playTrack and unbound in
     * onStop.
     */
    private ServiceConnection playbackConnection;

    private ServiceConnection cacheConnection;
    private BlinkController blinkTimer;

    /**
     * Sets the defaults. A value of -1 in appNameId or in the pending request fields means not yet
     * resolved or nothing pending. The two service connections and the blink timer are anonymous
     * objects holding this activity.
     */
    public Audio329949() {
        appNameId = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = -536870913;
        tintColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareOptionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;

        // On connect, if the service already holds a non-empty copy of this playlist, the screen
        // adopts the service's instance so the current index and state match what is playing. If
        // the service has no playlist or an empty one, it gets this screen's list. A different
        // non-empty list is left alone, so playback started elsewhere is not disturbed. Only here
        // can a pending autoplay start if the playlist was ready before the service.
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // ServiceBinder carries the service in serviceReference; the cast assumes that the
                // bound service is an AudioService.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio329949.this.serviceBound = true;
                Audio329949.this.setupSeekBar();
                isTraceEnabled();

                // Reconnecting to a paused service starts the blinking time text at once instead
                // of waiting for a STATE_CHANGED broadcast.
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                if(playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(playlist.isSamePlaylist(servicePlaylist)) {
                            // From here on, the screen and the service share one Playlist
                            // instance, so index and mode changes made on either side are visible
                            // to both.
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setResumePending(isDebugEnabled());
                            isDebugEnabled();

                            // The adapter must show the adopted instance too, or row indicators
                            // would follow the old list.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumePending(isDebugEnabled());
                    }
                    isDebugEnabled();

                    // Autoplay waits for both a playlist and a service; whichever of this callback
                    // and refreshList completes that pair plays track 0.
                    if(autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // The mode icons are drawn from the stored preferences, which can now also fall
                // back to the service's modes.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio329949.this.serviceBound = false;
            }
        };

        // As soon as the cache service connects, it receives the "Audio329949_cache.dat" name
        // through queue; a disconnect also drops trackInfoLoader.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio329949.this.cacheServiceBound = true;
                cacheService.queue("Audio329949_cache.dat");
                isDebugEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio329949.this.cacheServiceBound = false;
                trackInfoLoader = null;
                isDebugEnabled();
            }
        };

        // Each tick shows the text when blinkVisible is true and hides it when false, then flips
        // the flag; starting from false, the first tick hides the text and the next one shows it
        // again.
        blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if(timeCurrentView != null) {
                    if(blinkVisible)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    // Fixed flags queried by the UI callbacks.
    private static boolean isSeekBarRefreshEnabled() {
        return true;
    }

    private static boolean isTraceEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Asks Audio329949_PlaylistManager to load the saved playlist JSON, passing maxAge as the
     * allowed age in milliseconds. The answer arrives as a broadcast: PLAYLIST_LOADED installs the
     * list, and PLAYLIST_NOT_LOADED makes the receiver expand the playlist from scratch.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.action.LOAD", null,
                this, Audio329949_PlaylistManager.class);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329949_playlist.json");
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Looks the seek bar up again and syncs it with the service. The bar is disabled unless the
     * service holds this playlist. When the service is prepared, the maximum is the duration and
     * the progress the current position, with -1 from either shown as 0:00. It also installs the
     * drag listener and, while playing, starts the one-second progress loop.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        if(audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        if(audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // trackTitleView is null after onStop or playTrack, so only then is the title reloaded
            // from the service.
            if(trackTitleView == null) {
                final String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int startPosition = audioService.getCurrentPosition();
            // -1 means the service cannot report a position yet; the bar and text are reset to the
            // start instead.
            if(startPosition != -1) {
                seekBar.setProgress(startPosition);
                setCurrentTimeText(TimeFormatter.format(startPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if(duration != -1) {
                final String totalTime = TimeFormatter.format(duration);
                setTotalTimeText(totalTime);
            }
            else
                setTotalTimeText("0:00");

            // start updating progress bar if currently playing
            if(audioService.isPlaying()) {
                // The update is posted on the seek bar itself; progressUpdater reschedules itself
                // only while the service is playing.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // Only user drags seek. The setProgress calls from progressUpdater and from broadcasts
        // report fromUser as false, so they never loop back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser && audioService != null) {
                    // Dragging while the service holds another playlist moves only the time text,
                    // not the playback.
                    if(isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    String progressTime = TimeFormatter.format(progress);
                    setCurrentTimeText(progressTime);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The buttons always follow the service's playing flag, but updatePlayPauseButtons shows
        // pause only for this playlist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Polls the service once per second while it reports playing and stops rescheduling itself
     * once it pauses or stops; setupSeekBar starts it again. When seekBar is null, as after
     * onStop, it does nothing, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        final String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTime);
                    }
                    else {
                        // A -1 position is passed to setProgress, which clamps it to the bar's
                        // minimum, and the text is reset to 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                isTraceEnabled();
            }
        }
    };

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when it is requested and
     * the service holds this screen's playlist; for example, a request for pause while another
     * playlist plays leaves play visible and pause gone. The buttons are looked up lazily because
     * the controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean shouldPause = showPause;
        if(shouldPause)
            shouldPause = isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null) {
            if(shouldPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null) {
            if(shouldPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks only that the service holds a playlist matching this one by isSamePlaylist, whether
     * it is playing, paused or stopped; playback state is not examined.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * False with no cache service or a null or empty URL; otherwise it checks for the file at the
     * path the cache service gives for that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the text visible, so it never stays hidden after the blink stops; nothing happens if
     * the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if(blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when the service reports Stopped: the bar returns to zero and the text to 0:00.
     */
    private void resetSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE"; the list position and playback state go to getPreferences instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.tordenor.kitkatsukhmansong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. With no stored value, the SEQUENTIAL default name is parsed. A stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if(sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the repeat mode the same way, with OFF as the default name; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if(sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Below Build.VERSION_CODES.M the WRITE_SETTINGS permission comes with installation, so this
     * returns true; from M on, the user must grant it on a system settings screen, and
     * Settings.System.canWrite reports whether that happened.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            return Settings.System.canWrite(this);
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * null manager counts as telephony. The result hides the ringtone menu entry and blocks
     * setting ringtones on devices without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request and, after confirmation, opens the system write-settings screen
     * for this package with request code 50. onActivityResult resumes with checkRingtonePermission
     * if access was granted. A negative click, any other button and a cancel each clear the
     * pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        String permissionRationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.tordenor.kitkatsukhmansong");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;

                    // clicked on a list
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showConfirmDialog(permissionRationale, okCancelListener, cancelListener);
    }

    /**
     * The second permission step after write settings, which needs WRITE_EXTERNAL_STORAGE. If it
     * is already granted, requestCode picks the sound type (1 ringtone, 2 notification, 3 alarm),
     * which is set at once, and the pending values are cleared. Otherwise a rationale dialog comes
     * first when the platform asks for one, or the permission is requested directly, and
     * onRequestPermissionsResult finishes using pendingRequestArg.
     */
    private void checkRingtonePermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        int permissionStatus;
        permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code doubles as the permission request code, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audio329949.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            // clicked on a list
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(permissionRationale, okCancelListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // permission has been granted
            switch(requestCode) {
                case 1:
                    setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Checks each precondition in turn and shows a toast naming the sound type when one fails:
     * external storage must be mounted, the index must be valid, the item must exist and not be a
     * live stream, and a ringtone needs telephony. On success, SetRingtoneService receives the
     * item, the playlist folder and the type, and it reports back by a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int arg, final int ringtoneType) {
        String sdCardState = Environment.getExternalStorageState();
        boolean hasSdCard = Environment.MEDIA_MOUNTED.equals(sdCardState);
        if(hasSdCard) {
            AudioItem ringtoneTrack = null;
            if(playlist != null) {
                if(playlist.isValidIndex(arg)) {
                    ringtoneTrack = playlist.getItem(arg);
                    if(ringtoneTrack == null)
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    else if(ringtoneTrack.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(Audio329949.this, SetRingtoneService.class);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_ITEM", ringtoneTrack);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the index as current, hands the playlist to the service and starts the service with a
     * play intent carrying the index. The item is looked up through the adapter, so nothing plays
     * when there is no adapter or the index is outside its range. When the connection is not
     * marked bound, the same intent binds it, and setupSeekBar then runs from onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : adapter.getItem(trackIndex);

        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that setupSeekBar reloads the title from the service for the new track.
            trackTitleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    /**
     * Ignores null or empty text, which lets the options-menu handlers change a mode without a
     * toast by passing null.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, and stores it so that
     * getRepeatMode returns it from now on; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        showToast(repeatModeText);
    }

    /**
     * Shuffles the local list first, then shuffles the service's list only when its order differs
     * from the local one. When the service shares the instance adopted in onServiceConnected, its
     * order is already the same, so it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleModeText) {
        Playlist servicePlaylist = null;
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        showToast(shuffleModeText);
    }

    /**
     * OK and Cancel share one click listener that switches on the button id; the cancel listener
     * covers dismissal by the back key or a touch outside.
     */
    private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok, okCancelListener)
            .setNegativeButton(android.R.string.cancel, okCancelListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL or any other
     * value resets the drawable and tints it with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            int color = tintColor;
            switch(shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF draws the plain repeat icon in tintColor. ONE_TRACK draws the repeat-one icon and
     * ALL_TRACKS the plain one, both ending in accentColor, because the setColorFilter after the
     * switch replaces the colorPrimary filter set in the ALL_TRACKS case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            int color = tintColor;
            switch(repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(tintColor);
                    color = accentColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Receives the fetched metadata or its absence and clears the fetch state at once. On the
     * handler it swaps the progress dialog (id 3) for the info dialog (id 2). Shoutcast info adds
     * its song title below the track title after a blank line and builds a status, listener and
     * bitrate block. Artist, album and year are reset to empty, and the description comes from the
     * item.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    // format Shoutcast info
                    String shoutcastInfoText = "";
                    // The empty marker is compared by reference, so only that exact instance or
                    // null skips the Shoutcast block.
                    if(trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        if(trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        StringBuilder sbShoutcastInfo = new StringBuilder();

                        // Any nonzero status counts as online.
                        int shoutcastStatusRes = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        sbShoutcastInfo.append(getString(shoutcastStatusRes));
                        sbShoutcastInfo.append(newLine);
                        sbShoutcastInfo.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        sbShoutcastInfo.append(newLine);
                        sbShoutcastInfo.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sbShoutcastInfo.append(newLine);
                        sbShoutcastInfo.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sbShoutcastInfo.append(newLine);
                        sbShoutcastInfo.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        shoutcastInfoText = sbShoutcastInfo.toString();
                    }
                    trackInfoShoutcast = shoutcastInfoText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's view.
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so that
     * stream shows empty info without a request.
     */
    private boolean hasNewHtml(String t) {
        boolean infoChanged = t != null && !t.equals(lastBadHtml);
        return infoChanged;
    }

    /**
     * A themeColor of -1 takes the primary text color of the toolbar theme; any other value is
     * used as is. If the toolbar theme does not resolve, accentColor keeps its previous value.
     */
    private void applyThemeColors(int themeColor) {
        if(themeColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
                accentColor = themeColor;
            }
        }
        else {
            accentColor = themeColor;
        }

        // tintColor starts as accentColor and, when a toolbar theme resolves, becomes that theme's
        // secondary text color, with accentColor passed along.
        tintColor = accentColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), accentColor);
        }

        // Every control is re-tinted directly, so this can run again whenever onToolbarSwatchReady
        // delivers new colors.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Replaces the refresh entry with a spinner layout. When the menu is not built yet,
     * progressWhenReady defers the spinner until onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        boolean needProgress = true;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needProgress = false;
        }
        progressWhenReady = needProgress;
    }

    private void stopRefreshProgress() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressWhenReady = false;
    }

    /**
     * Builds a description of the source playlist with the current modes, then starts the
     * manager's EXPAND action with the track resource arrays and asks it to save after expanding.
     * The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and both end the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio329949_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio329949/playlist_810461_702461_329949";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist sourcePlaylist = builder.build();
        // The playlist does not travel in the intent; it is handed over through setCurrentPlaylist
        // before the service starts.
        Audio329949_PlaylistManager.setCurrentPlaylist(sourcePlaylist);

        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio329949_track_files);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio329949_track_titles);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio329949_track_descriptions);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio329949_track_types);

        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329949_playlist.json");
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps its playlist, then scrolls to
     * the position saved by savePlaybackState. A pending autoplay then starts track 0 if the
     * service allows it.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio329949));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if(sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if(autoPlayPending && playlist != null && audioService != null) {
            boolean trackAlreadyAssigned = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different playlist; a paused copy of this list is left paused.
            if(audioService.isStopped() || audioService.isPaused() && !trackAlreadyAssigned) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager receives the list through setCurrentPlaylist and writes it to the same JSON file
     * that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.action.SAVE", null,
                this, Audio329949_PlaylistManager.class);
        intent.putExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.FILENAME", "Audio329949_playlist.json");
        Audio329949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state and current index.
     * When no row is fully visible, for example in an empty list, the -1 result is stored as 0.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItemPosition == -1)
                firstVisibleItemPosition = 0;

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Carries the now-playing position from the service's list into a freshly loaded list before
     * giving that list to the service. If the service holds another instance of the same playlist,
     * the index comes from the service's list when its current item matches what is playing;
     * otherwise the playing item is searched in the new list by item, then by URI. If the service
     * holds a different playlist, the method returns without touching it.
     */
    private void syncServicePlaylist(Playlist sourcePlaylist) {
        if(audioService == null || sourcePlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            Playlist.prepareComparison();
            if(!servicePlaylist.isSameInstance(playlist)) {
                if(!servicePlaylist.isSamePlaylist(sourcePlaylist))
                    return;

                int nowPlayingTrackIndex = servicePlaylist.getCurrentIndex();
                // For example, with current index 3 but the service playing another item, that
                // item is looked up in the new list, and an index of -1 leaves the new list's
                // current index unchanged.
                if(nowPlayingTrackIndex == -1
                        || !AudioItem.areSameTrack(servicePlaylist.getItem(nowPlayingTrackIndex), audioService.getCurrentItem())) {
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if(nowPlayingItem != null) {
                        nowPlayingTrackIndex = sourcePlaylist.indexOf(nowPlayingItem);
                        if(nowPlayingTrackIndex == -1) {
                            nowPlayingTrackIndex = sourcePlaylist.indexOfUri(nowPlayingItem.uri);
                        }
                    }
                    else {
                        nowPlayingTrackIndex = -1;
                    }
                }
                if(sourcePlaylist.isValidIndex(nowPlayingTrackIndex)) {
                    sourcePlaylist.setCurrentIndex(nowPlayingTrackIndex);
                }
            }
            // The player state is copied whenever the service has a playlist, including when it
            // already shares this instance.
            sourcePlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(sourcePlaylist);
        audioService.resumePosition = 0;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, and setRingtone
     * passes only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Looks the view up lazily; if the layout has no such view, the text is dropped.
     */
    private void setTotalTimeText(String totalTime) {
        if(timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if(timeTotalView != null)
            timeTotalView.setText(totalTime);
    }

    private void setCurrentTimeText(String currentTime) {
        if(timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    /**
     * statusText keeps the last title even without a view and is saved with the instance state, so
     * onCreate can restore it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private static String eventName() {
        return "audio_event";
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go through the service only when it holds this playlist; otherwise they
     * just move the local current index and redraw the rows. The shuffle and repeat indicators
     * step to the next mode with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String msg;
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, msg);
        }
        else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String msg;
            // Each click steps to the next mode in the order OFF, ONE_TRACK, ALL_TRACKS, then back
            // to OFF.
            switch(repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                msg = getString(R.string.repeating_current_song);
                setRepeatMode(repeatMode, msg);
                break;

            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                msg = getString(R.string.repeating_all_songs);
                setRepeatMode(repeatMode, msg);
                break;

            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                msg = getString(R.string.repeat_is_off);
                setRepeatMode(repeatMode, msg);
                break;

            default:
                break;
            }
        }
    }

    /**
     * The adapter may report a negative index for a row it cannot resolve; that click is ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if(trackIndex < 0)
            return;
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the track index, which
     * onContextItemSelected reads back: 6 for track info, 1 ringtone, 2 notification, 3 alarm and
     * 4 share. The ringtone entry needs telephony as well as its flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && hasTelephony())
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio329949_activity_title);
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
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access is
     * now granted and a request is still pending, the storage-permission step continues; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRequestArg != -1)
                    checkRingtonePermission(pendingRequestCode, pendingRequestArg);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id with the track index as item id; item id -1 goes straight to the
     * superclass. The sound types first check write settings, then storage permission. Groups 11
     * to 19 download and play, download, cancel a download, play, pause, stop, reset the position
     * and delete the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // The item is stored and showDialog(3) brings up the progress dialog, whose
        // onPrepareDialog starts the metadata fetch.
        if(groupId == 6) {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch(groupId) {
            case 1:
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings())
                        checkRingtonePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings())
                        checkRingtonePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings())
                        checkRingtonePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if(shareMenuEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            String shareMessage = buildNowPlayingText(audioItem);
                            // An empty message falls back to "listening to" with the app name.
                            if(shareMessage.length() == 0)
                                shareMessage = getString(R.string.listening_to, AppBranding.getAppName(this, appNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only cacheable items that are not live streams are downloaded. Without a
                    // bound cache service, the same request goes out as a DOWNLOAD intent with
                    // AUTOPLAY set to true; group 12 sends false instead.
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                            return true;
                        }
                        Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause, and stop in group 17, act only when the item is the current track of the
                // playlist the service holds, so a long press on another row does nothing.
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the cached position is
                    // reset; for any other track only the cached position is reset, which needs
                    // the cache service. The rows are redrawn to show the new position.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.tordenor.kitkatsukhmansong.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Cases that break out of the switch land here, so they count as handled even when nothing
        // was done.
        return true;
    }

    /**
     * Id 3 is an indeterminate progress dialog shown while metadata loads; cancelling it cancels
     * the task and clears the item. Id 2 is the track-info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog to fill; OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id)
        {
        case 3:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    // cancel(true) may interrupt the task's thread; the dialog is removed rather
                    // than dismissed, so the next showDialog(3) creates it afresh.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .a()
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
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

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog's view from the trackInfo fields; it does nothing before the view exists.
     */
    void applyTrackInfoFields() {
        if (trackInfoView != null) {
            TextView tv;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Each optional section's heading, divider line and text are shown together only when
            // the value is non-empty, and hidden together otherwise; the artist, album, year,
            // Shoutcast and description sections all follow this pattern.
            View vs = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (vs != null) vs.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vs != null) vs.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            vs = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (vs != null) vs.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vs != null) vs.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            vs = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (vs != null) vs.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vs != null) vs.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            vs = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (vs != null) vs.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vs != null) vs.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            vs = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (vs != null) vs.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // restore the saved scroll position once the layout is done
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (vs != null) vs.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the fetch: the task and its item are cleared, so a recreated activity does not restart it.
     */
    void dismissLoadingDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void resetTrackInfoCache() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs each time a managed dialog is shown, so dialog 2 always reflects the latest values set
     * by showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                applyTrackInfoFields();
            }
            break;

        // Chooses the metadata source. Live streams query stream metadata unless the URL equals
        // lastBadHtml, assets are read through an asset file descriptor, and anything else is read
        // from its URL. Every callback (MetadataListener, TrackInfoCallback or showTrackInfo) removes this dialog and shows id
        // 2.
        case 3:
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        final Audio329949_MetadataListener statusListener = new Audio329949_MetadataListener(this, audioItem);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(statusListener);
                        trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = audioItem;
                final Audio329949_TrackInfoCallback callbackListener = new Audio329949_TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callbackListener);
                    trackInfoTask = assetMetadataTask;
                    try {
                        String fileName = audioItem.uri;
                        // The asset path is the playlist folder joined to the item's URI, or the
                        // URI alone when the folder is null or empty; for example, folder "music"
                        // and URI "a.mp3" open "music/a.mp3".
                        String folder = playlist.folder;
                        String fpath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetMetadataTask.execute(getAssets().openFd(fpath));
                        return;
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileMetadataTask = new FileMetadataTask(callbackListener);
                trackInfoTask = fileMetadataTask;
                fileMetadataTask.execute(audioItem.uri);
                return;
            }
            // With no item, for example after a restore without one, the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
    }

    /**
     * Inflates the control stub and wires the buttons, then restores the track-info and menu state
     * from the bundle and gets the playlist. Unless the manager is already loading, an expandable
     * playlist is loaded through the manager and any other is built directly from the resource
     * arrays and shown at once. While the manager is loading, the receiver installs the result
     * once onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio329949_activity_title);

        // create basic audio controls bar at bottom of screen
        ViewStub mainLayoutControls = (ViewStub) findViewById(R.id.music_controls);
        if(mainLayoutControls != null) {
            mainLayoutControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id set in its own layout rather than taking
            // the stub's id.
            mainLayoutControls.setInflatedId(View.NO_ID);
            View view = mainLayoutControls.inflate();
            if(view == null) {
                mainLayoutControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameId == -1)
            appNameId = AppBranding.getAppNameId(this);

        boolean wantTrackInfo;
        if(savedInstanceState != null) {
            wantTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wantTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was interrupted by recreation, so track info still counts
            // as wanted.
            if (trackInfoItem != null) wantTrackInfo = true;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            wantTrackInfo = false;
        }

        autoPlayPending = false;
        if(!Audio329949_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio329949_track_types,
                    R.array.Audio329949_track_files);

            if(playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist up to one day old is accepted normally; while track info is
                // showing or wanted, 0 is passed as the age instead.
                long maxAge = !showingTrackInfo && !wantTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio329949/playlist_810461_702461_329949";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                    R.array.Audio329949_track_files,
                    R.array.Audio329949_track_titles,
                    R.array.Audio329949_track_descriptions,
                    R.array.Audio329949_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // already hold it.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio329949_track_types,
                    R.array.Audio329949_track_files);
                refreshNeeded = playlistExpandable;
            }

            if(Audio329949_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // The volume keys adjust the music stream even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When an expandable playlist returns from the background, the manager's stored status decides
     * the next step: EXPANDED expands again, SAVED reloads with a one-day limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio329949_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the playback service and registers the three receivers. Each step checks its field
     * first, so a repeated onStart neither binds twice nor registers twice; onStop nulls the
     * fields, so the next onStart registers fresh receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.tordenor.kitkatsukhmansong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.kitkatsukhmansong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio329949.AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio329949.SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio329949.PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Without a service this only disables the bar; onServiceConnected runs it again once the
        // service connects.
        setupSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds and unregisters. Views cached in fields are dropped, so setupSeekBar and
     * setTrackTitle look them up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio329949_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a pending metadata fetch and stops the blink timer so neither runs against a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * The scroll position is read from the live dialog only while it is showing; otherwise the key
     * is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Codes 1 to 3 come from checkRingtonePermission. An empty grantResults, as when the request
     * is interrupted, counts as denied. The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * refreshItem is kept only when a refresh is needed, so the spinner helpers can find it, and a
     * spinner deferred by progressWhenReady is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
            menu);

        if(shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                updateRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if(shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                shuffleMenu = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if(repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                repeatMenu = repeatSubmenu.findItem(repeatMenuId);
                if(repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave handled false, so the superclass also sees them; repeat entries count
     * as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String shareMessage = "";
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title; the share text falls
                    // back to the local current item, then to the app name.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem externalTrackInfo = audioService.getCurrentItem();
                    if(externalTrackInfo != null && externalTrackInfo.hasShareableUri()) {
                        if(shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += externalTrackInfo.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    shareMessage = buildNowPlayingText(nowPlayingItem);
                }
                if(shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, AppBranding.getAppName(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if(!handled && super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return handled;
    }

    /**
     * A -1 background means no swatch color; the foreground color is still passed on, and -1 there
     * makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.tordenor.kitkatsukhmansong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.tordenor.kitkatsukhmansong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Loaded and expanded lists both replace the screen's playlist with the manager's current one,
     * reapply the stored modes, sync the list into the service and redraw. A loaded list is also
     * saved back and restarts the seek bar and the paused blink. Expansion, and a failed
     * expansion, end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when a service exists and either has
                // no playlist or holds the same list as the old one. For example, a service
                // holding another screen's list gives false, so that list is kept.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sourcePlaylist = Audio329949_PlaylistManager.getCurrentPlaylist();
                if(sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isSeekBarRefreshEnabled();
                    setupSeekBar();
                    isTraceEnabled();

                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isDebugEnabled();
                }
            }
            else if("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sourcePlaylist = Audio329949_PlaylistManager.getCurrentPlaylist();
                if(sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isDebugEnabled();
                }
                stopRefreshProgress();
            }
            else if("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.tordenor.kitkatsukhmansong.Audio329949.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.tordenor.kitkatsukhmansong.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws for a status name that matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the title with an optional parenthesised part of album, artist and year, joined by
     * commas in that order, and adds the URI when it is shareable; with no title it uses the URI
     * alone. For example, title "Song", artist "A" and year "1999" without an album give "Song (A,
     * 1999)". The result always goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String nowPlayingText = "";
        if(nowPlayingItem != null) {
            String title = nowPlayingItem.title;
            if(title != null && title.length() > 0) {
                String album = nowPlayingItem.album;
                String artist = nowPlayingItem.artist;
                String year = nowPlayingItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if(haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if(haveAlbum) {
                        title += album;
                        if(haveArtist) {
                            title += ", " + artist;
                        }
                        if(haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if(haveArtist) {
                        title += artist;
                        if(haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if(haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if(nowPlayingItem.hasShareableUri()) {
                    if(title.length() > 0)
                        title += " ";
                    title += nowPlayingItem.uri;
                }
                nowPlayingText = title;
            }
            else {
                String url = nowPlayingItem.uri;
                if(url != null && url.length() > 0) {
                    nowPlayingText = nowPlayingItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDebugEnabled();
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so that playlist's
     * playback does not change this screen. State changes update the buttons, the blinking and the
     * title, then redraw the rows so their indicators match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if(!playingThisPlaylist) {
                return;
            }

            if("com.tordenor.kitkatsukhmansong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.STATE");
                intent.getIntExtra("com.tordenor.kitkatsukhmansong.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw, as does a name matching no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        final String currentTime = "0:00";
                        setCurrentTimeText(currentTime);
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // clear the title unless it already shows the "no track" text
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isSeekBarRefreshEnabled();
                        setupSeekBar();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if("com.tordenor.kitkatsukhmansong.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.tordenor.kitkatsukhmansong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    final String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
                else {
                    isTraceEnabled();
                }
            }

            else if("com.tordenor.kitkatsukhmansong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.NOW_PLAYING_TEXT");
                // Empty text shows the "no track" string. Non-empty text arriving while the
                // service is stopped clears the title instead, unless the title already shows "no
                // track".
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }

            else if("com.tordenor.kitkatsukhmansong.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if("com.tordenor.kitkatsukhmansong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player. Entries
     * marked cached are unmarked when isCacheEnabled is false or the file is gone, queued entries
     * start downloading when auto-download is allowed, and PLAYING or STREAMING entries that are
     * not current become STOPPED. The current track gets STREAMING, PLAYING or PAUSED from the
     * service. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio329949 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cacheChanged = false;

            if(owner.playlist != null && owner.cacheService != null) {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if(owner.audioService != null) {
                    final boolean thisPlaylistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is active, tracks are compared against
                    // AudioItem.empty(); the current-track update below also needs
                    // thisPlaylistActive.
                    AudioItem curTrackInfo = thisPlaylistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for(int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem trackInfo = owner.playlist.getItem(index);
                        if(trackInfo != null) {
                            String fromUrl = trackInfo.uri;
                            boolean current = trackInfo.isSameAs(curTrackInfo);
                            if(owner.cacheService.contains(fromUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUrl);
                                // a cached entry whose file is gone is marked as not cached
                                if(cacheItem.cached && !(storageAvailable && owner.cachedFileExists(fromUrl))) {
                                    owner.cacheService.setCached(fromUrl, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
                                        owner.cacheService.download(trackInfo.uri, false, false);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!thisPlaylistActive || !current)) {
                                    owner.cacheService.setState(fromUrl, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            if(thisPlaylistActive && current) {
                                CacheItem.CacheState newState;
                                if(owner.audioService.isPlaying()) {
                                    newState = owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    // A service that is neither playing nor paused leaves the
                                    // current track's state unchanged.
                                    if(!owner.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setState(fromUrl, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    int trackCount = owner.playlist.size();
                    for(int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem trackInfo = owner.playlist.getItem(index);
                        if(trackInfo != null) {
                            String fromUrl = trackInfo.uri;
                            if(owner.cacheService.contains(fromUrl) && owner.cacheService.getItem(fromUrl).cached
                                    && !(storageAvailable && owner.cachedFileExists(fromUrl))) {
                                owner.cacheService.setCached(fromUrl, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if(owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled, as it is in
         * onStop.
         */
        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            if(!isCancelled() && cacheChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
