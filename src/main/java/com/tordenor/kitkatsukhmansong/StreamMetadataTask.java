/*
 * Takes a stream URL as its only parameter, fetches the server's status page in the background and
 * parses it into a ShoutcastInfo. doInBackground sets the url and errorCode fields, and
 * onPostExecute reads them; AsyncTask runs onPostExecute afterwards on the main thread. An
 * AsyncTask runs only once, so errorCode starts at 0, and 0 means success.
 */
package com.tordenor.kitkatsukhmansong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page (/7.html on the stream's server). The listener
 * hears onError(url, code) for an unusable page (-1 read failure, -3 not a status body, else the
 * HTTP status), then always onShoutcastInfo with the status or ShoutcastInfo.empty().
 */
final class StreamMetadataTask extends TrackInfoTask<String> {
    interface AudioPlayerListener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final AudioPlayerListener listener;
    private String url;
    private int errorCode;

    StreamMetadataTask(AudioPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            // Resolving the absolute path /7.html against the stream URL keeps its scheme, host
            // and port and replaces its whole path and query.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // SHOUTcast v1 servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading get ten seconds each, so a silent server ends as a timeout
            // IOException, reported as -1, rather than a hanging task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A 404, for example, reaches the listener as onError(url, 404).
                errorCode = code;
                return null;
            }
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            if (info == null)
                errorCode = -3;
            return info;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (errorCode != 0)
            listener.onError(url, errorCode);
        listener.onShoutcastInfo(result != null ? (ShoutcastInfo) result : ShoutcastInfo.empty());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** "cur,status,peak,max,unique,bitrate,title" inside the page's markup; null if not that. */
    private static ShoutcastInfo parse(String page) {
        // Tags are stripped first and the split is capped at seven fields, so commas in the title
        // stay in it: "<body>3,1,10,32,5,128,A, B</body>" gives the title "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // With fewer than seven fields, or if any of the first six is not an integer, parse
        // returns null, which the caller reports as -3.
        if (values.length != 7)
            return null;
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
