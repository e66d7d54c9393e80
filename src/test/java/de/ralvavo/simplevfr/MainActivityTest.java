/*
 * Follows the first start on a fresh install. With fine location denied, MainActivity launches
 * PermissionActivity and builds no map view. Granting the permission and delivering the result
 * lets the map come up. The first-run dialogs are then answered in order, and the background
 * service must end up both started and bound. Dialogs are found by their text through
 * ManageMapsTest.dialog.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.preference.PreferenceManager;
import de.ralvavo.myofflinemap.Views.PermissionActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the start on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstStartAsksPermissionThenShowsFirstRunDialogsAndBindsService() {
        Application app = AppHarness.device();
        // Denying first makes the start take the permission path.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        // The map view stays null while the permission is missing.
        assertNull(main.offlineMapView);

        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow only records the request, so the test delivers the grant and the callback
        // with request code 1 itself; the grant comes first, so a permission check inside the
        // callback already sees it.
        permission.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the posted work that creates the map on the main looper.
        ShadowLooper.idleMainLooper();
        assertNotNull(main.offlineMapView.getMapUtils());

        // The positive answer to the flight-aid notice must store NONOFFICIAL as true.
        ManageMapsTest.dialog("flight aid only").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NONOFFICIAL", false));
        // The neutral answer on the install-maps dialog opens BackupRestoreActivity with NOBACKUP
        // set, instead of the maps screen.
        ManageMapsTest.dialog("Install maps").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent restore = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupRestoreActivity.class.getName(), restore.getComponent().getClassName());
        assertTrue(restore.getBooleanExtra("NOBACKUP", false));

        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A non-empty set of connections shows that bindService was called as well as
        // startService.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
