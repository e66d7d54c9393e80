/*
 * Creates a waypoint, two preferences, a flight row and a route file, then backs them up through
 * the main menu and BackupRestoreActivity. It then changes or deletes each of them, restores from
 * the file just made and checks that every item has its old value again. The backup's content URI
 * is turned back into its file under the cache's flights folder, and that file answers the
 * restore's document picker. The two helpers write flightrecord data directly and delete a folder
 * tree.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import androidx.preference.PreferenceManager;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.FlightRecordDBHelper;
import de.ralvavo.simplevfr.util.Waypoint;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 11: back up waypoints, settings, flights and routes through the screen's buttons, then restore them. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void backupThenRestoreBringsTheDataBack() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        Waypoint w = new Waypoint();
        w.name = "HOME";
        w.latitude = 51.1328;
        w.longitude = 13.7672;
        Airspaces.addWaypoint(main, w);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().putString("airborneSpeed", "120").putBoolean("settingsTime", false).commit();
        // start is epoch milliseconds; the check after the restore selects the row by this exact
        // value.
        sql("INSERT INTO flights(start, description) VALUES(?, ?)", 1700000000000L, "Check ride");
        File route = new File(MainActivity.routeDir, "EDDC-EDAK.xml");
        Files.write(route.toPath(), "<route/>".getBytes());
        // Android may clear the app's cache at any time (low storage, "Clear cache"): the backup makes its own folder.
        deleteAll(main.getCacheDir());

        // Opens the menu popup anchored on the stratuxInfo view; clicking its backup entry starts
        // BackupRestoreActivity, whose intent is handed to Robolectric's builder.
        main.showMenuPopup(main.findViewById(R.id.stratuxInfo));
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.backup).performClick();
        BackupRestoreActivity a = Robolectric.buildActivity(BackupRestoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        int[] boxes = {R.id.backupSettings, R.id.backupMaps, R.id.backupOwnMaps, R.id.backupWaypoints, R.id.backupRoutes, R.id.backupFlights};
        // Toggling every box off must leave nothing to back up and so disable the button; the
        // second pass turns them all back on.
        for (int b : boxes) a.findViewById(b).performClick();
        assertFalse(a.findViewById(R.id.doBackup).isEnabled());
        for (int b : boxes) a.findViewById(b).performClick();
        assertTrue(a.findViewById(R.id.doBackup).isEnabled());
        a.findViewById(R.id.doBackup).performClick();
        // The backup runs in the background; wait for the progress bar to go or for a toast, which
        // must not appear, since the next line requires there was none.
        AppHarness.waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE || ShadowToast.shownToastCount() > 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        // The started intent wraps the share intent in EXTRA_INTENT, and that intent's
        // EXTRA_STREAM holds the backup's URI.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name ends in exactly eight digits before the .bkg extension.
        assertTrue(stream.toString().matches("content://de.ralvavo.simplevfr.fileprovider/flights/SimpleVFR-backup-\\d{8}\\.bkg"));
        // The file is read from the cache's flights folder, with the URI's last segment as its
        // name.
        File backup = new File(a.getCacheDir(), "flights/" + stream.getLastPathSegment());

        // Each backed-up item is changed or removed, so only the restore can bring back the old
        // values.
        Airspaces.deleteWaypoint(main, Airspaces.getWaypoints(main).get(0));
        prefs.edit().putString("airborneSpeed", "80").putBoolean("settingsTime", true).commit();
        sql("DELETE FROM flights");
        route.delete();

        a.findViewById(R.id.doRestore).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Answers the document picker with a file URI to the backup, as a user picking it would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The restore is asynchronous; afterRestore becoming visible marks that it is done.
        AppHarness.waitFor(() -> a.findViewById(R.id.afterRestore).getVisibility() == View.VISIBLE);
        assertEquals("HOME", Airspaces.getWaypoints(main).get(0).name);
        // The 1e-9 tolerance checks that the coordinate comes back unchanged, not just close.
        assertEquals(13.7672, Airspaces.getWaypoints(main).get(0).longitude, 1e-9);
        assertEquals("120", prefs.getString("airborneSpeed", null));
        assertFalse(prefs.getBoolean("settingsTime", true));
        try (SQLiteDatabase db = new FlightRecordDBHelper(main).getReadableDatabase()) {
            assertEquals("Check ride", DatabaseUtils.stringForQuery(db, "SELECT description FROM flights WHERE start = 1700000000000", null));
        }
        assertEquals("<route/>", new String(Files.readAllBytes(route.toPath())));
    }

    /**
     * Opens a writable flightrecord database for each call and closes it through
     * try-with-resources; args fill the ? placeholders in order.
     */
    private static void sql(String sql, Object... args) {
        try (SQLiteDatabase db = new FlightRecordDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            db.execSQL(sql, args);
        }
    }

    /**
     * Depth first: children go before their parent, because File.delete fails on a non-empty
     * directory; listFiles gives null for a plain file, which ends the recursion.
     */
    private static void deleteAll(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) deleteAll(c);
        f.delete();
    }
}
