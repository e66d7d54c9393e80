package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.NextAirspace;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: the position from GPS and what the main screen shows from it. */
@RunWith(RobolectricTestRunner.class)
public class GpsPositionTest {
    private ActivityController<MainActivity> main;

    /** On the emulator: take-off at EDAK in the Bremen FIR, heading south for the Muenchen FIR, landing at EDCM. */
    @Test
    public void fixesShowPositionAirfieldsAndFlightTimes() throws Exception {
        MainActivity a = start(false);
        fix(a, 51.3081, 13.5556);
        fix(a, 51.3081, 13.5756);
        assertEquals("1378 155 90 ° 7", text(a, R.id.altitude, R.id.gs, R.id.track, R.id.nSatellite));
        assertTrue((text(a, R.id.time) + " " + popup(a)).matches("(?s)\\d\\d:\\d\\d Grossenhain Info;122.830 MHz;.*"));
        fix(a, 51.27, 13.5756);
        assertEquals("EDAK 2 NM 342° Bremen Information (119.650 MHz) FIR boundary in 2 minutes. Contact:;Muenchen Information;126.950 MHz;",
                text(a, R.id.nearestAirfield, R.id.currentFIS) + " " + popup(a));
        assertEquals("51.27,13.5756,0.0", a.offlineMapView.getMapUtils().getMap().getOverlays().stream().filter(o -> o instanceof Marker
                && "MYCURRENTPOSITION".equals(((Marker) o).getId())).map(o -> ((Marker) o).getPosition().toString()).findFirst().get());
        assertEquals(View.VISIBLE, a.findViewById(R.id.verticalProfile).getVisibility());
        fix(a, 51.2969, 14.1275);
        fix(a, 51.2969, 14.1276);
        assertTrue(text(a, R.id.airborneInfo, R.id.landingInfo).matches("Airborne: EDAK GROSSENHAIN at .*Landed: EDCM KAMENZ at .*"));
    }

    /** On a device: the fix's speed, track, altitude and NMEA satellites; airborne above 50 km/h; the CTR ahead warned at its altitudes only. */
    @Test
    public void deviceFixesDecideTakeOffLandingAndAirspaceWarning() throws Exception {
        MainActivity a = start(true);
        fix(a, 51.20, 13.45, 13.9f, 90, 130);
        assertEquals("-- -- -- 0", text(a, R.id.altitude, R.id.gs, R.id.track, R.id.nSatellite));
        // Satellites in view are no fix (slip: GSV set one); GGA's fix quality 1 is.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateNmeaMessage("$GPGSV,3,1,09,05,40,083,46*7A", 0);
        fix(a, 51.20, 13.455, 13.9f, 90, 130);
        assertEquals("-- -- -- 9", text(a, R.id.altitude, R.id.gs, R.id.track, R.id.nSatellite));
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateNmeaMessage("$GPGGA,120000.00,5112.000,N,01327.600,E,1,09,0.9,130.0,M,44.0,M,,*00", 0);
        fix(a, 51.20, 13.46, 13.9f, 90, 130);
        assertEquals("426 27 90 ° 9", text(a, R.id.altitude, R.id.gs, R.id.track, R.id.nSatellite));
        fix(a, 51.20, 13.47, 14.1f, 90, 130);
        fix(a, 51.20, 13.48, 13.9f, 90, 130);
        assertEquals(View.VISIBLE, a.findViewById(R.id.airborneLandingInfo).getVisibility());
        fix(a, 51.13, 13.55, 10, 90, 400);
        assertEquals("DRESDEN CTR;2500 ft;GND;", popup(a));
        fix(a, 51.13, 13.555, 10, 90, 1000);
        assertEquals("", popup(a));
    }

    /** Slip: a CTR whose box reaches past the view on every side was left out of the warning; here its part in view lies ahead. */
    @Test
    public void ctrReachingPastTheViewIsWarned() throws Exception {
        MainActivity a = start(true);
        DatabasePool.getInstance().getDbAirspaces(a).execSQL("INSERT INTO airspaces VALUES (98, 'DE', 'WIDE CTR', 'CTR', '2500', 'FT', 'MSL', '0', 'FT', 'GND', "
                + "'51.38,53.0,51.38,51.38,51.36,51.35,51.34,49.5,51.34,51.34,51.375,51.378,51.38', '13.50,13.53,13.54,13.57,16.0,13.57,13.57,13.54,13.53,13.50,13.50,11.0,13.50', 53.0, 11.0, 49.5, 16.0)");
        a.findViewById(R.id.zoomIn).performClick();
        a.findViewById(R.id.zoomOut).performClick();
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateNmeaMessage("$GPGGA,120000.00,5121.600,N,01327.000,E,1,09,0.9,400.0,M,44.0,M,,*00", 0);
        fix(a, 51.36, 13.45, 10, 90, 400);
        fix(a, 51.36, 13.451, 10, 90, 400);
        assertEquals("WIDE CTR;2500 ft;GND;", popup(a));
    }

    /** Slip: a northbound path crossing an airspace wider than the path, whose latitudes lie within the path's, left it out of the vertical profile. */
    @Test
    public void verticalProfileTakesAWideAirspaceAcrossTheNorthboundPath() throws Exception {
        MainActivity a = start(true);
        DatabasePool.getInstance().getDbAirspaces(a).execSQL("INSERT INTO airspaces VALUES (97, 'DE', 'STRIP CTR', 'CTR', '2500', 'FT', 'MSL', '0', 'FT', 'GND', "
                + "'51.40,51.40,51.45,51.45,51.40', '13.00,14.00,14.00,13.00,13.00', 51.45, 13.0, 51.40, 14.0)");
        a.findViewById(R.id.zoomIn).performClick();
        a.findViewById(R.id.zoomOut).performClick();
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateNmeaMessage("$GPGGA,120000.00,5118.000,N,01327.000,E,1,09,0.9,400.0,M,44.0,M,,*00", 0);
        fix(a, 51.30, 13.45, 50, 0, 400);
        fix(a, 51.301, 13.45, 50, 0, 400);
        List<NextAirspace> next = ReflectionHelpers.getField(a, "nextAirspaces");
        assertTrue(next.stream().anyMatch(n -> n.airspaceId.equals("CTR_97")));
    }

    /** Slip: the NMEA listener from the start was replaced by the resume's and never removed, so a paused app still took NMEA. */
    @Test
    public void pausedAppTakesNoNmea() throws Exception {
        MapLayersTest.installRegion();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        c.pause();
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateNmeaMessage("$GPGSV,3,1,09,05,40,083,46*7A", 0);
        MapLayersTest.settle();
        assertEquals(0, a.nSatellites);
    }

    /** Barometer: altitude from the pressure and the QNH set on its button; the altitude entered on the position info corrects it, here in metres, over a decimal correction from the settings. */
    @Test
    public void barometricAltitudeFollowsQnhAndEnteredAltitude() throws Exception {
        MainActivity a = start(false);
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("useBarometerAltitude", true).putBoolean("settingsUnitsElevation", false).putString("altitudeCorrection", "0.0").commit();
        var sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        main.pause().resume();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(MainActivity.pressureSensor).setValues(new float[]{1000}).setTimestamp(1).build());
        fix(a, 51.20, 13.45);
        assertEquals("QNH: 1013 hPa 109", text(a, R.id.qnhButton, R.id.altitude));
        answer(() -> a.findViewById(R.id.qnhButton).performClick(), "1000");
        assertEquals("QNH: 1000 hPa 0", text(a, R.id.qnhButton, R.id.altitude));
        answer(() -> a.findViewById(R.id.altitude).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)), "300");
        fix(a, 51.21, 13.45);
        assertEquals("300", text(a, R.id.altitude));
    }

    private MainActivity start(boolean onDevice) throws Exception {
        MainActivity first = MapLayersTest.installRegion();
        ((LocationManager) first.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(first);
        PreferenceManager.getDefaultSharedPreferences(first).edit().putString("gpsUpdateInterval", "5").putString("settingsUpdateInterval", "VERYFAST").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MapLayersTest.settle();
        if (onDevice) ShadowBuild.setFingerprint("google/oriole/oriole:15/AP4A/1:user/release-keys");
        return main.get();
    }

    /** A GPS fix with speed, bearing and altitude, which the emulator replaces; airspaces are checked at most every 1.5 s (VERYFAST), so each fix gets 3.6 s. */
    private static void fix(MainActivity a, double lat, double lon, float... speedBearingAltitude) throws Exception {
        SystemClock.sleep(1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        float[] given = Arrays.copyOf(speedBearingAltitude, 3);
        l.setSpeed(given[0]);
        l.setBearing(given[1]);
        l.setAltitude(given[2]);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        for (int i = 0; i < 3; i++) MapLayersTest.settle();
    }

    /** Opens the app's input dialog, types value and presses OK. */
    private static void answer(Runnable open, String value) throws Exception {
        open.run();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MapLayersTest.settle();
    }

    private static String text(MainActivity a, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> ((TextView) a.findViewById(id)).getText().toString()).reduce((x, y) -> x + " " + y).get();
    }

    /** The texts of the popup shown last, while it shows. */
    private static String popup(MainActivity a) {
        var p = shadowOf(a.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? texts(p.getContentView()) : "";
    }

    private static String texts(View v) {
        String s = v instanceof TextView ? ((TextView) v).getText() + ";" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
