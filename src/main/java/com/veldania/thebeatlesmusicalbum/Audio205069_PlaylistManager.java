/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on the IntentService worker thread, chosen by the intent action. Each job
 * sets a status that is kept both in a field and in shared preferences, so other components can
 * poll it through readStatus and the is* checks. Each job ends with a broadcast naming the
 * outcome. The playlist produced by a load or expand is held in a static field that expand and
 * save then read, so a typical sequence is LOAD, then EXPAND, then SAVE. A CANCEL intent is acted
 * on in onStartCommand on the main thread, where it flags the running loader and builder.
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

/**
 * Playlist Manager -- loads, expands and saves playlists on a worker thread. The current status is kept in
 * shared preferences and the results are reported through broadcasts.
 */
@SuppressWarnings("WeakerAccess")
public class Audio205069_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance. LOAD and EXPAND set it, EXPAND and
     * SAVE read it, and it stays null until a load or expand succeeds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra, and onDestroy reads it to
     * leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the load or save under way, replaced on each call and kept in a field so
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Builder for the expand under way, kept so a cancel or onDestroy can stop it; it stays set
     * after the expand ends.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio205069_PlaylistManager() {
        super("Audio205069_PlaylistManager");
    }

    @SuppressWarnings("unused")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it is fresh. A stale, missing, failed or cancelled load
     * returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left as the
     * caller set it when cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // Taken before load so the time spent reading does not count toward the age.
                long currentTime = System.currentTimeMillis();
                storage.load(this, fileName);
                if (!storage.isCancelled()) {
                    if (!storage.hasFailed()) {
                        long ageInMilliseconds = currentTime - storage.timestamp;
                        // A maxAge of zero or less turns the age check off, and a negative age (a
                        // saved timestamp later than now) also counts as stale. With the default
                        // of 86400000 ms (24 hours), a file saved 25 hours ago has an age of
                        // 90000000 and is STALE.
                        if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = storage.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus from any context, and returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING through an error
     * broadcast, which has no FILENAME extra when the name is null. On success the status becomes
     * SAVED and PLAYLIST_SAVED carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a fresh loader held in the shared field, replacing any loader
            // left from a load.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent actionIntent = new Intent();
                actionIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_SAVED");
                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                actionIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(actionIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is updated first because broadcasts read it. commit() writes synchronously, so the
     * status is stored before the next step runs and readStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because the STATUS extra is taken from the field at send time;
     * FILENAME and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String fileName, String id) {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.ERROR");
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            actionIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            actionIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(actionIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, so a load
        // stops with the service while a save is left alone; a pending or running builder is
        // cancelled too.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, dispatching on the action; a CANCEL or
     * unknown action does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so isLoading reports true for the whole job,
                // including the early error case.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, 24 hours, when the intent has no MAX_AGE_MILLISECS
                // extra.
                long maxAge = intent.getLongExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Any of three cancel signals (the flag from onStartCommand, a cancelled
                    // loader or a cancelled builder) turns the outcome into CANCELLED_LOADING,
                    // even when a playlist was returned.
                    if (cancelRequested || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist == null) {
                            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
                            // the STATUS extra tells receivers which.
                            Intent actionIntent = new Intent();
                            actionIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            actionIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS", status.name());
                            actionIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(actionIntent);
                        } else {
                            Intent actionIntent = new Intent();
                            actionIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            setCurrentPlaylist(playlist);
                            actionIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(actionIntent);
                        }
                    }
                }
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist from the last load or expand; with none, ERROR_EXPANDING is
                // broadcast with neither file name nor id.
                Playlist basePlaylist = currentPlaylist;
                final String id;
                Playlist expandedPlaylist = null;
                boolean saveAfter = false;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    id = basePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
                    // Saving afterward needs the SAVE_AFTER_EXPANDING extra and a non-empty file
                    // name; a null name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfter = !"".equals(fileName) && intent.getBooleanExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if ((basePlaylist != null)) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the base playlist's id and folder, and below
                                // its shuffle mode, source, repeat mode and owner class, so the
                                // expanded playlist keeps these settings and gains the tracks read
                                // from the four resource arrays.
                                expander = new Playlist.PlaylistBuilder(id, basePlaylist.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.shuffleMode = basePlaylist.shuffleMode;
                                    expander.source = basePlaylist.source;
                                    expander.repeatMode = basePlaylist.repeatMode;
                                    expander.ownerClass = basePlaylist.ownerClass;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The outcomes are checked in order: a cancel before the start, a cancel
                    // during the build, a null result, then success.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before the expand began, and reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent actionIntent = new Intent();
                                actionIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As in LOAD, the current playlist is replaced before the
                                // broadcast, which carries the new id.
                                setCurrentPlaylist(expandedPlaylist);
                                actionIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(actionIntent);
                            }
                            // The optional save runs after EXPANDED is broadcast, moves the status
                            // on to SAVING and then SAVED or ERROR_SAVING, and sends its own
                            // broadcast.
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                    }
                }
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the last load or expand left; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once, even while a job is running on the worker thread.
        if (intent != null && "com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The service is asked to stop, and the CANCEL intent is still passed to the
            // superclass below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
