/*
 * Starts MainActivity with the DE base map and a traffic source in collisionWarning (OGN or
 * STRATUX). The tests then feed GPS fixes or NMEA/FLARM sentences and read private MainActivity
 * fields (stratuxObjects, gpsSource, stratuxHasGPSFix) by reflection. start keeps its controller
 * in the static main, so the @After method can disconnect stratuxConnection and destroy the
 * activity; every test must call start. waitFor idles the main looper every 50 ms until a
 * condition holds or time runs out.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import de.ralvavo.simplevfr.util.StratuxObject;
import de.ralvavo.simplevfr.standin.Backend;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.zenratix.network.asyncsocket.AsyncConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Traffic from OGN and from a Stratux: connection, drawn objects, collision warning, Stratux as GPS source. */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {
    /**
     * The controller is set by start and used by exit after each test.
     */
    private static ActivityController<MainActivity> main;

    /** Closes the link as Exit does, so the next test's connection is not queued behind this one. */
    @After
    public void exit() {
        AsyncConnection c = field(main.get(), "stratuxConnection");
        if (c != null) c.disconnect();
        main.pause().stop().destroy();
    }

    @Test
    public void ognTrafficWithCollisionWarning() throws Exception {
        // At most 40 fixes, each followed by up to 1 s of waiting for D00777 to get a level above
        // 0.
        MainActivity a = start("OGN");
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // fly east at about 50 m/s at 51°05.9994' (the beacon rounds it to 5106.00N); the OGN stand-in sends D00777 on a course crossing ours 6 s ahead
        for (int i = 0; i < 40 && !waitFor(() -> level(a, "D00777") > 0, 1000); i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(51.09999);
            // Each fix moves 50/69950 degrees further east, and the elapsed time of consecutive
            // fixes is 1 s apart.
            l.setLongitude(13.60 + i * 50 / 69950.0);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(i * 1000000000L);
            shadowOf(lm).simulateLocation(l);
        }
        // Once an alarm shows, its level must be exactly 2.
        assertEquals(2, level(a, "D00777"));
        assertWarningAndMarker(a, "D00777");
        // DD9A41 must be present, but no warning is checked for it.
        assertTrue(objects(a).containsKey("DD9A41"));
    }

    @Test
    public void ognThenStratuxGivesStratuxTrafficAndPosition() throws Exception {
        MainActivity a = start("OGN");
        assertTrue(waitFor(() -> field(a, "stratuxHasGPSFix"), 5000));
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("collisionWarning", "STRATUX")
                .putString("stratuxIP", "127.0.0.1").putString("stratuxPort", "2000").commit();
        a.onActivityResult(4, 1, null); // back from the settings, changed
        // Up to 10 s for DDA1B2 to raise an alarm while gpsSource reads 2.
        assertTrue(waitFor(() -> level(a, "DDA1B2") > 0 && (Integer) field(a, "gpsSource") == 2, 10000));
        assertWarningAndMarker(a, "DDA1B2");
        // The current location must lie 3000 m ± 100 m from 51.1343, 13.7680.
        float[] d = new float[1];
        Location.distanceBetween(51.1343, 13.7680, a.currentLocation.getLatitude(), a.currentLocation.getLongitude(), d);
        assertEquals(3000, d[0], 100);
    }

    @Test
    public void stratuxSentencesKeepHemispheresAndSkipAnEmptyAlarmField() throws Exception {
        MainActivity a = start("STRATUX");
        // Hemisphere letters set the signs: 3351.00000 S gives -(33 + 51/60) = -33.85, and
        // 15112.00000 W gives -(151 + 12/60) = -151.2.
        a.didReceiveData("$GPRMC,120000.00,A,3351.00000,S,15112.00000,W,90.0,45.0,170624,,,A*00");
        a.didReceiveData("$GPGGA,120000.00,3351.00000,S,15112.00000,W,1,09,0.9,600.0,M,44.0,M,,*00");
        // Relative north 300 and east 400 give AB12CD a position, whose latitude is recorded.
        a.didReceiveData("$PFLAA,0,300,400,50,2,AB12CD,90,,50,0.0,1*00");
        double lat = objects(a).get("AB12CD").location.getLatitude();
        // With the first field empty, this sentence must be skipped, so the relative 900/900 must
        // leave the latitude exactly as it was (tolerance 0).
        a.didReceiveData("$PFLAA,,900,900,50,2,AB12CD,90,,50,0.0,1*00");
        assertEquals(-33.85, a.currentLocation.getLatitude(), 1e-6);
        assertEquals(-151.2, a.currentLocation.getLongitude(), 1e-6);
        assertEquals(lat, objects(a).get("AB12CD").location.getLatitude(), 0);
    }

    /** Slip: an object first known by its distance alone kept its circle, and no marker, once it reported a position. */
    @Test
    public void stratuxObjectReportingItsPositionTurnsFromCircleToMarker() throws Exception {
        MainActivity a = start("STRATUX");
        // The empty relative-east field leaves AB12CD known only by distance at first.
        a.didReceiveData("$PFLAA,0,300,,50,2,AB12CD,90,,50,0.0,1*00");
        draw(a);
        a.didReceiveData("$PFLAA,0,300,400,50,2,AB12CD,90,,50,0.0,1*00");
        draw(a);
        // Class names of every overlay with id STROBJ_AB12CD are joined, so a circle left next to
        // the marker would make the string longer than "Marker".
        StringBuilder drawn = new StringBuilder();
        for (Overlay o : a.offlineMapView.getMapUtils().getMap().getOverlays())
            if (o instanceof OverlayWithIW && "STROBJ_AB12CD".equals(((OverlayWithIW) o).getId())) drawn.append(o.getClass().getSimpleName());
        assertEquals("Marker", drawn.toString());
    }

    private static void draw(MainActivity a) {
        // lastDisplayStratuxObjects is set to 0 before each reflective call to
        // displayStratuxObjects, so both draws start from the same value.
        ReflectionHelpers.setField(a, "lastDisplayStratuxObjects", 0L);
        ReflectionHelpers.callInstanceMethod(a, "displayStratuxObjects");
    }

    /** MainActivity with a map and the given traffic source; the connectivity broadcast a device sends on registration starts the link. */
    private static MainActivity start(String source) throws Exception {
        // The map is copied into external storage under SimpleVFR/maps. Files.copy without options
        // throws if the target file already exists.
        Application app = AppHarness.device();
        File maps = new File(Environment.getExternalStorageDirectory(), "SimpleVFR/maps");
        maps.mkdirs();
        Files.copy(new File(Backend.OUT, "DE_base.sqlite").toPath(), new File(maps, "DE_base.sqlite").toPath());
        // gpsUpdateInterval 10 is committed along with the source and callsign, before the
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("collisionWarning", source)
                .putString("ognCallsign", "DEABC").putString("gpsUpdateInterval", "10").commit();
        MainActivity a = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets the broadcast reach its receiver before the test goes on.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void assertWarningAndMarker(MainActivity a, String id) throws Exception {
        // Up to 3 s for the latest popup to be showing with "Traffic collision warning" as its
        // first child's text.
        assertTrue(waitFor(() -> {
            PopupWindow p = shadowOf(a.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing()
                    && ((TextView) ((ViewGroup) p.getContentView()).getChildAt(0)).getText().toString().equals("Traffic collision warning");
        }, 3000));
        boolean marker = false;
        // Then some overlay must be a Marker whose id is STROBJ_ plus the object's id.
        for (Overlay o : a.offlineMapView.getMapUtils().getMap().getOverlays())
            marker |= o instanceof Marker && ("STROBJ_" + id).equals(((Marker) o).getId());
        assertTrue(marker);
    }

    private static boolean waitFor(BooleanSupplier ok, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The do-while checks at least once, even when ms is 0 or negative.
        do {
            ShadowLooper.idleMainLooper();
            if (ok.getAsBoolean()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private static int level(MainActivity a, String id) {
        StratuxObject o = objects(a).get(id);
        // -1 marks an object not yet in the map, so it can be told apart from any alarm level.
        return o == null ? -1 : o.alarmLevel;
    }

    private static Map<String, StratuxObject> objects(MainActivity a) {
        return field(a, "stratuxObjects");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(MainActivity a, String name) {
        try {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
