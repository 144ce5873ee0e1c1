/*
 * Runs the same three tests on each of seven screens through ScreenDriver. They cover the playlist
 * being expanded and saved on the first opening and then loaded from the saved file, the track
 * info dialog keeping its content across a rotation, and that dialog showing tags, stream figures,
 * a fallback or an error toast.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the seven screens without player controls, each opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Each row is one screen name, which also labels that run of the tests.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio268453"}, {"Audio268456"}, {"Audio268458"}, {"Audio268462"},
            {"Audio320260"}, {"Audio320329"}, {"Audio326382"}});
    }

    private final ScreenDriver screen;

    public ListScreensTest(String name) {
        screen = new ScreenDriver(name);
    }

    @Test
    public void listsItsTracksExpandedAndSavedFirstThenLoaded() {
        screen.open();
        // Each screen lists four tracks.
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertTrue(screen.broadcastsSince(0).contains("PLAYLIST_EXPANDED"));
        // The saved playlist file is named after the screen.
        assertTrue(screen.host.app.getFileStreamPath(screen.screen + "_playlist.json").exists());

        // Broadcasts are counted first, so only those of the second opening are checked.
        int before = shadowOf(screen.host.app).getBroadcastIntents().size();
        screen.open();
        assertTrue(screen.broadcastsSince(before).contains("PLAYLIST_LOADED"));
        assertFalse(screen.broadcastsSince(before).contains("PLAYLIST_EXPANDED"));
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Tone 4", ((PlaylistAdapter) screen.list().getAdapter()).getItem(3).title);
    }

    @Test
    public void trackInfoSurvivesARotation() throws Exception {
        // Tags the second track's asset so that the lookup has an artist, album and year to show.
        screen.tag(screen.screen + "/track2.wav", "Band", "Album", "2019");
        screen.open();
        // Picks the second row; the dialog read after the rotation comes from this pick.
        screen.pick(1, 6);
        screen.rotate();
        // The device makes the managed dialog anew in the new screen; Robolectric does not.
        screen.activity.showDialog(2);
        assertEquals("Tone 2", screen.dialogText(R.id.title_text));
        assertEquals("Band", screen.dialogText(R.id.artist_text));

        // A lookup still running at a rotation is asked again before the manager brings the list.
        ShadowDialog.getLatestDialog().dismiss();
        // Rotates while the lookup for the first row is still running; the dialog must then show
        // Tone 1.
        screen.rotateDuringLookup(0);
        assertEquals("Tone 1", screen.dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundOrTheFallbackOrTheErrorToast() throws Exception {
        screen.tag(screen.screen + "/track2.wav", "Band", "Album", "2019");
        screen.open();
        screen.pick(1, 6);
        assertEquals("Tone 2", screen.dialogText(R.id.title_text));
        assertEquals("Band", screen.dialogText(R.id.artist_text));
        assertEquals("2019", screen.dialogText(R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();

        try (TestServer server = new TestServer().serve("/7.html", "text/html",
                "<html><body>3,1,9,50,7,64,Singer - Tune</body></html>".getBytes());
                TestServer closed = new TestServer().serve("/7.html", "text/html",
                "<html><body>Station closed for repairs</body></html>".getBytes())) {
            // The screen is closed before the saved playlist is replaced, so opening it again
            // loads the three new items.
            screen.close();
            // Three items: a stream whose status page has figures, an asset that is missing from
            // the assets, and a stream whose page has no figures.
            screen.saved(new AudioItem("Radio", server.url("/live"), "On air", AudioItem.TrackType.STREAM),
                    new AudioItem("Lost", "lost.wav", "Gone from the assets", AudioItem.TrackType.ASSET),
                    new AudioItem("Closed", closed.url("/live"), "", AudioItem.TrackType.STREAM));
            screen.open();
            screen.pick(0, 6);
            // For a stream, the title ends with the song from the status page and the stream text
            // shows its bitrate.
            assertTrue(screen.dialogText(R.id.title_text).endsWith("Singer - Tune"));
            assertTrue(screen.dialogText(R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
            ShadowDialog.getLatestDialog().dismiss();

            screen.pick(1, 6);
            assertEquals("Lost", screen.dialogText(R.id.title_text));
            // A missing asset gives the fallback dialog: the item's title and no artist view.
            assertNull(screen.dialogText(R.id.artist_text));
            ShadowDialog.getLatestDialog().dismiss();

            screen.pick(2, 6);
            // A status page without figures gives the error toast instead of a dialog.
            assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
            screen.pick(2, 6);
            // Picking it a second time sends no new request, so the server saw one request in all.
            assertEquals(1, closed.requests.get());
        }
    }
}
