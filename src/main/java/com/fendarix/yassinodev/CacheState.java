package com.fendarix.yassinodev;

/**
 * State of one cached URI. It travels in STATUS_CHANGE broadcasts as name().
 */
public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
