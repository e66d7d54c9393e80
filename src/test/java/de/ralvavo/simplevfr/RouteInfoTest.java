package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.TimeEstimationDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the route on the main screen, set by Direct to from the menu, and its route info block. */
@RunWith(RobolectricTestRunner.class)
public class RouteInfoTest {
    /** Also the slip: the menu and the start point's name gave degrees:minutes text to a degrees:minutes:seconds parser and crashed. */
    @Test
    public void directToFromMenuFillsRouteInfoBlock() throws Exception {
        MapLayersTest.installRegion();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapLayersTest.settle();
        FlightRecordTest.fix(main, 51.23, 13.5);
        FlightRecordTest.fix(main, 51.25, 13.5);
        AppHarness.button(main, "Menu").performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Position:\nN 51° 15' 0\"\nE 13° 30' 0\"", AppHarness.text(menu, R.id.currentPosition));
        AppHarness.modal(menu.findViewById(R.id.directTo), d -> {
            ((EditText) d.findViewById(R.id.searchTerm)).setText("EDAK");
            ListView l = d.findViewById(R.id.points);
            l.getAdapter().getView(0, null, l).performClick();
        });
        assertEquals("N 51° 15' 0\" E 13° 30' 0\"", MainActivity.currentRoute.get(0).name);
        // The start point is passed (within 1500 m) at the next fix; EDAK is then 5.74 km ahead at 80 m/s, the emulator's cap.
        FlightRecordTest.fix(main, 51.255, 13.5);
        FlightRecordTest.fix(main, 51.27, 13.5);
        assertEquals(View.VISIBLE, main.findViewById(R.id.routeInfo).getVisibility());
        assertEquals("EDAK 3.1 NM 42° 0:01 0:01", String.join(" ", text(main, R.id.routeInfoWP), text(main, R.id.routeInfoDistance),
                text(main, R.id.routeInfoDistanceTitle), text(main, R.id.routeInfoHead), text(main, R.id.routeInfoETO), text(main, R.id.routeInfoETA)));
    }

    /** Standing on the ground, without ground speed, the time estimation lists no times rather than overflowed ones. */
    @Test
    public void timeEstimationWithoutGroundSpeedListsNoTimes() {
        MainActivity main = AppHarness.startMain().get();
        ArrayList<RoutePoint> route = new ArrayList<>(List.of(NotamTest.airport("EDDC", 51.1328, 13.7672), NotamTest.airport("EDAK", 51.3081, 13.5556)));
        Location here = new Location("");
        here.setLatitude(51.13);
        here.setLongitude(13.77);
        ListView times = new TimeEstimationDialog(main, 0, route, here).findViewById(R.id.pointTimes);
        for (int i = 0; i < times.getAdapter().getCount(); i++) times.getAdapter().getView(i, null, times);
        assertEquals(0, times.getAdapter().getCount());
    }

    private static String text(MainActivity a, int id) {
        return AppHarness.text(a.getWindow().getDecorView(), id);
    }
}
