/*
 * Checks which overlays the map shows after region DE is installed, and what the map buttons and
 * keys do. Overlays are identified by id: ids collects the id of each overlay that has one, and
 * kinds keeps the part before the first underscore, so tests compare layer kinds such as AIRSPACE
 * or CIRCUIT. installRegion and install load the region through MapManager from the local Backend
 * server. settle waits while background loading posts its results to the main looper, and drag
 * sends a touch gesture. ManageMapsTest reuses installRegion, settle and kinds.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import de.ralvavo.simplevfr.standin.Backend;
import de.ralvavo.simplevfr.util.AirportMapLabel;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.AirspacesDBHelper;
import de.ralvavo.simplevfr.util.CallBack;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.MapManager;
import de.ralvavo.simplevfr.util.Waypoint;
import de.ralvavo.simplevfr.util.Weather;
import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 2: the map layers drawn from the installed region, and the map buttons. */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
    @Test
    public void mapShowsInstalledLayersAndButtonsChangeTheView() throws Exception {
        MainActivity first = installRegion();
        Waypoint w = new Waypoint();
        w.name = "HOME";
        w.latitude = 51.10;
        w.longitude = 13.70;
        Airspaces.addWaypoint(first, w);
        // NOTAMs and weather are fetched first, so the NOTAMAREA and WEATHER overlays have data to
        // draw.
        MainActivity.retrieveNOTAMsForAllCountries(first);
        new Weather().getDataFromRalvavo(first);
        // commit writes these synchronously, before the next MainActivity reads them.
        PreferenceManager.getDefaultSharedPreferences(first).edit().putBoolean("settingsAirspacesIFRRP", true)
                .putBoolean("autoZoomCircuit", false).commit();

        // A second activity, built after the data and preferences are in place, draws them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        MapView map = main.offlineMapView.getMapUtils().getMap();
        assertTrue(kinds(map).containsAll(Arrays.asList("AD", "CTR", "AIRSPACE", "RESTRICTED", "TMZ", "RMZ", "FIR",
                "NAVAID", "CRP", "BREPPOINT", "WAYPOINT", "NOTAMAREA", "WEATHER")));
        main.findViewById(R.id.zoomIn).performClick();
        // Each zoom button press changes the level by 1, giving 10.4 after one zoom in and 8.4
        // after two zoom outs.
        assertEquals(10.4, map.getZoomLevelDouble(), 0.01);
        main.findViewById(R.id.zoomOut).performClick();
        main.findViewById(R.id.zoomOut).performClick();
        assertEquals(8.4, map.getZoomLevelDouble(), 0.01);
        assertTrue(kinds(map).contains("REPPOINT"));

        Location edak = new Location(LocationManager.GPS_PROVIDER);
        edak.setLatitude(51.3081);
        edak.setLongitude(13.5556);
        edak.setTime(System.currentTimeMillis());
        // A simulated GPS fix; after three zoom-ins and settling, the map centre must follow it.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(edak);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) main.findViewById(R.id.zoomIn).performClick();
        settle();
        assertEquals(51.3081, map.getMapCenter().getLatitude(), 0.001);
        assertTrue(kinds(map).contains("CIRCUIT"));
        main.findViewById(R.id.switchMapButton).performClick();
        // Switching shows the airport map overlay in place of the circuits.
        assertTrue(kinds(map).contains("AIRPORTMAP"));
        assertFalse(kinds(map).contains("CIRCUIT"));
        // Slip: the switch drew circuits that the settings turn off.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("settingsAirportsCircuits", false).commit();
        main.findViewById(R.id.switchMapButton).performClick();
        assertFalse(kinds(map).contains("CIRCUIT"));

        map.setMapOrientation(40);
        main.findViewById(R.id.northUpButton).performClick();
        // North-up turns the map from 40 degrees back to 0.
        assertEquals(0, map.getMapOrientation(), 0.01);

        // While locked, a drag leaves the centre unchanged; the second press unlocks.
        main.findViewById(R.id.lockUnlockButton).performClick();
        IGeoPoint centre = map.getMapCenter();
        drag(map);
        assertEquals(centre, map.getMapCenter());
        main.findViewById(R.id.lockUnlockButton).performClick();
        drag(map);
        assertNotEquals(centre, map.getMapCenter());
        View centreButton = main.findViewById(R.id.centerButton);
        // After the map is moved away the centre button shows, and pressing it recentres the map
        // and hides the button again.
        assertEquals(View.VISIBLE, centreButton.getVisibility());
        centreButton.performClick();
        assertEquals(centre.getLatitude(), map.getMapCenter().getLatitude(), 0.001);
        assertEquals(View.INVISIBLE, centreButton.getVisibility());

        View qnh = main.findViewById(R.id.qnhButton);
        ((ViewGroup) qnh.getParent()).getChildAt(((ViewGroup) qnh.getParent()).indexOfChild(qnh) + 1).performClick();
        assertEquals("BRIGHT", PreferenceManager.getDefaultSharedPreferences(main).getString("colorSchema", ""));
        assertEquals(main.getColor(R.color.colorSchemaBrightForeground), ((TextView) main.findViewById(R.id.altitude)).getCurrentTextColor());

        // Slip: every key was consumed, so volume keys without zoom and the back key did nothing.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back key down and up must reach the activity and finish it.
        assertTrue(main.isFinishing());
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("volumeForZoom", false).commit();
        // With volumeForZoom off, onKeyDown returns false, so the volume key is not consumed.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    /** Slip: the view filter missed an airspace larger than the view, whose corners all lie outside it. */
    @Test
    public void airspaceCoveringTheWholeViewIsDrawn() throws Exception {
        MainActivity first = installRegion();
        ContentValues big = new ContentValues();
        big.put("id", 99);
        big.put("country", "DE");
        big.put("category", "C");
        big.put("floor", "2500");
        big.put("floorUnit", "FT");
        // Latitude and longitude are comma-separated lists of a closed ring whose corners span 49
        // to 54 N and 10 to 17 E; the bound columns repeat that extent.
        big.put("lat", "49,49,54,54,49");
        big.put("lng", "10,17,17,10,10");
        big.put("bound_north", 54);
        big.put("bound_west", 10);
        big.put("bound_south", 49);
        big.put("bound_east", 17);
        // Inserted straight into the pooled airspace database, which the next activity draws from.
        DatabasePool.getInstance().getDbAirspaces(first).insert("airspaces", null, big);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertTrue(ids(main.offlineMapView.getMapUtils().getMap()).contains("AIRSPACE_99"));
    }

    /** Slip: at zoom 15 exactly an airport map label fell through every band and took the smallest text. */
    @Test
    public void airportMapLabelAtZoom15IsLarge() {
        MapView map = AppHarness.startMain().get().offlineMapView.getMapUtils().getMap();
        MainActivity.currentZoomLevel = 15.0;
        float[] size = new float[1];
        // The Canvas subclass records the text size the label draws with, instead of drawing.
        new AirportMapLabel(map, "09", 20, new GeoPoint(51.13, 13.77), 0).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) { size[0] = paint.getTextSize(); }
        }, map.getProjection());
        // At zoom 15 the label's text is 0.7 × its size of 20, in dp, which is 14 dp.
        assertEquals(0.7f * 20 * MainActivity.dp, size[0], 0.01f);
    }

    /** Slip: a forced redraw that removed the last overlay read that index again, past the list's end. */
    @Test
    public void forcedRedrawRemovesTheLastAirspaceOverlay() {
        MainActivity main = AppHarness.startMain().get();
        MapView map = main.offlineMapView.getMapUtils().getMap();
        Polygon fir = new Polygon();
        fir.setId("FIR_0");
        // The added FIR overlay is the last entry in the overlay list.
        map.getOverlays().add(fir);
        Airspaces.drawAirspaces(main, map, main.offlineMapView.getMapUtils(), true);
        assertFalse(ids(map).contains("FIR_0"));
    }

    /** Slips: the upgrade from version 9 added notamAreas columns that onCreate had just made; after a failed open the pool never opened again. */
    @Test
    public void airspaceDatabaseOpensAfterAFailedOpenAndFromVersion9() {
        Application app = AppHarness.device();
        String dir = MainActivity.dataDir;
        MainActivity.dataDir = dir + "gone/away/";
        // A data directory nested under directories that do not exist makes the open throw; after
        // restoring the path, the next call must open.
        assertThrows(RuntimeException.class, () -> DatabasePool.getInstance().getDbAirspaces(app));
        MainActivity.dataDir = dir;
        // A file created at version 9 makes the pool's open run the upgrade, which must reach
        // version 12.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dir + AirspacesDBHelper.DATABASE_NAME, null);
        old.setVersion(9);
        old.close();
        assertEquals(12, DatabasePool.getInstance().getDbAirspaces(app).getVersion());
    }

    /** First start, then region DE installed by the app's MapManager from the Backend stand-in. */
    static MainActivity installRegion() {
        MainActivity main = AppHarness.startMain().get();
        install(main);
        return main;
    }

    /** Region DE (airspaces and base map) installed by the app's MapManager from the Backend stand-in into MainActivity.mapDir. */
    static void install(Context c) {
        // The expected size is the length of the file in Backend.OUT, and onError throws
        // AssertionError, so any install error fails the calling test.
        for (String file : new String[]{"DE.dbzip", "DE_base.sqlite"})
            MapManager.installMap(c, "http://localhost:" + Backend.PORT + "/maps/" + file, file, null, null,
                    new File(Backend.OUT, file).length(), new CallBack() {
                        public void onSuccess(Context c, int code, String info) {}
                        public void onError(Context c, int code, String info) { throw new AssertionError(info); }
                        public void progress(Context c, int code, String info) {}
                        public void setData(int what, Object obj) {}
                    });
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            // Eight rounds of 150 ms give background threads about 1.2 s of wall time, idling the
            // main looper each round so their posted results are applied.
            Thread.sleep(150);
            ShadowLooper.idleMainLooper();
        }
    }

    static void drag(MapView map) {
        long t = SystemClock.uptimeMillis();
        // The gesture runs from (100,100) in three 30-pixel steps to (190,190) over 100 ms.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 3; i++)
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100 + i * 30, 100 + i * 30, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 190, 190, 0));
        ShadowLooper.idleMainLooper();
    }

    static Set<String> ids(MapView map) {
        Set<String> ids = new TreeSet<>();
        for (Overlay o : map.getOverlays())
            if (o instanceof OverlayWithIW && ((OverlayWithIW) o).getId() != null) ids.add(((OverlayWithIW) o).getId());
        return ids;
    }

    static Set<String> kinds(MapView map) {
        Set<String> kinds = new TreeSet<>();
        // "AIRSPACE_99" becomes "AIRSPACE", and an id without an underscore is kept whole.
        for (String id : ids(map)) kinds.add(id.replaceAll("_.*", ""));
        return kinds;
    }
}
