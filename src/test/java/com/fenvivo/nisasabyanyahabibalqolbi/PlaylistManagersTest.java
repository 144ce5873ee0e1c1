/*
 * Runs each audio screen's playlist manager as an IntentService and checks the broadcasts it sends
 * for expand, save, load and cancel requests. Every test sends work through run(), which builds a
 * fresh service per intent and returns only the broadcasts sent during that call. The expand()
 * helper seeds a manager's current playlist with a bare playlist id and then builds an EXPAND
 * intent from that screen's string-array resources. The load() helper builds a LOAD intent for a
 * file name and a maximum age. Managers are found by name and reached by reflection, so one loop
 * covers every screen.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Prefix shared by the manager class names, the action and broadcast strings, and the extra
     * keys.
     */
    static final String P = "com.fenvivo.nisasabyanyahabibalqolbi.";
    /**
     * Each entry must name both an Audio<entry>_PlaylistManager class and Audio<entry>_track_*
     * arrays, or Class.forName throws or array() yields 0.
     */
    static final String[] SCREENS = {"268453", "268456", "268458", "268460", "268461", "268462", "268463",
        "268464", "268465", "320260", "320316", "320325", "320329", "320334", "326382"};
    /**
     * The same application collects every broadcast of a test, so the helpers count from a
     * starting size instead of from zero.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylistUnderItsOwnNames() throws Exception {
        for (String screen : SCREENS) {
            Class<?> manager = Class.forName(P + "Audio" + screen + "_PlaylistManager");
            // One expand and one load in a row: with SAVE_AFTER_EXPANDING set, the expand writes
            // the file that the load then reads within its one-day (86400000 ms) limit.
            List<Intent> sent = run(manager, expand(screen), load(screen, "Audio" + screen + "_playlist.json", 86400000L));
            String broadcast = P + "Audio" + screen + ".PlaylistManager.broadcast.";
            // The order is fixed: EXPANDED and SAVED come from the expand intent, and LOADED comes
            // from the load intent run after it.
            assertEquals(screen, broadcast + "PLAYLIST_EXPANDED", sent.get(0).getAction());
            assertEquals(screen, broadcast + "PLAYLIST_SAVED", sent.get(1).getAction());
            assertEquals(screen, broadcast + "PLAYLIST_LOADED", sent.get(2).getAction());
            // Reads back what the load left as the manager's current playlist, through its static
            // getter.
            Playlist loaded = current(manager);
            assertEquals(screen, 4, loaded.size());
            // Matches the folder part of the id that expand() gave, so the id is expected to
            // survive the save and the load.
            assertEquals("Audio" + screen, loaded.folder);
            assertEquals("track3.wav", loaded.getUrl(2));
            assertEquals("Tone 4", loaded.getItem(3).title);
            assertEquals("Placeholder", loaded.getItem(3).artist);
            assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(3).type);
        }
    }

    @Test
    public void loadTellsFreshStaleMissingUnnamedAndCancelled() throws Exception {
        Class<?> manager = Audio268460_PlaylistManager.class;
        // Only writes Audio268460_playlist.json, so the loads below have a file to age.
        run(manager, expand("268460"));
        String broadcast = P + "Audio268460.PlaylistManager.broadcast.";
        File saved = app.getFileStreamPath("Audio268460_playlist.json");
        // Two days old, so a one-day limit turns it away and a three-day limit lets it through.
        saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // Four loads in one run: stale, fresh, missing file, empty file name, in that order of the
        // assertions.
        List<Intent> sent = run(manager, load("268460", "Audio268460_playlist.json", 86400000L),
                load("268460", "Audio268460_playlist.json", 3 * 86400000L),
                load("268460", "missing.json", 0), load("268460", "", 0));
        assertEquals(broadcast + "PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        // The status extra tells why, while the action only says the playlist was not loaded.
        assertEquals("STALE", sent.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertEquals(broadcast + "PLAYLIST_LOADED", sent.get(1).getAction());
        // Only the status is checked for the missing file, so any action carrying NOT_FOUND
        // passes.
        assertEquals("NOT_FOUND", sent.get(2).getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // An empty file name is reported as an ERROR broadcast, not as NOT_LOADED.
        assertEquals(broadcast + "ERROR", sent.get(3).getAction());
        assertEquals("ERROR_LOADING", sent.get(3).getStringExtra(P + "PlaylistManager.extra.STATUS"));

        // Created without an intent so the test can drive onStartCommand and onHandleIntent on one
        // instance by hand.
        Audio268460_PlaylistManager cancelled = (Audio268460_PlaylistManager) controller(manager, null).create().get();
        // The CANCEL action must reach the manager through onStartCommand before the expand is
        // handled, so the later handling sees it.
        cancelled.onStartCommand(new Intent(P + "Audio268460.PlaylistManager.action.CANCEL", null, app, manager), 0, 1);
        // Counted here so the one error broadcast is found right after the cancel.
        int before = shadowOf(app).getBroadcastIntents().size();
        cancelled.onHandleIntent(expand("268460"));
        Intent error = shadowOf(app).getBroadcastIntents().get(before);
        assertEquals(broadcast + "ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void eachManagerTellsACancelledExpandOnceAndAnUnreadableFileAsALoadError() throws Exception {
        try (java.io.FileOutputStream out = app.openFileOutput("unreadable.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        for (String screen : SCREENS) {
            Class<?> manager = Class.forName(P + "Audio" + screen + "_PlaylistManager");
            // Typed as IntentService, so onHandleIntent is reached through reflection below.
            IntentService cancelled = controller(manager, null).create().get();
            cancelled.onStartCommand(new Intent(P + "Audio" + screen + ".PlaylistManager.action.CANCEL", null, app, manager), 0, 1);
            int before = shadowOf(app).getBroadcastIntents().size();
            // getDeclaredMethod only finds methods the class itself declares, so each manager must
            // override onHandleIntent or this throws.
            Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(cancelled, expand(screen));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Exactly one broadcast: a cancelled expand sends its error and nothing after it.
            assertEquals(screen, 1, sent.size() - before);
            assertEquals(screen, "CANCELLED_EXPANDING", sent.get(before).getStringExtra(P + "PlaylistManager.extra.STATUS"));

            // The file was written above with text that is not a playlist, so each manager is
            // expected to report ERROR_LOADING in a NOT_LOADED broadcast. The zero age keeps the
            // freshness limit out of the result.
            Intent notLoaded = run(manager, load(screen, "unreadable.json", 0)).get(0);
            assertEquals(screen, P + "Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals(screen, "ERROR_LOADING", notLoaded.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        }
    }

    /** The manager of 268460, whose track arrays (ids 1 to 4) hold a list that the test serves. */
    public static class ServedManager extends Audio268460_PlaylistManager {
        /**
         * Static because Robolectric constructs the service, so the test cannot reach an instance
         * before it runs.
         */
        static String[] files;

        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // The ids match the extras the test puts in its EXPAND intent: 1 files, 2
                    // titles, 3 descriptions, and any other id the track types.
                    return id == 1 ? files : id == 2 ? new String[] {"A", "Remote"}
                            : id == 3 ? new String[] {"", "served"} : new String[] {"asset", "playlist"};
                }
            };
        }
    }

    @Test
    public void expandsAnM3uServedOverHttpAndFailsOnOneThatIsMissing() throws Exception {
        // The served list has a titled relative entry, a blank line and a bare absolute URL,
        // covering both entry forms and a skipped line.
        try (TestServer server = new TestServer().serve("/list.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:3,Band - Song\nsong.mp3\n\nhttp://127.0.0.1/other.mp3\n".getBytes(StandardCharsets.UTF_8))) {
            Intent expand = new Intent(P + "Audio268460.PlaylistManager.action.EXPAND", null, app, ServedManager.class)
                    .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", 1)
                    .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", 2)
                    .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 3)
                    .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 4);
            // Seeds the manager's current playlist before the expand, as expand() does for the
            // other tests.
            Audio268460_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio1/list", "List").build());
            // Two files: a plain asset and the served list, which the expand opens into its own
            // entries.
            ServedManager.files = new String[] {"a.wav", server.url("/list.m3u")};
            assertEquals(P + "Audio268460.PlaylistManager.broadcast.PLAYLIST_EXPANDED", run(ServedManager.class, expand).get(0).getAction());
            Playlist playlist = Audio268460_PlaylistManager.getCurrentPlaylist();
            // The count is 3: a.wav plus the two entries of the list, with the blank line dropped.
            assertEquals(3, playlist.size());
            // The relative song.mp3 is resolved against the list's own URL.
            assertEquals(server.url("/song.mp3"), playlist.getUrl(1));
            // The #EXTINF text "Band - Song" is split at " - " into artist Band and title Song.
            assertEquals("Song", playlist.getItem(1).title);
            assertEquals("Band", playlist.getItem(1).artist);
            // An entry with no #EXTINF line takes its URL as its title and is typed FILE.
            assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).type);
            assertEquals("http://127.0.0.1/other.mp3", playlist.getItem(2).title);

            // A path the server was not given, so the fetch fails and the expand reports
            // ERROR_EXPANDING.
            ServedManager.files = new String[] {"a.wav", server.url("/gone.m3u")};
            Intent error = run(ServedManager.class, expand).get(0);
            assertEquals("ERROR_EXPANDING", error.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        }
    }

    private Intent expand(String screen) throws Exception {
        Class<?> manager = Class.forName(P + "Audio" + screen + "_PlaylistManager");
        // The playlist id begins with the screen's folder name, which the first test reads back as
        // loaded.folder.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = "Audio" + screen + "/playlist_751157_495624_" + screen;
        // Every static void method of the manager that takes one Playlist gets a freshly built
        // playlist, so the manager starts from an empty list with this id.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                    && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Playlist.class) {
                method.setAccessible(true);
                method.invoke(null, builder.build());
            }
        }
        String extra = P + "PlaylistManager.extra.";
        // The resource ids come from the screen's own arrays, and the same file name is used by
        // load() in the tests.
        return new Intent(P + "Audio" + screen + ".PlaylistManager.action.EXPAND", null, app, manager)
                .putExtra(extra + "FILES_RES_ID", array(screen, "files"))
                .putExtra(extra + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", array(screen, "types"))
                .putExtra(extra + "FILENAME", "Audio" + screen + "_playlist.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(String screen, String fileName, long maxAge) throws Exception {
        return new Intent(P + "Audio" + screen + ".PlaylistManager.action.LOAD", null, app,
                Class.forName(P + "Audio" + screen + "_PlaylistManager"))
                .putExtra(P + "PlaylistManager.extra.FILENAME", fileName)
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private int array(String screen, String kind) {
        // getIdentifier returns 0 when the array does not exist, so a screen without its arrays
        // sends a zero id.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private static IntentServiceController<IntentService> controller(Class<?> manager, Intent intent) {
        // The unchecked cast holds because each manager class passed in extends IntentService.
        return Robolectric.buildIntentService((Class<IntentService>) manager, intent);
    }

    /** Hands each intent to the manager, as the host does, and returns the broadcasts it sent. */
    private List<Intent> run(Class<?> manager, Intent... intents) {
        // Broadcasts already sent in this test are left out of the result.
        int before = shadowOf(app).getBroadcastIntents().size();
        for (Intent intent : intents) {
            // A fresh service for each intent: create, handle, destroy, one after another in the
            // given order.
            controller(manager, intent).create().handleIntent().destroy();
        }
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Copied, because subList is a view of the shadow's live list, which later broadcasts
        // would change.
        return new ArrayList<>(all.subList(before, all.size()));
    }

    private static Playlist current(Class<?> manager) throws Exception {
        // The first static no-argument method returning Playlist is taken, and getDeclaredMethods
        // has no set order, so each manager is expected to declare one such getter.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Playlist.class
                    && method.getParameterTypes().length == 0) {
                method.setAccessible(true);
                return (Playlist) method.invoke(null);
            }
        }
        throw new AssertionError(manager + " has no getter of its playlist");
    }
}
