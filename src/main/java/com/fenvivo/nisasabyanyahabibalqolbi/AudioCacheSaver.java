/*
 * Marshals the AudioCacheMap from the AUDIO_CACHE extra into the app-private file named by the
 * FILENAME extra, replacing whatever it held. It then broadcasts SAVED or ERROR with that file
 * name. A missing cache and an IOException both end in ERROR, and AudioCacheLoader reads the same
 * bytes back.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the audio cache it is given to a file of the app's own storage. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (cache != null) {
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The parcel is recycled whether or not the write succeeded.
                parcel.recycle();
            }
        }
        // The result string becomes the action's suffix, giving broadcast.SAVED or
        // broadcast.ERROR.
        sendBroadcast(new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME", fileName));
    }
}
