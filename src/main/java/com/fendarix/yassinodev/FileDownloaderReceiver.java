/*
 * Turns the download service's progress broadcasts into changes on AudioCacheService's map and
 * into the service's own client broadcasts. A reply is applied only if its FROM_URI is non-empty
 * and is already an entry of the current map. Replies for entries the map no longer holds, for
 * example after a load replaced it, are dropped.
 */
package com.fendarix.yassinodev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.example.audiocache.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String what = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
            // DOWNLOADING sets the status and re-broadcasts with the target path; the downloaded
            // flag is left alone until DOWNLOADED arrives.
            if (what != null && what.length() > 0 && service.cache.hasItem(what)) {
                String path = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");
                service.cache.setItemStatus(what, CacheState.DOWNLOADING);
                service.broadcastDownloading(what, path);
            }
        }
        if ("com.example.audiocache.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String what = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
            if (what != null && what.length() > 0 && service.cache.hasItem(what)) {
                String path = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");
                // Both map updates come before broadcastDownloaded, so a client that reads the
                // cache when it gets the broadcast sees the item as downloaded.
                service.cache.setItemDownloaded(what, true);
                service.cache.setItemStatus(what, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
                service.broadcastDownloaded(what, path, autoplay);
            }
        } else if ("com.example.audiocache.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String what = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
            if (what != null && what.length() > 0 && service.cache.hasItem(what)) {
                // A cancelled download changes only the status; no client broadcast is sent.
                service.cache.setItemStatus(what, CacheState.CANCELLED);
            }
        } else if ("com.example.audiocache.FileDownloader.broadcast.ERROR".equals(action)) {
            String what = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
            if (what != null && what.length() > 0 && service.cache.hasItem(what)) {
                service.cache.setItemStatus(what, CacheState.ERROR);
                String message = intent.getStringExtra("com.example.audiocache.extra.ERROR_MESSAGE");
                // A non-empty message is sent in ERROR_MESSAGE through broadcastFileError; FILE
                // is empty either way. Neither broadcast carries the URI.
                if (message != null && message.length() > 0) {
                    service.broadcastFileError(message);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
