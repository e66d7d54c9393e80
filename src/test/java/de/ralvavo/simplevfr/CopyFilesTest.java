/*
 * Simulates a device with a removable SD card through the SdCardDevice shadow and writes a route
 * to the shared storage. The maps setting is then switched to the card. The settings result sets
 * HASTOCOPYDATA, and a restarted MainActivity starts CopyFilesActivity. That copy first fails
 * because a plain file blocks the target folder, then succeeds once the file is removed. Handing
 * its result back to MainActivity clears the flag and moves routeDir onto the card.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import androidx.preference.PreferenceManager;
import de.ralvavo.simplevfr.util.Storage;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 13: after the maps location is switched to the SD card, the next start copies the data there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyFilesTest.SdCardDevice.class)
public class CopyFilesTest {
    /**
     * Static so the shadow, which Robolectric creates itself, can read the card folder the test
     * sets before any activity starts.
     */
    private static File sdFiles;

    /** Robolectric lists only the shared storage; this device also has a removable SD card. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCardDevice extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The second entry is the SD card folder; it is null until the test sets sdFiles.
            return new File[]{getExternalFilesDir(type), sdFiles};
        }
    }

    @Test
    public void switchingToTheSdCardCopiesTheDataOnTheNextStart() throws Exception {
        Application app = AppHarness.device();
        sdFiles = new File(ShadowEnvironment.addExternalDir("sdcard"), "Android/data/" + app.getPackageName() + "/files");
        // Marked removable so it counts as an SD card; the assert below requires the two storage
        // paths to differ.
        ShadowEnvironment.setExternalStorageRemovable(sdFiles, true);
        String sd = Storage.getStoragePath(app, true);
        assertFalse(sd.equals(Storage.getStoragePath(app, false)));
        File routes = new File(Environment.getExternalStorageDirectory(), "SimpleVFR/routes");
        routes.mkdirs();
        Files.write(new File(routes, "EDDC-EDAK.xml").toPath(), "<route/>".getBytes());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.hasExternalSDCard);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("settingsMaps", "sdcard").commit();
        // Request code 4 and result code 1, which equals Activity.RESULT_FIRST_USER, with no data
        // intent.
        main.onActivityResult(4, 1, null); // back from the settings, changed
        // The flag holds "intern", the setting before the switch.
        assertEquals("intern", prefs.getString("HASTOCOPYDATA", null));

        // A new MainActivity instance stands for the next app start, which must launch the copy.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent copy = shadowOf(restarted).getNextStartedActivity();
        assertEquals(CopyFilesActivity.class.getName(), copy.getComponent().getClassName());
        File blocked = new File(sd, "SimpleVFR"); // a file where the folder should go: the copy fails
        Files.write(blocked.toPath(), new byte[0]);
        Robolectric.buildActivity(CopyFilesActivity.class, copy).setup();
        // copyDataResult is static on MainActivity, so the failed copy's outcome is read there.
        assertFalse(MainActivity.copyDataResult);
        blocked.delete();
        // The same intent is reused for the second attempt, now that the blocking file is gone.
        CopyFilesActivity c = Robolectric.buildActivity(CopyFilesActivity.class, copy).setup().get();
        assertTrue(c.isFinishing());
        assertEquals("<route/>", new String(Files.readAllBytes(new File(sd, "SimpleVFR/routes/EDDC-EDAK.xml").toPath())));
        // Passes the copy's result code and intent to MainActivity, as the system does when an
        // activity finishes.
        shadowOf(restarted).receiveResult(copy, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertFalse(prefs.contains("HASTOCOPYDATA"));
        // routeDir is a path string ending in a slash.
        assertEquals(sd + "/SimpleVFR/routes/", MainActivity.routeDir);
    }

    @After
    public void noSdCardForLaterTests() {
        // hasExternalSDCard is static and would otherwise stay true for later tests run in the
        // same JVM.
        MainActivity.hasExternalSDCard = false;
    }
}
