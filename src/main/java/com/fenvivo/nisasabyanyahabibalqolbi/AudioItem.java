package com.fenvivo.nisasabyanyahabibalqolbi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an entry of a screen's four track arrays, or of an M3U list. */
public class AudioItem implements Parcelable {
    /** The values of the _track_types arrays. */
    public enum TrackType {
        /** A file under the playlist's folder in the app's assets. */
        ASSET,
        /** A remote audio file. */
        FILE,
        /** A live stream. */
        STREAM,
        /** An M3U playlist, bundled or remote, whose entries are tracks. */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        static TrackType parse(String value) {
            return valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String url, String description, TrackType type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /** Whether the URL may be shared: anything that isn't bundled. */
    public boolean hasUrl() {
        return type != TrackType.ASSET && !TextUtils.isEmpty(url);
    }

    /** The same track: the same URL and title. */
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
