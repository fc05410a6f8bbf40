/*
 * An Android activity that shows one fixed album as a scrolling track list and drives playback
 * through a bound audio service. It also uses an optional cache service for downloads and a
 * playlist manager service that loads, expands and saves the playlist as a JSON file. Data flows
 * one way: the playlist is either built from resource arrays in onCreate or delivered by manager
 * broadcasts to PlaylistManagerReceiver. It is then handed to the audio service and shown by
 * TrackListAdapter, and player broadcasts come back through AudioServiceReceiver to update the
 * seek bar, title and buttons. The service binding and all three receivers are set up in onStart
 * and torn down in onStop, so service-dependent code checks audioService for null. Per-track
 * context actions such as set-as-ringtone pass through a chain of write-settings and storage
 * permission steps that share the permissionRequestCode and pendingItemPosition pair.
 */
package com.veldania.thebeatlesmusicalbum;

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

public class Audio205062 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    /**
     * Resource id of the app name, or -1 until onCreate looks it up once; share actions use it for
     * their fallback text.
     */
    int appNameId = -1;

    /**
     * Together with pendingItemPosition, this records which save-as request (ringtone,
     * notification or alarm) is waiting on a permission step. Either value being -1 means nothing
     * is pending, and onActivityResult resumes only when both are set.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist row to save once the pending permission is granted; onRequestPermissionsResult
     * passes it to saveTrackAs, so it must stay valid until that callback.
     */
    private int pendingItemPosition = -1;

    /**
     * Last text shown as the track title. It survives recreation through KEY_STATUS_TEXT, and the
     * Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Last non -1 background color from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;

    /*
     * Requests the storage permission if it has not been granted yet, or
     * saves the selected track as the requested sound type right away.
     */
    private void handleStoragePermission(int requestCode, int position) {
        // Both values are stored before any branch so that the rationale dialog's listeners,
        // onRequestPermissionsResult and onActivityResult can all tell which sound type and row
        // the answer is for.
        permissionRequestCode = requestCode;
        pendingItemPosition = position;

        boolean hasStorageAccess = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasStorageAccess) {
            // The rationale check is true when the user denied the permission before without
            // choosing never to be asked again; in that case the explanation dialog is shown first
            // and the request is only made from its YES button, using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button continues; the negative button and any other
                        // button value clear the pending pair, so a later permission result cannot
                        // save a track nobody asked for.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User pressed YES. Request the permission.
                                ActivityCompat.requestPermissions(Audio205062.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User pressed NO. Cancel saving the file.
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside tap fires onCancel instead of onClick, so the
                // pair must be cleared here too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No rationale needed, so the system prompt appears directly; the answer comes
                // back to onRequestPermissionsResult with the same requestCode, which still holds
                // the stored position.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: each request code maps to its RingtoneManager type, and
            // a code outside the three does nothing. The pair is cleared afterwards because no
            // callback will arrive for this request.
            switch (requestCode) {
                case PERMISSION_SET_RINGTONE_REQUEST_CODE:
                    saveTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    saveTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM_SOUND_REQUEST_CODE:
                    saveTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The maxAgeMillis value
     * travels as the maximum-age extra; onCreate passes 0 while a track info dialog is open or
     * pending and 86400000 ms, 24 hours, otherwise. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.action.LOAD",
                null, this, Audio205062_PlaylistManager.class);

        loadIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME",
                "Audio205062_playlist.json");
        loadIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Finishes a track-info request with the fetched stats, or with LoadResult.empty() when no
     * stats apply. Clearing infoTask and pendingTrackItem first means the progress dialog's cancel
     * listener does nothing from now on and onSaveInstanceState no longer saves a pending request.
     * All view work is posted to handler so that it runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final LoadResult streamStats) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog opened from the Info context item; removeDialog
                    // also discards it, so the next Info request builds a fresh one.
                    removeDialog(DLG_PROGRESS);

                    String lineSeparator = System.getProperty("line.separator");

                    // LoadResult.empty() is compared by reference, as a marker for "no stats
                    // fetched". Only real stats add the stream title and the listener lines.
                    if (streamStats != null && streamStats != LoadResult.empty()) {
                        // A non-empty stream description is placed below the title after a blank
                        // line: title "Radio" and description "Live" give "Radio", an empty line,
                        // then "Live". Without a description only the title is used.
                        if (streamStats.getDescription().length() > 0) {
                            trackInfoTitle = (item.title + lineSeparator + lineSeparator + streamStats.getDescription());
                        } else {
                            trackInfoTitle = (item.title);
                        }

                        // The stats text has five lines joined by the platform line separator:
                        // online or offline (any non-zero online value counts as online), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (streamStats.online != 0 ?
                                getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                streamStats.currentListeners, streamStats.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                streamStats.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                streamStats.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                streamStats.bitrate);
                    } else {
                        trackInfoTitle = (item.title);
                        trackInfoShoutcast = ("");
                    }

                    // Artist, album and year are always emptied on this path, so onPrepareDialog
                    // hides those three sections. The description always comes from the playlist
                    // item, not from the stream.
                    trackInfoArtist = ("");
                    trackInfoAlbum = ("");
                    trackInfoYear = ("");
                    trackInfoDescription = (item.description);
                    trackInfoScrollY = (0);
                    showingTrackInfo = (true);
                    // onPrepareDialog fills the dialog from the trackInfo fields on each
                    // showDialog, so every field above must be set before this call.
                    showDialog(DLG_TRACK_INFO);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the icon, stores the mode and optionally shows a toast. The service copy is
     * reshuffled only when there is no local playlist, or when hasSameOrder reports that its order
     * differs from the freshly shuffled local one. Toolbar menu paths pass a null message, so no
     * toast appears for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(newMode);
        // The mode goes into a shared preferences file separate from the one getPreferences uses,
        // under PLAYLIST_MODE; loadShuffleMode reads the same file and key.
        SharedPreferences prefs = getSharedPreferences(
                "com.veldania.thebeatlesmusicalbum.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so an immediate loadShuffleMode call, for example
                // on the next button tap or in onPrepareOptionsMenu, already sees the new value.
                prefsEditor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already has and only tints it with activeColor.
     * SEQUENTIAL and any other mode set the plain shuffle drawable tinted with inactiveColor.
     * applyColors may have made the two colors equal, in which case only the drawable changes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same flow as setShuffleMode for the repeat mode: the service, the local playlist, the icon,
     * the REPEAT_MODE preference and an optional toast. The service is told directly through
     * setRepeatMode instead of via its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.veldania.thebeatlesmusicalbum.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF shows the repeat drawable in inactiveColor, ONE_TRACK switches to the repeat-one
     * drawable in activeColor, and ALL_TRACKS shows the repeat drawable in activeColor. Any other
     * mode falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getThemeColor(
                            this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers dismissals that press neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private static boolean handleCurrentPlaylist = true;

    /**
     * Loader started by onPrepareDialog for the progress dialog. A non-null value means a request
     * is running and may be cancelled by the dialog's cancel listener or onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open; the OK button and cancel clear it. It is saved
     * across recreation, and onCreate uses it to request a load with maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog. These fields are written by showTrackInfo,
     * round-tripped through the instance state, and read by onPrepareDialog, where an empty or
     * null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated layout of the track info dialog, kept so that onPrepareDialog and
     * onSaveInstanceState can reach its child views; it is null until onCreateDialog has run for
     * DLG_TRACK_INFO.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is set before showDialog(DLG_PROGRESS), read by
     * onPrepareDialog to start a loader, and saved as a Parcelable so a recreated activity knows a
     * request was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Stream URL checked by isNewStreamUrl; it is volatile, so a value written on any thread is
     * seen by readers on other threads.
     */
    volatile String lastBadStreamUrl;

    /**
     * Builds share text for an item. A title with some of artist, album and year becomes "title
     * (parts)" with the present parts joined by ", ": for example, title "Song", artist "Band" and
     * year "1965" with no album give "Song (Band, 1965)". A title with none of them stays bare.
     * With no title the URI stands in, or an empty string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null)
                        && (artist.length() > 0);

                boolean hasAlbum = (album != null)
                        && (album.length() > 0);

                boolean hasYear = (year != null)
                        && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    result = title;
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", ";
                            result += album;
                        }
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }

                // Items that showsUrl reports true for get their URI appended after one space, for
                // example "Song (Band) http-uri".
                if (item.showsUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        result = item.uri;
                    } else {
                        result = "";
                    }
                } else {
                    result = "";
                }
            }
        }

        // Every path, including a null item, ends in the listening_to format with the built text
        // as its argument.
        return getString(R.string.listening_to, result);
    }

    /**
     * True when the URL is not null and differs from the last one whose 7.html could not be read.
     * Null always gives false.
     */
    private boolean isNewStreamUrl(String url) {
        boolean result = false;

        if (url != null) {
            if (!url.equals(lastBadStreamUrl)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * One Toast object is created lazily and reused, its text replaced on each call; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist holder, not through
     * the intent, so it has to be set before startService. The manager's reply is the
     * PLAYLIST_SAVED broadcast, which PlaylistManagerReceiver takes no action on.
     */
    private void savePlaylistFile() {
        Intent savePlaylistServiceIntent = new Intent(
                "com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.action.SAVE",
                null, this, Audio205062_PlaylistManager.class);

        savePlaylistServiceIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME",
                "Audio205062_playlist.json");
        Audio205062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistServiceIntent);
    }

    /**
     * The three receiver fields are registered in onStart and unregistered in onStop. A null value
     * means "not registered", which is what keeps onStart from registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private boolean retainingInstance;

    /**
     * Refresh action item from the options menu. It is null before the menu exists or when the
     * refresh item was removed, in which case showRefreshAction defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Deferred request to expand the refresh action once the menu exists; onCreateOptionsMenu acts
     * on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the track resources need
     * expanding.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads through the manager or builds from resources, whether onStop saves the file
     * and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next refreshAdapter or service connection starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Context menu items use the action as group id and the track position as item id, as added in
     * onCreateTrackMenu. An item id of -1 is not a track entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        boolean handled = true;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Play and Resume share one path: playTrack starts the chosen row from the beginning
            // of the service call sequence.
            case MENU_AUDIO_PLAY:
            case MENU_AUDIO_RESUME: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_AUDIO_PAUSE: {
                // Pause acts only when the service holds a playlist matching this one and the row
                // is selectable; otherwise the item does nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrentSongPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentSongPlaylist && playlist.isSelectable(index)) {
                        // As elsewhere in this class, trackIndex is reset to 0 and auto-start
                        // turned off before an action intent is sent to the service.
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            }

            case MENU_AUDIO_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentSongPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentSongPlaylist && playlist.isSelectable(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            }

            // Reset rewinds a row. When the service holds this playlist and the row is selectable,
            // the service seeks to 0 and the cached progress for the row's URI is zeroed if a
            // cache service is bound. Otherwise only the cached progress is zeroed, and only when
            // a cache service exists. The list redraws only when one of these changes happened.
            case MENU_AUDIO_RESET: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentSongPlaylistStatus = playlist.matches(
                            audioService.getPlaylist());
                    boolean doReset = isCurrentSongPlaylistStatus && playlist.isSelectable(index);
                    boolean statusChanged = false;
                    if (doReset) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String audioUrl = playlist.getUri(index);
                            cacheService.setProgress(audioUrl, 0);
                        }
                        statusChanged = true;
                    } else {
                        if (cacheService != null) {
                            String audioUrl = playlist.getUri(index);
                            cacheService.setProgress(audioUrl, 0);
                            statusChanged = true;
                        }
                    }

                    if (statusChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Info remembers the item and opens the progress dialog; onPrepareDialog then starts
            // the right loader for pendingTrackItem, so the field must be set before showDialog.
            case MENU_AUDIO_INFO: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(DLG_PROGRESS);
                    }
                }
                break;
            }

            // Download is offered only for items that canDownload reports true for and that are
            // not live. With a bound cache service it calls download directly with true as the
            // last argument; otherwise it starts AudioCacheService with the DOWNLOAD action and
            // AUTOPLAY set to true.
            case MENU_AUDIO_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioItem.canDownload()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.veldania.thebeatlesmusicalbum.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY",
                                            true);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            }

            // Same as Download except that both the direct call and the intent carry false in
            // place of true.
            case MENU_AUDIO_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioItem.canDownload()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.veldania.thebeatlesmusicalbum.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.veldania.thebeatlesmusicalbum.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.veldania.thebeatlesmusicalbum.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling a cached download needs a bound cache service; there is no intent
            // fallback, so nothing happens without one.
            case MENU_AUDIO_CANCEL_CACHE: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Removing a cached file works either through the bound service or through a DELETE
            // intent to AudioCacheService carrying the row's URI.
            case MENU_AUDIO_REMOVE_CACHED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.veldania.thebeatlesmusicalbum.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra(
                                    "com.veldania.thebeatlesmusicalbum.extra.FROM_URI",
                                    audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Saving as a sound passes two gates in order. First the write-settings grant, which
            // before Android 6 always counts as given. From the settings screen the flow continues
            // in onActivityResult into handleStoragePermission and finally saveTrackAs.
            case MENU_AUDIO_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_SET_RINGTONE_REQUEST_CODE, index);
                    } else {
                        handleSettingsPermission(PERMISSION_SET_RINGTONE_REQUEST_CODE, index);
                    }
                }
                break;
            }

            case MENU_AUDIO_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_SET_NOTIFICATION_SOUND_REQUEST_CODE, index);
                    } else {
                        handleSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND_REQUEST_CODE, index);
                    }
                }
                break;
            }

            case MENU_AUDIO_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_SET_ALARM_SOUND_REQUEST_CODE, index);
                    } else {
                        handleSettingsPermission(PERMISSION_SET_ALARM_SOUND_REQUEST_CODE, index);
                    }
                }
                break;
            }

            // Share sends describeTrack's text as plain text, falling back to "listening to" with
            // the app name. A missing playlist or item shows a long error toast and no chooser.
            case MENU_AUDIO_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    String shareMessage = "";
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            shareMessage = describeTrack(currentItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    shareMessage);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group ids this class does not add are left to the superclass.
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * True whenever the service holds a playlist that matches this activity's, whether or not
     * anything is playing; false if the service or the playlist is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                result = playlist.matches(audioService.getPlaylist());
            }
        }

        return result;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase())
                + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service also holds this playlist, so playback of another screen's playlist leaves
     * the play button showing here. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseVisibility(boolean isThisPlaylistPlaying) {
        boolean pauseVisible = isThisPlaylistPlaying
                && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the manager's EXPAND action. The manager is first given a playlist that carries only
     * the id, the saved shuffle and repeat modes and the owner class, and the track, title,
     * description and type arrays go along as resource ids. Save-after-expanding is requested, so
     * PlaylistManagerReceiver does not save again on PLAYLIST_EXPANDED. The refresh action is
     * shown until that broadcast or an ERROR_EXPANDING error hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio205062_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id string is used in onCreate's resource build, so both ways of creating this
        // playlist produce the same playlistId.
        builder.playlistId = "Audio205062/playlist" + "_680923_612854_205062";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio205062_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio205062_track_files);
        expandIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio205062_track_titles);
        expandIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio205062_track_descriptions);
        expandIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio205062_track_types);
        expandIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.FILENAME",
                "Audio205062_playlist.json");
        expandIntent.putExtra("com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved under KEY_LIST_INDEX by savePlaybackState, defaulting to 0. If a
     * refresh is pending and the service is preparing, or is paused on a different playlist, track
     * 0 is started and the pending flag cleared.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio205062));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItemPosition = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItemPosition);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean currentIsPlaylist = playlist.matches(servicePlaylist);

                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !currentIsPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the file setRepeatMode writes, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * chain below runs only if the preferences object itself is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.veldania.thebeatlesmusicalbum.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Shuffle counterpart of loadRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default;
     * an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.veldania.thebeatlesmusicalbum.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Writes the first fully visible row and, when a playlist exists, its playback state name and
     * current index into the activity's own preferences file from getPreferences, which is
     * separate from the file holding the shuffle and repeat modes. Without a layout manager
     * nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is fully visible, for example in an empty list. 0 is stored so the later
            // scrollToPosition gets a valid index.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(KEY_LIST_INDEX, pos);
                    if (playlist != null) {
                        prefsEditor.putString(KEY_PLAYER_STATE,
                                playlist.playbackState.name());
                        prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6 (API 23) the write-settings permission is granted at install, so the method
     * returns true there; from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Always shows the explanation dialog first. YES opens the system write-settings screen for
     * this package with request code 50, and the outcome is checked again in onActivityResult,
     * since that screen reports no grant result of its own. NO or cancel clears the pending pair.
     */
    private void handleSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User pressed YES. Open the system settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.veldania.thebeatlesmusicalbum"));
                        startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // User pressed NO. Cancel operation.
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Returns false only when TelephonyManager reports PHONE_TYPE_NONE, and true if no
     * TelephonyManager is available. The result hides the ringtone context item and makes
     * saveTrackAs refuse ringtones.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tman = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (tman != null) {
            if (tman.getPhoneType() ==
                    TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu does it once the item is available.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if there is one and clears any deferred request, so a menu
     * built later will not re-expand it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop drops the cached reference. The bar
     * is enabled only when the service holds this playlist. With a track loaded, the maximum
     * becomes the duration and the progress the current position, where -1 shows as 0 and "0:00".
     * The per-second seekUpdater loop starts while playing, and a listener is installed that seeks
     * only on user drags.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int trackDuration = audioService.getDuration();

                    seekBar.setMax(trackDuration);
                    // The title is taken from the service only when the title view is not cached
                    // yet; playTrack and onStop clear the cache to force this refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // seekUpdater re-posts itself every 1000 ms for as long as the service
                        // reports playing, so this single post starts the ticking.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    // Seeking reaches the service only when it holds this
                                    // playlist, but the time label follows the drag either way.
                                    audioService.seekTo(progress);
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
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio205062_activity_title);

        // The controls area is a ViewStub that is replaced by the music_controls layout. If
        // inflation yields nothing, the stub is hidden.
        ViewStub listNowPlayingView = findViewById(
                R.id.music_controls);
        if (listNowPlayingView != null) {
            listNowPlayingView.setLayoutResource(
                    R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already has.
            listNowPlayingView.setInflatedId(View.NO_ID);

            View itemListNowPlayingView = listNowPlayingView.inflate();
            if (itemListNowPlayingView == null) {
                listNowPlayingView.setVisibility(View.GONE);
            }
        }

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

        recyclerView = findViewById(R.id.recycler);

        // Row changes do not resize the RecyclerView itself, which lets it skip full re-layouts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up once and then kept.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when the saved state held a track-info request that had not finished; the
        // load below then uses maximum age 0.
        boolean pendingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, using the same keys; a restored status text is
        // put back on the title view right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadStreamUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackItem =
                    savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        refreshPending = false;

        // When the manager is idle, expandable resources are loaded through the manager, while
        // plain ones are built from the resource arrays synchronously and shown at once. When the
        // manager is busy, the flags are recomputed only on a fresh start, the refresh progress is
        // shown if it is expanding, and the playlist then arrives through the manager's broadcast.
        if (!Audio205062_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio205062_track_types,
                            R.array.Audio205062_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 when a track info dialog is open or pending and 86400000 ms, which is
                // 24 hours, otherwise.
                loadPlaylist(showingTrackInfo || pendingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.playlistId = "Audio205062/playlist" + "_680923_612854_205062";
                builder = builder.fromResources(this, R.array.Audio205062_track_files,
                        R.array.Audio205062_track_titles,
                        R.array.Audio205062_track_descriptions,
                        R.array.Audio205062_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio205062_track_types,
                        R.array.Audio205062_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio205062_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the active color from the toolbar theme instead of an
        // explicit value.
        applyColors(-1);
    }

    /**
     * Legacy managed-dialog factory, called once per id until the dialog is removed. Track info
     * inflates its layout and keeps trackInfoView for onPrepareDialog, and OK or cancel clear
     * showingTrackInfo so the dialog is not treated as open after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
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
                        })
                        .create();
                break;

            // The progress dialog is indeterminate. Cancelling it with back stops a running
            // loader, forgets the pending item so it is not saved, and removes the dialog so the
            // next request builds a new one. Without a running task cancelling changes nothing
            // here.
            case DLG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * Phase of the paused-time blink; each tick of blinkTimer shows or hides the current time and
     * then flips this flag.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view on and off while playback is paused.
    private PeriodicTimer blinkTimer = new PeriodicTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label. A position of -1 is passed to
     * setProgress, which clamps it to 0, and the label shows "0:00". The runnable reschedules
     * itself 1000 ms later only while the service reports playing, so the loop stops by itself on
     * pause or stop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTime(TimeFormatter.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the text in statusText before showing it, so that the title survives recreation and
     * the Stopped and now-playing logic can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time labels are looked up lazily; onStop never clears these references, only the title
     * view and the seek bar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Tints for controls: activeColor for the transport buttons and time text, inactiveColor for
     * shuffle and repeat when they are off. Both keep this default until applyColors runs.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    /**
     * With -1 the active color comes from the toolbar theme when one exists, and any other value
     * is used as given. The inactive color starts equal to the active one and is replaced by the
     * theme's two-argument resolveColor result when a toolbar theme exists. Shuffle and repeat are
     * tinted inactive here, and later icon updates re-tint them by mode.
     */
    private void applyColors(int primaryColor) {
        if (primaryColor == -1) {
            int swatchTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (swatchTheme != 0) {
                activeColor = ThemeUtils.resolveColor(
                        ThemeUtils.getThemeValue(this, swatchTheme));
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int swatchTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            inactiveColor = ThemeUtils.resolveColor(
                    ThemeUtils.getThemeValue(this, swatchTheme),
                    activeColor);
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTextView = findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(activeColor);
        }

        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(activeColor);
        }
    }

    /**
     * Cancels a running info loader, stops the blink timer and drops the item and service
     * references when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        blinkTimer.stop();
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Set by playerConnection when the bind completes, and null before that or after onDestroy;
     * nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Download, cache and reset paths fall back to intents or skip
     * work when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * True between onServiceConnected and the unbind in onStop or a disconnect.
     */
    private boolean serviceBound = false;

    /**
     * True once bindService has been called and not yet matched by unbindService, which onStop
     * does only when this is set; it also keeps onStart and playTrack from binding twice.
     */
    private boolean serviceStarted = false;

    /**
     * On connect, the service instance is taken from the binder and the playback UI refreshed, and
     * blinking starts if the service is paused. An empty service receives this playlist without
     * auto-start. A service holding a matching playlist has that playlist adopted here, so the
     * activity and service share one object and the adapter shows it. A pending refresh then
     * starts track 0, and the icons are set from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        boolean matches = playlist.matches(servicePlaylist);
                        if (matches) {
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);

                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private CacheHandle cacheLoader;

    /**
     * On connect, the cache service is stored and asked to use this screen's own cache file; a
     * disconnect clears the bound flag and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio205062_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Inflates the options menu. Share is shown as an icon if there is room, or removed when
     * showShareAction is false. Refresh is kept only when needRefreshAction is set, and a refresh
     * progress request deferred by showRefreshAction is carried out now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Context-menu group ids: onCreateTrackMenu adds each action with its constant as group id and
     * the row position as item id, and onContextItemSelected dispatches on the group. Each action
     * needs its own value.
     */
    private static final int MENU_AUDIO_RINGTONE = 1;

    private static final int MENU_AUDIO_NOTIFICATION = 2;

    private static final int MENU_AUDIO_ALARM = 3;

    private static final int MENU_AUDIO_SHARE = 4;

    private static final int MENU_AUDIO_DOWNLOAD = 11;

    private static final int MENU_AUDIO_CACHE = 12;

    private static final int MENU_AUDIO_CANCEL_CACHE = 13;

    private static final int MENU_AUDIO_REMOVE_CACHED = 19;

    private static final int MENU_AUDIO_PLAY = 14;

    private static final int MENU_AUDIO_RESUME = 15;

    private static final int MENU_AUDIO_PAUSE = 16;

    private static final int MENU_AUDIO_STOP = 17;

    private static final int MENU_AUDIO_RESET = 18;

    private static final int MENU_AUDIO_INFO = 6;

    private boolean ringtoneMenuEnabled = true;

    /**
     * The save-as permission request codes are also switch labels in handleStoragePermission and
     * onRequestPermissionsResult; they live in a separate namespace from the menu group ids that
     * share the values 1 to 3.
     */
    private static final int PERMISSION_SET_RINGTONE_REQUEST_CODE = 1;

    private boolean notificationMenuEnabled = true;

    private static final int PERMISSION_SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;

    private boolean alarmMenuEnabled = true;

    private static final int PERMISSION_SET_ALARM_SOUND_REQUEST_CODE = 3;

    private boolean shareMenuEnabled = true;

    private boolean showShareAction = true;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the three permission codes.
     */
    private static final int PERMISSION_SETTINGS_REQUEST_CODE = 50;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the manager broadcasts. Loaded and expanded playlists replace the local one, receive
     * the stored modes, go through syncPlaylist and refresh the list and icons. Not-loaded falls
     * back to expanding, and an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so this compares the service's
                // playlist with the previous local one; true also when the service has no
                // playlist.
                boolean playlistMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.matches(playlist)) {
                        playlistMatches = true;
                    } else {
                        playlistMatches = false;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();

                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist receivedPlaylist = Audio205062_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries over the service's current track and state before the
                    // adapter redraws, so the list shows the right row as current.
                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(loadShuffleMode());

                    updateRepeatIcon(loadRepeatMode());

                    // A loaded playlist is written back through the manager, now with the stored
                    // shuffle and repeat modes applied.
                    savePlaylistFile();

                    if (playlistMatches) {
                        // playlistMatches can only be true when audioService was non-null above,
                        // and receivers run on the same thread that clears it in onDestroy.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // After the seek bar is refreshed, blinking resumes if the service holds this
                    // playlist and is paused.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.matches(playlist)) {
                        playlistMatches = true;
                    } else {
                        playlistMatches = false;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();

                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist receivedPlaylist = Audio205062_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(loadShuffleMode());

                    updateRepeatIcon(loadRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Runs whether or not a playlist was received, so the refresh progress never stays
                // on after an expand finishes.
                hideRefreshAction();
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.veldania.thebeatlesmusicalbum.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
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
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Walks the playlist off the UI thread and brings cache entries in line with the service. It
     * updates availability flags, starts queued downloads when auto-download is on, marks playing
     * or streaming entries other than the current track as STOPPED, and writes STREAMING, PLAYING
     * or PAUSED for the current track. The owner field must be set before execute because
     * doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio205062 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changeFound = false;
            // Without a playlist or a cache service the task reports no change.
            if (owner.playlist != null) {
                if (owner.cacheService != null) {
                    boolean deleteWhenDone = CacheSettings.isCleanupEnabled();
                    boolean downloadNewFiles = CacheSettings.isAutoDownloadEnabled();
                    if (owner.audioService != null) {
                        boolean isCurrentSongPlaylist =
                                owner.playlist.matches(owner.audioService.getPlaylist());
                        AudioItem currentItem = null;
                        // When another playlist is playing, AudioItem.empty() stands in as the
                        // current item; rows are treated as current only when
                        // isCurrentSongPlaylist is true anyway.
                        if (isCurrentSongPlaylist) {
                            currentItem = owner.audioService.getCurrentItem();
                        } else {
                            currentItem = AudioItem.empty();
                        }
                        final int itemCount = owner.playlist.size();
                        for (int position = 0; position < itemCount; position++) {
                            // Cancellation is checked once per row, so onStop's cancel takes
                            // effect between rows.
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem playlistItem = owner.playlist.getItem(position);
                            if (playlistItem != null) {
                                String url = playlistItem.uri;
                                boolean isCurrentSong =
                                        playlistItem.isSameTrack(currentItem);
                                if (owner.cacheService.hasItem(url)) {
                                    CacheItem item = owner.cacheService.getItem(url);
                                    if (item.available) {
                                        boolean fileExists = false;
                                        if (deleteWhenDone) {
                                            fileExists = owner.isCachedFileAvailable(url);
                                        }
                                        if (!fileExists) {
                                            owner.cacheService.setAvailable(url, false);
                                            changeFound = true;
                                        }
                                    }
                                    CacheItem.CacheState state = item.state;
                                    // A queued entry is downloaded only when auto-download is
                                    // enabled and the item is downloadable and not live; otherwise
                                    // a stale playing or streaming state is reset.
                                    if (downloadNewFiles && state == CacheItem.CacheState.QUEUED) {
                                        if (playlistItem.canDownload() && !playlistItem.source.isLive()) {
                                            owner.cacheService.download(playlistItem.uri, false, false);
                                        }
                                    } else {
                                        if (state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING) {
                                            if (!isCurrentSongPlaylist) {
                                                owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                                changeFound = true;
                                            } else {
                                                if (!isCurrentSong) {
                                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                                    changeFound = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The current track of the playing playlist gets STREAMING or
                                // PLAYING from the service while playing, or PAUSED while paused;
                                // other states leave its cache status as it is.
                                if (isCurrentSongPlaylist) {
                                    if (isCurrentSong) {
                                        if (owner.audioService.isPlaying()) {
                                            if (owner.audioService.isStreaming()) {
                                                owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                                changeFound = true;
                                            } else {
                                                owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                                changeFound = true;
                                            }
                                        } else {
                                            if (owner.audioService.isPaused()) {
                                                owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                                changeFound = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // With no audio service, only the availability flags are reconciled.
                        final int itemCount = owner.playlist.size();
                        for (int position = 0; position < itemCount; position++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem playlistItem = owner.playlist.getItem(position);
                            if (playlistItem != null) {
                                String url = playlistItem.uri;
                                if (owner.cacheService.hasItem(url)) {
                                    CacheItem item = owner.cacheService.getItem(url);
                                    if (item.available) {
                                        boolean fileExists = false;
                                        if (deleteWhenDone) {
                                            fileExists = owner.isCachedFileAvailable(url);
                                        }
                                        if (!fileExists) {
                                            owner.cacheService.setAvailable(url, false);
                                            changeFound = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boxed result reaches onPostExecute on the UI thread, which redraws the list only
            // when something changed and the task was not cancelled.
            return new Boolean(changeFound);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean statusChanged) {
            if (!isCancelled()) {
                if (statusChanged.booleanValue()) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a missing cache service or a null or empty URL; otherwise true when a file exists
     * at the cache path the service reports for that URL.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Ignores every player broadcast unless the service holds this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean thisPlaylistPlaying = isCurrentPlaylistPlaying();

            if (thisPlaylistPlaying) {

                if ("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra(
                            "com.veldania.thebeatlesmusicalbum.extra.STATE");

                    int playerType = intent
                            .getIntExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a null or unknown state string. Preparing, Stopped and
                    // Playing all stop the blink and show the time, while Paused starts the blink.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseVisibility(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The no_track message stays; any other title is cleared when playback
                            // stops.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseVisibility(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            updatePlayPauseVisibility(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows show per-track playback state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED".equals(action)) {
                    // The broadcast position is applied as is, in the same units the seek bar
                    // already uses for getPosition.
                    if (seekBar != null) {

                        int seekPosition = intent.getIntExtra(
                                "com.veldania.thebeatlesmusicalbum.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // A null or empty text becomes the no_track message. While the service is
                    // stopped, non-empty text is blanked unless the title currently shows
                    // no_track. For example, stopped with title "" and text "Song" gives "", but
                    // stopped with title no_track keeps "Song".
                    String nowPlayingText = intent.getStringExtra(
                            "com.veldania.thebeatlesmusicalbum.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else {
                            if (audioService != null) {
                                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                    if (statusText != null) {
                                        String noTrackString = getString(R.string.no_track);
                                        if (!statusText.equals(noTrackString)) {
                                            nowPlayingText = "";
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.veldania.thebeatlesmusicalbum.broadcast.ERROR".equals(action)) {
                    // An error text from the service replaces the title; a broadcast without one
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra(
                            "com.veldania.thebeatlesmusicalbum.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * Each time the activity leaves the foreground, the scroll row, playback state and current
     * index are written to preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    // Hands the given playlist to the audio service, carrying over the
    // current track and playback state when the service already plays it.
    private void syncPlaylist(Playlist playlist) {
        // Does nothing without a service or a playlist. When the service has no playlist, the
        // given one is handed over directly without index or state carry-over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist is not the same object as this activity's playlist,
                // it must at least match the new one; otherwise the method returns early and
                // leaves the other playlist playing.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if its row holds the item the service is
                    // actually playing. Otherwise the current item is searched in the new
                    // playlist, first by item and then by URI. For example, a playing track that
                    // sat at row 3 and now sits at row 5 gives index 5, while -1 leaves the new
                    // playlist's index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The new playlist takes over the service's playback state so that the adapter
                // shows it as playing or paused.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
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
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed when the activity returns: an expanded status
        // triggers a new expansion, and a saved status triggers a load with a 24-hour maximum age.
        // Ads are resumed only on this path.
        if (playlistExpandable) {

            AdManager.resume();

            PlaylistStatus sourceStatus =
                    Audio205062_PlaylistManager.readStatus(this);
            if (sourceStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (sourceStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist. It is null until built or loaded, and it may be replaced by the
     * service's object in playerConnection or the manager's in PlaylistManagerReceiver, so most
     * code checks it for null.
     */
    private Playlist playlist;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio205062_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    /**
     * One checker is shared by every instance of this activity, since the field is static.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Display rotation read in onCreate, or -1 before that.
     */
    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ids for the legacy showDialog API; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int DLG_TRACK_INFO = 2;

    static final int DLG_PROGRESS = 3;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; both sides must use the
     * same constants.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the getPreferences file written by savePlaybackState; refreshAdapter reads
     * KEY_LIST_INDEX to restore the scroll.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    private static final String KEY_PLAYER_STATE = "playerState";

    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private Toast toast = null;

    /**
     * Created with the activity, so posted runnables run on the activity's own thread; track-info
     * results reach the views through it.
     */
    private final Handler handler = new Handler();

    /**
     * Default play mode, re-read from the podcast preferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and that ringtones are only set on phones; each
     * failure shows its own long toast. Otherwise it starts SetRingtoneService with the item, the
     * playlist folder and the sound type, and the result comes back as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void saveTrackAs(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist's current index is set even when nothing is played afterwards. Playback starts
     * only if the adapter has an item at the index and the service is known. The play action
     * carries TRACK_INDEX, the cached title view is dropped so updatePlaybackUi takes the title
     * from the service, and a bind is made if none exists, with serviceStarted set so that onStop
     * unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; callers in this class pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu only for a valid index. Each entry uses its action constant as
     * group id and the row position as item id, which onContextItemSelected decodes. Info needs an
     * item, and Ringtone also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_AUDIO_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_AUDIO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_AUDIO_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_AUDIO_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the write-settings screen's result is handled here. The permission is checked again
     * because that screen returns no grant result; if granted, the pending request continues to
     * the storage check, and otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemPosition != -1) {
                    handleStoragePermission(permissionRequestCode, pendingItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and plays
     * its current index, or 0 without a playlist. Prev and next go through the service when it
     * holds this playlist; otherwise they only move the local current index and redraw. Shuffle
     * toggles between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Share prefers the service's track title, skipping the no_track text, plus the URI when the
     * item shows URLs. Without a loaded track it describes the playlist's current item, and with
     * nothing at all it names the app. Refresh saves the scroll position before expanding so that
     * refreshAdapter can restore it. The superclass sees only items not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }
                String shareText = shareMessage.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                        : shareMessage;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every showDialog. For track info, each section (artist, album, year, stream stats,
     * description) shows its heading, divider line and text only when the text is non-empty, and
     * the title falls back to track_has_no_title. For the progress dialog it starts the loader for
     * pendingTrackItem, or reports an error when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == DLG_PROGRESS) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // Stream stats are fetched only when the URL differs from lastBadStreamUrl.
                    // Otherwise the dialog opens with the empty stats marker and no network call.
                    if (isNewStreamUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoLoader shoutcastTask = new StreamInfoLoader(new StreamInfoCallback(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // Non-live items get a metadata listener. Local items are read from the app's
                    // assets, and anything else is fetched from its URI by RemoteInfoLoader.
                    this.pendingTrackItem = item;
                    TrackInfoListener metadataListener = new TrackInfoReadyListener(this, item);
                    if (item.isLocal()) {
                        LocalInfoLoader assetTask = new LocalInfoLoader(metadataListener);
                        infoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the folder and the URI joined with "/": folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoReadyRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoLoader fileTask = new RemoteInfoLoader(metadataListener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries from the stored modes every time the menu is
     * shown, so they follow changes made with the on-screen buttons; an unknown repeat mode checks
     * Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted result saves pendingItemPosition as the matching sound type. An empty results
     * array, which happens when the request is interrupted, counts as a denial. The pending pair
     * is cleared afterwards in every case, including denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending info request, the dialog texts and flags, and the info dialog's live
     * scroll offset when it is open, so onCreate can rebuild the same state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadStreamUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service with the START action, and BIND_AUTO_CREATE creates the service
     * if needed. The three receivers are registered only when not already present. The closing
     * updatePlaybackUi leaves the seek bar disabled until the connection delivers the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.veldania.thebeatlesmusicalbum.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.veldania.thebeatlesmusicalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldania.thebeatlesmusicalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.veldania.thebeatlesmusicalbum.Audio205062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds, unregisters all three receivers, drops the cached title
     * view and seek bar so the next start looks them up again, and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio205062_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground color goes to
     * applyColors, where -1 means "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

}
