/*
 * Copies a track into public storage as a ringtone, notification or alarm sound and makes it the
 * default for that type. The sender puts the track, its asset folder and the sound type in the
 * intent extras. onHandleIntent runs on the IntentService worker thread and calls
 * copyToMediaStore, which opens the bytes through openTrack, finds or creates the MediaStore row
 * and writes the file. onHandleIntent then sets the default sound, broadcasts RINGTONE_SET or
 * ERROR within the app's own package, and shows a toast from the main thread.
 */
package com.veldania.thebeatlesmusicalbum;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the
 * default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extra key for the AudioItem to copy; without it the request ends as ERROR.
     */
    public static final String AUDIO_ITEM = "com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_ITEM";
    /**
     * Intent extra key for the asset folder; it prefixes both the asset path and the stored file
     * name.
     */
    public static final String AUDIO_FOLDER = "com.veldania.thebeatlesmusicalbum.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.veldania.thebeatlesmusicalbum.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.veldania.thebeatlesmusicalbum.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives null, so no copy is tried.
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // An intent without a type is handled as a ringtone.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The title only fills the toast text, so a missing item gives "" there.
        final String title = (item != null) ? item.title : "";
        // Result and message start as the failure case and change only when every step below
        // succeeds.
        String result = ERROR;
        String message = getString(R.string.ringtone_set_error, title);
        try {
            if (item != null) {
                Uri uri = copyToMediaStore(item, folder, type);
                // Runs only after the copy returns a row uri, so a failed copy never changes the
                // current default.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
                // Any type other than notification or alarm gets the ringtone text, matching the
                // folder choice in copyToMediaStore.
                message = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.ringtone_set_notification
                        : type == RingtoneManager.TYPE_ALARM ? R.string.ringtone_set_alarm
                        : R.string.ringtone_set_ringtone, title);
            }
        } catch (IOException | RuntimeException e) {
            // A failure is only logged; the ERROR broadcast and error toast below report it.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's package.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
        final String text = message;
        // Toast needs a Looper thread, and the worker thread has none, so the toast is posted to
        // the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the track's bytes: a bundled asset, else the remote file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // A bundled track is read from assets under folder/uri, or at uri alone when folder is
        // null or empty; a remote one through its URL.
        if (item.isLocal()) {
            return getAssets().open((folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Writes the track into the public folder of its type and inserts or updates its MediaStore
     * row; returns the row's uri.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        final InputStream in = openTrack(item, folder);
        // Alarm and notification have their own folders; every other type goes to Ringtones.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The file name comes from the last path segment, prefixed by the folder: folder "album1"
        // and uri "tracks/song.mp3" give "album1_song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (folder != null && !folder.isEmpty()) {
            name = folder + "_" + name;
        }
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag for the requested type is true, and IS_MUSIC is false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        Uri collection;
        String selection;
        String[] selectionArgs;
        File file = null;
        // From API 29 the row is addressed by display name and relative path and MediaStore owns
        // the file; below that the app writes the real file and the row points at it through DATA.
        if (Build.VERSION.SDK_INT >= 29) {
            collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // Example: Ringtones gives RELATIVE_PATH "Ringtones/"; the query below matches on the
            // same value.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // The row stays pending, hidden from other apps, until the copy below finishes and
            // clears the flag.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            selectionArgs = new String[]{name, directory + "/"};
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; a missing folder surfaces as an IOException from
            // the FileOutputStream.
            dir.mkdirs();
            file = new File(dir, name);
            collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{file.getAbsolutePath()};
        }
        Uri uri = null;
        // Looks up an existing row for the same name and place, so setting the same track again
        // updates that row instead of adding a duplicate.
        Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The row uri is the collection uri plus the row's _ID.
                uri = Uri.withAppendedPath(collection, cursor.getString(0));
            }
            cursor.close();
        }
        if (uri != null) {
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(collection, values);
        }
        try {
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // Mode "wt" truncates, so a shorter track copied over a longer one leaves no old bytes
            // behind.
            OutputStream out = (file != null) ? new FileOutputStream(file) : resolver.openOutputStream(uri, "wt");
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Only the API 29 path set IS_PENDING, so only it clears the flag, and only after the
        // bytes are written.
        if (file == null) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        return uri;
    }
}
