/*
 * Declares a store of cache items keyed by source uri: setters for position, CacheItem.CacheState,
 * filename and cached flag, lookups that return the item or one of its fields, a cache directory
 * and a listener.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * The per-uri store of the audio cache: AudioCacheMap keeps the entries, and AudioCacheService
 * hands the same calls on to the map it holds.
 */
public interface AsyncLoader {
    String getCacheDirectory();

    void setListener(CacheStoreListener listener);

    void setPosition(String fromUri, int position);

    void setState(String fromUri, CacheItem.CacheState state);

    void setFilename(String fromUri, String filename);

    void setCached(String fromUri, boolean cached);

    void setPositionAndState(String fromUri, int position, CacheItem.CacheState state);

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getState(String fromUri);

    String getPath(String fromUri);

    String getFilename(String fromUri);

    String makeFilename(String fromUri);
}
