package de.ralvavo.simplevfr;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Utils.MapUtils;
import de.ralvavo.myofflinemap.Utils.PermissionUtils;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.draw.AirspacePolygon;
import de.ralvavo.simplevfr.draw.PolygonCheck;
import de.ralvavo.simplevfr.util.AirspaceData;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.LocationForecast;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.NextAirspace;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;

/**
 * Main screen. It receives map, permission, location, GPS status, network, socket and sensor
 * callbacks.
 */
public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener,
        PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener,
        NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler,
        SensorEventListener {
    public static boolean debugActive = false;
    public static float dp;
    private static int GPS_SOURCE_INTERNAL = 1;
    private ImageButton centerButton;
    private int gpsSource;
    private long lastUpdateNOTAMAreas = 0;
    private ArrayList<NextAirspace> nextAirspaces;
    private boolean forceDisplayElements = true;
    private IGeoPoint lastMapCenter;
    public MyOfflineMapView offlineMapView;
    public SharedPreferences sharedPreferences;
    private LocationManager locationManager;
    /**
     * Starts as an empty Location, so distanceTo can be called before the first fix.
     */
    public Location currentLocation = new Location("");
    private long lastLocationTimestamp = 0;
    private long lastStratuxGPSMessage;
    public int nSatellites = 0;
    public boolean hasGPSFix = false;
    private boolean stratuxHasGPSFix = false;
    public boolean hasElevationData = false;
    private boolean screenLocked = false;

    /**
     * Collects the airspaces that the projected path of the next 15 minutes crosses, with the
     * metres where each one begins and ends.
     */
    private void checkAirspacesVertical() {
        // A width of 0 means the map has not been laid out yet, so there is nothing to project
        // onto.
        if (offlineMapView.getMapUtils().getMap().getWidth() == 0) {
            return;
        }

        boolean hasFix = false;

        // Stratux counts as the fix source only while its last message is under 2000 ms old.
        // Otherwise the internal GPS fix decides.
        if (sharedPreferences.getBoolean("stratuxAsGPSSource", true) && stratuxHasGPSFix &&
                System.currentTimeMillis() - lastStratuxGPSMessage < 2000) {
            hasFix = true;
        } else {
            if (this.hasGPSFix) {
                hasFix = true;
            }
        }


        if (sharedPreferences.getBoolean("settingsVerticalProfile", true) && hasElevationData && hasFix) {
            if (currentLocation.hasBearing() && currentLocation.hasAltitude()) {
                Logger.debug("checkAirspacesVertical");
                // Pixels per dp. At 480 dpi this is 3.0.
                dp = getResources().getDisplayMetrics().densityDpi / 160f;
                final float segmentSize = 500;    // in meter


                // distance covered in the next 15 minutes at the current speed
                float distance = currentLocation.getSpeed() * 60 * 15;

                MapView map = offlineMapView.getMapUtils().getMap();
                map.getProjection();
                GeoPoint endPoint = new GeoPoint(LocationForecast.toDestination(currentLocation, (int) distance, currentLocation.getBearing()));
                BoundingBox bb = new BoundingBox();

                // South and north, and west and east, are taken as the smaller and larger value,
                // whichever way the path points.
                if (endPoint.getLatitude() < currentLocation.getLatitude()) {
                    bb.setLatSouth(endPoint.getLatitude());
                    bb.setLatNorth(currentLocation.getLatitude());
                } else {
                    bb.setLatNorth(endPoint.getLatitude());
                    bb.setLatSouth(currentLocation.getLatitude());
                }

                if (endPoint.getLongitude() < currentLocation.getLongitude()) {
                    bb.setLonWest(endPoint.getLongitude());
                    bb.setLonEast(currentLocation.getLongitude());
                } else {
                    bb.setLonEast(endPoint.getLongitude());
                    bb.setLonWest(currentLocation.getLongitude());
                }

                Logger.debug(String.format("Check vertical between %f, %f and %f, %f", bb.getLatSouth(), bb.getLonWest(), bb.getLatNorth(), bb.getLonEast()));

                List<Overlay> overlayList = map.getOverlays();
                ArrayList<GeoPoint> checkPoints = new ArrayList<GeoPoint>();

                // Check points lie every 500 m along the bearing, from 500 m up to the full
                // distance. At 50 m/s the distance is 45000 m, giving 90 points. Below 500 m (e.g.
                // when stationary) there are none, and the list stays empty.
                for (float fDistance = segmentSize; fDistance <= distance; fDistance += segmentSize) {
                    Location point = LocationForecast.toDestination(currentLocation, (int) fDistance, currentLocation.getBearing());
                    checkPoints.add(new GeoPoint(point));
                }

                // The result is rebuilt from scratch on every run, so airspaces no longer on the
                // path disappear.
                nextAirspaces = new ArrayList<NextAirspace>();

                for (int overlayIdx = 0; overlayIdx < overlayList.size(); overlayIdx++) {
                    if (overlayList.get(overlayIdx) instanceof Polygon) {
                        Polygon poly = (Polygon) overlayList.get(overlayIdx);

                        boolean isOK = false;

                        BoundingBox pBB = poly.getBounds();

                        // the flight path box and the polygon bounds overlap if a corner of one lies inside the other
                        if (pBB.contains(bb.getLatNorth(), bb.getLonWest()) || pBB.contains(bb.getLatNorth(), bb.getLonEast()) || pBB.contains(bb.getLatSouth(), bb.getLonWest()) || pBB.contains(bb.getLatSouth(), bb.getLonEast())
                                || bb.contains(pBB.getLatNorth(), pBB.getLonWest()) || bb.contains(pBB.getLatNorth(), pBB.getLonEast()) || bb.contains(pBB.getLatSouth(), pBB.getLonWest()) || bb.contains(pBB.getLatSouth(), pBB.getLonEast())) {
                            isOK = true;
                        }

                        if (!isOK) {
                            continue;
                        }

                        if (poly.getId().startsWith("CTR_")
                                || poly.getId().startsWith("TMZ_")
                                || poly.getId().startsWith("RMZ_")
                                || poly.getId().startsWith("RESTRICTED_")
                                || poly.getId().startsWith("NRA_")
                                || poly.getId().startsWith("NOTAMAREA_")
                                || poly.getId().startsWith("AIRSPACE_")
                        ) {
                            AirspaceData airspaceData = Airspaces.getAirspaceInfo(this, false, poly.getId());
                            // Among AIRSPACE_ polygons only category E is kept. The other listed
                            // prefixes pass whatever their category.
                            if (poly.getId().startsWith("AIRSPACE_") && !(poly.getId().startsWith("AIRSPACE_") && airspaceData.category.equals("E"))) {
                                continue;
                            }


                            // Airspaces whose floor is 700 m or more above the current altitude
                            // are ignored. At 1000 m, a floor of 1700 m or higher is skipped.
                            if (airspaceData.floorMSL >= (currentLocation.getAltitude() + 700)) {
                                continue;
                            }

                            for (int i = 0; i < checkPoints.size(); i++) {
                                if (PolygonCheck.contains(poly.getActualPoints(), checkPoints.get(i))) {
                                    int newAirspace = -1;
                                    for (int j = 0; j < nextAirspaces.size(); j++) {
                                        if (nextAirspaces.get(j).airspaceId.equals(poly.getId())) {
                                            newAirspace = j;
                                        }
                                    }

                                    // The first hit sets start and end. Later hits only move the
                                    // end, so leaving an airspace and entering it again still
                                    // gives one span.
                                    if (newAirspace == -1) {
                                        NextAirspace nextAirspace = new NextAirspace();
                                        nextAirspace.airspaceId = poly.getId();
                                        // Start and end are the check point index times 500, so
                                        // the third point (i = 2) is stored as 1000 m.
                                        nextAirspace.startMeter = i * (int) segmentSize;
                                        nextAirspace.endMeter = i * (int) segmentSize;
                                        nextAirspace.minAltitudeMeter = airspaceData.floorMSL;
                                        nextAirspace.maxAltitudeMeter = airspaceData.ceilingMSL;
                                        nextAirspace.minAltitudeFromAGL = airspaceData.floorFromAGL;
                                        nextAirspace.maxAltitudeFromAGL = airspaceData.ceilingFromAGL;
                                        nextAirspace.category = airspaceData.category;
                                        nextAirspaces.add(nextAirspace);
                                    } else {
                                        NextAirspace nextAirspace = nextAirspaces.get(newAirspace);
                                        nextAirspace.endMeter = i * (int) segmentSize;

                                        nextAirspaces.set(newAirspace, nextAirspace);
                                    }
                                }
                            }
                        }
                    } else if (overlayList.get(overlayIdx) instanceof AirspacePolygon) {
                        AirspacePolygon poly = (AirspacePolygon) overlayList.get(overlayIdx);

                        boolean isOK = false;

                        BoundingBox pBB = poly.getBounds();

                        // the flight path box and the polygon bounds overlap if a corner of one lies inside the other
                        if (pBB.contains(bb.getLatNorth(), bb.getLonWest()) || pBB.contains(bb.getLatNorth(), bb.getLonEast()) || pBB.contains(bb.getLatSouth(), bb.getLonWest()) || pBB.contains(bb.getLatSouth(), bb.getLonEast())
                                || bb.contains(pBB.getLatNorth(), pBB.getLonWest()) || bb.contains(pBB.getLatNorth(), pBB.getLonEast()) || bb.contains(pBB.getLatSouth(), pBB.getLonWest()) || bb.contains(pBB.getLatSouth(), pBB.getLonEast())) {
                            isOK = true;
                        }

                        if (!isOK) {
                            continue;
                        }

                        // Unlike plain Polygons, AirspacePolygons have no prefix or category
                        // filter, and their AGL flags are not copied.
                        AirspaceData airspaceData = Airspaces.getAirspaceInfo(this, false, poly.getId());
                        Logger.debug(airspaceData.toString());

                        if (airspaceData.floorMSL >= (currentLocation.getAltitude() + 700)) {
                            continue;
                        }

                        for (int i = 0; i < checkPoints.size(); i++) {
                            if (PolygonCheck.contains(poly.getActualPoints(), checkPoints.get(i))) {
                                int newAirspace = -1;
                                for (int j = 0; j < nextAirspaces.size(); j++) {
                                    if (nextAirspaces.get(j).airspaceId.equals(poly.getId())) {
                                        newAirspace = j;
                                    }
                                }

                                if (newAirspace == -1) {
                                    NextAirspace nextAirspace = new NextAirspace();
                                    nextAirspace.airspaceId = poly.getId();

                                    nextAirspace.startMeter = i * (int) segmentSize;
                                    nextAirspace.endMeter = i * (int) segmentSize;

                                    nextAirspace.minAltitudeMeter = airspaceData.floorMSL;
                                    nextAirspace.maxAltitudeMeter = airspaceData.ceilingMSL;
                                    nextAirspace.category = airspaceData.category;
                                    nextAirspaces.add(nextAirspace);
                                } else {
                                    NextAirspace nextAirspace = nextAirspaces.get(newAirspace);
                                    nextAirspace.endMeter = i * (int) segmentSize;

                                    nextAirspaces.set(newAirspace, nextAirspace);

                                }
                            }
                        }

                    }
                }

                Logger.debug(String.format("Next vertical airspaces: %d", nextAirspaces.size()));
                for (int i = 0; i < nextAirspaces.size(); i++) {
                    Logger.debug(String.format("Next Airspace ID '%s' - Cat: '%s' - Alt: %d - %d", nextAirspaces.get(i).airspaceId, nextAirspaces.get(i).category, nextAirspaces.get(i).minAltitudeMeter, nextAirspaces.get(i).maxAltitudeMeter));
                }
            }
        }
    }

    @Override
    public void mapLoadSuccess(final MapView mapView, final MapUtils mapUtil) {
        Logger.debug("Display maps");
        // Until a fix arrives, currentLocation is 0,0.
        mapView.getController().setCenter(new GeoPoint(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()));

        mapView.setMaxZoomLevel(16.0);
        mapView.setMinZoomLevel(7.0);
        // The start zoom of 9 lies within the 7 to 16 limits. setInitialZoom may change it
        // afterwards.
        mapView.getController().setZoom(9.0);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        setInitialZoom(mapView);
        displayScale();
        Airspaces.drawVisibleAirspaces(this, offlineMapView.getMapUtils().getMap());
        Airspaces.updateNOTAMAreas(this, offlineMapView.getMapUtils().getMap());
        // Records when the NOTAM areas were last drawn.
        lastUpdateNOTAMAreas = System.currentTimeMillis();
        RotationGestureDetect myRotationGestureOverlay = new RotationGestureDetect(this, mapView);
        myRotationGestureOverlay.setEnabled(true);
        mapView.setMultiTouchControls(true);
        // The rotation overlay is added after the airspaces are drawn, so it sits above them in
        // the overlay list.
        mapView.getOverlays().add(myRotationGestureOverlay);
        mapView.invalidate();
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                // When the screen is locked, every touch is consumed so the map cannot move.
                if (screenLocked) {
                    return true;
                } else {
                    // A drag that moved the center shows the center button and forces a redraw of
                    // the elements.
                    if (m.getAction() == MotionEvent.ACTION_MOVE && !mapView.getMapCenter().equals(lastMapCenter)) {
                        centerButton.setVisibility(View.VISIBLE);
                        forceDisplayElements = true;
                        displayElements();
                    } else if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        // remember the center
                        lastMapCenter = mapView.getMapCenter();
                    } else if (m.getAction() == MotionEvent.ACTION_UP && mapView.getMapCenter().equals(lastMapCenter)) {
                        // if this has been no dragging, this might be a simple touch
                        displayPointInfo(m);
                        // A tap that did not move the map is consumed here. Returning false
                        // elsewhere lets the map pan and zoom.
                        return true;
                    }

                    return false;
                }
            }
        });

        mapView.addMapListener(new org.osmdroid.events.MapListener() {

            @Override
            public boolean onScroll(ScrollEvent arg0) {
                // Returning false leaves the event to other map listeners.
                displayElements();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent arg0) {
                displayElements();
                return false;
            }
        });

        updateScreenSubsystem();
        scheduleCheckAirspacesVertical();
    }

    @Override
    public void mapLoadFailed(String errorMsg) {
        Logger.debug("Unable to display maps: " + errorMsg);
    }

    @Override
    public void onGeoPointReceived(GeoPoint p) {
        Toast.makeText(this, p.toDoubleString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAccept() {
        if (PermissionUtils.hasPermissions(this)) {
            Logger.notice("All permission were granted. Starting app");
            init(true);
        } else {
            Logger.notice("No permission given");
            androidx.appcompat.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setTitle(getString(R.string.permissionNeededTitle));
            // The text holds a literal backslash-n, which is turned into real line breaks.
            alertDialog.setMessage(getString(R.string.permissionNeededText).replace("\\n", System.getProperty("line.separator")));
            alertDialog.setPositiveButton(getString(R.string.openAndroidSettings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            });
            // Not cancelable, so the only way on is the settings button.
            alertDialog.setCancelable(false);
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

    @Override
    public void onReject() {
        Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGpsStatusChanged(int i) {
        switch (i) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                hasGPSFix = true;
                Logger.debug("Fist GPS Fix");
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                break;

            case GpsStatus.GPS_EVENT_STARTED:
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (currentLocation != null) {
                    // The fix is held only while the last location is less than 3 s old.
                    hasGPSFix = (System.currentTimeMillis() - lastLocationTimestamp < 3000);
                }

                countGPSSatellites();

                if (!hasGPSFix) {
                    Logger.debug("Fix lost!");
                    countGPSSatellites();
                }
                break;
        }

    }

    /**
     * Counts the satellites used in the fix and refreshes the position display.
     */
    private void countGPSSatellites() {
        // During test track playback, 10 satellites and a fix are reported, so the display behaves
        // as if there were a real fix.
        if (testTrackReader != null) {
            nSatellites = 10;
            hasGPSFix = true;
        } else {
            @SuppressLint("MissingPermission") GpsStatus status = locationManager.getGpsStatus(null);
            nSatellites = 0;

            for (GpsSatellite sat : status.getSatellites()) {
                if (sat.usedInFix()) {
                    ++nSatellites;
                    // Any satellite used in a fix sets hasGPSFix again, even after the 3 s age
                    // check cleared it.
                    hasGPSFix = true;
                }
            }
        }

        displayPositionInfo();
    }

    private InputStreamReader testTrackIS = null;
    private BufferedReader testTrackReader = null;
    private Timer testTrackTimer;

    /**
     * Nulling the stream lets onLocationChanged accept real GPS again. If a close throws, the
     * timer keeps running and debugActive stays true.
     */
    private void stopTestTrack() {

        Logger.notice("Stop sending test Track");
        try {
            testTrackReader.close();
            testTrackIS.close();
            testTrackReader = null;
            testTrackIS = null;
            testTrackTimer.cancel();
            debugActive = false;
        } catch (Exception e) {
            Logger.crit(e);
        }
    }

    /**
     * Replays testTrack.csv as fake locations, one line per second.
     */
    private void sendTestTrack() {
        Logger.notice("Start sending test Track");
        debugActive = true;
        testTrackTimer = new Timer();
        // The task runs every 1000 ms, starting immediately, on the timer thread. Locations are
        // therefore passed to the UI thread.
        testTrackTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                final Location loc = new Location("");

                try {
                    // The file is opened lazily on the first tick, and its header line is skipped.
                    if (testTrackIS == null) {
                        testTrackIS = new InputStreamReader(getAssets().open("testTrack.csv"));
                        testTrackReader = new BufferedReader(testTrackIS);

                        // skip the header line
                        testTrackReader.readLine();
                    }

                    String line = testTrackReader.readLine();

                    if (line != null) {
                        // The columns are latitude, longitude, altitude, speed and bearing. A
                        // malformed line throws, is logged, and the next line is tried a second
                        // later.
                        String parts[] = line.split(",");
                        Logger.debug("CSV: " + line);
                        loc.setLatitude(Double.valueOf(parts[0]));
                        loc.setLongitude(Double.valueOf(parts[1]));
                        loc.setAltitude(Double.valueOf(parts[2]));
                        loc.setSpeed(Float.valueOf(parts[3]));
                        loc.setBearing(Float.valueOf(parts[4]));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onNewLocation(loc);
                            }
                        });
                    } else {
                        // End of file stops playback from within the timer task itself.
                        stopTestTrack();
                    }
                } catch (Exception e) {
                    Logger.crit(e);
                }
            }
        }, 0, 1000);
    }

    /**
     * Accepts internal GPS locations only when Stratux is not the active source and the position
     * has moved far enough.
     */
    @Override
    public void onLocationChanged(Location location) {

        // While a test track stream is open, real GPS fixes are dropped.
        if (testTrackIS != null) {
            Logger.debug("Test track will be sent. Ignoring real GPS data");
        } else {

            if (location != null) {
                // The internal GPS is used unless Stratux is enabled (default true), has a fix,
                // and reported within the last 2000 ms.
                if (!(sharedPreferences.getBoolean("stratuxAsGPSSource", true) &&
                        stratuxHasGPSFix &&
                        System.currentTimeMillis() - lastStratuxGPSMessage <= 2000
                )) {
                    gpsSource = GPS_SOURCE_INTERNAL;
                    Logger.debug("Using internal GPS. Checking data");


                    // currentLocation starts at 0,0, so the first real fix is normally far enough
                    // away to be accepted.
                    long distance = (long) currentLocation.distanceTo(location);

                    // A location is only taken once it is at least gpsUpdateInterval metres from
                    // the last accepted one (default 200). The preference is stored as a string,
                    // and a non-numeric value throws NumberFormatException.
                    if (distance >= Long.parseLong(sharedPreferences.getString("gpsUpdateInterval", "200"))) {

                        onNewLocation(location);
                    }
                } else {
                    Logger.debug("Using Stratux as GPS source. Ignoring other data");
                }
            }
        }
    }

}
