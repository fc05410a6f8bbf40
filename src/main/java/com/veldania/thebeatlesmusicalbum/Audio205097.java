/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat commands to a bound AudioService through
 * intents and direct calls. onCreate inflates the controls and either builds the playlist from
 * string-array resources or asks Audio205097_PlaylistManager for a saved copy. onStart binds the
 * service and registers three broadcast receivers, and onStop undoes both. Results come back
 * asynchronously: PlaylistManagerReceiver installs loaded or expanded playlists,
 * AudioServiceReceiver updates the seek bar, title and buttons, and the service connection
 * reconciles the activity's playlist with the service's. Ringtone actions pass through a
 * write-settings, then storage, permission chain whose pending request is parked in two fields.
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
 * One instance serves three listener roles: its own buttons, row taps and row context menus.
 * refreshList passes it three times to the TrackListAdapter constructor for that reason.
 */
public class Audio205097 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of the activity. isParentReachable consults it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Managed dialog ids. The info dialog is built once in onCreateDialog and refilled by
     * onPrepareDialog each time it is shown. Preparing the progress dialog is what starts the info
     * lookup.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * These codes also select the sound type. requestStoragePermissionThenSet and
     * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It is the greatest age passed to the playlist
     * manager for a saved playlist load; onCreate passes 0 instead when track info was showing.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request code for the system write-settings screen. onActivityResult continues a pending
     * ringtone request only for this code.
     */
    private static final int APP_SETTINGS_REQUEST_CODE = 50;

    /**
     * Base group id for the track context menu. Each action is this value plus a fixed offset, and
     * the item id carries the row index, so onContextItemSelected switches on the group and reads
     * the index from the id.
     */
    private static final int FIRST_CONTEXT_MENU_GROUP = Menu.FIRST;

    /**
     * Marks "no colour supplied". onToolbarSwatchReady then keeps the toolbar colour, and
     * applyThemeColors reads the toolbar theme instead.
     */
    private static final int NO_COLOR = -1;

    /**
     * Action set on the intent used to bind AudioService in onStart.
     */
    private static final String PLAY_ACTION = "com.veldania.thebeatlesmusicalbum.audio.action.START";

    //==============================================================================================
    // AndromoActivity Implementation
    //==============================================================================================

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio205097_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives colours taken from the toolbar. A primary colour other than NO_COLOR repaints the
     * music controls bar. The indicator colour always goes to applyThemeColors, which treats
     * NO_COLOR as a request to read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int indicatorColor) {
        if (toolbarPrimaryColor != NO_COLOR) {
            mToolbarColor = toolbarPrimaryColor;

            // The stub is replaced in the hierarchy once inflated, and onCreate forced no inflated
            // id. So this finds a view only if the inflated layout itself uses this id; the null
            // check covers the case where it does not.
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(indicatorColor);
    }

    /**
     * Sets up the views, restores dialog and status state, then picks the playlist source. That
     * source is a running manager load, a new manager load for an expandable playlist, or a direct
     * build from resources. The service is only bound in onStart, so mAudioService is still null
     * throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isStatePreviouslyVisible;

        setToolbarTitle(R.string.Audio205097_activity_title);

        // The controls come from a ViewStub. setInflatedId(View.NO_ID) keeps whatever id the
        // inflated root declares, and an inflation that yields null hides the stub instead.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons later switches their
        // visibility. The other buttons only need this activity as their click listener.
        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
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
        // The recycler and its LinearLayoutManager are kept in fields. refreshList, savePosition,
        // playTrackAt and the receivers reach the adapter and scroll position through them.
        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The app name's string id is looked up only on first use. -1 marks it as not yet set.
        if (mAppNameId == -1) {
            mAppNameId = AppInfo.getAppNameId(this);
        }
        // Reads back the keys written by onSaveInstanceState. The key strings must match exactly,
        // including "LastBad7Html" for mLastBadStreamUrl.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            mGettingTrackInfoFor = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was in flight or the info dialog was up before recreation. Either
            // case makes the playlist load below use a max age of 0.
            isStatePreviouslyVisible = (mGettingTrackInfoFor != null) || mShowingTrackInfo;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");

            // Puts the last title back into the title view before any service broadcast arrives.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isStatePreviouslyVisible = false;
        }
        // Cleared on every create. refreshList and the service connection only call playTrackAt(0)
        // while this is true.
        mPendingRefresh = false;
        // When a manager load is already running, no new load or build starts here. Only the flags
        // and the refresh indicator are set up, and the running load's broadcast is handled by
        // PlaylistManagerReceiver.
        if (!Audio205097_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through Audio205097_PlaylistManager and get the refresh menu
            // action. Other playlists are built synchronously from the four string arrays.
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio205097_track_types, R.array.Audio205097_track_files);

            // Example: on a fresh start both mShowingTrackInfo and isStatePreviouslyVisible are
            // false, so the load gets 86400000. After a rotation with the info dialog open, the
            // load gets 0.
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // A cached playlist may only be reused when no track info was showing.
                startPlaylistLoad(!mShowingTrackInfo && !isStatePreviouslyVisible ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // expandPlaylist sets the same playlist id, source, modes and owner class on its
                // builder. A change to one of these here should be made there as well.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio205097/playlist_680923_612854_205097";
                builder = builder.fromResources(this, R.array.Audio205097_track_files, R.array.Audio205097_track_titles, R.array.Audio205097_track_descriptions, R.array.Audio205097_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat modes come from shared preferences through getShuffleMode and
                // getRepeatMode, so the user's last choice carries over.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                mPlaylist = builder.build();
                // On this first call refreshList creates the adapter and scrolls to the saved list
                // position.
                refreshList();
            }
        } else {
            // While a load is running, only a fresh start recomputes these two flags. After
            // recreation the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio205097_track_types, R.array.Audio205097_track_files);
            }
            // During an expand the refresh action is shown as busy. If the menu does not exist
            // yet, showRefreshAction sets mProgressWhenReady, and onCreateOptionsMenu expands the
            // action later.
            if (Audio205097_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The display rotation is recorded once per creation.
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }
        // Colours the controls from the theme now. onToolbarSwatchReady may repaint them later
        // with a swatch colour.
        applyThemeColors(NO_COLOR);
    }

    /**
     * Binding and each receiver registration are guarded by flags or null fields, so a second
     * onStart without an onStop repeats none of them. onStop clears exactly these fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        // mServiceBinding is set before bindService, so neither a later onStart nor playTrackAt
        // requests a second bind. mServiceBound only turns true in onServiceConnected.
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The PLAYER_TYPE extra of
            // 0 travels with the binding intent.
            Intent intent = new Intent(PLAY_ACTION, null, this, AudioService.class);

            intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (mAudioServiceReceiver == null) {
            // Each receiver gets one filter listing all its actions. CATEGORY_DEFAULT is added so
            // broadcasts carrying that category still match.
            IntentFilter filter = new IntentFilter("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED");

            filter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();

            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, filter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();

            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();

            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
        // Called here as well as in onServiceConnected. After a stop and restart mAudioService is
        // still set, because only onDestroy clears it, so the controls refresh at once.
        bindSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state every time the screen is left. It also clears
     * mRetainingInstance, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        mRetainingInstance = false;
    }

    /**
     * Undoes what onStart set up, so the next onStart can redo it: it saves the playlist, cancels
     * the cache task, unbinds and unregisters the receivers. The title view and seek bar
     * references are dropped and looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is requested only for manager-loaded playlists and only while no save is already
        // running.
        if (mPlaylistIsExpandable && !Audio205097_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (mCacheRefreshTask != null) {
            mCacheRefreshTask.cancel(true);
            mCacheRefreshTask = null;
        }
        // Keys off mServiceBinding, which is set when the bind is requested; mServiceBound only
        // becomes true once the connection arrives. Clearing both lets onStart bind again.
        if (mServiceBinding) {
            unbindService(mAudioServiceConnection);

            mServiceBound = false;
            mServiceBinding = false;
        }
        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);

            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);

            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);

            mPlaylistManagerReceiver = null;
        }
        // With mTrackTitleView null, bindSeekBar rewrites the title from the service on the next
        // start.
        mTrackTitleView = null;
        mSeekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running info loader and stops the blink timer. mAudioService is dropped here
     * rather than in onStop, so it survives a stop and restart.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mBlinkTimer.stop();
        mGettingTrackInfoFor = null;
        mAudioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state that onCreate reads back. The info dialog's scroll offset is taken from the
     * live view only while the dialog is showing. Otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is in flight. A missing key reads back as null, which
        // onCreate treats as no lookup.
        if (mGettingTrackInfoFor != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfoFor);
        }
        outState.putString("LastBad7Html", mLastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Set when the activity is handed over for a configuration change. The next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //==============================================================================================
    // Activity Overrides
    //==============================================================================================

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Trims the inflated menu to the enabled actions. Share remains as an always-visible icon only
     * when mShareActionEnabled is set. Refresh remains only when mNeedRefreshAction is set, and
     * its item is kept in mRefreshItem for showRefreshAction and hideRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            // Honours a refresh request made before the menu existed. showRefreshAction recorded
            // it in mProgressWhenReady and now expands the action view.
            if (mProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled ids set result to true, so the base class is not asked. The two shuffle ids leave
     * result false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.stop: {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());

                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, so refreshList can scroll back to it when the
                // expanded playlist arrives.
                savePosition();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items are only handled while a playlist exists; otherwise they go on to
                // the base class.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Picks the share text in order. First the service's track title, plus its URI for
            // items that show one; then a label built from the activity playlist's current item;
            // finally the app name. Example: title "Song" on an item showing uri "a.mp3" gives the
            // listening_to text for "Song", a space, then "a.mp3".
            case R.id.share: {
                String extraText = "";

                if (mAudioService != null && mAudioService.hasTrack()) {
                    String trackTitle = mAudioService.getTrackTitle();

                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl()) {
                        if (extraText.length() > 0) {
                            extraText = extraText + " ";
                        }
                        extraText = extraText + currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    // buildTrackLabel already wraps its text in listening_to, so it is not wrapped
                    // again here.
                    extraText = buildTrackLabel(mPlaylist.getCurrentItem());
                }
                // This falls back to the app name when no label could be built.
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppInfo.getAppName(this, mAppNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);

                result = true;
                break;
            }
            // Shows only a toast and leaves the list as it is.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entry that matches the stored mode each time the menu opens. The radio
     * state therefore follows changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                // Starts at the off entry, so a mode outside the three cases still ticks one item.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone, notification or alarm request once storage permission is granted, using
     * the row index stored by requestStoragePermissionThenSet. Whatever the result, both pending
     * fields are reset to -1 afterwards, so a later callback cannot reuse them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                // An empty grantResults array, as returned when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(mPendingListIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(mPendingListIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(mPendingListIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset on every code, the default branch included.
        mPendingRequestCode = -1;
        mPendingListIndex = -1;
    }

    /**
     * After a stop, an expandable playlist is synchronised with the manager again. An EXPANDED
     * status starts a new expand, a SAVED status a load no older than one day, and any other
     * status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio205097_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills five sections,
     * showing each one's heading, divider and text only when that text is non-empty. For the
     * progress dialog it starts the loader for mGettingTrackInfoFor, whose callback leads to
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleTextView = mTrackInfoView.findViewById(R.id.title_text);
                View line;

                if (titleTextView != null) {
                    // An empty or missing title still shows, as the track_has_no_title text.
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleTextView.setText(mTrackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Heading, divider line and text are switched together, so an empty field leaves
                // no gap.
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                line = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = mTrackInfoView.findViewById(R.id.artist_text);

                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(mTrackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = mTrackInfoView.findViewById(R.id.album_text);

                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(mTrackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = mTrackInfoView.findViewById(R.id.year_text);

                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(mTrackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = mTrackInfoView.findViewById(R.id.shoutcast_text);

                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(mTrackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = mTrackInfoView.findViewById(R.id.description_text);

                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(mTrackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description. Before layout there is no content height to scroll through.
                        final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Kept in a local because the callbacks and runnables built below receive this item,
            // and the field can be cleared while they are pending.
            final AudioItem info = mGettingTrackInfoFor;

            if (info != null) {
                // Live streams are queried over the network by URL. Asset and remote files go
                // through metadata loaders with a TrackInfoListener.
                if (info.source.isLive()) {
                    // A stream URI that equals mLastBadStreamUrl skips the network request and shows
                    // empty info.
                    if (isNewStreamUrl(info.uri)) {
                        mGettingTrackInfoFor = info;

                        // The task is stored in mTrackInfoTask, so cancelling the progress dialog
                        // or destroying the activity can cancel it.
                        StreamInfoLoader task = new StreamInfoLoader(new Audio205097_StreamInfoCallback(this, info));

                        mTrackInfoTask = task;
                        task.execute(new String[]{info.uri});
                    } else {
                        // A URL that failed before skips the request. fillTrackInfo then shows
                        // only the title and description.
                        showTrackInfo(info, LoadResult.empty());
                    }
                } else {
                    mGettingTrackInfoFor = info;

                    TrackInfoListener listener = new Audio205097_TrackInfoReadyListener(this, info);
                    if (info.isLocal()) {
                        LocalInfoLoader task = new LocalInfoLoader(listener);

                        mTrackInfoTask = task;
                        try {
                            String uri = info.uri;
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            // Local items are asset paths. With playlist folder "music" and uri
                            // "a.mp3" the asset opened is "music/a.mp3"; a null or empty folder
                            // uses the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mGettingTrackInfoFor = null;

                            if (handler != null) {
                                handler.post(new Audio205097_TrackInfoReadyRunnable(this, info));
                            }
                        }
                    } else {
                        RemoteInfoLoader task = new RemoteInfoLoader(listener);

                        mTrackInfoTask = task;
                        task.execute(new String[]{info.uri});
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted instead of starting a
                // loader.
                if (handler != null) {
                    handler.post(new Audio205097_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it later. mTrackInfoView keeps the
     * inflated layout so onPrepareDialog and onSaveInstanceState can find its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Closing with OK and cancelling both clear mShowingTrackInfo, so a recreation
                // does not reopen the dialog.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShowingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mShowingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this).a().setView(mTrackInfoView).setPositiveButton(android.R.string.ok, buttonListener).setOnCancelListener(cancelListener).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                dialog = new ProgressDialog(this);

                ProgressDialog progressDialog = (ProgressDialog) dialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the loader and removes the dialog, so the
                // next showDialog builds a fresh one. With no task running, the cancel does
                // nothing further here.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);

                            mTrackInfoTask = null;
                            mGettingTrackInfoFor = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                };

                progressDialog.setOnCancelListener(onCancelListener);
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
     * Handles the return from the system write-settings screen. If writing is now allowed and a
     * request is pending, the flow moves on to the storage-permission step. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == APP_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingListIndex != -1) {
                    requestStoragePermissionThenSet(mPendingRequestCode, mPendingListIndex);
                }
            } else {
                mPendingRequestCode = -1;
                mPendingListIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //==============================================================================================
    // android.view.View.OnClickListener Implementation
    //==============================================================================================

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Prev and next go to the service only while it plays
        // this playlist. Otherwise they move the playlist's current index and redraw the rows.
        if (view != null) {
            Intent intent;
            int id = view.getId();

            if (id == R.id.play) {
                // The service receives this playlist before the play intent. The intent carries
                // the playlist's current index as the track to start, or 0 without a playlist.
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.trackIndex = 0;
                    intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());

                    intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist being true also means mAudioService is non-null here.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass());

                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());

                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    //==============================================================================================
    // TrackListAdapter.OnTrackSelectedListener Implementation
    //==============================================================================================

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    //==============================================================================================
    // TrackListAdapter.OnTrackMenuListener Implementation
    //==============================================================================================

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // The row menu uses the row index as each entry's item id and the group offset as the
        // action; onContextItemSelected decodes both. Info needs a readable item. Ringtone is
        // offered only on devices with a phone radio.
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            AudioItem info = mPlaylist.getItem(index);

            if (info != null) {
                menu.setHeaderTitle(info.title);
                menu.add(FIRST_CONTEXT_MENU_GROUP + 5, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneEnabled && hasTelephony()) {
                menu.add(FIRST_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                menu.add(FIRST_CONTEXT_MENU_GROUP + 1, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                menu.add(FIRST_CONTEXT_MENU_GROUP + 2, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                menu.add(FIRST_CONTEXT_MENU_GROUP + 3, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group offset chosen in onCreateTrackMenu and acts on the row index held in the
     * item id. Offsets 10 to 18 cover download with or without autoplay, cancel download, play,
     * pause, stop, progress reset and delete of the cached file. Unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int menuItemIndex = item.getItemId();

        // An id of -1 carries no row index, so the base class handles it.
        if (menuItemIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case FIRST_CONTEXT_MENU_GROUP: {
                    if (mRingtoneEnabled) {
                        // Setting a sound needs two grants in turn: write-settings, through the
                        // system screen, then storage. canWriteSettings picks the step to start
                        // from.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(SET_RINGTONE_PERMISSION_REQUEST, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(SET_RINGTONE_PERMISSION_REQUEST, menuItemIndex);
                        }
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 1: {
                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, menuItemIndex);
                        }
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 2: {
                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(SET_ALARM_SOUND_PERMISSION_REQUEST, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(SET_ALARM_SOUND_PERMISSION_REQUEST, menuItemIndex);
                        }
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 3: {
                    if (mShareEnabled) {
                        Intent shareIntent;

                        if (mPlaylist != null) {
                            AudioItem listItem = mPlaylist.getItem(menuItemIndex);

                            if (listItem != null) {
                                String trackLabel = buildTrackLabel(listItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, mAppNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 5: {
                    if (mPlaylist != null) {
                        AudioItem info = mPlaylist.getItem(menuItemIndex);

                        if (info != null) {
                            info.source.isLive();
                            mGettingTrackInfoFor = info;
                            // Showing the progress dialog is what starts the lookup for this item
                            // in onPrepareDialog.
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 10: {
                    if (mPlaylist != null) {
                        AudioItem info = mPlaylist.getItem(menuItemIndex);

                        if (info != null && info.canDownload() && !info.source.isLive()) {
                            // The download goes straight to the cache service when it is
                            // connected. Otherwise a DOWNLOAD intent carries the URI and autoplay
                            // flag. Live streams and items that cannot download are skipped.
                            boolean playOnCompletion = true;

                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(info.uri, false, playOnCompletion);
                            } else {
                                Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.FROM_URI", info.uri);
                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY", playOnCompletion);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 11: {
                    if (mPlaylist != null) {
                        AudioItem info = mPlaylist.getItem(menuItemIndex);

                        if (info != null && info.canDownload() && !info.source.isLive()) {
                            boolean playOnCompletion = false;

                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(info.uri, false, playOnCompletion);
                            } else {
                                Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.FROM_URI", info.uri);
                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY", playOnCompletion);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 12: {
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem info = mPlaylist.getItem(menuItemIndex);

                        if (info != null) {
                            mAudioCacheService.cancelDownload(info.uri);
                        }
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 13: {
                    playTrackAt(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 14: {
                    playTrackAt(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 15: {
                    // Pause and stop act only when the service holds a matching playlist and the
                    // row is selectable. trackIndex and auto-start are reset before the intent is
                    // sent.
                    if (mAudioService != null && mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isSelectable(menuItemIndex)) {
                        mAudioService.trackIndex = 0;
                        mAudioService.setAutoStart(false);

                        Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 16: {
                    if (mAudioService != null && mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isSelectable(menuItemIndex)) {
                        mAudioService.trackIndex = 0;
                        mAudioService.setAutoStart(false);

                        Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 17: {
                    if (mAudioService != null && mPlaylist != null) {
                        boolean refresh;

                        // When the service holds this playlist, the reset also seeks the player to
                        // 0; otherwise it only zeroes the cached progress. The rows are redrawn
                        // only when something changed.
                        if (mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isSelectable(menuItemIndex)) {
                            mAudioService.trackIndex = 0;
                            mAudioService.setAutoStart(false);
                            mAudioService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setProgress(mPlaylist.getUri(menuItemIndex), 0);
                            }
                            refresh = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getUri(menuItemIndex), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case FIRST_CONTEXT_MENU_GROUP + 18: {
                    if (mPlaylist != null) {
                        AudioItem info = mPlaylist.getItem(menuItemIndex);

                        if (info != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteCachedFile(info.uri);
                            } else {
                                Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.FROM_URI", info.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group reports true; the default branch has already returned.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    //==============================================================================================
    // Utility Methods
    //==============================================================================================

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then sets progress and the current-time
     * label to zero.
     */
    private void resetSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and a file exists at the
     * path the service maps the URL to.
     */
    private boolean isCachedFile(String streamUrl) {
        return mAudioCacheService != null && streamUrl != null && streamUrl.length() > 0 && new File(mAudioCacheService.getPath(streamUrl)).exists();
    }

    /**
     * Builds share text: the title, then the present ones of artist, album and year in
     * parentheses, then the URI for items that show it, all wrapped in listening_to. Example:
     * title "Song", artist "A", no album, year "1965" gives "Song (A, 1965)". Without a title only
     * the URI is used; a null item still yields the wrapped empty label.
     */
    private String buildTrackLabel(AudioItem listItem) {
        String trackLabel = "";

        if (listItem != null) {
            trackLabel = listItem.title;
            if (trackLabel != null && trackLabel.length() > 0) {
                String artist = listItem.artist;
                String album = listItem.album;
                String year = listItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    trackLabel += " (";
                    if (haveArtist) {
                        trackLabel += artist;
                        if (haveAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (haveYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackLabel += album;
                        if (haveYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (haveYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                if (listItem.showsUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + listItem.uri;
                }
            } else {
                String uri = listItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = listItem.uri;
                } else {
                    trackLabel = "";
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Turns a loader result into the dialog fields. A real result puts the stream description
     * under the title and builds the status block in mTrackInfoShoutcast. Artist, album and year
     * are always cleared, and the description always comes from the item.
     */
    private void fillTrackInfo(AudioItem info, LoadResult result) {
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // Example: title "Radio" and description "News" give "Radio", two line separators,
            // then "News".
            if (result.getDescription().length() > 0) {
                mTrackInfoTitle = info.title + lineSeparator + lineSeparator + result.getDescription();
            } else {
                mTrackInfoTitle = info.title;
            }
            // A non-zero online value shows the online label. The four listener counts and the
            // bitrate then follow, one per line.
            mTrackInfoShoutcast = (result.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            mTrackInfoTitle = info.title;
            mTrackInfoShoutcast = "";
        }
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = info.description;
    }

    // Called back by the stream info task.
    void showTrackInfo(final AudioItem info, final LoadResult result) {
        // The task and item fields are cleared at once. The dialog swap is posted to the
        // main-thread handler: it removes the progress dialog, fills the fields, scrolls to the
        // top and shows the info dialog.
        mTrackInfoTask = null;
        mGettingTrackInfoFor = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(info, result);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewStreamUrl(info.uri);
                }
            });
        }
    }

    /**
     * A null URL never counts as new. Any other URL counts as new unless it equals
     * mLastBadStreamUrl, which is volatile, so a write from another thread is seen here.
     */
    private boolean isNewStreamUrl(String url) {
        return (url != null && !url.equals(mLastBadStreamUrl));
    }

    /**
     * Reuses one Toast, so quick mode changes replace the message instead of queueing several.
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, reshuffling each
     * when switching to SHUFFLE. The mode is then stored under PLAYLIST_MODE, which getShuffleMode
     * reads back, and the optional message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (mAudioService != null ? mAudioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Without an activity playlist the service list is always reshuffled. With one, it is
            // reshuffled only if hasSameOrder reports a different order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (mPlaylist != null ? !servicePlaylist.hasSameOrder(mPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences pref = getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, repaints the indicator and stores the mode
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences pref = getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Cancelling with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install time, so true is returned. From API 23,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise a phone type of
     * PHONE_TYPE_NONE, as on a device without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tmgr != null) {
            result = (tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Second step of the chain. With storage permission already granted, the sound is set at once.
     * Otherwise permission is requested, after a rationale dialog when the system advises one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionThenSet(int requestCode, int listIndex) {
        // The pending code and index are stored first, because the rationale dialog and the
        // permission callback arrive later and read them from these fields.
        mPendingRequestCode = requestCode;
        mPendingListIndex = listIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Requests with the stored code, so the result reaches the
                                // matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio205097.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                mPendingRequestCode = -1;
                                mPendingListIndex = -1;
                                break;
                            }
                            default: {
                                mPendingRequestCode = -1;
                                mPendingListIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingListIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unknown code matches no case and only clears the pending fields.
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST: {
                    setAsRingtoneOrSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                    setAsRingtoneOrSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_SOUND_PERMISSION_REQUEST: {
                    setAsRingtoneOrSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            mPendingRequestCode = -1;
            mPendingListIndex = -1;
        }
    }

    /**
     * First step of the chain. It explains the need, then opens the system write-settings screen
     * for this package with APP_SETTINGS_REQUEST_CODE, and onActivityResult continues with the
     * storage step. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int listIndex) {
        mPendingRequestCode = requestCode;
        mPendingListIndex = listIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.veldania.thebeatlesmusicalbum");

                        intent.setData(uri);
                        startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        mPendingRequestCode = -1;
                        mPendingListIndex = -1;
                        break;
                    }
                    default: {
                        mPendingRequestCode = -1;
                        mPendingListIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPendingRequestCode = -1;
                mPendingListIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The stored name is turned back into the enum with valueOf, with SEQUENTIAL when nothing is
     * stored. The playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);

        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL, and any unlisted mode, redraws the shuffle icon tinted with mActiveColor.
     * SHUFFLE keeps the current icon and tints it with mNormalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(mNormalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same scheme as getShuffleMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.veldania.thebeatlesmusicalbum.AudioActivity", Context.MODE_PRIVATE);

        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF, ALL_TRACKS and unlisted modes use the plain
     * repeat icon. The final tint is mActiveColor for OFF and mNormalColor for both repeating
     * modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(mNormalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(mNormalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Re-reads both stored modes and repaints both indicators. Called after a new playlist arrives
     * and when the service connects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        if (mBlinkTimer != null) {
            mBlinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time label visible, so a pause never leaves it hidden. Both
     * happen only once the label has been looked up.
     */
    private void stopBlinking() {
        if (mBlinkTimer != null && mCurrentTimeView != null) {
            mBlinkTimer.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a connected service whose playlist matches the activity's. Callers rely on
     * this to use mAudioService without another null check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (mAudioService != null) {
            if (mPlaylist != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();

                result = mPlaylist.matches(servicePlaylist);
            }
        }
        return result;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows while this playlist plays; play shows
     * otherwise, even when the service plays another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playMode = (isPlaying && isPlayingCurrentPlaylist());

        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (playMode) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playMode) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws, so callers
     * pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, an item that is not a
     * live stream, and telephony when a ringtone is wanted. Only then does SetRingtoneService
     * receive the item, playlist folder and type. Each failure shows its own toast.
     */
    private void setAsRingtoneOrSound(int listIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (mPlaylist != null) {
                AudioItem listItem = null;

                if (mPlaylist.isValidIndex(listIndex)) {
                    listItem = mPlaylist.getItem(listIndex);
                }
                if (listItem != null) {
                    if (listItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_ITEM", listItem);
                        intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, under listIndex in this
     * activity's own preferences, with the playback state and current track. refreshList reads
     * listIndex back.
     */
    private void savePosition() {
        if (mLayoutManager != null) {
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();

                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (mPlaylist != null) {
                        ed.putString("playerState", mPlaylist.playbackState.name());
                        ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Enables the seek bar only while the service plays this playlist. With a track loaded, the
     * maximum is the duration, progress and labels come from the service position, and
     * progressUpdater is scheduled while playing. A position or duration of -1 shows 0:00.
     */
    private void bindSeekBar() {
        mSeekBar = findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService != null && isPlayingCurrentPlaylist()) {
                mSeekBar.setEnabled(true);

                if (mAudioService.hasTrack()) {
                    mSeekBar.setMax(mAudioService.getDuration());

                    // The title is written only after the view reference was dropped, as onStop
                    // and playTrackAt do, so each restart or new track brings a fresh title.
                    if (mTrackTitleView == null) {
                        setTrackTitle(mAudioService.getTrackTitle());
                    }
                    int position = mAudioService.getPosition();

                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = mAudioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        // Polling starts one second later. progressUpdater then reposts itself for
                        // as long as the service reports playing.
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback and
                        // is ignored. If the service has since switched to another playlist, the
                        // time label still follows the drag but no seek is sent.
                        if (fromUser) {
                            if (mAudioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    mAudioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // mAudioService is non-null here, because this branch requires
                // isPlayingCurrentPlaylist.
                updatePlayPauseButtons(mAudioService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the label up on first use and keeps it. The time-label and title setters below follow
     * the same lazy pattern.
     */
    private void setCurrentTime(String currentTime) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (mTotalTimeView == null) {
            mTotalTimeView = findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(totalTime);
        }
    }

    /**
     * The text is also kept in mStatusText. onSaveInstanceState stores it, and the Stopped and
     * text-changed broadcasts compare it with no_track.
     */
    private void setTrackTitle(String text) {
        mStatusText = text;

        if (mTrackTitleView == null) {
            mTrackTitleView = findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(text);
        }

    }

    /**
     * mNormalColor becomes the given colour, or for NO_COLOR the toolbar theme colour when the
     * attribute resolves to a non-zero id. mActiveColor starts as mNormalColor and is then
     * resolved from the toolbar theme, with mNormalColor as fallback. Buttons and text use the
     * normal colour; the shuffle and repeat indicators use the active one.
     */
    private void applyThemeColors(int toolbarSecondaryColor) {
        int themeId;

        if (toolbarSecondaryColor == NO_COLOR) {
            themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                mNormalColor = ThemeUtils.resolveColor(ThemeUtils.getThemeValue(this, themeId));
            }
        } else {
            mNormalColor = toolbarSecondaryColor;
        }
        mActiveColor = mNormalColor;
        themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mActiveColor = ThemeUtils.resolveColor(ThemeUtils.getThemeValue(this, themeId), mNormalColor);
        }
        ImageView buttonView = findViewById(R.id.play);

        if (buttonView != null) {
            buttonView.setColorFilter(mNormalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(mNormalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mNormalColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mNormalColor);
        }
        buttonView = findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(mNormalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(mNormalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mNormalColor);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that it only records
     * mProgressWhenReady, so onCreateOptionsMenu expands the view later.
     */
    private void showRefreshAction() {
        if (mRefreshItem != null) {
            MenuItemCompat.expandActionView(mRefreshItem);
            mProgressWhenReady = false;
        } else {
            mProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and cancels any deferred request.
     */
    private void hideRefreshAction() {
        if (mRefreshItem != null) {
            MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mProgressWhenReady = false;
    }

    /**
     * Hands the manager an empty playlist with this screen's id, source and modes, then starts
     * EXPAND with the four resource arrays, the JSON file name and save-after-expanding. The
     * receiver's PLAYLIST_EXPANDED and ERROR branches handle the outcome.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio205097_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.playlistId = "Audio205097/playlist_680923_612854_205097";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // setLoadedPlaylist is a static hand-off, so it must be called before startService sends
        // the intent.
        Audio205097_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio205097_track_files);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio205097_track_titles);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio205097_track_descriptions);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio205097_track_types);
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", "Audio205097_playlist.json");
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. PLAYLIST_LOADED
     * installs the result; PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.action.LOAD", null, this, Audio205097_PlaylistManager.class);

        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", "Audio205097_playlist.json");
        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Passes the current playlist through the same static slot, then requests SAVE to the JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.action.SAVE", null, this, Audio205097_PlaylistManager.class);

        intent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME", "Audio205097_playlist.json");
        Audio205097_PlaylistManager.setLoadedPlaylist(mPlaylist);
        startService(intent);
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void restorePlaylistPosition(Playlist playlist) {
        // Nothing happens without a service and a playlist. A service with no playlist just
        // receives the new one. A service playlist that does not match ends the method early,
        // without handing over the new playlist.
        if (mAudioService != null && playlist != null) {
            Playlist current = mAudioService.getPlaylist();

            if (current != null) {
                Playlist.reset();
                // Playlist.reset() runs before any isSameAs or matches check here.
                // When the service already holds the very playlist this activity shows, its
                // current index is kept as it is.
                if (!current.isSameAs(mPlaylist)) {
                    if (!current.matches(playlist)) {
                        return;
                    }
                    // The service's current item is found in the new list by item first, then by
                    // URI. Example: if index 4 no longer holds the playing item and its URI is at
                    // position 2, index 2 becomes current.
                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = mAudioService.getPlaybackState();
            }
            // After this call the service and the activity refer to the same playlist, and
            // trackIndex is reset to 0.
            mAudioService.setPlaylist(playlist);
            mAudioService.trackIndex = 0;
        }
    }

    /**
     * Installs the playlist in the adapter, creating the adapter on first use, and scrolls back to
     * the saved listIndex.
     */
    private void refreshList() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(new TrackListAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio205097));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);

                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (mPendingRefresh && mPlaylist != null && mAudioService != null) {
                boolean restored = mPlaylist.matches(mAudioService.getPlaylist());

                // A pending refresh starts the first track when the service is preparing, or when
                // it is paused on a playlist that does not match this one.
                if (mAudioService.isPreparing() || mAudioService.isPaused() && !restored) {
                    playTrackAt(0);
                }
                mPendingRefresh = false;
            }
        }
    }

    /**
     * Makes listIndex current, gives the service this playlist and sends the play intent with that
     * index. An unbound service is bound with the same intent; a bound one gets its controls
     * refreshed through bindSeekBar. Nothing is sent when the adapter has no item there or the
     * service is unknown.
     */
    private void playTrackAt(int listIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(listIndex);
        }
        final TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();

        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(listIndex) : null);
        if (track != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.trackIndex = 0;
            mAudioService.setAutoStart(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());

            intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Dropping the title view makes bindSeekBar write the new track's title.
            mTrackTitleView = null;
            if (!mServiceBound) {
                mServiceBinding = true;
                bindService(intent, mAudioServiceConnection, BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files and playback. It clears
     * availability as described inside and restarts queued downloads when auto-download is on. It
     * also turns stale PLAYING or STREAMING marks into STOPPED and copies the service state onto
     * the current track. It returns whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads it without a check.
         */
        Audio205097 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result;

            if (activity.mPlaylist != null && activity.mAudioCacheService != null) {
                boolean autoCache = CacheSettings.isCleanupEnabled();
                boolean resume = CacheSettings.isAutoDownloadEnabled();

                if (activity.mAudioService != null) {
                    boolean isCurrentPlaylist = activity.mPlaylist.matches(activity.mAudioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();

                    result = false;
                    // isCancelled is checked on every pass, so onStop's cancel(true) stops the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.mPlaylist.getItem(i);

                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isCurrentTrack = listItem.isSameTrack(currentTrack);

                            if (activity.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);

                                // Drop the cached flag when the file is gone or auto caching is off.
                                if (cacheItem.available && !(autoCache && activity.isCachedFile(uri))) {
                                    activity.mAudioCacheService.setAvailable(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (resume && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.canDownload() && !listItem.source.isLive()) {
                                        activity.mAudioCacheService.download(listItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's status mirrors the service: streaming, playing or
                            // paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the availability flags are checked.
                    int count = activity.mPlaylist.size();

                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.mPlaylist.getItem(i);

                        if (listItem != null) {
                            String uri = listItem.uri;

                            if (activity.mAudioCacheService.hasItem(uri) && activity.mAudioCacheService.getItem(uri).available && !(autoCache && activity.isCachedFile(uri))) {
                                activity.mAudioCacheService.setAvailable(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
            // Boxed so it passes through the untyped AsyncTask result to onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Redraws only when the pass was not cancelled and changed something.
            if (!isCancelled() && changed && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //==============================================================================================
    // Inner Classes
    //==============================================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results on the main thread. LOADED and EXPANDED both install the manager's
     * playlist with the stored modes, restore the service position and rebuild the list. LOADED
     * also saves and refreshes the seek bar; EXPANDED ends the refresh animation. NOT_LOADED falls
     * back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restored;

            if ("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before mPlaylist is replaced, so the service's list is compared with the
                // old activity playlist. A service with no playlist also counts as restored.
                restored = (mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().matches(mPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio205097_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    mPlaylist = savedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    restorePlaylistPosition(mPlaylist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is saved straight back, now with the restored modes and
                    // position.
                    savePlaylist();
                    if (restored) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.trackIndex = 0;
                    }
                    bindSeekBar();
                    // A paused service on this playlist makes the time label blink, as in
                    // onServiceConnected.
                    if (mAudioService != null && isPlayingCurrentPlaylist() && mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                restored = (mAudioService != null &&
                        (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().matches(mPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio205097_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    mPlaylist = savedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    restorePlaylistPosition(mPlaylist);
                    refreshList();
                    updateModeIndicators();
                    if (restored) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.veldania.thebeatlesmusicalbum.Audio205097.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and only ERROR_EXPANDING is acted
                // on.
                String statusName = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this playlist. STATE_CHANGED
     * updates buttons, title, seek bar and blinking per state and redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.STATE");
                    intent.getIntExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name. A state outside the four cases
                    // only causes the row redraw below.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        case Preparing: {
                            if (mAudioService != null) {
                                setTrackTitle(mAudioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Once stopped, a real title is blanked, while the no_track
                            // placeholder stays.
                            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
                        int position = intent.getIntExtra("com.veldania.thebeatlesmusicalbum.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and a real title is shown. Example: stopped with "Song" displayed,
                    // an incoming "Song 2" sets the title to empty.
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (mAudioService != null && mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED".equals(action)
                        && "com.veldania.thebeatlesmusicalbum.broadcast.ERROR".equals(action)) {
                    // A broadcast without the message extra leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.veldania.thebeatlesmusicalbum.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    //==============================================================================================
    // Fields
    //==============================================================================================

    protected RecyclerView mRecyclerView;

    /**
     * Layout manager of the list; savePosition and refreshList read and set the scroll position
     * through it.
     */
    protected LinearLayoutManager mLayoutManager;

    int mAppNameId = -1;

    private int mToolbarColor;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean mRetainingInstance;

    /**
     * Item whose info is being fetched. Non-null means a lookup is in flight; the item is saved
     * across recreation.
     */
    AudioItem mGettingTrackInfoFor;

    /**
     * Running info loader. The progress dialog's cancel and onDestroy cancel it, and it is cleared
     * when results arrive.
     */
    TrackInfoTask mTrackInfoTask;

    private MenuItem mRefreshItem;

    /**
     * Records a refresh-busy request made before the menu existed, for onCreateOptionsMenu to
     * honour.
     */
    private boolean mProgressWhenReady;

    /**
     * Last text put in the title view, saved across recreation.
     */
    private String mStatusText;

    /**
     * Whether the refresh menu item is kept; set for expandable playlists.
     */
    private boolean mNeedRefreshAction;

    /**
     * Whether the playlist comes from the manager; decides saving in onStop and resyncing in
     * onRestart.
     */
    private boolean mPlaylistIsExpandable;

    /**
     * Request code and row index of the ringtone flow in progress; -1 in both means none. Each
     * step sets them, and completion, denial or cancel resets them.
     */
    private int mPendingRequestCode = -1;

    private int mPendingListIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    private AudioService mAudioService;

    private AudioServiceReceiver mAudioServiceReceiver;

    private SeekBar mSeekBar;

    private TextView mCurrentTimeView;

    private TextView mTotalTimeView;

    private TextView mTrackTitleView;

    private ImageButton mPlayButton;

    private ImageButton mPauseButton;

    private Toast mToast = null;

    /**
     * True from showTrackInfo until the info dialog is closed; saved so recreation knows the
     * dialog was up.
     */
    boolean mShowingTrackInfo;

    /**
     * Inflated info layout, set in onCreateDialog.
     */
    private View mTrackInfoView;

    /**
     * Scroll offset of the info dialog, reset to 0 for each new result and restored after layout.
     */
    int mTrackInfoScrollY;

    String mTrackInfoTitle;

    String mTrackInfoAlbum;

    String mTrackInfoArtist;

    String mTrackInfoYear;

    String mTrackInfoShoutcast;

    String mTrackInfoDescription;

    /**
     * URL of a stream that failed; isNewStreamUrl skips network lookups for it.
     */
    volatile String mLastBadStreamUrl;

    private boolean mCacheBound;

    private AudioCacheService mAudioCacheService;

    private SetRingtoneReceiver mSetRingtoneReceiver;

    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    private CacheRefreshTask mCacheRefreshTask;

    private CacheHandle mCacheInfo;

    /**
     * Starting tint; applyThemeColors replaces it when a colour is given or the toolbar theme
     * resolves.
     */
    private int mNormalColor = -536870913;

    private int mActiveColor = -536870913;

    /**
     * Bound becomes true only on connection; binding is true from the bind request until onStop.
     */
    private boolean mServiceBound = false;

    private boolean mServiceBinding = false;

    /**
     * Feature switches read by the row menu and the options menu.
     */
    private boolean mRingtoneEnabled = true;

    private boolean mNotificationEnabled = true;

    private boolean mAlarmEnabled = true;

    private boolean mShareEnabled = true;

    private boolean mShareActionEnabled = true;

    /**
     * Playlist shown in the list. It may be replaced by the service's instance on connect or by a
     * manager result, and the adapter is given each new one.
     */
    private Playlist mPlaylist;

    /**
     * Set means the first track should start once the playlist and the service are both ready.
     */
    private boolean mPendingRefresh;

    /**
     * Phase of the blink: true means the next tick shows the label.
     */
    private boolean mBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows the label if it was hidden and hides it otherwise, then flips mBlinkVisible.
     * Ticks before the label is looked up change nothing.
     */
    private PeriodicTimer mBlinkTimer = new PeriodicTimer(new Runnable() {
        @Override
        public void run() {
            if (mCurrentTimeView != null) {
                if (mBlinkVisible) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label. It reposts itself one second
     * later only while playing, so polling ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getPosition();

                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int mDisplayRotation = -1;

    /**
     * On connection the binder's service reference becomes mAudioService. A matching non-empty
     * service playlist is adopted, so the activity and service share one instance and its current
     * index. A matching playlist held by the service is not replaced. A pending refresh then
     * starts the first track.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;

            bindSeekBar();

            // A paused service starts the blink right away.
            if (mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (mPlaylist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service playlist that does not match is left alone; the activity
                    // keeps its own.
                    if (mPlaylist.matches(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mAudioService.trackIndex = 0;
                        mAudioService.setAutoStart(false);

                        final TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.trackIndex = 0;
                    mAudioService.setAutoStart(false);
                }
                if (mPendingRefresh) {
                    playTrackAt(0);
                    mPendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        // Only the bound flag is cleared; mAudioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mServiceBound = false;
        }
    };

    /**
     * On connect it stores the cache service and asks it for this screen's cache file. On
     * disconnect the cache handle is dropped.
     */
    private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheBound = true;
            mAudioCacheService.requestCache("Audio205097_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            mCacheInfo = null;
        }
    };

}
