/*
 * Keeps two daily exact alarms, one that downloads NOTAMs for all countries and one that starts a
 * map update check, and handles both in one broadcast receiver. initializeAlarm loads the
 * preferences, builds a PendingIntent for each action, registers the receiver for both, and arms
 * each alarm that is enabled through setNextAlarm or setNextMapUpdate. When the NOTAM alarm fires
 * and the download fails, a retry is armed 60 seconds later until MAX_RETRY is reached. After that
 * the user is notified and the next daily time is armed instead. When the map alarm fires,
 * tomorrow's alarm is armed first and then, if the device is online, an UpdateWorker job is
 * enqueued. Debug flags, the device UUID and storage paths are shared through static fields of
 * MainActivity.
 */
package de.ralvavo.simplevfr;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;

import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.Notification;
import de.ralvavo.simplevfr.util.Storage;
import de.ralvavo.simplevfr.util.UpdateWorker;

import java.util.Calendar;

public class BackgroundService extends Service {

  // Class for clients to access.
  public class ServiceBinder extends Binder {
    /**
     * Returns the enclosing service, so a bound client can call its public methods such as
     * disconnectService and initializeAlarm directly.
     */
    public BackgroundService getServerInstance() {
      return BackgroundService.this;
    }
  }

  /**
   * Assigned in initializeAlarm before the receiver is registered, and read later by the receiver,
   * prepareToReadNOTAMs and autoUpdateMaps.
   */
  private static SharedPreferences sharedPreferences;

  /**
   * The alarm manager and both PendingIntents are created in initializeAlarm; each handler cancels
   * and re-arms them by these references.
   */
  private AlarmManager alarmManager;
  private PendingIntent notamUpdatePendingIntentDownload;
  private PendingIntent updateMapsPendingIntent;
  /**
   * Failed NOTAM downloads since the daily alarm was last set, compared with MAX_RETRY.
   */
  private int errorCount;

  /**
   * With 5, one alarm leads to at most five download attempts: the scheduled one plus four
   * retries.
   */
  private static final int MAX_RETRY = 5;
  /**
   * In seconds; multiplied by 1000, this gives the 60000 ms offset passed to the alarm manager.
   */
  private static final int DELAY_AFTER_RETRY = 60;
  private static final int DELAY_BEFORE_DOWNLOAD = 1;

  /**
   * Scratch value that holds the "HH:MM" preference only while it is parsed; the NOTAM and map
   * times both pass through it.
   */
  private String alarmTime;
  /**
   * Hour is 0 to 23 as used by Calendar.HOUR_OF_DAY, and minute is 0 to 59; both are filled from
   * the preferences in initializeAlarm.
   */
  private int notamAlarmHour;
  private int notamAlarmMinute;
  private int mapsAlarmHour;
  private int mapsAlarmMinute;

  // This is the object that receives interactions from clients.
  private IBinder sBinder = new ServiceBinder();

  // NOTAM update details
  private BroadcastReceiver AlarmReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The debug preference is read again on every alarm, and a debug log is started only when no
      // log name is set yet.
      if (sharedPreferences.getBoolean("debugEnabled", false)) {
        MainActivity.debugActive = true;

        if (MainActivity.debugLogName == null) {
          MainActivity.startGeneratingDebugLog(getApplicationContext(), false);
        }
      }
      Logger.debug(String.format("ALARM ID: %s", intent.getAction()));
      // The receiver is registered only for these two actions, so the action string is always one
      // of them.
      if (intent.getAction().equals("de.ralvavo.simplevfr.NOTAM_UPDATE_DOWNLOAD")) {
        // Clear the pending alarm first; a retry or the next day's alarm re-arms it below.
        alarmManager.cancel(notamUpdatePendingIntentDownload);

        Logger.warn("Retrieving NOTAMs for all countries");
        // A false result counts as one failed attempt.
        if (!MainActivity.retrieveNOTAMsForAllCountries(context)) {
          // Trace: the counter goes 1, 2, 3, 4 and a retry is armed each time; on the fifth
          // failure 5 < 5 is false, so the service gives up.
          if (++errorCount < MAX_RETRY) {
            Logger.warn("Error reading NOTAMs. Retrying in " + DELAY_AFTER_RETRY + " seconds");
            // From API 23, setExactAndAllowWhileIdle lets the wake-up alarm fire during Doze;
            // older releases only have setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY_AFTER_RETRY * 1000, notamUpdatePendingIntentDownload);
            } else {
              alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY_AFTER_RETRY * 1000, notamUpdatePendingIntentDownload);
            }
          } else {
            Logger.notice(String.format("Not possible to read all NOTAMs after %d tried. Giving up...", MAX_RETRY));

            Notification.displayNotification(context, getString(R.string.autoDownloadNOTAMsErrorTitle), getString(R.string.autoDownloadNOTAMsErrorText), null);
            // setNextAlarm also resets errorCount to 0, so the next day starts again with the full
            // number of retries.
            setNextAlarm();
          }
        } else {
          Logger.notice("All NOTAMs retrieved");
          setNextAlarm();
        }

        // Update Maps details
      } else if (intent.getAction().equals("de.ralvavo.simplevfr.UPDATE_MAPS")) {
        // The next day's alarm is armed before the update starts, so the schedule stays in place
        // whatever the update does.
        alarmManager.cancel(updateMapsPendingIntent);

        // Make sure next alarm is set for next day
        setNextMapUpdate();

        autoUpdateMaps();
      }
    }
  };

  @Override
  public void onStart(Intent intent, int startId) {
    Logger.warn("Starting background service (simple)");

    initializeAlarm();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.warn("Starting background service");
    // From Android 8.0 the service runs in the foreground under its own channel. IMPORTANCE_NONE
    // keeps that notification at the lowest importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Logger.notice("Need to start in foreground");
      NotificationChannel chan = new NotificationChannel("simplevfrCHN", getString(R.string.foregroundServiceNotification), NotificationManager.IMPORTANCE_NONE);
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Creating a channel whose id already exists does not add a second one, so repeated starts
      // reuse "simplevfrCHN".
      manager.createNotificationChannel(chan);

      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "simplevfrCHN");
      notificationBuilder.setContentTitle(getString(R.string.app_name));
      notificationBuilder.setContentText(getString(R.string.foregroundServiceText));
      notificationBuilder.setSmallIcon(R.drawable.notification_icon);
      // From Android 10 the foreground service declares the data sync type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Each start uses notification id 1, so the same notification is replaced rather than
        // added.
        startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(1, notificationBuilder.build());
      }
    }

    // If we get killed, after returning from here, restart
    initializeAlarm();
    // When the system restarts a sticky service, it may pass a null intent. This method never
    // reads the intent, and initializeAlarm runs again.
    return START_STICKY;
  }

  @Override
  public void onCreate() {
    Logger.debug("onCreate");
    super.onCreate();
  }

  public void disconnectService() {
    Logger.debug("disconnectService");
    // One unregister call removes the receiver for both filters, because the same receiver object
    // was registered for both actions.
    unregisterReceiver(AlarmReceiver);
  }

  @SuppressLint("SimpleDateFormat")
  public void initializeAlarm() {
    errorCount = 0;

    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    if (sharedPreferences.getBoolean("debugEnabled", false) || Storage.isEmulator()) {
      MainActivity.debugActive = true;
    }
    // If no UUID has been stored yet, an empty string is used.
    MainActivity.deviceUUID = sharedPreferences.getString("deviceUUID", "");

    alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
    // Both PendingIntents use request code 2. Their actions differ, so the system treats them as
    // separate, and cancelling one leaves the other.
    notamUpdatePendingIntentDownload = PendingIntent.getBroadcast(this, 2,
        new Intent("de.ralvavo.simplevfr.NOTAM_UPDATE_DOWNLOAD"), PendingIntent.FLAG_UPDATE_CURRENT);

    updateMapsPendingIntent = PendingIntent.getBroadcast(this, 2, new Intent("de.ralvavo.simplevfr.UPDATE_MAPS"), PendingIntent.FLAG_UPDATE_CURRENT);

    // Any pending alarm for the action is cancelled right after registering, so a new
    // initialization never leaves an earlier schedule behind.
    registerReceiver(AlarmReceiver, new IntentFilter("de.ralvavo.simplevfr.NOTAM_UPDATE_DOWNLOAD"));
    alarmManager.cancel(notamUpdatePendingIntentDownload);

    registerReceiver(AlarmReceiver, new IntentFilter("de.ralvavo.simplevfr.UPDATE_MAPS"));
    alarmManager.cancel(updateMapsPendingIntent);

    if (sharedPreferences.getBoolean("autoDownloadNOTAMs", false)) {
      alarmTime = sharedPreferences.getString("autoDownloadNOTAMsTime", "");

      // For example "07:30" splits into hour 7 and minute 30.
      String[] timeParts = alarmTime.split(":");
      notamAlarmHour = Integer.parseInt(timeParts[0]);
      notamAlarmMinute = Integer.parseInt(timeParts[1]);
      setNextAlarm();
    }

    // Parsed the same way as the NOTAM time, but stored in the map fields.
    if (sharedPreferences.getBoolean("autoUpdateMaps", false)) {
      alarmTime = sharedPreferences.getString("autoUpdateMapsTime", "");

      String[] timeParts = alarmTime.split(":");
      mapsAlarmHour = Integer.parseInt(timeParts[0]);
      mapsAlarmMinute = Integer.parseInt(timeParts[1]);
      setNextMapUpdate();
    }
  }

  @SuppressLint("DefaultLocale")
  private void setNextMapUpdate() {
    Logger.warn("Creating map update alarm");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.set(Calendar.HOUR_OF_DAY, mapsAlarmHour);
    calendar.set(Calendar.MINUTE, mapsAlarmMinute);
    calendar.set(Calendar.SECOND, 0);

    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
      // Next alarm is for tomorrow
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
    // Calendar.MONTH counts from 0, so 1 is added to print months 1 to 12.
    Logger.warn(String.format("Next Maps check: %d/%02d/%02d %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), updateMapsPendingIntent);
    } else {
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), updateMapsPendingIntent);
    }
  }

  @SuppressLint("DefaultLocale")
  private void setNextAlarm() {
    Logger.warn("Creating NOTAM update alarm");
    errorCount = 0;
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.set(Calendar.HOUR_OF_DAY, notamAlarmHour);
    calendar.set(Calendar.MINUTE, notamAlarmMinute);
    calendar.set(Calendar.SECOND, 0);

    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
      // Next alarm is for tomorrow
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
    Logger.warn(String.format("Next NOTAMs check: %d/%02d/%02d %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), notamUpdatePendingIntentDownload);
    } else {
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), notamUpdatePendingIntentDownload);
    }
  }

  /**
   * Once a location is found, it is cached and reused by later calls, and the providers are not
   * asked again.
   */
  private Location lastKnownLocation;
  private FusedLocationProviderClient fusedLocationClient;

  @SuppressLint("MissingPermission")
  private boolean prepareToReadNOTAMs() {
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (lastKnownLocation == null) {
      Logger.debug("No known last location. Trying via GPS");
      lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if (lastKnownLocation == null) {
        Logger.debug("No last location over GPS. Trying via network provider");
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
    }
    if (lastKnownLocation == null) {
      Logger.debug("No last location over network provider. Getting from shared preferences");
      lastKnownLocation = new Location(LocationManager.GPS_PROVIDER);
      // Stored as floats; each coordinate is 0.0 when no value has been saved.
      lastKnownLocation.setLatitude(sharedPreferences.getFloat("lastKnownLocation.latitude", 0.0F));
      lastKnownLocation.setLongitude(sharedPreferences.getFloat("lastKnownLocation.longitude", 0.0F));
    }

    if (NetworkStateReceiver.isOnline(500)) {
      // The route items are prepared first; if that fails, the method returns before the position
      // items are tried.
      if (!MainActivity.prepareItemsForNOTAMsForAllRoutes(this)) {
        Logger.notice("Unable to prepare items for download (routes)");
        return false;
      }

      if (lastKnownLocation != null) {
        if (!MainActivity.prepareItemsForNOTAMsAroundCurrentPosition(this, lastKnownLocation, 185200L)) {
          Logger.notice("Unable to prepare items for download (current position)");
          return false;
        }
      } else {
        Logger.notice("No known last location. Ignoring...");
      }

      return true;
    } else {
      Logger.notice("No network connection");

      return false;
    }
  }

  /**
   * Works out the storage paths again from the "settingsMaps" preference: "intern", which is also
   * the default, means internal storage, and any other value means the external card. The paths
   * are written into MainActivity before the update job is enqueued.
   */
  private void autoUpdateMaps() {
    // Check if online
    if (NetworkStateReceiver.isOnline(500)) {
      Logger.notice("Settings directories");
      if (sharedPreferences.getString("settingsMaps", "intern").equals("intern")) {
        Logger.notice("Maps on internal memory (" + Storage.getStoragePath(this, false) + ")");
        MainActivity.mainDir = Storage.getStoragePath(this, false) + "/SimpleVFR/";
      } else {
        Logger.notice("Maps on external SD card (" + Storage.getStoragePath(this, true) + ")");
        MainActivity.mainDir = Storage.getStoragePath(this, true) + "/SimpleVFR/";
      }
      // Every subfolder sits under mainDir; for example, a mainDir of "/x/SimpleVFR/" gives a
      // dataDir of "/x/SimpleVFR/data/".
      MainActivity.dataDir = MainActivity.mainDir + "data/";
      MainActivity.mapDir = MainActivity.mainDir + "maps/";
      MainActivity.ownMapDir = MainActivity.mainDir + "ownmaps/";
      MainActivity.logDir = MainActivity.mainDir + "logs/";
      MainActivity.routeDir = MainActivity.mainDir + "routes/";

      Logger.debug("mainDir: [" + MainActivity.mainDir + "]");
      Logger.debug("mapDir: [" + MainActivity.mapDir + "]");
      Logger.debug("ownMapDir: [" + MainActivity.ownMapDir + "]");
      Logger.debug("dataDir: [" + MainActivity.dataDir + "]");
      Logger.debug("logDir: [" + MainActivity.logDir + "]");
      Logger.debug("routeDir: [" + MainActivity.routeDir + "]");

      Logger.notice("Device is online. Checking for new maps' updates");

      OneTimeWorkRequest uploadWorkRequest = OneTimeWorkRequest.from(UpdateWorker.class);
      // enqueue returns right away, and WorkManager runs UpdateWorker once, outside this receiver
      // call.
      WorkManager.getInstance(getApplicationContext()).enqueue(uploadWorkRequest);

    } else {
      Logger.notice("Device is OFFLINE. Can't check for new maps' updates");

      // Unlike the NOTAM error notification, which passes null, this one passes
      // ManageMapsActivity.class.
      Notification.displayNotification(this, getString(R.string.autoUpdateMapsErrorTitle),
          getString(R.string.autoUpdateMapsErrorCantCheck), ManageMapsActivity.class);
    }
  }

  @Override
  public IBinder onBind(Intent arg0) {
    // Every bind receives the same binder instance.
    return sBinder;
  }

}
