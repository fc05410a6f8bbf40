/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. onHandleIntent picks the work from the intent action. A
 * load reads a file through a PlaylistLoader and checks its age. An expand builds a new playlist
 * on top of the current one from string-array resources. A save writes the current playlist. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through the static query methods, while a cancel request is caught in
 * onStartCommand and sets flags the worker checks after each step.
 */
package com.veldania.thebeatlesmusicalbum;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Audio205135_PlaylistManager extends IntentService {

    /**
     * Loader of the most recent load or save. It is volatile because onStartCommand and onDestroy
     * set its state on the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the most recent expand, which the main thread can cancel in the same way.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus. Every broadcast reads its status
     * extra from here, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared here, so for the rest of this service instance
     * every later load reports CANCELLED_LOADING and every later expand reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private static final String packageName = "com.veldania.thebeatlesmusicalbum";

    /**
     * Name of the private shared-preferences file that holds the persisted status.
     */
    private static final String PREFS =
            packageName + ".Audio205135.PlaylistManager";
    private static final String EXTRA_STATUS =
            packageName + ".PlaylistManager.extra.STATUS";
    /**
     * Key under which the status enum name is stored in that file.
     */
    private static final String STATUS =
            "STATUS";

    /**
     * Intent actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD =
            packageName + ".Audio205135.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            packageName + ".Audio205135.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            packageName + ".Audio205135.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            packageName + ".Audio205135.PlaylistManager.action.CANCEL";

    /**
     * Extras read from the request intents; the filename and playlist id extras are also put on
     * outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            packageName + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            packageName + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            packageName + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            packageName + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            packageName + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            packageName + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            packageName + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            packageName + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Actions of the result broadcasts; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            packageName + ".Audio205135.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            packageName + ".Audio205135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            packageName + ".Audio205135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            packageName + ".Audio205135.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            packageName + ".Audio205135.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so a playlist loaded by one run of the service is still there for a later expand or
     * save after the service has been destroyed and re-created within the same process.
     */
    private static Playlist currentPlaylist;

    public Audio205135_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio205135_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                final Playlist freshPlaylist;
                Playlist loadedPlaylist = null;

                // Load the new playlist from intent if it was provided:
                if ((filename != null) && (!"".equals(filename))) {
                    // loadPlaylist records its own outcome status. A null result covers a stale,
                    // missing, failed or cancelled file.
                    loadedPlaylist = loadPlaylist(filename, maxMilliseconds);

                    // The service flag and both helpers' flags are all checked, since a cancel can
                    // reach any of them from onStartCommand while the load runs.
                    final boolean notCancelled =
                            (!cancelled) && ((playlistLoader == null)
                                    || (!playlistLoader.isCancelled()))
                                    && ((playlistExpander == null)
                                    || (!playlistExpander.isCancelled()));

                    // Publish the loaded playlist, if there is one:
                    if (notCancelled) {
                        // The NOT_LOADED broadcast carries the status that loadPlaylist set, for
                        // example STALE or NOT_FOUND, so receivers can tell why nothing was
                        // loaded.
                        if (loadedPlaylist == null) {
                            Intent failedIntent =
                                    new Intent();
                            failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failedIntent.putExtra(EXTRA_STATUS, status.name());
                            failedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(failedIntent);
                        } else {
                            freshPlaylist = loadedPlaylist;
                            if (freshPlaylist != null) {
                                Intent loadedIntent =
                                        new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is stored before the broadcast goes out, so
                                // a receiver that reacts to it already sees the new playlist
                                // through getCurrentPlaylist.
                                setCurrentPlaylist(freshPlaylist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                    } else {
                        // A cancel during the load discards any loaded playlist, and the current
                        // playlist stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so an earlier load or expand must have
                // set it. Otherwise the request ends with ERROR_EXPANDING and no id.
                final Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    final String basePlaylistID = basePlaylist.id;
                    final int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is tested, so a null filename counts as present. With
                    // saving requested, savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean filenamePresent =
                            (!"".equals(filename));
                    final boolean saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // Expand the new playlist from the given resources:
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before use, so a cancel from the main thread
                            // can reach the builder while addTracks and build run.
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(basePlaylist.id,
                                            basePlaylist.folder);
                            if (playlistExpander != null) {
                                // The four arrays are passed to addTracks in this order: files,
                                // titles, descriptions, track types.
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Copies the base playlist's source, modes and owner so the
                                // expanded playlist keeps the settings of the one it extends.
                                playlistExpander.source = basePlaylist.source;
                                playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                                playlistExpander.repeatMode = basePlaylist.repeatMode;
                                playlistExpander.ownerClass = basePlaylist.ownerClass;
                                expandedPlaylist =
                                        playlistExpander.addTracks(files,
                                                titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Only the expander's own flag is checked here; a service-level cancel was
                    // already caught and reported above.
                    final boolean notCancelled =
                            (playlistExpander == null) || (!playlistExpander.isCancelled());

                    // Publish the expanded playlist, and save it if requested:
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before the expand began, and reported above.
                    } else if (notCancelled) {
                        // A builder that returns no playlist is reported as an expand error
                        // carrying the base playlist's id.
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistID);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent =
                                        new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with a load, the playlist is stored before the broadcast so
                                // that receivers can fetch it.
                                setCurrentPlaylist(expandedPlaylist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(expandedIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers get
                            // EXPANDED first and then SAVED or an error from savePlaylist.
                            if (filenamePresent
                                    && saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    } else {
                        // The expander was cancelled during the build, so the result is dropped
                        // and the base playlist stays current.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistID);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and handles a null current playlist or a bad
                // filename by reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist under the given filename:
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Creates a fresh loader on each call and stores it in the field so cancellation can reach it.
     * A playlist is returned only when the loader neither failed nor was cancelled and the file
     * passes the age check.
     */
    private Playlist loadPlaylist(String filename, long maxMilliseconds) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                final boolean notCancelled =
                        (!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed());
                if (notCancelled) {
                    final long age = now - playlistLoader.timestamp;
                    final long limit = maxMilliseconds;
                    // A limit of zero or less disables the age check and always loads. With a
                    // positive limit the file is rejected when its timestamp is in the future
                    // (age < 0) or older than the limit; e.g. limit 86400000 and a header
                    // written 90000000 ms ago gives STALE.
                    boolean loadIt =
                            !((limit > 0)
                                    && ((age < 0) || (age > limit)));
                    if (loadIt) {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader and writes it. Success broadcasts SAVED and returns
     * early. A null playlist, a null or empty filename and an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader =
                    new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the persisted status, so any component with a context can query it without binding to
     * the service. The stored string is always an enum name written by setStatus, which valueOf
     * turns back into the constant. UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS, MODE_PRIVATE);
        if ((sharedPreferences != null)
                && (sharedPreferences.contains(STATUS))) {
            playlistStatus =
                    PlaylistStatus.valueOf(
                            sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so the new
     * status is stored before the caller's next broadcast goes out.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must be called before this. The filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String basePlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (basePlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * The persisted status keeps its last value between requests, for example SAVED after a save,
     * so these checks are true only while a matching step is running or after one was interrupted
     * without a later status.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStatus(cw);
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStatus(cw);
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during a save, so an unfinished save is not marked cancelled.
        // The expander is cancelled whenever it is pending or running.
        final boolean saving =
                (status == PlaylistStatus.SAVING);
        if ((!(saving)) && (playlistLoader != null)) {
            if ((playlistLoader.isPending())
                    || (playlistLoader.isRunning())) {
                // The loader is cancelled by setting its state directly, while the expander uses
                // its cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null)
                && ((playlistExpander.isPending())
                || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while the worker is busy. The CANCEL intent is still passed to super and queued, and
        // onHandleIntent then ignores it.
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks for the service to stop after the cancel flags are set. Any remaining
            // queued requests then see the flags if they run.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A plain static write with no synchronization; it is called from the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
