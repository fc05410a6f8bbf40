/*
 * Shows one playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, mostly by sending it action intents with startService. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio205107_PlaylistManager; those results arrive as broadcasts and replace the playlist field
 * before being handed to the service. onStart binds the service and registers the receivers, and
 * onStop undoes both. Setting a track as ringtone goes through permission steps that keep their
 * target in pendingRequestCode and pendingTrackIndex, and track info is fetched by background
 * loaders shown in managed dialogs.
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

/**
 * Implements the button, track-selection and track-menu callbacks itself, so the control bar and
 * the TrackListAdapter both report back into this one instance and share its playlist and service
 * fields.
 */
public class Audio205107 extends AndromoActivity implements View.OnClickListener,
                                                                    TrackListAdapter.OnTrackSelectedListener,
                                                                    TrackListAdapter.OnTrackMenuListener {
    /**
     * Holds -1 until onCreate looks up the app name id; the share actions use that name as
     * fallback text when no track description is available.
     */
    int appNameId;
    /**
     * Set to true by the static initializer when the class loads.
     */
    private static boolean sessionActive;
    /**
     * One checker shared by every instance, created when the class loads; isParentReachable passes
     * it this activity and the key "material".
     */
    private static final AndromoActivity.ParentChecker parentChecker;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved in the instance state while the
     * dialog shows, reapplied when a description is displayed, and reset to 0 for each newly
     * loaded result.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog sections, filled by showTrackInfo and written to and read
     * from the saved state under matching keys; a null or empty value hides that section's
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, cleared
     * when a result arrives or the fetch is cancelled, and saved as a Parcelable so onCreate can
     * tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from any thread is seen at once; a live stream whose uri equals
     * this value skips the network fetch and gets an empty result.
     */
    volatile String lastBadStreamUrl;
    /**
     * True while the track-info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and while it is true onCreate asks the playlist manager for a load with a maximum age of
     * 0.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen lists. It can be replaced wholesale: by the service's copy when the
     * two match on connect, or by the manager's copy after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheHandle;
    /**
     * Each receiver field is set in onStart and set back to null in onStop after unregistering;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned only in cacheConnection; while it is null, the download and delete menu actions
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop, which also stops its loop early through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The context-menu group waiting on a permission step (1 ringtone, 2 notification, 3 alarm)
     * and the track position it targets; -1 in both means nothing is pending. Every place shown
     * sets or clears the two fields together.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Last toolbar color other than -1 received in onToolbarSwatchReady; it is painted behind the
     * music controls.
     */
    private int toolbarColor;
    /**
     * The refresh menu item whose action view is expanded to show progress; null when the menu has
     * not been built yet or refresh was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu applies it once the item is found, and hideRefreshAction clears it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for an expandable playlist, and
     * it is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand;
     * it chooses between the asynchronous load path and the direct build, and decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; the
     * connection callback and refreshList act on it and then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands over its non-configuration instance and false on every
     * onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Default play mode, read from PodcastPreferences on every onStart; STREAM until the first
     * start.
     */
    private PlayerType playerType;
    private TextView trackTitleView;
    /**
     * Last text shown as the track title. It is saved and restored with the instance state, and
     * the service receiver compares it with the no-track text to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Colors for the control bar icons and texts, recomputed by applyToolbarColors; the shuffle
     * and repeat icons switch between them to show their on and off states.
     */
    private int primaryColor;
    private int secondaryColor;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceStarted means bindService has been called and not yet undone, while serviceBound
     * means the connection has delivered the service. onStart binds only when both are false, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Filled from the binder in playbackConnection and set to null in onDestroy; since binding
     * completes later than onStart, every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Created once in the constructor so the same connection instance is passed to bindService and
     * later to unbindService.
     */
    private ServiceConnection playbackConnection;
    /**
     * Feature switches set to true by the constructor; they decide which context-menu entries are
     * added and whether share actions run.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean cacheServiceBound;
    /**
     * Connection to AudioCacheService, which asks for this screen's cache file as soon as it
     * binds.
     */
    private ServiceConnection cacheConnection;
    /**
     * Toggles the current-time text visibility while playback is paused; Stopped, Preparing and
     * Playing broadcasts stop it and leave the text visible, and onDestroy stops it.
     */
    private PeriodicTimer statusBlinker;
    /**
     * Visibility the blinker applies on its next tick; flipped after every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor and so bound to the thread that builds the activity, the main
     * thread; track-info results are posted through it to update dialogs.
     */
    private final Handler handler;
    /**
     * Updates the seek bar and current time once a second while the service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Builds the share sentence for one item. With a title, the text is the title followed by
     * whichever of artist, album and year are non-empty, comma separated inside parentheses;
     * without a title it is the uri, or empty for a null or empty uri. For example title "Song",
     * artist "Band", album empty and year empty give "Song (Band)", and adding album "Live" gives
     * "Song (Band, Live)". A null item gives an empty track text. The result is always formatted
     * through listening_to.
     */
    private String describeTrack(final AudioItem audioItem) {
        String trackText;
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackText = title + " (";
                    // The first present part is written without a separator and each later one
                    // gets ", ", which is why the branches test artist, then album, then year in
                    // that order.
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText = trackText + ", " + album;
                        }
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                else {
                    trackText = title;
                }
                // When the item shows its url, the uri is appended after one space; the space is
                // left out only when the text before it is empty.
                if (audioItem.showsUrl()) {
                    String prefix;
                    if (trackText.length() > 0) {
                        prefix = trackText + " ";
                    }
                    else {
                        prefix = trackText;
                    }
                    trackText = prefix + audioItem.uri;
                }
            }
            else {
                // Without a title the track text falls back to the uri; a null uri and an empty
                // uri both leave it empty.
                String uri = "";
                if (audioItem.uri != null) {
                    uri = "";
                    if (audioItem.uri.length() > 0) {
                        uri = audioItem.uri;
                    }
                }
                trackText = uri;
            }
        }
        else {
            trackText = "";
        }
        // The track text is the argument of the listening_to format string, so every caller
        // receives the full sentence rather than the bare track text.
        return this.getString(R.string.listening_to, trackText);
    }

    static {
        // Runs once, when the class loads, before any instance exists.
        Audio205107.sessionActive = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the defaults and creates the callback objects once, so the same connection instances
     * are used for every bind and unbind and the same runnable is reposted by the progress loop.
     */
    public Audio205107() {
        super();
        this.appNameId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Starting color for both fields, replaced once applyToolbarColors reads the swatch or the
        // toolbar theme.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        // Delivers the playback service, then brings the seek bar, playlists, pending auto-play
        // and mode icons in line with it.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to its service, which is cast straight to
                // AudioService, so this connection is only bound to AudioService.
                Audio205107.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio205107.this.serviceBound = true;
                // The seek bar can show real progress and the play or pause button only once the
                // service is known.
                Audio205107.this.updateSeekBar();
                // A service that is already paused when it connects restarts the time blink,
                // matching what a Paused broadcast does.
                if (Audio205107.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio205107.this.statusBlinker != null) {
                        Audio205107.this.statusBlinker.start();
                    }
                }
                // Reconciles the two playlists: when the service already holds a non-empty
                // playlist that matches ours, ours is replaced by the service's object and the
                // adapter switches to it; when the service holds none or an empty one, ours is
                // handed to it. A non-empty service playlist that does not match is left alone.
                if (Audio205107.this.playlist != null && Audio205107.this.audioService != null) {
                    final Playlist servicePlaylist = Audio205107.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio205107.this.playlist.matches(servicePlaylist)) {
                            Audio205107.this.playlist = servicePlaylist;
                            // Resetting trackIndex to 0 and turning auto-start off is the same
                            // pair of steps every playlist hand-over in this class performs.
                            Audio205107.this.audioService.trackIndex = 0;
                            Audio205107.this.audioService.setAutoStart(false);
                            final TrackListAdapter trackListAdapter = (TrackListAdapter)Audio205107.this.recyclerView.getAdapter();
                            if (trackListAdapter != null) {
                                trackListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio205107.this.audioService.setPlaylist(Audio205107.this.playlist);
                        Audio205107.this.audioService.trackIndex = 0;
                        Audio205107.this.audioService.setAutoStart(false);
                    }
                    // A queued auto-play can only run here, after the playlist is settled, because
                    // playTrack needs a bound service to send the play intent.
                    if (Audio205107.this.autoPlayPending) {
                        Audio205107.this.playTrack(0);
                        Audio205107.this.autoPlayPending = false;
                    }
                }
                // Icons are redrawn from the saved shuffle and repeat preferences now that the
                // service is available.
                Audio205107.this.updateShuffleIcon(Audio205107.this.getPlaylistMode());
                Audio205107.this.updateRepeatIcon(Audio205107.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag drops; audioService keeps its last value until onDestroy.
                Audio205107.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio205107.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio205107.this.cacheServiceBound = true;
                // The file name names this screen's cache record; the request is made on every
                // connect.
                Audio205107.this.audioCacheService.requestCache("Audio205107_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio205107.this.cacheServiceBound = false;
                Audio205107.this.cacheHandle = null;
            }
        };
        // Each tick shows or hides the current-time text and flips blinkVisible, so two ticks make
        // one full blink; ticks do nothing until currentTimeView has been looked up by
        // setCurrentTime.
        this.statusBlinker = new PeriodicTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio205107.this.currentTimeView != null) {
                    if (Audio205107.this.blinkVisible) {
                        Audio205107.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio205107.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio205107.this.blinkVisible = !Audio205107.this.blinkVisible;
                }
            }
        });
        this.blinkVisible = false;
        this.handler = new Handler();
        // Reads the service position into the seek bar and the time text. A position of -1 is
        // passed to the seek bar unchanged while the text shows 0:00. It reposts itself after 1000
        // ms only while the service reports playing, so the loop ends on its own after a pause or
        // stop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio205107.this.audioService != null) {
                    if (Audio205107.this.seekBar != null) {
                        final int position = Audio205107.this.audioService.getPosition();
                        if (position != -1) {
                            Audio205107.this.seekBar.setProgress(position);
                            Audio205107.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio205107.this.seekBar.setProgress(position);
                            Audio205107.this.setCurrentTime("0:00");
                        }
                        // Posting on the seek bar puts the next run on that view's queue; a
                        // position of 65000 ms, for example, is formatted by TimeFormatter for the
                        // text.
                        if (Audio205107.this.audioService.isPlaying()) {
                            Audio205107.this.seekBar.postDelayed(Audio205107.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        // -1 marks that onCreate has not yet read the rotation.
        this.displayRotation = -1;
    }

    /**
     * Adds the per-track menu entries. The group ids chosen here are the keys
     * onContextItemSelected switches on (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
     * and each entry's item id carries the track position. Nothing is added for an invalid
     * position or with no playlist.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info needs a real item, so it is offered only when getItem returned one;
                // otherwise the header falls back to the generic menu title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs the flag and hasTelephony; the other three entries depend
            // only on their own flags.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which itself checks
     * the adapter for an item there.
     */
    @Override
    public void onTrackSelected(final int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio205107_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the checker shared by all instances.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio205107.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If the
     * right is now granted and a request is still pending, it continues through
     * saveWithPermission; if not, the pending pair is cleared so no later result acts on a stale
     * target.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.saveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id. Play, pause and stop send the service its own
     * actions; prev and next go to the service when it plays this playlist and otherwise move the
     * local playlist; shuffle toggles and repeat cycles their modes. A null view or an unknown id
     * does nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and starts it at the playlist's
                // current index, or index 0 with no playlist; without a bound service nothing
                // happens.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    // The action string comes from the service and the component is the service's
                    // own class, so startService delivers it to the already running service.
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, moving back is its job; otherwise only the
                // local current index moves and the list is redrawn. With no playlist at all an
                // error toast is shown.
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, each with its own toast; any other mode leaves it unchanged.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles a context-menu choice by group id, with the item id holding the track position set
     * when the menu was built. Groups 1 to 3 save the track as ringtone, notification or alarm
     * sound, asking for the system write-settings right first when it is missing; 4 shares, 6
     * fetches info, and 11 to 19 drive downloads, playback and cache entries. An item id of -1 or
     * an unknown group is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
                case 1: {
                    handled = true;
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            // With write-settings already allowed, the flow moves on to the
                            // storage-permission step with this group and position.
                            this.saveWithPermission(1, itemId);
                            handled = true;
                            break;
                        }
                        // Otherwise the target is remembered and the user is offered the system
                        // screen; onActivityResult resumes from there with request code 50.
                        this.requestWriteSettings(1, itemId);
                        handled = true;
                        break;
                    }
                    else {
                        handled = true;
                        break;
                    }
                }
                case 2: {
                    handled = true;
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(2, itemId);
                            handled = true;
                            break;
                        }
                        this.requestWriteSettings(2, itemId);
                        handled = true;
                        break;
                    }
                    else {
                        handled = true;
                        break;
                    }
                }
                case 3: {
                    handled = true;
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(3, itemId);
                            handled = true;
                            break;
                        }
                        this.requestWriteSettings(3, itemId);
                        handled = true;
                        break;
                    }
                    else {
                        handled = true;
                        break;
                    }
                }
                // Share sends the describeTrack text as plain text through the system chooser
                // flow; when that text is empty the app name formatted through listening_to is
                // sent instead. A missing playlist or item shows an error toast and sends nothing.
                case 4: {
                    handled = true;
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                final String trackText = this.describeTrack(audioItem);
                                String listeningTo;
                                if (trackText.length() == 0) {
                                    listeningTo = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                }
                                else {
                                    listeningTo = trackText;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            handled = true;
                            break;
                        }
                        handled = true;
                        break;
                    }
                    else {
                        handled = true;
                        break;
                    }
                }
                // Storing trackInfoItem before showDialog(3) matters: onPrepareDialog for the
                // progress dialog reads it to choose and start the right loader.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                            handled = true;
                            break;
                        }
                    }
                    handled = true;
                    break;
                }
                // Downloads only items that can be downloaded and are not live. With the cache
                // service bound it is called directly; otherwise a DOWNLOAD intent starts the
                // service with the uri. The third download argument and the AUTOPLAY extra are
                // true here and false in group 12, which is the only difference between the two
                // groups.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.canDownload() && !audioItem.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.canDownload() && !audioItem.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling a download needs the bound cache service; with none bound nothing
                // happens.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both play the chosen track through playTrack.
                case 14: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pause here and stop in group 17 act only when the service plays this playlist
                // and the chosen position is selectable; they reset the service's trackIndex and
                // auto-start before sending its pause or stop action.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                // Rewinds the chosen track. When the service plays this playlist and the position
                // is selectable, the service seeks to 0 and the cached progress for that uri is
                // reset if the cache service is bound; otherwise only the cached progress is
                // reset, which needs the cache service. The list is redrawn only when one of these
                // happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the cached file for the item's uri, by a direct call or by a DELETE
                // intent when the cache service is not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the view and wires the controls, then gets a playlist in one of three ways: from the
     * playlist manager's file when the playlist is expandable, by building it from resource arrays
     * when it is not, or by waiting for a load the manager is already running. Saved state is
     * restored first, because the showing and fetching flags it brings back change the load's
     * maximum age.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio205107_activity_title);
        // The control bar is a ViewStub filled with the music_controls layout; it is hidden when
        // inflation yields nothing.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // No inflated id keeps the music_controls id from the inflated layout, which
            // onToolbarSwatchReady looks up.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons swaps their visibility
        // later; the other buttons only need this activity as their click listener.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is used without a null check, so the layout set in setContentView must
        // contain R.id.recycler.
        this.recyclerView = this.findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when only the items
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // An app name id of -1 means none has been looked up yet.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo = false;
        // Reads back the keys written in onSaveInstanceState, including the odd LastBad7Html key
        // for lastBadStreamUrl.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was under way when the previous instance went
            // away.
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved status text is shown again at once, without waiting for the service.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play is never carried over from saved state.
        this.autoPlayPending = false;
        // Only one load runs at a time: when the manager is already loading, this instance does
        // not start another and relies on its broadcast.
        if (!Audio205107_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio205107_track_types, R.array.Audio205107_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The maximum age is 0 while the track-info dialog is showing or being fetched,
                // and otherwise 86400000 ms, which is 24 hours; it is sent to the manager as
                // MAX_AGE_MILLISECS.
                long maxAgeMillisecs = 0L;
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillisecs = 86400000L;
                }
                this.loadPlaylist(maxAgeMillisecs);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes, then shown by refreshList.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the builder in expandPlaylist.
                playlistBuilder.playlistId = "Audio205107/playlist_680923_612854_205107";
                playlistBuilder.fromResources(this, R.array.Audio205107_track_files, R.array.Audio205107_track_titles, R.array.Audio205107_track_descriptions, R.array.Audio205107_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getPlaylistMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.ownerClass = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        }
        else {
            // With no saved state, expandability is computed again; with saved state the restored
            // flags are kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio205107_track_types, R.array.Audio205107_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // If the manager is expanding right now, refresh progress is shown, or deferred until
            // the options menu exists.
            if (Audio205107_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout));
        // The rotation is read once per creation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch color yet, so the colors come from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while info loads; other ids
     * go to the superclass. Their contents and loaders are set up in onPrepareDialog, because a
     * managed dialog is created once and prepared each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // child views inside the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so the saved state no longer
                        // marks the dialog as showing.
                        Audio205107.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio205107.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader, forgets the item and
                // removes the dialog, so the next request builds a fresh one; with no running
                // loader the dialog is simply dismissed by the platform.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio205107.this.trackInfoTask != null) {
                            Audio205107.this.trackInfoTask.cancel(true);
                            Audio205107.this.trackInfoTask = null;
                            Audio205107.this.trackInfoItem = null;
                            Audio205107.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar with its icon or removed;
     * refresh is kept only when refreshNeeded, and a progress request made before the menu existed
     * is applied now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any pending info fetch and the blinker and drops the service reference; unbinding
     * and unregistering happen earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.statusBlinker.stop();
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * handled starts true and cases that leave it to the superclass set it false. The shuffle
     * items always fall through to the superclass after changing the mode, the repeat items fall
     * through only when there is no playlist, and unknown items always do.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position before starting a new expansion.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The share text prefers what the service is playing: its title through
                // listening_to unless it is empty or the no-track text, then the item's uri when
                // the item shows it. Without a service track it uses describeTrack on the
                // playlist's current item, and when the text is still empty the app name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        String prefix;
                        if (shareText.length() > 0) {
                            prefix = shareText + " ";
                        }
                        else {
                            prefix = shareText;
                        }
                        shareText = prefix + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                String listeningTo;
                if (shareText.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                else {
                    listeningTo = shareText;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            // No jump to the current track is made; a toast says there is none.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Saves the list scroll and the playlist's playback state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * For id 2, fills the track-info view from the trackInfo fields; artist, album, year,
     * shoutcast and description each show their heading, divider and text only when non-empty. For
     * id 3, starts the loader that suits the item: a stream loader for live sources, a local
     * loader reading the asset, or a remote loader for any other uri.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        // An empty title still shows a line, with the no-title text.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for each section below, so a section whose
                // value is null or empty takes no space in the dialog.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only when there is a description, and it is
                        // posted so it runs after this call returns, once the new text is in
                        // place.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio205107.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // A null item means there is nothing to load; an error runnable is posted to the
            // handler instead.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.source.isLive()) {
                    // A stream uri that equals lastBadStreamUrl skips the network fetch and shows the
                    // empty result at once.
                    if (this.isNewStreamUrl(trackInfoItem.uri)) {
                        // The stream loader reports through its callback object, which later leads
                        // to onTrackInfoLoaded.
                        this.trackInfoItem = trackInfoItem;
                        final StreamInfoLoader streamInfoLoader = new StreamInfoLoader(new Audio205107_StreamInfoCallback(this, trackInfoItem));
                        this.trackInfoTask = streamInfoLoader;
                        streamInfoLoader.execute(new String[] { trackInfoItem.uri });
                    }
                    else {
                        this.onTrackInfoLoaded(trackInfoItem, LoadResult.empty());
                    }
                }
                else {
                    this.trackInfoItem = trackInfoItem;
                    final Audio205107_TrackInfoReadyListener trackInfoListener = new Audio205107_TrackInfoReadyListener(this, trackInfoItem);
                    // Local items are opened from the app assets, prefixed by the playlist folder
                    // when one is set; for example folder "songs" and uri "a.mp3" open
                    // "songs/a.mp3".
                    if (trackInfoItem.isLocal()) {
                        final LocalInfoLoader localInfoLoader = new LocalInfoLoader(trackInfoListener);
                        this.trackInfoTask = localInfoLoader;
                        try {
                            String uri = trackInfoItem.uri;
                            if (this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                uri = this.playlist.folder + "/" + uri;
                            }
                            localInfoLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(uri) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio205107_TrackInfoReadyRunnable(this, trackInfoItem));
                            }
                        }
                    }
                    else {
                        // Any item that is neither live nor local is fetched by uri with the
                        // remote loader.
                        final RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(trackInfoListener);
                        this.trackInfoTask = remoteInfoLoader;
                        remoteInfoLoader.execute(new String[] { trackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Audio205107_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Before each display of the menu, checks the submenu entries that match the saved shuffle and
     * repeat modes; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleModeId;
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeId = 0;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request made in saveWithPermission. Only the first grant
     * result is read, an empty result array counts as denied, and the pending pair is cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // Result codes match the context-menu groups: 1 ringtone, 2 notification, 3 alarm.
                // A grant is read from the first result only.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track position comes from the pending field stored when the request was
                    // made.
                    this.setRingtoneOrAlarm(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrAlarm(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrAlarm(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, acts on what the manager did while the activity was stopped: an
     * EXPANDED status starts a new expansion and a SAVED status reloads the file with a 24-hour
     * maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio205107_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being handed over across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so a recreated activity keeps the dialog contents,
     * refresh flags and status text.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is pending, which is how onCreate detects one.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // lastBadStreamUrl and the track-info fields are saved so a rotation keeps the dialog contents
        // and skips a repeated bad fetch.
        bundle.putString("LastBad7Html", this.lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's current scroll is captured only while it shows; otherwise no scroll is
        // saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the default play mode, binds the playback service unless a bind is already in progress
     * or live, registers receivers for service, ringtone and playlist-manager broadcasts, and
     * refreshes the seek bar. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStarted is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and a PLAYER_TYPE of 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshing here as well as on connect covers a service that was already bound.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the service, unregisters the receivers and ends refresh progress. The cached title
     * view and seek bar are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio205107_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceStarted) {
            // Unbinding uses the same connection object given to bindService, and is skipped when
            // no bind was made.
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A toolbar color of -1 leaves the control bar background as it is; the active color is
     * applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int activeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(activeColor);
    }

    /**
     * Left empty, so nothing from the superclass runs on this hint.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Works out primaryColor from the swatch, or from the toolbar theme when the argument is -1,
     * then secondaryColor from the theme with primaryColor as fallback. Play, pause, prev, next
     * and the time and title texts use primary; shuffle and repeat start in secondary, which
     * updateShuffleIcon and updateRepeatIcon keep for the off states and swap to primary when on.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            // With no toolbar theme resource (0), primaryColor keeps its current value.
            final int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.resolveColor(ThemeUtils.getThemeValue(this, toolbarTheme));
            }
        }
        else {
            this.primaryColor = activeColor;
        }
        // secondaryColor starts equal to primary, so it stays that way when the theme lookup below
        // finds nothing.
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.resolveColor(ThemeUtils.getThemeValue(this, toolbarTheme), this.primaryColor);
        }
        final ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        final ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Before API level M, writing system settings needs no runtime grant, so the check reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Hands the manager a playlist built with only the id, source, modes and owner class, plus the
     * four resource ids it expands from and the JSON file name. SAVE_AFTER_EXPANDING asks for a
     * save once done, and the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio205107_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.playlistId = "Audio205107/playlist_680923_612854_205107";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();
        // The playlist travels through the manager's static setter, not inside the intent.
        Audio205107_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio205107_track_files);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio205107_track_titles);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio205107_track_descriptions);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio205107_track_types);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", "Audio205107_playlist.json");
        // Refresh progress is shown at once, or deferred until the menu exists.
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Reads the mode saved under REPEAT_MODE in the shared AudioActivity preferences, defaulting
     * to OFF when nothing is stored. The playlist and service fallbacks are reached only when the
     * preferences object is null; a stored name that is not a RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown
     * stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other type throws.
     */
    private String getTypeLabel(final int type) {
        // Every caller passes one of those three types, chosen by group number in
        // saveWithPermission and onRequestPermissionsResult.
        String label = null;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                label = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return label;
    }

    /**
     * Decides whether the device has a phone radio; the ringtone menu entry and ringtone setting
     * depend on it.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Collapses the refresh progress view if the item exists, and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file at the cache
     * path for that uri exists on disk.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null url other than the last one that failed; a null url gives false.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(this.lastBadStreamUrl);
    }

    /**
     * True when the service is bound and holds a playlist matching this screen's. The service
     * receiver, seek bar and play or pause swap depend on it, and prev and next use it to choose
     * between the service and the local playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved JSON file no older than the given age; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.action.LOAD", null, this, Audio205107_PlaylistManager.class);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", "Audio205107_playlist.json");
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Receives a loader's result. The fetch state is cleared at once, and the dialog swap is
     * posted to the handler so it runs on the main thread whichever thread calls this. With no
     * handler, nothing is shown.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final LoadResult loadResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The order matters: the progress dialog goes first, then the fields are
                    // filled and showingTrackInfo set, because onPrepareDialog for id 2 reads them
                    // when showDialog(2) runs.
                    Audio205107.this.removeDialog(3);
                    Audio205107.this.showTrackInfo(audioItem, loadResult);
                    Audio205107.this.trackInfoScrollY = 0;
                    Audio205107.this.showingTrackInfo = true;
                    Audio205107.this.showDialog(2);
                    Audio205107.this.isNewStreamUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Moves the playlist's current index to the chosen position. Only when the adapter has an item
     * there and the service is bound does it hand the playlist over and send play with that index.
     * If the connection has not delivered yet it binds with the same play intent; otherwise it
     * refreshes the seek bar at once.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
        if ((trackListAdapter != null ? trackListAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved list position. A pending auto-play starts track 0 only when the service is
     * preparing, or is paused on a different playlist; it is cleared whenever the playlist and
     * service are both present.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio205107));
            }
            else {
                final TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex is written by savePosition and is 0 when never saved.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = false;
                if (this.playlist.matches(this.audioService.getPlaylist())) {
                    samePlaylist = true;
                }
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Remembers the target and asks the user whether to open the system write-settings screen for
     * this package. OK launches it with request code 50 for onActivityResult; Cancel, any other
     * button or dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio205107.this.pendingRequestCode = -1;
                        Audio205107.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.veldania.thebeatlesmusicalbum"));
                        // The package uri opens the settings page for this app rather than the
                        // general list.
                        Audio205107.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio205107.this.pendingRequestCode = -1;
                        Audio205107.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio205107.this.pendingRequestCode = -1;
                Audio205107.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second permission step, for storage. With write access to external storage granted, the
     * matching sound type is set at once and the pair cleared. Otherwise the permission is
     * requested with the group number as request code, first through a rationale dialog when the
     * platform asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void saveWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio205107.this.pendingRequestCode = -1;
                                Audio205107.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field, which still holds the
                                // group because only the other buttons and a cancel clear it.
                                ActivityCompat.requestPermissions(Audio205107.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio205107.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio205107.this.pendingRequestCode = -1;
                                Audio205107.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio205107.this.pendingRequestCode = -1;
                        Audio205107.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
        }
        else {
            // Group 1 maps to the ringtone type, 2 to notification and 3 to alarm; any other code
            // sets nothing but still clears the pair.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and starts a SAVE to the
     * same JSON file the load and expand steps use.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.action.SAVE", null, this, Audio205107_PlaylistManager.class);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", "Audio205107_playlist.json");
        Audio205107_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, in this activity's own preferences. Nothing is stored before the
     * layout manager exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so refreshList can read the position back as
                    // soon as this returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the view up once and caches it; the text is dropped when the layout has no such view.
     */
    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the name
     * under REPEAT_MODE, where getRepeatMode reads it. A null or empty message skips the toast,
     * which is how the options-menu path stays silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the source is not live and, for ringtones, the device has telephony, showing a toast
     * for the first failure. Only then does it start SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtoneOrAlarm(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's, shuffling the local one for
     * SHUFFLE. The service's copy is shuffled only when it does not already have the local order,
     * so a service copy that is the same list is not shuffled a second time. The mode is stored
     * under PLAYLIST_MODE and the icon redrawn.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(playlistMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same lookup-once pattern as setCurrentTime, for the total time text.
     */
    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * With the menu item present the progress shows at once; without it progressWhenReady defers
     * the request to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Fills the dialog fields from a load result. For a non-empty result the title gets the
     * result's description after a blank line, and the shoutcast text lists online state, current
     * and unique listeners, peak, maximum and bitrate, one per line. A null or empty result leaves
     * the shoutcast text empty so that section hides. Artist, album and year are always cleared,
     * and the description comes from the item itself.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        // The empty result is recognised by reference against LoadResult.empty().
        if (loadResult != null && loadResult != LoadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (loadResult.getDescription().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + loadResult.getDescription();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = ((loadResult.online != 0) ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, loadResult.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Null or empty text shows nothing; otherwise the single toast is created once and its text
     * replaced.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // Makes the service's playlist follow a newly loaded playlist, keeping the current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist is not our own object but matches the new one, the
                // new playlist takes over the service's current track: the service's index when it
                // still points at the item being played, otherwise the playing item's position in
                // the new list, looked up by item and then by uri. A service playlist matching
                // neither returns without changing anything.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whenever the service had a
                // playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service takes the new playlist unless the early return above was taken.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Shows pause in place of play only when playing and the service plays this playlist, so the
     * two buttons are never visible together.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isServicePlayingPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color; any other value is drawn
     * like OFF.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Looks the seek bar up again, and enables it only when the service plays this playlist. With
     * a track it sets the maximum to the duration, the progress and both time texts, using 0:00
     * for a -1 position or duration, and starts the progress loop when playing; without a track
     * progress goes to 0. It then installs the drag listener and syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        if ((this.seekBar = this.findViewById(R.id.seekbar)) != null) {
            // A service playing another playlist leaves the seek bar disabled and untouched.
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Started only when playing; progressUpdater keeps reposting itself from
                        // there while the service stays playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls arrive with
                        // fromUser false and are ignored. The time text follows the drag even when
                        // the service plays another playlist.
                        if (fromUser && Audio205107.this.audioService != null) {
                            if (Audio205107.this.isServicePlayingPlaylist()) {
                                Audio205107.this.audioService.seekTo(progress);
                            }
                            Audio205107.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play and pause are synced only on this path, where the service is known to be
                // bound.
                this.updatePlayButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE only recolors to the primary color and keeps the current drawable; SEQUENTIAL and
     * any other value reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode playlistMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into screen updates, but only while the service plays this screen's
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio205107.this.isServicePlayingPlaylist()) {
                if ("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.STATE");
                    intent.getIntExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; a null or unknown name makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets progress and time to zero, shows play, stops the blink
                        // with the time left visible, and blanks the title unless it already shows
                        // the no-track text.
                        case Stopped: {
                            if (Audio205107.this.seekBar == null) {
                                Audio205107.this.seekBar = Audio205107.this.findViewById(R.id.seekbar);
                            }
                            if (Audio205107.this.seekBar != null) {
                                Audio205107.this.seekBar.setProgress(0);
                            }
                            Audio205107.this.setCurrentTime("0:00");
                            Audio205107.this.updatePlayButtons(false);
                            if (Audio205107.this.statusBlinker != null && Audio205107.this.currentTimeView != null) {
                                Audio205107.this.statusBlinker.stop();
                                Audio205107.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio205107.this.statusText != null && !Audio205107.this.statusText.equals(Audio205107.this.getString(R.string.no_track))) {
                                Audio205107.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing takes the title from the service, shows pause and resets
                        // progress, so the new track starts from 0:00.
                        case Preparing: {
                            if (Audio205107.this.audioService != null) {
                                Audio205107.this.setTrackTitle(Audio205107.this.audioService.getTrackTitle());
                            }
                            Audio205107.this.updatePlayButtons(true);
                            if (Audio205107.this.statusBlinker != null && Audio205107.this.currentTimeView != null) {
                                Audio205107.this.statusBlinker.stop();
                                Audio205107.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio205107.this.seekBar != null) {
                                Audio205107.this.seekBar.setProgress(0);
                            }
                            Audio205107.this.setCurrentTime("0:00");
                            break;
                        }
                        // Playing lets updateSeekBar read the new duration and position and
                        // restart the progress loop.
                        case Playing: {
                            Audio205107.this.updateSeekBar();
                            Audio205107.this.updatePlayButtons(true);
                            if (Audio205107.this.statusBlinker != null && Audio205107.this.currentTimeView != null) {
                                Audio205107.this.statusBlinker.stop();
                                Audio205107.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        // Paused is the only state that starts the time blink.
                        case Paused: {
                            Audio205107.this.updatePlayButtons(false);
                            if (Audio205107.this.statusBlinker != null) {
                                Audio205107.this.statusBlinker.start();
                                break;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The list is redrawn after every state broadcast, including states not
                    // handled above.
                    final RecyclerView.Adapter adapter = Audio205107.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only after the seek bar has been looked up.
                    if (Audio205107.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.extra.SEEK_POSITION", 0);
                        Audio205107.this.seekBar.setProgress(position);
                        Audio205107.this.setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if (!"com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.NOW_PLAYING_TEXT");
                        // Empty now-playing text shows the no-track text. Non-empty text is
                        // blanked while the service is stopped and the title shows something other
                        // than the no-track text, matching the Stopped handling above.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = Audio205107.this.getString(R.string.no_track);
                        }
                        else if (Audio205107.this.audioService != null && Audio205107.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio205107.this.statusText != null && !Audio205107.this.statusText.equals(Audio205107.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                        Audio205107.this.setTrackTitle(nowPlayingText);
                    }
                    else if ("com.veldania.thebeatlesmusicalbum.broadcast.ERROR".equals(action)) {
                        // A null error message leaves the title unchanged.
                        final String errorMessage = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio205107.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in the background over the playlist, comparing each track's cache record with the disk
     * and with the service. It returns whether any record changed, and onPostExecute redraws the
     * list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio205107 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // cachingEnabled holds the cleanup setting, and autoDownload the auto-download
                // setting.
                final boolean cachingEnabled = CacheSettings.isCleanupEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared as
                    // the current item.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked available is set unavailable unless the cleanup
                                // setting is on and its file exists on disk.
                                if (cacheItem.available && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued track that can be downloaded and
                                // is not live is sent to download; a track still marked PLAYING or
                                // STREAMING that is not the service's current track becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.canDownload() && !item.source.isLive()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound service only the availability rule is applied.
                    final int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < trackCount && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).available && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // The flag is boxed because this AsyncTask is untyped.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it
         * is.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes, sync it into the service, refresh the list and icons, and
     * hand it over when resendPlaylist holds. LOADED also saves it back, refreshes the seek bar
     * and resumes the blink; EXPANDED ends refresh progress. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the service is bound and holds either no
                // playlist or one matching the old local playlist.
                boolean resendPlaylist = true;
                if (Audio205107.this.audioService == null || (Audio205107.this.audioService.getPlaylist() != null && !Audio205107.this.audioService.getPlaylist().matches(Audio205107.this.playlist))) {
                    resendPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio205107.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio205107.this.getPlaylistMode();
                // A null manager playlist leaves everything unchanged.
                final Playlist currentPlaylist = Audio205107_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio205107.this.playlist = currentPlaylist;
                    Audio205107.this.playlist.repeatMode = repeatMode;
                    Audio205107.this.playlist.shuffleMode = playlistMode;
                    Audio205107.this.syncServicePlaylist(Audio205107.this.playlist);
                    Audio205107.this.refreshList();
                    Audio205107.this.updateShuffleIcon(Audio205107.this.getPlaylistMode());
                    Audio205107.this.updateRepeatIcon(Audio205107.this.getRepeatMode());
                    // The adopted playlist is written straight back through the manager.
                    Audio205107.this.savePlaylist();
                    if (resendPlaylist) {
                        Audio205107.this.audioService.setPlaylist(Audio205107.this.playlist);
                        Audio205107.this.audioService.trackIndex = 0;
                    }
                    Audio205107.this.updateSeekBar();
                    // Resumes the blink when the service is paused on this playlist.
                    if (Audio205107.this.audioService != null && Audio205107.this.isServicePlayingPlaylist() && Audio205107.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio205107.this.statusBlinker != null) {
                        Audio205107.this.statusBlinker.start();
                    }
                }
            }
            else if ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a fresh expansion from the resource
                // arrays.
                Audio205107.this.expandPlaylist();
            }
            else if ("com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resendPlaylist = true;
                if (Audio205107.this.audioService == null || (Audio205107.this.audioService.getPlaylist() != null && !Audio205107.this.audioService.getPlaylist().matches(Audio205107.this.playlist))) {
                    resendPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio205107.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio205107.this.getPlaylistMode();
                final Playlist currentPlaylist = Audio205107_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio205107.this.playlist = currentPlaylist;
                    Audio205107.this.playlist.repeatMode = repeatMode;
                    Audio205107.this.playlist.shuffleMode = playlistMode;
                    Audio205107.this.syncServicePlaylist(Audio205107.this.playlist);
                    Audio205107.this.refreshList();
                    Audio205107.this.updateShuffleIcon(Audio205107.this.getPlaylistMode());
                    Audio205107.this.updateRepeatIcon(Audio205107.this.getRepeatMode());
                    if (resendPlaylist) {
                        Audio205107.this.audioService.setPlaylist(Audio205107.this.playlist);
                        Audio205107.this.audioService.trackIndex = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to give.
                Audio205107.this.hideRefreshAction();
            }
            else if (!"com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.veldania.thebeatlesmusicalbum.Audio205107.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; the STATUS extra must name a PlaylistStatus or valueOf
                // throws, and only ERROR_EXPANDING ends refresh progress.
                final String status = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio205107.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
