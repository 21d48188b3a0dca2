/*
 * Keeps an in-memory audio cache map and coordinates three helper services that download files,
 * save the map to a file and load it back. Requests arrive as intents through onStartCommand or as
 * direct calls on the bound service. Each job is started as a separate service, and its outcome
 * comes back as a broadcast caught by one of three inner receivers. Those receivers update cache
 * entries and re-broadcast results under this service's own actions. Every status change on the
 * map is also sent as a STATUS_CHANGE broadcast and passed to the single bound listener. The
 * saving, loading and pending file names let queue switch cache files by saving the current one
 * before loading the next.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AsyncLoader by delegating each store method to whichever map the cache field holds.
 * While cache is null after onDestroy, these methods return "", NONE, an empty item or false, and
 * setters do nothing.
 */
public class AudioCacheService extends Service implements AsyncLoader {

    /**
     * Name of the cache file that is currently loaded.
     */
    private String loadedFilename = "";

    /**
     * Cache file to load once the running save has finished.
     */
    private String pendingFilename = "";

    /**
     * Set together with savingFilename in startSave, and cleared by any saver outcome or by
     * onDestroy.
     */
    private boolean saving;
    /**
     * Name of the save in flight, or "" when none is running; saver broadcasts carrying any other
     * name are ignored, and startSave skips a repeat request for this same name.
     */
    private String savingFilename;
    /**
     * Set together with loadingFilename in startLoad, and cleared by any loader outcome or by
     * onDestroy.
     */
    private boolean loading;
    /**
     * Name of the load in flight, or "" when none is running; only a loader broadcast carrying
     * exactly this name is acted on.
     */
    private String loadingFilename;

    /**
     * Listener notified of item status changes.
     */
    private CacheStoreListener listener;
    /**
     * The cache map; replaced whenever a cache file has been loaded.
     */
    private AsyncLoader cache = new AudioCacheMap();
    /**
     * Handler bound to the thread that created the service.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is non-null only while registered, and the null checks in onCreate and
     * onDestroy rely on that to avoid registering or unregistering it twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, so clients call the
        // public methods below directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The field initializer already creates a map; this also replaces a null field or the
        // shared AudioCacheMap.EMPTY instance, so the listener below is never attached to that
        // shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Forward status changes as broadcasts and to the bound listener.
        cache.setListener(new CacheStoreListener() {
            @Override
            public void onStatusChanged(final String fromUri, final CacheItem.CacheState state) {
                // Status goes out as a broadcast first, then to the bound listener, which is read
                // at event time so a listener set later is still reached.
                broadcastStatus(fromUri, state);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, state);
                }
            }
        });

        // Activate downloader.
        if (downloaderReceiver == null) {
            // Every category on an incoming intent must appear in the filter, so adding
            // CATEGORY_DEFAULT lets downloader broadcasts that carry it, as this class's own
            // broadcasts do, still match.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.tordenor.kitkatsukhmansong.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Activate cache saver.
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.tordenor.kitkatsukhmansong.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Registering starts with no save tracked, so no leftover name blocks startSave or
                // hides a SAVED broadcast.
                saving = false;
                savingFilename = "";
            }
        }

        // Activate cache loader.
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.tordenor.kitkatsukhmansong.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.tordenor.kitkatsukhmansong.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                // Registering starts with no load tracked, for the same reason as the save state
                // above.
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Registers a receiver that only accepts broadcasts sent from within this application.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 registerReceiver accepts an export flag; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app, while older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // Deactivate downloader.
        if (downloaderReceiver != null) {
            // Unregistering before the field is cleared keeps the null check in onCreate valid if
            // the instance is created again.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Deactivate cache saver.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }

        // Deactivate cache loader.
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Save cache to storage.
        startSave(loadedFilename);

        // The startSave call just above copies the current map into the saver intent before the
        // listener is detached and the field cleared; it does nothing when no file was ever
        // loaded. Because the saver receiver is already unregistered, the outcome of this final
        // save is not tracked here.
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on every delegating method returns its default value, and startSave, startLoad
        // and download do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // Each branch compares against a fixed action string; an unmatched action skips every
        // branch and only the return below runs.
        if (action.equals("com.tordenor.kitkatsukhmansong.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.tordenor.kitkatsukhmansong.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default file name, so SAVE_CACHE
            // with no extras saves to that default file.
            if (filename == null || filename.length() == 0) {
                filename = "com.tordenor.kitkatsukhmansong_cache.dat";
            }

            startSave(filename);
        } else if (action.equals("com.tordenor.kitkatsukhmansong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.tordenor.kitkatsukhmansong_cache.dat";
            }

            // LOAD_CACHE goes straight to startLoad rather than queue, so the current map is not
            // saved first.
            startLoad(filename);
        } else if (action.equals("com.tordenor.kitkatsukhmansong.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.tordenor.kitkatsukhmansong.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                    "com.tordenor.kitkatsukhmansong.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                    "com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", false);
            // A missing FROM_URI extra arrives as null, which download rejects by returning false.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.tordenor.kitkatsukhmansong.AudioCache.action.DELETE")) { // Delete a cached download.
            final String fromUri = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI");
            // A missing FROM_URI extra arrives as null, which deleteCached rejects by returning
            // false.
            deleteCached(fromUri);
        }

        // START_NOT_STICKY means the system will not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    /**
     * Starts downloading the uri into the cache, or reports it as already cached when the file
     * exists and overwriting is not requested.
     * @param fromUri The download source.
     */
    public boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {

        // Fails without any broadcast when the service is destroyed or the uri is null or empty.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Skip the download when the file is already cached.
        if (!overwrite && cache.isCached(fromUri)) {
            // An entry can be marked cached while its file is gone, so the file is checked; if it
            // is missing, execution falls through and the uri is downloaded again.
            final String toPath = cache.getPath(fromUri);
            final File fileObject = new File(toPath);
            if (fileObject.exists()) {
                cache.setState(fromUri, CacheItem.CacheState.READY);

                final Intent intent = new Intent();
                // ALREADY_IN_CACHE carries the same uri, path and autoplay extras that a
                // DOWNLOADED broadcast would.
                intent.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", fromUri);
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TO_PATH", toPath);
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);

                return true;
            }
        }

        // When storage is unavailable the method returns false and leaves the entry's state
        // unchanged.
        if (CacheSettings.isStorageAvailable()) {
            // QUEUED is set before FileDownloader starts; cancelDownload leaves QUEUED entries
            // alone until the downloader reports DOWNLOADING.
            cache.setState(fromUri, CacheItem.CacheState.QUEUED);

            // Target directory, which might not exist yet.
            final String toDirPath = cache.getCacheDirectory();
            final File toDirFile = new File(toDirPath);
            // The boolean from mkdirs is ignored; it also returns false when the directory already
            // exists.
            toDirFile.mkdirs();

            final String filename = cache.makeFilename(fromUri);
            // Storing the generated name first matters because the TO_PATH extra below is read
            // back through cache.getPath, which uses the entry's file name.
            cache.setFilename(fromUri, filename);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", fromUri);
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.ACCEPT_HEADER", "audio/*");

            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.OVERWRITE", false);

            // FileDownloader is passed a list of MIME types to refuse; here the list holds only
            // text/html.
            final ArrayList<String> unacceptable_mime_types = new ArrayList<>();
            unacceptable_mime_types.add("text/html");
            intent.putStringArrayListExtra("com.tordenor.kitkatsukhmansong.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable_mime_types);

            // True means the download was started, not finished; its outcome comes back through
            // FileDownloaderReceiver.
            startService(intent);
            return true;
        }
        return false;
    }

    final void broadcastError() {
        // Generic ERROR broadcast with an empty FILE extra, used when no error message is
        // available.
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FILE", "");
        sendBroadcast(intent);
    }

    @Override
    public final String getCacheDirectory() {
        // Returns "" rather than null when the service is destroyed, so callers can test the
        // length without a null check.
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(final CacheStoreListener listener) {
        // Only one listener is held, and each call replaces it; passing null stops forwarding.
        // Both cache wrappers read this field on each event, so the listener survives a cache
        // replacement.
        this.listener = listener;
    }

    @Override
    public final void setPosition(final String fromUri, final int position) {
        if (cache != null) {
            cache.setPosition(fromUri, position);
        }
    }

    @Override
    public final void setState(final String fromUri, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    @Override
    public final void setFilename(final String fromUri, final String filename) {
        if (cache != null) {
            cache.setFilename(fromUri, filename);
        }
    }

    @Override
    public final void setCached(final String fromUri, final boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    @Override
    public final void setPositionAndState(final String fromUri, final int position,
                        final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setPositionAndState(fromUri, position, state);
        }
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        // CacheItem.empty() stands in for a missing cache so callers never receive null from this
        // service.
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean contains(final String fromUri) {
        return (cache != null) && cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.CacheState getState(final String fromUri) {
        return (cache != null) ? cache.getState(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(final String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFilename(final String fromUri) {
        return (cache != null) ? cache.getFilename(fromUri) : "";
    }

    @Override
    public final String makeFilename(final String fromUri) {
        return (cache != null) ? cache.makeFilename(fromUri) : "";
    }

    final void broadcastStatus(String fromUri, CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The state travels as its enum name string, so a receiver can turn it back into an enum
        // with CacheState.valueOf; the FILE extra holds the source uri, not a path.
        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.STATUS", state.name());
        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Each branch acts only on uris the current cache contains, so downloader broadcasts for other
     * uris, or arriving after a cache replacement that dropped the uri, change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Updates the cache state from the downloader broadcasts and forwards them.
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // This branch has no return, but the checks after it compare against different
            // actions, so none of them runs for a DOWNLOADING broadcast.
            if ("com.tordenor.kitkatsukhmansong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(
                                "com.tordenor.kitkatsukhmansong.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        final Intent intentNext = new Intent();
                        intentNext.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.DOWNLOADING");
                        intentNext.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNext.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", fromUri);
                        intentNext.putExtra("com.tordenor.kitkatsukhmansong.extra.TO_PATH", toPath);
                        sendBroadcast(intentNext);
                    }
                }
            }

            if ("com.tordenor.kitkatsukhmansong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(
                                "com.tordenor.kitkatsukhmansong.extra.TO_PATH");

                        // The cached flag is set before the state, so isCached is already true by
                        // the time the state reads DOWNLOADED.
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay flag is read from the downloader's broadcast and comes from
                        // the request built in download.
                        final boolean autoplay = intent.getBooleanExtra(
                                "com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", false);

                        final Intent intentNext = new Intent();
                        intentNext.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.DOWNLOADED");
                        intentNext.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNext.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", fromUri);
                        intentNext.putExtra("com.tordenor.kitkatsukhmansong.extra.TO_PATH", toPath);
                        intentNext.putExtra("com.tordenor.kitkatsukhmansong.extra.AUTOPLAY", autoplay);
                        sendBroadcast(intentNext);
                    }
                }

                return;
            }

            if ("com.tordenor.kitkatsukhmansong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // A cancelled download only changes the entry's state; no AudioCache
                        // broadcast is sent from here.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }

                return;
            }

            if ("com.tordenor.kitkatsukhmansong.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        final String error = intent.getStringExtra(
                                "com.tordenor.kitkatsukhmansong.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded in the FILE extra; otherwise
                        // broadcastError sends the generic error with an empty FILE.
                        if (error != null && error.length() > 0) {
                            final Intent intentNext = new Intent();
                            intentNext.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.ERROR");
                            intentNext.addCategory(Intent.CATEGORY_DEFAULT);
                            intentNext.putExtra("com.tordenor.kitkatsukhmansong.extra.FILE", error);
                            sendBroadcast(intentNext);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * A saver outcome counts only when its FILENAME equals savingFilename. Saved, cancelled and
     * failed saves all clear the save tracking and then start any pending load, so a switch
     * started by queue goes ahead even if the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tordenor.kitkatsukhmansong.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME");
                // Ignores broadcasts that lack a file name or belong to a save this service no
                // longer tracks.
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                final Intent intentForwarded = new Intent();
                intentForwarded.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.SAVED");
                intentForwarded.addCategory(Intent.CATEGORY_DEFAULT);
                intentForwarded.putExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME", filename);
                sendBroadcast(intentForwarded);

                saving = false;
                savingFilename = "";
                // Example: a.dat is loaded and queue("b.dat") sets pending to b.dat and saves
                // a.dat; the SAVED broadcast for a.dat then starts loading b.dat here.
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoad(pendingFilename);
                    // startLoad already clears a matching pending name, but this also clears it
                    // when startLoad returns early, for example when the service is destroyed.
                    pendingFilename = "";
                }
            } else if ("com.tordenor.kitkatsukhmansong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastCancelled(filename);

                saving = false;
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.tordenor.kitkatsukhmansong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastError();

                saving = false;
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Like the saver receiver, a loader outcome counts only when its FILENAME equals
     * loadingFilename, and each of the three outcomes clears the load tracking.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.tordenor.kitkatsukhmansong.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Only accept the result of the load that is currently expected.
                final String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                // This name becomes the file that queue and onDestroy save back to.
                loadedFilename = filename;

                // Replace the cache with the one delivered by the loader.
                final AudioCacheMap audioCacheMap = intent.getParcelableExtra(
                        "com.tordenor.kitkatsukhmansong.extra.AUDIO_CACHE");
                // The loaded map replaces the current one outright; changes to the old map that
                // were not saved beforehand are no longer reachable through this service.
                cache = audioCacheMap;

                // A pending request for the file that just loaded has been fulfilled and is
                // dropped.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }

                // Re-register the listener on the new cache.
                cache.setListener(new CacheStoreListener() {
                    @Override
                    public void onStatusChanged(final String fromUri, final CacheItem.CacheState state) {
                        // Same forwarding as in onCreate, repeated because the old map's listener
                        // does not carry over to the new object.
                        broadcastStatus(fromUri, state);

                        if (listener != null) {
                            listener.onStatusChanged(fromUri, state);
                        }
                    }
                });

                final Intent intentLocal = new Intent();
                intentLocal.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.LOADED");
                intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                intentLocal.putExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME", filename);
                sendBroadcast(intentLocal);

                // Tracking is cleared only after the new map is in place and LOADED has been sent.
                loading = false;
                loadingFilename = "";
            } else if ("com.tordenor.kitkatsukhmansong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                // On a cancelled load the current map and loadedFilename stay as they were.
                broadcastCancelled(filename);

                loading = false;
                loadingFilename = "";
            } else if ("com.tordenor.kitkatsukhmansong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                // On a failed load the current map and loadedFilename also stay as they were.
                broadcastError();

                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Starts saving the cache to the given file unless that save is already running.
     *
     * @param filename A file name without a directory path.
     */
    private void startSave(String filename) {
        // Does nothing for a null or empty name or once onDestroy has cleared the map.
        if (filename != null && filename.length() > 0 && cache != null) {
            // Only the save in flight is compared, so a save with a different name starts and
            // replaces savingFilename, and the saver receiver then ignores the earlier save's
            // outcome.
            if (filename.equals(savingFilename)) {
                return;
            }

            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The field is typed as AsyncLoader, but the map is sent as an AudioCacheMap
            // parcelable; the cast throws ClassCastException if the field holds any other
            // implementation.
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME", filename);

            // Tracking is set before startService so the receiver can match an outcome however
            // soon it arrives.
            saving = true;
            savingFilename = filename;

            startService(intent);
        }
    }

    /**
     * Starts loading the cache from the given file unless that load is already running.
     *
     * @param filename A file name without a directory path.
     */
    final void startLoad(String filename) {
        // Same guards as startSave; a load with a different name replaces loadingFilename, so only
        // the latest load's outcome is accepted.
        if (filename != null && filename.length() > 0 && cache != null) {
            if (filename.equals(loadingFilename)) {
                return;
            }

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME", filename);

            loading = true;
            loadingFilename = filename;

            startService(intent);

            // The pending name is now the load in flight, so keeping it would make a later saver
            // outcome start the same load again.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Saves the loaded cache and then loads the given one; loads it directly when no cache has
     * been loaded yet.
     *
     * @param filename The cache file to switch to.
     */
    public final void queue(final String filename) {
        // An empty name does nothing; a null name throws on the length call.
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                // With nothing loaded there is nothing to save, so the file loads at once.
                startLoad(filename);
            } else if (!filename.equals(loadedFilename)) {
                // A different file waits in pendingFilename until the saver receiver sees the
                // current file's save finish, fail or be cancelled.
                pendingFilename = filename;
                startSave(loadedFilename);
            } else {
                // Asking for the already loaded file drops any earlier pending request.
                pendingFilename = "";
            }
        }
    }

    public final void cancelDownload(final String fromUri) {
        // Only DOWNLOADING entries get a CANCEL request, and the entry's state changes later, when
        // FileDownloader reports CANCELLED; every other state leaves nothing to do.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED) {
                // A queued download is left alone.
            } else if (state == CacheItem.CacheState.DOWNLOADING) {
                // The action is given together with an explicit FileDownloader component; the null
                // argument is the intent's data uri.
                final Intent intent = new Intent("com.tordenor.kitkatsukhmansong.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    final void broadcastCancelled(String filename) {
        // Shared by the saver and loader receivers; the FILENAME extra tells listeners which cache
        // file's save or load was cancelled.
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Deletes the cached file of the uri in the background and broadcasts the result.
     * @param fromUri The uri whose cached file is deleted.
     */
    public final boolean deleteCached(final String fromUri) {
        // Returns false when the service is destroyed, the uri is empty, storage is unavailable or
        // the uri is not cached. Returns true for a cached uri even when its path is empty and
        // nothing is done.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isCached(fromUri)) {
                    final String toPath = cache.getPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        final File file = new File(toPath);
                        if (file.exists()) {
                            // The callback resets the entry and sends DELETED on success, or sends
                            // ERROR with a formatted message in ERROR_MESSAGE and the uri in FILE
                            // on failure.
                            final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(final boolean deleted) {
                                    Intent intent;
                                    if (deleted) {
                                        // These calls go through the service's null-checked
                                        // delegates, because the callback can run after onDestroy
                                        // has cleared the cache.
                                        setCached(fromUri, false);
                                        setState(fromUri, CacheItem.CacheState.READY);
                                        intent = new Intent();
                                        intent.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.TO_PATH", toPath);
                                    } else {
                                        // The string resource is formatted with toPath as its
                                        // argument.
                                        final String error = getString(R.string.unable_to_delete_file, toPath);
                                        intent = new Intent();
                                        intent.setAction("com.tordenor.kitkatsukhmansong.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.ERROR_MESSAGE", error);
                                        intent.putExtra("com.tordenor.kitkatsukhmansong.extra.FILE", fromUri);
                                    }

                                    AudioCacheService.this.sendBroadcast(intent);
                                }
                            });

                            // Returns true as soon as the task is started; the result arrives
                            // later as a DELETED or ERROR broadcast.
                            fileDeleteTask.execute(toPath);
                            return true;
                        } else {
                            // The file is already gone; only reset the cache entry.
                            cache.setCached(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }

                    // Also reached when the path is empty, in which case the entry is left
                    // unchanged.
                    return true;
                }
            }
        }
        return false;
    }
}
