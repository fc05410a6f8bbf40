/*
 * Runs each download request on a thread of its own and keeps the running ones in a map keyed by
 * source uri, guarded by that map's lock. onStartCommand either cancels the entry for a uri or
 * puts a new Download in the map and starts it. Each Download fetches over HTTP into a ".part"
 * file, renames it onto the target, and broadcasts its outcome to this app only. It then removes
 * itself from the map and, once the map is empty, stops the service with the latest start id.
 * Cancelling sets a flag and disconnects the live connection, so a blocked read ends.
 */
package com.veldania.thebeatlesmusicalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread of its own, asking for the ACCEPT_HEADER types and
 * refusing an answer of one of the UNACCEPTABLE_MIME_TYPES. The file is written under a temporary name
 * and renamed once complete, so TO_PATH never holds a part. Broadcasts DOWNLOADING once the answer is
 * accepted, then DOWNLOADED, ERROR (with the reason) or CANCELLED. ACTION_CANCEL stops the download of
 * FROM_URI at once.
 */
public class FileDownloader extends Service {

    /**
     * A cancel request carries the same FROM_URI extra as a download request, and only the
     * download stored under that uri is stopped.
     */
    public static final String ACTION_CANCEL = "com.veldania.thebeatlesmusicalbum.FileDownloader.action.CANCEL";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.veldania.thebeatlesmusicalbum.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.veldania.thebeatlesmusicalbum.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.veldania.thebeatlesmusicalbum.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.veldania.thebeatlesmusicalbum.FileDownloader.broadcast.ERROR";
    /**
     * Read from each request: the Accept header value is sent as given, and the list is compared
     * exactly against the lowercased media type of the answer.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.veldania.thebeatlesmusicalbum.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.veldania.thebeatlesmusicalbum.extra.UNACCEPTABLE_MIME_TYPES";

    // The running downloads by uri, and the latest start id: the service stops when none is left.
    private final Map<String, Download> downloads = new HashMap<String, Download>();
    /**
     * Every start id is recorded here under the map lock. stopSelf with the latest id does not
     * stop the service if a newer start has arrived.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // The check and the put happen under the lock that a finishing thread takes, so a thread
        // cannot empty the map and stop the service between them.
        synchronized (downloads) {
            lastStartId = startId;
            if (ACTION_CANCEL.equals(intent.getAction())) {
                final Download download = downloads.get(uri);
                if (download != null) {
                    download.cancel();
                } else if (downloads.isEmpty()) {
                    stopSelf(startId);
                }
            } else {
                // A second request for a uri replaces the map entry. The earlier thread keeps
                // running, and its identity check when it finishes leaves the newer entry in
                // place.
                final Download download = new Download(intent);
                downloads.put(uri, download);
                download.start();
            }
        }
        // The system does not recreate the service after killing it, so interrupted downloads are
        // not resumed.
        return START_NOT_STICKY;
    }

    private final class Download extends Thread {

        private final Intent request;
        private final String uri;
        /**
         * Both fields are volatile because cancel runs on the main thread while run reads them on
         * the worker thread.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            super("FileDownloader");
            this.request = request;
            this.uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        }

        void cancel() {
            cancelled = true;
            // Reading the field once into a local means the null check and the disconnect act on
            // the same connection.
            final HttpURLConnection running = connection;
            if (running != null) {
                // Closes the socket, so a read that waits for data ends now.
                running.disconnect();
            }
        }

        @Override
        public void run() {
            final File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            // For example, "/x/a.mp3" is written as "/x/a.mp3.part" first.
            final File temp = new File(target.getPath() + ".part");
            // This stays DOWNLOADED when nothing is fetched because a file already exists at
            // TO_PATH.
            String action = BROADCAST_ACTION_DOWNLOADED;
            String error = null;
            try {
                // Without OVERWRITE a file already at TO_PATH is kept as the download.
                if (request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !target.exists()) {
                    fetch(target, temp);
                }
            } catch (IOException e) {
                temp.delete();
                // Any IOException after a cancel, including the read failure caused by disconnect,
                // is reported as CANCELLED rather than ERROR.
                action = cancelled ? BROADCAST_ACTION_CANCELLED : BROADCAST_ACTION_ERROR;
                // Some IOExceptions carry no message; toString then gives at least the class name.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            broadcast(action, error);
            synchronized (downloads) {
                // The identity check covers the case of a newer Download stored under the same
                // uri, which must stay in the map.
                if (downloads.get(uri) == this) {
                    downloads.remove(uri);
                }
                if (downloads.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        }

        private void fetch(File target, File temp) throws IOException {
            // openConnection does not connect yet. Publishing it first lets cancel disconnect it
            // during the request or the read.
            final HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            connection = http;
            try {
                final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    http.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request. Only 200 is accepted; a 404, for example,
                // ends as ERROR with "HTTP 404 Not Found: <uri>".
                final int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
                }
                final String type = http.getContentType();
                // The parameters are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg". A
                // missing type becomes "", which matches only an empty entry in the list.
                final String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
                // DOWNLOADING is sent only after the status and the type checks pass.
                broadcast(BROADCAST_ACTION_DOWNLOADING, null);
                final byte[] buffer = new byte[8192];
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    // The flag is checked before each read, so a cancel ends the loop after at
                    // most one more buffer.
                    for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
                // The part file is incomplete here; throwing sends it to the catch in run, which
                // deletes it and reports CANCELLED.
                if (cancelled) {
                    throw new IOException("Cancelled: " + uri);
                }
                // The target appears only through this rename, so it is never partly written. A
                // failed rename also deletes the part file and reports ERROR.
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                }
            } finally {
                // Disconnecting in every case releases the connection after success as well as
                // after failure.
                http.disconnect();
            }
        }

        private void broadcast(String action, String error) {
            final Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            // AUTOPLAY is passed back from the request, so the receiver of the outcome knows
            // whether to play the file.
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            if (error != null) {
                intent.putExtra(AudioCacheService.EXTRA_ERROR, error);
            }
            sendBroadcast(intent);
        }
    }
}
