/*
 * Handles the cache saver's replies for AudioCacheService. A reply naming the file being saved is
 * passed on as a saved, cancelled or error broadcast, and the saving state is cleared. Any file
 * that requestLoad queued is then loaded, so a file switch goes save first, then load, whatever
 * the save's outcome.
 */
package com.fendarix.yassinodev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.example.audiocache.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            // Only the save in flight counts. savingFile goes back to empty here, which lets
            // saveCache start another save under the same name.
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFile = "";
                // Load queued filename, if needed:
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        } else if ("com.example.audiocache.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                // Load queued filename, if needed:
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        } else if ("com.example.audiocache.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                // broadcastError sends an empty FILE and no message, so clients cannot tell a
                // failed save from a failed load by this broadcast alone.
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                // Load queued filename, if needed:
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        }
    }
}
