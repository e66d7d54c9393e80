/*
 * Checks the info screen, the news dialog that appears only once, the crash path that writes a log
 * and opens ErrorActivity, and the debug log written while the debugEnabled preference is on. Each
 * test starts the app through AppHarness and drives the screens with Robolectric. The helper menu
 * opens MainActivity's popup and returns the activity intent that a menu item starts.
 * assertCrashShown invokes the installed default uncaught-exception handler and then inspects the
 * ErrorActivity it launched. Log files are looked up under MainActivity.logDir.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Info screen and news dialog, crash handling with ErrorActivity, debug log. */
@RunWith(RobolectricTestRunner.class)
public class InfoAndLogsTest {

    @Test
    public void newsOnStartAndInfoFromMenu() {
        MainActivity a = AppHarness.startMain().get();
        assertTrue(newsShown());
        // Clearing the dialog record makes the next check see only dialogs from the second
        // activity, so a repeated news dialog would be caught.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(newsShown());
        // The info item must start InfoActivity, which is then built from that same intent.
        Intent info = menu(a, R.id.info);
        InfoActivity i = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertEquals("Version 1.1-20240906", ((TextView) i.findViewById(R.id.infoVersion)).getText().toString());
    }

    /** The backend's news (stubs/data/news.csv) in a dialog, once. */
    private static boolean newsShown() {
        // Scans every dialog shown since the last reset, not just the latest one.
        boolean news = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            // The |= keeps the result true once any dialog matches, and the null check skips
            // dialogs that have no standard message view.
            news |= m != null && m.getText().toString().contains("Direct-to the nearest airfield");
        }
        return news;
    }

    @Test
    public void crashWritesLogAndShowsIt() throws Exception {
        MainActivity a = AppHarness.startMain().get();
        assertCrashShown(a);
    }

    @Test
    public void crashInAnotherActivityShowsLogToo() throws Exception {
        MainActivity a = AppHarness.startMain().get();
        Activity w = Robolectric.buildActivity(ManageWaypointsActivity.class, menu(a, R.id.manageWaypoints)).setup().get();
        assertCrashShown(w);
    }

    @Test
    public void debugLogWhileEnabled() throws Exception {
        Application app = AppHarness.device();
        // commit writes the flag synchronously, so it is stored before MainActivity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debugEnabled", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the main-thread work posted during startup, so its log lines reach the file.
        ShadowLooper.idleMainLooper();
        File log = new File(MainActivity.logDir, MainActivity.debugLogName);
        // The file is read only after destroy, because its last line, which ends debug mode, is
        // written during the teardown.
        c.pause().stop().destroy();
        String text = new String(Files.readAllBytes(log.toPath()));
        // The name is debug_, then eight digits, a dash, six digits and .log.
        assertTrue(log.getName().matches("debug_\\d{8}-\\d{6}\\.log"));
        assertTrue(text.startsWith("SimpleVFR ver. 1.1-20240906\n"));
        assertTrue(text.contains(" E SimpleVFR: Creating alarm system\n"));
        assertTrue(text.endsWith("End of debug mode\n"));
    }

    private static Intent menu(MainActivity a, int item) {
        // The popup is anchored on the stratuxInfo view, and its items are looked up in the latest
        // popup window the application shadow recorded.
        a.showMenuPopup(a.findViewById(R.id.stratuxInfo));
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        // Returns null if the clicked item started no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Calls the installed handler as the runtime would; a SecurityManager turns its System.exit into an exception. */
    private static void assertCrashShown(Activity a) throws Exception {
        // checkPermission allows everything, so only exit is blocked; checkExit puts the status
        // into the exception, so the test sees the handler's exit code and the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("test crash"));
            // Reached only if the handler returns without trying to exit.
            fail("no exit");
        } catch (SecurityException e) {
            // The handler must exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed in finally, so later tests run without it even when an
            // assertion fails.
            System.setSecurityManager(null);
        }
        // The handler starts ErrorActivity from the activity passed in, whether that is
        // MainActivity or another screen.
        Intent shown = shadowOf(a).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), shown.getComponent().getClassName());
        ErrorActivity e = Robolectric.buildActivity(ErrorActivity.class, shown).setup().get();
        String log = ((TextView) e.findViewById(R.id.errorLog)).getText().toString();
        assertTrue(log.startsWith("SimpleVFR ver. 1.1-20240906\n"));
        assertTrue(log.contains("java.lang.IllegalStateException: test crash"));
        // errorFile shows a name relative to logDir, and a file of that name must exist there.
        assertTrue(new File(MainActivity.logDir, ((TextView) e.findViewById(R.id.errorFile)).getText().toString()).isFile());
    }
}
