/*
 * Exercises map management against the local HTTP server. It covers installing the region from the
 * no-maps dialog, updating after the files are made to look old, deleting a map, a download that
 * fails on a worker thread, row reuse in the expandable list, a per-map update started by a tap,
 * and transaction cleanup after a failed airspace import. Installed files land in
 * MainActivity.mapDir. dialog, also used by MainActivityTest, finds a showing AlertDialog by its
 * message text. Asynchronous steps are awaited with AppHarness.waitFor, and frame and tap run the
 * main looper in short slices.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static de.ralvavo.simplevfr.AppHarness.text;
import static de.ralvavo.simplevfr.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.CallBack;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.RemoteFile;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 10: manage maps against the Backend stand-in's atlas. */
@RunWith(RobolectricTestRunner.class)
public class ManageMapsTest {
    @Test
    public void noMapsDialogLeadsToInstallingTheRegionAndTheMapShowsIt() throws Exception {
        MainActivity main = AppHarness.startMain().get();
        ManageMapsActivity maps = Start.installMaps(main);
        ExpandableListView list = maps.findViewById(R.id.maps);
        // Child 0 is the region header, child 1 the airspace map and child 2 the base map.
        assertEquals("Germany (Dresden area)", text(list.getChildAt(0), R.id.lblListHeader));
        assertEquals("Airspaces, airports and navaids", text(list.getChildAt(1), R.id.mapName));
        assertEquals("Installed", text(list.getChildAt(1), R.id.mapInstallInfo));
        assertEquals("Installed", text(list.getChildAt(2), R.id.mapInstallInfo));
        assertTrue(new File(MainActivity.mapDir, "DE_base.sqlite").isFile());

        maps.getOnBackPressedDispatcher().onBackPressed();
        // Pressing back must report RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(maps).getResultCode());
        // The result is handed to MainActivity by hand, as if it came back from the maps screen,
        // so MainActivity reloads its layers.
        shadowOf(main).receiveResult(new Intent(main, ManageMapsActivity.class), Activity.RESULT_FIRST_USER, null);
        MapLayersTest.settle();
        assertTrue(MapLayersTest.kinds(main.offlineMapView.getMapUtils().getMap()).containsAll(java.util.Arrays.asList("AD", "CTR", "AIRSPACE")));
    }

    @Test
    public void newMapsDialogLeadsToUpdateAllAndAMapIsDeleted() throws Exception {
        MapLayersTest.installRegion();
        // A modification time of 0 makes both installed files older than the server's, so updates
        // are offered.
        for (String f : new String[]{"DE.dbzip", "DE_base.sqlite"}) new File(MainActivity.mapDir, f).setLastModified(0);
        // Forgets earlier dialogs; dialog() also requires a match to be showing.
        ShadowDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        dialog("New maps are available").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ManageMapsActivity maps = Robolectric.buildActivity(ManageMapsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View updateAll = maps.findViewById(R.id.updateAllBtn);
        assertEquals(View.VISIBLE, updateAll.getVisibility());
        updateAll.performClick();
        TextView progress = maps.findViewById(R.id.updateAll).findViewById(R.id.mapName);
        // Polls until the update-all row reports completion.
        waitFor(() -> progress.getText().toString().equals("All maps updated."));
        // A fresh download replaces the zero modification time.
        assertTrue(new File(MainActivity.mapDir, "DE_base.sqlite").lastModified() > 0);

        // A new screen, so the list reflects the state after the update.
        ExpandableListView list = Robolectric.buildActivity(ManageMapsActivity.class).setup().get().findViewById(R.id.maps);
        list.expandGroup(0);
        ShadowLooper.idleMainLooper();
        list.getChildAt(2).findViewById(R.id.mapDelete).performClick();
        dialog("Delete Base map (zoom 7-12) (Germany (Dresden area))?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(MainActivity.mapDir, "DE_base.sqlite").exists());
        // The delete button hides once its map is no longer installed.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.mapDelete).getVisibility());
    }

    /** A download that fails on a worker thread with a progress bar shows its toast and returns false. */
    @Test
    public void failedDownloadOnWorkerThreadToasts() throws Exception {
        Application app = AppHarness.device();
        // Starts true: a throw, swallowed by the thread's own handler, leaves it true and fails
        // the test, so only a returned false passes.
        boolean[] loaded = {true};
        Thread t = new Thread(() -> loaded[0] = RemoteFile.loadFileFromURL(app, "http://localhost:18080/maps/missing.sqlite",
                new File(app.getCacheDir(), "missing").getPath(), new ProgressBar(app), new Handler(Looper.getMainLooper()), 1, 2000));
        t.setUncaughtExceptionHandler((thread, e) -> { });
        t.start();
        t.join();
        // Runs the toast that the download posts through the main-looper handler.
        ShadowLooper.idleMainLooper();
        assertFalse(loaded[0]);
        assertEquals(app.getString(R.string.errUnableToDownload), ShadowToast.getTextOfLatestToast());
    }

    /** Slip: a row handed back by the list for another child was filled instead of the child's own row. */
    @Test
    public void listRowStaysWithItsMap() {
        AppHarness.startMain();
        ExpandableListView list = Robolectric.buildActivity(ManageMapsActivity.class).setup().get().findViewById(R.id.maps);
        list.expandGroup(0);
        ShadowLooper.idleMainLooper();
        View airspaces = list.getChildAt(1), base = list.getChildAt(2);
        // Handing the base row in as convertView for child 0 must still return child 0's own row
        // (airspaces), leaving the base row showing its own map.
        assertSame(airspaces, list.getExpandableListAdapter().getChildView(0, 0, false, base, list));
        assertEquals("Base map (zoom 7-12)", text(base, R.id.mapName));
    }

    /** A tapped map with an update is updated, or shows "Not installed" when it cannot be stored; its laid-out row is never touched from the download thread. */
    @Test
    public void tappedMapIsUpdatedOrFailsOnTheLaidOutList() throws Exception {
        MapLayersTest.installRegion();
        for (String f : new String[]{"DE.dbzip", "DE_base.sqlite"}) new File(MainActivity.mapDir, f).setLastModified(0);
        ExpandableListView list = Robolectric.buildActivity(ManageMapsActivity.class).setup().get().findViewById(R.id.maps);
        Throwable[] crash = {null};
        // Records an uncaught exception from any thread, such as a view touched off the main
        // thread, so the waits stop early and the null check fails.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        list.expandGroup(0);
        frame();
        TextView airspaces = list.getChildAt(1).findViewById(R.id.mapInstallInfo), base = list.getChildAt(2).findViewById(R.id.mapInstallInfo);
        tap(list, 2);
        // crash is checked first; frame runs a slice and returns true, so the text is checked
        // again after each slice.
        waitFor(() -> crash[0] != null || frame() && base.getText().toString().equals("Installed"));
        assertNull(crash[0]);
        assertTrue(new File(MainActivity.mapDir, "DE_base.sqlite").lastModified() > 0);
        // Pointing mapDir at a subdirectory that does not exist makes storing the download fail.
        MainActivity.mapDir += "gone/"; // the download cannot be stored
        tap(list, 1);
        waitFor(() -> crash[0] != null || frame() && airspaces.getText().toString().equals("Not installed"));
        assertNull(crash[0]);
    }

    /** Runs a frame, so the views are laid out as on a device between two changes. */
    private static boolean frame() {
        // Returns true so it can be chained with && inside a wait condition.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return true;
    }

    private static void tap(ExpandableListView list, int row) {
        frame();
        // Clicks the row with its position and adapter id, as a tap would.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    /** Slip: an import that failed (here a file without an airspaces table) left the airspace database in its transaction. */
    @Test
    public void failedImportEndsItsTransaction() {
        MainActivity main = AppHarness.startMain().get();
        // The file has an airports table with one row but no airspaces table.
        File part = new File(main.getCacheDir(), "XX.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(part, null);
        db.execSQL("CREATE TABLE airports(country TEXT)");
        db.execSQL("INSERT INTO airports VALUES ('XX')");
        db.close();
        // The import must throw, and afterwards the pooled airspace database must be out of its
        // transaction.
        assertThrows(SQLiteException.class, () -> Airspaces.loadAirspaces(main, part.getPath(), new CallBack() {
            public void onSuccess(Context c, int code, String info) {}
            public void onError(Context c, int code, String info) {}
            public void progress(Context c, int code, String info) {}
            public void setData(int what, Object obj) {}
        }));
        assertFalse(DatabasePool.getInstance().getDbAirspaces(main).inTransaction());
    }

    static AlertDialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            // Only showing dialogs with a standard message view count, and the first match in the
            // shown order is returned.
            if (d.isShowing() && m != null && m.getText().toString().contains(text)) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog " + text);
    }
}
