package com.fenvivo.nisasabyanyahabibalqolbi;

/** What a live stream's server tells of it: its status page's figures and the song now playing. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Not 0 when the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for "nothing known"; compared by reference. */
    public static TrackMetadata emptyInfo() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
