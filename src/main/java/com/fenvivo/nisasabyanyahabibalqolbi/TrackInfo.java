package com.fenvivo.nisasabyanyahabibalqolbi;

/** The tags of an audio file; empty strings where it has none. */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
