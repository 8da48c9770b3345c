package com.fendarix.yassinodev;

/**
 * Told by a CacheStore when the state of an item changes.
 */
public interface CacheListener {
    void onStateChanged(String uri, CacheState state);
}
