/*
 * Maps each uri to a CacheItem holding its file name, position, cached flag and state. Setters
 * create an item for an unknown uri through entry, while getters fall back to CacheItem.empty()
 * and add nothing. Only setState notifies the listener. The same fields are written in the same
 * order by toJson and fromJson for files, and by writeToParcel and CREATOR for intents.
 */
package com.tordenor.kitkatsukhmansong;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache store: one CacheItem per uri. The files live in the "audio_cache" folder of the
 * app's external files directory. Every change of an item's state is reported to the listener.
 * The map travels to AudioCacheSaver and back from AudioCacheLoader as a Parcelable; the listener
 * does not travel with it. Cache files hold the entries as JSON.
 */
public class AudioCacheMap implements AsyncLoader, Parcelable {

    /**
     * A shared instance that starts with no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so JSON and parcels list the items in the order their uris were
     * first set, and reading them back rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Neither the parcel nor the JSON carries this, so a map that was read back has no listener
     * until setListener is called.
     */
    private CacheStoreListener listener;

    public AudioCacheMap() {
    }

    /** The item of the uri, created when the map has none yet. */
    private CacheItem entry(String fromUri) {
        // Only this method adds items; it is called by every setter and by both readers.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheStoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String fromUri, int position) {
        // Creates the item if needed but tells the listener nothing.
        entry(fromUri).position = position;
    }

    @Override
    public void setState(String fromUri, CacheItem.CacheState state) {
        CacheItem item = entry(fromUri);
        // The listener hears only real changes: setting the state an item already has is silent,
        // as is the first setState of an item whose new state equals the item's default.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    }

    @Override
    public void setFilename(String fromUri, String filename) {
        entry(fromUri).filename = filename;
    }

    @Override
    public void setCached(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    @Override
    public void setPositionAndState(String fromUri, int position, CacheItem.CacheState state) {
        // The position is stored first, so a listener that reads the item from onStatusChanged
        // already sees the new position.
        setPosition(fromUri, position);
        setState(fromUri, state);
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri gets the shared empty item and stays absent, so contains keeps returning
        // false for it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    /** The cache directory plus the item's file name; "" when the uri has no file name. */
    @Override
    public String getPath(String fromUri) {
        String filename = getFilename(fromUri);
        // Example: file name "ab12_song.mp3" gives "<external files
        // dir>/audio_cache/ab12_song.mp3"; an empty file name gives "" and never touches the
        // directory.
        return filename.length() > 0 ? new File(getCacheDirectory(), filename).getPath() : "";
    }

    @Override
    public String getFilename(String fromUri) {
        return getItem(fromUri).filename;
    }

    /**
     * A file name for the uri: the hash of the whole uri, so that equal names from other places
     * don't collide, then its last path segment with only file-name-safe characters.
     */
    @Override
    public String makeFilename(String fromUri) {
        // A uri with no path segments gives null, which becomes "", leaving just the hash and "_".
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // toHexString writes a negative hashCode as its eight-digit two's-complement form, so no
        // minus sign appears. Example: ".../song one.mp3" becomes "<hex>_song_one.mp3", because
        // the space is replaced.
        return Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The entries as JSON, the form of a saved cache file. */
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            array.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("filename", item.filename)
                    .put("position", item.position)
                    .put("cached", item.cached)
                    .put("state", item.state.name()));
        }
        // Shape: {"items":[{"uri":...,"filename":...,"position":...,"cached":...,"state":...},
        // ...]}.
        return new JSONObject().put("items", array).toString();
    }

    /** A map of the entries that toJson wrote. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A missing "items" key, or any missing field below, throws JSONException, so a partial
        // file never yields a partial map.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // When a uri appears twice, both rows go into one item and the later row's values win.
            CacheItem item = map.entry(object.getString("uri"));
            item.filename = object.getString("filename");
            item.position = object.getInt("position");
            item.cached = object.getBoolean("cached");
            // An unknown state name throws IllegalArgumentException, which AudioCacheLoader also
            // treats as an error.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: the count, then five values per item; createFromParcel must read them in exactly
        // this order.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.uri);
            dest.writeString(item.filename);
            dest.writeInt(item.position);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // The count read first drives the loop; a count of zero or less gives an empty map.
            for (int i = source.readInt(); i > 0; i--) {
                CacheItem item = map.entry(source.readString());
                item.filename = source.readString();
                item.position = source.readInt();
                item.cached = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
