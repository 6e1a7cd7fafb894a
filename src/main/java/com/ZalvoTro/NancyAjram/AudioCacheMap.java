/*
 * Backs AudioCache with a plain HashMap that can also travel inside Intents. writeToParcel and
 * CREATOR pass the whole map as one Serializable, which is how AudioCacheLoader and
 * AudioCacheSaver hand it to and from their services. The listener is not parcelled, so a map
 * rebuilt from a Parcel has none until setListener is called.
 */
package com.ZalvoTro.NancyAjram;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * The cache entries keyed by track URI. Setting a status or a path creates the entry; the
 * other setters change only an entry that exists. The files are kept in the app's temp
 * directory, which Android points at the app's cache directory.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Package-visible so that AudioCacheSaver can serialize the map directly.
     */
    final HashMap<String, CacheItem> items;
    private AudioCacheListener listener;

    AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Get-or-create helper. setStatus, setItemStatus and setFilePath go through it, so after any
     * of them hasItem(uri) is true.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A lookup never adds an entry. For an unknown uri, CacheItem.empty() answers isCached,
     * getStatus and getFilePath.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public String getCacheFile() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    public void setPosition(String uri, int position) {
        if (items.containsKey(uri)) {
            items.get(uri).position = position;
        }
    }

    public void setItemStatus(String uri, int position, DownloadStatus status) {
        // The position is stored before setStatus runs, so the listener it notifies already sees
        // the new position.
        entry(uri).position = position;
        setStatus(uri, status);
    }

    public void setStatus(String uri, DownloadStatus status) {
        // The listener is called on every set, even when the status is unchanged.
        entry(uri).status = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    public void markCached(String uri, boolean cached) {
        if (items.containsKey(uri)) {
            items.get(uri).cached = cached;
        }
    }

    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return getItem(uri).isCached();
    }

    public DownloadStatus getStatus(String uri) {
        return getItem(uri).getStatus();
    }

    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public String getItemName(String uri) {
        // This is a name-based (MD5, version 3) UUID of the URI's bytes in the platform default
        // charset. The same URI always gives the same file name, whatever characters it contains.
        return UUID.nameUUIDFromBytes(uri.getBytes()).toString();
    }

    public String getTempPath(String uri) {
        // Because both parts are derived from the uri, a uri always maps to the same temp path.
        return new File(getCacheFile(), getItemName(uri)).getPath();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the map is written; the listener does not go into the parcel.
        dest.writeSerializable(items);
    }
}
