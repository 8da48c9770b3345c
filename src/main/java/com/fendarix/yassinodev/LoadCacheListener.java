package com.fendarix.yassinodev;

/**
 * Attached by the loader receiver to a map that was just loaded; acts as ServiceCacheListener.
 */
public class LoadCacheListener extends ServiceCacheListener {

    public LoadCacheListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
