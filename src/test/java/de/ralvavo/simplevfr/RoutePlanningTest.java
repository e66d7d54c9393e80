package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import de.ralvavo.simplevfr.standin.Backend;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.CallBack;
import de.ralvavo.simplevfr.util.RoutePoint;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

/** Route planning (job 8): search and add points, insert, move, delete, distance, files, imports, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTest {

    @Test
    public void plansRouteFromSearch() throws Exception {
        RoutePlanningActivity rp = start(null, null);
        search(button(rp, "Add"), "EDDC");
        search(button(rp, "Add"), "EDAK");
        assertEquals("Total distance: 13 NM", ((TextView) rp.findViewById(R.id.routeSummary)).getText().toString());
        search(row(rp, 0).findViewById(R.id.addIntermediate), "MEISSEN");
        row(rp, 1).findViewById(R.id.movePointDown).performClick();
        assertEquals("EDAK (GROSSENHAIN)", name(rp, 1));
        assertEquals("MEISSEN", name(rp, 2));
        row(rp, 2).findViewById(R.id.deletePoint).performClick();
        assertEquals(2, MainActivity.currentRoute.size());
        assertEquals("Total distance: 13 NM", ((TextView) rp.findViewById(R.id.routeSummary)).getText().toString());
    }

    // ---- helpers ----

    /** Starts the app, installs region DE as the map manager does, then opens route planning with the given file. */
    private static RoutePlanningActivity start(String doc, String fullpath) throws Exception {
        Context app = AppHarness.startMain().get();
        File db = new File(MainActivity.mapDir, "DE.db");
        Files.copy(new File(Backend.OUT, "DE.db").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Airspaces.loadAirspaces(app, db.getPath(), new CallBack() {
            public void progress(Context c, int p, String i) {}
            public void onSuccess(Context c, int p, String s) {}
            public void onError(Context c, int e, String m) {}
            public void setData(int p, Object d) {}
        });
        Intent i = new Intent(app, RoutePlanningActivity.class);
        if (doc != null) {
            i.putExtra("doc", doc).putExtra("fullpath", fullpath);
        }
        return Robolectric.buildActivity(RoutePlanningActivity.class, i).setup().get();
    }

    /** Clicks v, types term into the search dialog it opens and picks the first point found. */
    private static void search(View v, String term) {
        modal(v, d -> {
            ((EditText) d.findViewById(R.id.searchTerm)).setText(term);
            ListView l = d.findViewById(R.id.points);
            l.getAdapter().getView(0, null, l).performClick();
        });
    }

    /**
     * Clicks v, which opens one of the app's modal dialogs, and runs user on it once shown. The dialog
     * ends its nested Looper.loop() by throwing from a message, which ends the loop on a device;
     * Robolectric parks the main thread instead, so a watcher lets the parked loop return.
     */
    private static void modal(View v, java.util.function.Consumer<Dialog> user) {
        new Handler(Looper.getMainLooper()).post(() -> user.accept(ShadowDialog.getLatestDialog()));
        Object svc = ReflectionHelpers.getField(Shadow.extract(Looper.getMainLooper()), "looperControlService");
        Object lock = ReflectionHelpers.getField(svc, "lock");
        Object state = ReflectionHelpers.getField(svc, "state");
        java.util.concurrent.BlockingQueue<Object> queue = ReflectionHelpers.getField(svc, "controlQueue");
        Thread watcher = new Thread(() -> {
            while (!Thread.interrupted()) {
                synchronized (lock) {
                    if (ReflectionHelpers.getField(svc, "state").toString().equals("CRASHED")) {
                        ReflectionHelpers.setField(svc, "state", state);
                        queue.add(ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(svc.getClass().getClassLoader(),
                                svc.getClass().getName() + "$EmptyCancelableFuture")));
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        watcher.start();
        try {
            v.performClick();
        } finally {
            watcher.interrupt();
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
    }

    private static View row(RoutePlanningActivity rp, int i) {
        ListView l = rp.findViewById(R.id.routeList);
        return l.getAdapter().getView(i, null, l);
    }

    private static String name(RoutePlanningActivity rp, int i) {
        return ((TextView) row(rp, i).findViewById(R.id.itemName)).getText().toString();
    }

    private static Button button(RoutePlanningActivity rp, String text) {
        return find((ViewGroup) rp.getWindow().getDecorView(), text);
    }

    private static Button find(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
            Button b = v instanceof ViewGroup ? find((ViewGroup) v, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
