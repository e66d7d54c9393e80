package de.ralvavo.simplevfr;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.FlightRecordDBHelper;
import de.ralvavo.simplevfr.util.LocationForecast;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NearestAirport;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.RoutePoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.xml.sax.SAXException;

public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {
    public static ArrayList<RoutePoint> currentRoute;
    public static String currentRouteName;
    public static int currentRoutePoint;
    public static boolean newRouteCreated = false;
    /**
     * This is both the timer period and the minimum spacing between two vertical checks.
     */
    private static long CHECKVERTICALAIRSPACES_TIME = 400L;
    public static int mapToDisplay = 0;
    public MyOfflineMapView offlineMapView;
    public SharedPreferences sharedPreferences;
    //
    //ALL INTERNAL VARIABLES
    public int currentOrientation = 1;
    private boolean forceDisplayElements = true;
    private boolean hasRotated = false;
    /**
     * The location starts with no bearing or altitude, so vertical checks stay off until a real
     * position arrives.
     */
    public Location currentLocation = new Location("");         //Current GPS position
    public boolean hasGPSFix = false;                           //Phone own GPS has fix
    public boolean hasElevationData = false;                    //If elevation data at the current location is available
    private boolean displayHSI = false;
    private boolean btnDisplayHSIPressed = false;
    private boolean stratuxHasGPSFix = false;
    private long lastStratuxGPSMessage;
    private NearestAirport nearestAirfield = null;
    private boolean isOnMainScreen = true;
    private ImageButton centerButton;
    /**
     * Timer for triggering vertical airspace checking
     */
    private Timer checkVerticalAirspacesTimer;
    private FlightRecordDBHelper flightRecordDBHelper;
    private SQLiteDatabase flightRecordDB;
    private ImageButton lockUnlockButton;
    private ImageButton northUpButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton saveFlightButton;
    private ImageButton switchMapButton;
    public int nSatellites = 0;
    private boolean screenLocked = false;
    private long lastUpdatePositionInfo = 0;
    private long intervalUpdatePositionInfo;
    private boolean isCheckingVerticalAirspaces = false;
    private long lastCheckVerticalAirspaces = 0;
    private long lastReceivedGPGSV = 0;
    private long lastReceivedGPGGA = 0;
    /**
     * 0 means no recording. Otherwise it holds the start time in ms, which is also stored as the
     * flight's "start".
     */
    private long savedFlightName = 0;
    private long lastSavedFlightRecord = 0;

    /**
     * Schedule vertical airspaces checks
     */
    private void scheduleCheckAirspacesVertical() {
        // Resetting to 0 lets the first tick check at once.
        lastCheckVerticalAirspaces = 0;
        checkVerticalAirspacesTimer = new Timer();

        checkVerticalAirspacesTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                boolean currentHasGPSFix;

                //Use the Stratux fix if it is the selected GPS source and its messages are recent
                currentHasGPSFix = sharedPreferences.getBoolean("stratuxAsGPSSource", true) && stratuxHasGPSFix && System.currentTimeMillis() - lastStratuxGPSMessage < 2000 ? true : hasGPSFix;
                //check if vertical check is enabled in the settings
                if (sharedPreferences.getBoolean("settingsVerticalProfile", true) && hasElevationData && currentHasGPSFix && currentLocation.hasBearing() && currentLocation.hasAltitude()) {
                    // The checks run on the Timer thread, not the UI thread. The timestamp keeps
                    // consecutive checks at least 400 ms apart, and the flag skips a tick while a
                    // check is still running.
                    if (System.currentTimeMillis() > lastCheckVerticalAirspaces + CHECKVERTICALAIRSPACES_TIME && isOnMainScreen && !isCheckingVerticalAirspaces) {
                        isCheckingVerticalAirspaces = true;
                        lastCheckVerticalAirspaces = System.currentTimeMillis();
                        try {
                            // Any exception is caught here, because an exception escaping a
                            // TimerTask ends the Timer thread and stops all later checks.
                            checkAirspacesVertical();
                        } catch (Exception e) {
                            Logger.notice(e);
                        }
                        isCheckingVerticalAirspaces = false;
                    }
                }
            }
        }, 0, CHECKVERTICALAIRSPACES_TIME);
    }

    private void openFile(Uri uri) throws IOException, ParserConfigurationException, SAXException {
        InputStream inputStreamFile;
        BufferedReader bufferedReader;
        StringBuffer s = new StringBuffer();
        String nextLine;
        uri.getScheme();
        ContentResolver contentResolver = getContentResolver();

        inputStreamFile = contentResolver.openInputStream(uri);
        // A null stream imports nothing and leaves currentRouteName unchanged.
        if (inputStreamFile == null) return;
        bufferedReader = new BufferedReader(new InputStreamReader(inputStreamFile));
        if (inputStreamFile != null) {
            while ((nextLine = bufferedReader.readLine()) != null) {
                // Lines are rejoined with "\n", so the document passed on always uses that line
                // ending.
                s.append(nextLine + "\n");
            }
        }
        inputStreamFile.close();
        // The regex drops only the last extension: "route.gpx" gives "route", "a.b.gpx" gives
        // "a.b", and a name without a dot stays whole.
        currentRouteName = queryName(contentResolver, uri).split("\\.(?=[^\\.]+$)")[0];
        Logger.debug("Importing " + queryName(contentResolver, uri));

        Intent intent = new Intent(this, RoutePlanningActivity.class);
        intent.putExtra("doc", s.toString());
        intent.putExtra("fullpath", queryName(contentResolver, uri));
        startActivityForResult(intent, 2);
    }

    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String name = returnCursor.getString(nameIndex);
            returnCursor.close();
            return name;
        } else {
            // Without a cursor, the name is taken from the path. The split removes everything up
            // to the last slash, so "/x/y/route.gpx" gives ["", "route.gpx"].
            String[] stringSplitPath = uri.getPath().split(".+?/(?=[^/]+$)");
            return stringSplitPath[stringSplitPath.length - 1];
        }
    }

    /**
     * Managing a NMEA message from the internal GPS.
     * Will extract data and display in according UI elements
     *
     * @param nmeaMessage The nmea gps message
     */
    private void manageNMEAMessage(String nmeaMessage) {
        String[] trimmedMessage;

        if (nmeaMessage.startsWith("$")) {
            Logger.debug("GPS-NMEA: " + nmeaMessage);

            // VTG and RMC are not parsed, but they still trigger the position-info refresh below.
            if (!nmeaMessage.startsWith("$GPVTG") && !nmeaMessage.startsWith("$GPRMC")) {   //Too common messages...
                // Each sentence type is parsed at most once per second, and sentences inside that
                // window are ignored.
                if (nmeaMessage.startsWith("$GPGSV") && (System.currentTimeMillis() - lastReceivedGPGSV) > 1000) {       //One update every 1000ms should be fine
                    trimmedMessage = nmeaMessage.split(",");
                    // Field 3 of GSV is the number of satellites in view. When the sentence ends
                    // there, "*" and the checksum follow, so only the part before '*' is parsed.
                    if (!trimmedMessage[3].equals("0")) {
                        hasGPSFix = true;
                        if (trimmedMessage[3].contains("*")) {
                            nSatellites = Integer.parseInt(trimmedMessage[3].substring(0, trimmedMessage[3].indexOf('*')));
                        } else {
                            nSatellites = Integer.parseInt(trimmedMessage[3]);
                        }
                    } else {
                        hasGPSFix = false;
                    }
                    lastReceivedGPGSV = System.currentTimeMillis();
                } else if (nmeaMessage.startsWith("$GPGGA") && (System.currentTimeMillis() - lastReceivedGPGGA) > 1000) {
                    trimmedMessage = nmeaMessage.split(",");
                    // Field 6 of GGA is the fix quality, where "0" means no fix. Field 7 is the
                    // satellite count, and an empty field keeps the previous count.
                    if (!trimmedMessage[6].equals("0")) {
                        hasGPSFix = true;
                        if (!trimmedMessage[7].isEmpty()) {
                            nSatellites = Integer.parseInt(trimmedMessage[7]);
                        }
                    } else {
                        hasGPSFix = false;
                    }
                    lastReceivedGPGGA = System.currentTimeMillis();
                }
            }

            // The display is refreshed at most once per intervalUpdatePositionInfo, whatever the
            // sentence type.
            if ((System.currentTimeMillis() - lastUpdatePositionInfo) > intervalUpdatePositionInfo) {
                lastUpdatePositionInfo = System.currentTimeMillis();
                displayPositionInfo();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        Logger.notice("Orientation changed");

        currentOrientation = newConfiguration.orientation;

        // setContentView inflates new views, so the lock icon is set again from screenLocked
        // afterwards.
        setContentView(R.layout.activity_main);
        init(false);

        if (screenLocked) {
            lockUnlockButton.setImageResource(R.drawable.lock_close);
        } else {
            lockUnlockButton.setImageResource(R.drawable.lock_open);
        }
    }

    //Volume keys zoom the map if enabled in the settings; all keys are consumed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (sharedPreferences.getBoolean("volumeForZoom", true)) {
            if (offlineMapView.getMapUtils() == null) return true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    zoomIn(null);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    zoomOut(null);
                    return true;
                default:
                    return true;
            }
        }
        return true;
    }

    public void zoomIn(View v) {
        forceDisplayElements = true;
        offlineMapView.getMapUtils().getMap().getController().setZoom(offlineMapView.getMapUtils().getMap().getZoomLevelDouble() + 1);
        // A hidden center button means the map follows the position, so it is recentred after the
        // zoom change.
        if (centerButton.getVisibility() != View.VISIBLE) {
            centerMap(v);
        }

        // Zoom is kept within 7..16 only by disabling the buttons at the limits, where alpha 180
        // dims them. Both buttons are re-evaluated because one step can leave either limit. For
        // example, zooming in from 15 reaches 16 and disables zoom-in.
        if (offlineMapView.getMapUtils().getMap().getZoomLevelDouble() >= 16) {
            zoomInButton.setEnabled(false);
            zoomInButton.setImageAlpha(180);
        } else {
            zoomInButton.setEnabled(true);
            zoomInButton.setImageAlpha(255);
        }
        if (offlineMapView.getMapUtils().getMap().getZoomLevelDouble() <= 7) {
            zoomOutButton.setEnabled(false);
            zoomOutButton.setImageAlpha(180);
        } else {
            zoomOutButton.setEnabled(true);
            zoomOutButton.setImageAlpha(255);
        }
    }

    public void zoomOut(View v) {
        forceDisplayElements = true;
        offlineMapView.getMapUtils().getMap().getController().setZoom(offlineMapView.getMapUtils().getMap().getZoomLevelDouble() - 1);
        if (centerButton.getVisibility() != View.VISIBLE) {
            centerMap(v);
        }

        // The same limits as in zoomIn: from 8 a step out reaches 7 and disables zoom-out.
        if (offlineMapView.getMapUtils().getMap().getZoomLevelDouble() >= 16) {
            zoomInButton.setEnabled(false);
            zoomInButton.setImageAlpha(180);
        } else {
            zoomInButton.setEnabled(true);
            zoomInButton.setImageAlpha(255);
        }
        if (offlineMapView.getMapUtils().getMap().getZoomLevelDouble() <= 7) {
            zoomOutButton.setEnabled(false);
            zoomOutButton.setImageAlpha(180);
        } else {
            zoomOutButton.setEnabled(true);
            zoomOutButton.setImageAlpha(255);
        }
    }

    /**
     * This toggles recording. Stopping needs confirmation only while the speed suggests the
     * aircraft is flying.
     */
    public void saveFlight(View v) {
        if (savedFlightName == 0) {
            startFlightRecording();
        } else {
            // The preference is in km/h and getSpeed() is in m/s, so it is scaled by 0.28. The
            // default "50" gives 14.0 m/s. A location without speed counts as parked.
            double automaticRecordFlightGS = Double.valueOf(sharedPreferences.getString("automaticRecordFlightGS", "50")) * 0.28;
            if (!currentLocation.hasSpeed() || currentLocation.getSpeed() < automaticRecordFlightGS) {
                Logger.debug(String.format("Current speed smaller than %.2f Km/h. Supposed parked. Stopping recording", automaticRecordFlightGS));
                stopFlightRecording();
            } else {
                Logger.debug(String.format("Current speed greater than %.2f Km/h. Supposed flight. Asking confirmation", automaticRecordFlightGS));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.reallyStopFlightRecording));
                builder.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Logger.debug("Recording stop NOT confirmed. Continue recording");
                    }
                });
                builder.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Logger.debug("Recording stop confirmed");
                        stopFlightRecording();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        }
    }

    private void startFlightRecording() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        ContentValues values;

        saveFlightButton.setImageDrawable(getDrawable(R.drawable.save_mid_red));
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start time in ms is the recording's identifier. The log shows it in UTC.
        savedFlightName = System.currentTimeMillis();
        Logger.debug(String.format("Starting saving flight: '%s'", sdf.format(savedFlightName)));

        //Opening the flight record database
        flightRecordDBHelper = new FlightRecordDBHelper(getApplicationContext());
        flightRecordDB = flightRecordDBHelper.getWritableDatabase();

        lastSavedFlightRecord = 0;

        //Inserting first row
        values = new ContentValues();
        values.put("start", savedFlightName);
        // One row per flight, keyed by its start time.
        flightRecordDB.insert("flights", "", values);
    }

    private void stopFlightRecording() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Logger.debug(String.format("Stopping saving flight: '%s'", sdf.format(savedFlightName)));
        // Cleared before closing, so the state already reads "not recording".
        savedFlightName = 0;
        saveFlightButton.setImageDrawable(getDrawable(R.drawable.save_mid));
        flightRecordDB.close();
        flightRecordDBHelper.close();
    }

    /**
     * Switches HSI view
     */
    public void toggleHSI(View v) {
        displayHSI = !displayHSI;
        btnDisplayHSIPressed = !btnDisplayHSIPressed;

        if (displayHSI) {
            Logger.debug("Displaying HSI");
        } else {
            Logger.debug("Hiding HSI");
        }

        forceDisplayElements = true;
        displayElements();
    }

    /**
     * Switches between the two airport maps
     */
    public void switchAirportMaps(View v) {
        Logger.debug("Switching airport maps");
        // Only 1 and 2 swap. Any other value, including the initial 0, is left as is.
        switch (mapToDisplay) {
            case 1:
                mapToDisplay = 2;
                break;
            case 2:
                mapToDisplay = 1;
                break;
        }
        forceDisplayElements = true;
        displayElements();
    }

    /**
     * Enables the switchMap button
     */
    public void enableSwitchMapButton() {
        Logger.debug("enableSwitchMapButton");
        switchMapButton.setVisibility(View.VISIBLE);
    }

    /**
     * Disable the switchMap button
     */
    public void disableSwitchMapButton() {
        Logger.debug("disableSwitchMapButton");
        switchMapButton.setVisibility(View.INVISIBLE);
    }

    private void createRouteToNearestAirport() {
        RoutePoint startPoint = new RoutePoint();
        RoutePoint endPoint = new RoutePoint();
        String strStartPoint, strEndPoint;

        // Location.convert formats the magnitude, so negative values are negated and the
        // hemisphere letter is added. Exactly 0 gets "S" or "W".
        if (currentLocation.getLatitude() > 0) {
            strStartPoint = "N " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude(), Location.FORMAT_SECONDS), 2);
        } else {
            strStartPoint = "S " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude() * -1, Location.FORMAT_SECONDS), 2);
        }
        if (currentLocation.getLongitude() > 0) {
            // Despite its name, strEndPoint holds the longitude part of the start point's name.
            strEndPoint = "E " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude(), Location.FORMAT_SECONDS), 2);
        } else {
            strEndPoint = "W " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude() * -1, Location.FORMAT_SECONDS), 2);
        }
        startPoint.type = RoutePoint.PointType.OTHER;
        startPoint.name = String.format("%s %s", strStartPoint, strEndPoint);
        startPoint.latitude = currentLocation.getLatitude();
        startPoint.longitude = currentLocation.getLongitude();

        endPoint.latitude = nearestAirfield.latitude;
        endPoint.longitude = nearestAirfield.longitude;
        endPoint.name = nearestAirfield.name;
        endPoint.pointType = nearestAirfield.type;
        // An empty ICAO code is stored as null.
        endPoint.icao = nearestAirfield.icao.length() != 0 ? nearestAirfield.icao : null;
        endPoint.type = RoutePoint.PointType.AIRPORT;
        endPoint.dbID = nearestAirfield.id;
        endPoint.dbTable = "airports";

        // The existing route is replaced by two points, the current position (index 0) and the
        // airfield. Navigation restarts at index 0.
        currentRoute.clear();
        currentRoute.add(startPoint);
        currentRoute.add(endPoint);
        currentRoutePoint = 0;
        newRouteCreated = true;
        forceDisplayElements = true;
        displayElements();
    }

    public void directToNearest(View v) {

        if (nearestAirfield != null) {
            Logger.debug(String.format("Route direct to nearest airport: %s (%s)", nearestAirfield.name, nearestAirfield.icao));
            // An empty route is replaced without asking, and a non-empty one only after
            // confirmation.
            if (currentRoute.size() == 0) {
                createRouteToNearestAirport();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.replaceCurrentRouteWithNearestAirportTitle));

                builder.setMessage(String.format(getString(R.string.replaceCurrentRouteWithNearestAirportText), nearestAirfield.name));
                builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createRouteToNearestAirport();
                    }
                });

                builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    public void centerMap(View v) {
        MapView map = offlineMapView.getMapUtils().getMap();

        Logger.debug("Center maps");
        // When this preference is on, the map is simply centred on the position.
        if (sharedPreferences.getBoolean("settingsOrientation", true)) {
            map.getController().setCenter(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        } else {
            BoundingBox boundingBox = map.getBoundingBox();
            double latDiff;
            double lonDiff;
            Location a;
            Location b;
            Location newPos;

            latDiff = boundingBox.getLatNorth() - boundingBox.getLatSouth();
            // West minus east is normally negative, hence the Math.abs below.
            lonDiff = boundingBox.getLonWest() - boundingBox.getLonEast();

            a = new Location("");
            b = new Location("");
            a.setLatitude(boundingBox.getLatNorth());
            a.setLongitude(boundingBox.getLonWest());
            b.setLatitude(boundingBox.getLatSouth());
            b.setLongitude(boundingBox.getLonWest());
            // a to b spans the visible height along the west edge. The target lies 40% of it ahead
            // along the bearing, so a view 10 km tall gives 4 km ahead.
            newPos = LocationForecast.toDestination(currentLocation, a.distanceTo(b) * 0.4, currentLocation.getBearing());

            //Shift the center ahead only if the current position is within the extent of the visible area
            if (!(Math.abs(currentLocation.getLatitude() - boundingBox.getLatNorth()) > Math.abs(latDiff)) && !(Math.abs(currentLocation.getLongitude() - boundingBox.getLonWest()) > Math.abs(lonDiff))) {
                // Only the latitude of the forecast point is used, and the longitude stays at the
                // current position.
                map.getController().setCenter(new GeoPoint(newPos.getLatitude(), currentLocation.getLongitude()));
            } else {
                map.getController().setCenter(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
            }
        }

        // Hiding the button marks the map as following the position.
        centerButton.setVisibility(View.INVISIBLE);
        forceDisplayElements = true;
        displayElements();
        offlineMapView.getMapUtils().getMap().invalidate();
    }

    public void lockUnlock(View v) {
        if (screenLocked) {
            Logger.debug("Unlock screen");
            lockUnlockButton.setImageResource(R.drawable.lock_open);
            screenLocked = false;
        } else {
            Logger.debug("Lock screen");
            lockUnlockButton.setImageResource(R.drawable.lock_close);
            screenLocked = true;
        }
    }

    public void northUp(View v) {
        Logger.debug("North up");
        forceDisplayElements = true;

        hasRotated = false;
        // Orientation 0 is north up, and clearing hasRotated matches that state.
        offlineMapView.getMapUtils().getMap().setMapOrientation(0);
        northUpButton.animate().rotation(0);

        displayElements();
        displayStratuxObjects();
    }
}
