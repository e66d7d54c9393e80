package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.TimeEstimationDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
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

    /** Slips: a due-north leg gave a search box of no width, and an airport row without an ICAO code crashed the searches. */
    @Test
    public void airportSearchesTakeNorthboundLegsAndAirportsWithoutIcao() throws Exception {
        MainActivity main = MapLayersTest.installRegion();
        SQLiteDatabase db = DatabasePool.getInstance().getDbAirspaces(main);
        db.execSQL("INSERT INTO airports VALUES (5, NULL, 'DE', 'FIELD', 'UL_FIELD', 51.40, 13.62, 400, 'FT')");
        db.execSQL("INSERT INTO compulsory_reporting_points VALUES (5, 5, 'FIELD N', 'N', 51.41, 13.62)");
        ArrayList<RoutePoint> route = new ArrayList<>(List.of(point(51.0, 13.60), point(51.6, 13.60)));
        assertEquals("[DRESDEN, GROSSENHAIN, FIELD]", names(MainActivity.getAirportsOnRoute(main, route, 10000, false, false)));
        Location field = new Location("");
        field.setLatitude(51.40);
        field.setLongitude(13.62);
        assertEquals("[FIELD]", names(MainActivity.getAirportsNearCoordinates(field, 3000, false)));
        assertEquals("[]", names(MainActivity.getAirportsNearPosition(main, field, 3000, true)));
    }

    private static RoutePoint point(double lat, double lon) {
        RoutePoint p = new RoutePoint();
        p.type = RoutePoint.PointType.OTHER;
        p.latitude = lat;
        p.longitude = lon;
        return p;
    }

    private static String names(List<RoutePoint> points) {
        return points.stream().map(p -> p.name).collect(Collectors.toList()).toString();
    }

    private static String text(MainActivity a, int id) {
        return AppHarness.text(a.getWindow().getDecorView(), id);
    }
}
