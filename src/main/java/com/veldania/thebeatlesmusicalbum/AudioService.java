/*
 * A started and bound service that owns one MediaPlayer at a time and plays items from a Playlist
 * it shares with the screens. Commands arrive as action intents in onStartCommand or as method
 * calls through the binder. play prepares an item asynchronously, onPrepared starts it, and
 * onCompletion asks the playlist to advance and plays whatever is current next. Each state change
 * is copied into the playlist and broadcast to the app's own receivers, along with track, text and
 * position broadcasts. The service runs in the foreground from the start of playback until stop,
 * and ends itself once stopped with no client bound.
 */
package com.veldania.thebeatlesmusicalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Stopped has no player; Preparing lasts from prepareAsync to onPrepared; Playing and Paused
     * have a prepared player whose position and duration can be read.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.veldania.thebeatlesmusicalbum.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The index PLAY starts at when its intent names none.
     */
    public int trackIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode;
    private boolean autoStart;
    /**
     * Set while a client is bound; decides whether stop() or onUnbind() ends the service.
     */
    private boolean bound;
    /**
     * Taken from the PLAY or bind intent and sent back on every state broadcast.
     */
    private int playerType;
    private WifiManager.WifiLock wifiLock;

    /**
     * Pauses when audio is about to become noisy, e.g. when headphones are unplugged. Registered
     * in onCreate and unregistered in onDestroy, so it covers the service's whole life.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        // Keeps the previous value when the bind intent carries no player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Only a stopped service ends on unbind; a playing or paused one keeps running as a
        // started service.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 marks a missing extra, so a PLAY without EXTRA_TRACK_INDEX uses trackIndex.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            play((index == -1) ? trackIndex : index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        // Not sticky: if the process is killed, the system does not recreate the service just to
        // go on playing.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Keeps this very playlist, so that the screens and the service share its index and modes.
     */
    public void setPlaylist(Playlist playlist) {
        // A null playlist is stored too; after that, play broadcasts a no-track error and PREV and
        // NEXT do nothing. A new playlist gets the current state at once, and with autoStart set,
        // playback of trackIndex begins immediately.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
            if (autoStart) {
                play(trackIndex);
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        // Any item that is not an asset counts, URL or STREAM, as long as a player exists.
        return player != null && !currentItem.isLocal();
    }

    /**
     * True once a track is prepared: its position and duration are known.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        // -1 while stopped or preparing, because the position is read only from a prepared player.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in ms, or -1 when unknown (a live stream has none).
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public String getTrackTitle() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept here as well as in the playlist, so getRepeatMode still has it while no playlist is
        // set.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins; the locally kept mode covers the time before a playlist is
        // set, and OFF is the last fallback.
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return (repeatMode != null) ? repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Resumes the paused track when it is the one asked for; else prepares track index.
     */
    private void play(int index) {
        // Three cases. A missing playlist or a bad index only broadcasts an error. A paused
        // service asked for the same track (same uri, source and title) resumes without preparing
        // again and keeps its position. Anything else makes the index current and prepares it from
        // the start. E.g. paused on index 2, asking for 2 resumes, while asking for 3, which holds
        // another track, starts over with that track.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_error_no_track));
        } else if (state == PlaybackState.Paused
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            start();
        } else {
            playlist.setCurrentIndex(index);
            prepare(playlist.getItem(index));
        }
    }

    private void playCurrent() {
        // An index that is not valid after an advance or a step back ends playback instead of
        // preparing.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void prepare(AudioItem item) {
        // The old player and Wi-Fi lock are released first, so at most one player and one lock
        // exist at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isLocal()) {
                final String folder = playlist.folder;
                // Assets open relative to the playlist's folder when there is one, e.g. folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(
                        (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer leaves closing the descriptor to the caller, and it may be closed
                // once setDataSource has returned.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
                // Remote items keep the CPU awake through the player's wake mode and hold a full
                // Wi-Fi lock, so loading goes on with the screen off; releasePlayer drops the
                // lock.
                player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
                wifiLock.acquire();
            }
            // The state change and the title broadcasts go out before prepareAsync, so screens
            // show the new title while it loads; onPrepared then starts playback.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
            player.prepareAsync();
        } catch (IOException e) {
            // A data source that fails to open is handled like a player error: an error broadcast,
            // then stop.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        start();
    }

    /**
     * Used both after preparing and to resume a paused player. Each call requests focus, starts
     * the player and posts the foreground notification with the current title again. On API 26 and
     * later the channel must exist before the notification; creating an existing channel again is
     * allowed.
     */
    private void start() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true)
                .build());
    }

    private void pause() {
        // Only a playing track pauses; while preparing or stopped the call does nothing, so a
        // noisy or focus-loss event during loading is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Resets everything: drops the player, clears the item, announces position 0 and empty
        // now-playing text, and gives up audio focus and the foreground notification. The service
        // ends here only when no client is bound.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", 0));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        stopForeground(true);
        if (!bound) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Follows the playlist's repeat mode: the advance repeats, moves on, wraps or runs off the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Expects a playlist; completion follows only a prepared item, and prepare is only ever
        // given playlist items.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastError(getString(R.string.audio_error_playback, getTrackTitle()));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only permanent and transient losses pause; ducking and gain events are ignored, and
        // regaining focus does not resume.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The shared playlist mirrors the state, so screens that read it stay in step.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Only a pause carries the current item, so receivers can tell which track was paused.
        if (newState == PlaybackState.Paused) {
            intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        }
        broadcast(intent);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    /**
     * Sends to this app's own receivers only.
     */
    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT, because every category on an intent has
        // to appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
