/*
 * Checks, for each of eight screens opened from the launcher, what a person sees and does: the
 * track list, the player controls and their blinking time, shuffle and repeat, the context menu
 * entries for info, sounds and sharing, the options menu, and rotation. Each test gets a new
 * ScreenDriver, whose Host holds the player service shared by every screen the test opens. Most
 * steps go through the driver, which runs the host's pending work after each action, so assertions
 * see settled state. Track info pages, live streams and saved playlists are supplied through a
 * local TestServer and ScreenDriver.saved before the screen opens.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the eight screens with player controls, each screen opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PresentScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One run per screen, each labelled by the name given here, which must match a class named
        // in the launcher's list.
        return Arrays.asList(new Object[][] {{"Audio268460"}, {"Audio268461"}, {"Audio268463"}, {"Audio268464"},
            {"Audio268465"}, {"Audio320316"}, {"Audio320325"}, {"Audio320334"}});
    }

    private final ScreenDriver screen;

    /**
     * A new driver per run, so no player, host or activity is carried over between tests.
     */
    public PresentScreensTest(String name) {
        screen = new ScreenDriver(name);
    }

    @Test
    public void listsItsTracksAndATapPlaysOneWithTheControlsFollowing() {
        screen.open();
        // The default list of every screen holds four tracks.
        assertEquals(4, screen.list().getAdapter().getItemCount());
        screen.tap(1);
        // The tap is expected to start playback on the shared player, with the title, pause button
        // and time fields updating to match.
        assertTrue(screen.player().isPlaying());
        assertEquals("Tone 2", screen.player().getCurrentItem().title);
        assertTrue(screen.text(R.id.track_title).contains("Tone 2"));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        assertEquals("0:01", screen.text(R.id.time_total));
        // The seek bar keeps a fixed maximum of 1000 rather than the track's length.
        assertEquals(1000, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playsPausesSkipsSeeksFromTheControlsAndStopsFromTheMenu() {
        screen.open();
        screen.tap(0);
        screen.click(R.id.pause);
        assertTrue(screen.player().isPaused());
        assertTrue(screen.shown(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.player().isPlaying());
        screen.click(R.id.next);
        assertEquals("Tone 2", screen.player().getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals("Tone 1", screen.player().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set, as a drag would call it, then
        // released.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // The seek lands only after the host's pending work runs.
        screen.host.run();
        assertEquals(600, screen.player().getPosition());
        screen.menu(R.id.stop);
        assertTrue(screen.player().isStopped());
    }

    @Test
    public void closesWhileThePlayerHoldsAnotherScreensList() {
        // Another screen's list goes to the player first: Audio268460 when this screen is
        // Audio268461, else Audio268461.
        screen.open(screen.screen.equals("Audio268461") ? "Audio268460" : "Audio268461");
        screen.tap(1);
        // Closing and reopening while the player holds a foreign list must not throw; the test has
        // no assertion beyond that.
        screen.close();
        screen.open();
        screen.close();
    }

    @Test
    public void blinksTheTimeOnlyWhilePaused() {
        screen.open();
        screen.tap(0);
        View time = screen.activity.findViewById(R.id.time_current);
        screen.click(R.id.pause);
        Set<Integer> seen = new HashSet<>();
        // Four half-second steps while paused; the time view must take both a shown and a hidden
        // state among them.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertEquals(2, seen.size());
        screen.click(R.id.play);
        // Once playing, the view stays visible at every check.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatAreToggledToldAndRemembered() {
        screen.open();
        screen.tap(0);
        // From the default, one tap on the repeat indicator moves to repeating the current track,
        // with a toast and a matching icon.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) screen.activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player().getRepeatMode());
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());
        // With shuffle on, each row shows the track at that place in the player's shuffled
        // playlist.
        for (int i = 0; i < 4; i++) {
            assertEquals(screen.player().getPlaylist().getItem(i).title, rowTitle(i));
        }
        String tapped = rowTitle(2);
        // The tapped row's title must be what plays, so a row position is taken through the
        // shuffled order.
        screen.tap(2);
        assertEquals(tapped, screen.player().getCurrentItem().title);
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player().getShuffleMode());

        // Reopening the same screen keeps the modes: from ALL_TRACKS the next repeat step is off,
        // and shuffle, left SEQUENTIAL by the menu, turns on again.
        screen.open();
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsWhatTheLookupFoundOrFallsBackToTheTitle() throws Exception {
        // Tags the bundled asset so the track-info lookup finds artist, album and year.
        screen.tag(screen.screen + "/track1.wav", "Band", "Album", "2019");
        screen.open();
        // Context menu group 6 is the entry that opens the track-info dialog in these tests.
        screen.pick(0, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone 1", screen.dialogText(R.id.title_text));
        assertEquals("Band", screen.dialogText(R.id.artist_text));
        assertEquals("Album", screen.dialogText(R.id.album_text));
        assertEquals("2019", screen.dialogText(R.id.year_text));
        // The description shown comes from the playlist, not from the tags.
        assertEquals("A short placeholder tone.", screen.dialogText(R.id.description_text));

        // The stream's info page: the test expects the first field, 12, as listeners, the fifth,
        // 30, as unique listeners, and the last as the song.
        try (TestServer server = new TestServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,30,128,Band - Song</body></html>".getBytes())) {
            screen.close();
            // Saved while no screen is open, so the next open loads these two items instead of the
            // default list.
            screen.saved(new AudioItem("Radio", server.url("/live"), "A live stream", AudioItem.TrackType.STREAM),
                    new AudioItem("Lost", "lost.wav", "Gone from the assets", AudioItem.TrackType.ASSET));
            screen.open();
            screen.pick(0, 6);
            // The stream's title line is expected to end with the song taken from the page.
            assertTrue(screen.dialogText(R.id.title_text).endsWith("Band - Song"));
            assertTrue(screen.dialogText(R.id.shoutcast_text).contains("Listeners: 12 (30 unique)"));
            assertEquals("A live stream", screen.dialogText(R.id.description_text));
            ShadowDialog.getLatestDialog().dismiss();

            screen.pick(1, 6);
            assertEquals("Lost", screen.dialogText(R.id.title_text));
            // A missing asset leaves the artist view hidden, so dialogText returns null, and the
            // title and description still come from the playlist.
            assertEquals(null, screen.dialogText(R.id.artist_text));
            assertEquals("Gone from the assets", screen.dialogText(R.id.description_text));
            // No toast: a track with no tags is not a failure.
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void aFailedLiveLookupEndsAndIsNotAskedAgain() throws Exception {
        // A page with no numbers, so the lookup fails.
        try (TestServer server = new TestServer().serve("/7.html", "text/html",
                "<html><body>Station closed for repairs</body></html>".getBytes())) {
            screen.saved(new AudioItem("Radio", server.url("/live"), "A live stream", AudioItem.TrackType.STREAM));
            screen.open();
            screen.pick(0, 6);
            assertNull(shadowOf(screen.activity).getDialogById(3));
            // Audio268465 reports the failure in a toast; the other screens show the dialog with
            // the stored title.
            if (screen.screen.equals("Audio268465")) {
                assertEquals("Unable to get track info: " + server.url("/live"), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals("Radio", screen.dialogText(R.id.title_text));
            }
            screen.pick(0, 6);
            // The second pick makes no new request: the server counts one in total.
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void setsATrackAsEachSoundThroughThePermissionSteps() {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // Write-settings access starts denied, so setting a ringtone has to go through the system
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen.open();
        // Group 1 asks to set the row as the ringtone and first shows a confirm dialog.
        screen.pick(0, 1);
        screen.confirm();
        // The positive answer sends the person to the write-settings screen for a result.
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result comes back, as if the person had switched it on
        // there.
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
        screen.host.run();
        // The screen then asks for a runtime permission, and only after that grant is the ringtone
        // set and RINGTONE_SET broadcast.
        screen.grantRequestedPermission();
        assertEquals(ScreenDriver.P + "SetRingtoneService.RINGTONE_SET", lastBroadcast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, RingtoneManager.TYPE_RINGTONE));

        // Groups 2 and 3 set the notification and alarm sounds without repeating the steps, since
        // access and permission are already held.
        screen.pick(0, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, RingtoneManager.TYPE_NOTIFICATION));
        screen.pick(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        screen.open();
        // Group 4 shares a row: the text names its title and artist.
        screen.pick(2, 4);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 3 (Placeholder)", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.tap(0);
        // The options menu shares what the player is playing, not a row.
        screen.menu(R.id.share);
        share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone 1"));
    }

    @Test
    public void getsItsListThroughItsManagerAndRefreshesItWithTheSpinnerShowing() {
        screen.open();
        // The first open has the manager expand and save the list to <screen>_playlist.json.
        assertTrue(screen.host.app.getFileStreamPath(screen.screen + "_playlist.json").exists());
        int before = shadowOf(screen.host.app).getBroadcastIntents().size();
        // The second open loads that saved file instead of expanding again.
        screen.open();
        assertTrue(screen.broadcastsSince(before).contains("PLAYLIST_LOADED"));
        assertFalse(screen.broadcastsSince(before).contains("PLAYLIST_EXPANDED"));
        assertEquals(4, screen.list().getAdapter().getItemCount());

        assertFalse(screen.spinning());
        before = shadowOf(screen.host.app).getBroadcastIntents().size();
        // Clicked directly, not through screen.menu, so the host's work has not run and the
        // spinner can be seen mid-refresh.
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        assertTrue(screen.spinning());
        screen.host.run();
        assertTrue(screen.broadcastsSince(before).contains("PLAYLIST_EXPANDED"));
        // Once the work runs, the refresh ends in an expand and the spinner is gone.
        assertFalse(screen.spinning());
    }

    @Test
    public void goesToTheCurrentTrackOrTellsThatNoneIsPlaying() throws Exception {
        AudioItem[] tracks = new AudioItem[24];
        for (int i = 0; i < tracks.length; i++) {
            // Titles run Tone 1 to Tone 24 over the four asset files in turn; for example i = 22
            // gives Tone 23 on track3.wav.
            tracks[i] = new AudioItem("Tone " + (i + 1), "track" + (i % 4 + 1) + ".wav", "", AudioItem.TrackType.ASSET);
        }
        screen.saved(tracks);
        screen.open();
        // With nothing playing, going to the current track only shows a toast.
        screen.menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        screen.list().scrollToPosition(22);
        screen.tap(22);
        screen.list().scrollToPosition(0);
        // Scrolled back to the top, row 22 has no laid-out view.
        assertNull(screen.row(22));
        // Going to the current track scrolls row 22 back into view, with no second toast.
        screen.menu(R.id.goto_current_track);
        assertEquals("Tone 23", rowTitle(22));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void keepsWhatItShowsThroughARotation() throws Exception {
        screen.tag(screen.screen + "/track1.wav", "Band", "Album", "2019");
        screen.open();
        screen.tap(1);
        // The info dialog is showing when the rotation happens, so it must come back.
        screen.pick(0, 6);

        // After the rotation the list, the playing title, the pause control and the dialog with
        // its looked-up artist must all be restored.
        screen.rotate();
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertTrue(screen.text(R.id.track_title).contains("Tone 2"));
        assertTrue(screen.shown(R.id.pause));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Band", screen.dialogText(R.id.artist_text));

        // A lookup still running at a rotation is asked again before the manager brings the list.
        ShadowDialog.getLatestDialog().dismiss();
        screen.rotateDuringLookup(0);
        assertEquals("Tone 1", screen.dialogText(R.id.title_text));
    }

    private String rowTitle(int position) {
        // Reads the title view of a laid-out row; a row that is not laid out makes this throw.
        return String.valueOf(((TextView) screen.row(position).findViewById(R.id.title)).getText());
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(screen.host.app).getBroadcastIntents();
        // The action of the newest broadcast sent to the host's application.
        return sent.get(sent.size() - 1).getAction();
    }
}
