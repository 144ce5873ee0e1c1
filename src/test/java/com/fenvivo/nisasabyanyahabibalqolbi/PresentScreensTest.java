package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import java.util.Arrays;
import org.robolectric.shadows.ShadowToast;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The jobs of the eight screens with player controls, each screen opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PresentScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio268460"}, {"Audio268461"}, {"Audio268463"}, {"Audio268464"},
            {"Audio268465"}, {"Audio320316"}, {"Audio320325"}, {"Audio320334"}});
    }

    private final ScreenDriver screen;

    public PresentScreensTest(String name) {
        screen = new ScreenDriver(name);
    }

    @Test
    public void listsItsTracksAndATapPlaysOneWithTheControlsFollowing() {
        screen.open();
        assertEquals(4, screen.list().getAdapter().getItemCount());
        screen.tap(1);
        assertTrue(screen.player().isPlaying());
        assertEquals("Tone 2", screen.player().getCurrentItem().title);
        assertTrue(screen.text(R.id.track_title).contains("Tone 2"));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        assertEquals("0:01", screen.text(R.id.time_total));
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
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        screen.host.run();
        assertEquals(600, screen.player().getPosition());
        screen.menu(R.id.stop);
        assertTrue(screen.player().isStopped());
    }

    @Test
    public void shuffleAndRepeatAreToggledToldAndRemembered() {
        screen.open();
        screen.tap(0);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player().getRepeatMode());
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player().getShuffleMode());

        screen.open();
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }
}
