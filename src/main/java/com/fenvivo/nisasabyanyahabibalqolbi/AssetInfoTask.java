/*
 * Reads a bundled asset's tags and hands the resulting TrackInfo to the listener in onPostExecute.
 * It uses only the first descriptor given, and reports null if the retriever throws.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset. */
public class AssetInfoTask extends InfoTaskBase<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the start offset and length
            // bound the read to this asset.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                    descriptors[0].getLength());
            return StreamInfoTask.tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            StreamInfoTask.release(retriever);
            try {
                descriptors[0].close();
            } catch (java.io.IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
