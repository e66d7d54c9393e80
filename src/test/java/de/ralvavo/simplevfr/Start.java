/*
 * Runs MainActivity as on a fresh install. With the start.maps property set, it first confirms the
 * first-run dialogs, installs the maps of the first region through ManageMapsActivity, and starts
 * the app again. It then prints the text of every visible view in the main window and in open
 * dialogs, names the next activity queued, and saves a 480×800 PNG of the main window. print walks
 * the view tree depth-first, and shot lays the root out at a fixed size before drawing it into a
 * bitmap.
 */
package de.ralvavo.simplevfr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app as a user would on a fresh install, with Robolectric as the host.
 * Run with `mvn -q test -Dtest=Start` (add `-Dstart.maps=true` to install the region first through
 * ManageMapsActivity, then start again). Prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The device setup must come before the first activity is built.
        AppHarness.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Boolean.getBoolean reads the system property and is true only for the text "true".
        if (Boolean.getBoolean("start.maps")) {
            installMaps(main);
            // Clearing the dialogs of the first start leaves only those of the restarted activity
            // to be printed.
            ShadowDialog.reset();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Ten rounds of a 200 ms sleep with looper idling give background loading about 2 s
            // before the overlays are listed.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(200);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("== Map overlays: " + MapLayersTest.ids(main.offlineMapView.getMapUtils().getMap()));
        }
        View root = main.getWindow().getDecorView().getRootView();
        System.out.println("== Main screen ==");
        print(root);
        // getShownDialogs also returns dismissed dialogs, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("== Dialog ==");
            print(dialog.getWindow().getDecorView());
        }
        // peekNextStartedActivity leaves the intent queued instead of consuming it.
        Intent next = shadowOf(main).peekNextStartedActivity();
        if (next != null) System.out.println("== Next activity: " + next.getComponent().getClassName());
        shot(root, "target/start.png");
    }

    /** As a user on the first start: OK on the first-run dialogs, then a click on each map of the first region. */
    static ManageMapsActivity installMaps(MainActivity main) throws InterruptedException {
        // The two texts are matched in this order, and every showing dialog with that message gets
        // OK; a dialog without a message view is skipped.
        for (int text : new int[]{R.string.infoNotOfficial, R.string.noMapsText})
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(android.R.id.message);
                if (d.isShowing() && message != null && message.getText().toString().equals(main.getString(text)))
                    ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        ShadowLooper.idleMainLooper();
        // The activity started after the dialogs are confirmed is taken as the ManageMapsActivity
        // intent.
        ManageMapsActivity maps = Robolectric.buildActivity(ManageMapsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ExpandableListView list = maps.findViewById(R.id.maps);
        list.expandGroup(0);
        ShadowLooper.idleMainLooper();
        // Child 0 is the expanded group's header, so the maps of group 0 start at 1. Only views
        // the list has laid out are counted.
        for (int i = 1; i < list.getChildCount(); i++) {
            TextView info = list.getChildAt(i).findViewById(R.id.mapInstallInfo);
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            // Polls up to 600 × 50 ms = 30 s for the install text. The loop goes on to the next
            // map even if the text never appears, and the result is printed either way.
            for (int t = 0; t < 600 && !info.getText().toString().equals(maps.getString(R.string.mapInstalled)); t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("Installed: " + ((TextView) list.getChildAt(i).findViewById(R.id.mapName)).getText() + ": " + info.getText());
        }
        return maps;
    }

    static void print(View v) {
        // A hidden view hides its whole subtree, and empty texts are not printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    static void shot(View root, String file) throws Exception {
        // Exact 480×800 specs make the layout independent of the emulated screen. The NATIVE
        // graphics mode on the class is what lets draw produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream o = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot: " + file);
    }
}
