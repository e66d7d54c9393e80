/*
 * Drives ManageWaypointsActivity, started from MainActivity with a chosen current location. The
 * tests add a waypoint from the position or from typed coordinates, list and delete it, and export
 * and import the XML file. Stored waypoints are read back through Airspaces, rows are built by the
 * list adapter, and field or dialog text is read through AppHarness.text.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.Waypoint;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Manage waypoints (job 7): add by position or coordinates, list, delete, export and import XML. */
@RunWith(RobolectricTestRunner.class)
public class ManageWaypointsTest {

    @Test
    public void addsCurrentPositionListsAndDeletes() {
        ManageWaypointsActivity a = start(51.1328, 13.7672);
        ((EditText) a.findViewById(R.id.wpName)).setText("HOME");
        AppHarness.button(a, "Position").performClick();
        // 51.1328 degrees: 0.1328 × 60 = 7.968 minutes, so 7 minutes; then 0.968 × 60 = 58.08
        // seconds.
        assertEquals("N 51° 7' 58.08\"", text(a, R.id.wpLatitude));
        AppHarness.button(a, "Add").performClick();
        assertEquals("HOME", text(row(a, 0), R.id.itemName));
        // 13.7672 degrees: 0.7672 × 60 = 46.032 minutes, and 0.032 × 60 = 1.92 seconds.
        assertEquals("N 51° 7' 58.08\" E 13° 46' 1.92\"", text(row(a, 0), R.id.itemCoordinates));
        row(a, 0).findViewById(R.id.deletePoint).performClick();
        assertEquals(0, ((ListView) a.findViewById(R.id.waypointList)).getCount());
        // Deleting the row also removes the waypoint from storage.
        assertTrue(Airspaces.getWaypoints(a).isEmpty());
    }

    @Test
    public void exportsAndImportsXml() throws Exception {
        ManageWaypointsActivity a = start(0, 0);
        Waypoint w = new Waypoint();
        w.name = "HOME";
        w.latitude = 51.5;
        w.longitude = -0.25;
        Airspaces.addWaypoint(a, w);
        AppHarness.button(a, "Export").performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Export writes into cache/flights and shares the file through the file provider's content
        // URI.
        assertEquals("content://de.ralvavo.simplevfr.fileprovider/flights/waypoint.xml",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        File xml = new File(a.getCacheDir(), "flights/waypoint.xml");
        // Coordinates are written with twelve decimals.
        assertTrue(new String(Files.readAllBytes(xml.toPath())).contains("<waypoint lat=\"51.500000000000\" lon=\"-0.250000000000\">HOME</waypoint>"));
        w.latitude = 10;
        Airspaces.deleteWaypoint(a, Airspaces.getWaypoints(a).get(0));
        // Replaces the stored waypoint with one of the same name at latitude 10, so an import that
        // brings back 51.5 proves the file was read.
        Airspaces.addWaypoint(a, w);
        AppHarness.button(a, "Import").performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Feeds the exported file back as the document picker's result.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xml)));
        ArrayList<Waypoint> all = Airspaces.getWaypoints(a);
        // A same-named waypoint is replaced, not added a second time.
        assertEquals(1, all.size());
        assertEquals(51.5, all.get(0).latitude, 1e-9);
        // -0.25 degrees of longitude is west 0 degrees 15 minutes.
        assertEquals("N 51° 30' 0\" W 0° 15' 0\"", text(row(a, 0), R.id.itemCoordinates));
        // A waypoint without a latitude fails the import and keeps the stored one of its name.
        Files.write(xml.toPath(), "<waypoints><waypoint lon=\"3\">HOME</waypoint></waypoints>".getBytes());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xml)));
        assertEquals(a.getString(R.string.problemLoadingWaypoints), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Airspaces.getWaypoints(a).size());
        assertEquals(51.5, Airspaces.getWaypoints(a).get(0).latitude, 1e-9);
    }

    @Test
    public void addChecksNameAndCoordinates() {
        ManageWaypointsActivity a = start(0, 0);
        enter(a, "", "N 50:00:00", "E 10:00:00");
        assertEquals(a.getString(R.string.wpNameEmpty), shownMessage());
        enter(a, "TWO", "N 50:x", "E 10");
        assertEquals(a.getString(R.string.wpInvalidCoordinates), shownMessage());
        // Seconds may use a decimal comma and parts may be split by colons: S 33°52'04,5" is -(33
        // + 52/60 + 4.5/3600), and W 151:12 is -(151 + 12/60) = -151.2.
        enter(a, "SYD", "S 33°52'04,5\"", "W 151:12");
        // The earlier two entries were rejected, so SYD is the only stored waypoint.
        Waypoint w = Airspaces.getWaypoints(a).get(0);
        assertEquals(-(33 + 52 / 60.0 + 4.5 / 3600), w.latitude, 1e-9);
        assertEquals(-151.2, w.longitude, 1e-9);
        // A second waypoint named SYD fails to save.
        enter(a, "SYD", "N 1", "E 1");
        assertEquals(a.getString(R.string.wpErrorSaving), shownMessage());
    }

    // ---- helpers ----

    private static ManageWaypointsActivity start(double lat, double lon) {
        MainActivity main = AppHarness.startMain().get();
        // The location is set before the intent is built, because the intent carries it as the
        // currentLocation extra.
        main.currentLocation.setLatitude(lat);
        main.currentLocation.setLongitude(lon);
        Intent i = new Intent(main, ManageWaypointsActivity.class).putExtra("currentLocation", main.currentLocation);
        return Robolectric.buildActivity(ManageWaypointsActivity.class, i).setup().get();
    }

    private static void enter(ManageWaypointsActivity a, String name, String lat, String lon) {
        ((EditText) a.findViewById(R.id.wpName)).setText(name);
        ((EditText) a.findViewById(R.id.wpLatitude)).setText(lat);
        ((EditText) a.findViewById(R.id.wpLongitude)).setText(lon);
        AppHarness.button(a, "Add").performClick();
    }

    private static String shownMessage() {
        // The message of the latest shown dialog.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static View row(ManageWaypointsActivity a, int i) {
        ListView l = a.findViewById(R.id.waypointList);
        // A null convertView makes the adapter build a fresh row on each call.
        return l.getAdapter().getView(i, null, l);
    }

    private static String text(Object v, int id) {
        // Accepts an Activity, read through its decor view, or a View.
        View root = v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : (View) v;
        return AppHarness.text(root, id);
    }
}
