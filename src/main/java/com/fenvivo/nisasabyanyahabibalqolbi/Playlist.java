/*
 * Keeps tracks in a private list with currentIndex, where -1 means no current track; previous,
 * advance and shuffle move that index according to repeatMode, and getItem and getUrl give null
 * for an index out of range. PlaylistExpander gathers tracks from parallel string arrays and M3U
 * lists into its own list, and build copies them with the metadata into a new Playlist, shuffling
 * it when SHUFFLE is set. PlaylistLoader's load reads a file into a JSONObject, readPlaylist turns
 * that into a Playlist, and save writes id, title and tracks back. Asset lists are opened through
 * the static appContext, which only isExpandable and PlaylistExpander(Context) set, so one of them
 * must run first.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes and the asset folder
 * (the part of the id before its '/'). Built by PlaylistExpander, kept in a file by PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a person's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Reads bundled M3U lists for expanders, which are made without a context. */
    private static Context appContext;
    /**
     * Shared by every shuffle in the process; reset swaps in a fresh, unseeded one.
     */
    private static Random random = new Random();

    public String id;
    public String title;
    /**
     * Set by build and readPlaylist from the id: "rock/best" gives "rock", and an id without '/'
     * gives null.
     */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** A copy of the playing service's state, for the list to show. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata that the managers carry over from a playlist to its expansion.
    public String creator, info, annotation, image, author, description, category, location,
            language, version, history, baseUrl, album, artist, year, basePath, genre, artwork;
    /**
     * Like the modes and the string metadata, these only pass through build; PlaylistLoader
     * neither writes nor reads them, so a read playlist has them at their defaults.
     */
    public long timestamp, newestLastModified, savedTime, lastModified;
    public boolean debug;
    public String[] trackTypes;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Stays -1 when no track is current; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /** Whether any of the tracks is a playlist to expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Stores the application context, not the caller's, for the asset reads in readM3u.
        appContext = context.getApplicationContext();
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            // TrackType.parse decides the type, and the first playlist entry ends the scan.
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Starts the shuffle order afresh. */
    public static void reset() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // E.g. 5 on a three-track list gives -1, not the last track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public void previous() {
        // At index 0, or with no track current, the index wraps to the last track under ALL_TRACKS
        // and otherwise goes to the first. With three tracks at index 0 this gives 2 or 0; an
        // empty list keeps -1.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /** Moves to the next track; past the last one the index is -1 unless all tracks repeat. */
    public void advance(AdvanceReason reason) {
        // A track ending under ONE_TRACK keeps the index, so the same track plays again; a MANUAL
        // advance still moves on, and with no current track the move starts at 0.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        currentIndex++;
        // E.g. three tracks at index 2: the index reaches 3 and becomes 0 under ALL_TRACKS, else
        // -1. An empty list always ends at -1.
        if (currentIndex >= items.size()) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty() ? 0 : -1;
        }
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that AudioItem.matches accepts; indexOfUrl below compares
            // only url, with two nulls counting as equal.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        // The current track is found again by List.indexOf, which goes by AudioItem.equals; with
        // no track current the index stays -1.
        currentIndex = current == null ? -1 : items.indexOf(current);
    }

    /** The same playlist: the same id and the same tracks, in any order. */
    public boolean isSameAs(Playlist other) {
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        // Each track of this list must match some track in the other; order is ignored.
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /** The very playlist shown: the same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean isSameContent(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Tracks are compared pairwise by position with AudioItem.matches.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: in a screen from its four track arrays (PlaylistExpander(Context) and
     * withResources), in a manager by expanding the entries of type playlist into their tracks.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED }

        public String playlistId;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String creator, info, annotation, image, author, description, category, location,
                language, version, history, baseUrl, album, artist, year, basePath, genre, artwork;
        public long timestamp, newestLastModified, savedTime, lastModified;
        public boolean debug;
        public String[] trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so that other threads polling isPending or isRunning see the change. After a
         * cancel the state still ends as DONE, and build gives the tracks gathered so far.
         */
        private volatile State state = State.PENDING;
        /**
         * Checked before each array entry and each M3U line, so cancel stops the expansion at the
         * next one.
         */
        private volatile boolean cancelled;

        /**
         * Sets only the shared context; playlistId stays null, so asset lists are opened by their
         * bare name.
         */
        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Leaves appContext alone: expanding an asset list needs it set earlier, or the open
         * throws and the run ends FAILED.
         */
        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            // The four arrays are read by the same index, so each needs at least as many entries
            // as the files array; a shorter one throws inside expand and the run ends FAILED.
            return expand(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /** Adds the tracks of the four arrays; an entry of type playlist adds the tracks it lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The tracks of the list take the entry's description; the entry's title
                        // is not used.
                        readM3u(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
                state = State.DONE;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
            return this;
        }

        private void readM3u(String location, String description) throws IOException {
            // A location containing "://" is fetched as a URL; anything else is an asset under the
            // id's folder, so id "rock/best" with "list.m3u" opens "rock/list.m3u".
            boolean remote = location.contains("://");
            String folder = folderOf(playlistId);
            InputStream in = remote ? new URL(location).openStream()
                    : appContext.getAssets().open(TextUtils.isEmpty(folder) ? location : folder + "/" + location);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                String entryTitle = null;
                String entryArtist = null;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // E.g. "#EXTINF:215,A - B" gives artist "A" and title "B", and text without "
                    // - " is all title. A line without a comma keeps the whole line, tag included,
                    // as its title.
                    if (line.startsWith("#EXTINF:")) {
                        // #EXTINF:<seconds>,<artist> - <title>
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                        int dash = entryTitle.indexOf(" - ");
                        entryArtist = dash > 0 ? entryTitle.substring(0, dash) : null;
                        entryTitle = dash > 0 ? entryTitle.substring(dash + 3) : entryTitle;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Entries of a remote list are resolved against the list's URL, so a bare
                        // name lands in the list's directory, and they become FILE tracks; a local
                        // list's entries are ASSET paths unless they hold "://".
                        boolean url = line.contains("://") || remote;
                        AudioItem item = new AudioItem(entryTitle != null ? entryTitle : line,
                                remote ? new URL(new URL(location), line).toString() : line, description,
                                url ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET);
                        item.artist = entryArtist;
                        items.add(item);
                        // EXTINF data applies to the next entry only; an entry without it is
                        // titled by its own text.
                        entryTitle = null;
                        entryArtist = null;
                    }
                }
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The playlist, or null when the expansion failed. */
        public Playlist build() {
            // Only FAILED yields null, and an expander that never ran gives an empty playlist.
            // Each call builds a new Playlist with current index -1, shuffled when SHUFFLE is set.
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = folderOf(playlistId);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.location = location;
            playlist.language = language;
            playlist.version = version;
            playlist.history = history;
            playlist.baseUrl = baseUrl;
            playlist.album = album;
            playlist.artist = artist;
            playlist.year = year;
            playlist.basePath = basePath;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.timestamp = timestamp;
            playlist.newestLastModified = newestLastModified;
            playlist.savedTime = savedTime;
            playlist.lastModified = lastModified;
            playlist.debug = debug;
            playlist.trackTypes = trackTypes;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    private static String folderOf(String id) {
        // Takes the text before the first '/', so "a/b/c" gives "a". A null id or one without '/'
        // gives null, and a leading '/' gives an empty folder that readM3u treats as none.
        return id == null || id.indexOf('/') < 0 ? null : id.substring(0, id.indexOf('/'));
    }

    /** Reads and writes a playlist as JSON in a file of the app's own storage. */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Public and volatile, so another thread may set CANCELLED; load checks for it before,
         * during and after reading.
         */
        public volatile State state = State.PENDING;
        /** When the file was last written, in milliseconds. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Null until load parses a file, so readPlaylist needs a load that reached DONE.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            // save reads this playlist, so it needs this constructor.
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        /** Reads the file; FileNotFoundException when there is none, an error state when it isn't a playlist. */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts returns without opening the file.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    // Lines are rejoined with '\n', which the JSON parser ignores.
                    text.append(line).append('\n');
                }
            }
            // A cancel during reading leaves json and timestamp untouched.
            if (isCancelled()) {
                return;
            }
            // File.lastModified gives 0 when the time can't be read.
            timestamp = context.getFileStreamPath(fileName).lastModified();
            try {
                // Text that isn't a JSON object sets ERROR without throwing.
                json = new JSONObject(text.toString());
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist read = new Playlist();
                // Missing keys read as null, which is how the fields that save leaves out come
                // back.
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.folder = folderOf(read.id);
                // A missing "items" array, or a type that isn't a TrackType name, throws and is
                // rethrown as IOException. The result has current index -1 and the default modes.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    read.items.add(item);
                }
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is null, so null fields are left out of the
                    // file.
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // Only id, title and tracks are written; the type goes in by name so that
                // readPlaylist's valueOf gets it back.
                out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("items", tracks).toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
        }
    }
}
