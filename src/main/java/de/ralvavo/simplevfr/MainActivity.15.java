package de.ralvavo.simplevfr;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.barbeaudev.geotools.referencing.operation.transform.EarthGravitationalModel;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.OGNManager;
import de.ralvavo.simplevfr.util.Storage;
import de.ralvavo.simplevfr.util.Weather;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.osmdroid.views.overlay.Marker;

public class MainActivity extends AppCompatActivity implements
        MapListener,
        GeoPointListener,
        PermissionResultListener.PermissionListener,
        LocationListener,
        GpsStatus.Listener,
        NetworkStateReceiver.NetworkStateReceiverListener,
        ConnectionHandler,
        SensorEventListener {

    public static boolean networkAvailable;
    // Set when a new route was created; causes the airborne/landing times to be reset
    public static boolean newRouteCreated = false;
    public static Context appContext;
    // Minimum interval between weather updates
    private static long UPDATE_WEATHER_INTERVAL = 10 * (60 * 1000); // 10 mins
    // GPS source
    private int gpsSource;
    private static int GPS_SOURCE_INTERNAL = 1;
    // NOTAM areas
    private long lastUpdateNOTAMAreas = 0;
    public MyOfflineMapView offlineMapView;
    private boolean hasRotated = false;
    // Location data
    public Location currentLocation = new Location("");
    public Location lastLocation = new Location("");
    private Location lastScreenUpdateLocation = new Location("");
    public float groundSpeed = 0;
    private long lastLocationTimestamp = 0;
    private long lastCenterTimestamp = 0;
    private long intervalCenterTimestamp;
    private long intervalUpdatePositionInfo;
    public int nSatellites = 0;
    // Shared Preferences
    public SharedPreferences sharedPreferences;
    private long lastUpdatePositionInfo = 0;
    public boolean hasGPSFix = false;

    private boolean stratuxHasGPSFix = false;
    private long savedFlightName = 0;
    private SQLiteDatabase flightRecordDB;
    private long lastSavedFlightRecord = 0;
    private long lastStratuxGPSMessage;
    private long lastPeriodicalCheckOfStratux = 0;
    private float airborneSpeed;
    private long lastLocationChangeEmulator = 0;
    private long airborneTime = 0;
    private long landingTime = 0;
    private int airborneAirfield = -1;
    private int landingAirfield = -1;
    private Marker currentPositionMarker;
    private boolean usePressureSensor = false;
    private boolean isOnMainScreen = true;
    private ImageButton centerButton;
    private ImageButton northUpButton;
    private boolean currentlyDisplayingAirspacesOverFL100;
    private EarthGravitationalModel earthGravitationalModel;
    private OGNManager ognManager;
    private InputStreamReader testTrackIS = null;

    private void onNewLocation(Location location) {
        // Below API 24 the satellite count is refreshed with each location.
        if (Build.VERSION.SDK_INT < 24) {
            countGPSSatellites();
        }

        // Stratux wins only while its use is enabled, it reports a fix and its last GPS message is
        // under 2 s old. Otherwise the internal GPS is used, so a silent Stratux falls back on its
        // own.
        boolean priorityStratux = sharedPreferences.getBoolean("stratuxAsGPSSource", true) && this.stratuxHasGPSFix && (System.currentTimeMillis() - this.lastStratuxGPSMessage < 2000);
        boolean priorityInternal = !priorityStratux;

        // Using Emulator. Speed, Altitude and FIX are faked
        if (Storage.isEmulator() && priorityInternal) {
            if (this.testTrackIS == null) {
                Logger.debug("Using Emulator. Speed, Altitude and FIX are faked");
                // An identical position is ignored completely, so nothing is updated or saved.
                if (location.getLatitude() == this.currentLocation.getLatitude() && location.getLongitude() == this.currentLocation.getLongitude()) {
                    return;
                }

                // The bearing comes from the previous fix, which is still in currentLocation here.
                location.setBearing(this.currentLocation.bearingTo(location));

                if (this.lastLocationChangeEmulator == 0) {
                    location.setSpeed(5);
                } else {
                    // timePassed is in ms and the speed is in m/s. For example, 100 m after 2000
                    // ms gives 50 m/s. A zero interval gives infinity, which the cap clips to 80.
                    float timePassed = (System.currentTimeMillis() - this.lastLocationChangeEmulator);
                    float emuSpeed = location.distanceTo(this.currentLocation) / (timePassed / 1000);
                    // max speed is 80
                    if (emuSpeed > 80) {
                        emuSpeed = 80;
                    }
                    location.setSpeed(emuSpeed);
                }
                this.lastLocationChangeEmulator = System.currentTimeMillis();
                location.setAltitude(420);
            }

            // In the emulator a fix with 7 satellites is always reported, even when a test track
            // is used.
            this.nSatellites = 7;
            this.hasGPSFix = true;
        }

        Logger.debug("onLocationChanged: " + location);

        if (location.hasSpeed()) {
            this.groundSpeed = location.getSpeed();
        } else {
            // Without a reported speed, speed is distance over the time since the last such
            // fallback. For example, 50 m in 2.5 s gives 20 m/s. The timestamp moves only in this
            // branch, so the first fallback measures from 0 and gives a speed near zero.
            this.groundSpeed = this.currentLocation.distanceTo(location) / ((System.currentTimeMillis() - this.lastLocationTimestamp) / 1000.0F);
            this.lastLocationTimestamp = System.currentTimeMillis();
        }

        if (this.gpsSource == GPS_SOURCE_INTERNAL) {
            // correct altitude
            if (Build.VERSION.SDK_INT < 24) {
                try {
                    double offset = this.earthGravitationalModel.heightOffset(location.getLongitude(), location.getLatitude(), location.getAltitude());
                    Logger.debug("Altitude offset: " + offset);
                    // The altitudeCorrection preference is in feet and must parse as a double. For
                    // example, 100 ft adds 30.48 m. Below API 24 the geoid offset is added too,
                    // and any failure leaves the altitude uncorrected.
                    location.setAltitude(location.getAltitude() + offset + (Double.parseDouble(this.sharedPreferences.getString("altitudeCorrection", "0")) * 0.3048));
                } catch (Exception ex) {
                    Logger.notice("Unable to calculate altitude correction");
                    Logger.notice(ex);
                }
            } else {
                location.setAltitude(location.getAltitude() + (Double.parseDouble(this.sharedPreferences.getString("altitudeCorrection", "0")) * 0.3048));
            }
        }

        float lastBearing = this.currentLocation.getBearing();
        double lastAltitude = this.currentLocation.getAltitude();
        float lastSpeed = this.currentLocation.getSpeed();

        // The order matters: the previous fix is copied into lastLocation before currentLocation
        // is overwritten, and bearing, altitude and speed were saved just above for the same
        // reason.
        this.lastLocation.set(this.currentLocation);
        this.currentLocation.set(location);

        Logger.debug("Has bearing: " + (this.currentLocation.hasBearing() ? "T" : "F"));
        Logger.debug("Bearing: " + this.currentLocation.getBearing());

        // With a fix from at least 3 satellites, a missing bearing, altitude or speed is carried
        // over from the previous fix rather than dropping to zero.
        if (this.nSatellites >= 3 && this.hasGPSFix && !this.currentLocation.hasBearing()) {
            this.currentLocation.setBearing(lastBearing);
        }

        if (this.nSatellites >= 3 && this.hasGPSFix && !this.currentLocation.hasAltitude()) {
            this.currentLocation.setAltitude(lastAltitude);
        }

        if (this.nSatellites >= 3 && this.hasGPSFix && !this.currentLocation.hasSpeed()) {
            this.currentLocation.setSpeed(lastSpeed);
        }

        // The pressure sensor altitude replaces the corrected GPS altitude before it is saved.
        if (this.usePressureSensor) {
            this.setAltitudeQNH();
        }

        this.saveLastKnownLocation(this.currentLocation);

        if (this.sharedPreferences.getString("collisionWarning", "NONE").equals("OGN")) {
            this.ognManager.setCurrentPosition(this.currentLocation);
        }
    }


    private void periodicalScreenUpdate() {
        // manages Stratux connection
        if (MainActivity.networkAvailable && this.sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX") && (System.currentTimeMillis() - this.lastPeriodicalCheckOfStratux) > 2000) {
            this.periodicalCheckOfStratux();
        }

        // update screen only if something changed
        if (this.currentLocation.getLatitude() == this.lastScreenUpdateLocation.getLatitude() &&
                this.currentLocation.getLongitude() == this.lastScreenUpdateLocation.getLongitude() &&
                this.currentLocation.getBearing() == this.lastScreenUpdateLocation.getBearing() &&
                this.currentLocation.getSpeed() == this.lastScreenUpdateLocation.getSpeed() &&
                this.currentLocation.getAltitude() == this.lastScreenUpdateLocation.getAltitude()) {
            return;
        }

        this.lastScreenUpdateLocation.setLatitude(this.currentLocation.getLatitude());
        this.lastScreenUpdateLocation.setLongitude(this.currentLocation.getLongitude());
        this.lastScreenUpdateLocation.setBearing(this.currentLocation.getBearing());
        this.lastScreenUpdateLocation.setSpeed(this.currentLocation.getSpeed());
        this.lastScreenUpdateLocation.setAltitude(this.currentLocation.getAltitude());

        // automatic start/stop of flight recording
        boolean priorityStratux = sharedPreferences.getBoolean("stratuxAsGPSSource", true) && this.stratuxHasGPSFix && (System.currentTimeMillis() - this.lastStratuxGPSMessage < 2000);

        boolean hasFix = priorityStratux || this.hasGPSFix;

        if (hasFix && this.sharedPreferences.getBoolean("automaticRecordFlight", false)) {
            // The preference is in km/h and 0.28 is about 1/3.6, giving m/s. The default of 50
            // km/h gives 14 m/s, compared with the speed from the location.
            double gsThreshold = Double.valueOf(this.sharedPreferences.getString("automaticRecordFlightGS", "50")) * 0.28;
            // start flight
            if (this.savedFlightName == 0 && this.currentLocation.getSpeed() >= gsThreshold) {
                startFlightRecording();
            }
            // end flight
            if (this.savedFlightName != 0 && this.currentLocation.getSpeed() < gsThreshold) {
                stopFlightRecording();
            }
        }

        // airborne
        if (this.groundSpeed > this.airborneSpeed * 0.28) {
            // This is cleared on every airborne update, so only a route created while on the
            // ground resets the times.
            newRouteCreated = false;

            Logger.debug(String.format("GS > %.2f km/h", this.airborneSpeed));
            // The takeoff time and airfield are taken only once, on the first crossing. They are
            // cleared only by resetAirborneLandingTimes.
            if (this.airborneTime == 0) {
                this.airborneTime = System.currentTimeMillis();
                // -1 means no airfield was found; the landing info then shows it as unknown.
                this.airborneAirfield = Airports.getAirportNearCoordinates(this, this.currentLocation, 2000);
                Logger.notice(String.format("Airborne from airfield %d", this.airborneAirfield));

                hideAirborneLandingInfo();
            }
            // landed
        } else {
            Logger.debug(String.format("GS < %.2f km/h", this.airborneSpeed));
            // If a new route was created before touch-down, the times are reset
            if (newRouteCreated) {
                newRouteCreated = false;
                Logger.notice("Starting new route. Resetting times");

                resetAirborneLandingTimes(null);
            }

            // Landing is recorded once per takeoff. A later takeoff does not overwrite either time
            // until a reset.
            if (this.airborneTime != 0 && landingTime == 0) {
                this.landingTime = System.currentTimeMillis();
                this.landingAirfield = Airports.getAirportNearCoordinates(this, this.currentLocation, 2000);
                Logger.notice(String.format("Landed on airfield %d", this.landingAirfield));

                displayAirborneLandingInfo();
            }
        }

        // The flightRecordResolution preference is in seconds. The default of 30 writes at most
        // one row every 30 s, and only when the position changed.
        if (this.savedFlightName != 0 && (System.currentTimeMillis() - this.lastSavedFlightRecord) >= (Long.valueOf(this.sharedPreferences.getString("flightRecordResolution", "30")) * 1000)) {
            Logger.debug("Saving flight record data");
            ContentValues values = new ContentValues();
            values.put("flight", this.savedFlightName);
            values.put("timestamp", System.currentTimeMillis());
            values.put("latitude", this.currentLocation.getLatitude());
            values.put("longitude", this.currentLocation.getLongitude());
            // Altitude, speed and bearing are truncated to whole numbers.
            values.put("altitude", (int) this.currentLocation.getAltitude());
            values.put("groundspeed", (int) this.currentLocation.getSpeed());
            values.put("bearing", (int) this.currentLocation.getBearing());

            this.flightRecordDB.insert("flightdata", "id", values);
            this.lastSavedFlightRecord = System.currentTimeMillis();
        }

        if (!this.hasRotated) {
            // north up or track up

            if (this.sharedPreferences.getBoolean("settingsOrientation", true)) {
                this.offlineMapView.getMapUtils().getMap().setMapOrientation(0);

                // and rotate button accordingly
                northUpButton.animate().rotation(0);
            } else {
                // Track-up turns the map against the bearing. For example, a bearing of 90 gives
                // an orientation of 270.
                this.offlineMapView.getMapUtils().getMap().setMapOrientation(360 - this.currentLocation.getBearing());

                // and rotate button accordingly
                northUpButton.animate().rotation(360 - this.currentLocation.getBearing());
            }
        }

        if (this.currentPositionMarker != null) {
            this.updateCurrentPositionMarker();
        } else {
            this.displayCurrentPositionMarker();
        }


        // Position info is redrawn at most once per intervalUpdatePositionInfo.
        if (System.currentTimeMillis() - lastUpdatePositionInfo > this.intervalUpdatePositionInfo) {
            this.lastUpdatePositionInfo = System.currentTimeMillis();
            this.displayPositionInfo();
        }

        this.displayVerticalProfile();

        // Auto display airspaces over FL100
        if (!this.sharedPreferences.getBoolean("settingsAirspacesOverFL100", false) &&
                this.sharedPreferences.getBoolean("settingsAirspacesOverFL100AutoDisplay", false)) {
            // The preference is in feet and dividing by 3.28 gives metres. Display turns on at or
            // above the altitude and off only 500 ft below it. For example, 8000 ft turns on at
            // about 2439 m and off at about 2287 m. The state is kept in between so it does not
            // flicker.
            double transitionAltitude = Double.parseDouble(this.sharedPreferences.getString("settingsAirspacesOverFL100AutoDisplayAltitude", "8000"));

            if (this.currentLocation.getAltitude() >= (transitionAltitude / 3.28)) {
                // Turn on
                if (!this.currentlyDisplayingAirspacesOverFL100) {
                    Logger.warn("Current altitude higher than transition altitude. Displaying airspaces over FL100");
                    this.currentlyDisplayingAirspacesOverFL100 = true;
                    // Redraw
                    Airspaces.drawVisibleAirspaces(this, offlineMapView.getMapUtils().getMap());
                    Airspaces.updateNOTAMAreas(this, offlineMapView.getMapUtils().getMap());

                    this.lastUpdateNOTAMAreas = System.currentTimeMillis();
                }
            } else if (this.currentLocation.getAltitude() <= ((transitionAltitude - 500.00) / 3.28)) {
                // Turn off
                if (this.currentlyDisplayingAirspacesOverFL100) {
                    Logger.warn("Current altitude lower than transition altitude. Hiding airspaces over FL100");
                    this.currentlyDisplayingAirspacesOverFL100 = false;
                    // Redraw
                    Airspaces.drawVisibleAirspaces(this, offlineMapView.getMapUtils().getMap());
                    Airspaces.updateNOTAMAreas(this, offlineMapView.getMapUtils().getMap());

                    this.lastUpdateNOTAMAreas = System.currentTimeMillis();
                }
            }
        }

        // Auto Center
        if (this.centerButton.getVisibility() == View.INVISIBLE && (System.currentTimeMillis() - this.lastCenterTimestamp) > this.intervalCenterTimestamp) {
            this.centerMap(null);
            this.lastCenterTimestamp = System.currentTimeMillis();
        }
    }


    /**
     * The View parameter allows use as a click handler; internal calls pass null.
     */
    public void resetAirborneLandingTimes(View view) {
        this.landingAirfield = -1;
        this.airborneAirfield = -1;
        this.landingTime = 0;
        this.airborneTime = 0;

        this.hideAirborneLandingInfo();
    }


    private void hideAirborneLandingInfo() {
        LinearLayout airborneLandingInfo = findViewById(R.id.airborneLandingInfo);
        airborneLandingInfo.setVisibility(View.GONE);
    }


    private void displayAirborneLandingInfo() {
        SimpleDateFormat timeFormatter = new SimpleDateFormat(this.getString(R.string.timeFormatSeconds));
        // Use UTC (zulu time) if selected
        if (sharedPreferences.getBoolean("settingsTime", true)) {
            timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        LinearLayout airborneLandingInfo = findViewById(R.id.airborneLandingInfo);
        RelativeLayout mapContainer = findViewById(R.id.mapContainer);
        TextView airborneInfoView = findViewById(R.id.airborneInfo);
        TextView landingInfoView = findViewById(R.id.landingInfo);
        TextView flightDurationView = findViewById(R.id.flightDurationInfo);

        airborneLandingInfo.setVisibility(View.VISIBLE);
        mapContainer.bringChildToFront(airborneLandingInfo);

        String airborneAirfield;
        String airborneAirfieldICAO = "";
        String landingAirfield;
        String landingAirfieldICAO = "";
        if (this.airborneAirfield != -1) {
            SQLiteDatabase airspacesDatabase = DatabasePool.getInstance().getDbAirspaces(appContext);
            Cursor cursor = airspacesDatabase.rawQuery("SELECT ICAO, name FROM airports WHERE id = ?", new String[]{String.valueOf(this.airborneAirfield)});
            cursor.moveToFirst();

            airborneAirfieldICAO = cursor.getString(0);
            airborneAirfield = cursor.getString(1);

            cursor.close();
        } else {
            airborneAirfield = this.getString(R.string.unknown);
        }
        if (this.landingAirfield != -1) {
            SQLiteDatabase airspacesDatabase = DatabasePool.getInstance().getDbAirspaces(appContext);
            Cursor cursor = airspacesDatabase.rawQuery("SELECT ICAO, name FROM airports WHERE id = ?", new String[]{String.valueOf(this.landingAirfield)});
            cursor.moveToFirst();

            landingAirfieldICAO = cursor.getString(0);
            landingAirfield = cursor.getString(1);

            cursor.close();
        } else {
            landingAirfield = this.getString(R.string.unknown);
        }

        // Cut-off airfield name
        if (airborneAirfield.length() > 15) {
            airborneAirfield = airborneAirfield.substring(0, 15) + "...";
        }
        if (landingAirfield.length() > 15) {
            landingAirfield = landingAirfield.substring(0, 15) + "...";
        }

        // A null or empty ICAO code selects the format without it.
        if (airborneAirfieldICAO == null || airborneAirfieldICAO.length() == 0) {
            airborneInfoView.setText(String.format(this.getString(R.string.airborneInfoNoICAO), airborneAirfield, timeFormatter.format(this.airborneTime)));
        } else {
            airborneInfoView.setText(String.format(this.getString(R.string.airborneInfoICAO), airborneAirfieldICAO, airborneAirfield, timeFormatter.format(this.airborneTime)));
        }

        if (landingAirfieldICAO == null || landingAirfieldICAO.length() == 0) {
            landingInfoView.setText(String.format(this.getString(R.string.landingInfoNoICAO), landingAirfield, timeFormatter.format(this.landingTime)));
        } else {
            landingInfoView.setText(String.format(this.getString(R.string.landingInfoICAO), landingAirfieldICAO, landingAirfield, timeFormatter.format(this.landingTime)));
        }

        // The duration is landing minus takeoff, with zero padding.
        String duration = DurationFormatUtils.formatDuration(this.landingTime - this.airborneTime, this.getString(R.string.flightDurationLog), true);

        flightDurationView.setText(String.format(this.getString(R.string.flightDurationInfo), duration));
    }


    @Override
    public void onProviderEnabled(String provider) {
        Logger.notice("Location provider '" + provider + "' was enabled");
    }


    @Override
    public void onProviderDisabled(String provider) {
        Logger.notice("Location provider '" + provider + "' was disabled");
    }


    // Interface NetworkStateReceiverListener

    @Override
    public void networkAvailable() {
        networkAvailable = true;

        Logger.notice("Internet connection available");

        this.manageStratuxConnection();

        if (this.isOnMainScreen && this.sharedPreferences.getBoolean("getWeatherDuringFlight", false)) {
            // LAST_WEATHER_UPDATE holds the time of the last update in seconds
            if ((System.currentTimeMillis() - (this.sharedPreferences.getLong("LAST_WEATHER_UPDATE", 0) * 1000)) > UPDATE_WEATHER_INTERVAL) {
                this.getWeather();
            } else {
                Logger.debug("Weather already actual. Not reading it...");
            }
            // Purging and the alarm run whether or not new weather was fetched.
            new Weather().purgeOldData(getApplicationContext());
            setAlarmForWeather(false);
        }
    }


    @Override
    public void networkUnavailable() {
        networkAvailable = false;

        Logger.notice("Internet connection NOT available");

        // The Stratux connection is re-evaluated on both network gain and loss.
        this.manageStratuxConnection();
    }
}
