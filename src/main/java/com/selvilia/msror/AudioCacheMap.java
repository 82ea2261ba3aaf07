/*
 * Keeps per-URI download state in insertion order and bounds it: LinkedHashMap calls
 * removeEldestEntry after every put, and here that call also deletes the dropped entry's file.
 * Readers get a blank CacheItem for an unknown key, while setters create the entry, so a setter
 * can itself push the map past capacity. The two listeners are transient, so a map read back from
 * a file has neither until one is set. Every public method locks the map, the same lock
 * AudioCacheSaver.write holds while serializing it.
 */
package com.selvilia.msror;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio items by key (the URI they are downloaded from), eldest first. Past its
 * capacity it drops its eldest entry, deletes that entry's file and reports it to deleteListener.
 * Setters make the entry for a key they do not find. A saver thread writes the map while the
 * service changes it, so its methods lock the map.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    /**
     * Fixed, so files written by AudioCacheSaver stay readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public interface EntryDeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /** A map with no room, that stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    transient CacheApi.StatusListener statusListener;
    transient EntryDeleteListener deleteListener;

    public AudioCacheMap(int capacity, EntryDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // With capacity 3, the fourth put makes size 4 and drops the eldest entry.
        if (size() <= capacity) return false;
        String path = eldest.getValue().path;
        // An entry whose path was never set has an empty path and no file to delete.
        if (path.length() > 0) {
            File file = new File(path);
            // A file that is already gone counts as deleted. A directory that still holds a file
            // fails to delete and still exists, so success is false.
            boolean success = file.delete() || !file.exists();
            if (deleteListener != null) deleteListener.onDeleted(eldest.getKey(), path, success);
        }
        // The entry is removed even when its file could not be deleted; the listener learns this
        // through success.
        return true;
    }

    /** The folder that downloads go to. It needs no Context: it is under external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** A file in getDirectory() named after the key's hash and its last path segment. */
    public String generatePath(String key) {
        // A key with no path segment gets the name audio. The hex hash keeps two keys whose last
        // segments are the same, such as a.mp3 on two hosts, in different files.
        String segment = Uri.parse(key).getLastPathSegment();
        return getDirectory() + File.separator + Integer.toHexString(key.hashCode()) + '_'
                + (segment != null ? segment : "audio");
    }

    /** Every item of other goes in, over an item of this map under the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // putAll goes through put, so merging in more items than there is room for evicts the
        // eldest and deletes their files. A key already present keeps its place in the order.
        putAll(other);
    }

    /**
     * Not locked itself; only the synchronized setters call it, and they already hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            put(key, item);
        }
        return item;
    }

    /**
     * An unknown key gives a fresh blank item and adds no entry, so changing that item does not
     * change the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getName(String key) {
        return getItem(key).name;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        // The name is the last segment of the path; an empty path gives an empty name.
        item.name = new File(path).getName();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** Tells statusListener of the new status only when it differs from the old one. */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        // A created item starts as READY, so setting READY on a new key adds the key without
        // telling the listener.
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * The lock is re-entrant and held across both calls, so no other thread sees the new progress
     * with the old status.
     */
    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }
}
