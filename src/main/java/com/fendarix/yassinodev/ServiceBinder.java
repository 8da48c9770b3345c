package com.fendarix.yassinodev;

import android.os.Binder;

/**
 * Returned by AudioCacheService.onBind; a bound client reaches the service through it.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
