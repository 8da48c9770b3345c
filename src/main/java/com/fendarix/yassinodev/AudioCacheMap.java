/*
 * Keeps one mutable CacheItem per audio URI in a HashMap. Setters create the record on first use,
 * while getters fall back to a fresh default record without storing it. Every state change goes
 * through changeState, which tells the listener only when the state really differs. The map
 * travels to and from the loader and saver as a Parcelable; writeToParcel and CREATOR must keep
 * the same field order, and progress is not parcelled, so a reloaded item starts at progress 0.
 */
package com.fendarix.yassinodev;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Map of audio URIs to their cache records. A setter for a URI the map lacks creates its record.
 * The listener is told of state changes and is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * A shared instance whose setters still add records, so it stays empty only while nothing
     * writes to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the exact URI string, so two spellings of the same address get separate records.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Holds one listener at a time; setListener replaces it, and null turns notification off.
     */
    private CacheListener listener;

    /**
     * Get-or-create used by every setter and by CREATOR, so writing to an unknown URI makes
     * hasItem true for it and includes it in the next save.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The != test is identity on enum constants, so setting the state an item already has neither
     * writes nor notifies; for example, two READY calls in a row give one onStateChanged.
     */
    private void changeState(String uri, CacheItem item, CacheState state) {
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStateChanged(uri, state);
            }
        }
    }

    @Override
    public String getTempPath(String uri) {
        // One name per URI, from a hash of it, keeping the URI's file extension.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return new File(getCacheDirPath(), name).getAbsolutePath();
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        // Overwrites progress with an absolute value, unlike setItemProgressState, which adds to
        // it.
        item(uri).progress = progress;
    }

    @Override
    public void setItemProgressState(String uri, int increment, CacheState state) {
        CacheItem item = item(uri);
        // Progress is cumulative: increments of 10 then 15 leave it at 25, and the state that
        // follows is reported only if it differs.
        item.progress += increment;
        changeState(uri, item, state);
    }

    @Override
    public void setItemStatus(String uri, CacheState status) {
        changeState(uri, item(uri), status);
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        // Looks up without creating a record; a missing URI gets a new default record (empty path,
        // not downloaded, NONE), and writes to that record are lost.
        CacheItem item = items.get(uri);
        return item != null? item: CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // The map is made before the service has a Context, so the app's folder is built by hand.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fendarix.yassinodev/cache").getAbsolutePath();
    }

    @Override
    public boolean isCached(String uri) {
        return getCacheItem(uri).downloaded;
    }

    @Override
    public boolean hasItem(String uri) {
        // Unlike getCacheItem, this tells a URI never written apart from one whose record only
        // holds default values.
        return items.containsKey(uri);
    }

    @Override
    public CacheState getItemState(String uri) {
        return getCacheItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getCacheItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        // A URI without a record has an empty path, so the name is empty too.
        return new File(getFilePath(uri)).getName();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first so CREATOR knows how many four-field records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.downloaded? 1: 0);
            // State is stored by name, so renaming a CacheState constant makes older saved files
            // fail valueOf, which the loader reports as ERROR.
            out.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads fields back in writeToParcel's order; a count of zero or less gives an empty
            // map.
            for (int n = in.readInt(); n > 0; n--) {
                // item() files each record under its key; a repeated key in the data would
                // overwrite the same record.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
