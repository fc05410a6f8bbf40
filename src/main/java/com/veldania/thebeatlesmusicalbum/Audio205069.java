/*
 * Shows an audio playlist in a RecyclerView under a bar of play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService that does the actual playback. The playlist
 * is either built straight from resource arrays in onCreate or, when it is expandable, loaded or
 * expanded by the Audio205069_PlaylistManager service, whose broadcasts PlaylistManagerReceiver
 * turns into a new local list. AudioServiceReceiver updates the controls from player broadcasts,
 * but only while the player holds a list that matches this activity's list. The track context menu
 * sets a track as ringtone, notification or alarm sound after a chain of permission requests,
 * shares it, or shows its info through progress dialog 3 followed by info dialog 2. onStart binds
 * the player and registers the receivers, and onStop undoes both; shuffle and repeat modes live in
 * the shared preferences file "com.veldania.thebeatlesmusicalbum.AudioActivity".
 */
package com.veldania.thebeatlesmusicalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio205069 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	
	private static boolean firstRun = true;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list the adapter shows. It is replaced by the manager's current playlist on LOADED and
	 * EXPANDED broadcasts, and by the player's own list object when onServiceConnected finds the
	 * two match.
	 */
	private Playlist playlist;
	private CacheHandle pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Action code of a sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm,
	 * -1 none. It is also used as the permission request code, so onRequestPermissionsResult can
	 * switch on it.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track index that goes with pendingPermissionType; -1 when nothing is pending. Both are
	 * cleared together on every cancel, deny or finish path.
	 */
	private int pendingPermissionTrack = -1;
	private PlayerType playbackSource = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the play, pause, previous and next buttons and the time texts; recomputed by
	 * applyToolbarColors from the theme or the toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat while they are off; applyToolbarColors starts it equal to
	 * activeColor and then resolves it from the toolbar theme.
	 */
	private int inactiveColor = 0xdfffffff;
	private int toolbarSwatchColor;
	/**
	 * Flipped by each progressTicker tick to blink the current time while the player is paused.
	 */
	private boolean blinkVisible = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = true;
	/**
	 * When true, the next onServiceConnected or refreshPlaylistView may start track 0 and then
	 * clears the flag.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once refreshMenuItem is found and saves the flag in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is created, and null when the refresh item was removed; the spinner
	 * methods check it.
	 */
	private MenuItem refreshMenuItem;
	private String statusText;
	private final Handler handler = new Handler();
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * playerBinding turns true when bindService is called and stays true until onStop unbinds;
	 * playerBound turns true only in onServiceConnected. Checking both in onStart stops a second
	 * bind.
	 */
	private boolean playerBound, playerBinding, cacheServiceBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheStatusTask cacheTask;
	private int displayRotation = -1;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it, and the share
	 * text uses it as a fallback.
	 */
	int appNameId = -1;
	/**
	 * True when the track resources have to be expanded by the playlist manager instead of being
	 * built directly; saved in instance state and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	AudioItem pendingTrackItem;   // Item being queried for track info
	/**
	 * The lookup started by onPrepareDialog for dialog 3; cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because its value is read and written in more than one place. isNewStreamUrl
	 * compares a track URI against it.
	 */
	volatile String lastBadStreamUrl;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Text for the sections of info dialog 2. setTrackInfoText fills it, onSaveInstanceState and
	 * onCreate carry it across recreation, and onPrepareDialog reads it.
	 */
	String
			trackTitle, trackAlbum, trackArtist,
			trackYear, trackShoutcast, trackDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView; reset to 0 for each new result, read from the
	 * live view on save, and applied again when dialog 2 is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Inflates the controls, restores saved track info and status, and then gets a playlist in one
	 * of three ways: it starts a manager load, builds the list from resources, or, while a load is
	 * already running, waits for the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio205069_activity_title);

		// Inflate the music controls into the ViewStub
		ViewStub stub = findViewById(R.id.music_controls);
		// If the stub yields no view, it is hidden so no empty space is left where the controls
		// would be.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseVisibility swaps
		// their visibility on every state change.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		} 
			
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		playlistView = findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean gettingTrackInfo = false;

		// The keys read here must match the ones written in onSaveInstanceState, the
		// misspelled-looking "LastBad7Html" included.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup counts as in progress if an item was still pending, or if the info dialog
			// was already open when the state was saved.
			gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is shown again at once, so the title does not go blank until
			// the player sends a broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// When the manager is not loading yet, this instance starts the work itself; otherwise a
		// running load will broadcast its result to PlaylistManagerReceiver.
		if (!Audio205069_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio205069_track_types,
					R.array.Audio205069_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 while track info is open or pending, and 86400000 ms (24 hours)
				// otherwise, sent as the MAX_AGE_MILLISECS extra.
				startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
			}
			else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// The same playlist id is used in expandPlaylist, so lists built here and by the
				// manager can be compared as the same playlist.
				expander.playlistId = "Audio205069/playlist_680923_612854_205069";
				Playlist.PlaylistBuilder trackExpander = expander.fromResources(this,
						R.array.Audio205069_track_files,
						R.array.Audio205069_track_titles,
						R.array.Audio205069_track_descriptions,
						R.array.Audio205069_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from the shared preferences, so a list rebuilt on rotation keeps
				// the user's last choice.
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClass = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// A restored state already holds playlistExpandable and needRefreshAction, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {			
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio205069_track_types,
						R.array.Audio205069_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is running, the spinner is asked for now; with no menu yet,
			// startRefreshSpinner just sets startProgressWhenReady.
			if (Audio205069_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		// Set media volume as default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Remembered as the rotation at creation time; it is only read here.
			displayRotation = display.getRotation();
		}
		
		// Passing -1 makes applyToolbarColors take the colors from the theme until
		// onToolbarSwatchReady supplies real swatch colors.
		applyToolbarColors(-1);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio205069_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds share text from an item's tags. Example: title "Song", artist "A", no album, year
	 * "1965" gives "Song (A, 1965)". If showsUrl is true, a space and the URI are added. With an
	 * empty title the URI alone is used, and a null item gives an empty title. The result always
	 * goes through the listening_to format.
	 */
	private String getNowPlayingText(AudioItem item) {
		String message = "";
		String title, artist = "", album = "", year = "";
		boolean hasArtist = false, hasAlbum = false, hasYear = false;
		if (item != null) {
			title = item.title != null ? item.title : "";
			if (title != null && title.length() > 0) {
				artist = item.artist != null ? item.artist: "";
				album = item.album != null ? item.album: "";
				year = item.year != null ? item.year: "";
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				// The opening parenthesis is added to title before the branches, so each branch
				// below only appends the tag values and the closing one comes after them.
				if (hasArtist|| hasAlbum || hasYear) {
					title += " (";
				}
				if (hasArtist) {
					message = title + artist;
					if (hasAlbum) {
						message += ", " + album;
					}
					if (hasYear) {
						message += ", " + year;
					}
				}
				else if (hasAlbum) {
					message = title + album;
					if (hasYear) {
						message += ", " + year;
					}
				}
				else if (hasYear) {
					message = title + year;
				}
				else {
					message = title;
				}
				if (hasArtist|| hasAlbum || hasYear) {
					message += ")";
				}
				title = message;
				if (item.showsUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri; 
				}
			}
			else {
				title = item.uri != null ? item.uri : "";
				if (title == null || title.length() == 0) {
					title = "";
				}
			}
		}
		else {
			title = "";
		}
		message = getString(R.string.listening_to, title);
		return message;
	}

	/**
	 * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before calling
	 * setAsSound. Type 1, 2 and 3 pick ringtone, notification and alarm. When permission is
	 * missing, the type is used as the request code and the work resumes in
	 * onRequestPermissionsResult. Any other type does nothing and clears the pending values.
	 */
	private void setAudioWithPermission(final int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, then request the permission if accepted.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending type, so the 1, 2 or 3 case in
							// onRequestPermissionsResult runs with the stored track.
							ActivityCompat.requestPermissions(Audio205069.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
						// Both the negative button and any other button clear the pending request,
						// so a later onActivityResult cannot resume it.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancelled
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelled
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// We already have permission, good to go
			switch (type) {
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;

		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file. PlaylistManagerReceiver handles the LOADED
	 * broadcast by adopting the list and the NOT_LOADED broadcast by starting an expansion.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.action.LOAD",
				null,
				this, Audio205069_PlaylistManager.class);
		intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", "Audio205069_playlist.json");
		intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Called with a finished lookup. The fields are cleared at once, and the dialog work is posted
	 * to the main thread: dialog 3 is removed, the text is set, and dialog 2 is shown, which makes
	 * onPrepareDialog read the fields written here.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog, not dismiss, so the next lookup creates a fresh progress
					// dialog through onCreateDialog.
					Audio205069.this.removeDialog(3);
					setTrackInfoText(item, result);
					// Each new result starts at the top; onPrepareDialog scrolls to this value
					// after layout.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio205069.this.showDialog(2);
					isNewStreamUrl(item.uri);
				}
			});
		}
	}
	
	/**
	 * With no result, or the empty result, only the title is shown and the status section is
	 * blank. Otherwise the description follows the title after two line separators and the
	 * listener status lines fill the status section. Artist, album and year are always cleared, so
	 * onPrepareDialog hides those sections.
	 */
	private void setTrackInfoText(AudioItem item, LoadResult result) {
		if (result == null || result == LoadResult.empty()) {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		else {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getDescription().length() > 0) {
				trackTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
			}
			else {
				trackTitle = item.title;
			}
			// These status lines are filled in for any stream result that was not empty (file
			// tracks show their tags through TrackInfoCallback and do not come here).
			trackShoutcast =
					(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	
	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint; SHUFFLE only
	 * switches to the active tint and keeps the current drawable.
	 */
	private void setShuffleButtonMode(Playlist.ShuffleMode mode) {
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the local list and on the player's list. The player's list is shuffled only
	 * when hasSameOrder reports an order different from the local list, so a player holding the
	 * same list is not shuffled a second time. The mode is then stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode=mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist playerList = null;
		if (audioService != null) {
			playerList = audioService.getPlaylist();
		}
		if (playerList != null) {
			playerList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local list there is nothing to compare, so the player's list is always
				// shuffled.
				boolean needShuffle = playlist != null ? !playerList.hasSameOrder(playlist) : true;
				if (needShuffle) {
					playerList.shuffle();
				}
			}
		}

		setShuffleButtonMode(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes at once, so a getShuffleMode call right after this reads the new
				// value.
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast (message);
		}
	}
	
	/**
	 * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the repeat icon, both in the active tint.
	 */
	private void setRepeatButtonMode(Playlist.RepeatMode mode) {
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the player and the local list, updates the icon, and stores it under
	 * "REPEAT_MODE" for getRepeatMode and applyModes to read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		setRepeatButtonMode(mode);

		SharedPreferences prefs = getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast (message);
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Pause shows only when the player is playing and holds this playlist; in any other case, such
	 * as the player running another list, play shows.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean isPlayingList = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingList) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingList) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the URI is non-empty, and the cache path for
	 * the URI exists on disk.
	 */
	private boolean isCachedFile(String uri) {
		boolean exists = false;
		if (cacheService != null && uri != null && uri.length() > 0) {
			String filePath = cacheService.getPath(uri);
			exists = new File(filePath).exists();
		}
		return exists;
	}
	
	// Returns true if url is not null and differs from lastBadStreamUrl
	private boolean isNewStreamUrl(final String url) {
		return url != null && !url.equals(lastBadStreamUrl);
	}

	// Ask the user to grant the write settings permission
	private void requestWriteSettings(final int type, int track) {
		// The pending values survive the trip to the system settings screen and are read back in
		// onActivityResult.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request code 50 sends the result to onActivityResult, which checks
						// canWriteSettings again before going on.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.veldania.thebeatlesmusicalbum"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancelled
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelled
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so each new message replaces the text of the last one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * An argument of -1 takes the active color from the toolbar theme; any other value is used as
	 * given. The inactive color is resolved from the same theme with activeColor as the second
	 * argument, and stays equal to activeColor when the theme attribute is missing. Every control
	 * is then tinted.
	 */
	private void applyToolbarColors(int colorOrNull) {
		if (colorOrNull == -1) {
			int attrTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (attrTheme != 0) {
				activeColor = ThemeUtils.resolveColor(ThemeUtils.getThemeValue(this, attrTheme));
			}
		}
		else {
			activeColor = colorOrNull;
		}
		inactiveColor = activeColor;
		int attrTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (attrTheme != 0) {
			inactiveColor = ThemeUtils.resolveColor(ThemeUtils.getThemeValue(this, attrTheme), activeColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView time = findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// Shuffle and repeat get the inactive tint here; applyModes or the mode setters give
			// the active tint back to whichever is on.
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a ringtone needs a phone service. Each failure shows a long
	 * toast; when all pass, SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(final int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String message;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLive()) {
						message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						// Service telephone required for ringtones, but not for notifications and alarms
						message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// External Media: readable but not writable
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Makes index the local current track and, only when the service is connected, hands the list
	 * to the player and sends its play action with that index. The item is taken from the adapter,
	 * so an index the adapter cannot resolve does nothing beyond setting the local index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this, audioService.getClass());
				intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView makes the next updatePlayerControls read the new track's
				// title from the service.
				titleView = null;
				// If the player is not bound yet, binding runs the play intent's service
				// connection, and onServiceConnected then refreshes the controls.
				if (!playerBound) {
					playerBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlayerControls();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	final private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; 
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value; the callers here pass only those three.
	 */
	private String getSoundTypeLabel(int type) {
		String value = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			value = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			value = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			value = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return value;
	}

	/**
	 * statusText keeps the last title shown, because onSaveInstanceState saves it and the
	 * receivers compare it against the no_track text.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			 titleView.setText(value);
		}
	}
	
	/**
	 * On connect, takes the service from the binder, refreshes the controls, and starts the blink
	 * if the player is paused. An empty player gets the local list. If the player's list matches,
	 * the activity adopts that list object and hands it to the adapter, so both show the same
	 * state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			playerBound = true;
			updatePlayerControls();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist playerList = audioService.getPlaylist();
				if (playerList == null || playerList.size() == 0) {
					// The player has no list yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(playerList)) {
					// From here on the activity and the player share one Playlist object, so index
					// and state changes made by the service show up in the rows.
					playlist = playerList;
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerList);
					}
				}
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			applyModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};

	/**
	 * On connect, asks the cache service for the cache file "Audio205069_cache.dat"; on
	 * disconnect, drops pendingLoader along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestCache("Audio205069_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Gives the manager an empty list that carries this playlist's id and modes, then sends the
	 * EXPAND action with the resource array ids. The manager saves the result and broadcasts
	 * PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Audio205069_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.playlistId = "Audio205069/playlist_680923_612854_205069";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The list is handed over before startService, with no tracks added here.
		Audio205069_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio205069_track_files);
		intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio205069_track_titles);
		intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio205069_track_descriptions);
		intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio205069_track_types);
		intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", "Audio205069_playlist.json");
		intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and later only swaps in the new list. It then scrolls to
	 * the row saved by savePlaybackState and, if refreshPending is set, restarts track 0 when the
	 * player is preparing or paused on a different list.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				TrackListAdapter adapter = new TrackListAdapter(this,
						this, this,
						playlist,
						R.layout.audio_list_row_audio205069);
				playlistView.setAdapter(adapter);
			}
			else {
				TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own file, separate from the shared AudioActivity
			// file that holds the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				Playlist playerList = audioService.getPlaylist();
				boolean isCurrent = playlist.matches(playerList);
				if (audioService.isPreparing() || (audioService.isPaused() && !isCurrent)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Reads "REPEAT_MODE", with OFF as the default. valueOf throws IllegalArgumentException on a
	 * stored name that is not a constant. The fallbacks below run only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same as getRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when there is none. When a playlist exists
	 * it also saves its state and index. Nothing is written if the layout manager is null.
	 */
	private void savePlaybackState() {
		int position = 0;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", position);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The gate for most control updates: true only when the service is connected, a local list
	 * exists, and matches reports the player's list as the same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean yes = false;
		if (audioService != null && playlist != null) {
			Playlist playerList = audioService.getPlaylist();
			yes = playlist.matches(playerList);
		}
		return yes;
	}

	/**
	 * Hands the current list to the manager and asks it to write "Audio205069_playlist.json", the
	 * same file startPlaylistLoad reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.action.SAVE",
				null,
				this, Audio205069_PlaylistManager.class);
		intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", "Audio205069_playlist.json");
		Audio205069_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before API 23 (M) system settings can always be written, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Treats the device as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
	 * also counts as a phone.
	 */
	private boolean hasPhoneService() {
		boolean yes = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				yes = false;
			}
		}
		return yes;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Without the item the request is
	 * stored, and onCreateOptionsMenu replays it.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar again on each call, because onStop clears it. Seeking is enabled only
	 * while the player holds this list. Max and total time come from the duration, and a position
	 * or duration of -1 shows "0:00". While playing, progressUpdater is posted to tick every 1000
	 * ms.
	 */
	private void updatePlayerControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A null titleView marks that the title needs a refresh, for example after
					// playTrackAt or onStop cleared it.
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only when the player holds this list; the time
						// text follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
		    if ("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    }
		    else if ("com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR".equals(action)) {
		    }
		}
	}

	/**
	 * Turns playlist manager broadcasts into local state. LOADED and EXPANDED adopt the manager's
	 * current list with the modes from preferences and refresh the view; LOADED also saves the
	 * list. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updatePlayer is worked out before the local list is replaced, so it compares the
				// player's list against the old local list. A player with no list, or one on the
				// old list, gets the new one; a player on another list is left alone.
				boolean updatePlayer = false;
				if (audioService != null) {
					Playlist playerList = audioService.getPlaylist();
					updatePlayer = playerList == null ? true : playerList.matches(playlist);
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist current = Audio205069_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					applyModes();
					savePlaylist();
					// updatePlayer can only be true when audioService was non-null above.
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			}
			else if ("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it from the track resources
				expandPlaylist();
			}
			else if ("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = false;
				if (audioService != null) {
					Playlist playerList = audioService.getPlaylist();
					updatePlayer = playerList == null ? true : playerList.matches(playlist);
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist current = Audio205069_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					applyModes();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no list.
				stopRefreshSpinner();
			}
			else if ("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only react when the player is playing this activity's playlist
			if (isPlayingThisPlaylist()) {
				// The state extra is turned into a PlaybackState. Preparing shows pause and resets
				// the time, Stopped resets and shows play, Playing refreshes all controls, and
				// Paused shows play and starts the blink. Every state change then redraws the
				// rows.
				if ("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.STATE");
					intent.getIntExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
					switch (newState) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseVisibility(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseVisibility(false);
							stopBlink();
							// The title is blanked on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updatePlayerControls();
							updatePlayPauseVisibility(true);
							stopBlink();
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							startBlink();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				else if ("com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						// Example: the player is stopped, the title shows a track name, and a new
						// title arrives; the title is set to "" instead. If the title already
						// reads no_track, the new text is shown.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.veldania.thebeatlesmusicalbum.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	// Blinks the current time view
	private PeriodicTimer progressTicker = new PeriodicTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the current time view and flips blinkVisible, so two ticks
			// make one blink.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} 
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The timer is stopped only when the time view exists, and the view is then made visible so a
	 * blink cannot leave it hidden.
	 */
	private void stopBlink() {
		if (progressTicker != null) {
			if (currentTimeView != null) {
				progressTicker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void startBlink() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The icons follow the stored preferences, not the playlist fields.
	 */
	private void applyModes() {
		setShuffleButtonMode(getShuffleMode());
		setRepeatButtonMode(getRepeatMode());
	}

	// Hands a new playlist to the player, keeping the player's current track selected
	private void adoptPlaylist(Playlist newPlaylist) {
		// The player's list index is carried over only when matches says the new list is the same
		// playlist. Example: the player is on index 4 but its current item sits at 7 in the new
		// list, so indexOf finds 7, and if the item is not found, the search is repeated by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist playerList = audioService.getPlaylist();
			if (playerList != null) {
				Playlist.reset();
				// When the player still holds the current local list, no index is copied and the
				// code goes straight to copying the playback state.
				if (playerList.isSameAs(playlist)) {
				}
				else if (playerList.matches(newPlaylist)) {
					int index = playerList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(playerList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				else {
					// Service's playlist is a different one, so don't touch it
					return;
				}
				// The new list takes the player's playback state, so rows show playing or paused
				// right away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Syncs cache flags with the player, off the main thread. The activity field must be set
	 * before execute, since doInBackground reads the activity's list and services through it. The
	 * result tells onPostExecute whether any row needs redrawing.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		Audio205069 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				int count;
				if (activity.audioService != null) {
					boolean inSync = activity.playlist.matches(activity.audioService.getPlaylist());
					// If the player is on another list, no local item counts as current, so every
					// playing or streaming flag in this list is set to STOPPED.
					AudioItem currentItem = inSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					String uri;
					CacheItem cacheItem;
					CacheItem.CacheState cacheState;
					AudioItem listItem;
					boolean sameTrack;
					for (int i = 0; i < count; i++) {
						// Cancellation is checked before each item, so cancel(true) from onStop
						// ends the loop part way through.
						if (isCancelled()) {
							break;
						}
						listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							uri = listItem.uri;
							sameTrack = listItem.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								cacheItem = activity.cacheService.getItem(uri);
								// An item flagged available is set unavailable unless cleanup is
								// enabled and its cached file exists on disk.
								if (cacheItem.available && !(autoDelete && activity.isCachedFile(uri))) {
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}
								cacheState = cacheItem.state;
								// Queued items are downloaded only when auto download is on and
								// the item can be downloaded and is not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (listItem.canDownload() && !listItem.source.isLive()) {
										activity.cacheService.download(listItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!inSync || !sameTrack) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's flag then follows the player: STREAMING or
							// PLAYING while playing, and PAUSED while paused.
							if (inSync && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					count = activity.playlist.size();
					String uri;
					AudioItem listItem;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							uri = listItem.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).available
									&& !(autoDelete && activity.isCachedFile(uri))) {
								activity.cacheService.setAvailable(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task never touches the adapter, even if it changed flags before
			// stopping.
			if (!isCancelled() && changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Updates the seek bar and time from the player's position and posts itself again after 1000
	 * ms while the player reports playing, so the ticking stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reads the default play mode, binds the player once, and registers the three receivers. A
	 * null receiver field means not registered, and onStop nulls each one after unregistering. The
	 * final updatePlayerControls leaves seeking disabled until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binding uses the START action with PLAYER_TYPE 0; playerBinding keeps a second onStart
		// from binding again before onStop unbinds.
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent autoStartIntent = new Intent("com.veldania.thebeatlesmusicalbum.audio.action.START", null, this, AudioService.class);
			autoStartIntent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
			bindService(autoStartIntent, playerConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}		
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneServiceFilter = new IntentFilter("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
			}
		}		
		
		if (playlistReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.veldania.thebeatlesmusicalbum.Audio205069.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}
		
		updatePlayerControls();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * For an expandable list, asks the manager's stored status what to do: EXPANDED expands again,
	 * and SAVED reloads the saved file with a max age of 86400000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio205069_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	/**
	 * Saves the scroll row and playback index on each pause, for refreshPlaylistView to use later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}	
	
	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache task,
	 * unbinds the player, and unregisters the receivers. The cached views are cleared so
	 * updatePlayerControls and setTrackTitle look them up again next time.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable) {
			if (!Audio205069_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}		
		// The check is on playerBinding, which stays true after a bind succeeds, so any bind made
		// in onStart or playTrackAt is undone here.
		if (playerBinding) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}			
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The blink timer is stopped so it does not keep ticking after the activity is gone.
		progressTicker.stop();
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is; the text color is passed on, and -1
	 * there makes applyToolbarColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
		if (swatchRgb != -1) {
			toolbarSwatchColor = swatchRgb;
			LinearLayout playerControlsContainer = findViewById(R.id.music_controls);
			if (playerControlsContainer != null) {
				playerControlsContainer.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(swatchTextRgb);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			// The sound request resumes only when both a type and a track are pending; without
			// write access, the request is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAudioWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type sent by setAudioWithPermission, and the track comes from
	 * pendingPermissionTrack. The pending values are cleared afterwards in every case, including
	 * codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is read from the live info
	 * dialog only while it is showing; otherwise the offset from before is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is on, the share item is forced into the toolbar with its icon; otherwise
		// it is removed.
		if (shareOptionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// Force show as action item
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for an expandable list, and a spinner asked for before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes; any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				int itemIndex = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
				shuffleItem = submenu.findItem(itemIndex);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				int itemIndex;
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case OFF:
						itemIndex = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemIndex = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemIndex = R.id.repeat_mode_all;
						break;
					default:
						itemIndex = R.id.repeat_mode_off;
				}
				repeatItem = submenu.findItem(itemIndex);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Respond according to the option menu item selected.
		switch (item.getItemId()) {
			case R.id.share:
				String text = "";
				// Without a loaded track in the player, the share text comes from the local
				// current item. Otherwise it uses the player's title, unless that is the no_track
				// text, plus the URI when the item shows it. An empty result falls back to the app
				// name.
				if (audioService == null || !audioService.hasTrack()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						text = getNowPlayingText(currentItem);
					}
				} else {
					String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);

				handled = true;

				break;
			case R.id.refresh:
				// The scroll row is saved first, so the rebuilt list opens at the same place.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a local list; without one the item is left to
				// super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// This entry only ever shows the no_current_track toast.
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Play hands the local list to the player and starts at the local current index, or 0 without
	 * a list. Previous and next go to the player when it holds this list; otherwise they only move
	 * the local index and redraw. Shuffle toggles between its two modes, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					this, audioService.getClass());
				playIntent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX", playlist != null ?
					playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// isPlayingThisPlaylist being true means audioService is non-null, so the service call
			// below is reached only with a connected player.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(),
					null, this, audioService.getClass()));
			}
			else {
				// The player is not on this playlist, so only move within the local list
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
					null, this, audioService.getClass()));
			}
			else {
				// The player is not on this playlist, so only move within the local list
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The current mode is read from preferences, so the toggle flips what the user last
			// chose even if a list has not been loaded.
			Playlist.ShuffleMode mode = getShuffleMode();
			String message;
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(mode, message);
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// A negative position means no row was resolved, so nothing is played.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// context item selected
		boolean handled = false;
		// The item id is the track index. It was set by onCreateTrackMenu.
		int id = item.getItemId();
		if (id != -1) {
			int group = item.getGroupId();
			// The group numbers are the action codes. Groups 1 to 4 and 6 are added in
			// onCreateTrackMenu. The rest come from other menus.
			switch (group) {
				case 1:
					// When write settings is already allowed, the request goes straight to the
					// storage permission step; otherwise the system settings screen comes first
					// and onActivityResult resumes. With the option turned off, the item is still
					// reported as handled.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(1, id);
						}
						else {
							requestWriteSettings(1, id);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(2, id);
						}
						else {
							requestWriteSettings(2, id);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(3, id);
						}
						else {
							requestWriteSettings(3, id);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String rawText = getNowPlayingText(audioItem);
								if (rawText.length() == 0) {
									rawText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, rawText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioItem.source.isLive();
							// Only the item is stored here; showing dialog 3 makes onPrepareDialog
							// start the actual lookup.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.canDownload() && !audioItem.source.isLive()) {
							String fromUri = audioItem.uri;
							// A bound cache service downloads directly; otherwise the DOWNLOAD
							// intent carries the URI and the AUTOPLAY flag to AudioCacheService,
							// true here to play after downloading.
							if (cacheService != null) {
								cacheService.download(fromUri, false, true);
							}
							else {
								Intent execRequest = new Intent("com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(), AudioCacheService.class);
								execRequest.putExtra("com.veldania.thebeatlesmusicalbum.extra.FROM_URI", fromUri);
								execRequest.putExtra("com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY", true);
								startService(execRequest);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.canDownload() && !audioItem.source.isLive()) {
							String fromUri = audioItem.uri;
							if (cacheService != null) {
								cacheService.download(fromUri, false, false);
							}
							else {
								Intent execRequest = new Intent("com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(), AudioCacheService.class);
								execRequest.putExtra("com.veldania.thebeatlesmusicalbum.extra.FROM_URI", fromUri);
								execRequest.putExtra("com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY", false);
								startService(execRequest);
							}
						}
					}
					handled = true;
					break;
				case 16:
					// Pause player and don't resume
					if (audioService != null && playlist != null) {
						Playlist playerList = audioService.getPlaylist();
						// Pause and stop act only when the player holds this list and the index is
						// selectable; trackIndex and auto start are reset first.
						if (playlist.matches(playerList) && playlist.isSelectable(id)) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 17:
					// Stop player and don't resume
					if (audioService != null && playlist != null) {
						Playlist playerList = audioService.getPlaylist();
						if (playlist.matches(playerList) && playlist.isSelectable(id)) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// Set progress to 0
						boolean updateRequired = false;
						// When the player is on this list, it seeks to 0 and the cached progress
						// for the URI is also reset; otherwise only the cached progress is reset.
						// The rows are redrawn only if something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(id)) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							updateRequired = true;
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
								updateRequired = true;
							}
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
								updateRequired = true;
							}
						}
						if (updateRequired) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19:
					// Delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (cacheService != null) {
								cacheService.deleteCachedFile(fromUri);
							}
							else {
								Intent delRequest = new Intent("com.veldania.thebeatlesmusicalbum.AudioCache.action.DELETE",
										null,
										getApplicationContext(), AudioCacheService.class);
								delRequest.putExtra("com.veldania.thebeatlesmusicalbum.extra.FROM_URI", fromUri);
								startService(delRequest);
							}
						}
					}
					handled = true;
					break;
				case 13:
					// Stop download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case 14:
					playTrackAt(id);
					handled = true;
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(id);
					handled = true;
					getEventName();
					getActivityTitleForAnalytics();
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)){
			AudioItem audioItem = playlist.getItem(id);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Only show ringtone menu item if we have a telephony service
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; closing it in either way clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 2:
				// Track info
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					.a().setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = dialogBuilder.create();
				break;
			case 3:
				// Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							// Removing the dialog makes the next showDialog(3) build it again
							// through onCreateDialog, which runs onPrepareDialog and so starts a
							// fresh lookup.
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Track info
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackTitle != null && trackTitle.length() > 0) {
								textView.setText(trackTitle);
							} else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View headingLine = trackInfoView.findViewById(R.id.artist_line);
						textView = trackInfoView.findViewById(R.id.artist_text);
						if (trackArtist != null && trackArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} 
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}        			
						heading = trackInfoView.findViewById(R.id.album_heading);
						headingLine = trackInfoView.findViewById(R.id.album_line);
						textView = trackInfoView.findViewById(R.id.album_text);
						if (trackAlbum != null && trackAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} 
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						headingLine = trackInfoView.findViewById(R.id.year_line);
						textView = trackInfoView.findViewById(R.id.year_text);
						if (trackYear != null && trackYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackYear);
								textView.setVisibility(View.VISIBLE);
							}
						} 
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackShoutcast != null && trackShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} 
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						headingLine = trackInfoView.findViewById(R.id.description_line);
						textView = trackInfoView.findViewById(R.id.description_text);
						if (trackDescription != null && trackDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the new text has been
									// laid out; scrolling right away could be limited by the old
									// content height.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} 
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}				
				}
				break;
			}
			// Starts the info lookup for pendingTrackItem. It uses a stream loader, an asset
			// loader or a remote loader. Every path ends in info dialog 2, or in removing the
			// dialog when no item is pending.
			case 3: {
				// Getting track info
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						// A stream URI that equals lastBadStreamUrl skips the network request and
						// shows the empty info.
						if (isNewStreamUrl(audioItem.uri)) {
							pendingTrackItem = audioItem;
							StreamInfoLoader streamLoader = new StreamInfoLoader(new TrackItemCallback(this, audioItem));
							trackInfoTask = streamLoader;
							streamLoader.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, LoadResult.empty());
						}
					}
					else {
						pendingTrackItem = audioItem;
						TrackInfoListener loadListener = new TrackInfoCallback(this, audioItem);
						// Local tracks are opened from the app's assets, under the playlist folder
						// when one is set: folder "audio" and URI "a.mp3" give "audio/a.mp3", and
						// an empty or null folder uses the URI alone.
						if (audioItem.isLocal()) {
							LocalInfoLoader localLoader = new LocalInfoLoader(loadListener);
							trackInfoTask = localLoader;
							try {
								String fileName = audioItem.uri;
								String folder = playlist.folder;
								String filePath = folder != null && !"".equals(folder) ?
										folder + "/" + fileName : fileName;
								localLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new TrackInfoResetTask(this, audioItem));
								}
							}
						} else {
							// Tracks that are neither live nor local are looked up remotely by
							// URI, with the same callback as local files.
							RemoteInfoLoader remoteLoader = new RemoteInfoLoader(loadListener);
							trackInfoTask = remoteLoader;
							remoteLoader.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no pending item there is nothing to look up, so a failure task is
					// posted instead.
					if (handler != null) {
						handler.post(new TrackInfoFailedTask(this));
					}
				}
				break;
			}
			default:
				break;
		}
	}

}
