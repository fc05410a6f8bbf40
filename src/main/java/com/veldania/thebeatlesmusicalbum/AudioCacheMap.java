/*
 * Keeps the state of the audio cache as a map from remote uri to a mutable CacheItem holding path,
 * availability, state and progress. Reads go through getItem, which returns CacheItem.empty() for
 * an unknown uri, so lookups never add entries. Writes go through putItem, which creates the entry
 * on first use. Status changes are pushed to one optional listener. The map travels in intents as
 * a Parcelable, and AudioCacheSaver writes its entries out field by field.
 */
package com.veldania.thebeatlesmusicalbum;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldania.thebeatlesmusicalbum.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per remote uri. A uri the map holds nothing for reads as NONE, with
 * no path; each setter creates the entry it is given.
 */
public class AudioCacheMap implements CacheHandle, Parcelable {

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Package-private so that AudioCacheSaver can read the entries directly; the keys are the uris
     * passed in as fileName.
     */
    final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public CacheState getStatus(String fileName) {
        return getItem(fileName).state;
    }

    @Override
    public String getPath(String fileName) {
        return getItem(fileName).path;
    }

    @Override
    public boolean hasItem(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        return getItem(fileName).available;
    }

    @Override
    public String getFileName(String fileName) {
        // Keeps only the last path segment, e.g. "/x/cache/audio/1a2b.mp3" gives "1a2b.mp3".
        return new File(getPath(fileName)).getName();
    }

    /**
     * A path under the cache directory that no file holds yet: the uri's hash, its extension kept.
     */
    @Override
    public String generatePath(String fileName) {
        final String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        final String extension = dot >= 0 ? name.substring(dot) : "";
        final String base = getCachePath() + File.separator + Integer.toHexString(fileName.hashCode());
        File file = new File(base + extension);
        // Different uris can share a hash, so suffixes -1, -2 and so on are tried until a name is
        // free.
        for (int i = 1; file.exists(); i++) {
            file = new File(base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * The app's own directory on external storage, under which the downloaded tracks go.
     */
    @Override
    public String getCachePath() {
        // Built anew on each call from the external storage root; the directory itself is not
        // created here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    @Override
    public CacheItem getItem(String fileName) {
        final CacheItem item = items.get(fileName);
        // An unknown uri gets CacheItem.empty() instead of null and nothing is stored, so reads
        // never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem putItem(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public void setPath(String fileName, String path) {
        putItem(fileName).path = path;
    }

    @Override
    public void setAvailable(String fileName, boolean available) {
        putItem(fileName).available = available;
    }

    @Override
    public void setStatus(String fileName, CacheState status) {
        // The listener hears every call, including one that sets the state it already had, and it
        // runs on the caller's thread.
        putItem(fileName).state = status;
        if (listener != null) {
            listener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public void setProgress(String fileName, int progress) {
        putItem(fileName).progress = progress;
    }

    @Override
    public void setProgressStatus(String fileName, int progress, CacheState status) {
        // Progress is stored before setStatus runs, so a listener that reads the item sees the new
        // progress.
        putItem(fileName).progress = progress;
        setStatus(fileName, status);
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel layout: the count, then for each entry the uri, path, available as int 1 or 0,
        // state name and progress. createFromParcel reads the fields in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.available ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Rebuilds the entries through putItem and never calls setStatus, so no listener is called;
     * the listener is not parcelled and starts unset.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.putItem(in.readString());
                item.path = in.readString();
                item.available = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
