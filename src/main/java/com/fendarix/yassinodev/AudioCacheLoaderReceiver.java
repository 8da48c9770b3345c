/*
 * Handles the cache loader's replies for AudioCacheService. When a reply names the file the
 * service is loading, it installs the loaded map as the live cache, or reports the cancel or
 * error, and then clears the service's loading state. Replies that name any other file are
 * ignored, so a stale result cannot overwrite the cache.
 */
package com.fendarix.yassinodev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.example.audiocache.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            // Matching against loadingFile drops replies for loads the service is not waiting on,
            // because loadingFile goes back to empty once a reply is handled.
            if (filename != null && filename.equals(service.loadingFile)) {
                service.cacheFileName = filename;
                // The whole cache is replaced by the map carried in the reply, and the previous
                // map is dropped along with its listener.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.example.audiocache.extra.AUDIO_CACHE");
                if (filename.equals(service.queuedFile)) {
                    service.queuedFile = "";
                }
                // The new map gets a LoadCacheListener built on this receiver, not the
                // ServiceCacheListener that onCreate attached to the first map.
                service.cache.setListener(new LoadCacheListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.example.audiocache.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.example.audiocache.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
