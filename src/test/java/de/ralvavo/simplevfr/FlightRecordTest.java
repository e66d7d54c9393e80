/*
 * Starts MainActivity against a local Backend and a copied base map, feeds GPS fixes a simulated
 * second apart, and reads flightrecord.db to see which positions were stored. One test uses the
 * save button and its stop dialog, and one lets ground speed start and stop recording. A third
 * fills five flights and checks which of them survive the auto-delete at startup. Results come
 * back as one string built with group_concat, so each check compares a single line.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import de.ralvavo.simplevfr.standin.Backend;
import de.ralvavo.simplevfr.util.FlightRecordDBHelper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Job 5, flight recording into flightrecord.db: save button, automatic by ground speed, auto-delete. */
@RunWith(RobolectricTestRunner.class)
public class FlightRecordTest {

    /** The save button starts; stopping while flying asks first (No goes on), parked it stops at once. */
    @Test
    public void saveButtonRecordsFlight() throws Exception {
        // Latitude steps of 0.02° are about 2.2 km, flying speed; a step of 0.00006° is about 6.7
        // m, practically parked.
        MainActivity a = start();
        View save = a.findViewById(R.id.saveFlight);
        save.performClick();
        fix(a, 50.0);
        fix(a, 50.02);
        save.performClick();
        // Stopping while flying fast must ask first.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Stop recording the flight?", ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the dialog's click handling before the next fix arrives.
        ShadowLooper.idleMainLooper();
        fix(a, 50.04);
        fix(a, 50.04006);
        // After the slow fix this stops at once without a dialog, so the 50.06 fix after it is not
        // stored.
        save.performClick();
        fix(a, 50.06);
        // "1" is the count of flights, followed by the stored latitudes in order.
        assertEquals("1 50.0,50.02,50.04,50.04006", recorded());
    }

    /** Recording starts above automaticRecordFlightGS and stops below it. */
    @Test
    public void automaticRecordingFollowsGroundSpeed() throws Exception {
        prefs().putBoolean("automaticRecordFlight", true).commit();
        MainActivity a = start();
        fix(a, 50.0);
        fix(a, 50.02);
        fix(a, 50.04);
        fix(a, 50.04006);
        fix(a, 50.04012);
        // 50.0 is the first fix and has no speed yet; the fast hops to 50.02 and 50.04 record; the
        // slow hop to 50.04006 stops recording, so neither it nor 50.04012 is stored.
        assertEquals("1 50.02,50.04", recorded());
    }

    /** At start, only the newest undescribed flights beyond flightRecordAutoDeleteHold are kept. */
    @Test
    public void autoDeleteKeepsDescribedAndNewestFlights() throws Exception {
        // Hold 2 keeps the two newest undescribed flights.
        prefs().putBoolean("flightRecordAutoDelete", true).putString("flightRecordAutoDeleteHold", "2").commit();
        MainActivity.dataDir = new File(Environment.getExternalStorageDirectory(), "SimpleVFR/data").getPath() + "/";
        // The folder is created before the database is opened below.
        new File(MainActivity.dataDir).mkdirs();
        SQLiteDatabase db = new FlightRecordDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (long s = 1; s <= 5; s++) {
            // flights takes start and description in that order; only flight 1 has a description.
            db.execSQL("INSERT INTO flights VALUES(?, ?)", new Object[]{s, s == 1 ? "Check ride" : null});
            db.execSQL("INSERT INTO flightdata(flight) VALUES(?)", new Object[]{s});
        }
        db.close();
        start();
        // Flight 1 stays for its description and 4 and 5 as the two newest; flights 2 and 3 lose
        // their flightdata rows as well.
        assertEquals("1,4,5 1,4,5", query("SELECT (SELECT group_concat(start) FROM flights) || ' ' || group_concat(flight) FROM flightdata"));
    }

    private static MainActivity start() throws Exception {
        // Written before the activity starts, so it finds them when it is created.
        prefs().putString("gpsUpdateInterval", "5").putString("flightRecordResolution", "1").commit();
        Backend.start();
        File maps = new File(Environment.getExternalStorageDirectory(), "SimpleVFR/maps");
        maps.mkdirs();
        // Puts the backend's DE_base.sqlite into the maps folder so the activity has a map region
        // to open.
        Files.copy(new File(Backend.OUT, "DE_base.sqlite").toPath(), new File(maps, "DE_base.sqlite").toPath());
        MainActivity a = AppHarness.startMain().get();
        // The first screen update has run, as it has long before a user taps; it records the position when recording
        AppHarness.waitFor(() -> ((Location) ReflectionHelpers.getField(a, "lastScreenUpdateLocation")).getLatitude() == a.currentLocation.getLatitude());
        return a;
    }

    /** A GPS fix; the emulator path sets its speed from the distance over the time since the last fix (here at least 1.2 s). */
    private static void fix(MainActivity a, double lat) throws Exception {
        fix(a, lat, 8.0);
    }

    static void fix(MainActivity a, double lat, double lon) throws Exception {
        // Advances the simulated clock one second, so the fix's wall-clock time and
        // elapsed-realtime differ from the last fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
        // Real sleep for background work, then a second idle to run what that work posted to the
        // main thread.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
    }

    private static String recorded() {
        // Joins each point to its flight by start; with no stored points group_concat is NULL and
        // so is the whole string.
        return query("SELECT (SELECT count(*) FROM flights) || ' ' || group_concat(latitude) FROM flightdata JOIN flights ON flight = start");
    }

    private static String query(String sql) {
        // Opens a fresh readable database for each query and returns the first column of the first
        // row.
        return DatabaseUtils.stringForQuery(new FlightRecordDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), sql, null);
    }

    /**
     * Returns an editor; callers must commit for the values to be written.
     */
    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }
}
