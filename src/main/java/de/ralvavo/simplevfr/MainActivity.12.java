package de.ralvavo.simplevfr;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.view.View;
import android.widget.ImageButton;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.AirspaceInfoDialog;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.OwnMapBounding;
import java.util.ArrayList;
import java.util.List;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

/**
 * Drives two nested automatic zoom modes: a circuit view chosen by area and altitude, and an
 * airport map chosen by low speed near an airport marker. Each mode saves the zoom it replaced.
 */
public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {

    public MyOfflineMapView offlineMapView;
    public static Context appContext;
    /**
     * This file sets 0 for the default view, 1 while a circuit zoom is saved and 2 for an airport
     * map.
     */
    public static int mapToDisplay = 0;
    private ImageButton centerButton;
    public SharedPreferences sharedPreferences;
    private boolean forceDisplayElements = true;
    public Location currentLocation = new Location("");
    private long lastCheckCircuit = 0;
    private long intervalCheckCircuit;
    private long lastCheckAirportMaps = 0;
    private long intervalCheckAirportMaps;
    /**
     * -1 means no zoom is saved. This is also what marks whether a circuit zoom is active.
     */
    private double lastZoomBeforeCircuit = -1;
    private double lastZoomBeforeAirportMap = -1;
    private boolean isInAirportMap = false;
    private boolean nearingAirportPopupClosed = false;
    private int nearingAirport = -1;
    private OwnMapBounding nearingAirportBoundingBox = null;
    private int nearingAirportCircuit = -1;
    private BoundingBox nearingAirportCircuitBoundingBox = null;

    public static ArrayList<OwnMapBounding> ownMapsBoundaries;

    private void scaleToAirportMapsIfNecessary() {

        // The timestamp is stamped before the setting is read, so this check is throttled even
        // while airport maps are switched off.
        if (System.currentTimeMillis() - lastCheckAirportMaps < intervalCheckAirportMaps) return;
        lastCheckAirportMaps = System.currentTimeMillis();

        if (!sharedPreferences.getBoolean("settingsAirportsMaps", true)) return;

        MapView mapView = offlineMapView.getMapUtils().getMap();

        // getSpeed is in metres per second. A fix without speed reports 0, so it is treated as
        // taxiing.
        if (currentLocation.getSpeed() > 14) { // 50km/h

            if (isInAirportMap) {
                isInAirportMap = false;
                Logger.debug("Speed greater than 50 km/h. Zooming out to prior scale");
                // -1 means no zoom was saved. Any saved value of 7 or lower is also replaced by
                // the initial zoom.
                if (lastZoomBeforeAirportMap > 7) {
                    mapView.getController().setZoom(lastZoomBeforeAirportMap);
                } else {
                    setInitialZoom(mapView);
                }
                if (centerButton.getVisibility() != View.VISIBLE) {
                    centerMap(null);
                }
                lastZoomBeforeAirportMap = -1;
                // A circuit zoom is still saved underneath the airport map, so the display falls
                // back to it instead of the default.
                if (lastZoomBeforeCircuit != -1) {
                    mapToDisplay = 1;
                } else {
                    mapToDisplay = 0;
                    disableSwitchMapButton();
                }
            }
        } else {

            Logger.debug("scaleToAirportMapsIfNecessary");

            List<Overlay> overlays = mapView.getOverlays();
            boolean found = false;
            Location markerLocation = new Location("");
            int airportIdFound = -1;

            // The scan runs from the end of the overlay list and stops at the first airport marker
            // within 5 km. That marker wins even if another one is closer.
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i) instanceof Marker) {
                    Marker existingMarker = (Marker) overlays.get(i);
                    if (existingMarker.getId() != null) {
                        if (!existingMarker.getId().startsWith("AD_")) continue;
                        markerLocation.setLatitude(existingMarker.getPosition().getLatitude());
                        markerLocation.setLongitude(existingMarker.getPosition().getLongitude());
                        // Airport marker within 5 km of the current position
                        if (markerLocation.distanceTo(currentLocation) < 5000) {
                            found = true;
                            // The ID after the three-character prefix must be numeric. For
                            // example, "AD_42" gives 42; any other suffix throws
                            // NumberFormatException.
                            airportIdFound = Integer.parseInt(existingMarker.getId().substring(3));
                            break;
                        }
                    }
                }
            }

            // A marker within 5 km whose airport has no maps is handled like leaving the area.
            if (found && Airports.hasAirportMaps(this, airportIdFound)) {
                if (!isInAirportMap) {
                    Logger.debug(String.format("Position in airport (%d) area and taxing. Zooming to airport map", airportIdFound));
                    isInAirportMap = true;
                    // The zoom is saved before switching so that leaving the area can restore it.
                    lastZoomBeforeAirportMap = mapView.getZoomLevelDouble();
                    zoomToAirportMap(airportIdFound);
                    mapToDisplay = 2;
                }
            } else {
                if (isInAirportMap) {
                    isInAirportMap = false;
                    Logger.debug("Leaving airport area. Zooming out to prior scale");
                    if (lastZoomBeforeAirportMap > 7) {
                        mapView.getController().setZoom(lastZoomBeforeAirportMap);
                    } else {
                        setInitialZoom(mapView);
                    }
                    if (centerButton.getVisibility() != View.VISIBLE) {
                        centerMap(null);
                    }
                    lastZoomBeforeAirportMap = -1;
                    if (lastZoomBeforeCircuit != -1) {
                        mapToDisplay = 1;
                    } else {
                        mapToDisplay = 0;
                        disableSwitchMapButton();
                    }
                    Runtime.getRuntime().gc();
                }
            }

        }
    }

    private void scaleToCircuitIfNecessary() {

        if (!sharedPreferences.getBoolean("settingsAirportsCircuits", true)) return;
        // Unlike the airport-map check, the setting is tested before the throttle, and the
        // timestamp is stamped only once the interval has passed.
        if (System.currentTimeMillis() - lastCheckCircuit < intervalCheckCircuit) return;

        // 27 m/s is about 97 km/h. The distance below is only logged, e.g. 5 minutes at 30 m/s
        // gives 60 * 5 * 30 = 9000 m.
        if (currentLocation.hasSpeed() && currentLocation.getSpeed() > 27) {
            // A non-numeric preference value throws NumberFormatException here.
            int minutes = Integer.parseInt(sharedPreferences.getString("settingsPopupDistanceToAirportMinutes", "5"));
            Logger.debug(String.format("Distance to airport must be %d meter (%d minutes)", Math.round(60 * minutes * currentLocation.getSpeed()), minutes));
        }
        lastCheckCircuit = System.currentTimeMillis();
        Logger.debug("scaleToCircuitIfNecessary");

        MapView mapView = offlineMapView.getMapUtils().getMap();

        Logger.debug(String.format("NEARING: %d (%s)", nearingAirport, nearingAirportBoundingBox == null ? "NULL" : nearingAirportBoundingBox.airport));

        // While inside an own-map box, the method always returns before the circuit query below.
        // An own map therefore takes priority over database circuits until the position leaves its
        // box.
        if (nearingAirportBoundingBox == null) {

            Logger.debug("Check own maps");

            // List order decides which own map is used when boxes overlap.
            for (int i = 0; i < ownMapsBoundaries.size(); i++) {

                OwnMapBounding oMB = ownMapsBoundaries.get(i);

                // Circuit altitude plus about 1000 ft
                int touchDownZoneAltitude = oMB.circuitAltitude + 305;

                // Altitude matters only on entry. Leaving is judged below by the bounding box
                // alone, so climbing out inside the box keeps the circuit zoom.
                if (currentLocation.getAltitude() <= touchDownZoneAltitude) {
                    if (oMB.boundingBox.contains(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                        Logger.debug(String.format("Entered field with own map (%s). Zooming to circuit", oMB.airport));
                        nearingAirportBoundingBox = oMB;
                        nearingAirport = oMB.airportID;
                        // The zoom is saved before zooming in so that leaving the box can restore
                        // it.
                        lastZoomBeforeCircuit = mapView.getZoomLevelDouble();
                        zoomToCircuit();
                        return;
                    }
                }
            }

        } else {
            if (!nearingAirportBoundingBox.boundingBox.contains(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                Logger.debug(String.format("Leaving field with own map (%s). Zooming out to prior scale", nearingAirportBoundingBox.airport));
                nearingAirport = -1;
                nearingAirportBoundingBox = null;
                nearingAirportPopupClosed = false;
                // Leaving a field resets the popup flag and forces elements to be redrawn, but
                // mapToDisplay is left unchanged.
                forceDisplayElements = true;
                if (lastZoomBeforeCircuit > 7) {
                    mapView.getController().setZoom(lastZoomBeforeCircuit);
                } else {
                    setInitialZoom(mapView);
                }
                if (centerButton.getVisibility() != View.VISIBLE) {
                    centerMap(null);
                }
                lastZoomBeforeCircuit = -1;
                return;
            }
            return;
        }

        Logger.debug(String.format("NEARING CIRCUIT: %d (%d)", nearingAirport, nearingAirportCircuit));

        if (nearingAirportCircuit == -1) {
            Logger.debug("Checking circuits boundaries");
            // This logged text mirrors the query below and has to be kept in step with it.
            Logger.debug(String.format("SELECT airports.id, airports.icao, circuits.id, circuits.altitude, circuits.altitudeUnit, circuits.bound_north, circuits.bound_west, circuits.bound_south, circuits.bound_east FROM airports JOIN circuits ON (circuits.airport = airports.id) WHERE circuits.bound_north >= %s AND circuits.bound_south <= %s AND circuits.bound_west <= %s AND circuits.bound_east >= %s ORDER BY circuits.altitude DESC", String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()), String.valueOf(currentLocation.getLongitude())));
            // Rows come highest circuit altitude first, and only that first row is tested. A
            // position above that circuit's limit enters no lower circuit that overlaps it.
            Cursor cursorCircuits = DatabasePool.getInstance().getDbAirspaces(appContext).rawQuery("SELECT airports.id, airports.icao, circuits.id, circuits.altitude, circuits.altitudeUnit, circuits.bound_north, circuits.bound_west, circuits.bound_south, circuits.bound_east FROM airports JOIN circuits ON (circuits.airport = airports.id) WHERE circuits.bound_north >= ? AND circuits.bound_south <= ? AND circuits.bound_west <= ? AND circuits.bound_east >= ? ORDER BY circuits.altitude DESC", new String[]{String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()), String.valueOf(currentLocation.getLongitude())});
            if (cursorCircuits.moveToFirst()) {
                int airportIDFound = cursorCircuits.getInt(0);
                int circuitIDFound = cursorCircuits.getInt(2);
                // Circuit altitude plus about 1000 ft
                int touchDownZoneAltitude = AirspaceInfoDialog.convertElevationMeter(cursorCircuits.getInt(3), cursorCircuits.getString(4)) + 305;
                if (currentLocation.getAltitude() <= touchDownZoneAltitude) {
                    Logger.debug(String.format("Entered field with circuit (%s). Zooming to circuit", cursorCircuits.getString(1)));
                    nearingAirportCircuit = circuitIDFound;
                    nearingAirport = airportIDFound;
                    nearingAirportCircuitBoundingBox = new BoundingBox();
                    nearingAirportCircuitBoundingBox.setLatNorth(cursorCircuits.getDouble(5));
                    nearingAirportCircuitBoundingBox.setLonWest(cursorCircuits.getDouble(6));
                    nearingAirportCircuitBoundingBox.setLatSouth(cursorCircuits.getDouble(7));
                    nearingAirportCircuitBoundingBox.setLonEast(cursorCircuits.getDouble(8));
                    lastZoomBeforeCircuit = mapView.getZoomLevelDouble();
                    zoomToCircuit();
                    // The cursor is closed on both the entering path and the fall-through path.
                    cursorCircuits.close();
                    return;
                }
            }
            cursorCircuits.close();
        } else {
            // As with own maps, only the box is rechecked here, not the altitude.
            if (!nearingAirportCircuitBoundingBox.contains(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                Logger.debug("Leaving field with circuit. Zooming out to prior scale");
                nearingAirport = -1;
                nearingAirportCircuitBoundingBox = null;
                nearingAirportCircuit = -1;
                nearingAirportPopupClosed = false;
                forceDisplayElements = true;
                if (lastZoomBeforeCircuit > 7) {
                    mapView.getController().setZoom(lastZoomBeforeCircuit);
                } else {
                    setInitialZoom(mapView);
                }
                if (centerButton.getVisibility() != View.VISIBLE) {
                    centerMap(null);
                }
                lastZoomBeforeCircuit = -1;
                return;
            }
        }

        if (nearingAirportCircuit != -1) {
        }
    }
}
