/*
 * Tests WeatherDialog and the in-flight weather symbols against region DE, which startWithMaps
 * installs after setting MainActivity's static folders. weatherRows shows a dialog for a
 * RoutePoint, waits for the loading indicator to disappear, and inflates every adapter row. row
 * and assertText search a row's visible text as gathered by text. The static helpers are
 * package-private, and SettingsTest uses startWithMaps.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.ralvavo.simplevfr.AppHarness.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.Storage;
import de.ralvavo.simplevfr.util.WeatherDialog;
import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** Job 14: weather for a point (WeatherDialog, QNH take-over) and weather symbols during flight. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @Test
    public void pointWeatherShowsEveryReportAndHandsQnhToMainScreen() throws Exception {
        Application app = AppHarness.device();
        // A pressure sensor is added before the app starts, together with the useBarometerAltitude
        // setting.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("openWeatherMapAPIKey", "key")
                .putBoolean("useBarometerAltitude", true).commit();
        MainActivity main = startWithMaps();
        // The tapped point's own row is labelled "Tap", after the name set by point.
        List<View> rows = weatherRows(main, point(51.056, 13.838));
        assertText(row(rows, "Tap"), "Dresden", "gusts 22 kt");
        View eddc = row(rows, "EDDC (DRESDEN)");
        assertText(eddc, "Q1012 NOSIG", "TEMPO");
        assertText(row(rows, "Moritzburg"), "AUTO 23011G19KT");
        assertText(row(rows, "EDAR (PIRNA-PRATZSCHWITZ)"), "Dresden-Klotzsche (20 km): EDDC");
        // Taking the METAR QNH from the EDDC row sets the main screen's button to 1012, the value
        // in the report's Q1012.
        eddc.findViewById(R.id.useMetarQNH).performClick();
        assertEquals("QNH: 1012 hPa", ((TextView) main.findViewById(R.id.qnhButton)).getText().toString());
    }

    @Test
    public void reportOfTheUtcDayIsCurrentWhereverTheDeviceIs() throws Exception {
        TimeZone zone = TimeZone.getDefault(); // a device whose date differs from the UTC date now
        // Etc/GMT signs are inverted: Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14. At 05:00 UTC
        // the device reads 17:00 of the previous day; at 15:00 UTC it reads 05:00 of the next day.
        // So the device date always differs from the UTC date.
        TimeZone.setDefault(TimeZone.getTimeZone(ZonedDateTime.now(ZoneOffset.UTC).getHour() < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            assertText(row(weatherRows(startWithMaps(), point(51.165, 13.68)), "Moritzburg"), "AUTO 23011G19KT");
        } finally {
            // Restoring the zone in finally keeps later tests in the usual zone even if the check
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void weatherDuringFlightIsDrawnAsSymbols() throws Exception {
        // The setting is committed before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(AppHarness.device()).edit().putBoolean("getWeatherDuringFlight", true).commit();
        MainActivity main = startWithMaps();
        MapView map = ((MyOfflineMapView) main.findViewById(R.id.map)).getMapUtils().getMap();
        // Firing the scheduled GET_WEATHER alarm starts the weather fetch.
        fireAlarm(main, "de.ralvavo.simplevfr.GET_WEATHER");
        // The wait's result is not checked; the following assertion lists all overlay ids if a
        // symbol is missing.
        waitFor(() -> MapLayersTest.ids(map).contains("WEATHER_FOG_EDAR"));
        assertTrue(MapLayersTest.ids(map).toString(), MapLayersTest.ids(map).containsAll(List.of("WEATHER_WIND_EDDC", "WEATHER_RAIN_EDAK", "WEATHER_GAFOR_GAFOR61")));
    }

    static RoutePoint point(double lat, double lon) {
        RoutePoint p = new RoutePoint();
        p.type = RoutePoint.PointType.OTHER;
        p.name = "Tap";
        p.latitude = lat;
        p.longitude = lon;
        return p;
    }

    /**
     * The rows are read only after the gettingWeather view is GONE.
     */
    static List<View> weatherRows(Context c, RoutePoint p) throws Exception {
        WeatherDialog d = new WeatherDialog(c, p);
        d.show();
        waitFor(() -> d.findViewById(R.id.gettingWeather).getVisibility() == View.GONE);
        return rows(d.findViewById(R.id.airports));
    }

    /** Region DE (airspaces and base map) installed from the backend into the app's folders, then the start. */
    static MainActivity startWithMaps() {
        Application app = AppHarness.device();
        // The static folders must be set before the activity is built.
        MainActivity.mainDir = Storage.getStoragePath(app, false) + "/SimpleVFR/";
        MainActivity.dataDir = MainActivity.mainDir + "data/";
        MainActivity.mapDir = MainActivity.mainDir + "maps/";
        new File(MainActivity.dataDir).mkdirs();
        new File(MainActivity.mapDir).mkdirs();
        MapLayersTest.install(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static void fireAlarm(Context c, String action) {
        // Picks the first scheduled alarm whose PendingIntent carries the action; alarms without a
        // PendingIntent are skipped.
        ShadowAlarmManager.ScheduledAlarm a = alarm(c, action);
        assertTrue("no alarm " + action, a != null);
        shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).fireAlarm(a);
        ShadowLooper.idleMainLooper();
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(Context c, String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    static List<View> rows(ListView list) {
        Adapter a = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // getView with a null convertView inflates a fresh row for each position, so the ListView
        // itself need not be laid out.
        for (int i = 0; i < a.getCount(); i++) rows.add(a.getView(i, null, list));
        return rows;
    }

    static View row(List<View> rows, String name) {
        // The first row whose text contains the name as a substring wins.
        for (View r : rows) if (text(r).contains(name)) return r;
        throw new AssertionError("no row " + name);
    }

    static void assertText(View v, String... parts) {
        for (String p : parts) assertTrue(text(v), text(v).contains(p));
    }

    static String text(View v) {
        // A hidden view contributes nothing, and each TextView's text ends with a newline.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
