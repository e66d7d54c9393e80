/*
 * Seeds the flight database with one flight and its fixes, opens ManageFlightsActivity on it with
 * UTCOrLocal set, and drives the row's edit, delete, view and send buttons. open writes rows
 * straight through FlightRecordDBHelper. send picks an export format and reads back, from the
 * cache, the file named by the share intent. row, click and find reach the list row, the dialog
 * buttons and the dialog's edit field. Fixes are 30 seconds apart from START, so the expected IGC
 * B records can be worked out by hand.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.ralvavo.simplevfr.AppHarness.text;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import de.ralvavo.simplevfr.util.FlightRecordDBHelper;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 6, manage flights: list, edit, delete, send as IGC or KML, view on the flight viewer. */
@RunWith(RobolectricTestRunner.class)
public class ManageFlightsTest {
    /**
     * Flight start in epoch milliseconds; the same value is the key that links each flightdata row
     * to the flight.
     */
    private static final long START = 1700000000000L; // 14.11.2023 22:13:20 UTC

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes for the row height
    public void listEditAndDelete() {
        ManageFlightsActivity a = open(new double[][]{{50.0, 8.0}, {50.1, 8.1}});
        View row = row(a);
        // The expected name is START shown in UTC.
        assertEquals("14.11.2023 22:13", text(row, R.id.itemName));
        // the list gives each flight 100 dp
        row.measure(View.MeasureSpec.makeMeasureSpec(a.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // The row is measured at full screen width with unbounded height; at density 2.0, for
        // example, the limit is 200 px.
        assertTrue(row.getMeasuredHeight() <= 100 * a.getResources().getDisplayMetrics().density);
        row.findViewById(R.id.editFlight).performClick();
        // The edit dialog's text field is found by type, searching depth-first from the dialog's
        // decor view.
        find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Check ride");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Check ride", text(row(a), R.id.itemDescription));
        // Checks that the description was stored in the database, not only shown in the row.
        assertEquals("Check ride", DatabaseUtils.stringForQuery(db(), "SELECT description FROM flights", null));
        row(a).findViewById(R.id.deleteFlight).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        // Deleting the flight must also remove its fixes from flightdata.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "flightdata"));
        assertEquals(0, ((ListView) a.findViewById(R.id.flightList)).getCount());
    }

    /** Every fix reaches the viewer, and closing the viewer returns to the list. */
    @Test
    public void viewUploadsEveryFixAndReturns() throws Exception {
        ManageFlightsActivity a = open(new double[][]{{50.0, 8.0}, {50.1, 8.1}});
        Handler h = new Handler(Looper.getMainLooper());
        // A one-element array so the lambda can set the flag.
        boolean[] stuck = {false};
        Dialog viewer = AppHarness.modal(row(a).findViewById(R.id.viewFlight), d -> {
            d.findViewById(R.id.cancel).performClick();
            // The runnable sets stuck and throws only if the main looper runs it before the modal
            // call returns, which is the case the test treats as the viewer staying open after
            // cancel.
            h.post(() -> {
                stuck[0] = true;
                throw new RuntimeException("viewer still open");
            });
        });
        // Drops the runnable if it is still queued, so it cannot fire during later looper runs.
        h.removeCallbacksAndMessages(null);
        assertFalse(stuck[0]);
        assertEquals("Flight 14.11.2023 22:13", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        String url = shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl();
        // The \A delimiter makes next() return the whole page served at the loaded URL.
        try (Scanner s = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
            assertTrue(s.next().contains("<p>2 fixes</p>"));
        }
    }

    /** IGC: the flight's date, UTC times, every fix, south and west as digits with S and W. */
    @Test
    public void sendIgcWithSouthWestFixes() throws Exception {
        ManageFlightsActivity a = open(new double[][]{{-33.5, -70.25}, {-33.75, -70.5}});
        TimeZone zone = TimeZone.getDefault();
        // With a default zone other than UTC, the expected records show that the file's date and
        // times do not follow the device zone; the old zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Santiago"));
        try {
            String igc = send(a, 0);
            // Each B record is the UTC time, then DDMMmmm latitude and DDDMMmmm longitude with
            // their hemisphere letters, then A and two five-digit altitudes. For example, -33.5
            // gives 3330000S (33 degrees 30.000 minutes south), -70.25 gives 07015000W, and the
            // second fix, 30 s later, carries altitude 00501.
            assertTrue(igc, igc.matches("(?s).*\r\nHFDTE141123\r\n.*\r\nB2213203330000S07015000WA0050000500\r\nB2213503345000S07030000WA0050100501\r\n"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A flight of one fix is sent with that fix in both formats. */
    @Test
    public void oneFixFlightSends() throws Exception {
        ManageFlightsActivity a = open(new double[][]{{50.0, 8.0}});
        // 50.0 gives 5000000N, 8.0 gives 00800000E, and altitude 500 gives 00500.
        assertTrue(send(a, 0).matches("(?s).*HFCCL[^\n]*\nB2213205000000N00800000EA0050000500\r\n"));
        // KML lists longitude first, then latitude, then altitude, with five decimals.
        assertTrue(send(a, 1).contains("<coordinates>8.00000,50.00000,500</coordinates>"));
    }

    private static ManageFlightsActivity open(double[][] fixes) {
        MainActivity main = AppHarness.startMain().get();
        SQLiteDatabase db = new FlightRecordDBHelper(main).getWritableDatabase();
        db.execSQL("INSERT INTO flights(start) VALUES(?)", new Object[]{START});
        for (int i = 0; i < fixes.length; i++) {
            // Altitude 500 + i gives each fix its own altitude (500, 501); groundspeed 40 and
            // bearing 90 are the same for every fix.
            db.execSQL("INSERT INTO flightdata(flight, timestamp, latitude, longitude, altitude, groundspeed, bearing) VALUES(?,?,?,?,?,?,?)",
                    new Object[]{START, START + i * 30000L, fixes[i][0], fixes[i][1], 500 + i, 40, 90});
        }
        // Closed before the activity opens its own connection.
        db.close();
        Intent intent = new Intent(main, ManageFlightsActivity.class).putExtra("UTCOrLocal", true);
        return Robolectric.buildActivity(ManageFlightsActivity.class, intent).setup().get();
    }

    private static String send(ManageFlightsActivity a, int format) throws Exception {
        row(a).findViewById(R.id.sendFlight).performClick();
        ListView formats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 0 exports IGC and index 1 exports KML, as the tests use them.
        formats.performItemClick(null, format, format);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The subject inside the chooser's wrapped intent is the file name under cache/flights.
        String name = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT);
        return new String(Files.readAllBytes(new File(a.getCacheDir(), "flights/" + name).toPath()));
    }

    private static SQLiteDatabase db() {
        // Opens a fresh helper on the application context on each call.
        return new FlightRecordDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    private static View row(ManageFlightsActivity a) {
        ListView list = a.findViewById(R.id.flightList);
        // Makes the list create its child views without a layout pass; the first child is the
        // seeded flight's row.
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work that the button's handler posts.
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(ViewGroup g, Class<T> type) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // Depth-first in child order, returning the first view of the given type, or null when
            // none exists.
            T t = type.isInstance(v) ? type.cast(v) : v instanceof ViewGroup ? find((ViewGroup) v, type) : null;
            if (t != null) return t;
        }
        return null;
    }
}
