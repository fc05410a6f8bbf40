/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports outcomes by broadcast. Progress is kept twice: in the
 * volatile status field, and as the enum name under "STATUS" in private shared preferences, which
 * the static isLoading, isExpanding and isSaving helpers read from any context. The static current
 * playlist is shared across the process: save and expand read it, and a successful load or expand
 * replaces it just before broadcasting. A CANCEL intent is handled in onStartCommand on the main
 * thread, where it flags the live loader and expander; the worker checks those flags after each
 * step.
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
 * Helper service to load, expand and save playlists in the background
 * and broadcast a message when a new playlist is available for further
 * processing.
 */
public class Audio205107_PlaylistManager extends IntentService
{
	/**
	 * Written only through setCurrentPlaylist; the loaded and expanded broadcasts call it before
	 * sending, so receivers reading getCurrentPlaylist see the new playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL command and never reset in this class, so every later request handled by
	 * this instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so a CANCEL arriving on the main thread can reach the object doing the
	 * current work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio205107_PlaylistManager ()
	{
		super ("Audio205107_PlaylistManager");
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers without a service instance see
	 * the last state. A missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences (
				"com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null &&
				sharedPrefs.contains ("STATUS")) {
			status = PlaylistStatus.valueOf (
					sharedPrefs.getString ("STATUS",
							PlaylistStatus.UNKNOWN.name ()));
		}
		return status;
	}

	static void setCurrentPlaylist (Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return getStatus (contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both helpers are true during
	 * an expand.
	 */
	static boolean isLoading (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus (contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus (contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction ();
			if ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.action.LOAD".equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra (
						"com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours. loadPlaylist treats
				// zero or a negative value as no age limit.
				final long maxAgeMillisecs = intent.
						getLongExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals (filename)) {
					Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
					// The cancel checks run after the load returns, so a playlist loaded just
					// before a cancel is dropped and not broadcast.
					if (!cancelled &&
							!(loader != null && loader.isCancelled ()) &&
							!(expander != null && expander.isCancelled ())) {
						if (playlist != null) {
							broadcastPlaylistLoaded (filename, playlist);
						} else {
							// A null playlist here leaves the status from loadPlaylist (STALE,
							// NOT_FOUND or ERROR_LOADING), and the broadcast carries that status.
							broadcastPlaylistNotLoaded (filename);
						}
					} else {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
				} else {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} else if ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.action.EXPAND".equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// Local snapshot, so the same playlist is used for the whole expand even if the
				// static field changes.
				Playlist curPlaylist = currentPlaylist;
				if (curPlaylist != null) {
					String curPlaylistId = curPlaylist.id;
					Playlist expandedPlaylist = null;
					int filesResId =
							intent.getIntExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
							intent.getIntExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
							intent.getIntExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
							intent.getIntExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename =
							intent.getStringExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
					// Only an empty filename forces false. A null filename still reads the extra,
					// so SAVE_AFTER_EXPANDING=true with no filename reaches savePlaylist, which
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals (filename) ?
									intent.getBooleanExtra (
											"com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
										false;
					// Sets CANCELLED_EXPANDING, which the check below uses to skip a second
					// report.
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, curPlaylist.id);
					} else {
						Resources resources = getResources ();
						if (resources != null) {
							// Assigned to the field before the tracks are added so that a CANCEL
							// on the main thread can call cancel() on it mid-build.
							expander =
									new Playlist.PlaylistBuilder (curPlaylist.id, curPlaylist.folder);
							if (expander != null) {
								String[] filenames = resources.getStringArray (filesResId);
								String[] titles = resources.getStringArray (titlesResId);
								String[] descriptions = resources.getStringArray (descriptionsResId);
								String[] trackTypes = resources.getStringArray (trackTypesResId);
								// Local copy so every step uses this builder even if the volatile
								// field is reassigned.
								Playlist.PlaylistBuilder playlistExpander = expander;
								playlistExpander.source = curPlaylist.source;
								playlistExpander.shuffleMode = curPlaylist.shuffleMode;
								playlistExpander.repeatMode = curPlaylist.repeatMode;
								playlistExpander.ownerClass = curPlaylist.ownerClass;
								expandedPlaylist = playlistExpander.
										addTracks (filenames, titles, descriptions, trackTypes).build ();
							}
						}
					}
					// Compares the in-memory field, which was set to CANCELLED_EXPANDING only in
					// the early-cancel branch above.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before the expand began, and reported above.
					} else if (!(expander != null && expander.isCancelled ())) {
						if (expandedPlaylist != null) {
							// The status is set before the broadcast makes this the current
							// playlist, and the optional save comes after, so receivers see
							// EXPANDED first.
							setStatus (PlaylistStatus.EXPANDED);
							broadcastPlaylistExpanded (expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist (expandedPlaylist, filename);
							}
						} else {
							setStatus (PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, curPlaylistId);
						}
					} else {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, curPlaylistId);
					}
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.action.SAVE".equals (action)) {
				// SAVING is set before the save so that onDestroy leaves a running loader alone.
				setStatus (PlaylistStatus.SAVING);
				String filename = intent.getStringExtra (
						"com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist (currentPlaylist, filename);
			} else if ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.action.CANCEL".equals (action)) {
				/*
				 * Do not update the service status here.
				 */
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction ();
			// A cancel must act here because IntentService queues intents, so onHandleIntent would
			// see it only after the running request ends. stopSelf then triggers onDestroy.
			if ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.action.CANCEL".equals (action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel ();
				}
				/*
				 * Do not update the service status here.
				 */
				stopSelf ();
			}
		}
		// Every intent, CANCEL included, is still queued. The worker's CANCEL branch does nothing.
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	public void onDestroy ()
	{
		// During a save, a pending or running loader is left to finish writing. Otherwise it is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isPending () || loader.isRunning ())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.isRunning () || expander.isPending ())) {
			expander.cancel ();
		}
		super.onDestroy ();
	}

	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS", status.name ());
		if (filename != null) {
			intent.putExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast (intent);
	}

	private void broadcastPlaylistExpanded (Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null) {
			Intent intent = new Intent ();
			intent.setAction ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist (expandedPlaylist);
			intent.putExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			sendBroadcast (intent);
		}
	}

	private void broadcastPlaylistLoaded (String filename, Playlist newPlaylist)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist (newPlaylist);
		intent.putExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast (intent);
	}

	private void broadcastPlaylistNotLoaded (String filename)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS", status.name ());
		intent.putExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast (intent);
	}

	/**
	 * Any failed precondition or save exception falls through to ERROR_SAVING. The new loader
	 * wraps the given playlist and replaces any loader in the field.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if (filename != null && !"".equals (filename) && playlist != null) {
			setStatus (PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save (this, filename);
				setStatus (PlaylistStatus.SAVED);
				Intent intent = new Intent ();
				intent.setAction ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory (Intent.CATEGORY_DEFAULT);
				intent.putExtra ("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast (intent);
				return;
			} catch (IOException ioe) {ioe.printStackTrace ();}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}

	/**
	 * The field is set first, then written with commit, which is synchronous, so a getStatus call
	 * after this returns sees the new value.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences (
				"com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit ();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString ("STATUS", newStatus.name ());
				sharedPrefsEditor.commit ();
			}
		}
	}

	private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		// Stored in the field so onStartCommand and onDestroy can mark it cancelled while load
		// runs.
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				// Captured before the load so time spent loading does not add to the playlist's
				// age.
				long loadStartTime = System.currentTimeMillis ();
				loader.load (this, filename);
				if (!loader.isCancelled () && !loader.hasFailed ()) {
					// With the default max age of 86400000, a timestamp 90000000 ms before the
					// start gives an age of 90000000, which is stale, so null is returned. A
					// timestamp after the start gives a negative age, which is also stale.
					long ageMillisecs = loadStartTime -
							loader.timestamp;
					// A playlist older than the maximum age, or dated in the future, is stale
					if (maxAgeMillisecs > 0 &&
							(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus (PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed ()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
}
