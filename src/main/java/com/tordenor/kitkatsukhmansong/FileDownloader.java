/*
 * Requests are tracked per uri in a shared map. onStartCommand runs on the main thread and either
 * registers a request or flags it cancelled. onHandleIntent runs on the service's worker thread,
 * runs only the registered intent, and then frees the uri. A started request sends DOWNLOADING and
 * then one final result, or only CANCELLED when it was cancelled before it began. Each broadcast
 * carries FROM_URI and TO_PATH so receivers can match it to its request.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR as in-app broadcasts. The data goes to TO_PATH + ".part" first and
 * is renamed when complete, so a cancelled or failed download leaves no file. A CANCEL is acted on
 * as soon as it arrives, while the worker thread runs the download.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.tordenor.kitkatsukhmansong.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.tordenor.kitkatsukhmansong.FileDownloader.broadcast.";
    private static final String EXTRA = "com.tordenor.kitkatsukhmansong.extra.";

    /** A download request, from its start until it has reported. */
    private static final class Download {
        final Intent intent;
        /**
         * Volatile because onStartCommand sets it on the main thread while download() reads it on
         * the worker thread.
         */
        volatile boolean cancelled;

        Download(Intent intent) {
            this.intent = intent;
        }
    }

    /** The request that owns each uri; a second request for the uri meanwhile is ignored. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without FROM_URI is neither registered nor cancelled; it is still queued, and
        // onHandleIntent drops it.
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (fromUri != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Marked here, on the main thread, not behind the running download. The intent is
                // still queued below, so the service stops only after the download has reported.
                final Download download = downloads.get(fromUri);
                if (download != null) {
                    download.cancelled = true;
                }
            } else {
                // putIfAbsent keeps the first request; a repeat intent for the same uri is queued
                // but skipped in onHandleIntent, because it is not the stored one.
                downloads.putIfAbsent(fromUri, new Download(intent));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (fromUri == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final Download download = downloads.get(fromUri);
        // Identity comparison: only the intent that registered the uri runs, so two download
        // intents for one uri give one download and no broadcasts for the second.
        if (download == null || download.intent != intent) {
            return;
        }
        try {
            download(download, fromUri, intent.getStringExtra(EXTRA + "TO_PATH"));
        } finally {
            // Removed in finally so that a later request for the uri can register even after an
            // exception.
            downloads.remove(fromUri);
        }
    }

    private void download(final Download download, final String fromUri, final String toPath) {
        final Intent request = download.intent;
        // Cancelled while still waiting in the queue: reports CANCELLED with no DOWNLOADING and no
        // network use.
        if (download.cancelled) {
            sendBroadcast(result("CANCELLED", fromUri, toPath));
            return;
        }
        sendBroadcast(result("DOWNLOADING", fromUri, toPath));

        final File file = new File(toPath);
        final File part = new File(toPath + ".part");
        // Without OVERWRITE an existing target counts as done, and DOWNLOADED is sent with no
        // request made.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            sendDownloaded(fromUri, toPath, request);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status other than 200 ends in ERROR with the code in the message.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(fromUri, toPath, "HTTP " + code + " for " + fromUri);
                return;
            }
            final String contentType = connection.getContentType();
            // Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg".
            final String mimeType = contentType == null ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(fromUri, toPath, "Unacceptable content type " + mimeType + " for " + fromUri);
                return;
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy after the
                // current chunk; a read that is already blocked still waits for data or an error.
                while (!download.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Order matters: a cancel wins over a complete copy, and the rename makes TO_PATH
            // appear only when whole.
            if (download.cancelled) {
                part.delete();
                sendBroadcast(result("CANCELLED", fromUri, toPath));
            } else if (part.renameTo(file)) {
                sendDownloaded(fromUri, toPath, request);
            } else {
                part.delete();
                sendError(fromUri, toPath, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Covers connect, read and write failures and a malformed FROM_URI, since
            // MalformedURLException is an IOException; the partial file is removed before ERROR is
            // sent.
            part.delete();
            sendError(fromUri, toPath, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action is the prefix plus the outcome name, for example BROADCAST + "DOWNLOADED", and
     * the intent carries the same two extras as the request.
     */
    private Intent result(final String name, final String fromUri, final String toPath) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        return intent;
    }

    private void sendDownloaded(final String fromUri, final String toPath, final Intent request) {
        final Intent intent = result("DOWNLOADED", fromUri, toPath);
        // Copied from the request, and false when the request had none.
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        sendBroadcast(intent);
    }

    private void sendError(final String fromUri, final String toPath, final String message) {
        final Intent intent = result("ERROR", fromUri, toPath);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
