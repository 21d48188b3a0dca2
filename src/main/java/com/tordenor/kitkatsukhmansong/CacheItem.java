/*
 * A plain holder whose fields callers read and change directly; empty() gives an entry with an
 * empty uri where no item exists.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * One entry of the audio cache: the remote uri, the name of its file in the cache directory, the
 * playback position, whether the file has been downloaded completely, and the item's state.
 */
public class CacheItem {

    /**
     * The states of a cache item. The names travel in STATUS_CHANGE broadcasts and in saved cache
     * files, so they must stay exactly these.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String uri;
    /**
     * Empty rather than null until a file name is assigned.
     */
    public String filename = "";
    public int position;
    public boolean cached;
    /**
     * Every new entry starts at NONE.
     */
    public CacheState state = CacheState.NONE;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /** An entry for no uri: no file, not cached, state NONE. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
