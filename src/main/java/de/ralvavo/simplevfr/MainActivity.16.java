package de.ralvavo.simplevfr;
import android.content.Context;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.draw.AirspacePolygon;
import de.ralvavo.simplevfr.draw.PolygonCheck;
import de.ralvavo.simplevfr.draw.WeatherMarker;
import de.ralvavo.simplevfr.util.AirspaceInfoDialog;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.LocationForecast;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.RoutePoint;
import java.util.ArrayList;
import java.util.List;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;

public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener,
        LocationListener, GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {
    public static Context appContext;
    public static ArrayList<RoutePoint> currentRoute;

    public MyOfflineMapView offlineMapView; // Map functions in external library

    private float scaleNM=0;
    private boolean forceDisplayElements =true;
    private PopupWindow menuPopup=null,routeSettingsPopup=null;

    /**
     * A tap while the menu popup is open only closes the popup and returns. An open route settings
     * popup is closed, and the tap is then handled as usual.
     */
    private void displayPointInfo(MotionEvent event) {
        // *** Show info about the airspaces and the nearest point at the tapped position
        if (menuPopup!=null) {
            menuPopup.dismiss();
            menuPopup=null;
            return;
        } else if (routeSettingsPopup!=null) {
            routeSettingsPopup.dismiss();
            routeSettingsPopup=null;
        }

        ArrayList<String> selectedStations=new ArrayList<>();
        MapView map = offlineMapView.getMapUtils().getMap();
        int x=(int)event.getX();
        int y=(int)event.getY();
        // Converts the tapped screen pixel into the geographic point that all the distance and
        // containment tests below use.
        IGeoPoint point= map.getProjection().fromPixels(x,y);

        Logger.debug(String.format("Tap: %f %f",point.getLatitude(),point.getLongitude()));

        // Search radius for markers, compared with osmdroid distances in metres: 5000 by default,
        // 3000 when scaleNM is below 10.
        int radius=5000;
        if (scaleNM<10) radius=3000;
        else if (scaleNM<5) radius=1000;

        Marker m=null;
        List<Overlay> list=map.getOverlays();

        for (int index=0;index<list.size();index++) {
            if (list.get(index) instanceof Polygon) {
                Polygon pol=(Polygon) list.get(index);
                if (PolygonCheck.contains(pol.getActualPoints(), point)) {
                    // Several overlays can share an id, so each id is listed only once.
                    if (!selectedStations.contains(pol.getId())) {
                        selectedStations.add(pol.getId());
                    }
                }
            } else if (list.get(index) instanceof AirspacePolygon) {
                AirspacePolygon pol=(AirspacePolygon) list.get(index);
                if (PolygonCheck.contains(pol.getActualPoints(), point)) {
                    if (!selectedStations.contains(pol.getId())) {
                        selectedStations.add(pol.getId());
                    }
                }
            } else if (list.get(index) instanceof Marker && !(list.get(index) instanceof WeatherMarker)) {
                // Keep only the nearest marker within the radius
                if (list.get(index).getBounds().getCenterWithDateLine().distanceToAsDouble(point)<radius && (m==null || list.get(index).getBounds().getCenterWithDateLine().distanceToAsDouble(point)<m.getBounds().getCenterWithDateLine().distanceToAsDouble(point))) {
                    if (((Marker)list.get(index)).getId().contains("_") && !selectedStations.contains(((Marker)list.get(index)).getId())) {
                        m=(Marker)list.get(index);
                    }
                }
            }
        }

        // The nearest marker goes after all polygon ids.
        if (m!=null) selectedStations.add(m.getId());

        // The dialog opens only if the tap hit at least one polygon or marker.
        if (selectedStations.size()!=0) {
            AirspaceInfoDialog dialog = new AirspaceInfoDialog(this,selectedStations,offlineMapView.getMapUtils().getMap(),point);
            dialog.show();
        }
    }

    public void callbackForAirspaceDialog(boolean success) {
        // *** Redraw the map elements if the dialog reports a change
        if (success) {
            forceDisplayElements =true;
            displayElements();
        }
    }

    /**
     * Same search with both filters off.
     */
    public static ArrayList<RoutePoint> getAirportsOnRoute(long radius) {
        // *** Search for airports in a given radius around route
        return getAirportsOnRoute(radius, false, false);
    }

    /**
     * Same search with onlyNamed off.
     */
    public static ArrayList<RoutePoint> getAirportsOnRoute(long radius, boolean mandatoryReportingPointsOnly) {
        // *** Search for airports in a given radius around route
        return getAirportsOnRoute(radius, mandatoryReportingPointsOnly, false);
    }

    public static ArrayList<RoutePoint> getAirportsNearCoordinates(Location location, long radius, boolean mandatoryReportingPointsOnly) {
        // *** Search for airports around position
        ArrayList<String> alreadyExisting=new ArrayList<>();
        ArrayList<RoutePoint> airportsOnRoute=new ArrayList<>();

        // Determine search bounding box
        Location topLeft=LocationForecast.toDestination(location,(int)radius,135);
        Location bottomRight=LocationForecast.toDestination(location,(int)radius,315);
        double topLat,bottomLat,topLng,bottomLng;

        // Despite the names, topLat and topLng always hold the smaller value and bottomLat and
        // bottomLng the larger, as the >= / <= bounds of the query need.
        if (topLeft.getLatitude()>bottomRight.getLatitude()) {
            topLat=bottomRight.getLatitude();
            bottomLat=topLeft.getLatitude();
        } else {
            topLat=topLeft.getLatitude();
            bottomLat=bottomRight.getLatitude();
        }
        if (topLeft.getLongitude()>bottomRight.getLongitude()) {
            topLng=bottomRight.getLongitude();
            bottomLng=topLeft.getLongitude();
        } else {
            topLng=topLeft.getLongitude();
            bottomLng=bottomRight.getLongitude();
        }

        Logger.debug(String.format("Part-searching airports between %f,%f and %f,%f",topLat,topLng,bottomLat,bottomLng));

        // UNION adds airports whose compulsory reporting point lies inside the box even when the
        // airport itself is outside it, and it drops identical rows returned by both halves.
        String query="SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? UNION " +
                "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                "WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";

        if (mandatoryReportingPointsOnly) {
            query="SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? " +
                    "AND icao IS NOT NULL AND icao != '' UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
        }

        // Eight arguments: the same box twice, in the order minimum latitude, maximum latitude,
        // minimum longitude, maximum longitude, matching the placeholders of each half of the
        // query.
        Cursor dbAirports = DatabasePool.getInstance().getDbAirspaces(appContext).rawQuery(query,
                new String[] {String.valueOf(topLat), String.valueOf(bottomLat), String.valueOf(topLng), String.valueOf(bottomLng), String.valueOf(topLat), String.valueOf(bottomLat), String.valueOf(topLng), String.valueOf(bottomLng)});
        if (dbAirports.moveToFirst()) {
            do {
                RoutePoint rp=new RoutePoint();
                rp.dbTable="airports";
                rp.type= RoutePoint.PointType.AIRPORT;
                rp.dbID=dbAirports.getInt(0);
                rp.icao=dbAirports.getString(1);
                rp.name=dbAirports.getString(2);
                rp.pointType=dbAirports.getString(3);
                rp.latitude=dbAirports.getDouble(4);
                rp.longitude=dbAirports.getDouble(5);

                // The query already asks for a non-empty ICAO code, but rows from the
                // reporting-point half of the UNION are not filtered that way, so the length check
                // here drops them.
                if (mandatoryReportingPointsOnly) {
                    if (rp.icao.length()!=0) {
                        // ICAO codes and names share one de-duplication list, so each airport is
                        // added once even if both halves of the query return it.
                        if (!alreadyExisting.contains(rp.icao)) {
                            Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                            airportsOnRoute.add(rp);
                            alreadyExisting.add(rp.icao);
                        }
                    }
                } else {
                    if (rp.icao.length()!=0) {
                        if (!alreadyExisting.contains(rp.icao)) {
                            Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                            airportsOnRoute.add(rp);
                            alreadyExisting.add(rp.icao);
                        }
                    } else if (!alreadyExisting.contains(rp.name)) {
                        airportsOnRoute.add(rp);
                        alreadyExisting.add(rp.name);
                        Logger.debug(String.format("Found non ICAO airport '%s'", rp.name));
                    }
                }
            } while (dbAirports.moveToNext());
        }
        // An empty result still closes the cursor and returns an empty list.
        dbAirports.close();
        return airportsOnRoute;
    }

    /**
     * Uses the static appContext and currentRoute, so both must be set before any of these
     * overloads is called.
     */
    public static ArrayList<RoutePoint> getAirportsOnRoute(long radiusNM, boolean mandatoryReportingPointsOnly, boolean onlyNamed) {
        // *** Search for airports in a given radius around route
        return getAirportsOnRoute(appContext,currentRoute,radiusNM,mandatoryReportingPointsOnly,onlyNamed);
    }

    /**
     * The appContext parameter shadows the static field and is the one used for the database
     * lookup.
     */
    public static ArrayList<RoutePoint> getAirportsNearPosition(Context appContext, Location current, long radius, boolean onlyPublic) {
        // *** Search for airports around position
        ArrayList<String> alreadyExisting=new ArrayList<>();
        ArrayList<RoutePoint> airports=new ArrayList<>();

        // Determine search bounding box
        Location topLeft=LocationForecast.toDestination(current,radius,315);
        Location bottomRight=LocationForecast.toDestination(current,radius,135);

        double topLat=topLeft.getLatitude();
        double bottomLat=bottomRight.getLatitude();
        double topLng=topLeft.getLongitude();
        double bottomLng=bottomRight.getLongitude();

        if (topLeft.getLatitude()>bottomRight.getLatitude()) {
            topLat=bottomRight.getLatitude();
            bottomLat=topLeft.getLatitude();
        }
        if (topLeft.getLongitude()>bottomRight.getLongitude()) {
            topLng=bottomRight.getLongitude();
            bottomLng=topLeft.getLongitude();
        }

        Logger.debug(String.format("Searching airports between %f,%f and %f,%f",topLat,topLng,bottomLat,bottomLng));

        String query;
        if (onlyPublic) {
            // Logs the same query with the values filled in, for debugging only. The query
            // actually run uses bound parameters.
            Logger.debug(String.format("SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= %f AND latitude <= %f AND longitude >= %f AND longitude <= %f  AND icao IS NOT NULL AND icao != '' UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= %f AND compulsory_reporting_points.lat <= %f AND compulsory_reporting_points.lng >= %f AND compulsory_reporting_points.lng <= %f", topLat, bottomLat, topLng, bottomLng,topLat, bottomLat, topLng, bottomLng));
            query="SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? " +
                    "AND icao IS NOT NULL AND icao != '' UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
        } else {
            Logger.debug(String.format("SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= %f AND latitude <= %f AND longitude >= %f AND longitude <= %f UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= %f AND compulsory_reporting_points.lat <= %f AND compulsory_reporting_points.lng >= %f AND compulsory_reporting_points.lng <= %f",topLat, bottomLat, topLng, bottomLng,topLat, bottomLat, topLng, bottomLng));
            query="SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
        }

        Cursor dbAirports = DatabasePool.getInstance().getDbAirspaces(appContext).rawQuery(query,
                new String[] {String.valueOf(topLat), String.valueOf(bottomLat), String.valueOf(topLng), String.valueOf(bottomLng), String.valueOf(topLat), String.valueOf(bottomLat), String.valueOf(topLng), String.valueOf(bottomLng)});

        if (dbAirports.moveToFirst()) {
            do {
                RoutePoint rp=new RoutePoint();
                rp.dbTable="airports";
                rp.type= RoutePoint.PointType.AIRPORT;
                rp.dbID=dbAirports.getInt(0);
                rp.icao=dbAirports.getString(1);
                rp.name=dbAirports.getString(2);
                rp.pointType=dbAirports.getString(3);
                rp.latitude=dbAirports.getDouble(4);
                rp.longitude=dbAirports.getDouble(5);

                // With onlyPublic set, rows without an ICAO code are dropped, including those from
                // the reporting-point half of the UNION.
                if (onlyPublic) {
                    if (rp.icao.length()!=0) {
                        if (!alreadyExisting.contains(rp.icao)) {
                            Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                            airports.add(rp);
                            alreadyExisting.add(rp.icao);
                        }
                    }
                } else {
                    if (rp.icao.length()!=0) {
                        if (!alreadyExisting.contains(rp.icao)) {
                            Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                            airports.add(rp);
                            alreadyExisting.add(rp.icao);
                        }
                    } else if (!alreadyExisting.contains(rp.name)) {
                        airports.add(rp);
                        alreadyExisting.add(rp.name);
                        Logger.debug(String.format("Found non ICAO airport '%s'", rp.name));
                    }
                }
            } while (dbAirports.moveToNext());
        }
        dbAirports.close();
        return airports;
    }
}
