/*
 * Exercises RoutePlanningActivity against the static MainActivity.currentRoute. It covers building
 * a route through the search dialog, reordering and deleting rows, the distance summary, saving,
 * loading, deleting and sharing GPX files, importing FPL, route and GPX text, and opening the
 * NOTAM, weather and times dialogs. Rows are read by asking the list adapter for a new view at a
 * position, so each check sees the current route. search() and modal() drive the dialog a clicked
 * view opens. imported() builds the activity from text extras and leaves the checks to
 * currentRoute.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.ralvavo.simplevfr.AppHarness.modal;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.NOTAMDialog;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.SRSSDialog;
import de.ralvavo.simplevfr.util.WeatherDialog;
import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Route planning (job 8): search and add points, insert, move, delete, distance, files, imports, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTest {

    /**
     * A GPX route named "Trip" with three points, each with a name, a code in desc and a kind in
     * type. The middle point is a compulsory reporting point that row 1 shows as "EDDC-N
     * NOVEMBER".
     */
    private static final String GPX = "<gpx><rte><name>Trip</name>"
            + "<rtept lat=\"51.1328\" lon=\"13.7672\"><name>DRESDEN</name><desc>EDDC</desc><type>airport</type></rtept>"
            + "<rtept lat=\"51.23\" lon=\"13.83\"><name>NOVEMBER</name><desc>EDDC-N</desc><type>compulsoryreportingpoint</type></rtept>"
            + "<rtept lat=\"51.3081\" lon=\"13.5556\"><name>GROSSENHAIN</name><desc>EDAK</desc><type>airport</type></rtept></rte></gpx>";

    @Test
    public void plansRouteFromSearchAndOpensRouteDialogs() throws Exception {
        Context app = AppHarness.startMain().get();
        MapLayersTest.install(app);
        // commit() writes the key synchronously, so it is stored before route planning is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("openWeatherMapAPIKey", "key").commit();
        RoutePlanningActivity rp = Robolectric.buildActivity(RoutePlanningActivity.class, new Intent(app, RoutePlanningActivity.class)).setup().get();
        search(AppHarness.button(rp, "Add"), "EDDC");
        search(AppHarness.button(rp, "Add"), "EDAK");
        // EDDC to EDAK is 0.1753° of latitude (≈10.5 NM) and 0.2116° of longitude × cos 51.2°
        // (≈7.9 NM), about 13.2 NM in a straight line, shown rounded as 13 NM.
        assertEquals("Total distance: 13 NM", ((TextView) rp.findViewById(R.id.routeSummary)).getText().toString());
        // Inserting after row 0 gives EDDC, MEISSEN, EDAK. Moving row 1 down swaps MEISSEN with
        // EDAK. Airports show as "ICAO (NAME)".
        search(row(rp, 0).findViewById(R.id.addIntermediate), "MEISSEN");
        row(rp, 1).findViewById(R.id.movePointDown).performClick();
        assertEquals("EDAK (GROSSENHAIN)", name(rp, 1));
        assertEquals("MEISSEN", name(rp, 2));
        // Deleting MEISSEN leaves the two original points, so the summary returns to 13 NM.
        row(rp, 2).findViewById(R.id.deletePoint).performClick();
        assertEquals(2, MainActivity.currentRoute.size());
        assertEquals("Total distance: 13 NM", ((TextView) rp.findViewById(R.id.routeSummary)).getText().toString());
        // A row recycled after the route shrank to one point offers no insert point.
        ListView l = rp.findViewById(R.id.routeList);
        // This row view is kept so it can be handed back to the adapter as a recycled view once
        // the route has shrunk.
        View first = row(rp, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.addIntermediate).getVisibility());
        row(rp, 1).findViewById(R.id.deletePoint).performClick();
        // Reusing a view that showed addIntermediate for a one-point route must hide it again.
        assertEquals(View.GONE, l.getAdapter().getView(0, first, l).findViewById(R.id.addIntermediate).getVisibility());
        // EDAK is added again so the route has two points before the route dialogs are opened.
        search(AppHarness.button(rp, "Add"), "EDAK");
        // modal returns the dialog the click opened. Each one is checked by its type and closed
        // through its own cancel button.
        assertTrue(modal(rp.findViewById(R.id.notamsForRoute), RoutePlanningTest::cancel) instanceof NOTAMDialog);
        assertTrue(modal(rp.findViewById(R.id.weatherForRoute), RoutePlanningTest::cancel) instanceof WeatherDialog);
        assertTrue(modal(rp.findViewById(R.id.timesForRoute), RoutePlanningTest::cancel) instanceof SRSSDialog);
    }

    @Test
    public void opensGpxFileThenSavesLoadsAndShares() throws Exception {
        Context app = AppHarness.device();
        File trip = new File(app.getCacheDir(), "Trip.gpx");
        Files.write(trip.toPath(), GPX.getBytes());
        // MainActivity is started with a VIEW intent on the GPX file. The activities it starts are
        // taken in order until the RoutePlanningActivity intent turns up, and that intent builds
        // the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(trip))).setup().get();
        MapLayersTest.install(main);
        Intent open = shadowOf(main).getNextStartedActivity();
        while (!open.getComponent().getClassName().equals(RoutePlanningActivity.class.getName())) {
            open = shadowOf(main).getNextStartedActivity();
        }
        RoutePlanningActivity rp = Robolectric.buildActivity(RoutePlanningActivity.class, open).setup().get();
        assertEquals("EDDC-N NOVEMBER", name(rp, 1));
        // Save opens an AlertDialog whose name field is prefilled with the GPX route name "Trip".
        AppHarness.button(rp, "Save").performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText routeName = save.findViewById(R.id.routeName);
        assertEquals("Trip", routeName.getText().toString());
        routeName.setText("My trip");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the save triggered by the positive button finishes before the
        // file is read.
        ShadowLooper.idleMainLooper();
        // The space in "My trip" becomes %20 in the file name, and coordinates are written with
        // twelve decimals.
        String gpx = new String(Files.readAllBytes(new File(MainActivity.routeDir, "My%20trip.gpx").toPath()));
        assertTrue(gpx.contains("<rtept lat=\"51.230000000000\" lon=\"13.830000000000\">"));
        assertTrue(gpx.contains("<desc>EDDC-N</desc>"));
        // Deleting the route shows the no-route container.
        AppHarness.button(rp, "Delete").performClick();
        assertEquals(View.VISIBLE, rp.findViewById(R.id.noRouteContainer).getVisibility());
        // The back key cancels the file picker like its cancel button, and Load returns.
        Handler h = new Handler(Looper.getMainLooper());
        // A one-element array lets the posted lambda record that it ran.
        boolean[] stuck = {false};
        // The picker is cancelled as the back key would cancel it. A task posted from inside a
        // posted task runs only if the main looper keeps turning after that. It then sets stuck
        // and throws, which shows the picker did not close.
        modal(AppHarness.button(rp, "Load"), d -> {
            d.cancel();
            h.post(() -> h.post(() -> {
                stuck[0] = true;
                throw new RuntimeException("file picker still open");
            }));
        });
        // Drops any of those tasks still queued once modal has returned, so they cannot run during
        // a later step.
        h.removeCallbacksAndMessages(null);
        assertFalse(stuck[0]);
        modal(AppHarness.button(rp, "Load"), d -> {
            ListView l = d.findViewById(R.id.fileList);
            // The item click goes through the ListView, with the first adapter row as its view.
            l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        });
        assertEquals("EDAK (GROSSENHAIN)", name(rp, 2));
        // The loaded reporting point is linked to its database row, looked up by the code in desc
        // and the compulsory_reporting_points table.
        assertEquals(Airports.getPointID(rp, "EDDC-N", "compulsory_reporting_points"), MainActivity.currentRoute.get(1).dbID);
        AppHarness.button(rp, "Share").performClick();
        // The started activity carries the share intent in EXTRA_INTENT. The stream URI encodes
        // the file name again, so %20 becomes %2520, and a copy of the file sits under flights/ in
        // the cache.
        Intent share = shadowOf(rp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://de.ralvavo.simplevfr.fileprovider/flights/My%2520trip.gpx", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(rp.getCacheDir(), "flights/My%20trip.gpx").isFile());
    }

    @Test
    public void importsFplAndSkyDemonRoutesAndRejectsBrokenFile() throws Exception {
        Context app = AppHarness.startMain().get();
        MapLayersTest.install(app);
        // In FPL text the waypoint table defines the points, and the route section sets their
        // order: EDDC, DRESDEN, EDAK.
        imported(app, "<flight-plan><waypoint-table>"
                + "<waypoint><identifier>EDAK</identifier><type>AIRPORT</type><lat>51.3081</lat><lon>13.5556</lon></waypoint>"
                + "<waypoint><identifier>DRESDEN</identifier><type>VOR</type><lat>51.141</lat><lon>13.735</lon></waypoint>"
                + "<waypoint><identifier>EDDC</identifier><type>AIRPORT</type><lat>51.1328</lat><lon>13.7672</lon></waypoint></waypoint-table>"
                + "<route><route-point><waypoint-identifier>EDDC</waypoint-identifier></route-point><route-point><waypoint-identifier>"
                + "DRESDEN</waypoint-identifier></route-point><route-point><waypoint-identifier>EDAK</waypoint-identifier></route-point></route></flight-plan>", "a.fpl");
        assertEquals("EDDC DRESDEN EDAK", names());
        // The VOR named DRESDEN resolves to its row in the navaids table.
        assertEquals(Airports.getPointID(app, "DRESDEN", "navaids"), MainActivity.currentRoute.get(1).dbID);
        // In .route text, Coord holds degree.minute.second triples, for example 51.7.58 for
        // 51°7'58". Points with the same PointType value are matched by Key to the
        // compulsory_reporting_points and reporting_points tables.
        imported(app, "<Route><RoutePoint><Coord>51.7.58,13.46.2</Coord><Name>DRESDEN</Name><PointType>3</PointType><Key>EDDC</Key></RoutePoint>"
                + "<RoutePoint><Coord>51.13.48,13.49.48</Coord><Name>NOVEMBER</Name><PointType>6</PointType><Key>EDDC-N</Key></RoutePoint>"
                + "<RoutePoint><Coord>51.9.48,13.28.23</Coord><Name>MEISSEN</Name><PointType>6</PointType><Key>MEISSEN</Key></RoutePoint></Route>", "b.route");
        RoutePoint crp = MainActivity.currentRoute.get(1);
        assertEquals(RoutePoint.PointType.COMPULSORY_REPORTING_POINT, crp.type);
        assertEquals(Airports.getPointID(app, "EDDC-N", "compulsory_reporting_points"), crp.dbID);
        assertEquals(Airports.getPointID(app, "MEISSEN", "reporting_points"), MainActivity.currentRoute.get(2).dbID);
        // The latitude "N51" cannot be read. A toast reports the problem, and the route from the
        // previous import stays unchanged.
        imported(app, "<gpx><rte><rtept lat=\"N51\" lon=\"13\"><name>X</name></rtept></rte></gpx>", "c.gpx");
        assertEquals(app.getString(R.string.problemLoadingRoute), ShadowToast.getTextOfLatestToast());
        assertEquals("DRESDEN NOVEMBER MEISSEN", names());
        // South and west: the degrees' sign applies to minutes and seconds.
        imported(app, "<Route><RoutePoint><Coord>-33.52.4,-0.15.0</Coord><Name>SW</Name><PointType>1</PointType></RoutePoint></Route>", "d.route");
        // The sign comes from the degrees text: -33.52.4 gives -(33 + 52/60 + 4/3600) ≈ -33.8678.
        // -0.15.0 gives -0.25, which a numeric -0 could not carry.
        assertEquals(-(33 + 52 / 60.0 + 4 / 3600.0), MainActivity.currentRoute.get(0).latitude, 1e-9);
        assertEquals(-0.25, MainActivity.currentRoute.get(0).longitude, 1e-9);
    }

    // ---- helpers ----

    /** Opens route planning with a file's text, as MainActivity passes an opened file. */
    private static void imported(Context app, String doc, String fullpath) {
        // The activity is set up from the doc and fullpath extras and is not kept; the tests check
        // the result through MainActivity.currentRoute.
        Robolectric.buildActivity(RoutePlanningActivity.class, new Intent(app, RoutePlanningActivity.class)
                .putExtra("doc", doc).putExtra("fullpath", fullpath)).setup();
    }

    private static String names() {
        // Joins the route point names with single spaces, for example "EDDC DRESDEN EDAK".
        return MainActivity.currentRoute.stream().map(p -> p.name).collect(Collectors.joining(" "));
    }

    private static void cancel(Dialog d) {
        // Closes a route dialog through its own cancel button rather than by dismissing it.
        d.findViewById(R.id.cancel).performClick();
    }

    /** Clicks v, types term into the search dialog it opens and picks the first point found. */
    private static void search(View v, String term) {
        // The first row view is built by the adapter and clicked directly, picking the first point
        // found for the term.
        modal(v, d -> {
            ((EditText) d.findViewById(R.id.searchTerm)).setText(term);
            ListView l = d.findViewById(R.id.points);
            l.getAdapter().getView(0, null, l).performClick();
        });
    }

    private static View row(RoutePlanningActivity rp, int i) {
        // A new view is requested with no recycled view, so it always reflects the current route.
        ListView l = rp.findViewById(R.id.routeList);
        return l.getAdapter().getView(i, null, l);
    }

    private static String name(RoutePlanningActivity rp, int i) {
        // The point's name as the row shows it, such as "EDAK (GROSSENHAIN)" for an airport.
        return ((TextView) row(rp, i).findViewById(R.id.itemName)).getText().toString();
    }
}
