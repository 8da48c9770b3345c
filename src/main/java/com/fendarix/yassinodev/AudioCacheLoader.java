package com.fendarix.yassinodev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * IntentService that reads the map from the app's private file FILENAME and broadcasts LOADED with
 * FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
        Intent broadcast = new Intent("com.example.audiocache.AudioCacheLoader.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audiocache.extra.FILENAME", filename);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast.putExtra("com.example.audiocache.extra.AUDIO_CACHE", new AudioCacheMap());
        } else {
            Parcel parcel = Parcel.obtain();
            try {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(openFileInput(filename));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                broadcast.putExtra("com.example.audiocache.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            } catch (IOException | RuntimeException e) {
                // unreadable or not a saved map
                e.printStackTrace();
                broadcast.setAction("com.example.audiocache.AudioCacheLoader.broadcast.ERROR");
            } finally {
                parcel.recycle();
            }
        }
        sendBroadcast(broadcast);
    }
}
