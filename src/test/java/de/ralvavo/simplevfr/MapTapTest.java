/*
 * Drives the map's tap handling from end to end under Robolectric. Each test starts MainActivity
 * and turns a geographic point into screen pixels. It then sends a down and up touch pair to the
 * map and reads the dialog that opens. The first test checks the airport dialog's fields and that
 * its Add and Remove buttons change the static MainActivity.currentRoute. The second compares what
 * one tap picks before and after a zoom-in. The third builds an AirspaceInfoDialog directly from
 * an id list while a navaid is already on the route.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import de.ralvavo.simplevfr.util.AirspaceInfoDialog;
import de.ralvavo.simplevfr.util.AirspaceInfoList;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.InfoList;
import de.ralvavo.simplevfr.util.RoutePoint;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 3: a tap on the map opens the element info dialog; its route buttons change the route. */
@RunWith(RobolectricTestRunner.class)
public class MapTapTest {
    @Test
    public void tapOnAirportShowsItsInfoAndAddsItToTheRoute() throws Exception {
        // Taps go to the osmdroid MapView inside the activity's offline map wrapper, because its
        // projection turns coordinates into pixels.
        MapView map = start().offlineMapView.getMapUtils().getMap();
        // These coordinates are the ones the other tests use for EDDC, so the tap lands on
        // Dresden's airport marker.
        Dialog info = tap(map, 51.1328, 13.7672);
        assertEquals("DRESDEN", name(info));
        ListView airspaces = info.findViewById(R.id.airspaceInfo);
        // The dialog lists three airspaces for the tapped point, and positions 0 and 2 are checked
        // by their info text, so the list order is part of what is tested.
        assertEquals(3, airspaces.getCount());
        assertEquals("DRESDEN C", ((AirspaceInfoList) airspaces.getItemAtPosition(0)).info);
        assertEquals("DRESDEN CTR", ((AirspaceInfoList) airspaces.getItemAtPosition(2)).info);
        // The sr text is only matched against a pattern (two digits, a colon, two digits, then
        // UTC), so the assertion does not depend on the exact time shown.
        assertTrue(((TextView) info.findViewById(R.id.sr)).getText().toString().matches("\\d\\d:\\d\\d UTC"));
        // The extra info list is checked only after its button is clicked, for its visibility and
        // its first row's value.
        info.findViewById(R.id.airportExtraInfoBtn).performClick();
        ListView extra = info.findViewById(R.id.airportExtraInfo);
        assertEquals(View.VISIBLE, extra.getVisibility());
        assertEquals("+49 351 8810", ((InfoList) extra.getItemAtPosition(0)).value);

        // Adding closes the dialog and puts the airport first on the route, recorded by its ICAO
        // code.
        info.findViewById(R.id.addToRoute).performClick();
        assertFalse(info.isShowing());
        assertEquals("EDDC", MainActivity.currentRoute.get(0).icao);
        // A second tap on the same spot opens a fresh dialog. With the airport now on the route,
        // Add is hidden and Remove empties the route again.
        info = tap(map, 51.1328, 13.7672);
        assertEquals(View.GONE, info.findViewById(R.id.addToRoute).getVisibility());
        info.findViewById(R.id.delFromRoute).performClick();
        assertTrue(MainActivity.currentRoute.isEmpty());
    }

    /** Slip: at a scale below 5 NM the 1000 m marker radius was never chosen, so a marker 2 km off was still picked. */
    @Test
    public void tapAtSmallScalePicksOnlyMarkersWithin1000m() throws Exception {
        MainActivity main = start();
        MapView map = main.offlineMapView.getMapUtils().getMap();
        // At the start scale, a tap 0.018° of latitude north of the airport still picks DRESDEN.
        // That is about 0.018 × 111 km ≈ 2 km away.
        assertEquals("DRESDEN", name(tap(map, 51.1508, 13.7672)));
        // After one zoom-in the same tap finds no marker within 1000 m. It falls back to a
        // waypoint named by the tapped point: 51.1508° gives 0.1508 × 60 ≈ 9 minutes, so the name
        // is "N 51° 9'".
        main.findViewById(R.id.zoomIn).performClick();
        assertTrue(name(tap(map, 51.1508, 13.7672)).startsWith("Waypoint N 51° 9'"));
    }

    /** Slips: a navaid on the route with the tapped airport's id offered Remove; an NRA listed after the airport took its title. */
    @Test
    public void airportDialogMatchesRouteByTableAndKeepsItsTitleBeforeAnNra() throws Exception {
        MainActivity main = start();
        // The airport's row id is read back so that the navaid below can carry the same number in
        // a different table.
        String id = NotamTest.query(main, "SELECT id FROM airports WHERE icao = ?", "EDDC");
        // An NRA row with id 98 is inserted so that the dialog's id list can name it as "NRA_98",
        // after the airport.
        ContentValues nra = new ContentValues();
        nra.put("id", 98);
        nra.put("name", "ELBTAL");
        nra.put("category", "NRA");
        nra.put("floor", "0");
        nra.put("floorUnit", "FT");
        nra.put("ceiling", "0");
        nra.put("ceilingUnit", "FT");
        DatabasePool.getInstance().getDbAirspaces(main).insert("airspaces", null, nra);
        // The navaid shares the airport's dbID, but its dbTable is "navaids". The dialog must
        // match route points by table as well as id.
        RoutePoint navaid = new RoutePoint();
        navaid.type = RoutePoint.PointType.NAVAID;
        navaid.dbID = Integer.parseInt(id);
        navaid.dbTable = "navaids";
        MainActivity.currentRoute.add(navaid);
        // Ids carry a kind prefix, with the airport first and the NRA second. The map and the
        // tapped point are passed along with them.
        Dialog info = new AirspaceInfoDialog(main, new ArrayList<>(Arrays.asList("AD_" + id, "NRA_98")),
                main.offlineMapView.getMapUtils().getMap(), new GeoPoint(51.1328, 13.7672));
        assertEquals("DRESDEN", name(info));
        // Add stays visible because the only route point is the navaid, not this airport.
        assertEquals(View.VISIBLE, info.findViewById(R.id.addToRoute).getVisibility());
    }

    /**
     * Installs the region before the activity is set up and calls settle() after setup, so every
     * test starts from the same running MainActivity before it taps.
     */
    private static MainActivity start() throws Exception {
        MapLayersTest.installRegion();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapLayersTest.settle();
        return main;
    }

    /**
     * The dialog's title view, used to tell which element a tap picked.
     */
    private static String name(Dialog info) {
        return ((TextView) info.findViewById(R.id.elementName)).getText().toString();
    }

    /** A tap (down and up in place) at the point; returns the dialog shown, if any. */
    private static Dialog tap(MapView map, double lat, double lon) {
        // Clears the recorded dialogs, so getLatestDialog returns one opened by this tap, or null
        // if none opened.
        ShadowDialog.reset();
        // The projection turns the point into the view's pixel coordinates. With null as the reuse
        // argument, a new Point is returned.
        Point p = map.getProjection().toPixels(new GeoPoint(lat, lon), null);
        long t = SystemClock.uptimeMillis();
        // Both events use the same pixel and are 50 ms apart, so the pair arrives as a single tap
        // without movement.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Runs queued main-looper tasks, so a dialog opened by the tap handler is shown before it
        // is fetched.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }
}
