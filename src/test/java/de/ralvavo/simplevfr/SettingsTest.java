/*
 * Drives SettingsActivity under Robolectric, reaching each preference by key through the fragment
 * in R.id.settings (pref) and editing text fields through their preference dialog (enter). Every
 * test first starts a MainActivity, through controller or WeatherTest.startWithMaps, because the
 * settings screen is opened with the main screen's current location as an extra. The tests check
 * several things: a changed setting reaching the main screen through result code 1, fields
 * enabling and disabling each other, the NOTAM time picker, number-field summaries and defaults,
 * and leaving during a NOTAM sync. Results are read back from preference summaries or from the
 * default SharedPreferences.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 12: the settings screen, its dependent fields and time pickers; changes are applied on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changedUnitIsAppliedOnReturn() throws Exception {
        // Region DE is installed before the start so that map layers exist to be checked after the
        // unit change.
        MainActivity main = WeatherTest.startWithMaps();
        MapLayersTest.settle();
        // The altitude title starts in feet and is only expected in metres after the settings
        // result is applied.
        assertEquals(main.getString(R.string.altitudeFt), altitudeTitle(main));
        // The menu popup anchored on stratuxInfo holds the settings entry; clicking it makes
        // MainActivity start SettingsActivity.
        main.showMenuPopup(main.findViewById(R.id.stratuxInfo));
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.settings).performClick();
        // Building SettingsActivity from the very intent MainActivity started keeps the same
        // extras a real launch would carry.
        Intent open = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // One click toggles the elevation unit from feet to metres, as the later altitudeM check
        // shows.
        pref(settings, "settingsUnitsElevation").performClick();
        // Back closes settings with result 1. Robolectric does not route results between
        // separately built activities, so the result is handed to main with receiveResult.
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(open, 1, shadowOf(settings).getResultIntent());
        assertEquals(main.getString(R.string.altitudeM), altitudeTitle(main));
        // Applying the change must keep the AD, NAVAID and CTR layers on the map.
        assertTrue(MapLayersTest.kinds(main.offlineMapView.getMapUtils().getMap()).containsAll(List.of("AD", "NAVAID", "CTR")));
    }

    @Test
    public void dependentFieldsAndNotamTimePicker() {
        SettingsActivity settings = open();
        // Switching auto display on enables its altitude field.
        pref(settings, "settingsAirspacesOverFL100AutoDisplay").performClick();
        assertTrue(pref(settings, "settingsAirspacesOverFL100AutoDisplayAltitude").isEnabled());
        // Turning the FL100 switch on then disables both dependents, including the altitude field
        // that was enabled just before.
        pref(settings, "settingsAirspacesOverFL100").performClick();
        assertFalse(pref(settings, "settingsAirspacesOverFL100AutoDisplay").isEnabled());
        assertFalse(pref(settings, "settingsAirspacesOverFL100AutoDisplayAltitude").isEnabled());

        // The NOTAM time stays disabled until automatic download is on, and it shows 04:30 before
        // any choice is made.
        Preference time = pref(settings, "autoDownloadNOTAMsTime");
        assertFalse(time.isEnabled());
        pref(settings, "autoDownloadNOTAMs").performClick();
        assertTrue(time.isEnabled());
        assertEquals("04:30", time.getSummary().toString());
        time.performClick();
        // The picker opens at the stored time. After updateTime(6, 5) and OK, both the summary and
        // the stored string are zero-padded to "06:05".
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, shadowOf(picker).getHourOfDay());
        assertEquals(30, shadowOf(picker).getMinute());
        picker.updateTime(6, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("06:05", time.getSummary().toString());
        assertEquals("06:05", PreferenceManager.getDefaultSharedPreferences(settings).getString("autoDownloadNOTAMsTime", null));
    }

    /** The correction fields offer a decimal keyboard; a decimal value is shown, and shown again on the next opening. */
    @Test
    public void decimalAltitudeCorrectionsAreShown() {
        SettingsActivity settings = open();
        // enter goes through the dialog, while setText on the Stratux field bypasses it; both
        // paths must yield the same kind of summary.
        enter(settings, "altitudeCorrection", "1.5");
        ((EditTextPreference) pref(settings, "stratuxAltitudeCorrection")).setText("-20.4");
        // Summaries round to whole feet: 1.5 becomes 2 and -20.4 becomes -20.
        assertEquals("Correction: 2 ft", pref(settings, "altitudeCorrection").getSummary().toString());
        assertEquals("Correction: -20 ft", pref(settings, "stratuxAltitudeCorrection").getSummary().toString());
        // Rebuilding the activity from the same intent reads the stored values again, so the
        // summaries must survive a reopening.
        settings = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup().get();
        assertEquals("Correction: 2 ft", pref(settings, "altitudeCorrection").getSummary().toString());
        assertEquals("Correction: -20 ft", pref(settings, "stratuxAltitudeCorrection").getSummary().toString());
    }

    /** Whole-number fields offer a digit keyboard; one cleared and confirmed falls back to its default. */
    @Test
    public void clearedNumberFieldsTakeTheirDefaults() {
        SettingsActivity settings = open();
        // TYPE_CLASS_NUMBER with no decimal or signed flag means a digits-only keyboard.
        assertEquals(InputType.TYPE_CLASS_NUMBER, enter(settings, "gpsUpdateInterval", ""));
        assertEquals(InputType.TYPE_CLASS_NUMBER, enter(settings, "settingsPopupDistanceToAirportMinutes", ""));
        enter(settings, "airborneSpeed", "");
        enter(settings, "flightRecordResolution", "");
        ((EditTextPreference) pref(settings, "automaticRecordFlightGS")).setText("");
        assertEquals("New position every 200 m", pref(settings, "gpsUpdateInterval").getSummary().toString());
        assertEquals("5 minutes before arrival", pref(settings, "settingsPopupDistanceToAirportMinutes").getSummary().toString());
        assertEquals("50 km/h", pref(settings, "airborneSpeed").getSummary().toString());
        assertEquals("A point every 30 s", pref(settings, "flightRecordResolution").getSummary().toString());
        assertEquals("50 km/h", pref(settings, "automaticRecordFlightGS").getSummary().toString());
    }

    /** Leaving the screen while sync now downloads: the download ends without a crash. */
    @Test
    public void leavingDuringNotamSyncDoesNotCrash() throws Exception {
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<SettingsActivity> c = controller();
        Throwable[] crash = new Throwable[1];
        // Crashes on background threads go to the default handler. The one-slot array lets the
        // lambda store the throwable.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        // This thread snapshot lets the loop below join only threads started by the sync click.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        pref(c.get(), "autoDownloadNOTAMSyncNow").performClick();
        c.get().getOnBackPressedDispatcher().onBackPressed();
        // The activity is fully destroyed while the download may still be running.
        c.pause().stop().destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) {
                // Each new thread gets up to 30 s to finish; a thread still running then is left
                // alone.
                t.join(30000);
            }
        }
        // Running the main looper delivers any callbacks the download posted after destruction,
        // which is where a crash would surface.
        ShadowLooper.idleMainLooper();
        assertNull(crash[0]);
    }

    private static SettingsActivity open() {
        return controller().get();
    }

    private static ActivityController<SettingsActivity> controller() {
        // MainActivity is started first only to supply currentLocation for the settings intent.
        MainActivity main = AppHarness.startMain().get();
        Intent i = new Intent(main, SettingsActivity.class).putExtra("currentLocation", main.currentLocation);
        return Robolectric.buildActivity(SettingsActivity.class, i).setup();
    }

    /** Types text into the field's dialog and confirms; returns the field's input type. */
    private static int enter(SettingsActivity settings, String key, String text) {
        pref(settings, key).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings)
                .getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        EditText field = d.findViewById(android.R.id.edit);
        field.setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return field.getInputType();
    }

    /**
     * findPreference returns null for an unknown key, so a misspelt key fails at the caller.
     */
    private static Preference pref(SettingsActivity s, String key) {
        return ((PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    private static String altitudeTitle(MainActivity main) {
        return ((TextView) main.findViewById(R.id.altitudeTitle)).getText().toString();
    }
}
