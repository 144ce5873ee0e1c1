/*
 * Checks pieces the audio screens build on, each without a full screen: row taps and long presses
 * in PlaylistAdapter, TimeFormatter's text, the up button's parent check, and Blinker's timing.
 * Screen is a bare AndromoActivity whose parent class names are set by each test through a static
 * field before Robolectric creates it.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    /**
     * Skips the real layout, so the tests set their own content.
     */
    public static class Screen extends AndromoActivity {
        /**
         * Static because Robolectric constructs the activity; set it before each setupActivity.
         */
        static String[] parents;

        @Override
        protected void setContentView() {
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    private int clicked = -1;
    private int pressed = -1;

    @Test
    public void aRowsTapAndLongPressReachTheListenersWithItsPosition() {
        Screen.parents = new String[0];
        Screen host = Robolectric.setupActivity(Screen.class);
        Playlist playlist = new Playlist.PlaylistExpander("Audio1/list", "List").expand(
                new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"", "second"},
                new String[] {"asset", "asset"}).build();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // The listeners record the position they are given, so the test can compare it with the
        // row it used.
        list.setAdapter(new PlaylistAdapter(host, position -> clicked = position,
                (ContextMenu menu, int position) -> pressed = position, playlist, R.layout.audio_list_row_audio268460));
        host.setContentView(list);
        // A fixed size and layout are needed before the list has child views to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        list.getChildAt(1).performClick();
        assertEquals(1, clicked);
        list.getChildAt(1).performLongClick();
        assertEquals(1, pressed);
    }

    @Test
    public void formatsTimes() {
        assertEquals("0:00", TimeFormatter.format(-1));
        // 59999 ms shows as 0:59, so partial seconds are dropped, not rounded.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        // From one hour up an hours field appears: 3723000 ms is 1 h, 2 min, 3 s.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void goesUpOnlyToAParentTheAppHolds() {
        String name = Screen.class.getName();
        // The first name is the screen itself; the second names no class, so no parent can be
        // reached.
        Screen.parents = new String[] {name, "com.fenvivo.nisasabyanyahabibalqolbi.Missing"};
        assertFalse(Robolectric.setupActivity(Screen.class).isParentReachable());

        Screen.parents = new String[] {name, Activity000.class.getName()};
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue(screen.isParentReachable());
        // With a parent the app holds, the home button starts that parent.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blinksFromStartToStop() {
        int[] ticks = {0};
        Blinker blinker = new Blinker(() -> ticks[0]++);
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Three ticks within the first second after start, and none once stopped.
        assertEquals(3, ticks[0]);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks[0]);
    }
}
