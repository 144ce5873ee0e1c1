/*
 * Reads the app-private file named in the FILENAME extra, rebuilds an AudioCacheMap from its
 * marshalled parcel bytes and broadcasts it with the same file name. A missing file gives an empty
 * cache under the LOADED action. Any other read or parse failure switches the action to ERROR and
 * sends the empty cache, since the cache is only replaced once parsing succeeds.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads an audio cache from a file of the app's own storage; a file not written yet is an empty cache. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME");
        Intent result = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FILENAME", fileName);
        AudioCacheMap cache = new AudioCacheMap();
        try (FileInputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                // unmarshall leaves the position at the end of the data, so it is reset to 0
                // before CREATOR reads the map back.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the cache starts empty.
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction("com.fenvivo.nisasabyanyahabibalqolbi.AudioCacheLoader.broadcast.ERROR");
        }
        // A cache is attached whether the read worked or not, so receivers always find the
        // AUDIO_CACHE extra.
        sendBroadcast(result.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUDIO_CACHE", cache));
    }
}
