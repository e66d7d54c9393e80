/*
 * Drives BackgroundService under Robolectric. Preferences switch on the daily NOTAM download and
 * the map update, each at its own clock time. The started service must show its foreground
 * notification and set one alarm per action at that time. Firing each alarm must store NOTAMs or
 * run UpdateWorker to success, and then set the same daily time again. A second test breaks the
 * data folder so the download fails: it expects a retry alarm about a minute ahead, an error
 * notification after five firings, the daily alarm restored, and a retry again on the next day's
 * failure.
 */
package de.ralvavo.simplevfr;

import static de.ralvavo.simplevfr.NotamTest.query;
import static de.ralvavo.simplevfr.WeatherTest.alarm;
import static de.ralvavo.simplevfr.WeatherTest.fireAlarm;
import static de.ralvavo.simplevfr.WeatherTest.startWithMaps;
import static de.ralvavo.simplevfr.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import de.ralvavo.simplevfr.util.UpdateWorker;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 19: BackgroundService's foreground notification, daily NOTAM and map-update alarms, UpdateWorker. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    /**
     * The intent actions of the two alarms; alarm and fireAlarm are given one of them to pick
     * which alarm to read or fire.
     */
    static final String NOTAMS = "de.ralvavo.simplevfr.NOTAM_UPDATE_DOWNLOAD", MAPS = "de.ralvavo.simplevfr.UPDATE_MAPS";

    @Test
    public void foregroundServiceRunsDailyNotamDownloadAndMapUpdateWorker() throws Exception {
        MainActivity main = startWithMaps();
        // commit rather than apply, so the settings are written before the service below is
        // created; times are local "HH:mm" strings, compared in assertDaily.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("autoDownloadNOTAMs", true).putString("autoDownloadNOTAMsTime", "04:30")
                .putBoolean("autoUpdateMaps", true).putString("autoUpdateMapsTime", "05:30").commit();
        // Runs onCreate and then onStartCommand with flags 0 and start id 1; the alarms and the
        // notification are checked only after both have run.
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(main.getString(R.string.foregroundServiceText), n.extras.getString(Notification.EXTRA_TEXT));
        assertDaily(main, NOTAMS, "04:30");
        assertDaily(main, MAPS, "05:30");

        fireAlarm(main, NOTAMS);
        // Two rows for EDDC show that the fired download stored its result in the notams table.
        assertEquals("2", query(main, "SELECT COUNT(*) FROM notams WHERE airport = ?", "EDDC"));
        // After a successful run the alarm must point at the next 04:30 again, not stay spent.
        assertDaily(main, NOTAMS, "04:30");

        fireAlarm(main, MAPS);
        // The worker runs asynchronously, so poll until the UpdateWorker-tagged work reaches a
        // finished state; that covers failure and cancellation too, hence the separate SUCCEEDED
        // check.
        waitFor(() -> work(main) != null && work(main).getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, work(main).getState());
        assertFalse("wake lock held with no map updates", ShadowPowerManager.getLatestWakeLock().isHeld());
        assertDaily(main, MAPS, "05:30");
    }

    @Test
    public void failedNotamDownloadIsRetriedThenReportedAndTriedAgainNextDay() throws Exception {
        MainActivity main = startWithMaps();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("autoDownloadNOTAMs", true).putString("autoDownloadNOTAMsTime", "04:30").commit();
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        MainActivity.dataDir = MainActivity.mapDir + "DE.dbzip/"; // a file: the download cannot be stored
        fireAlarm(main, NOTAMS);
        // Milliseconds until the retry. The 55–60 s window allows for time passing since it was
        // set: a retry set 60000 ms ahead and read 300 ms later gives 59700.
        long in = alarm(main, NOTAMS).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("retry in " + in, in > 55000 && in <= 60000);
        // Attempts two to five, each failing the same way.
        for (int i = 2; i <= 5; i++) fireAlarm(main, NOTAMS);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(titles.toString(), titles.contains(main.getString(R.string.autoDownloadNOTAMsErrorTitle)));
        // Once the failure is reported, the alarm returns to the daily time instead of retrying.
        assertDaily(main, NOTAMS, "04:30");
        fireAlarm(main, NOTAMS); // next day's download fails too: it is retried again
        in = alarm(main, NOTAMS).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("retry in " + in, in > 55000 && in <= 60000);
    }

    /**
     * Returns the first WorkInfo tagged with UpdateWorker's class name, or null before any is
     * enqueued; checked exceptions from the future are rethrown unchecked so the method fits
     * inside the waitFor lambda.
     */
    static WorkInfo work(MainActivity main) {
        try {
            List<WorkInfo> l = WorkManager.getInstance(main).getWorkInfosByTag(UpdateWorker.class.getName()).get();
            return l.isEmpty() ? null : l.get(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 90000000 ms is 25 hours, so the alarm must lie in the future and at most about a day ahead;
     * formatting it in the default time zone must give the set time, e.g. "04:30".
     */
    static void assertDaily(MainActivity main, String action, String time) {
        long at = alarm(main, action).getTriggerAtMs(), in = at - System.currentTimeMillis();
        assertTrue(action + " in " + in, in > 0 && in <= 90000000);
        assertEquals(time, new SimpleDateFormat("HH:mm").format(new Date(at)));
    }
}
