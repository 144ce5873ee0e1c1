/*
 * Each request runs on the IntentService worker thread. The AudioItem, asset folder and type
 * extras decide the source, the shared directory and the flags of a new MediaStore entry. Since
 * Android Q the entry is inserted with a relative path and written through the content resolver;
 * before that, a file in the public directory is written directly and its path is recorded. Only
 * after the bytes are copied is the entry made the default for the type. Any IOException or
 * RuntimeException on the way ends in an ERROR broadcast with its message.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone (1), notification (2) or alarm (4) sound: copies it to
 * shared storage, adds it to the MediaStore and hands it to RingtoneManager. Ends in RINGTONE_SET,
 * or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.fenvivo.nisasabyanyahabibalqolbi.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is the ringtone; a value other than alarm or notification
        // still lands in the Ringtones directory.
        int type = intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // A missing item takes this path too, with the same message.
            if (item == null || item.type.isLive()) {
                throw new IOException("A live stream can't be set as a sound");
            }
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new IOException("No external storage");
            }
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last segment of the track's URL or asset path, e.g.
            // "sounds/bell.mp3" gives "bell.mp3". Its extension picks the MIME type, with
            // audio/mpeg as the fallback.
            String name = Uri.parse(item.url).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For types 1, 2 or 4 exactly one flag is true; any other type sets none.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file, and it is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri == null ? null : getContentResolver().openOutputStream(uri);
            } else {
                File shared = Environment.getExternalStoragePublicDirectory(directory);
                // Before Q the entry is inserted before the file exists, so a refused insert
                // leaves no file.
                shared.mkdirs();
                File file = new File(shared, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = uri == null ? null : new FileOutputStream(file);
            }
            if (uri == null || out == null) {
                throw new IOException("The media store refused " + name);
            }
            // Assets are read under the folder when one is given, and other items are opened as
            // URLs; both streams are closed on leaving.
            try (OutputStream target = out; InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url)
                    : new URL(item.url).openStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    target.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                // A failed copy leaves no empty sound behind: the entry made for it goes.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            // A SecurityException here is a RuntimeException too, so it ends as ERROR while the
            // copied entry stays.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(P + "SetRingtoneService.RINGTONE_SET")
                    .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type));
        } catch (IOException | RuntimeException e) {
            // The message goes under the same extra name that FileDownloader uses for its errors.
            sendBroadcast(new Intent(P + "SetRingtoneService.ERROR").putExtra(P + "extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
