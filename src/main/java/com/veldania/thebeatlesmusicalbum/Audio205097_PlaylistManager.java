/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records progress as a status kept both in a field and in private shared preferences, and
 * reports each outcome by broadcast. Load reads a stored playlist through a
 * Playlist.PlaylistLoader, refuses it when it is older than a maximum age, and otherwise keeps it
 * in a static field. Expand builds a new playlist from four resource string arrays plus the loaded
 * playlist's settings, and may then save it. Cancel is acted on in onStartCommand, so it reaches a
 * running loader or builder without waiting behind the queue.
 */
package com.veldania.thebeatlesmusicalbum;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio205097_PlaylistManager extends IntentService {

	// Intent Actions
	static final String ACTION_LOAD = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.action.CANCEL";

	// Parameters
	static final String EXTRA_FILENAME = "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; zero or negative turns off the age check in loadPlaylist, and a missing
	 * extra means one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays read during expand; a missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	// Broadcast actions and parameters
	static final String BROADCAST_ERROR = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


	private static final String BROADCAST_PLAYLIST_SAVED = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Holds PlaylistStatus.name() of the status at the moment the broadcast is built.
	 */
	static final String EXTRA_STATUS = "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_IDENTIFIER = "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.PLAYLIST_ID";

	// Private shared preferences holding the last status
	private static final String SHARED_PREFERENCES = "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager";
	/**
	 * The value under this key is an enum name written by setStatus and read back by getStatus
	 * with valueOf.
	 */
	private static final String SP_STATUS = "STATUS";

	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sets the status and persists it in private shared preferences.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save in private shared prefs
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Reads the persisted value rather than the field, so components holding no service instance
	 * can query it; it gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (settings != null  &&  settings.contains(SP_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static, so it outlives this service instance: load and a successful expand write it, and
	 * expand and save read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Set by a cancel request and never cleared in this class, so every later load or expand
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Used for loading and for saving alike; each operation replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio205097_PlaylistManager() {
        super("Audio205097_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    /**
     * Handles a cancel request immediately, outside the worker thread.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets a cancel reach the
		// loader or builder while they are busy on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		        if (playlistStore != null) {
		        	// Setting the loader's state field to CANCELLED makes isCancelled report it
		        	// once load returns.
		        	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (playlistExpander != null) {
		        	playlistExpander.cancel();
		        }
				// The cancel intent is still passed to super and queued, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override 
	public void onDestroy() {
		// A pending or running load is cancelled, but not while status is SAVING, so a save in
		// progress is left to finish; the builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING  
				&&  playlistStore != null  &&  (playlistStore.isPending()  ||  playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null  &&  (playlistExpander.isPending()  ||  playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Handles load, expand and save requests on the worker thread.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty name gives ERROR_LOADING; the error broadcast then carries a
				// file name only when it was empty rather than null.
				if (fileName == null  ||  "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation is checked after loadPlaylist returns and wins over its result;
					// a cancelled builder left from an earlier expand also makes this load count
					// as cancelled.
					if (cancelled  ||  (playlistStore != null  &&  playlistStore.isCancelled())  ||  (playlistExpander != null  &&  playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent updateIntent = new Intent();
								updateIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call
								// getLoadedPlaylist see the new playlist.
								setLoadedPlaylist(playlist);
								
								updateIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(updateIntent); // only notify if successful
							}
						} else {
							final Intent updateIntent = new Intent();
							updateIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
							updateIntent.putExtra(EXTRA_STATUS, status.name());
							updateIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(updateIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so a later change to the static field does not affect this expand.
				final Playlist unexpandedPlaylist = loadedPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = unexpandedPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME); // desired save location
					// A null name passes this test; with the flag set, autoSave is then true and
					// savePlaylist rejects the null name, ending in ERROR_SAVING.
					final boolean autoSave = !"".equals(fileName)  &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while tracks are being added.
							playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.folder);
							if (playlistExpander != null) {
								// An id of 0 from a missing extra makes getStringArray throw
								// Resources.NotFoundException.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carry the playlist's own settings over to the expanded copy
								playlistExpander.source = unexpandedPlaylist.source;
								playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
								playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
								playlistExpander.ownerClass = unexpandedPlaylist.ownerClass;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Status was reset to EXPANDING at the start of this request, so it equals
					// CANCELLED_EXPANDING only when the early cancel branch above ran and already
					// broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before the expand began, and reported above.
					} else if (playlistExpander != null  &&  playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							final Intent updateIntent = new Intent();
							updateIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);

							updateIntent.putExtra(EXTRA_PLAYLIST_IDENTIFIER, expandedPlaylist.id);
							sendBroadcast(updateIntent); // only notify if successful
						}

						// Runs only after a successful expand, moving status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well because savePlaylist sets SAVING only when its arguments pass
				// its checks.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME); // desired save location
				// With no playlist loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Attempts to load playlist from existing persisted store.
	 * 
	 * @param fileName file name of the stored playlist
	 * @param maxAgeMillis maximum age of the stored playlist; not positive means no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader per call, stored in the field so a cancel targets this load.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				
				playlistStore.load(this, fileName);

				// A cancelled load leaves status at LOADING and returns null; onHandleIntent then
				// reports the cancellation.
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						// Example: maxAgeMillis 86400000 and a store saved two days before now
						// gives an age of 172800000, which exceeds the maximum, so status becomes
						// STALE and null is returned; a timestamp later than now gives a negative
						// age and is also stale.
						long itemAgeMillis = nowMillis - playlistStore.timestamp;
						if (maxAgeMillis > 0  &&
								(itemAgeMillis < 0  ||  itemAgeMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist; // or null
	}

	/**
	 * Saves file.
	 * 
	 * @param playlist playlist to save
	 * @param fileName file name to save to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null  &&  fileName != null  &&  !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore while status is SAVING means onDestroy leaves this save
			// running.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A null playlist, a null or empty name, or an IOException from save all leave saved false
		// and end in ERROR_SAVING with an error broadcast.
		if (saved) {
			setStatus(PlaylistStatus.SAVED);

			final Intent updateIntent = new Intent();
			updateIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			updateIntent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(updateIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sends the current status name, plus the file name and playlist id only when they are not
	 * null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent updateIntent = new Intent();
		updateIntent.setAction(BROADCAST_ERROR);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			updateIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			updateIntent.putExtra(EXTRA_PLAYLIST_IDENTIFIER, playlistId);
		sendBroadcast(updateIntent);
	}

	/**
	 * EXPANDING also counts as loading, so callers see a busy state for the whole load-then-expand
	 * sequence.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING; // saving can also be part of expanding
	}

}
