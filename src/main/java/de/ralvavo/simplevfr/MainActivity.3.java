package de.ralvavo.simplevfr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.LinkAddress;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.jaredrummler.android.device.DeviceName;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import net.zenratix.network.asyncsocket.AsyncConnection;
import net.zenratix.network.asyncsocket.ConnectionHandler;

/**
 * Main screen. Receives map, GPS, NMEA, network-state, connection and barometer callbacks, and
 * keeps the current location, including its barometric altitude, in currentLocation.
 */
public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener,
    PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener,
    NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener  {

    // Drawing
    private void initDrawElements() {
        Logger.notice("Initializing draw elements");

        riInfoPaint = new Paint();
        riInfoPaint.setColor(Color.WHITE);
        riInfoPaint.setAntiAlias(true);

        // The compass bitmap is decoded once here and reused for every draw.
        hsiCompass = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
        hsiPaintWhite = new Paint();
        hsiPaintWhite.setColor(Color.WHITE);
        hsiLubberLinePaint = new Paint();
        hsiLubberLinePaint.setColor(Color.GRAY);
        hsiLubberLinePaint.setStrokeWidth(2.0f);

        terrainPaint = new Paint();
        terrainPaint.setColor(getResources().getColor(R.color.verticalProfileTerrain));
        terrainPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(1.0f);

        msgPaint = new Paint();
        msgPaint.setColor(Color.WHITE);
        msgPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        msgPaint.setAntiAlias(true);

        paint10Min = new Paint();
        paint10Min.setStyle(Paint.Style.FILL);
        paint10Min.setAntiAlias(true);
        paint10Min.setColor(Color.BLUE);

        paint5Min = new Paint();
        paint5Min.setStyle(Paint.Style.FILL);
        paint5Min.setAntiAlias(true);
        paint5Min.setColor(Color.WHITE);

        paint2Min = new Paint();
        paint2Min.setStyle(Paint.Style.FILL);
        paint2Min.setAntiAlias(true);
        paint2Min.setColor(Color.RED);
    }

    // Activity  lifecycle
    @Override
    public void onDestroy() {
        super.onDestroy();

        networkStateReceiver.removeListener(this);
        this.unregisterReceiver(networkStateReceiver);

        stopGeneratingDebugLog();

        // The flag is raised before the timers are cancelled.
        hasToStop = true;
        updateScreenTimer.cancel();
        checkVerticalAirspacesTimer.cancel();

        stopGPS();
        stopPressure();

        // unregisterReceiver throws if the receiver is not registered. The catch keeps that from
        // aborting the rest of onDestroy.
        try {
            if (alarmManager != null) {
                if (reconnectStratuxIntent != null) {
                    alarmManager.cancel(reconnectStratuxIntent);
                }
                if (manageStratuxIntent != null) {
                    alarmManager.cancel(manageStratuxIntent);
                }
                if (getWeatherIntent != null) {
                    alarmManager.cancel(getWeatherIntent);
                }
                // Cancelling the alarms first stops further broadcasts before the receiver goes
                // away.
                if (AlarmReceiver != null) {
                    unregisterReceiver(AlarmReceiver);
                }
                alarmManager = null;
            }
        }
        catch (Exception e) {
            Logger.notice("Problem stopping receivers");
            Logger.notice(e);
        }

        // The connection is disconnected first, then its task is cancelled with interruption, and
        // the reference is dropped.
        if (stratuxConnection != null) {
            stratuxConnection.disconnect();
            stratuxConnection.cancel(true);
            stratuxConnection = null;
        }
    }

    @Override
    protected void onStop() {

        stopGPS();
        stopPressure();
        // The database connection is closed on every stop. Code running after this point must
        // reopen it through DatabasePool.
        DatabasePool.getInstance().closeDatabaseConnection();
        super.onStop();
    }

    @Override
    protected void onPause() {
        stopGPS();
        stopPressure();
        super.onPause();
    }

    @Override
    protected void onResume() {

        initGPS();
        initPressure();
        super.onResume();

        if (!isConnectedToService) {
            Logger.warn("Connecting to service");
            Intent backgroundIntent = new Intent(getApplicationContext(), BackgroundService.class);
            // From API 26 a service started from here must be started as a foreground service. The
            // service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(backgroundIntent);
            }
            else {
                startService(backgroundIntent);
            }
            // Binding is only attempted while isConnectedToService is false, so repeated resumes
            // do not bind twice.
            bindService(backgroundIntent, sConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Logging

    public static boolean networkAvailable;
    private NetworkStateReceiver networkStateReceiver;
    public static List<Sensor> sensorList;

    public static String logDir = mainDir + "logs/";
    public static String debugLogName = null;
    public static BufferedWriter debugLogWriter = null;

    public static void startGeneratingDebugLog(Context context, boolean lastLog) {
        // Generate debug log
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();
        File logDirObj = new File(logDir);
        if (!logDirObj.exists()) {
            Logger.notice("No directory " + logDir + ". Creating it...");
            logDirObj.mkdirs();
        }
        // Names have one-second resolution. A second start within the same second reuses the name,
        // and FileWriter without append truncates that file.
        debugLogName = String.format("debug_%s.log", dateFormat.format(date));
        // Only one debug log is open at a time. The previous writer is closed before a new file is
        // opened.
        if (debugLogWriter != null) {
            try {
                debugLogWriter.close();
            } catch (IOException e) {
                debugLogName = null;
                Logger.crit(e);
            }
        }

        // Create the debug log
        try {
            debugLogWriter = new BufferedWriter(new FileWriter(logDir + "/" + debugLogName));
            // When lastLog is true, the file holds the ExceptionHandler summary instead of the
            // device header.
            if (lastLog) {
                ExceptionHandler.writeSummary(debugLogWriter, context);
            } else {
                debugLogWriter.write(String.format("SimpleVFR ver. %s\n", "1.1-20240906"));
                if (networkAvailable) {
                    LinkAddress linkAddress = NetworkStateReceiver.getWifiIP(context);
                    debugLogWriter.write(String.format("Current IP: %s\n", linkAddress.toString()));
                } else {
                    debugLogWriter.write("No network connection\n");
                }
                debugLogWriter.write(String.format("Airspace DB format: %d\n", 12));
                debugLogWriter.write("Device information:\n");
                DeviceName.init(context);
                DeviceName.DeviceInfo deviceInfo = DeviceName.getDeviceInfo(context);
                debugLogWriter.write(String.format("- Device name: %s\n", deviceInfo.getName()));
                debugLogWriter.write(String.format("- Manufacturer: %s\n", deviceInfo.manufacturer));
                debugLogWriter.write(String.format("- Market name: %s\n", deviceInfo.marketName));
                debugLogWriter.write(String.format("- Model: %s\n", deviceInfo.model));
                debugLogWriter.write(String.format("- Code name: %s\n", deviceInfo.codename));
                debugLogWriter.write(String.format("- Android version: %s\n", Build.VERSION.RELEASE));
                debugLogWriter.write(String.format("- SDK version: %s\n", Build.VERSION.SDK_INT));
                if (MainActivity.sensorList != null) {
                    debugLogWriter.write("Available sensors:\n");
                    for (Sensor sensor : MainActivity.sensorList) {
                        debugLogWriter.write(String.format("Sensor %s: %s (%s) Ver %d\n",
                            sensor.getStringType(), sensor.getName(), sensor.getVendor(), sensor.getVersion()));
                    }
                }
                debugLogWriter.write("-------------------------\n\n");

            }
            // The header is flushed right away so it reaches the file even if the app dies before
            // the next write.
            debugLogWriter.flush();
        } catch (IOException e) {
            debugLogName = null;
            Logger.crit(e);
        }
    }

    public static void stopGeneratingDebugLog() {
        // The name is cleared first so no new log name is reported while the writer shuts down.
        // The writer is set to null only after a successful close.
        debugLogName = null;
        if (debugLogWriter != null) {
            try {
                debugLogWriter.write("End of debug mode\n");
                debugLogWriter.flush();
                debugLogWriter.close();
                debugLogWriter = null;
            } catch (IOException e) {
                Logger.crit(e);
            }
        }
    }

    private void stopPressure() {

        if (qnhButton != null) {
            qnhButton.setVisibility(View.GONE);
        }

        if (pressureSensor != null) {
            // Unregistration depends on the same preference that guarded registration in
            // initPressure. The QNH button is hidden in every case.
            if (sharedPreferences.getBoolean("useBarometerAltitude", false)) {
                sensorManager.unregisterListener(this);
                usePressureSensor = false;
            }
        }
    }

    private void initPressure() {

        try {
            for (Sensor sensor : MainActivity.sensorList) {
                Logger.notice(String.format("Available %s sensor: %s (%s) Ver %d",
                    sensor.getStringType(), sensor.getName(), sensor.getVendor(), sensor.getVersion()));
            }

            // The sensor is looked up once and kept in a static field, so later resumes reuse it.
            if (pressureSensor == null) {
                pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            }

            if (sharedPreferences.getBoolean("useBarometerAltitude", false)) {
                if (pressureSensor != null) {
                    // Inform the user
                    Logger.notice(String.format("Pressure sensor: %s (%s) Ver %d", pressureSensor.getName(), pressureSensor.getVendor(), pressureSensor.getVersion()));

                    // Register pressure sensor listener
                    Logger.notice("Registering listener for pressure sensor");
                    sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_UI);
                    qnhButton.setVisibility(View.VISIBLE);
                    // Set the flag before displayQNH, which only refreshes the button text when
                    // usePressureSensor is true.
                    usePressureSensor = true;
                    displayQNH();
                } else {
                    usePressureSensor = false;
                    Logger.notice("No pressure sensors available");
                    qnhButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any exception in this setup disables barometric altitude and hides the QNH button,
            // so the app keeps working on GPS altitude.
            usePressureSensor = false;
            Logger.notice("Unable to initialize pressure sensor");
            Logger.notice(e);
            qnhButton.setVisibility(View.GONE);
        }
    }

    public void setQNH(float newQNH) {

        currentQNH = newQNH;
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // The preference must be written before displayQNH runs, because displayQNH reloads
        // currentQNH from "currentQNH" whenever the barometer is in use. Otherwise it would
        // overwrite newQNH with the old stored value.
        sharedPreferencesEditor.putString("currentQNH", String.valueOf(currentQNH));
        sharedPreferencesEditor.commit();

        displayQNH();
        setAltitudeQNH();
    }

    public void changeQNH(View v) {

        final EditText qnh = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("QNH");
        // Number-only input means the user can enter only whole hPa values.
        qnh.setInputType(InputType.TYPE_CLASS_NUMBER);
        qnh.setText(String.format("%.0f", currentQNH));
        qnh.setSelection(qnh.getText().toString().length());
        builder.setView(qnh);
        builder.setNeutralButton(getString(R.string.qnh1013), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setQNH(1013);
            }
        });

        builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // Float.valueOf throws on an empty field, which the catch below absorbs.
                    setQNH(Float.valueOf(qnh.getText().toString()));
                } catch (NumberFormatException e) {
                    // Empty or invalid input keeps the current QNH
                    Logger.notice("Invalid QNH value");
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog can only be left through one of its three buttons.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setAltitudeQNH() {
        // Barometric altitude plus the configured correction (feet converted to meters)
        Logger.debug(String.format("Barometric altitude: %f", SensorManager.getAltitude(currentQNH, currentPressure)));
        // Example: with altitudeCorrection "100" the result is the barometric altitude plus 30.48
        // m. A non-numeric preference makes parseDouble throw here.
        currentLocation.setAltitude(SensorManager.getAltitude(currentQNH, currentPressure) +
                Double.parseDouble(sharedPreferences.getString("altitudeCorrection", "0")) * 0.3048);
    }

    private void displayQNH() {

        if (usePressureSensor) {
            // The stored QNH is the source of truth, and "1013" is used when none was saved yet.
            // If the barometer is not in use, currentQNH keeps its previous value.
            currentQNH = Float.parseFloat(sharedPreferences.getString("currentQNH", "1013"));
            qnhButton.setText(String.format("QNH: %.0f hPa", currentQNH));
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // For TYPE_PRESSURE, values[0] is the pressure in hPa. Altitude is recomputed only when
        // the reading changes, so repeated identical samples cost nothing.
        if (currentPressure != event.values[0]) {
            Logger.debug(String.format("New pressure: %f", event.values[0]));
            currentPressure = event.values[0];
            setAltitudeQNH();
        }
    }

    private void stopGPS() {

        if (hasInit) {
            locationManager.removeUpdates(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.removeNmeaListener(onNMEAMessageListener);
            }
            else {
                locationManager.removeGpsStatusListener(this);
            }
        }
    }

    private void initGPS() {

        if (locationManager != null) {

            // On API 24 (N) and later NMEA comes from OnNmeaMessageListener; older versions use
            // the GpsStatus listener. stopGPS must remove the same kind.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A new listener object is created on every resume. stopGPS removes only the one
                // held in this field, so each initGPS needs a stopGPS before the next one.
                onNMEAMessageListener = new OnNmeaMessageListener() {
                    @Override
                    public void onNmeaMessage(String s, long l) {
                        manageNMEAMessage(s);
                    }
                };
                locationManager.addNmeaListener(onNMEAMessageListener, null);
            }
            else {
                locationManager.addGpsStatusListener(this);
            }

            // Print available location providers
            boolean hasGPS = false;
            List<String> providers = locationManager.getAllProviders();
            Logger.debug("Available providers:");
            for (int i = 0; i < providers.size(); i++) {
                if (providers.get(i).equals(LocationManager.GPS_PROVIDER)) {
                    hasGPS = true;
                }
                Logger.debug(" - " + providers.get(i));
            }

            // Minimum distance between updates
            long minInterval = Long.parseLong(sharedPreferences.getString("gpsUpdateInterval", "200"));
            Logger.debug(String.format("GPS update every %d meter", minInterval));

            // Register for GPS updates
            if (hasGPS) {
                // Updates arrive at most every 500 ms and only after moving at least minInterval
                // meters.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, minInterval, this);
            }
            else {
                // No GPS provider: register all available providers
                Logger.notice("No GPS provider. Trying to use the other ones...");
                // Without a GPS provider, every listed provider is registered with the same
                // limits. Each one delivers to this listener.
                for (int i = 0; i < providers.size(); i++) {
                    Logger.notice("Registering: " + providers.get(i));
                    locationManager.requestLocationUpdates(providers.get(i), 500, minInterval, this);
                }
            }
        }
    }

    private void setUpdateIntervals() {

        Logger.debug("Set update intervals");

        // Values are in milliseconds. SCREENUPDATE_TIME and CHECKVERTICALAIRSPACES_TIME are
        // static, so the last call affects every instance.
        String settingsUpdateInterval = sharedPreferences.getString("settingsUpdateInterval", "NORMAL");

        if (settingsUpdateInterval.equals("SLOW")) {
            intervalZoomTimestamp = 1500L;
            intervalVerticalProfileTimestamp = 800L;
            intervalCenterTimestamp = 2500L;
            intervalCheckAirspace = 6000L;
            intervalCheckCircuit = 1500L;
            intervalCheckAirportMaps = 1500L;
            intervalUpdatePositionInfo = 1500L;
            intervalDisplayPositionMarker = 500L;
            SCREENUPDATE_TIME = 700L;
            CHECKVERTICALAIRSPACES_TIME = 600L;
        }
        else if (settingsUpdateInterval.equals("NORMAL")) {
            intervalZoomTimestamp = 1000L;
            intervalVerticalProfileTimestamp = 500L;
            intervalCenterTimestamp = 2000L;
            intervalCheckAirspace = 5000L;
            intervalCheckCircuit = 1000L;
            intervalCheckAirportMaps = 1000L;
            intervalUpdatePositionInfo = 1000L;
            intervalDisplayPositionMarker = 200L;
            SCREENUPDATE_TIME = 600L;
            CHECKVERTICALAIRSPACES_TIME = 400L;
        }
        else if (settingsUpdateInterval.equals("FAST")) {
            intervalZoomTimestamp = 700L;
            intervalVerticalProfileTimestamp = 300L;
            intervalCenterTimestamp = 1400L;
            intervalCheckAirspace = 3000L;
            intervalCheckCircuit = 700L;
            intervalCheckAirportMaps = 700L;
            intervalUpdatePositionInfo = 700L;
            intervalDisplayPositionMarker = 100L;
            SCREENUPDATE_TIME = 400L;
            CHECKVERTICALAIRSPACES_TIME = 250L;
        }
        else if (settingsUpdateInterval.equals("VERYFAST")) {
            intervalZoomTimestamp = 500L;
            intervalVerticalProfileTimestamp = 200L;
            intervalCenterTimestamp = 1000L;
            intervalCheckAirspace = 1500L;
            intervalCheckCircuit = 500L;
            intervalCheckAirportMaps = 500L;
            intervalUpdatePositionInfo = 500L;
            intervalDisplayPositionMarker = 50L;
            SCREENUPDATE_TIME = 200L;
            CHECKVERTICALAIRSPACES_TIME = 100L;
        }
        else {
            Logger.crit(String.format("Invalid value for settingsUpdateInterval: %s", settingsUpdateInterval));

            // An unknown value is replaced with "NORMAL" in the preferences, so the next call
            // takes the NORMAL branch.
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("settingsUpdateInterval", "NORMAL");
            sharedPreferencesEditor.commit();

            intervalZoomTimestamp = 1000L;
            intervalVerticalProfileTimestamp = 500L;
            intervalCenterTimestamp = 2000L;
            intervalCheckAirspace = 5000L;
            intervalCheckCircuit = 1000L;
            intervalCheckAirportMaps = 1000L;
            intervalUpdatePositionInfo = 1000L;
            intervalDisplayPositionMarker = 200L;
            SCREENUPDATE_TIME = 500L;
            CHECKVERTICALAIRSPACES_TIME = 400L;
        }
    }

    private void saveLastKnownLocation(Location newLocation) {

        // The position is saved at most once per 60 s. Because lastSavedLocation starts at 0, the
        // first fix is always saved.
        if (System.currentTimeMillis() - lastSavedLocation > 60000L) {
            Logger.debug("Saving current position in shared preferences");
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // Float storage keeps about 2^-18 degree (about 0.4 m) at a latitude of 48°. For
            // longitudes between 128° and 180° the step is 2^-16 degree.
            sharedPreferencesEditor.putFloat("lastKnownLocation.latitude", (float) newLocation.getLatitude());
            sharedPreferencesEditor.putFloat("lastKnownLocation.longitude", (float) newLocation.getLongitude());
            sharedPreferencesEditor.commit();
            lastSavedLocation = System.currentTimeMillis();
        }
    }

    public SharedPreferences sharedPreferences;
    public Location currentLocation = new Location("");
    private LocationManager locationManager;
    private boolean hasInit = false;
    private Timer updateScreenTimer;
    private Timer checkVerticalAirspacesTimer;
    private AsyncConnection stratuxConnection  = null;
    private static long SCREENUPDATE_TIME = 500L;		/// 500 milliseconds
    private static long CHECKVERTICALAIRSPACES_TIME = 400L;
    private long intervalCenterTimestamp;
    private long intervalCheckAirportMaps;
    private long intervalCheckAirspace;
    private long intervalCheckCircuit;
    private long intervalDisplayPositionMarker;
    private long intervalUpdatePositionInfo;
    private long intervalVerticalProfileTimestamp;
    private long intervalZoomTimestamp;
    private Paint linePaint = null;
    private Paint terrainPaint = null;
    private Paint msgPaint = null;
    private Paint riInfoPaint = null;
    private Paint paint10Min = null;
    private Paint paint5Min = null;
    private Paint paint2Min = null;
    private Paint hsiPaintWhite = null;
    private Paint hsiLubberLinePaint = null;
    private Bitmap hsiCompass = null;
    private boolean isConnectedToService = false;
    private SensorManager sensorManager = null;
    public static Sensor pressureSensor = null;
    private boolean usePressureSensor = false;
    private float currentPressure = 0.0f;
    private float currentQNH = 0.0f;
    private Button qnhButton;
    private boolean hasToStop = false;
    private long lastSavedLocation = 0L;
    private PendingIntent reconnectStratuxIntent;
    private PendingIntent manageStratuxIntent;
    private PendingIntent getWeatherIntent;
    private AlarmManager alarmManager;
    private OnNmeaMessageListener onNMEAMessageListener;

};
