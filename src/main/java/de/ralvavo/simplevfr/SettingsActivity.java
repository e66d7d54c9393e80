/*
 * Runs the app's settings screen: the activity installs a fragment that loads the preference tree,
 * fills in summaries and default values, and enables or disables dependent entries based on
 * switches and list choices. While the fragment is resumed it listens to SharedPreferences, and
 * each change sets the static hasChanges flag, rewrites that entry's summary and re-applies the
 * enabling rules, so onCreatePreferences and onSharedPreferenceChanged must keep the same rules in
 * step. When the user leaves by back or by the up arrow, the activity returns RESULT_FIRST_USER if
 * any change was seen and RESULT_CANCELED otherwise. Some entries start work of their own: a NOTAM
 * download on a worker thread, time pickers that store "HH:mm" strings, and switching
 * MainActivity's debug log on or off.
 */
package de.ralvavo.simplevfr;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.LinkAddress;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.MultilineSwitchPreference;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.Storage;

import java.util.Calendar;

import org.apache.commons.lang3.text.WordUtils;

/**
 * The starting Intent must carry extras, because onCreate reads getExtras() without a null check
 * and casts the "currentLocation" entry to Location.
 */
public class SettingsActivity extends AppCompatActivity {

  /**
   * Static so that the nested static fragment can set it without holding a reference to the
   * activity. It is reset in every onCreate and set to true by every preference change the
   * fragment hears while it is registered. Both exit paths read it to choose the result code.
   */
  private static boolean hasChanges = false;
  private Location currentLocation;
  /**
   * Static so the fragment can read it while building its preferences. It is filled in onCreate
   * before the fragment transaction is committed. When it is false, the vertical profile switch is
   * disabled.
   */
  private static boolean hasElevationData = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    // This replaces the default handler for every thread in the process, including the NOTAM
    // download thread the fragment starts later.
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

    // A missing extras bundle throws NullPointerException here, and an entry that is not a
    // Location throws ClassCastException.
    currentLocation = (Location) getIntent().getExtras().get("currentLocation");
    // Computed once per activity instance, so elevation data added while the screen is open is not
    // noticed until the screen is reopened.
    hasElevationData = Airspaces.hasElevationData(this);

    // replace drops whatever fragment the container already holds, so after the activity is
    // recreated only one SettingsFragment is shown, not two stacked on each other.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.settings, new SettingsFragment())
        .commit();
    // The action bar is null when the theme has none. The up arrow is then not shown, and the home
    // branch in onOptionsItemSelected never runs.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    // Every new activity instance starts with no recorded changes.
    hasChanges = false;

    // The callback is enabled from the start, so it takes over every back press instead of the
    // default finish. It sets the result before finishing so the caller receives it in its
    // activity-result handler.
    OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
      @Override
      public void handleOnBackPressed() {
        // The Intent carries no extras; the caller gets only the result code.
        Intent resultIntent = new Intent();

        Logger.debug("Closing settings activity");
        // Result 1 tells the caller that settings were changed
        setResult(hasChanges ? RESULT_FIRST_USER : RESULT_CANCELED, resultIntent);
        finish();
      }
    };
    // Passing this activity as the lifecycle owner removes the callback automatically when the
    // activity is destroyed.
    getOnBackPressedDispatcher().addCallback(this, callback);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent resultIntent = new Intent();

    switch (item.getItemId()) {
      case android.R.id.home:
        {
          Logger.debug("Closing settings activity");
          setResult(hasChanges ? RESULT_FIRST_USER : RESULT_CANCELED, resultIntent);
          finish();
          // Returning true marks the click as consumed, so the superclass does not handle it a
          // second time.
          return true;
        }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Static so the framework can recreate it without an outer activity instance. For the same
   * reason it passes state through the static fields of SettingsActivity and MainActivity rather
   * than through a reference to the activity.
   */
  public static class SettingsFragment extends PreferenceFragmentCompat
          implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onResume() {
      super.onResume();

      // Set up a listener whenever a key changes
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
      super.onPause();

      // Unregister the listener
      getPreferenceScreen()
              .getSharedPreferences()
              .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // This is the same default store the preference widgets persist to. The plain time entries
      // are read from it and written to it directly.
      final SharedPreferences sharedPreferences =
              PreferenceManager.getDefaultSharedPreferences(getContext());

      // This must run before any findPreference call. A null rootKey loads the whole tree.
      setPreferencesFromResource(R.xml.root_preferences, rootKey);

      // Without an external SD card, the whole maps category is removed, so the maps list is never
      // shown.
      if (!MainActivity.hasExternalSDCard) {
        // This expects the XML root to have the key "preferenceScreen" and the category to have
        // the key "settingsMapsCategory".
        PreferenceScreen parentPreferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("settingsMapsCategory");
        parentPreferenceScreen.removePreference(preferenceCategory);
      } else {
        ListPreference prefMaps = (ListPreference) findPreference("settingsMaps");
        // The summary shows the readable label of the stored value. getEntry returns null when the
        // stored value matches none of the list's values.
        prefMaps.setSummary(prefMaps.getEntry());
      }

      final SwitchPreferenceCompat prefUseBarometerAltitude =
              (SwitchPreferenceCompat) findPreference("useBarometerAltitude");
      // The switch keeps its stored value when it is disabled; only its enabled state follows
      // whether MainActivity found a pressure sensor.
      if (MainActivity.pressureSensor != null) {
        prefUseBarometerAltitude.setEnabled(true);
      } else {
        prefUseBarometerAltitude.setEnabled(false);
      }

      ListPreference prefUpdateInterval =
              (ListPreference) findPreference("settingsUpdateInterval");
      // When the stored value matches no entry, the value is set to "NORMAL" so that getEntry
      // below is not null when toString is called on it.
      if (prefUpdateInterval.getEntry() == null
              || prefUpdateInterval.getEntry().length() == 0) {
        prefUpdateInterval.setValue("NORMAL");
      }
      // capitalizeFully lowercases everything except the first letter of each word, so an entry
      // "VERY FAST" is shown as "Very Fast" inside the format string.
      prefUpdateInterval.setSummary(
              String.format(
                      getString(R.string.settingsUpdateIntervalText),
                      WordUtils.capitalizeFully(prefUpdateInterval.getEntry().toString())));

      EditTextPreference prefAirborneSpeed =
              (EditTextPreference) findPreference("airborneSpeed");
      // There is no null guard here. The stored text must be digits only, because Long.parseLong
      // throws NumberFormatException on null, on "" and on anything else. For example, "80" is
      // shown as "80 km/h".
      prefAirborneSpeed.setSummary(
              String.format("%d km/h", Long.parseLong(prefAirborneSpeed.getText())));
      // The numeric keyboard limits what can be typed, but an empty entry is still possible; the
      // change handler turns it into "50".
      prefAirborneSpeed.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

      EditTextPreference gpsUpdateInterval =
              (EditTextPreference) findPreference("gpsUpdateInterval");
      if (gpsUpdateInterval != null && gpsUpdateInterval.getText() != null) {
        // The format string receives a long from Long.parseLong, so it must use an integer
        // conversion such as %d.
        gpsUpdateInterval.setSummary(
                String.format(
                        getString(R.string.settingsGPSUpdateIntervalTitle),
                        Long.parseLong(gpsUpdateInterval.getText())));
        gpsUpdateInterval.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
      }
      EditTextPreference altitudeCorrection =
              (EditTextPreference) findPreference("altitudeCorrection");
      if (altitudeCorrection != null && altitudeCorrection.getText() != null) {
        // Math.round(double) returns a long, so for example "-12.6" is shown as -13 and "3.4" as
        // 3. The stored text itself keeps its decimals.
        altitudeCorrection.setSummary(
                String.format(
                        getString(R.string.settingsAltitudeCorrectionTitle),
                        Math.round(Double.parseDouble(altitudeCorrection.getText()))));
        // The signed and decimal flags let the keyboard accept a minus sign and a decimal point,
        // which a plain number keyboard would not.
        altitudeCorrection.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL));
      }

      EditTextPreference stratuxAltitudeCorrection =
              (EditTextPreference) findPreference("stratuxAltitudeCorrection");
      if (stratuxAltitudeCorrection != null && stratuxAltitudeCorrection.getText() != null) {
        // Uses the same format and rounding as the general altitude correction, but under its own
        // key.
        stratuxAltitudeCorrection.setSummary(
                String.format(
                        getString(R.string.settingsAltitudeCorrectionTitle),
                        Math.round(Double.parseDouble(stratuxAltitudeCorrection.getText()))));
        stratuxAltitudeCorrection.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL));
      }

      // Three linked entries: the airspaces-over-FL100 switch, the auto-display switch, and the
      // auto-display altitude. When the first switch is on, both others are disabled. When it is
      // off, auto-display is enabled, and the altitude is enabled only if auto-display is checked.
      // The change handler applies the same rule for both switches.
      SwitchPreferenceCompat prefAirspacesOverFl100 = (SwitchPreferenceCompat) findPreference("settingsAirspacesOverFL100");
      SwitchPreferenceCompat prefAirspacesOverFl100AutoDisplay =
              (SwitchPreferenceCompat) findPreference("settingsAirspacesOverFL100AutoDisplay");
      EditTextPreference prefAirspacesOverFl100AutoDisplayAltitude =
              (EditTextPreference) findPreference("settingsAirspacesOverFL100AutoDisplayAltitude");
      if (prefAirspacesOverFl100AutoDisplayAltitude != null
              && prefAirspacesOverFl100AutoDisplayAltitude.getText() != null) {
        // The altitude summary shows the raw stored text, with no unit and no formatting.
        prefAirspacesOverFl100AutoDisplayAltitude.setSummary(
                prefAirspacesOverFl100AutoDisplayAltitude.getText());
      }
      if (!prefAirspacesOverFl100.isChecked()) {
        prefAirspacesOverFl100AutoDisplay.setEnabled(true);
        if (prefAirspacesOverFl100AutoDisplay.isChecked()) {
          prefAirspacesOverFl100AutoDisplayAltitude.setEnabled(true);
        } else {
          prefAirspacesOverFl100AutoDisplayAltitude.setEnabled(false);
        }
      } else {
        prefAirspacesOverFl100AutoDisplay.setEnabled(false);
        prefAirspacesOverFl100AutoDisplayAltitude.setEnabled(false);
      }
      // Unlike the other numeric entries, the keyboard type is set here even when no text is
      // stored yet.
      prefAirspacesOverFl100AutoDisplayAltitude.setOnBindEditTextListener(
              new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                  editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
              });

      EditTextPreference prefOpenWeatherMapApiKey =
              (EditTextPreference) findPreference("openWeatherMapAPIKey");
      if (prefOpenWeatherMapApiKey != null && prefOpenWeatherMapApiKey.getText() != null) {
        // The summary shows the stored text exactly as entered.
        prefOpenWeatherMapApiKey.setSummary(prefOpenWeatherMapApiKey.getText());
      }
      EditTextPreference prefAlarmDistanceToAirportTime =
              (EditTextPreference) findPreference("settingsPopupDistanceToAirportMinutes");
      if (prefAlarmDistanceToAirportTime != null && prefAlarmDistanceToAirportTime.getText() != null) {
        // Integer.parseInt throws for empty text or for a value outside the int range.
        prefAlarmDistanceToAirportTime.setSummary(String.format(
                getString(R.string.settingsPopupDistanceToAirportMinutes),
                Integer.parseInt(prefAlarmDistanceToAirportTime.getText())));
        prefAlarmDistanceToAirportTime.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
      }
      // Three NOTAM entries: the auto-download switch, a plain time entry, and a "sync now"
      // action. The plain Preference stores nothing by itself, so its time string is kept by this
      // code under "autoDownloadNOTAMsTime" and shown as its summary.
      final MultilineSwitchPreference autoDownloadNOTAMsPref =
              (MultilineSwitchPreference) findPreference("autoDownloadNOTAMs");
      final Preference autoDownloadNOTAMsTimePref = findPreference("autoDownloadNOTAMsTime");
      final Preference autoDownloadNOTAMsSyncNowPref = findPreference("autoDownloadNOTAMSyncNow");
      autoDownloadNOTAMsTimePref.setSummary(sharedPreferences.getString("autoDownloadNOTAMsTime", ""));

      autoDownloadNOTAMsPref.setAutoLinkMask(0);
      // When auto-download is on and no time is stored yet, "04:30" becomes the default. It is
      // written with commit so that the time picker, which reads the store directly, sees it right
      // away. When the switch is off, the stored time is kept but cannot be edited.
      if (autoDownloadNOTAMsPref.isChecked()) {
        autoDownloadNOTAMsTimePref.setEnabled(true);
        if (autoDownloadNOTAMsTimePref.getSummary() == null ||
                autoDownloadNOTAMsTimePref.getSummary().length() == 0) {
          autoDownloadNOTAMsTimePref.setSummary("04:30");
          SharedPreferences.Editor e = sharedPreferences.edit();
          e.putString("autoDownloadNOTAMsTime", autoDownloadNOTAMsTimePref.getSummary().toString());
          e.commit(); // applies changes synchronously
        }
      } else {
        autoDownloadNOTAMsTimePref.setEnabled(false);
      }

      // A tap opens a 24-hour time picker set to the stored time, or to the current time when none
      // is stored.
      autoDownloadNOTAMsTimePref.setOnPreferenceClickListener(
              new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                  String timeStr = sharedPreferences.getString("autoDownloadNOTAMsTime", "");
                  Calendar mcurrentTime = Calendar.getInstance();
                  int hour, minute;
                  // An empty string means no time has ever been stored, which happens when the
                  // switch was never on.
                  if (timeStr.length() == 0) {
                    hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    minute = mcurrentTime.get(Calendar.MINUTE);
                  } else {
                    // This expects the "H:mm" form written by this code: "04:30" splits into hour
                    // 4 and minute 30, and parseInt accepts the leading zero.
                    String[] separated = timeStr.split(":");
                    hour = Integer.parseInt(separated[0]);
                    minute = Integer.parseInt(separated[1]);
                  }

                  TimePickerDialog mTimePicker;
                  mTimePicker =
                          new TimePickerDialog(
                                  getContext(),
                                  new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                      // %02d pads each part to two digits, so hour 4 and minute 5
                                      // become "04:05", the form the parser above expects.
                                      autoDownloadNOTAMsTimePref.setSummary(
                                              String.format("%02d:%02d", selectedHour, selectedMinute));
                                      SharedPreferences.Editor e = sharedPreferences.edit();
                                      e.putString(
                                              "autoDownloadNOTAMsTime",
                                              autoDownloadNOTAMsTimePref.getSummary().toString());
                                      // Because the fragment is resumed while the dialog is shown,
                                      // this write reaches onSharedPreferenceChanged. No branch
                                      // there handles the time key, so only hasChanges is set.
                                      e.commit(); // applies changes synchronously
                                    }
                                  },
                                  hour,
                                  minute,
                                  true); // 24 hour time
                  mTimePicker.show();
                  return true;
                }
              });

      // "Sync now" shows a spinner, downloads NOTAMs on a worker thread, and then replaces the
      // spinner with a dialog that reports the result.
      autoDownloadNOTAMsSyncNowPref.setOnPreferenceClickListener(
              new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                  // The thread below uses the activity itself, because the fragment is detached
                  // once the user leaves this screen during the download.
                  final SettingsActivity activity = (SettingsActivity) getContext();
                  // The spinner is indeterminate because the download reports no progress; it
                  // stays up until the worker thread's UI callback dismisses it.
                  final ProgressDialog waitDlg = new ProgressDialog(getContext());

                  Logger.warn("Forcing update NOTAMs");
                  waitDlg.setMessage(getContext().getString(R.string.downloadNOTAMs));
                  waitDlg.setIndeterminate(true);
                  waitDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                  waitDlg.show();

                  // The builder is prepared on the UI thread. The worker thread only sets its
                  // message, and the dialog is built and shown later on the UI thread.
                  final androidx.appcompat.app.AlertDialog.Builder alert =
                          new AlertDialog.Builder(getContext());
                  alert.setTitle(getString(R.string.forceDownloadNOTAMsTitle));
                  alert.setPositiveButton(
                          getString(R.string.okButton),
                          new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                              dialog.dismiss();
                            }
                          });
                  // Not cancelable, so only the OK button closes the result dialog.
                  alert.setCancelable(false);
                  alert.create();

                  // The download runs off the UI thread. retrieveNOTAMsForAllCountries gets the
                  // activity as its context and returns true on success, which selects which
                  // message is shown.
                  Thread t =
                          new Thread(
                                  new Runnable() {
                                    @Override
                                    public void run() {
                                      boolean rc = MainActivity.retrieveNOTAMsForAllCountries(activity);

                                      if (rc) {
                                        // The Java literal "\\n" is a backslash followed by n, so
                                        // a resource text holding those two characters has them
                                        // turned into real line breaks; for example "Done\nOK" is
                                        // shown on two lines.
                                        alert.setMessage(
                                                activity.getString(R.string.forceDownloadNOTAMsOKText)
                                                        .replace("\\n", System.getProperty("line.separator")));
                                      } else {
                                        alert.setMessage(
                                                activity.getString(R.string.forceDownloadNOTAMsProblemText)
                                                        .replace("\\n", System.getProperty("line.separator")));
                                      }
                                      // Dismissing the spinner and showing the dialog must happen
                                      // on the main thread, so both are posted back through
                                      // runOnUiThread.
                                      activity
                                              .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                  // A screen left meanwhile has no window left to
                                                  // dismiss the spinner from or show the result in.
                                                  if (!activity.isDestroyed()) {
                                                    waitDlg.dismiss();
                                                    alert.create().show();
                                                  }
                                                }
                                              });
                                    }
                                  });

                  // start returns at once, so the summary update below runs while the download is
                  // still in progress.
                  t.start();
                  final MultilineSwitchPreference autoDownloadNOTAMsPref =
                          (MultilineSwitchPreference) findPreference("autoDownloadNOTAMs");
                  autoDownloadNOTAMsPref.setAutoLinkMask(0);
                  // This resets the switch summary to autoDownloadNOTAMsText. The change handler
                  // for the switch uses a different text resource.
                  autoDownloadNOTAMsPref.setSummary(getString(R.string.autoDownloadNOTAMsText));
                  return true;
                }
              });

      // Same pattern as the NOTAM entries, for map updates: a switch plus a plain time entry
      // stored under "autoUpdateMapsTime", with "05:30" as the default when the switch is on and
      // no time is stored.
      final MultilineSwitchPreference autoUpdateMapsPref =
              (MultilineSwitchPreference) findPreference("autoUpdateMaps");
      final Preference autoUpdateMapsTimePref = findPreference("autoUpdateMapsTime");
      autoUpdateMapsTimePref.setSummary(sharedPreferences.getString("autoUpdateMapsTime", ""));
      autoUpdateMapsPref.setAutoLinkMask(0);
      autoUpdateMapsPref.setSummary(getString(R.string.autoUpdateMapsText));
      if (autoUpdateMapsPref.isChecked()) {
        autoUpdateMapsTimePref.setEnabled(true);
        if (autoUpdateMapsTimePref.getSummary() == null
                || autoUpdateMapsTimePref.getSummary().length() == 0) {
          autoUpdateMapsTimePref.setSummary("05:30");
          SharedPreferences.Editor e = sharedPreferences.edit();
          e.putString("autoUpdateMapsTime", autoUpdateMapsTimePref.getSummary().toString());
          e.commit(); // applies changes synchronously
        }
      } else {
        autoUpdateMapsTimePref.setEnabled(false);
      }
      // Same picker logic as the NOTAM time. A stored value must be in "H:mm" form, and choosing a
      // time writes it zero-padded and marks hasChanges through the listener.
      autoUpdateMapsTimePref.setOnPreferenceClickListener(
              new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                  String timeStr = sharedPreferences.getString("autoUpdateMapsTime", "");
                  Calendar mcurrentTime = Calendar.getInstance();
                  int hour, minute;
                  if (timeStr.length() == 0) {
                    hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    minute = mcurrentTime.get(Calendar.MINUTE);
                  } else {
                    String[] separated = timeStr.split(":");
                    hour = Integer.parseInt(separated[0]);
                    minute = Integer.parseInt(separated[1]);
                  }

                  TimePickerDialog mTimePicker;
                  mTimePicker =
                          new TimePickerDialog(
                                  getContext(),
                                  new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                      autoUpdateMapsTimePref.setSummary(
                                              String.format("%02d:%02d", selectedHour, selectedMinute));
                                      SharedPreferences.Editor e = sharedPreferences.edit();
                                      e.putString(
                                              "autoUpdateMapsTime",
                                              autoUpdateMapsTimePref.getSummary().toString());
                                      e.commit(); // applies changes synchronously
                                    }
                                  },
                                  hour,
                                  minute,
                                  true); // 24 hour time
                  mTimePicker.show();
                  return true;
                }
              });

      // The collision source decides which entries are enabled. "STRATUX" enables IP, port and the
      // GPS-source switch. "OGN" enables callsign and ignore list. Either of the two enables
      // radius, maximum altitude difference and type icons. Any other value disables them all.
      ListPreference prefCollisionWarning = (ListPreference) findPreference("collisionWarning");
      // Defaulting to "NONE" when no entry matches also makes getValue non-null for the equals
      // checks that follow.
      if (prefCollisionWarning.getEntry() == null
              || prefCollisionWarning.getEntry().length() == 0) {
        prefCollisionWarning.setValue("NONE");
      }
      prefCollisionWarning.setSummary(prefCollisionWarning.getEntry());

      EditTextPreference prefStratuxIP = (EditTextPreference) findPreference("stratuxIP");
      if (prefStratuxIP != null && prefStratuxIP.getText() != null) {
        prefStratuxIP.setSummary(prefStratuxIP.getText());
      }
      if (prefCollisionWarning.getValue().equals("STRATUX")) {
        prefStratuxIP.setEnabled(true);
      } else {
        prefStratuxIP.setEnabled(false);
      }

      EditTextPreference prefStratuxPort = (EditTextPreference) findPreference("stratuxPort");
      if (prefStratuxPort != null && prefStratuxPort.getText() != null) {
        prefStratuxPort.setSummary(prefStratuxPort.getText());
        prefStratuxPort.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
      }
      if (prefCollisionWarning.getValue().equals("STRATUX")) {
        prefStratuxPort.setEnabled(true);
      } else {
        prefStratuxPort.setEnabled(false);
      }

      // The first check below may enable the GPS-source switch, but the second check alone decides
      // the altitude field's final state: it is enabled only for "STRATUX" with the GPS-source
      // switch checked.
      SwitchPreferenceCompat prefStratuxAsGPSSource = (SwitchPreferenceCompat) findPreference("stratuxAsGPSSource");
      EditTextPreference prefStratuxAltitude = (EditTextPreference) findPreference("stratuxAltitudeCorrection");
      if (prefCollisionWarning.getValue().equals("STRATUX")) {
        prefStratuxAsGPSSource.setEnabled(true);
      } else {
        prefStratuxAsGPSSource.setEnabled(false);
        prefStratuxAltitude.setEnabled(false);
      }
      if (prefCollisionWarning.getValue().equals("STRATUX") && prefStratuxAsGPSSource.isChecked()) {
        prefStratuxAltitude.setEnabled(true);
      } else {
        prefStratuxAltitude.setEnabled(false);
      }


      EditTextPreference prefOgnCallsign = (EditTextPreference) findPreference("ognCallsign");
      if (prefOgnCallsign != null && prefOgnCallsign.getText() != null) {
        prefOgnCallsign.setSummary(prefOgnCallsign.getText());
      }
      if (prefCollisionWarning.getValue().equals("OGN")) {
        prefOgnCallsign.setEnabled(true);
      } else {
        prefOgnCallsign.setEnabled(false);
      }

      EditTextPreference prefOgnIgnoreList = (EditTextPreference) findPreference("ognIgnoreList");
      if (prefOgnIgnoreList != null && prefOgnIgnoreList.getText() != null) {
        prefOgnIgnoreList.setSummary(prefOgnIgnoreList.getText());
      }
      if (prefCollisionWarning.getValue().equals("OGN")) {
        prefOgnIgnoreList.setEnabled(true);
      } else {
        prefOgnIgnoreList.setEnabled(false);
      }

      EditTextPreference prefStratuxRadius = (EditTextPreference) findPreference("stratuxRadius");
      if (prefStratuxRadius != null && prefStratuxRadius.getText() != null) {
        prefStratuxRadius.setSummary(prefStratuxRadius.getText());
        prefStratuxRadius.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
      }
      if (prefCollisionWarning.getValue().equals("STRATUX") ||
              prefCollisionWarning.getValue().equals("OGN")) {
        prefStratuxRadius.setEnabled(true);
      } else {
        prefStratuxRadius.setEnabled(false);
      }

      EditTextPreference prefStratuxMaxAltitudeDiff =
              (EditTextPreference) findPreference("stratuxMaxAltitudeDifference");
      if (prefStratuxMaxAltitudeDiff != null && prefStratuxMaxAltitudeDiff.getText() != null) {
        prefStratuxMaxAltitudeDiff.setSummary(prefStratuxMaxAltitudeDiff.getText());
        prefStratuxMaxAltitudeDiff.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
      }
      if (prefCollisionWarning.getValue().equals("STRATUX") ||
              prefCollisionWarning.getValue().equals("OGN")) {
        prefStratuxMaxAltitudeDiff.setEnabled(true);
      } else {
        prefStratuxMaxAltitudeDiff.setEnabled(false);
      }

      SwitchPreferenceCompat prefStratuxUseTypesIcons = (SwitchPreferenceCompat) findPreference("stratuxUseTypeIcons");
      if (prefCollisionWarning.getValue().equals("STRATUX") ||
              prefCollisionWarning.getValue().equals("OGN")) {
        prefStratuxUseTypesIcons.setEnabled(true);
      } else {
        prefStratuxUseTypesIcons.setEnabled(false);
      }

      // Without elevation data the vertical profile switch is disabled, but its stored value is
      // left as it is.
      if (!hasElevationData) {
        SwitchPreferenceCompat prefVerticalProfile = (SwitchPreferenceCompat) findPreference("settingsVerticalProfile");
        prefVerticalProfile.setEnabled(false);
      }

      // The ground-speed threshold is editable only while automatic recording is on. With no
      // stored text it gets "50", and setText persists that value.
      final SwitchPreferenceCompat prefAutomaticRecordFlight =
              (SwitchPreferenceCompat) findPreference("automaticRecordFlight");
      EditTextPreference prefAutomaticRecordFlightGS =
              (EditTextPreference) findPreference("automaticRecordFlightGS");
      if (prefAutomaticRecordFlightGS != null && prefAutomaticRecordFlightGS.getText() != null) {
        prefAutomaticRecordFlightGS.setSummary(prefAutomaticRecordFlightGS.getText() + " km/h");
        // The number keyboard is set only when text already exists; the automaticRecordFlight
        // change handler sets it when the switch is turned on.
        prefAutomaticRecordFlightGS.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
      } else {
        prefAutomaticRecordFlightGS.setSummary("50 km/h");
        prefAutomaticRecordFlightGS.setText("50");
      }
      if (prefAutomaticRecordFlight.isChecked()) {
        prefAutomaticRecordFlightGS.setEnabled(true);
      } else {
        prefAutomaticRecordFlightGS.setEnabled(false);
      }

      EditTextPreference prefFlightRecordResolution =
              (EditTextPreference) findPreference("flightRecordResolution");
      // The resolution is shown through flightRecordResolutionFormat. With no stored text, "30" is
      // persisted first so that parseLong has a value to read.
      if (prefFlightRecordResolution != null && prefFlightRecordResolution.getText() != null) {
        prefFlightRecordResolution.setSummary(
                String.format(
                        getString(R.string.flightRecordResolutionFormat),
                        Long.parseLong(prefFlightRecordResolution.getText())));
        prefFlightRecordResolution.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
      } else {
        prefFlightRecordResolution.setText("30");
        prefFlightRecordResolution.setSummary(
                String.format(
                        getString(R.string.flightRecordResolutionFormat),
                        Long.parseLong(prefFlightRecordResolution.getText())));
      }

      final SwitchPreferenceCompat prefFlightAutoDelete =
              (SwitchPreferenceCompat) findPreference("flightRecordAutoDelete");
      // The hold value for automatic deletion defaults to "5" and is editable only while automatic
      // deletion is on.
      EditTextPreference prefFlightAutoDeleteHold =
              (EditTextPreference) findPreference("flightRecordAutoDeleteHold");
      if (prefFlightAutoDeleteHold != null && prefFlightAutoDeleteHold.getText() != null) {
        prefFlightAutoDeleteHold.setSummary(prefFlightAutoDeleteHold.getText());
        prefFlightAutoDeleteHold.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
      } else {
        prefFlightAutoDeleteHold.setText("5");
        prefFlightAutoDeleteHold.setSummary("5");
      }
      if (prefFlightAutoDelete.isChecked()) {
        prefFlightAutoDeleteHold.setEnabled(true);
      } else {
        prefFlightAutoDeleteHold.setEnabled(false);
      }

      SwitchPreferenceCompat prefDebug = (SwitchPreferenceCompat) findPreference("debugEnabled");
      // The debug summary includes MainActivity.logDir, so the user can see where log files go.
      prefDebug.setSummary(String.format(getString(R.string.debugMessage), MainActivity.logDir));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Updates preference summary when changed
      Preference pref = findPreference(key);
      hasChanges = true;

      if (key.equals("settingsMaps")) {
        // A map source change only takes effect after a restart, so the user is told in a dialog
        // whose OK button just closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.changesNeedRestartTitle));
        builder.setMessage(getString(R.string.changesNeedRestartText));
        builder.setPositiveButton(
                getString(R.string.okButton),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
                });
        builder.setCancelable(false);
        builder.create().show();

        pref.setSummary(((ListPreference) pref).getEntry());
      } else if (key.equals("useBarometerAltitude")) {
        // Turning the barometer on stores "0" as the GPS altitude correction. That write calls
        // this method again for "altitudeCorrection", which updates that entry's summary.
        if (((SwitchPreferenceCompat) pref).isChecked()) {
          ((EditTextPreference) findPreference("altitudeCorrection")).setText("0");
        }
      } else if (key.equals("airborneSpeed")) {
        // Empty text becomes the default "50", because Long.parseLong("") throws
        // NumberFormatException. The setText calls this method again with "50".
        if (((EditTextPreference) pref).getText().equals("")) {
          ((EditTextPreference) pref).setText("50");
        }
        // After the empty-text rule above, the text is parsed, so "120" is shown as "120 km/h".
        pref.setSummary(
                String.format("%d km/h", Long.parseLong(((EditTextPreference) pref).getText())));
      } else if (key.equals("settingsUpdateInterval")) {
        // Same rule as in onCreatePreferences: a value with no matching entry becomes "NORMAL"
        // before the label is capitalized into the summary.
        ListPreference prefUpdateInterval = (ListPreference) pref;
        if (prefUpdateInterval.getEntry() == null
                || prefUpdateInterval.getEntry().length() == 0) {
          prefUpdateInterval.setValue("NORMAL");
        }
        prefUpdateInterval.setSummary(
                String.format(
                        getString(R.string.settingsUpdateIntervalText),
                        WordUtils.capitalizeFully(prefUpdateInterval.getEntry().toString())));
      } else if (key.equals("gpsUpdateInterval")) {
        EditTextPreference prefGpsUpdateInterval = (EditTextPreference) pref;
        // Same empty-to-default rule, with the default "200".
        if (prefGpsUpdateInterval.getText().equals("")) {
          prefGpsUpdateInterval.setText("200");
        }
        // The summary uses the same format as the initial one, so the shown value and the stored
        // value agree.
        pref.setSummary(
                String.format(
                        getString(R.string.settingsGPSUpdateIntervalTitle),
                        Long.parseLong(prefGpsUpdateInterval.getText())));
      } else if (key.equals("altitudeCorrection")) {
        EditTextPreference prefAltitudeCorrection = (EditTextPreference) pref;
        // Empty text becomes "0" first, because Double.parseDouble("") throws NumberFormatException.
        // The setText calls this method again with "0".
        if (prefAltitudeCorrection.getText().equals("")) {
          prefAltitudeCorrection.setText("0");
        }
        pref.setSummary(
                String.format(
                        getString(R.string.settingsAltitudeCorrectionTitle),
                        Math.round(Double.parseDouble(prefAltitudeCorrection.getText()))));
      } else if (key.equals("stratuxAltitudeCorrection")) {
        // Same empty-to-"0" rule and rounding as the general altitude correction; the setText
        // calls this method again with "0".
        EditTextPreference prefAltitudeCorrection = (EditTextPreference) pref;
        if (prefAltitudeCorrection.getText().equals("")) {
          prefAltitudeCorrection.setText("0");
        }
        pref.setSummary(
                String.format(
                        getString(R.string.settingsAltitudeCorrectionTitle),
                        Math.round(Double.parseDouble(prefAltitudeCorrection.getText()))));
      } else if (key.equals("openWeatherMapAPIKey")) {
        pref.setSummary(((EditTextPreference) pref).getText());
      } else if (key.equals("settingsPopupDistanceToAirportMinutes")) {
        // Empty text is turned into "5" before parseInt, which would otherwise throw.
        EditTextPreference prefPopupDistanceToAirportNM = (EditTextPreference) pref;
        // Same empty-to-default rule, with the default "5".
        if (prefPopupDistanceToAirportNM.getText().equals("")) {
          prefPopupDistanceToAirportNM.setText("5");
        }
        pref.setSummary(
                String.format(
                        getString(R.string.settingsPopupDistanceToAirportMinutes),
                        Integer.parseInt(prefPopupDistanceToAirportNM.getText())));
      } else if (key.equals("autoDownloadNOTAMs")) {
        // Turning the switch on stores "04:30" when no time is stored yet. That commit calls this
        // method again for the time key, which only sets the flag. Turning it off only disables
        // the time entry.
        final MultilineSwitchPreference autoDownloadNOTAMsPref =
                (MultilineSwitchPreference) findPreference("autoDownloadNOTAMs");
        final Preference autoDownloadNOTAMsTimePref = findPreference("autoDownloadNOTAMsTime");
        final Preference autoDownloadNOTAMsSyncNowPref = findPreference("autoDownloadNOTAMSyncNow");
        autoDownloadNOTAMsPref.setAutoLinkMask(0);
        // The switch summary is set from autoDownloadNOTAMsFAARalvavoText here, a different
        // resource from the one the "sync now" handler uses.
        autoDownloadNOTAMsPref.setSummary(getString(R.string.autoDownloadNOTAMsFAARalvavoText));
        if (autoDownloadNOTAMsPref.isChecked()) {
          autoDownloadNOTAMsTimePref.setEnabled(true);
          if (autoDownloadNOTAMsTimePref.getSummary() == null ||
                  autoDownloadNOTAMsTimePref.getSummary().length() == 0) {
            autoDownloadNOTAMsTimePref.setSummary("04:30");
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putString("autoDownloadNOTAMsTime", autoDownloadNOTAMsTimePref.getSummary().toString());
            e.commit(); // applies changes synchronously
          }
        } else {
          autoDownloadNOTAMsTimePref.setEnabled(false);
        }
        if (autoDownloadNOTAMsTimePref != null && autoDownloadNOTAMsTimePref.getSummary() != null) {
          autoDownloadNOTAMsTimePref.setSummary(autoDownloadNOTAMsTimePref.getSummary());
        }
      } else if (key.equals("autoUpdateMaps")) {
        // Same rule as the NOTAM switch, with "05:30" as the default map update time.
        final MultilineSwitchPreference autoUpdateMapsPref =
                (MultilineSwitchPreference) findPreference("autoUpdateMaps");
        final Preference autoUpdateMapsTimePref = findPreference("autoUpdateMapsTime");
        autoUpdateMapsPref.setAutoLinkMask(0);
        autoUpdateMapsPref.setSummary(getString(R.string.autoUpdateMapsText));
        if (autoUpdateMapsPref.isChecked()) {
          autoUpdateMapsTimePref.setEnabled(true);
          if (autoUpdateMapsTimePref.getSummary() == null ||
                  autoUpdateMapsTimePref.getSummary().length() == 0) {
            autoUpdateMapsTimePref.setSummary("05:30");
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putString("autoUpdateMapsTime", autoUpdateMapsTimePref.getSummary().toString());
            e.commit(); // applies changes synchronously
          }
        } else {
          autoUpdateMapsTimePref.setEnabled(false);
        }
        if (autoUpdateMapsTimePref != null && autoUpdateMapsTimePref.getSummary() != null) {
          autoUpdateMapsTimePref.setSummary(autoUpdateMapsTimePref.getSummary());
        }
      } else if (key.equals("settingsAirspacesOverFL100")) {
        // Re-applies the FL100 rule from onCreatePreferences: the main switch on disables both
        // dependents; off enables auto-display and lets the altitude follow the auto-display
        // switch.
        SwitchPreferenceCompat prefAirspacesOverFl100 = (SwitchPreferenceCompat) pref;
        SwitchPreferenceCompat prefAirspacesOverFl100AutoDisplay =
                (SwitchPreferenceCompat) findPreference("settingsAirspacesOverFL100AutoDisplay");
        EditTextPreference prefAirspacesOverFl100AutoDisplayAltitude =
                (EditTextPreference) findPreference("settingsAirspacesOverFL100AutoDisplayAltitude");
        if (prefAirspacesOverFl100.isChecked()) {
          prefAirspacesOverFl100AutoDisplay.setEnabled(false);
          prefAirspacesOverFl100AutoDisplayAltitude.setEnabled(false);
        } else {
          prefAirspacesOverFl100AutoDisplay.setEnabled(true);
          if (prefAirspacesOverFl100AutoDisplay.isChecked()) {
            prefAirspacesOverFl100AutoDisplayAltitude.setEnabled(true);
          } else {
            prefAirspacesOverFl100AutoDisplayAltitude.setEnabled(false);
          }
        }
      } else if (key.equals("settingsAirspacesOverFL100AutoDisplay")) {
        SwitchPreferenceCompat prefAirspacesOverFl100AutoDisplay = (SwitchPreferenceCompat) pref;
        EditTextPreference prefAirspacesOverFl100AutoDisplayAltitude =
                (EditTextPreference) findPreference("settingsAirspacesOverFL100AutoDisplayAltitude");
        if (prefAirspacesOverFl100AutoDisplay.isChecked()) {
          prefAirspacesOverFl100AutoDisplayAltitude.setEnabled(true);
        } else {
          prefAirspacesOverFl100AutoDisplayAltitude.setEnabled(false);
        }
      } else if (key.equals("settingsAirspacesOverFL100AutoDisplayAltitude")) {
        pref.setSummary(((EditTextPreference) pref).getText());
      } else if (key.equals("stratuxAsGPSSource")) {
        // The collision source is not checked here, because this switch can only be toggled while
        // it is enabled, which happens only for "STRATUX".
        SwitchPreferenceCompat prefStratuxAsGPSSource = (SwitchPreferenceCompat) pref;
        EditTextPreference prefStratuxAltitude = (EditTextPreference) findPreference("stratuxAltitudeCorrection");
        if (prefStratuxAsGPSSource.isChecked()) {
          prefStratuxAltitude.setEnabled(true);
        } else {
          prefStratuxAltitude.setEnabled(false);

        }
      } else if (key.equals("collisionWarning")) {
        // Re-applies the enabling rules from onCreatePreferences for the new source, and for
        // "STRATUX" and "OGN" fills empty fields with defaults. Each setText that changes a value
        // calls this method again for that key, which refreshes the field's summary.
        ListPreference prefCollisionWarning = (ListPreference) pref;
        prefCollisionWarning.setSummary(prefCollisionWarning.getEntry());
        EditTextPreference prefStratuxIP = (EditTextPreference) findPreference("stratuxIP");
        EditTextPreference prefStratuxPort = (EditTextPreference) findPreference("stratuxPort");
        EditTextPreference prefOgnCallsign = (EditTextPreference) findPreference("ognCallsign");
        EditTextPreference prefOgnIgnoreList = (EditTextPreference) findPreference("ognIgnoreList");
        EditTextPreference prefStratuxRadius = (EditTextPreference) findPreference("stratuxRadius");
        EditTextPreference prefStratuxMaxAltitudeDiff =
                (EditTextPreference) findPreference("stratuxMaxAltitudeDifference");
        SwitchPreferenceCompat prefStratuxUseTypesIcons = (SwitchPreferenceCompat) findPreference("stratuxUseTypeIcons");
        SwitchPreferenceCompat prefStratuxAsGPSSource = (SwitchPreferenceCompat) findPreference("stratuxAsGPSSource");
        EditTextPreference prefStratuxAltitude = (EditTextPreference) findPreference("stratuxAltitudeCorrection");

        if (prefCollisionWarning.getValue().equals("STRATUX")) {

          // The own Wi-Fi address is used to suggest a Stratux address on the same network.
          LinkAddress localAddress = NetworkStateReceiver.getWifiIP(getContext());

          // Java bytes are signed, so "& 0xff" turns for example -64 back into 192. Only the first
          // three octets are used, which matches an IPv4 address.
          byte[] ipAddress = localAddress.getAddress().getAddress();

          // First three octets of the own WiFi address
          String ipAddressPrefix =
                  String.format(
                          "%d.%d.%d",
                          ipAddress[0] & 0xff, ipAddress[1] & 0xff, ipAddress[2] & 0xff);
          Logger.debug("Current IP: " + localAddress.toString());

          prefOgnCallsign.setEnabled(false);
          prefOgnIgnoreList.setEnabled(false);
          // On a switch to "STRATUX", the OGN fields are disabled; the Stratux fields and the
          // shared radius, altitude-difference and icon entries are enabled.
          prefStratuxIP.setEnabled(true);
          prefStratuxPort.setEnabled(true);
          prefStratuxAsGPSSource.setEnabled(true);
          if (prefStratuxAsGPSSource.isChecked()) {
            prefStratuxAltitude.setEnabled(true);
          } else {
            prefStratuxAltitude.setEnabled(false);
          }
          prefStratuxRadius.setEnabled(true);
          prefStratuxMaxAltitudeDiff.setEnabled(true);
          prefStratuxUseTypesIcons.setEnabled(true);
          // The number keyboards are set here because onCreatePreferences sets them only when text
          // was already stored.
          prefStratuxPort.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
          prefStratuxRadius.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
          if (prefStratuxIP.getText() == null || prefStratuxIP.getText().length() == 0) {
            prefStratuxIP.setText(ipAddressPrefix + ".1");
          } else {
            if (!prefStratuxIP.getText().startsWith(ipAddressPrefix + ".")) {
              prefStratuxIP.setText(ipAddressPrefix + ".1");
            }
          }
          // Defaults: port "2000", radius "40", maximum altitude difference "500". Existing values
          // are kept.
          if (prefStratuxPort.getText() == null || prefStratuxPort.getText().length() == 0) {
            prefStratuxPort.setText("2000");
          }
          if (prefStratuxRadius.getText() == null || prefStratuxRadius.getText().length() == 0) {
            prefStratuxRadius.setText("40");
          }
          if (prefStratuxMaxAltitudeDiff.getText() == null || prefStratuxMaxAltitudeDiff.getText().length() == 0) {
            prefStratuxMaxAltitudeDiff.setText("500");
          }
        } else if (prefCollisionWarning.getValue().equals("OGN")) {
          // OGN needs no IP address or GPS source, so those entries are disabled while the shared
          // radius, altitude-difference and icon entries stay enabled.
          prefOgnCallsign.setEnabled(true);
          prefOgnIgnoreList.setEnabled(true);
          prefStratuxIP.setEnabled(false);
          prefStratuxPort.setEnabled(false);
          prefStratuxAsGPSSource.setEnabled(false);
          prefStratuxAltitude.setEnabled(false);
          prefStratuxRadius.setEnabled(true);
          prefStratuxMaxAltitudeDiff.setEnabled(true);
          prefStratuxUseTypesIcons.setEnabled(true);
          prefStratuxRadius.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
          if (prefStratuxRadius.getText() == null || prefStratuxRadius.getText().length() == 0) {
            prefStratuxRadius.setText("40");
          }
          if (prefStratuxMaxAltitudeDiff.getText() == null || prefStratuxMaxAltitudeDiff.getText().length() == 0) {
            prefStratuxMaxAltitudeDiff.setText("500");
          }
        } else {
          // For any other source every dependent entry is disabled. Their stored values are left
          // unchanged.
          prefOgnCallsign.setEnabled(false);
          prefOgnIgnoreList.setEnabled(false);
          prefStratuxIP.setEnabled(false);
          prefStratuxPort.setEnabled(false);
          prefStratuxAsGPSSource.setEnabled(false);
          prefStratuxAltitude.setEnabled(false);
          prefStratuxRadius.setEnabled(false);
          prefStratuxMaxAltitudeDiff.setEnabled(false);
          prefStratuxUseTypesIcons.setEnabled(false);
        }
      } else if (key.equals("stratuxIP")) {
        final EditTextPreference prefStratuxIP = (EditTextPreference) pref;
        // The summary is set from the text with spaces removed, and setText stores that cleaned
        // text. If spaces were removed, the write calls this method once more; that second pass
        // finds nothing to remove, so it writes nothing.
        pref.setSummary(prefStratuxIP.getText().replaceAll(" ", ""));
        prefStratuxIP.setText(prefStratuxIP.getText().replaceAll(" ", ""));
      } else if (key.equals("stratuxPort")) {
        pref.setSummary(((EditTextPreference) pref).getText());
      } else if (key.equals("ognCallsign")) {
        final EditTextPreference prefOgnCallsign = (EditTextPreference) pref;
        // Same pattern with upper-casing: "d-ab12" is stored as "D-AB12". The second pass finds
        // the text already upper case, so nothing more is written.
        pref.setSummary(prefOgnCallsign.getText().toUpperCase());
        prefOgnCallsign.setText(prefOgnCallsign.getText().toUpperCase());
      } else if (key.equals("ognIgnoreList")) {
        final EditTextPreference prefOgnIgnoreList = (EditTextPreference) pref;
        pref.setSummary(prefOgnIgnoreList.getText().toUpperCase());
        prefOgnIgnoreList.setText(prefOgnIgnoreList.getText().toUpperCase());
      } else if (key.equals("stratuxRadius")) {
        pref.setSummary(((EditTextPreference) pref).getText());
      } else if (key.equals("stratuxMaxAltitudeDifference")) {
        pref.setSummary(((EditTextPreference) pref).getText());
      } else if (key.equals("automaticRecordFlight")) {
        SwitchPreferenceCompat prefAutomaticRecordFlight = (SwitchPreferenceCompat) pref;
        EditTextPreference prefAutomaticRecordFlightGS =
                (EditTextPreference) findPreference("automaticRecordFlightGS");
        // Turning recording on enables the threshold, stores "50" if the text is empty, and shows
        // it with km/h. The setText calls this method again for "automaticRecordFlightGS". Turning
        // it off only disables the field.
        if (prefAutomaticRecordFlight.isChecked()) {
          prefAutomaticRecordFlightGS.setEnabled(true);
          prefAutomaticRecordFlightGS.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
          if (prefAutomaticRecordFlightGS.getText() == null ||
                  prefAutomaticRecordFlightGS.getText().length() == 0) {
            prefAutomaticRecordFlightGS.setText("50");
          }
          prefAutomaticRecordFlightGS.setSummary(
                  String.format("%d km/h", Long.parseLong(prefAutomaticRecordFlightGS.getText())));
        } else {
          prefAutomaticRecordFlightGS.setEnabled(false);
        }
      } else if (key.equals("automaticRecordFlightGS")) {
        // Same empty-to-default rule as for airborneSpeed.
        if (((EditTextPreference) pref).getText().equals("")) {
          ((EditTextPreference) pref).setText("50");
        }
        pref.setSummary(
                String.format("%d km/h", Long.parseLong(((EditTextPreference) pref).getText())));
      } else if (key.equals("flightRecordResolution")) {
        EditTextPreference prefFlightRecordResolution = (EditTextPreference) pref;
        // Same empty-to-default rule, with the default "30".
        if (prefFlightRecordResolution.getText().equals("")) {
          prefFlightRecordResolution.setText("30");
        }
        // The format receives a long, so for example "30" is shown through
        // flightRecordResolutionFormat as 30.
        pref.setSummary(
                String.format(
                        getString(R.string.flightRecordResolutionFormat),
                        Long.parseLong(prefFlightRecordResolution.getText())));
      } else if (key.equals("flightRecordAutoDelete")) {
        SwitchPreferenceCompat prefFlightAutoDelete = (SwitchPreferenceCompat) pref;
        EditTextPreference prefFlightAutoDeleteHold =
                (EditTextPreference) findPreference("flightRecordAutoDeleteHold");
        // Turning automatic deletion on enables the hold value and fills in "5" when it is empty;
        // turning it off only disables the field.
        if (prefFlightAutoDelete.isChecked()) {
          prefFlightAutoDeleteHold.setEnabled(true);
          prefFlightAutoDeleteHold.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
          if (prefFlightAutoDeleteHold.getText() == null ||
                  prefFlightAutoDeleteHold.getText().length() == 0) {
            prefFlightAutoDeleteHold.setText("5");
          }
          prefFlightAutoDeleteHold.setSummary(prefFlightAutoDeleteHold.getText());
        } else {
          prefFlightAutoDeleteHold.setEnabled(false);
        }
      } else if (key.equals("flightRecordAutoDeleteHold")) {
        pref.setSummary(((EditTextPreference) pref).getText());
      } else if (key.equals("debugEnabled")) {
        // Turning debug on starts the log with MainActivity.mainContext and sets debugActive.
        // Turning it off stops the log, but debugActive is cleared only when Storage.isEmulator()
        // is false, so on an emulator it stays true.
        if (((SwitchPreferenceCompat) pref).isChecked()) {
          MainActivity.startGeneratingDebugLog(MainActivity.mainContext, true);
          MainActivity.debugActive = true;
        } else {
          MainActivity.stopGeneratingDebugLog();
          if (!Storage.isEmulator()) {
            MainActivity.debugActive = false;
          }
        }
      }
    }
  }
}
