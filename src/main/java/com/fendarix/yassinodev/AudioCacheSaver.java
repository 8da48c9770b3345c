/*
 * Turns the map into raw Parcel bytes and writes them to the named private file, in the form
 * AudioCacheLoader unmarshalls. It then sends one broadcast with FILENAME, whose action tells
 * whether the write succeeded.
 */
package com.fendarix.yassinodev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the AUDIO_CACHE map, in its Parcelable form, to the app's private
 * file FILENAME, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.example.audiocache.extra.AUDIO_CACHE");
        String action = "com.example.audiocache.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            // The parcel is filled before the file is opened, so a failure here leaves the earlier
            // save untouched.
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE truncates any earlier save instead of appending to it.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException switches the action to ERROR; either way the broadcast still
            // carries FILENAME.
            action = "com.example.audiocache.AudioCacheSaver.broadcast.ERROR";
        } finally {
            // Returns the parcel to the pool on every path, including the error path.
            parcel.recycle();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audiocache.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
