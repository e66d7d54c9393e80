/*
 * Tests NOTAM retrieval and display: dialogs for an airport, an area and the route; the HTTP
 * helper in RemoteFile; and the settings sync-now action that stores NOTAMs and draws their areas
 * on the map. The dialog tests go through notams(), which shows a dialog, waits until its loading
 * view is gone and joins the text of its rows. query() reads single values from the airspaces
 * database to check what was stored. airport() builds the route points placed in the static
 * MainActivity.currentRoute before a dialog without a point is opened, so that dialog reads the
 * route.
 */
package de.ralvavo.simplevfr;

import static de.ralvavo.simplevfr.MapLayersTest.ids;
import static de.ralvavo.simplevfr.WeatherTest.rows;
import static de.ralvavo.simplevfr.WeatherTest.startWithMaps;
import static de.ralvavo.simplevfr.WeatherTest.text;
import static de.ralvavo.simplevfr.AppHarness.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import com.sun.net.httpserver.HttpServer;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.NOTAMDialog;
import de.ralvavo.simplevfr.util.RemoteFile;
import de.ralvavo.simplevfr.util.RoutePoint;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: NOTAMs for an airport, an area and a route; sync now; NOTAM areas on the map. */
@RunWith(RobolectricTestRunner.class)
public class NotamTest {

    @Test
    public void airportNotamsComeFromTheBackendInIcaoForm() throws Exception {
        MainActivity main = startWithMaps();
        String text = notams(new NOTAMDialog(main, airport("EDDC", 51.1328, 13.7672)));
        // The Q) line's position matches the airport rounded to minutes: 0.1328 × 60 ≈ 08' gives
        // 5108N, and 0.7672 × 60 ≈ 46' gives 1346E. A line break follows before A) EDDC.
        assertTrue(text, text.contains("Q) EDWW/MRLC/IV/NBO / A /000/999/5108N") && text.contains("1346E\nA) EDDC B) "));
        assertTrue(text, text.contains("E) RWY 04/22 CLSD DUE TO WIP."));
        // After the first dialog, two EDDC NOTAMs are stored. A second dialog for the same airport
        // must render exactly the same text.
        assertEquals("2", query(main, "SELECT COUNT(*) FROM notams WHERE airport = ?", "EDDC"));
        assertEquals(text, notams(new NOTAMDialog(main, airport("EDDC", 51.1328, 13.7672))));
        // With only EDDC's NOTAMs saved, the route reads EDAK's from the backend.
        MainActivity.currentRoute.clear();
        MainActivity.currentRoute.add(airport("EDDC", 51.1328, 13.7672));
        MainActivity.currentRoute.add(airport("EDAK", 51.3081, 13.5556));
        // A NOTAMDialog built without a point covers every airport on currentRoute. The expected
        // text holds one line from each of the two airports.
        String route = notams(new NOTAMDialog(main));
        assertTrue(route, route.contains("E) RWY 04/22 CLSD DUE TO WIP.") && route.contains("E) AD CLSD FOR VFR FLIGHTS EXC PPR."));
    }

    /** Requests to the NOTAM services: a plain http download carries its headers, and POST data reaches the server. */
    @Test
    public void remoteFileSendsHeadersAndPostData() throws Exception {
        Application app = AppHarness.device();
        // Port 0 lets the system pick a free port, which is read back through getAddress() to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            // The handler echoes the Device request header and the request body, joined by a
            // space, so one reply shows both. The GET download has no body and yields "uuid ". The
            // POST sends no Device header, so getFirst returns null and the string reads "null
            // grant_type=…".
            byte[] out = (x.getRequestHeaders().getFirst("Device") + " " + new String(x.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            // Closing the exchange ends the response so the client's read completes.
            x.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/";
            File f = new File(app.getCacheDir(), "notamsTMP.db.zip");
            // The download succeeds with true and writes the response body into f, which is then
            // read back byte for byte.
            assertTrue(RemoteFile.loadFileFromURL(app, url, new HashMap<>(Map.of("Device", "uuid")), f.getPath(), null, null, 0, 2000));
            assertEquals("uuid ", new String(Files.readAllBytes(f.toPath()), UTF_8));
            // The POST variant returns the response body as a string instead of writing a file.
            assertEquals("null grant_type=client_credentials", RemoteFile.loadStringFromURLWithPostData(app, url, "grant_type=client_credentials", 2000));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void syncNowStoresNotamsAndTheirAreasAreDrawnOnTheMap() throws Exception {
        MainActivity main = startWithMaps();
        // SettingsActivity is built with a currentLocation extra holding a Location with an empty
        // provider name.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(main, SettingsActivity.class).putExtra("currentLocation", new Location(""))).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("autoDownloadNOTAMSyncNow").performClick();
        // The sync reports its result in an AlertDialog, and waitFor polls until that dialog is
        // the latest one shown.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog done = ShadowDialog.getLatestDialog();
        // The resource text holds literal backslash-n pairs, which are turned into line separators
        // before comparing with the trimmed message.
        assertEquals(settings.getString(R.string.forceDownloadNOTAMsOKText).replace("\\n", System.lineSeparator()),
                text(done.findViewById(android.R.id.message)).trim());
        // A stored row for EDCM carries EDDZ in its nof column, which proves the sync wrote the
        // NOTAMs to the database.
        assertEquals("EDDZ", query(main, "SELECT nof FROM notams WHERE airport = ?", "EDCM"));
        // The map is zoomed in once before its overlay ids are read. The two NOTAM areas must then
        // be present as NOTAMAREA_5 and NOTAMAREA_6.
        main.findViewById(R.id.zoomIn).performClick();
        Set<String> ids = ids(((MyOfflineMapView) main.findViewById(R.id.map)).getMapUtils().getMap());
        assertTrue(ids.toString(), ids.contains("NOTAMAREA_5") && ids.contains("NOTAMAREA_6"));
    }

    @Test
    public void storedNotamsServeAnAreaAndTheRoute() throws Exception {
        MainActivity main = startWithMaps();
        // The NOTAMs for all countries are stored first, so the area and route dialogs below read
        // saved rows.
        assertTrue(MainActivity.retrieveNOTAMsForAllCountries(main));
        // The third argument lists the area ids to show, here "5". That area's Q) line ends in
        // 0000N0000E with an EDMM header.
        String area = notams(new NOTAMDialog(main, airport("EDDC", 51.1328, 13.7672), new ArrayList<>(List.of("5"))));
        assertTrue(area, area.contains("\nEDMM\nB0457/") && area.contains("/000/045/0000N0000E\nA) EDMM B) ")
                && area.contains("E) TEMPO RESTRICTED AREA ACTIVATED 3NM RADIUS"));
        MainActivity.currentRoute.add(airport("EDDC", 51.1328, 13.7672));
        MainActivity.currentRoute.add(airport("EDAK", 51.3081, 13.5556));
        String route = notams(new NOTAMDialog(main));
        assertTrue(route, route.contains("E) AD HR OF SER 0600-2000.") && route.contains("/000/999/5118N1333E\nA) EDAK B) ")
                && route.contains("E) AD CLSD FOR VFR FLIGHTS EXC PPR."));
        // After the route dialog the route point still has the name EDAK and a null notam field,
        // so the dialog leaves the route's points as they were.
        assertEquals("EDAK", MainActivity.currentRoute.get(1).name);
        assertEquals(null, MainActivity.currentRoute.get(1).notam);
    }

    /**
     * Builds an AIRPORT route point whose name is its ICAO code. It is used here and by other
     * tests to fill currentRoute or to open an airport dialog.
     */
    static RoutePoint airport(String icao, double lat, double lon) {
        RoutePoint p = new RoutePoint();
        p.type = RoutePoint.PointType.AIRPORT;
        p.icao = icao;
        p.name = icao;
        p.latitude = lat;
        p.longitude = lon;
        return p;
    }

    /**
     * Shows the dialog, waits until the gettingNOTAMs view is GONE, then appends the text of each
     * row of the airports list in order, with no separator.
     */
    static String notams(NOTAMDialog d) throws Exception {
        d.show();
        waitFor(() -> d.findViewById(R.id.gettingNOTAMs).getVisibility() == View.GONE);
        StringBuilder b = new StringBuilder();
        for (View r : rows(d.findViewById(R.id.airports))) b.append(text(r));
        return b.toString();
    }

    /**
     * Runs one query with a single bound argument on the airspaces database. It returns the first
     * column of the first row as a string, or null when no row matches. The try-with-resources
     * block closes the cursor.
     */
    static String query(MainActivity main, String sql, String arg) {
        try (Cursor c = DatabasePool.getInstance().getDbAirspaces(main).rawQuery(sql, new String[] {arg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
