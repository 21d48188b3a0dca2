/*
 * Callback receiving a uri and the new state of its item.
 */
package com.tordenor.kitkatsukhmansong;

/** Told of every state change of a cache item. */
public interface CacheStoreListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
