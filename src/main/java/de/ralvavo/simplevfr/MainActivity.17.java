package de.ralvavo.simplevfr;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageButton;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.AirspacesDBHelper;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.LocationForecast;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NOTAMReader;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.Weather;
import java.io.File;
import java.util.ArrayList;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {


    public static String routeDir = mainDir + "routes/";

    private ImageButton northUpButton;
    private boolean hasRotated = false;
    public MyOfflineMapView offlineMapView;

    private boolean screenLocked = false;

    public static Context appContext;

    /**
     * Null until prepareItemsForNOTAMsForAllRoutes runs. It is filled by the prepare methods and
     * emptied by retrieveNOTAMsForAllRoutes.
     */
    public static ArrayList<String> airfieldsForNOTAMs;



    /** bring airports on route */
    public static ArrayList<RoutePoint> getAirportsOnRoute(Context context, ArrayList<RoutePoint> routeToSave, long routeDistance, boolean getOnlyICAO, boolean showWaypointsofType_NOT_icao) {
        float[] f = new float[3];
        // The search half-width is routeDistance times √2, the half-diagonal of a square with
        // half-side routeDistance. For 10 NM (18520 m) this gives about 26191 m, truncated to an
        // int for radius.
        float distanceToCurrentPosition = (float) Math.sqrt(Math.pow(routeDistance, 2) * 2);
        Location center = new Location("");
        double radius = (int) distanceToCurrentPosition;

        Logger.debug(String.format("Searching airports on route. Distance: %d meter (%f)", routeDistance, distanceToCurrentPosition));

        // Result order follows the route: each route point comes first, then whatever the search
        // along its outgoing leg finds that is not yet listed.
        ArrayList<RoutePoint> airports = new ArrayList<>();
        double minLat, maxLat, minLon, maxLon;
        float bearing;

        // Holds the dedup keys already taken: the ICAO code when it is non-empty, otherwise the
        // name. Codes and names share one list.
        ArrayList<String> searchedAirports = new ArrayList<>();
        for (int i = 0; i < routeToSave.size(); i++) {
            if (routeToSave.get(i).type == RoutePoint.PointType.AIRPORT || routeToSave.get(i).type == RoutePoint.PointType.COMPULSORY_REPORTING_POINT) {
                String airport = "";
                if (routeToSave.get(i).type == RoutePoint.PointType.COMPULSORY_REPORTING_POINT) {
                    // A reporting point's icao is cut at the first '-' so it is keyed by its
                    // airport. For example "ABCD-X" becomes "ABCD", so the airport is listed once
                    // however many of its points are on the route.
                    if (routeToSave.get(i).icao.indexOf('-') != -1) {
                        airport = routeToSave.get(i).icao.substring(0, routeToSave.get(i).icao.indexOf('-'));
                    } else {
                        airport = routeToSave.get(i).icao;
                    }
                } else {
                    airport = routeToSave.get(i).icao;
                }
                if (getOnlyICAO) {
                    // ignore all airports without ICAO-Code
                    if (airport.length() != 0 && !searchedAirports.contains(airport)) {
                        airports.add(routeToSave.get(i));
                        searchedAirports.add(airport);
                        Logger.debug(String.format("Found '%s'", airport));
                    }
                } else {
                    // add all startpoints, destination and airports to the list
                    if (airport.length() != 0) {
                        // this airport has an ICA0-code
                        if (!searchedAirports.contains(airport)) {
                            airports.add(routeToSave.get(i));
                            searchedAirports.add(airport);
                            Logger.debug(String.format("Found '%s'", airport));
                        }
                    } else {
                        // this airport has no ICAO-code
                        if (!searchedAirports.contains(routeToSave.get(i).name)) {
                            searchedAirports.add(routeToSave.get(i).name);
                            airports.add(routeToSave.get(i));
                            Logger.debug(String.format("Adding non ICAO airport '%s' to list", routeToSave.get(i).name));
                        }
                    }
                }
            } else if ((showWaypointsofType_NOT_icao) && (routeToSave.get(i).type == RoutePoint.PointType.WAYPOINT || routeToSave.get(i).type == RoutePoint.PointType.OTHER)) {
                // check if this one is already on the list
                if (!searchedAirports.contains(routeToSave.get(i).name)) {
                    searchedAirports.add(routeToSave.get(i).name);
                    airports.add(routeToSave.get(i));
                    Logger.debug(String.format("Adding '%s' to list", routeToSave.get(i).name));
                }
            }
            if (i < routeToSave.size() - 1) {
                Logger.debug(String.format("Searching airports between %f,%f and %f,%f", routeToSave.get(i).latitude, routeToSave.get(i).longitude, routeToSave.get(i + 1).latitude, routeToSave.get(i + 1).longitude));
                float diff = 0;
                // distanceBetween fills f with the distance in metres at [0], the initial bearing
                // at [1] and the final bearing at [2].
                Location.distanceBetween(routeToSave.get(i).latitude, routeToSave.get(i).longitude, routeToSave.get(i + 1).latitude, routeToSave.get(i + 1).longitude, f);

                // get bearing and start to search for airports
                bearing = f[1];

                center.setLatitude(routeToSave.get(i).latitude);
                center.setLongitude(routeToSave.get(i).longitude);
                // Steps along the leg in routeDistance increments. The centre moves forward before
                // the first search, so the first box is centred one step past point i. Because the
                // test is diff <= leg length, the last centre can lie up to one step beyond point
                // i+1.
                while (diff <= f[0]) {
                    // determine next point in route distance
                    diff += (float) routeDistance;

                    // Calc the center for the current search
                    center = LocationForecast.toDestination(center, (int) routeDistance, bearing);

                    // calc the two edges from current point in routing distance
                    Location rightEdge = LocationForecast.toDestination(center, radius, bearing + 90);
                    Location leftEdge = LocationForecast.toDestination(center, radius, bearing - 90);

                    // the left edge should have the smallest lon and lat.
                    if (rightEdge.getLatitude() > leftEdge.getLatitude()) {
                        minLat = leftEdge.getLatitude();
                        maxLat = rightEdge.getLatitude();
                    } else {
                        minLat = rightEdge.getLatitude();
                        maxLat = leftEdge.getLatitude();
                    }
                    if (rightEdge.getLongitude() > leftEdge.getLongitude()) {
                        minLon = leftEdge.getLongitude();
                        maxLon = rightEdge.getLongitude();
                    } else {
                        minLon = rightEdge.getLongitude();
                        maxLon = leftEdge.getLongitude();
                    }



                    Logger.debug(String.format("Part-searching airports between %f,%f and %f,%f", minLat, minLon, maxLat, maxLon));

                    // The %f text is only used for the debug log; the "?" version in queryPrep is
                    // what runs. Keep both in step when changing the SQL.
                    String query = "SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= %f AND latitude <= %f AND longitude >= %f AND longitude <= %f UNION SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points" + " ON (airports.id = compulsory_reporting_points.airport) WHERE compulsory_reporting_points.lat >= %f AND compulsory_reporting_points.lat <= %f AND compulsory_reporting_points.lng >= %f AND compulsory_reporting_points.lng <= %f";
                    String queryPrep = "SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? UNION SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points" + " ON (airports.id = compulsory_reporting_points.airport) WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
                    if (getOnlyICAO) {
                        query = "SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= %f AND latitude <= %f AND longitude >= %f AND longitude <= %f " + " AND icao IS NOT NULL AND icao != ''" + " UNION SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points" + " ON (airports.id = compulsory_reporting_points.airport) WHERE compulsory_reporting_points.lat >= %f AND compulsory_reporting_points.lat <= %f AND compulsory_reporting_points.lng >= %f AND compulsory_reporting_points.lng <= %f";
                        queryPrep = "SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ?" + " AND icao IS NOT NULL AND icao != ''" + " UNION SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points" + " ON (airports.id = compulsory_reporting_points.airport) WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
                    }
                    Logger.debug(String.format(query, minLat, maxLat, minLon, maxLon, minLat, maxLat, minLon, maxLon));
                    // The arguments go in the order minLat, maxLat, minLon, maxLon, twice: first
                    // for the airports' own position, then for their compulsory reporting points.
                    // The UNION also returns an airport whose reporting point, not the airport
                    // itself, falls in the box.
                    Cursor c = DatabasePool.getInstance().getDbAirspaces(context).rawQuery(queryPrep, new String[]{String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLon), String.valueOf(maxLon), String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLon), String.valueOf(maxLon)});
                    if (c.moveToFirst()) {
                        do {
                            RoutePoint rp = new RoutePoint();
                            rp.dbTable = "airports";
                            // Every row from this query is typed AIRPORT, including those found
                            // only through a reporting point.
                            rp.type = RoutePoint.PointType.AIRPORT;
                            rp.dbID = c.getInt(0);
                            rp.icao = c.getString(1);
                            rp.name = c.getString(2);
                            rp.pointType = c.getString(3);
                            rp.latitude = c.getDouble(4);
                            rp.longitude = c.getDouble(5);
                            if (getOnlyICAO) {
                                // ignore all airports without ICAO-Code
                                if (rp.icao.length() != 0 && !searchedAirports.contains(rp.icao)) {
                                    Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                                    airports.add(rp);
                                    searchedAirports.add(rp.icao);
                                }
                            } else {
                                // add all startpoints, destination and airports to the list
                                if (rp.icao.length() != 0) {
                                    // this airport has an ICA0-code
                                    if (!searchedAirports.contains(rp.icao)) {
                                        Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                                        airports.add(rp);
                                        searchedAirports.add(rp.icao);
                                    }
                                } else {
                                    // this airport has no ICAO-code
                                    if (!searchedAirports.contains(rp.name)) {
                                        airports.add(rp);
                                        searchedAirports.add(rp.name);
                                        Logger.debug(String.format("Found non ICAO airport '%s'", rp.name));
                                    }
                                }
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
        }
        return airports;
    }

    public static boolean prepareItemsForNOTAMsAroundCurrentPosition(Context context, Location lastLocation, long searchRadius) {
        // Returns false only when no position is known. Matches are merged into airfieldsForNOTAMs
        // without duplicates and without clearing it.
        if (lastLocation != null) {
            Logger.warn(String.format("Search all airports in a radius von %d meter from current position (%f - %f)", searchRadius, lastLocation.getLatitude(), lastLocation.getLongitude()));

            ArrayList<RoutePoint> airportsToDownload = getAirportsNearPosition(context, lastLocation, searchRadius, true);

            Logger.debug(String.format("Found %d airports in a radius of %d from current position", airportsToDownload.size(), searchRadius));
            for (int i = 0; i < airportsToDownload.size(); i++) {
                RoutePoint rp = airportsToDownload.get(i);
                if (rp.type == RoutePoint.PointType.AIRPORT && rp.icao != null && rp.icao.length() != 0) {
                    if (!airfieldsForNOTAMs.contains(rp.icao)) {
                        Logger.debug(String.format("Adding airfield '%s' to the list", rp.icao));
                        airfieldsForNOTAMs.add(rp.icao);
                    }
                }
            }
            return true;
        } else {
            Logger.notice("No know last location");
            return false;
        }
    }

    public static boolean prepareItemsForNOTAMsForAllRoutes(Context context) {
        Logger.warn("Search all airports on all saved routes");
        // Starts a new airfield list; prepareItemsForNOTAMsAroundCurrentPosition only appends to
        // it, so this has to run first.
        airfieldsForNOTAMs = new ArrayList<>();

        File dir = new File(routeDir);
        int routesProcessed = 0;
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                // collect the airports of all saved routes
                for (int j = 0; j < files.length; j++) {
                    for (int i = 0; i < RoutePlanningActivity.allowedExtensions.length; i++) {
                        if (files[j].getName().endsWith("." + RoutePlanningActivity.allowedExtensions[i])) {
                            try {
                                Logger.debug("Found " + files[j].getName());
                                ArrayList<RoutePoint> allPointsOnRoute = RoutePlanningActivity.loadSavedRoute(context, files[j].getName());
                                Logger.debug("Searching airports on the route");
                                // 10 * 1852 m is 10 NM between search boxes. Only airports with an
                                // ICAO code are kept, and waypoints are skipped.
                                ArrayList<RoutePoint> airportsOnRoute = MainActivity.getAirportsOnRoute(context, allPointsOnRoute, 10 * 1852, true, false);
                                Logger.debug(String.format("Found %d airports on route '%s'", airportsOnRoute.size(), files[j].getName()));
                                for (int k = 0; k < airportsOnRoute.size(); k++) {
                                    RoutePoint rp = airportsOnRoute.get(k);
                                    if (rp.type == RoutePoint.PointType.AIRPORT && rp.icao != null && rp.icao.length() != 0) {
                                        if (!airfieldsForNOTAMs.contains(rp.icao)) {
                                            Logger.debug(String.format("Adding airfield '%s' to the list", rp.icao));
                                            airfieldsForNOTAMs.add(rp.icao);
                                        }
                                    }
                                }
                                Logger.debug("Route added");
                                routesProcessed++;
                            } catch (Exception e) {
                                Logger.notice(String.format("Unable to get all airports of route '%s'",files[j].getName()));
                                Logger.notice(e);
                            }
                        }
                    }

                }
            }
        }
        Logger.warn(String.format("Found %d airports in %d routes", airfieldsForNOTAMs.size(), routesProcessed));
        return true;
    }

    public static boolean retrieveNOTAMsForAllRoutes(final Context context) {
        final boolean[] ret = {true};
        try {
            // The work runs on its own thread, but join makes the call synchronous: the caller
            // blocks until every batch is stored or an exception ends the run. ret is a
            // one-element array so the inner class can report failure.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    AirspacesDBHelper airspace = new AirspacesDBHelper(context);
                    ArrayList<String> currentBatch = new ArrayList<>();
                    Logger.warn("Retrieving NOTAMs");
                    try {
                        NOTAMReader reader = new NOTAMReader();

                        // The token is fetched once, before any batch request is made.
                        reader.getARToken(context);
                        reader.createRestrictedAreaPerNOTAM(context);

                        SQLiteDatabase writableNOTAM = airspace.getWritableDatabase();

                        currentBatch.clear();
                        // Walks the list from the end and removes each airfield it puts in the
                        // batch, so after a full run airfieldsForNOTAMs is drained. Counting down
                        // keeps the indices still to be visited valid after each remove.
                        for(int i = airfieldsForNOTAMs.size()-1;i >= 0 ;i--) {

                            if (!currentBatch.contains(airfieldsForNOTAMs.get(i))) {
                                currentBatch.add(airfieldsForNOTAMs.get(i));
                                airfieldsForNOTAMs.remove(i);
                            }
                            // Batches hold at most 10 airfields; the last partial batch is sent
                            // when i reaches 0. For 23 distinct airfields the server gets three
                            // requests of 10, 10 and 3. An empty list sends no request at all.
                            if (currentBatch.size() % 10 ==0 || i==0) {
                                Logger.warn(String.format("Retrieving NOTAMs for %d airfield", currentBatch.size()));
                                JSONObject rows = reader.getDataFromAutoRouter(context, currentBatch);

                                JSONArray row = rows.getJSONArray("rows");

                                Logger.warn(String.format("Got %d rows", row.length()));

                                // Each batch is written in its own transaction, so batches already
                                // committed stay in place if a later one fails.
                                writableNOTAM.beginTransaction();
                                for (int j = 0; j < row.length(); j++) {
                                    JSONObject oneNOTAM = row.getJSONObject(j);
                                    Logger.debug("NOTAM for " + oneNOTAM.getJSONArray("itema").getString(0));

                                    ContentValues values = new ContentValues();
                                    values.put("airport", oneNOTAM.getJSONArray("itema").getString(0));
                                    // timestamp is the local time of download in milliseconds, not
                                    // a value from the server.
                                    values.put("timestamp", System.currentTimeMillis());
                                    values.put("startvalidity", String.valueOf(oneNOTAM.getInt("startvalidity")));
                                    values.put("endvalidity", String.valueOf(oneNOTAM.getInt("endvalidity")));
                                    values.put("modified", String.valueOf(oneNOTAM.getInt("modified")));
                                    values.put("lat", String.valueOf(oneNOTAM.getInt("lat")));
                                    values.put("lon", String.valueOf(oneNOTAM.getInt("lon")));
                                    values.put("fir", oneNOTAM.getString("fir").trim());
                                    values.put("code23", oneNOTAM.getString("code23").trim());
                                    values.put("code45", oneNOTAM.getString("code45").trim());
                                    values.put("traffic", oneNOTAM.getString("traffic").trim());
                                    values.put("purpose", oneNOTAM.getString("purpose").trim());
                                    values.put("scope", oneNOTAM.getString("scope").trim());
                                    values.put("lower", oneNOTAM.getString("lower"));
                                    values.put("upper", oneNOTAM.getString("upper"));
                                    values.put("itema", oneNOTAM.getJSONArray("itema").getString(0));
                                    values.put("iteme", oneNOTAM.getString("iteme"));
                                    values.put("nof", oneNOTAM.getString("nof"));
                                    values.put("series", oneNOTAM.getString("series"));
                                    values.put("number", oneNOTAM.getString("number"));
                                    values.put("year", oneNOTAM.getString("year"));
                                    values.put("type", oneNOTAM.getString("type"));
                                    // The referred* columns are only filled when referredseries is
                                    // present and non-empty; otherwise they are left out of the
                                    // insert.
                                    if (!oneNOTAM.isNull("referredseries") && oneNOTAM.getString("referredseries").length() != 0) {
                                        values.put("referredseries", oneNOTAM.getString("referredseries"));
                                        values.put("referrednumber", oneNOTAM.getString("referrednumber"));
                                        values.put("referredyear", oneNOTAM.getString("referredyear"));
                                    }

                                    long nid = writableNOTAM.insert("notams", "id", values);
                                    // A failed insert is only logged; the rest of the batch is
                                    // still committed.
                                    if (nid==-1) {
                                        Logger.notice(String.format("Unable to save NOTAM for %s", values.get("airport")));
                                    }

                                }

                                writableNOTAM.setTransactionSuccessful();
                                writableNOTAM.endTransaction();
                                currentBatch.clear();
                            }
                        }
                        writableNOTAM.close();
                        Logger.warn("All NOTAMs saved");

                    } catch (Exception e) {
                        Logger.crit("Unable to read NOTAMs");
                        Logger.crit(e);
                        ret[0] = false;
                    }


                }
            });
            t.start();
            t.join();
        } catch (Exception e) {
            Logger.notice(e);
            Logger.notice("Unable to get NOTAMs from server");
            ret[0] = false;
        }
        return ret[0];
    }

    /**
     * Same blocking thread-and-join pattern as retrieveNOTAMsForAllRoutes; returns false if the
     * download throws.
     */
    public static boolean retrieveNOTAMsForAllCountries(Context context) {
        final boolean[] ret = {true};
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {


                    Logger.warn("Retrieving NOTAMs for all installed countries");
                    try {
                        NOTAMReader reader = new NOTAMReader();

                        reader.getDataFromFAARalvavo(context);

                        Logger.warn("All NOTAMs saved");

                    } catch (Exception e) {
                        Logger.crit("Unable to read NOTAMs");
                        Logger.crit(e);
                        ret[0] = false;
                    }


                }
            });
            t.start();
            t.join();
        } catch (Exception e) {
            Logger.notice(e);
            Logger.notice("Unable to get NOTAMs from server");
            ret[0] = false;
        }
        return ret[0];
    }





    /**
     * Converts an NMEA ddmm.mmmm or dddmm.mmmm field to decimal degrees. "4807.038" gives 48 +
     * 7.038/60 = 48.1173; "01131.000" gives 11 + 31/60 = 11.5167. The input needs a '.' and no
     * sign is applied, so the result is never negative; the hemisphere must be applied by the
     * caller.
     */
    private double decodeNMEAGPSCoordinate(String s) {
        String[] parts = s.split("\\.");
        double whole, fraction;
        // Four digits before the point mean two degree digits (latitude); any other length is
        // taken as three (longitude).
        if (parts[0].length() == 4) {
            // latitude
            whole = Double.parseDouble(parts[0].substring(0, 2));
            fraction = Double.parseDouble(parts[0].substring(2));
        } else {
            // longitude
            whole = Double.parseDouble(parts[0].substring(0, 3));
            fraction = Double.parseDouble(parts[0].substring(3));
        }
        // Dividing by 10^length keeps leading zeros: "038" becomes 0.038, not 0.38.
        double decDivisor = Math.pow(10, parts[1].length());
        double decPart = Double.parseDouble(parts[1]) / decDivisor;
        fraction += decPart;
        fraction = fraction / 60;
        whole = whole + fraction;
        return whole;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}


    /**
     * Rotation overlay that ignores all touches while the screen is locked. It snaps back to the
     * earlier orientation when a two-finger gesture turns the map by less than 10°.
     */
    class RotationGestureDetect extends RotationGestureOverlay {
        private float lastAngle = 0;

        public RotationGestureDetect(Context ctx, MapView osmMap) {
            super(ctx, osmMap);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            if (!screenLocked) {
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    // The orientation is saved when the second finger goes down, so the snap-back
                    // compares against the angle at the start of the gesture.
                    lastAngle = mapView.getMapOrientation();
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    // restore the previous orientation when the rotation was less than 10°
                    if (Math.abs(mapView.getMapOrientation() - lastAngle) < 10) {
                        mapView.setMapOrientation(lastAngle);
                    }
                }
                return super.onTouchEvent(event, mapView);
            } else {
                // Returning false without calling super means no rotation starts while locked.
                return false;
            }
        }

        @Override
        public void onRotate(float degrees) {
            super.onRotate(degrees);
            // Rotation changes screen positions, so the north-up button and every overlay that
            // draws at screen positions are updated on each step.
            hasRotated = true;
            northUpButton.animate().rotation(offlineMapView.getMapUtils().getMap().getMapOrientation());
            // redraw users
            displayStratuxObjects();
            Weather.updateWeatherSymbols(appContext, offlineMapView.getMapUtils().getMap());
            displayCurrentPositionMarker();
        }
    }

}
