package com.fendarix.yassinodev;

/**
 * Attached to the map by AudioCacheService.onCreate: broadcasts each state change and hands it on
 * to the listener a bound client set on the service.
 */
public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStateChanged(String uri, CacheState state) {
        service.broadcastStatusChange(uri, state);
        if (service.listener != null) {
            service.listener.onStateChanged(uri, state);
        }
    }
}
