/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a cached playlist file and
 * checks its age, EXPAND builds a new playlist from string-array resources based on the current
 * playlist, and SAVE writes the current playlist to a file. Each outcome is stored both in the
 * status field and in private shared preferences under STATUS, so other components can query it
 * through the static readers, and is announced by a broadcast with the default category. The
 * static current playlist is shared across the process: LOAD and EXPAND replace it on success, and
 * EXPAND and SAVE need it set first. CANCEL is acted on in onStartCommand on the main thread, so
 * it can flag the loader and expander while a queued job is still running.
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

public class Audio205057_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so once set, later LOAD and EXPAND jobs in this instance
	 * report cancellation.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Replaced on each load or save, so a cancel always reaches the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Stays set after an expand ends, and the LOAD branch also checks its cancelled state.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Shared by all callers in the process; written by setCurrentPlaylist and by successful LOAD
	 * and EXPAND jobs, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio205057_PlaylistManager() {
		super("Audio205057_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when setStatus has never run; the stored string must be a PlaylistStatus
	 * name, since valueOf throws for any other value.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as both loading and saving, so a caller checking either flag sees an expand
	 * in progress.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect even while
	 * another job holds the worker thread; the intent is still queued, and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					// Sets the loader state directly; the LOAD branch checks it through
					// isCancelled after loadPlaylist returns.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.action.LOAD".equals(action)) {
				// Fetch old, cached playlist
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day; zero or less turns off the age check in
				// loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Success is reported only if no cancel came from the service flag, the loader
					// or the expander, even when the playlist itself was read.
					if (!cancelRequested && (playlistLoader == null
							|| !playlistLoader.isCancelled()) && (playlistExpander == null
							|| !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Notify success
							if (playlist != null) {
								Intent bdIntent = new Intent();
					   		    bdIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    		bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
					   		    // Replaced only after the cancel checks pass, and before the
					   		    // broadcast, so receivers calling getCurrentPlaylist get the new
					   		    // list.
					   		    currentPlaylist = playlist;
					   		    bdIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
					   		    sendBroadcast(bdIntent);
							}					
						} else {
							// Notify playlist not loaded
							Intent bdIntent = new Intent();
				   		    bdIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
				    		// or ERROR_LOADING, so receivers can tell a stale cache from a missing
				    		// file.
				    		bdIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS", status.name());
				    		bdIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
				   		    sendBroadcast(bdIntent);
						}
					} else {
						// Cancelled loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// No file name given
					setStatus(PlaylistStatus.ERROR_LOADING);
					// With a null name, broadcastError adds no FILENAME extra; an empty name is
					// sent as is.
					broadcastError(fileName, null);
				}
			} else if ("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.action.EXPAND".equals(action)) {
	    		// Expand latest loaded playlist
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist expandedPL = null;
	    		// Reads the static field once, so the id and the builder settings below come from
	    		// the same playlist even if setCurrentPlaylist runs meanwhile.
	    		Playlist originalPlaylist = currentPlaylist;
	    		String originalPLid = (originalPlaylist != null) ? originalPlaylist.id : null;
	    		if (originalPlaylist != null) {
		    		int filesResId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int titlesResId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int descrResId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		int typesResId = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		String autoSaveFileName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
		    		// Auto-save needs the SAVE_AFTER_EXPANDING flag and a non-empty name; a null
		    		// name passes this test, but savePlaylist then reports ERROR_SAVING.
		    		boolean autoSave = (!"".equals(autoSaveFileName) &&
		    				            intent.getBooleanExtra(
		    				            		"com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		    				            		false));
	    	    	if (cancelRequested) {
						// Cancelled expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    		broadcastError(null, originalPlaylist.id);
	    	    	} else {
		    	    	Resources res = getResources();
		    	    	if (res != null) {
				    		// The builder takes the original id and folder and copies source,
				    		// shuffle, repeat and owner settings, so the expanded playlist keeps
				    		// the identity and modes of the one it replaces.
				    		playlistExpander = new Playlist.PlaylistBuilder(
				    				originalPlaylist.id,
				    				originalPlaylist.folder);
				    		String[] files = res.getStringArray(filesResId);
				    		String[] titles = res.getStringArray(titlesResId);
				    		String[] descr = res.getStringArray(descrResId);
				    		String[] types = res.getStringArray(typesResId);
				    		playlistExpander.source = originalPlaylist.source;
				    		playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
				    		playlistExpander.repeatMode = originalPlaylist.repeatMode;
				    		playlistExpander.ownerClass = originalPlaylist.ownerClass;
		    	    		expandedPL = playlistExpander
			    			.addTracks(files, titles, descr, types)
			    			.build();
		    	    	}
	    	    	}
		    		if (status == PlaylistStatus.CANCELLED_EXPANDING) {
		    			// Cancelled before the expand began, and reported above
		    		} else if (playlistExpander == null || !playlistExpander.isCancelled()) {
			    		// expandedPL is still null if getResources returned null or build returned
			    		// null, which is reported as ERROR_EXPANDING.
			    		if (expandedPL != null) {
		    				// Notify success
		    				setStatus(PlaylistStatus.EXPANDED);
	   				    	if (expandedPL != null) {
		    					Intent bdIntent = new Intent();
		    		   		    bdIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    		    		bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		    		currentPlaylist = expandedPL;
		    		   		    bdIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPL.id);
		    		   		    sendBroadcast(bdIntent);
		    	    		}
				    		if (autoSave) {
				    			// Runs on the same worker thread after the EXPANDED broadcast, so
				    			// the status moves on to SAVING and then SAVED or ERROR_SAVING.
				    			savePlaylist(expandedPL, autoSaveFileName);
				    		}
			    		} else {
			    			// Expanding error
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			broadcastError(null, originalPLid);
			    		}
		    		} else {
		    			// Cancelled expanding
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, originalPLid);
		    		}
	    		} else {
	    			// Didn't get original track list
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	    		}
	    	} else if ("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.action.SAVE".equals(action)) {
				// Save currently loaded playlist
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
				// If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
	    	} else if ("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.action.CANCEL".equals(action)) {
	    		// Cancelling is handled in onStartCommand
	    	}
		} 
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending load is cancelled; an
		// unfinished expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && 
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the file was read and is within maxAgeMillisecs; otherwise it
	 * returns null and leaves the reason in status, except that a plain cancel leaves the status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// becomes NOT_FOUND rather than ERROR_LOADING.
			try {
				// Taken before the load, so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Load aborted; an unreadable file is reported as a loading error
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: now 10,000 and timestamp 4,000 give an age of 6,000, which is fresh
				// under the one-day default; a negative age, meaning the timestamp is in the
				// future, counts as stale.
				final long loadedAge = (now - playlistLoader.timestamp);
				if (maxAgeMillisecs <= 0 || (loadedAge >= 0 && loadedAge <= maxAgeMillisecs)) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					// We should rebuild/reload now
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// Not there yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a loader that wraps the playlist; a null playlist, a null or empty name, or
	 * an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// Set before playlistLoader is replaced, so onDestroy sees SAVING and does not cancel
			// this loader.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Notify success
				Intent bIntent = new Intent();
				bIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(bIntent);
				// Skips the error reporting that follows the if block.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after a later broadcast already sees
	 * this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS comes from the field, so callers set the status first; the file name and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.veldania.thebeatlesmusicalbum.Audio205057.PlaylistManager.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			bIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			bIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bIntent);
	}
	
}
