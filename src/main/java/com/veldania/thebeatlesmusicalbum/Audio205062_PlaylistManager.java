/*
 * Runs playlist load, expand and save requests, each named by an intent action, one at a time on
 * the IntentService worker thread. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static readStatus and is... helpers let other components poll
 * progress without holding a service instance. Results go out as broadcast intents, while the
 * loaded or expanded Playlist itself is handed over through the static currentPlaylist field. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it sets a flag and cancels
 * the active loader or builder through volatile fields.
 */
package com.veldania.thebeatlesmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** A Service class used to load/expand/save playlist files. */
public class Audio205062_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and read by the EXPAND and SAVE actions, so a LOAD (or
     * setCurrentPlaylist) has to come first; while it is null, EXPAND reports ERROR_EXPANDING and
     * SAVE reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it to cancel; the same field also holds the loader used for saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a CANCEL intent and never cleared within this instance, so every later LOAD or
     * EXPAND handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast put its name in the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio205062_PlaylistManager() {
        super("Audio205062_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads without failure or cancellation and is fresh
     * enough; every other outcome returns null with the reason left in status. A cancelled load
     * sets no status here, leaving LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the file's age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = now - playlistLoader.timestamp;
                    // A max age of zero or less turns the check off, and a negative age, meaning a
                    // timestamp after now, also counts as stale. Example: with the default
                    // 86,400,000 ms and a file saved 25 hours earlier, age is 90,000,000 ms, so
                    // the status becomes STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }    
            catch (FileNotFoundException fnfe) {    
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads what setStatus persisted, returning UNKNOWN if nothing has been written yet; a stored
     * name matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } 
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and goes straight to
     * ERROR_SAVING plus an error broadcast; on success a PLAYLIST_SAVED broadcast carries the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean savedOK = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Set before saving so isSavingOrExpanding reports true and onDestroy leaves the
            // loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                // An IOException leaves savedOK false, which falls through to ERROR_SAVING and the
                // error broadcast below.
                playlistLoader.save(this, fileName);
                savedOK = true;
                setStatus(PlaylistStatus.SAVED);
            } 
            catch (IOException e) {
                e.printStackTrace();
                savedOK = false;
            }
        } 
        if (savedOK) {
            Intent intent = new Intent();
            intent.setAction("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus called right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist id extras are added only when non-null; the STATUS extra is
     * whatever status was set last, so setStatus has to be called before this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * This and the two checks below read the persisted status, not the field, so any component of
     * the app can use them whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a pending or running load or expand when the service is torn down, but leaves the
     * loader alone while status is SAVING so a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel(); 
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a LOAD, EXPAND or SAVE
     * queued behind another waits for it to finish.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME"); 
                // Defaults to 24 hours, 86,400,000 ms; the int product fits below
                // Integer.MAX_VALUE, so it does not overflow before widening to long.
                final long maxAgeMillisecs = intent.getLongExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); 
                // A missing file name is an error.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillisecs);
                    // If this service, the loader or the expander was cancelled,
                    // report CANCELLED_LOADING.
                    if (cancelled
                        || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // The STATUS extra carries whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND, so a receiver can tell why nothing was loaded.
                        if (loaded == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        } else if (loaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Share the result through the static field. 
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared playlist once, so the whole expansion works on one snapshot
                // even if the static field changes meanwhile.
                final Playlist playlist = currentPlaylist; 
                if (playlist != null) {
                    // Id of the playlist being expanded.
                    final String playlistId = playlist.id;  
                    // Each id names a string array resource; the four arrays go to addTracks in
                    // this order, and an id left out of the intent defaults to 0.
                    final int filesId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // If requested, save the expanded playlist to a file.
                    final String fileName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the PLAYLIST_EXPANDED broadcast.
                    final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the source playlist's id and folder, and the lines
                            // below copy its shuffle, repeat, owner class and source onto it.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder); 
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // The local copy reads the volatile field once for the whole build
                                // chain.
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClass = playlist.ownerClass;
                                expander.source = playlist.source;
                                expanded = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        } 
                    }
                    // If the expander was cancelled, report CANCELLED_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before the expand began, and reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // The builder can be cancelled from onStartCommand on the main thread
                        // while build runs, so this test comes before the null test on expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // currentPlaylist is replaced before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist sees the expanded playlist; the optional save
                        // runs afterwards, so its PLAYLIST_SAVED or ERROR broadcast follows
                        // PLAYLIST_EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Handle the expanded playlist
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Share the result through the static field. 
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcastIntent);
                            if (saveAfter) {
                                savePlaylist(expanded, fileName);
                            }
                        } 
                    }
                } else {
                    // No current playlist exists, so neither a file name nor a playlist id goes
                    // with the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } 
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment; savePlaylist sets
                // SAVING again before it starts.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        } 
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the work it cancels; the intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        } 
        return super.onStartCommand(intent, flags, startId);
    }
}
