package com.veldania.thebeatlesmusicalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the audio cache map of EXTRA_AUDIO_CACHE to EXTRA_FILENAME in the app's private files, one save
 * after the other on a worker thread, and broadcasts SAVED or ERROR with the file name. AudioCacheLoader
 * reads the file back.
 */
public class AudioCacheSaver extends Service {

    public static final String BROADCAST_ACTION_SAVED = "com.veldania.thebeatlesmusicalbum.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.veldania.thebeatlesmusicalbum.AudioCacheSaver.broadcast.ERROR";

    /**
     * There is one thread, so saves run in start order and the later of two saves to one file is
     * written last.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is read here, on the thread that changes it; the worker only writes the bytes.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            final DataOutputStream out = new DataOutputStream(bytes);
            // This is the same layout that AudioCacheLoader reads: a count, then for each entry
            // the uri, path, available, state name and progress.
            out.writeInt(cache.items.size());
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // Each entry needs a key, a path and a state, since writeUTF and name() do not
                // accept null.
                out.writeUTF(item.path);
                out.writeBoolean(item.available);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } catch (IOException e) {
            // not thrown by a ByteArrayOutputStream
        }
        worker.execute(new Runnable() {

            @Override
            public void run() {
                String action = BROADCAST_ACTION_SAVED;
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    bytes.writeTo(out);
                } catch (IOException e) {
                    // Any failure in opening or writing the file is reported as ERROR.
                    action = BROADCAST_ACTION_ERROR;
                }
                final Intent reply = new Intent(action);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.setPackage(getPackageName());
                reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                sendBroadcast(reply);
                // stopSelf(startId) stops the service only once no later start is pending.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
    }
}
