/*
 * Keeps a cache of downloaded audio files keyed by URI, running as an Android service that clients
 * can both start with intents and bind to. Lookups and updates go to the held CacheHandle, and
 * every status change it reports is re-broadcast and passed to an optional listener. Downloads are
 * handed to the FileDownloader service. Its result broadcasts come back through an inner receiver,
 * which updates the entry and re-broadcasts them under this service's own actions. Saving and
 * loading the whole cache run in AudioCacheSaver and AudioCacheLoader, and four file-name fields
 * coordinate them so that switching to another cache file saves the current one before loading the
 * next.
 */
package com.veldania.thebeatlesmusicalbum;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.veldania.thebeatlesmusicalbum.CacheItem.CacheState;
import com.veldania.thebeatlesmusicalbum.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheHandle by forwarding each call to the cache field, so a client holding the
 * ServiceBinder can query entries directly; every forwarding method returns an empty default or
 * does nothing once cache is null.
 */
public class AudioCacheService extends Service implements CacheHandle {

	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM are accepted but change nothing.
	 */
	public static final String ACTION_START = "com.veldania.thebeatlesmusicalbum.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD";
	public static final String ACTION_SAVE_CACHE = "com.veldania.thebeatlesmusicalbum.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.veldania.thebeatlesmusicalbum.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DELETE = "com.veldania.thebeatlesmusicalbum.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.veldania.thebeatlesmusicalbum.AudioCache.action.SET_ITEM";
	/**
	 * Broadcasts sent by this service itself; clients listen for these rather than the worker
	 * services' own actions.
	 */
	public static final String BROADCAST_ACTION_ERROR = "com.veldania.thebeatlesmusicalbum.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ACTION_DOWNLOADED = "com.veldania.thebeatlesmusicalbum.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_DOWNLOADING = "com.veldania.thebeatlesmusicalbum.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.veldania.thebeatlesmusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ACTION_SAVED = "com.veldania.thebeatlesmusicalbum.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ACTION_CANCELLED = "com.veldania.thebeatlesmusicalbum.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_DELETED = "com.veldania.thebeatlesmusicalbum.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ACTION_STATUS_CHANGED = "com.veldania.thebeatlesmusicalbum.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ACTION_LOADED = "com.veldania.thebeatlesmusicalbum.AudioCache.broadcast.LOADED";
	/**
	 * Extra keys shared by incoming commands, outgoing broadcasts and worker intents; the value
	 * under EXTRA_FROM_URI is also the key of the cache entry.
	 */
	public static final String EXTRA_ERROR = "com.veldania.thebeatlesmusicalbum.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.veldania.thebeatlesmusicalbum.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.veldania.thebeatlesmusicalbum.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY";
	public static final String EXTRA_STATUS = "com.veldania.thebeatlesmusicalbum.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.veldania.thebeatlesmusicalbum.extra.FILENAME";
	public static final String EXTRA_FILE = "com.veldania.thebeatlesmusicalbum.extra.FILE";
	public static final String EXTRA_OVERWRITE = "com.veldania.thebeatlesmusicalbum.extra.OVERWRITE";
    public static final String EXTRA_AUDIO_CACHE = "com.veldania.thebeatlesmusicalbum.extra.AUDIO_CACHE";

	/**
	 * Registered once in onCreate; a non-null value means registered, and onDestroy unregisters
	 * and nulls each one.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * While a save is outstanding, savingFileName holds its target so that saver broadcasts for
	 * other names are ignored and a second save of the same name is refused.
	 */
	private boolean saving;
	private String savingFileName;
	/**
	 * Same bookkeeping as saving, but for the outstanding AudioCacheLoader run.
	 */
	private boolean loading;
	private String loadingFileName;
	/**
	 * File the current cache was loaded from; it stays empty until a load succeeds, which makes
	 * requestCache load directly instead of saving first.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the running save reports back; empty when no switch is waiting.
	 */
	private String pendingFileName = "";
	/**
	 * Replaced outright by the map delivered by the loader, and set to null in onDestroy.
	 */
	private CacheHandle cache = new AudioCacheMap();
	private StatusListener listener;
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this same service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Makes sure a real map exists before a listener is attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		// The listener field is read at notification time, so a later setListener takes effect
		// without reattaching this forwarder to the cache.
		cache.setListener(new StatusListener() {

			@Override
			public void onStatusChanged(String fileName, CacheState status) {
				broadcastStatus(fileName, status);
				if (listener != null) {
					listener.onStatusChanged(fileName, status);
				}
			}
		});
		// Covers the four FileDownloader outcomes that FileDownloaderReceiver handles.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					FileDownloader.BROADCAST_ACTION_DOWNLOADED);
			filter.addAction(FileDownloader.BROADCAST_ACTION_DOWNLOADING);
			filter.addAction(FileDownloader.BROADCAST_ACTION_CANCELLED);
			filter.addAction(FileDownloader.BROADCAST_ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					AudioCacheSaver.BROADCAST_ACTION_SAVED);
			// The saver's cancellation action is matched by literal text here and in
			// AudioCacheSaverReceiver; both strings must stay identical.
			filter.addAction("com.veldania.thebeatlesmusicalbum.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction(AudioCacheSaver.BROADCAST_ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// A freshly registered receiver starts with no save outstanding.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					AudioCacheLoader.BROADCAST_ACTION_LOADED);
			filter.addAction("com.veldania.thebeatlesmusicalbum.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction(AudioCacheLoader.BROADCAST_ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 a context-registered receiver needs an export flag; RECEIVER_NOT_EXPORTED
		// limits delivery to broadcasts sent from within this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The final save targets loadedFileName; if nothing was ever loaded it is empty and
		// saveCache returns at once. The saver receiver is already unregistered, so this save's
		// result is not handled here.
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on the CacheHandle methods return defaults, and download and deleteCachedFile
		// return false.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions not listed below fall through and are ignored.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// nothing to do
		} else {
			if (action.equals(ACTION_SAVE_CACHE)) {
				// A missing or empty name falls back to the same default file as the load branch,
				// so a save and a later load without a name pair up.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || fileName.length() == 0) {
					fileName = "com.veldania.thebeatlesmusicalbum_cache.dat";
				}
				saveCache(fileName);
			} else if (action.equals(ACTION_LOAD_CACHE)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || fileName.length() == 0) {
					fileName = "com.veldania.thebeatlesmusicalbum_cache.dat";
				}
				loadCache(fileName);
			} else if (action.equals(ACTION_SET_ITEM)) {
				// nothing to do
			} else if (action.equals(ACTION_DOWNLOAD)) {
				// With overwrite false, download reuses a cached file that still exists.
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				final boolean overwrite = intent.getBooleanExtra(
						EXTRA_OVERWRITE, false);
				final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
						false);
				download(uri, overwrite, autoplay);
			} else if (action.equals(ACTION_DELETE)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				deleteCachedFile(uri);
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted to redeliver a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public CacheState getStatus(String fileName) {
		return cache != null ? cache.getStatus(fileName) : CacheState.NONE;
	}

	@Override
	public String getPath(String fileName) {
		return cache != null ? cache.getPath(fileName) : "";
	}

	@Override
	public boolean hasItem(String fileName) {
		return cache != null ? cache.hasItem(fileName) : false;
	}

	@Override
	public boolean isCached(String fileName) {
		return cache != null ? cache.isCached(fileName) : false;
	}

	@Override
	public String getFileName(String fileName) {
		return cache != null ? cache.getFileName(fileName) : "";
	}

	@Override
	public String generatePath(String fileName) {
		return cache != null ? cache.generatePath(fileName) : "";
	}

	@Override
	public String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public CacheItem getItem(String fileName) {
		return cache != null ? cache.getItem(fileName) : CacheItem.empty();
	}

	@Override
	public void setPath(String fileName, String path) {
		if (cache != null) {
			cache.setPath(fileName, path);
		}
	}

	@Override
	public void setAvailable(String fileName, boolean available) {
		if (cache != null) {
			cache.setAvailable(fileName, available);
		}
	}

	@Override
	public void setStatus(String fileName, CacheState status) {
		if (cache != null) {
			cache.setStatus(fileName, status);
		}
	}

	@Override
	public void setProgress(String fileName, int progress) {
		if (cache != null) {
			cache.setProgress(fileName, progress);
		}
	}

	@Override
	public void setProgressStatus(String fileName, int progress,
			CacheState status) {
		if (cache != null) {
			cache.setProgressStatus(fileName, progress, status);
		}
	}

	/**
	 * Sets only the outer listener; the cache keeps the forwarding listener installed in onCreate
	 * or on load, which calls this one.
	 */
	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true on a cache hit or when a download was started, and false with no cache, an
	 * empty uri or caching disabled. Example: uri cached, file present, overwrite false gives
	 * status READY, an ALREADY_IN_CACHE broadcast and no download. If the file has vanished, the
	 * call falls through and downloads again.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (cache == null || uri == null || uri.length() <= 0)
			return false;
		if (!overwrite && cache.isCached(uri)) {
			final String path = cache.getPath(uri);
			final File file = new File(path);
			if (file.exists()) {
				cache.setStatus(uri, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, path);
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		// Checked after the cache hit, so an existing file is still served while caching is
		// switched off.
		if (!CacheSettings.isEnabled())
			return false;

		cache.setStatus(uri, CacheState.QUEUED);

		final String path = cache.getCachePath();
		final File dir = new File(path);
		// The result of mkdirs is not checked; a failure surfaces later as a FileDownloader error.
		dir.mkdirs();

		// A new path is generated and stored on every download, then read back for the intent, so
		// the entry and the downloader agree on the target.
		cache.setPath(uri, cache.generatePath(uri));
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra(EXTRA_FROM_URI, uri);
		downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
		// Requests audio content and lists text/html as unacceptable to the downloader.
		downloadIntent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
		downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// The downloader always receives false here; the caller's overwrite flag only decides
		// whether the cache-hit check above runs.
		downloadIntent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra(
				FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
				unacceptableMimeTypes);
		startService(downloadIntent);
		return true;
	}

    /**
     * Only a DOWNLOADING entry sends ACTION_CANCEL to FileDownloader; its CANCELLED broadcast then
     * sets the entry's status to CANCELLED in FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
		if (cache == null || uri == null || uri.length() <= 0)
			return;
		CacheState status = cache.getStatus(uri);
		if (status == CacheState.QUEUED) {
			// a queued download is left alone
		} else if (status == CacheState.DOWNLOADING) {
			Intent intent = new Intent(
					FileDownloader.ACTION_CANCEL,
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			startService(intent);
		}
	}

	/**
	 * Returns true once the request is accepted, before the background deletion finishes. The real
	 * outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cache == null || uri == null || uri.length() <= 0
				|| !CacheSettings.isEnabled() || !cache.isCached(uri)) {
			return false;
		}
		final String path = cache.getPath(uri);
		// With no stored path there is nothing to delete; success is reported and the entry is
		// left untouched.
		if (path == null || path.length() <= 0) {
			return true;
		}
		final File file = new File(path);
		if (file.exists()) {
			// FileDeleteTask deletes the file at path off the calling thread and reports the
			// result through onDeleted.
			new FileDeleteTask(
					new DeleteCallback() {
						@Override
						public void onDeleted(boolean deleted) {
							if (deleted) {
								// After deletion the entry is kept with available set to false and
								// the status READY, so hasItem stays true while isCached depends
								// on the map. The service's own setters skip the cache once
								// onDestroy has dropped it.
								setAvailable(uri, false);
								setStatus(uri, CacheState.READY);
								Intent intent = new Intent();
								intent.setAction(BROADCAST_ACTION_DELETED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra(EXTRA_FROM_URI, uri);
								intent.putExtra(EXTRA_TO_PATH, path);
								sendBroadcast(intent);
							} else {
								// The message is formatted from a string resource with the path
								// inserted, and the broadcast names the uri under EXTRA_FILE.
								String error = getString(R.string.unable_to_delete_file, path);
								Intent intent = new Intent();
								intent.setAction(BROADCAST_ACTION_ERROR);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra(EXTRA_ERROR, error);
								intent.putExtra(EXTRA_FILE, uri);
								sendBroadcast(intent);
							}
						}
					}).execute(path);
			return true;
		} else {
			// If the file is already gone, the entry gets the same state as after a successful
			// deletion, but synchronously and without a DELETED broadcast.
			cache.setAvailable(uri, false);
			cache.setStatus(uri, CacheState.READY);
		}
		return true;
	}

	/**
	 * Generic error with an empty file and no message; used when the worker supplied no text.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	final void broadcastStatus(String fileName, CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_STATUS_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is sent as the enum constant's name, so receivers can turn it back with
		// CacheState.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the error and status broadcasts, cancellation carries the name under
		// EXTRA_FILENAME.
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	/**
	 * A save of a different name while one is running starts a second save and replaces
	 * savingFileName. The first save's result then no longer matches and is ignored by the saver
	 * receiver.
	 */
	private void saveCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null
				|| fileName.equals(savingFileName)) {
			return;
		}
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the held cache to be an AudioCacheMap; both onCreate and the loader
		// receiver install one.
		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
		intent.putExtra(EXTRA_FILENAME, fileName);
		saving = true;
		savingFileName = fileName;
		startService(intent);
	}

	final void loadCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null
				|| fileName.equals(loadingFileName)) {
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		loading = true;
		loadingFileName = fileName;
		startService(intent);
		// The pending file is now being loaded, so it is no longer waiting.
		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * Example: loaded a.dat and b.dat requested gives pending b.dat and a save of a.dat; the
	 * saver's result for a.dat then loads b.dat. Requesting a.dat again only clears any pending
	 * switch. An empty name is ignored.
	 */
	public final void requestCache(String fileName) {
		if (fileName.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(loadedFileName)) {
				// the current cache is saved first, the requested one is loaded afterwards
				pendingFileName = fileName;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Turns FileDownloader broadcasts into updates of the matching entry plus this service's own
	 * broadcasts; each branch ignores URIs that have no entry in the cache.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// DOWNLOADING is tested in its own if ahead of the else-if chain; an action matches at
			// most one branch either way.
			if (FileDownloader.BROADCAST_ACTION_DOWNLOADING.equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0
						|| !cache.hasItem(fromURI)) {
					return;
				}
				final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				cache.setStatus(fromURI, CacheState.DOWNLOADING);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
				broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
				sendBroadcast(broadcastIntent);
			}
			if (FileDownloader.BROADCAST_ACTION_DOWNLOADED.equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0
						|| !cache.hasItem(fromURI)) {
					return;
				}
				final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				// The entry is marked available before its status becomes DOWNLOADED, which is the
				// change the status listener is notified of.
				cache.setAvailable(fromURI, true);
				cache.setStatus(fromURI, CacheState.DOWNLOADED);
				// The autoplay flag set in download is carried through the downloader and passed
				// on here.
				final boolean autoplay = intent.getBooleanExtra(
						EXTRA_AUTOPLAY, false);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
				broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
				broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(broadcastIntent);
			} else if (FileDownloader.BROADCAST_ACTION_CANCELLED
					.equals(action)) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0
						|| !cache.hasItem(fromURI)) {
					return;
				}
				cache.setStatus(fromURI, CacheState.CANCELLED);
			} else if (FileDownloader.BROADCAST_ACTION_ERROR.equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0
						|| !cache.hasItem(fromURI)) {
					return;
				}
				cache.setStatus(fromURI, CacheState.ERROR);
				final String error = intent.getStringExtra(EXTRA_ERROR);
				// The downloader's own message is forwarded when present; otherwise the generic
				// error without a message is sent.
				if (error != null && error.length() > 0) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_ERROR, error);
					broadcastIntent.putExtra(EXTRA_FILE, fromURI);
					sendBroadcast(broadcastIntent);
				} else {
					broadcastError();
				}
			}
		}
	}

	/**
	 * Handles only results for savingFileName. Every outcome (saved, cancelled or error) clears
	 * the saving state and then starts any pending load, so a cache switch goes ahead even if the
	 * save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (AudioCacheSaver.BROADCAST_ACTION_SAVED.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					Intent broadCastIntent = new Intent();
					broadCastIntent.setAction(BROADCAST_ACTION_SAVED);
					broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadCastIntent);
					saving = false;
					savingFileName = "";
					// loadCache already clears pendingFileName when it loads that name; the
					// assignment that follows clears it in every case.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.veldania.thebeatlesmusicalbum.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if (AudioCacheSaver.BROADCAST_ACTION_ERROR.equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles only results for loadingFileName; only a successful load changes the cache or
	 * loadedFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (AudioCacheLoader.BROADCAST_ACTION_LOADED.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}
				loadedFileName = fileName;
				// The received map replaces the current cache outright; entries of the previous
				// cache are not merged into it.
				cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
				// The new map needs the same forwarding listener that onCreate attached to the old
				// one, or status changes would stop being broadcast.
				cache.setListener(new StatusListener() {

					@Override
					public void onStatusChanged(String fileName,
                            CacheState status) {
						broadcastStatus(fileName, status);
						if (listener != null) {
							listener.onStatusChanged(fileName, status);
						}
					}
				});
				Intent broadCastIntent = new Intent();
				broadCastIntent.setAction(BROADCAST_ACTION_LOADED);
				broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadCastIntent);
				loading = false;
				loadingFileName = "";
			} else if ("com.veldania.thebeatlesmusicalbum.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}
				// After a cancelled or failed load, the previous cache and loadedFileName stay as
				// they were.
				broadcastCancelled(fileName);
				loading = false;
				loadingFileName = "";
			} else if (AudioCacheLoader.BROADCAST_ACTION_ERROR.equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}
				broadcastError();
				loading = false;
				loadingFileName = "";
			}
		}
	}

}
