/*
 * Runs the lookup as a background task: doInBackground fetches and parses the page, and
 * onPostExecute hands the outcome to the callback. The url and errorCode fields carry the request
 * and the failure from the background step to onPostExecute. Every run gives exactly one call,
 * either onSuccess or onError.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The live-stream lookup: reads the status page (7.html) of the stream's Shoutcast server, which
 * holds "current listeners, stream status, peak, max, unique listeners, bitrate, song title".
 * A page that isn't one gives onError(url, -1); an HTTP error gives onError(url, -3); no answer
 * at all gives onError(url, -2), each with the stream's URL.
 */
public class CallbackHolder extends InfoTaskBase<String, TrackMetadata> {
    public interface Callback {
        void onSuccess(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    private int errorCode;

    public CallbackHolder(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Shoutcast serves its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            // For an error status the error body is read and closed, but then discarded.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    // Reading stops at end of stream, which read reports as -1.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        page.write(buffer, 0, n);
                    }
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                connection.disconnect();
            }
            String text = new String(page.toByteArray(), StandardCharsets.UTF_8);
            if (status >= 400) {
                errorCode = -3;
                return null;
            }
            // Tags are stripped, and the limit of 7 keeps commas in the song title inside the last
            // field: "5,1,9,100,4,128,A, B" gives fields 0 to 5 as numbers and "A, B" as the
            // title. Fewer fields or a non-number throw a RuntimeException.
            String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (IOException e) {
            errorCode = -2;
        } catch (RuntimeException e) {
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            callback.onSuccess(metadata);
        } else {
            // Each path that returns null has set errorCode first, so the callback gets -1, -2 or
            // -3.
            callback.onError(url, errorCode);
        }
    }
}
