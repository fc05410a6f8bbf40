package com.veldania.thebeatlesmusicalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Reads the SHOUTcast 7.html of a live stream's host. On failure the callback gets onError with
 * the URL as given and a code, then the empty result, so the waiting dialog still closes.
 */
final class StreamInfoLoader extends TrackInfoTask<String, LoadResult> {

    interface ItemCallback {
        void onLoaded(LoadResult result);

        void onError(String url, int code);
    }

    /** The page is not a 7.html. */
    static final int ERROR_NOT_7HTML = -1;
    /** Reading failed or timed out; asking again may work. */
    static final int ERROR_IO = -2;
    /** The URL is bad or the server answered with an error status. */
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final ItemCallback callback;
    private String url;
    private int errorCode;

    StreamInfoLoader(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        // Kept so onError reports the URL exactly as given.
        url = urls[0];
        String page;
        try {
            URL streamUrl = new URL(url);
            // Keeps protocol, host and port but swaps the path; getPort() gives -1 when no port is
            // written, and that picks the default port.
            URLConnection connection = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html").openConnection();
            // A non-HTTP scheme such as file: cannot serve 7.html.
            if (!(connection instanceof HttpURLConnection)) {
                errorCode = ERROR_HTTP;
                return null;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            // A SHOUTcast v1 server sends 7.html only to a browser; others get the stream.
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // A failure to get a status at all is an IOException and becomes ERROR_IO.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                page = read(http.getInputStream());
            } finally {
                // Disconnects on every path, including a bad status.
                http.disconnect();
            }
        } catch (MalformedURLException | IllegalArgumentException e) {
            errorCode = ERROR_HTTP;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
        // A page with no usable body gives ERROR_NOT_7HTML.
        LoadResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_7HTML;
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // null always means failure; errorCode was set where it happened.
        if (result == null) {
            callback.onError(url, errorCode);
            result = LoadResult.empty();
        }
        callback.onLoaded(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body holds "currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,
     * description", where the description may hold commas itself.
     */
    private static LoadResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        // end is checked after start, since indexOf with start -1 searches from the beginning.
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 leaves commas in the description intact: "3,1,9,50,7,128,Rock, Pop" gives
        // description "Rock, Pop".
        String[] parts = page.substring(start + "<body>".length(), end).split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            // Any non-number among the first six fields rejects the whole page.
            return new LoadResult(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()), parts[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
