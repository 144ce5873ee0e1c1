package com.fenvivo.nisasabyanyahabibalqolbi;

/** Takes what a file lookup found, on the main thread. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
