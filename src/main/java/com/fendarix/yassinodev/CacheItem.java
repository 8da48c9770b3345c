package com.fendarix.yassinodev;

/**
 * The record of one URI in the cache map.
 */
public class CacheItem {
    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /** The record of a URI the map lacks. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
