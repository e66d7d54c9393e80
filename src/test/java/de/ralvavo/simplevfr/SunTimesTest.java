package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: sunrise, sunset and civil twilight per route point, for the day picked in route planning. */
@RunWith(RobolectricTestRunner.class)
public class SunTimesTest {
    /** Sun times in UTC for Dresden; in the polar day at 78° N there is no rise or set, shown as "--". */
    @Test
    public void routeTimesShowSunAndTwilightForPickedDay() throws Exception {
        Context app = AppHarness.startMain().get();
        RoutePlanningActivity rp = Robolectric.buildActivity(RoutePlanningActivity.class, new Intent(app, RoutePlanningActivity.class)
                .putExtra("doc", "<gpx><rte><rtept lat=\"51.1328\" lon=\"13.7672\"><name>DRESDEN</name><desc>EDDC</desc><type>airport</type></rtept>"
                        + "<rtept lat=\"78.2\" lon=\"15.6\"><name>SVALBARD</name></rtept></rte></gpx>").putExtra("fullpath", "a.gpx")).setup().get();
        String[] rows = new String[2];
        Dialog dialog = AppHarness.modal(rp.findViewById(R.id.timesForRoute), d -> {
            ListView times = d.findViewById(R.id.airports);
            // The dialog first fills the list for today in the background; the picked day comes after it.
            for (int t = 0; t < 100 && times.getAdapter() == null; t++) pause();
            ((DatePicker) d.findViewById(R.id.dateToCalculate)).updateDate(2024, 5, 21);
            for (int i = 0; i < 2; i++) rows[i] = texts(times.getAdapter().getView(i, null, times));
            d.findViewById(R.id.cancel).performClick();
        });
        assertEquals("EDDC (DRESDEN) | 02:02 UTC | 02:49 UTC | 19:24 UTC | 20:11 UTC", rows[0]);
        assertEquals("SVALBARD | -- | -- | -- | --", rows[1]);
        // The list is set on the UI thread and is as high as its rows, whatever the date picker's height.
        ListView times = dialog.findViewById(R.id.airports);
        AppHarness.waitFor(() -> times.getLayoutParams().height > 0);
        int high = 0;
        for (int i = 0; i < 2; i++) {
            View row = times.getAdapter().getView(i, null, times);
            row.measure(1000, View.MeasureSpec.UNSPECIFIED);
            high += row.getMeasuredHeight();
        }
        assertTrue(times.getLayoutParams().height + " < " + high, times.getLayoutParams().height >= high);
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String texts(View row) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.itemName, R.id.dayStart, R.id.sr, R.id.ss, R.id.nightStart})
            s.append(s.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
        return s.toString();
    }
}
