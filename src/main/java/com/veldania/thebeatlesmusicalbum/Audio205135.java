package com.veldania.thebeatlesmusicalbum;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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

import com.veldania.thebeatlesmusicalbum.AudioService.PlaybackState;
import com.veldania.thebeatlesmusicalbum.CacheItem.CacheState;
import com.veldania.thebeatlesmusicalbum.Playlist.RepeatMode;
import com.veldania.thebeatlesmusicalbum.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements its own listeners: the control buttons route to onClick, row taps to onTrackSelected
 * and long-press menus to onCreateTrackMenu, so the adapter is given this activity for all three
 * roles in refreshList.
 */
public class Audio205135 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {

    ////////////////////////////////////////////////////////////////////////////
    // ---> CLASS-SHARED DATA MEMBERS <---
    ////////////////////////////////////////////////////////////////////////////

    // Shared preferences
    private static final String mSharedPreferencesName = "com.veldania.thebeatlesmusicalbum.AudioActivity";

    /**
     * Preference key under which setPlaylistMode stores ShuffleMode.name(); loadPlaylistMode turns
     * it back with valueOf, so a stored string that is not a constant name makes that call throw.
     */
    private static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Preference key for RepeatMode.name(), written by setRepeatMode and read with valueOf in
     * loadRepeatMode, with the same rule that the text must be an existing constant name.
     */
    private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Identifier given to the PlaylistBuilder both in onCreate and in expandPlaylist, so a list
     * built from resources and one built for expansion carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio205135/playlist_680923_612854_205135";

    /**
     * File name sent with every LOAD, EXPAND and SAVE intent, so the manager reads and writes one
     * file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio205135_playlist.json";

    private static boolean sInitialized = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable passes it the
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();


    ////////////////////////////////////////////////////////////////////////////
    // ---> INSTANCE DATA MEMBERS <---
    ////////////////////////////////////////////////////////////////////////////

    boolean showingTrackInfo = false;

    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured from the live view in
     * onSaveInstanceState, restored in onCreate and applied by a posted scrollTo in
     * onPrepareDialog, and reset to 0 each time showTrackInfo fills new text.
     */
    int trackInfoScrollY = 0;

    /**
     * The six trackInfo strings are the text of the info dialog; showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // For displaying metadata
    AudioItem gettingTrackInfo;
    /**
     * The loader currently fetching info for gettingTrackInfo; cancelled when the progress dialog
     * is cancelled and in onDestroy, and cleared by showTrackInfo once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream url that isNewStreamUrl compares against; volatile so a write from another thread is
     * seen by the UI thread, and saved under INSTANCE_HTML.
     */
    volatile String lastBadStreamUrl;

    /**
     * True when the track resources must be expanded by the manager service; this decides whether
     * onRestart reloads or re-expands and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept (and tracked in
     * refreshMenuItem) or removed from the menu.
     */
    private boolean needRefreshAction;

    /**
     * Resource id of the app name; -1 means not yet looked up, so onCreate calls
     * AppInfo.getAppNameId only once per instance.
     */
    int appNameId = -1;

    /**
     * Track list view; onCreate creates it, refreshList gives it a TrackListAdapter, and many
     * handlers call notifyDataSetChanged on its adapter to redraw row states.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager used both to restore the saved scroll row in refreshList and to read the
     * first fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;


    ////////////////////////////////////////////////////////////////////////////
    // ---> METHODS THAT OVERRIDE ONES IN ANDROMOACTIVITY <---
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    ////////////////////////////////////////////////////////////////////////////
    // ---> INTERFACE CALLBACK METHODS <---
    ////////////////////////////////////////////////////////////////////////////

    // TrackListAdapter.OnTrackSelectedListener
    @Override
    public final void onTrackSelected(int index) {
        // Negative indices from the adapter are ignored; any other index starts playback of that
        // row through playTrack.
        if (index >= 0) {
            playTrack(index);
            // Analytics
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }


    // TrackListAdapter.OnTrackMenuListener
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each entry is added with its action's group id and with the track index as item id, so
        // onContextItemSelected can read the index back from getItemId; e.g. long-pressing row 3
        // with ringtones on adds an item with group 1 and id 3.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The track-info entry is added only when an item exists, because its handler
                // needs the item's uri and source.
                menu.setHeaderTitle(item.title);
                menu.add(
                        MENU_VIEW_METADATA_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                // Without an item the menu still gets a generic header and still offers ringtone,
                // notification, alarm and share entries when those are enabled.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices whose TelephonyManager reports a phone type, the
            // same test startSetRingtone repeats before starting the service.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(
                        MENU_SET_RINGTONE_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        MENU_SET_NOTIFICATION_SOUND_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        MENU_SET_ALARM_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        MENU_SHARE_GROUP_ID,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // ---> OPTIONS MENU CALLBACK METHODS <---
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    ////////////////////////////////////////////////////////////////////////////
    // ---> BROADCAST/SERVICE CALLBACK METHODS <---
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Dispatches on view id; every service action requires a bound audioService, and prev/next
        // fall back to moving only the screen's list when the service is not playing it.
        if (v != null){
        final int id = v.getId();

        // Play hands the screen's playlist to the service first, so the service always plays this
        // list from the index in the intent, not whatever list it held before.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // With no playlist the service is told to start at index 0; otherwise at the
                // list's current index, which prev/next or a row tap may have moved.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX", index);
                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
                startService(intent);
                // Analytics
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves the track itself and reports back by
            // broadcast; otherwise only the local cursor moves.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moves the screen list's cursor without starting audio, then redraws so the
                // highlighted row follows; the next Play starts from this index.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Reached only when there is no playlist at all, so the user gets a long toast
                // instead of a silent no-op.
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it owns this list, otherwise the list
            // advances locally with AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Reads the saved preference rather than the playlist field, so the toggle works even
            // before a playlist or service exists.
            ShuffleMode shuffleMode = loadPlaylistMode();
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other stored mode
            // becomes SEQUENTIAL, each with its own toast text.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                        ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                        ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, based on the saved value;
        // setRepeatMode stores the new value so the next tap continues the cycle.
        RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
            case OFF:
                setRepeatMode(
                        RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(
                        RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(
                        RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
        }
        }
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // ---> INSTANCE UTILITY METHODS <---
    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        // Inflates the audio screen layout whose ids (recycler, seekbar, music_controls stub,
        // buttons) the rest of the class looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string used for analytics; the same resource is set as the toolbar title in
        // onCreate.
        return getString(R.string.Audio205135_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics; getEventKey lowercases the same word to build
        // "audio_event".
        return "Audio";
    }


	/////////////////////////////////////////////////////////////////////////////
	// ---> CONSTANTS <---
	/////////////////////////////////////////////////////////////////////////////

    final static int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the info dialog, 3 the
     * indeterminate progress dialog shown while info loads.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids pick the action in onContextItemSelected; onCreateTrackMenu adds
     * groups 1, 2, 3, 4 and 6, and the remaining ids are handled there as well.
     */
    private final static int MENU_SET_RINGTONE_GROUP_ID = 1;

    private final static int MENU_SET_NOTIFICATION_SOUND_GROUP_ID = 2;

    private final static int MENU_SET_ALARM_GROUP_ID = 3;

    private final static int MENU_SHARE_GROUP_ID = 4;

    private final static int MENU_VIEW_METADATA_GROUP_ID = 6;

    /**
     * Download, cancel, play, resume, pause, stop, restart and delete groups all reuse the item id
     * as the track index, like the groups above.
     */
    private final static int MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;

    private final static int MENU_DOWNLOAD_GROUP_ID = 12;

    private final static int MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;

    private final static int MENU_PLAY_GROUP_ID = 14;

    private final static int MENU_RESUME_GROUP_ID = 15;

    private final static int MENU_PAUSE_GROUP_ID = 16;

    private final static int MENU_STOP_GROUP_ID = 17;

    private final static int MENU_RESTART_GROUP_ID = 18;

    private final static int MENU_DELETE_AUDIO_FILE_GROUP_ID = 19;

    /**
     * Permission request codes, also kept in pendingRequestCode; requestStoragePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to ringtone, notification and alarm types.
     */
    private final static int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;

    private final static int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;

    private final static int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen launched with startActivityForResult; it
     * is distinct from 1 to 3 so onActivityResult can tell it apart.
     */
    private final static int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ringtone types 1, 2 and 4 are sent to SetRingtoneService and turned into display names by
     * getTypeName, which throws for any other value.
     */
    private final static int RINGTONE_TYPE_RINGTONE = 1;

    private final static int RINGTONE_TYPE_NOTIFICATION = 2;

    private final static int RINGTONE_TYPE_ALARM = 4;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; each pairs with one field of the same
     * purpose.
     */
    private final static String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Key that stores lastBadStreamUrl across recreation.
     */
    private final static String INSTANCE_HTML = "LastBad7Html";

    private final static String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private final static String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private final static String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private final static String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private final static String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";

    private final static String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private final static String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private final static String INSTANCE_TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Key for statusText, the text last set on the track title view, restored with setTrackTitle
     * in onCreate.
     */
    private final static String INSTANCE_ACTION_BAR_TITLE = "StatusText";

    /**
     * Key for startProgressWhenReady, so a refresh progress requested before recreation is
     * replayed once the new menu exists.
     */
    private final static String INSTANCE_REFRESHING = "StartProgressWhenActionReady";

    /**
     * Key for needRefreshAction, restored in onCreate before the menu is built.
     */
    private final static String INSTANCE_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Key for playlistExpandable; onCreate keeps the restored value while the manager is busy
     * loading or expanding.
     */
    private final static String INSTANCE_PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";


	/////////////////////////////////////////////////////////////////////////////
	// ---> DATA MEMBERS <---
	/////////////////////////////////////////////////////////////////////////////

    private int pendingRequestCode = -1;

    /**
     * Track index that the pending permission flow applies to; read by onRequestPermissionsResult
     * and onActivityResult after the system returns.
     */
    private int pendingTrackIndex = -1;

    /**
     * Self-reposting runnable that refreshes the seek bar and current time every 1000 ms while the
     * service reports playing.
     */
    private Runnable progressUpdater;

    /**
     * Timer whose runnable flips the current-time label's visibility; started in the Paused state
     * and stopped on Stopped, Preparing and Playing.
     */
    private PeriodicTimer blinkTimer;

    /**
     * Podcast play mode read from PodcastPreferences in each onStart; STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick successive mode changes replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * White with alpha cut to 0xDF: 0xFFFFFFFF & 0xDFFFFFFF gives 0xDFFFFFFF, about 87% opacity;
     * applyToolbarColors replaces it from the theme.
     */
    private int activeTint = Color.WHITE & 0xDFFFFFFF;

    private int inactiveTint = Color.WHITE & 0xDFFFFFFF;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, so each use checks it.
     */
    private AudioService audioService;

    /**
     * Created in the instance initializer so it exists before onStart and playTrack pass it to
     * bindService and onStop to unbindService.
     */
    private ServiceConnection serviceConnection;

    /**
     * Assigned only in cacheConnection's onServiceConnected; when null, cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection;

    /**
     * Tracks cacheConnection's state: true on connect, false on disconnect.
     */
    private boolean cacheBound;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * only when it is false.
     */
    private boolean serviceBound = false;

    /**
     * True once a bind has been requested; it stops onStart from binding twice and tells onStop
     * that unbindService must be called.
     */
    private boolean serviceStarting = false;

    /**
     * The list shown on screen; replaced by the manager's loaded or expanded list, or by the
     * service's copy when matches reports the two as the same.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle pendingCacheOp;

    /**
     * Per-action switches checked both when building the long-press menu and again when its items
     * are chosen.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Phase of the blink: each timer tick applies it and then inverts it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from loader
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * These views are looked up lazily and cached; onStop sets seekBar and trackTitleView back to
     * null so they are looked up again after restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
     * replays showRefreshAction when it is true.
     */
    private boolean startProgressWhenReady;

    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Text last passed to setTrackTitle; the receiver compares it with the no-track string to
     * decide whether a stop clears the title.
     */
    private String statusText;

    // Action bar
    private MenuItem refreshMenuItem;

    /**
     * When true, refreshList or the service connection starts track 0 and then clears it; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Root of the inflated info layout; onPrepareDialog fills its views and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Play and pause buttons occupy the same spot; updatePlayPauseButtons shows exactly one of
     * them.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The three receivers are registered in onStart and unregistered in onStop; null means not
     * currently registered.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last non-white toolbar background from onToolbarSwatchReady, painted onto the controls bar.
     */
    private int toolbarColor;

    /**
     * Cache sync task cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;


	/////////////////////////////////////////////////////////////////////////////
	// ---> SUBCLASSES <---
	/////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground and onPostExecute dereference it
         * without a null check.
         */
        Audio205135 activity;

        // Returns true if the list needs to be redrawn.
        @Override
        protected final Object doInBackground(Object[] args) {
            // Set whenever a cache entry's availability or status is changed, so the list is
            // redrawn only after a real change.
            boolean changed = false;
            // Nothing is done without both a playlist and a bound cache service; the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Cache
                boolean cleanup = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                int count;
                AudioItem item;
                String url;
                CacheItem cacheItem;
                CacheState cacheState;
                // With a service the walk also reconciles play status per track; without one it
                // only checks cached files.
                if (activity.audioService != null) {
                    // playing is true only when the service's list matches this one; serviceItem
                    // is then the service's current item, otherwise an empty item.
                    boolean playing = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // If the service is playing this playlist, get the current
                    // item from the service.
                    AudioItem serviceItem = (playing) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Walk through cache & remove files that were deleted
                    // elsewhere.
                    count = activity.playlist.size();
                    // One pass over the playlist that stops early once the task is cancelled, such
                    // as by onStop.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean sameTrack = item.isSameTrack(serviceItem);
                            // Only tracks the cache already knows are checked for missing files
                            // and status; the current-track status update further down runs
                            // regardless.
                            if (activity.cacheService.hasItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // An available entry whose cache file is not found on disk is
                                // marked unavailable so its row no longer shows it as cached.
                                if (cacheItem.available) {
                                    boolean exists =
                                            (cleanup && activity.cacheService != null && url != null && url.length() > 0) ?
                                                    (new File(activity.cacheService.getPath(url))).exists() : false;
                                    if (!exists) {
                                        activity.cacheService.setAvailable(url, exists);
                                        changed = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // A queued entry starts downloading only with auto-download on,
                                // and only for downloadable items that are not live streams.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.canDownload()) {
                                        if (!item.source.isLive()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING)) {
                                    // Marked as playing but not the service's current track.
                                    if (!playing || !sameTrack) {
                                        // A row still marked playing or streaming is reset to
                                        // STOPPED when the service is on another list or another
                                        // track, so only one row keeps a playing mark.
                                        activity.cacheService.setStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track of this list gets STREAMING or PLAYING
                            // from the service's flags, PAUSED when paused, and keeps its status
                            // in any other state.
                            if (playing && sameTrack) {
                                // Set the new status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Walk through cache & remove files that were deleted
                    // elsewhere.
                    count = activity.playlist.size();
                    // Without a service only the missing-file pass runs, with the same rules as
                    // the branch above.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.available) {
                                    boolean exists =
                                            (cleanup && activity.cacheService != null && url != null && url.length() > 0) ?
                                                    (new File(activity.cacheService.getPath(url))).exists() : false;
                                    if (!exists) {
                                        activity.cacheService.setAvailable(url, exists);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask is used raw, so the flag travels as an Object and is unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it
            // is.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


	/////////////////////////////////////////////////////////////////////////////
	// ---> BROADCAST RECEIVERS <---
	/////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives playback broadcasts from AudioService and updates the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service's list matches this screen's, so
            // playback started from another list does not change these controls.
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                            intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.STATE");
                    intent.getIntExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
                    // The state extra is turned into a PlaybackState by name; a missing or unknown
                    // name makes valueOf throw.
                    switch (PlaybackState.valueOf(state)) {
                        // Stopped resets the seek bar and time to zero, shows Play, and ends any
                        // blinking with the time label left visible.
                        case Stopped:
                            // Reset the seek bar.
                            if (seekBar == null) {
                                // The seek bar may have been set to null by onStop, so it is
                                // looked up again before being reset.
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            // Swap the play/pause buttons.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Reset the title.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                // Clears the title after a stop unless it currently shows the
                                // no-track text, which is kept so that message stays visible.
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the service's track title and the Pause button right
                        // away, before any audio is heard, and zeroes the position.
                        case Preparing:
                            // Show the title of the data source.
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing refreshes the seek bar from the service, which also schedules
                        // the once-a-second progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused swaps back to Play and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so each row's play-state mark follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while no seek bar is cached, such as before the
                    // first updateSeekBar after onStart.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.veldania.thebeatlesmusicalbum.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    }
                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String message =
                            intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; a non-empty text is blanked when
                    // the service is stopped and the title is not already no-track, matching the
                    // Stopped case.
                    if (message == null || message.length() == 0) {
                        // Force "no track" to be shown if no current track.
                        message = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                    setTrackTitle(message);
                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title with the error message when one is given.
                    String message =
                            intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives playlist broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's answers: LOADED and EXPANDED replace the list, NOT_LOADED
            // starts an expansion, and ERROR may end the refresh progress.
            String action = intent.getAction();
            if ("com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // playChild is computed before playlist is replaced, because matches must
                // compare the service's list with the list that was on screen, not with the newly
                // loaded one.
                boolean playChild =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                // Modes come from preferences and overwrite the loaded list's own fields, so the
                // user's latest choice wins over whatever the saved file held.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadPlaylistMode();

                // A null result from the manager leaves the current list, service and screen
                // untouched.
                Playlist newlist = Audio205135_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the playlist position in the service
                    syncServicePlaylist(playlist);
                    // The list is synced with the service before being drawn, so the current index
                    // shown is the one the service is playing.
                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Save the playlist after the list position is reset.
                    savePlaylist();
                    // Only when the service had no list, or had a list matching the old on-screen
                    // one, is it given the new instance.
                    if (playChild) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // Refreshes the seek bar against the new list, since isPlayingThisPlaylist now
                    // compares a different object.
                    updateSeekBar();
                    // Set the blinker state.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A service paused on this list must keep the time label blinking after
                        // the list is replaced.
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Need to expand the playlist.
                expandPlaylist();
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Replace the playlist with the updated version.
                boolean playChild =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                // Same steps as PLAYLIST_LOADED, except that no save is sent here, because the
                // expand intent already asked the manager to save after expanding.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist newlist = Audio205135_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the playlist position in the service
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The service is given the expanded list under the same rule as the loaded
                    // case.
                    if (playChild) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
				}
                // Hide the progress widget in the action bar.
                hideRefreshAction();
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR_EXPANDING status reacts, by hiding the progress; an unknown status
                // name makes valueOf throw.
                String statusExtra = intent.getStringExtra(
                        "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_EXPANDING:
                            // Hide the progress widget in the action bar.
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/////////////////////////////////////////////////////////////////////////////
	// ---> UTILITY METHODS <---
	/////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the "listening to" text for the given track.
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" leaving out empty parts, e.g. title "Intro", artist
        // "Band", album "Live" gives "Intro (Band, Live)", then wraps it in the listening_to
        // string; a null item leaves the inner text empty.
        String message = "";
        if (item != null) {
            String title = item.title;
            // A track with a title uses it as the base; one without falls back to its uri alone.
            if (title != null && title.length() > 0) {
                // Show the track title.
                message = title;
                // Show artist, album & year if available.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is added only if at least one of artist, album or year is non-empty,
                // and parts are joined with ", ".
                if (hasArtist ||
                        hasAlbum ||
                        hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                // Show the URL if available.
                if (item.showsUrl()) {
                    // Separate from title with a space.
                    if (message.length() > 0) {
                        // When the item shows its url, the url follows the title and details after
                        // one space.
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // Show the URL.
                String url = item.uri;
                // With no title and no uri the inner text stays empty.
                if (url != null && url.length() > 0) {
                    // Show just the URL.
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * The request code and index are stored first because the rationale dialog and the system
     * permission result come back later through callbacks that only have these fields.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check if the storage permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission
                // again once the user agrees.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks the system for the permission with the stored code; Cancel or
                        // any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio205135.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button drops the pending request
                                // the same way as Cancel.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                // The rationale is shown instead of requesting directly when the system says the
                // user should see one first.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission to write to the external storage
            switch (requestCode) {
                // Permission is already granted, so the request code is mapped straight to a
                // ringtone type and the pending fields are cleared afterwards.
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    startSetRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    startSetRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM:
                    startSetRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.action.LOAD",
                null,
                this,
                Audio205135_PlaylistManager.class);
        intent.putExtra(
                "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // onCreate and onRestart pass DateUtils.DAY_IN_MILLIS (86,400,000 ms); onCreate passes 0
        // while the info dialog is showing or an info fetch is being restored.
        intent.putExtra(
                "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current
    // position when it plays the same tracks.
    private void syncServicePlaylist(Playlist newlist) {
        // Without a service or a new list nothing happens; a service with no list simply receives
        // the new one.
        if (audioService != null && newlist != null) {
            // See if we have a service with a playlist associated with it.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The position work is skipped when the service's list and the old on-screen list
                // pass isSameAs; the playback state is still copied below.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // If the service's list does not match the new one, the method returns early
                    // and the service keeps playing its own list.
                    if (!servicePlaylist.matches(newlist)) {
                        return;
                    }
                    // The service's current index is kept when its item equals the service's
                    // current item; e.g. index 4 holding the playing track makes the new list's
                    // index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        // Not the same or nothing currently
                        // playing; find the first match & assume
                        // we're playing that position.
                        AudioItem item = audioService.getCurrentItem();
                        // Otherwise the playing item is searched for in the new list, first as a
                        // whole item and then by uri alone; a miss leaves -1.
                        if (item != null) {
                            // First try to find by comparing
                            // whole objects...
                            index = newlist.indexOf(item);
                            if (index == -1) {
                                // If not found, try finding
                                // solely using url.
                                index = newlist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, so the new list keeps its own
                    // current position.
                    if (newlist.isValidIndex(index)) {
                        newlist.setCurrentIndex(index);
                    }
                }
                // Always use the playback state from the service.
                newlist.playbackState =
                        audioService.getPlaybackState();
            }
            // The service is given the new list whether or not a matching position was found.
            audioService.setPlaylist(newlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Called from the loaders' callbacks with the item and stream stats; null or empty stats mean
     * a non-stream item or a failed lookup.
     */
    void showTrackInfo(final AudioItem item, final LoadResult stats) {
        // Cleared at once so a state save made before the posted code runs does not restore an
        // in-flight fetch.
        trackInfoTask = null;
        gettingTrackInfo = null;
        // Post so other pending posted code will run before this one.
        if (handler != null) {
            // Posted so the progress dialog is removed and the info dialog shown on the UI thread
            // after any work already queued there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // Only show shoutcast data if we have it.
                    if (stats == null || stats == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // If a description was found, append it to the title.
                        if (stats.getDescription().length() > 0) {
                            // A non-empty stream description is appended to the title after a
                            // blank line.
                            trackInfoTitle =
                                    item.title + lineSeparator +
                                            lineSeparator +
                                            stats.getDescription();
                        } else {
                            // The stream section lists online or offline status, current and
                            // unique listeners, peak, maximum and bitrate, one per line.
                            trackInfoTitle = item.title;
                        }
                        // Add shoutcast info.
                        trackInfoShoutcast =
                                ((stats.online != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                stats.currentListeners,
                                                stats.uniqueListeners) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                stats.peakListeners) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                stats.maxListeners) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_bitrate,
                                                stats.bitrate);
                    }
                    // Year, artist and album are always emptied here, so those sections of the
                    // dialog are hidden for every track shown through this method.
                    trackInfoYear = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the strings just set into the
                    // dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    // The url is compared with lastBadStreamUrl here but the result is not kept.
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle icon's drawable and tint; the SHUFFLE case keeps the current drawable and
     * only applies the active tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator_shuffle =
                findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator_shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator_shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator_shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's list, then to the service's list, refreshes the icon,
     * stores the mode and toasts when a message is given.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the screen's list right away, so the list and the
                // next track follow the new order.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the screen's;
                // when the two already have the same order, such as after the screen shuffle
                // above, it is not shuffled again.
                boolean shuffle = playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffle) {
                    // Shuffle the playlist.
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored with commit, which writes synchronously, so a loadPlaylistMode right after reads
        // the new value.
        SharedPreferences preferences = getSharedPreferences(
                mSharedPreferencesName,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null, so only the toolbar button toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        int activeColor = activeTint;
        ImageView indicator =
                findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
                // repeat drawable with different tints.
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the screen's list, updates the icon, stores the mode and
     * toasts when a message is given.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // The stored name is what onClick reads next time to pick the following mode in the cycle.
        SharedPreferences preferences = getSharedPreferences(
                mSharedPreferencesName,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons, telling them apart by the which argument; back press
        // or tapping outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service's list matches this one; otherwise Play
        // is shown, so the two never appear together.
        boolean showPause = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null never counts as new; any other url is new when it does not equal lastBadStreamUrl,
     * including when lastBadStreamUrl is null.
     */
    private boolean isNewStreamUrl(String url) {
        // A null url is never new; anything else is new unless it equals lastBadStreamUrl.
        boolean isNew = false;
        if (url != null) {
            // A url is new unless it is the one whose 7.html lookup last failed.
            isNew = !url.equals(lastBadStreamUrl);
        }
        return isNew;
    }

    private void showToast(String message) {
        // Only show the toast if there's a message to display.
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then reused with setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored first because the answer comes back in onActivityResult after the system settings
        // screen closes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Explain to the user why the system settings screen is opened.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user grants this app permission to
                        // modify system settings; the package: uri selects this app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.veldania.thebeatlesmusicalbum"));
                        // Returns to onActivityResult with request code 50, which then continues
                        // with the storage permission for the stored track.
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    private void setTotalTimeText(String text) {
        // The total-time view is found once and cached in the field.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // A textColor of Color.WHITE means the color is taken from the toolbar theme.
    private void applyToolbarColors(int textColor) {
        // Color.WHITE acts as a marker meaning take the active tint from the toolbar theme's text
        // appearance; any other value is used as given.
        if (textColor == Color.WHITE) {
            int toolbarStyleId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            // Without a toolbar theme style the active tint keeps its previous value.
            if (toolbarStyleId != 0) {
                int toolbarTextAppearanceId = ThemeUtils.getThemeValue(this, toolbarStyleId);
                activeTint = ThemeUtils.resolveColor(toolbarTextAppearanceId);
            }
        } else {
            // Use passed-in text color.
            activeTint = textColor;
        }
        // The inactive tint starts equal to the active one and is replaced by the theme's resolved
        // value when a toolbar style exists.
        inactiveTint = activeTint;
        int toolbarStyleId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            int toolbarTextAppearanceId = ThemeUtils.getThemeValue(this, toolbarStyleId);
            inactiveTint = ThemeUtils.resolveColor(
                    toolbarTextAppearanceId, activeTint);
        }

        // Buttons, title and time labels get the active tint; the shuffle and repeat indicators
        // get the inactive one until their mode is drawn.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // These tints are overwritten by updateShuffleIndicator and updateRepeatIndicator, which
        // pick active or inactive by mode.
        ImageView indicator_shuffle = findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_repeat = findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    private void startSetRingtone(int index, int type) {
        // Before starting, check if the external storage is available.
        String state = Environment.getExternalStorageState();
        // Checks in order: external storage mounted, a playlist, a valid index with an item, a
        // non-live source, and a phone-capable device for ringtones; each failure shows its own
        // toast.
        if (!Environment.MEDIA_MOUNTED.equals(state)){
            String typeName = getTypeName(type);
            Toast.makeText(
                    Audio205135.this, getString(
                            R.string.unable_to_set_no_external_storage,
                            typeName),
                    Toast.LENGTH_LONG).show();
        } else {
			if (playlist != null) {
				AudioItem item = null;
				// An index outside the list leaves item null and ends in the could-not-get-item
				// toast.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams cannot be set, since there is no finite file to copy.
					if (item.source.isLive()) {
						String typeName = getTypeName(type);
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RINGTONE_TYPE_RINGTONE) {
						// Ringtones need phone capability; notification and alarm sounds are still
						// allowed on other devices.
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
                        // The service receives the item, the playlist folder and the type; its
                        // outcome comes back as RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
								"com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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

    private void playTrack(int index) {
        // Sets the current index on the screen's list before the service is given that list.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
		// Get the selected item.
        AudioItem selectedItem = null;
        // The item is taken from the adapter; with no adapter or no item at that index nothing is
        // played.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }
        // Without a bound service nothing starts, even though the list's index has already moved.
        if (selectedItem != null && audioService != null) {
            // Make sure the service knows what playlist to play.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            // Autostart is turned off before the play intent, which names the exact track index to
            // play.
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The intent goes to startService to play and is reused for bindService below when not
            // yet bound.
            intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar push the service's track
            // title.
            trackTitleView = null;
            // Bind to the service if not already bound.
            if (!serviceBound) {
                // serviceStarting marks the bind as requested, so onStart will not bind again and
                // onStop will unbind.
                serviceStarting = true;
                bindService(
                        intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // When already bound the seek bar is refreshed at once; otherwise
                // onServiceConnected does it.
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so it is still saved with the
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns "audio_event", the lowercased activity type followed by "_event".
     */
    private static String getEventKey() {
        // Analytics
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeName(int type) {
        String returnValue;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                returnValue = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                returnValue = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                returnValue = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three ringtone type constants have names; any other value is a
                // programming error and throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return returnValue;
    }

    private void expandPlaylist() {
        // Expand the file list and display it.
        Intent intent = new Intent(
                "com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio205135_PlaylistManager.class);
        // An empty playlist with id, modes and owner is made the manager's current list first; the
        // manager then fills it from the resource arrays sent below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio205135_PlaylistManager.setCurrentPlaylist(newPlaylist);
        // The four array resources sent here are the same files, titles, descriptions and types
        // that onCreate uses when no expansion is needed.
        intent.putExtra(
                "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio205135_track_files);
        intent.putExtra(
                "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio205135_track_titles);
        intent.putExtra(
                "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio205135_track_descriptions);
        intent.putExtra(
                "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio205135_track_types);
        intent.putExtra(
                "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Asks the manager to save once expanded, so a later LOAD can find the file.
        intent.putExtra(
                "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the toolbar progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    private void refreshList() {
        // Creates the adapter once; later calls only hand it the current playlist, so the scroll
        // state and views are reused.
        if (recyclerView != null) {
            // Use a custom adapter for setting context menu action.
            if (recyclerView.getAdapter() == null) {
                // The activity is passed in three roles: as context, as the row selection listener
                // and as the context menu listener.
                recyclerView.setAdapter(
                        new TrackListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio205135));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved scroll position.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The saved row comes from this activity's own preferences file, written by
                // savePlaybackState; it defaults to row 0.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Start the first track if a refresh is pending.
            if (pendingRefresh && playlist != null && audioService != null) {
                // A pending refresh starts track 0 when the service is preparing, or paused on a
                // list that does not match this one.
                boolean playingSame =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !playingSame)) {
                    // Starting track 0 also hands this list to the service through playTrack.
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private ShuffleMode loadPlaylistMode() {
        // When preferences exist the stored name, or SEQUENTIAL by default, is parsed; the
        // fallbacks below apply only if no preferences object is returned.
        ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(
                mSharedPreferencesName,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            // A stored value that is not a ShuffleMode constant name makes valueOf throw
            // IllegalArgumentException.
            mode = ShuffleMode.valueOf(preferences.getString(
                    SHARED_PREF_PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name()));
        }
        // Fallback order: the screen's list, then the service, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        // Same scheme as loadPlaylistMode: the stored name with OFF as default, then the list, the
        // service and OFF as fallbacks.
        RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(
                mSharedPreferencesName,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString(
                    SHARED_PREF_REPEAT_MODE,
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // Get the repeat mode from the playlist.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Use default
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playback state and the current index; NO_POSITION
     * from the layout manager means no fully visible row and is stored as 0.
     */
    private void savePlaybackState() {
        // Save the scroll & current play position of the list.
        if (layoutManager != null) {
            // Stored as 0 when no row is fully visible, so refreshList scrolls to the top.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Written to the activity-private preferences, not the mode preferences file, and read
            // back by refreshList.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service, a screen list, and matches reporting the service's list
        // as this one.
        boolean playing = (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
        return playing;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant, so true is returned.
        boolean canWrite = true;
        // Permission sanity check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE
        // turns ringtones off.
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    private void showRefreshAction() {
        // With the menu item ready the progress view is expanded now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the progress view if present and always drops any remembered request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up every call, so a fresh view after onStop is picked up.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled when the service is not playing this screen's list, so dragging
            // cannot seek another list's track.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is the service's duration, and the same value feeds the total-time label
                    // below.
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title only when the cached title view was dropped, for example by
                    // playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means none known; the bar and label show zero instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as total time.
                    if (duration != -1) {
                        setTotalTimeText(
                                TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress updates only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call; only changes made by the user seek the
                // service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seeking applies only when this list is the service's; the time label
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            // Make sure we're seeking on the current playlist.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause buttons follow the service's playing flag once the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // Sends the screen's list to the manager to be written to the playlist file.
        Intent intent = new Intent(
                "com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.action.SAVE",
                null,
                this,
                Audio205135_PlaylistManager.class);
        intent.putExtra(
                "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The manager saves its static current playlist, so it is set to this list just before the
        // intent is sent.
        Audio205135_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


	/////////////////////////////////////////////////////////////////////////////
	// ---> CALLBACKS <---
	/////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues the chain only if the grant was given
        // and a request is still pending.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set; a cancel while the settings screen was open
                // clears them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the grant the pending request is dropped and no ringtone is set.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes go to the base class after the check above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handled groups return true; unknown groups and items without an index defer to the base
        // class.
        boolean returnValue = true; // Assume success.
        // The item id is the track index set in onCreateTrackMenu.
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            int group = item.getGroupId();
            // Dispatch is by group id, which identifies the action; the index comes from the item
            // id.
            switch (group) {
                case MENU_SET_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        // Writing a ringtone needs the write-settings grant first and the storage
                        // permission second; when the first is missing the chain starts with the
                        // settings screen.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(
                                    MY_PERMISSIONS_REQUEST_SET_RINGTONE,
                                    selectedIndex);
                        } else {
                            // With settings already writable only the storage permission remains,
                            // and it may be granted already.
                            requestStoragePermission(
                                    MY_PERMISSIONS_REQUEST_SET_RINGTONE,
                                    selectedIndex);
                        }
                    }
                    break;

                case MENU_SET_NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(
                                    MY_PERMISSIONS_REQUEST_SET_NOTIFICATION,
                                    selectedIndex);
                        } else {
                            requestStoragePermission(
                                    MY_PERMISSIONS_REQUEST_SET_NOTIFICATION,
                                    selectedIndex);
                        }
                    }
                    break;

                case MENU_SET_ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(
                                    MY_PERMISSIONS_REQUEST_SET_ALARM,
                                    selectedIndex);
                        } else {
                            requestStoragePermission(
                                    MY_PERMISSIONS_REQUEST_SET_ALARM,
                                    selectedIndex);
                        }
                    }
                    break;

                case MENU_SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        // Shares the "listening to" text of the chosen track as plain text.
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(selectedIndex);
                            if (sharedItem != null) {
                                String message = getNowPlayingText(sharedItem);
                                // An empty text falls back to "listening to" with the app name.
                                if (message.length() == 0) {
                                    // Display default message if not playing.
                                    message = getString(
                                            R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                // ACTION_SEND lets the user pick the app to share through.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_VIEW_METADATA_GROUP_ID:
                    // Info for a track is fetched by showing the progress dialog, whose
                    // onPrepareDialog starts the loader for gettingTrackInfo.
                    if (playlist != null) {
                        AudioItem infoItem =
                                playlist.getItem(selectedIndex);
                        if (infoItem != null) {
                            infoItem.source.isLive();
                            // Set before showDialog because onPrepareDialog reads it and
                            // onSaveInstanceState stores it.
                            gettingTrackInfo = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only downloadable, non-live items are fetched; the bound cache service is used
                // when present, else an intent with AUTOPLAY true goes to AudioCacheService.
                case MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem downloadAndPlayItem = playlist.getItem(selectedIndex);
                        if (downloadAndPlayItem != null) {
                            if (downloadAndPlayItem.canDownload()) {
                                if (!downloadAndPlayItem.source.isLive()) {
                                    // The final argument true matches the intent path's AUTOPLAY
                                    // extra.
                                    if (cacheService != null) {
                                        cacheService.download(downloadAndPlayItem.uri, false, true);
                                    } else {
                                        // The intent is built on the application context and
                                        // carries the track uri in FROM_URI.
                                        Intent cacheIntent = new Intent(
                                                "com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.veldania.thebeatlesmusicalbum.extra.FROM_URI", downloadAndPlayItem.uri);
                                        cacheIntent.putExtra(
                                                "com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }
                                    // Analytics
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                // Same as download-and-play but with autoplay off on both paths.
                case MENU_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(selectedIndex);
                        if (downloadItem != null) {
                            if (downloadItem.canDownload()) {
                                if (!downloadItem.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(downloadItem.uri, false, false);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.veldania.thebeatlesmusicalbum.extra.FROM_URI", downloadItem.uri);
                                        cacheIntent.putExtra(
                                                "com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case MENU_CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelledItem = playlist.getItem(selectedIndex);
                        if (cancelledItem != null) {
                            cacheService.cancelDownload(cancelledItem.uri);
                        }
                    }
                    break;

                // Play and Resume both go through playTrack with the chosen index.
                case MENU_PLAY_GROUP_ID:
                    playTrack(selectedIndex);
                    // Analytics
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_RESUME_GROUP_ID:
                    playTrack(selectedIndex);
                    // Analytics
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the service plays this list and the chosen row is
                // selectable; otherwise it does nothing.
                case MENU_PAUSE_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        // Stop and restart use the same two-part test.
                        boolean active =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isSelectable(selectedIndex);
                        if (active) {
                            // trackIndex and autostart are reset before the pause intent is sent.
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            // Tell the service to pause.
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_STOP_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean active =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isSelectable(selectedIndex);
                        if (active) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            // Tell the service to stop.
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restart seeks the playing track to 0 when active; for other tracks it only
                // resets the cached progress, and the list redraws only if something was reset.
                case MENU_RESTART_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean setNewProgress = false;
                        boolean active =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isSelectable(selectedIndex);
                        // When active, the service seek and the cache progress reset both happen.
                        if (active) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            // Seek to the beginning.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(selectedIndex),
                                        0);
                            }
                            setNewProgress = true;
                        } else {
                            // For an inactive track only the cache progress is reset, and only
                            // when the cache service is bound.
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(selectedIndex),
                                        0);
                                setNewProgress = true;
                            }
                        }
                        // The list redraws so the row's progress mark drops to zero.
                        if (setNewProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the track through the bound cache service or, when
                // unbound, through a DELETE intent.
                case MENU_DELETE_AUDIO_FILE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem deletedItem = playlist.getItem(selectedIndex);
                        if (deletedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deletedItem.uri);
                            } else {
                                Intent deleteCacheIntent = new Intent(
                                        "com.veldania.thebeatlesmusicalbum.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteCacheIntent.putExtra(
                                        "com.veldania.thebeatlesmusicalbum.extra.FROM_URI",
                                        deletedItem.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;

                // Groups not listed here belong to the base class.
                default:
                    returnValue = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // An item id of -1 carries no track index, so the base class handles it.
            returnValue = super.onContextItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the layout before the controls stub and list views below are
        // looked up.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio205135_activity_title);

        // The controls bar is a ViewStub inflated here; if inflation returns nothing the stub is
        // hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root, so later lookups by that id still
            // work.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the controls.
                stub.setVisibility(View.GONE);
            }
        }

        // Handle event from play button.
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles them
            // often; the other buttons only need a listener.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Handle event from pause button.
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Handle event from prev button.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Handle event from next button.
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Handle event from shuffle indicator.
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Handle event from repeat indicator.
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view must exist here; it is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        // Row changes do not change the list's own size, so RecyclerView can skip remeasuring
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // An app name id of -1 means none has been looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set when a saved info fetch is restored, which forces a fresh playlist load below.
        boolean invalidateInfo = false;

        // Restores what onSaveInstanceState wrote; on a first launch these fields keep their
        // defaults.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);

            // Restores the url that isNewStreamUrl compares against.
            lastBadStreamUrl = savedInstanceState.getString(INSTANCE_HTML);

            // A pending info fetch survives recreation here; the dialog machinery shows it again
            // and onPrepareDialog restarts the loader.
            gettingTrackInfo = savedInstanceState.getParcelable(
                    INSTANCE_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                invalidateInfo = true;
            }
            // Restore track info
            trackInfoTitle = savedInstanceState.getString(
                    INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                    INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                    INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                    INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                    INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    INSTANCE_TRACK_INFO_SCROLL_Y_KEY, 0);

            // The saved title text is reapplied before any service broadcast arrives.
            statusText = savedInstanceState.getString(INSTANCE_ACTION_BAR_TITLE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Remembered so onCreateOptionsMenu can show the refresh progress again.
            startProgressWhenReady =
                    savedInstanceState.getBoolean(INSTANCE_REFRESHING);

            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE_KEY);
        }

        // A fresh instance never starts a pending refresh by itself.
        pendingRefresh = false;

        // While the manager is loading or expanding, the playlist is left alone until its
        // broadcast arrives.
        if (!Audio205135_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays: expandable lists go through the
            // manager, others are built right here.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio205135_track_types,
                    R.array.Audio205135_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved file up to a day old; showing or restoring the
                // info dialog passes 0.
                long maxAgeMillisecs =
                        (!showingTrackInfo && !invalidateInfo) ?
                                (DateUtils.DAY_IN_MILLIS) : (0L);
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable list is built synchronously from resources and shown at once,
                // with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = PLAYLIST_ID;
                // fromResources adds the tracks; the builder is then given source, modes and owner
                // before build.
                builder.fromResources(
                        this,
                        R.array.Audio205135_track_files,
                        R.array.Audio205135_track_titles,
                        R.array.Audio205135_track_descriptions,
                        R.array.Audio205135_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadPlaylistMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClass = getClass().getName();
                // The modes come from preferences, so the new list starts in the user's last
                // shuffle and repeat modes.
                playlist = builder.build();
                // Builds or updates the adapter and restores the scroll position.
                refreshList();
            }
        } else {
            // In the middle of loading/expanding. Don't modify the
            // playlist in any way until loaded or expanded.
            if (savedInstanceState == null) {
                // On a first launch during a manager run the flags are recomputed; after
                // recreation the restored values are kept.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio205135_track_types,
                        R.array.Audio205135_track_files);
                needRefreshAction = playlistExpandable;
            }
            // See if we should show the refresh action.
            if (Audio205135_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the toolbar progress again.
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad.
        AdManager.loadAd(
                this,
                findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the display rotation at creation in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with theme-derived tints; onToolbarSwatchReady may later replace them with the
        // toolbar's colors.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two dialogs once each; onPrepareDialog fills them every time they are shown.
        Dialog dialog;
        switch (id) {
            // The info dialog's view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .a()
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog by OK or by cancel clears the flag,
                                        // so it is not shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            // The progress dialog has no fixed length, so it is indeterminate.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a loader runs stops it, clears the fetch so it is not
                        // saved, and removes the dialog so the next showDialog builds and prepares
                        // a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null; // Used when saving state.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                // Other ids are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // The menu resource holds share, refresh, shuffle, repeat, stop and go-to-track items,
        // adjusted below.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Modify the action bar menu.
        MenuItem shareMenuItem;

        // When shown, share is pinned to the toolbar with an icon; otherwise it is removed from
        // the menu.
        if (shareMenuVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    // Always visible, so add icon.
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing the item keeps it out of both the toolbar and the overflow.
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists that need the manager; its reference is kept for
        // the progress view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show the progress widget if it was requested before the
            // menu was ready.
            if (startProgressWhenReady) {
                // Replays a progress request made before the menu existed.
                showRefreshAction();
            }
        } else {
            // The reference is cleared so showRefreshAction only remembers later requests.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class is called with the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info loader and stops the blink timer so neither touches this activity after
        // it is gone.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Stops the periodic blink toggling.
        blinkTimer.stop();
        gettingTrackInfo = null;

        // Drops the service reference so nothing from here calls the service after destruction.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; items returning false are also passed to the base class.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.share:
                String info = "";
                // With a track in the service, the shared text is its title, unless it is the
                // no-track text, plus the url when the item shows it.
                if (audioService != null && audioService.hasTrack()) {
                    // Show the title.
                    String title = audioService.getTrackTitle();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    // Show the URL if available.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        // Separate from title with a space.
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing; share the selected track.
                    info = getNowPlayingText(
                            playlist.getCurrentItem());
                }
                // With nothing to share, the text falls back to "listening to" with the app name.
                if (info.length() == 0) {
                    // Display default message if not playing.
                    info = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                // Sharing to other apps.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Shared as plain text through ACTION_SEND.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Tell the service to stop.
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Saves the scroll and play position, then rebuilds the list through the manager.
            case R.id.refresh:
                // Saved first so refreshList can scroll back to the same row after the new list
                // arrives.
                savePlaybackState();
                // Reload the playlist.
                expandPlaylist();
                // Analytics
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Menu changes pass no message, so no toast appears.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                // Returning false also passes the selection to the base class.
                returnValue = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                returnValue = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the base class gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    returnValue = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    returnValue = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    returnValue = false;
                }
                break;

            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            default:
                returnValue = false;
                break;
        }
        // Unhandled or partly handled items reach the base class here.
        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and playlist state each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        // Ends the retaining flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog alertDialog) {
        // The base preparation runs first; the two ids below then fill or start their dialog.
        super.onPrepareDialog(id, alertDialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while the flag is set and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track-has-no-title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description each show heading, rule and text
                    // only when their string is non-empty, and hide all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // otherwise the ScrollView would have no height to scroll in.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Get the track info, then display it.
                final AudioItem item = gettingTrackInfo;
                // A null item shows an error through a posted runnable instead of starting a
                // loader.
                if (item != null) {
                    // Live items are queried over HTTP only when their url differs from lastBadStreamUrl;
                    // otherwise the dialog shows with empty stream stats.
                    if (item.source.isLive()) {
                        // A live stream's info is fetched from its url only when isNewStreamUrl
                        // says so; otherwise the dialog shows with empty stream stats.
                        if (isNewStreamUrl(item.uri)) {
                            // Get the HTML.
                            gettingTrackInfo = item;
                            // The callback receives the item so the result can be matched to the
                            // track it was asked for.
                            StreamInfoLoader htmlTask = new StreamInfoLoader(new Audio205135_StreamInfoCallback(this, item));
                            trackInfoTask = htmlTask;
                            // The task's result comes back through the callback's onLoaded, which
                            // hands the item and stats to showTrackInfo.
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            // No lookup is made; the item's own title and description are shown.
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        // Non-live items read their tags from the audio file itself.
                        gettingTrackInfo = item;
                        // Local and remote loaders share one listener, which passes the item to
                        // the dialog once tags are read.
                        TrackInfoListener listener = new Audio205135_TrackInfoReadyListener(this, item);
                        // Local items are bundled assets opened through the asset manager; other
                        // items are read from their uri.
                        if (item.isLocal()) {
                            LocalInfoLoader assetTask = new LocalInfoLoader(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filepath = item.uri;
                                // After a rotation the list may still be loading: the asset is then
                                // not found and the fallback shows the item without its tags.
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // The playlist folder is prefixed when set, e.g. folder "audio"
                                // and uri "song.mp3" give "audio/song.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filepath = audioFolder + "/" + filepath;
                                }
                                // openFd throws IOException when the asset is missing or
                                // compressed, which lands in the catch below.
                                AssetFileDescriptor descriptor =
                                        getAssets().openFd(filepath);
                                // The descriptor is handed to the loader, which reads the tags off
                                // the UI thread.
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the fetch is cleared and the posted runnable shows
                                // the item without tags, so the progress dialog still closes.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    // Posted to the handler so the dialog change runs after
                                    // onPrepareDialog returns.
                                    handler.post(new Audio205135_TrackInfoReadyRunnable(this, item));
                                }
                            }
                        } else {
                            // Remote items are read from their uri by a separate loader.
                            RemoteInfoLoader remoteTask = new RemoteInfoLoader(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Shown through a posted runnable so dialog changes happen after preparation
                    // finishes.
                    handler.post(new Audio205135_TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the saved shuffle mode, so the menu reflects the
        // preference.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = loadPlaylistMode();
                int id;
                // Only SEQUENTIAL checks "off"; any other mode checks "on".
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int id;
                // Each repeat mode checks its own item; unknown modes check "off".
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        // Set to default.
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // The base class completes menu preparation.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Each grant starts the ringtone task with the index stored when the request was made; an
        // empty result array means the request was cancelled.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(
                            pendingTrackIndex,
                            RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(
                            pendingTrackIndex,
                            RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(
                            pendingTrackIndex,
                            RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending fields are cleared after every result, granted or not, so a later dialog
        // callback cannot reuse them.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded on restart; others keep their in-memory list.
        if (playlistExpandable) {
            AdManager.resume();
            // The manager's status decides: an expanded list is expanded again, a saved one is
            // loaded with a one-day age limit.
            PlaylistStatus status = Audio205135_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the file list and display it.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The base state is saved first, then each field that onCreate restores.
        super.onSaveInstanceState(savedInstanceState);

        // Save the track whose info is being fetched.
        if (gettingTrackInfo != null) {
            // Saved only while info is being fetched; onCreate treats its presence as a reason to
            // reload with a zero age limit.
            savedInstanceState.putParcelable(
                    INSTANCE_GETTING_TRACK_INFO,
                    gettingTrackInfo);
        }
        // Saved even when null, so a missing url is restored as null.
        savedInstanceState.putString(INSTANCE_HTML, lastBadStreamUrl);
        // Save indication of whether or not the track info dialog is showing,
        // and the settings that need to be restored if it is showing.
        savedInstanceState.putBoolean(
                INSTANCE_SHOWING_TRACK_INFO,
                showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the restored dialog opens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Also updates the field so later preparation in this instance uses the same
                // offset.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(
                        INSTANCE_TRACK_INFO_SCROLL_Y_KEY,
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(
                INSTANCE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        // Saves the remembered progress request for the next menu build.
        savedInstanceState.putBoolean(
                INSTANCE_REFRESHING,
                startProgressWhenReady);

        savedInstanceState.putBoolean(INSTANCE_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        // Saves the last title text so onCreate can show it before the service reports.
        savedInstanceState.putString(INSTANCE_ACTION_BAR_TITLE, statusText);
    }

    @Override
    protected void onStart() {
        // Binds the service, registers the three receivers and refreshes the seek bar, in that
        // order.
        super.onStart();
        // Load the podcast player preference.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only once: serviceStarting stays true until onStop unbinds.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.veldania.thebeatlesmusicalbum.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The START intent with player type 0 is used for binding; BIND_AUTO_CREATE creates
            // the service if it is not running.
            intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
            // The connection callback fills audioService and reconciles the playlist when the bind
            // completes.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when absent, so a second onStart without onStop does
        // not register it twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.veldania.thebeatlesmusicalbum.broadcast.ERROR");
            // The default category is added to each filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Playback broadcasts go to AudioServiceReceiver, which filters them further by
            // playlist.
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Ringtone results are received here.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results drive list replacement, expansion and progress hiding.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.veldania.thebeatlesmusicalbum.Audio205135.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the seek bar now; before the bind completes it is disabled because there is no
        // service.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves, cancels, unbinds and unregisters, undoing onStart so nothing reaches this
        // activity while it is stopped.
        super.onStop();

        // Expandable lists are saved to the manager's file unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            // Skipping here avoids a second save overlapping one already running.
            if (!Audio205135_PlaylistManager.isSavingOrExpanding(this)) { // Prevent simultaneous saving.
                savePlaylist();
            }
        }

        // Cancel any threads.
        if (cacheSyncTask != null) {
            // The sync task is cancelled so its loop stops between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service.
        if (serviceStarting) {
            // Unbinds whenever a bind was requested, even if it had not yet connected, and resets
            // both flags so onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Unregister receivers to avoid leaks.
        if (audioReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers new ones.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again next time.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is hidden and any remembered request forgotten.
        hideRefreshAction();
    }

    /**
     * Colors the music controls to match the toolbar.
     *
     * @param activeColor The toolbar text & icon color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int activeColor) {
        // A white swatch leaves the controls bar and toolbarColor unchanged; tints are still
        // applied.
        if (toolbarBackgroundColor != Color.WHITE) {
            toolbarColor = toolbarBackgroundColor;
            // The controls bar is looked up by the stub's id and painted with the toolbar color.
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Applying the swatch's text color replaces the theme-based tints set in onCreate.
        applyToolbarColors(activeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


	/////////////////////////////////////////////////////////////////////////////
	// ---> SERVICE CONNECTIONS <---
	/////////////////////////////////////////////////////////////////////////////

    {
        // Built in an instance initializer, which runs during construction, so the connection
        // exists before any lifecycle callback.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Cast the IBinder and get the AudioService instance.
                ServiceBinder binder = (ServiceBinder)service;
                // The binder holds a reference to the service; get() returns the running
                // AudioService.
                audioService = (AudioService)binder.serviceRef.get();
                // serviceBound is set here, not in bindService, because binding completes later.
                serviceBound = true;
                // Refreshes the seek bar now that the service can report position and duration.
                updateSeekBar();
                // A paused service means the time display must start blinking as soon as the
                // connection is made.
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // Reconciles lists: an empty service gets this screen's list, and a matching
                // service list replaces the screen's copy.
                if (playlist != null && audioService != null) {
                    Playlist newlist = audioService.getPlaylist();
                    // A service with no list or an empty one is given this screen's list without
                    // starting playback.
                    if (newlist == null || newlist.size() == 0) {
                        // Update the service.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // When the lists match, the service's copy is shown so its current index
                        // and state match the running audio.
                        boolean isSamePlaylist = playlist.matches(newlist);
                        if (isSamePlaylist) {
                            // Use the service's copy of the same playlist.
                            playlist = newlist;
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            TrackListAdapter adapter =
                                    (TrackListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newlist);
                            }
                        }
                    }
                    // A pending refresh starts track 0 once a service is available.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
                // Indicators are redrawn from the saved preferences after every connection.
                ShuffleMode shuffleMode = loadPlaylistMode();
                updateShuffleIndicator(shuffleMode);
                RepeatMode repeatMode = loadRepeatMode();
                updateRepeatIndicator(repeatMode);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        // The cache connection stores the service, marks it bound, and asks it for this screen's
        // cache file.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Cast the IBinder and get the AudioCacheService instance.
                ServiceBinder binder = (ServiceBinder)service;
                // Same binder pattern as the audio service connection.
                cacheService = (AudioCacheService)binder.serviceRef.get();
                cacheBound = true;
                // The cache service is pointed at this screen's own cache data file.
                cacheService.requestCache("Audio205135_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // On disconnect the bound flag is cleared and any pending cache operation is
                // dropped.
                cacheBound = false;
                pendingCacheOp = null;
            }
        };
    }


	/////////////////////////////////////////////////////////////////////////////
	// ---> TIMER CALLBACK METHODS <---
	/////////////////////////////////////////////////////////////////////////////

    // Blinks the current time.
    {
        // Each tick applies the current phase to the time label and then flips it, making the
        // label blink while paused.
        blinkTimer = new PeriodicTimer(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimeView != null) {
                            // Visible and invisible alternate; INVISIBLE keeps the label's space,
                            // so the layout does not shift.
                            if (blinkVisible) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            } else {
                                currentTimeView.setVisibility(View.INVISIBLE);
                            }
                            // Flipped only when the label exists, so the phase stays put while the
                            // view is absent.
                            blinkVisible = !blinkVisible;
                        }
                    }
                });
    }

    // Runs while music is playing to keep the progress bar up to date.
    {
        // Reads the position once a second; a position of -1 shows "0:00".
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A valid position moves the bar and the label together.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(
                                    TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Reposts itself only while the service reports playing, so updates stop
                        // by themselves on pause or stop.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }


}
