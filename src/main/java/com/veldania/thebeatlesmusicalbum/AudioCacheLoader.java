/*
 * A started service that reads a saved audio cache file on one worker thread and answers by
 * broadcast. Each start command queues one read of the file named in EXTRA_FILENAME, and the
 * single-thread executor runs the reads one after another. Every reply carries the file name, so a
 * receiver can match it to its request.
 */
package com.veldania.thebeatlesmusicalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.veldania.thebeatlesmusicalbum.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads an audio cache map that AudioCacheSaver wrote to EXTRA_FILENAME, on a worker thread, and
 * broadcasts LOADED with the map (an empty one when no such file exists yet) or ERROR.
 */
public class AudioCacheLoader extends Service {

    public static final String BROADCAST_ACTION_LOADED = "com.veldania.thebeatlesmusicalbum.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.veldania.thebeatlesmusicalbum.AudioCacheLoader.broadcast.ERROR";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        worker.execute(new Runnable() {

            @Override
            public void run() {
                boolean loaded = true;
                final AudioCacheMap cache = new AudioCacheMap();
                // The layout has to match what AudioCacheSaver writes: a count, then for each
                // entry the uri, path, available flag, state name and progress.
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                    for (int count = in.readInt(); count > 0; count--) {
                        final String uri = in.readUTF();
                        cache.setPath(uri, in.readUTF());
                        cache.setAvailable(uri, in.readBoolean());
                        cache.setStatus(uri, CacheState.valueOf(in.readUTF()));
                        cache.setProgress(uri, in.readInt());
                    }
                } catch (FileNotFoundException e) {
                    // nothing saved under this name yet: the map stays empty
                } catch (IOException | IllegalArgumentException e) {
                    loaded = false;
                }
                final Intent reply = new Intent(loaded ? BROADCAST_ACTION_LOADED : BROADCAST_ACTION_ERROR);
                if (loaded) {
                    reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
                }
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.setPackage(getPackageName());
                reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                sendBroadcast(reply);
                // stopSelf(startId) stops the service only if this was its latest start, so a
                // newer queued read keeps it running.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets reads that are already queued finish but accepts no new ones.
        worker.shutdown();
    }
}
