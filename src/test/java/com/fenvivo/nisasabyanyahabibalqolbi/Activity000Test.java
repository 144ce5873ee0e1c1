/*
 * Checks that the launcher list shows fifteen rows and that tapping a row starts that row's screen
 * class, using the row at index 3 as the sample.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void listsTheFifteenScreensAndATapStartsThatRowsClass() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = launcher.getListView();
        assertEquals(15, list.getAdapter().getCount());
        // Row 3 shows the title string of Audio268460, the class that the tap below must start.
        assertEquals(launcher.getString(R.string.Audio268460_activity_title), list.getAdapter().getItem(3));

        shadowOf(list).performItemClick(3);
        // Robolectric records the start instead of launching, so the intent can be read back.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460", started.getComponent().getClassName());
    }
}
