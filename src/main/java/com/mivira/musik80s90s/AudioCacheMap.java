/*
 * Keeps cache items per URI in insertion order, bounded by size, and persists the whole map as one
 * serialized object in the app's private files. Every setter goes through item(), which creates
 * the entry on demand and, once the map is full, evicts the lowest-priority entry, deleting its
 * file and telling cacheMapListener. Readers use getItem, which hands back a fresh empty item for
 * unknown URIs without storing it. statusListener hears only real status changes. mergeFrom, load
 * and save move whole item sets between maps and files.
 */
package com.mivira.musik80s90s;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, at most size of them, oldest first. The whole map is one file of the
 * app's private files.
 */
class AudioCacheMap {
    interface CacheMapListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With size 0, every new URI passes the size check: on an empty map dropOne finds nothing and
     * the item is still added, and later each new URI evicts the one held, so EMPTY keeps at most
     * one item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    ItemStatusListener.StatusListener statusListener;
    CacheMapListener cacheMapListener;
    private final int size;
    /**
     * Insertion order makes the oldest entry win ties in dropOne.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, CacheMapListener cacheMapListener) {
        this.size = size;
        this.cacheMapListener = cacheMapListener;
    }

    /**
     * The item of fromUri, added when missing. Past size, the item of lowest priority, the oldest
     * first, is dropped and its file deleted.
     */
    private synchronized CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            // Example: with size 3 and three items held, a fourth URI runs dropOne before the put,
            // leaving three.
            if (items.size() >= size)
                dropOne();
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private void dropOne() {
        Map.Entry<String, CacheItem> lowest = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Strict less-than keeps the earliest-inserted entry among equal priorities; with
            // priorities 5, 2, 2 the first 2 is dropped.
            if (lowest == null || entry.getValue().priority < lowest.getValue().priority)
                lowest = entry;
        }
        if (lowest == null)
            return;
        items.remove(lowest.getKey());
        File file = new File(lowest.getValue().path);
        // An empty path means no file was assigned; only an existing file is deleted and reported,
        // with File.delete's result as success.
        if (lowest.getValue().path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (cacheMapListener != null)
                cacheMapListener.onFileDeleted(lowest.getKey(), file.getPath(), success);
        }
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item for an unknown URI is not stored, so changes made to it are lost; state
        // changes go through the setters.
        return item != null ? item : CacheItem.empty();
    }

    void setItemStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // Returning early on an equal status keeps the listener from hearing repeated values.
        if (item.status == status)
            return;
        item.status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
    }

    CacheItem.Status getItemStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    void setItemFlag(String fromUri, boolean flag) {
        item(fromUri).flag = flag;
    }

    /**
     * Progress is set first, so it is already in place when setItemStatus calls the listener.
     */
    void setItemProgress(String fromUri, int timestamp, CacheItem.Status status) {
        item(fromUri).progress = timestamp;
        setItemStatus(fromUri, status);
    }

    void setItemPriority(String fromUri, int priority) {
        item(fromUri).priority = priority;
    }

    void setCachePath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    synchronized boolean isCached(String fromUri) {
        return items.containsKey(fromUri);
    }

    boolean isDownloaded(String fromUri) {
        return getItem(fromUri).flag;
    }

    String getCacheDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "musik80s90s").getPath();
    }

    String getCachePath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The recorded path while the item is downloaded and its file exists, else empty.
     */
    String getCacheFilePath(String fromUri) {
        CacheItem item = getItem(fromUri);
        // All three checks must pass: a flagged item whose file is gone yields empty, as does an
        // unflagged item with an existing file.
        return item.flag && item.path.length() > 0 && new File(item.path).exists() ? item.path : "";
    }

    /**
     * A path in the cache directory named after the URI's last segment that no file and no item
     * has yet.
     */
    synchronized String newDownloadPath(String fromUri) {
        // Example: for a URI ending in track.mp3 the name is track.mp3, then 1_track.mp3,
        // 2_track.mp3 and so on while taken; a null or empty segment falls back to audio.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        File file = new File(getCacheDirectory(), name);
        // hasPath also rejects paths already given to items whose files do not exist yet.
        for (int i = 1; file.exists() || hasPath(file.getPath()); i++)
            file = new File(getCacheDirectory(), i + "_" + name);
        return file.getPath();
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path))
                return true;
        }
        return false;
    }

    /**
     * Takes over the items of other; where both hold a URI, other's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Other's items are copied under its own lock and then inserted under this map's lock, so
        // the two locks are never held at once.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            synchronized (this) {
                // Calling item() first lets a new URI evict by priority when full; the put then
                // replaces the placeholder with other's item.
                item(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the map saved under filename in the app's private files.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map gets the default size and no listener; putAll bypasses item(), so nothing
        // is evicted while loading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Holds the map's lock so no item is added or evicted while items is being serialized.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(items);
        }
    }
}
