package de.ralvavo.simplevfr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.StratuxObject;
import de.ralvavo.simplevfr.util.StratuxObjectInfo;
import de.ralvavo.simplevfr.util.Weather;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

/**
 * Main activity of the app: draws the route, the collision warning, the Stratux traffic
 * objects and the map elements.
 */
public class MainActivity extends AppCompatActivity
        implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener,
        LocationListener, GpsStatus.Listener, ConnectionHandler,
        NetworkStateReceiver.NetworkStateReceiverListener, SensorEventListener {

    public MyOfflineMapView offlineMapView;

    private float scaleNM = 0; // Scale of the map
    private float scaleM = 0; // Scale of the map in meters
    public static float dp; // Factor to calculate pixel from dp

    private int scaleWidth; // Relative scale width
    private long lastZoomTimestamp = 0; // Timestamp of most recent zoom
    private long intervalZoomTimestamp; // Interval of zoom change to check
    private boolean forceDisplayElements = true; // If true, all map elements will be drawn, ignoring
    // the zoom timespan

    public static double currentZoomLevel; // The current zoom level

    public static int mapToDisplay = 0; // Airport map to display: 1 circuits, 2 airport map,
    // 0 not chosen yet

    public Location currentLocation = new Location(""); // Stores the current gps-position

    // USER VARIABLES
    public static ArrayList<RoutePoint> currentRoute; // Route as vector of RoutePoints

    // Settings
    public SharedPreferences sharedPreferences;

    private PopupWindow collisionPopup = null; // Warning popup
    private boolean stratuxHasGPSFix = false; // Stratux GPS is valid
    private long lastDisplayStratuxObjects = 0; // Timestamp when last Stratux objects was displayed
    private HashMap<String, StratuxObject> stratuxObjects; // Stratux objects

    private boolean collisionDanger = false; // If there is a collision danger in the close area

    private void displayRoute() {
        List<Overlay> listOfOverlays = offlineMapView.getMapUtils().getMap().getOverlays();
        // Walks backwards so removing by index does not skip the next overlay.
        for (int i = listOfOverlays.size() - 1; i >= 0; i--) {
            if (listOfOverlays.get(i) instanceof Polyline) {
                Polyline tempPLine = (Polyline) listOfOverlays.get(i);
                if (tempPLine.getId() != null) {
                    if (tempPLine.getId().equals(("CURRENTROUTE"))) {
                        offlineMapView.getMapUtils().getMap().getOverlays().remove(i);
                    }
                }
            }
        }
        // With fewer than two points the old route is still removed, and nothing new is drawn.
        if (currentRoute.size() > 1) {

            Polyline polyOuter = new Polyline();
            polyOuter
                    .getOutlinePaint()
                    .setStrokeWidth(getResources().getDimension(R.dimen.routeWidthOuter));
            polyOuter.getOutlinePaint().setColor(getResources().getColor(R.color.routeColorOuter));
            // Both lines share this id, so the removal loop above deletes both on the next call.
            polyOuter.setId("CURRENTROUTE");
            polyOuter.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);

            Polyline polyInner = new Polyline();
            polyInner
                    .getOutlinePaint()
                    .setStrokeWidth(getResources().getDimension(R.dimen.routeWidthInner));
            polyInner.getOutlinePaint().setColor(getResources().getColor(R.color.routeColorInner));
            polyInner.setId("CURRENTROUTE");
            polyInner.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);

            List<GeoPoint> geoPoints = new ArrayList<>();

            for (int i = 0; i < currentRoute.size(); i++) {
                geoPoints.add(new GeoPoint(currentRoute.get(i).latitude, currentRoute.get(i).longitude));
            }

            polyOuter.setPoints(geoPoints);
            polyInner.setPoints(geoPoints);

            // The wide outer line is added first so the narrower inner line is drawn on top of it.
            offlineMapView.getMapUtils().getMap().getOverlays().add(polyOuter);
            offlineMapView.getMapUtils().getMap().getOverlays().add(polyInner);
        }
        offlineMapView.getMapUtils().getMap().invalidate();
    }

    /**
     * The popup and the tone are created once per danger episode; while the popup exists, no new
     * tone is played. Both a collision danger and a Stratux GPS fix are required, and losing
     * either hides it.
     */
    private void displayCollisionWarning() {
        Rect rect = new Rect();
        if (collisionDanger && stratuxHasGPSFix) {
            if (collisionPopup == null) {
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // Inflate the collision warning layout
                LayoutInflater layoutInflater =
                        (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = layoutInflater.inflate(R.layout.collision_warning, null);
                collisionPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The integer division happens first: a visible width of 1000 px gives 333 * 2 =
                // 666 px.
                collisionPopup.setWidth(rect.width() / 3 * 2);
                // 45 dp tall, so with dp 2.0 this is 90 px. The popup is placed 150 dp below the
                // top.
                collisionPopup.setHeight((int) (dp * 45.0F));
                // Shows the layout
                collisionPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (150 * dp));
                if (hasSoundDevice()) {
                    Logger.debug("Sending audio notice");
                    try {
                        // Alarm stream at volume 100, the top of ToneGenerator's 0 to 100 range.
                        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        tone.startTone(ToneGenerator.TONE_DTMF_7);
                        // The sleeps block the calling thread for about 250 ms in all. The 50 ms
                        // pause separates the two tones.
                        TimeUnit.MILLISECONDS.sleep(100L);
                        tone.stopTone();
                        TimeUnit.MILLISECONDS.sleep(50L);
                        tone.startTone(ToneGenerator.TONE_DTMF_9);
                        TimeUnit.MILLISECONDS.sleep(100L);
                        tone.stopTone();
                    } catch (InterruptedException e) {
                        Logger.crit(e);
                    }
                } else {
                    Logger.debug("No audio device. Just visual notice");
                }
            }
        } else {
            if (collisionPopup != null) {
                if (collisionPopup.isShowing()) {
                    collisionPopup.dismiss();
                }
                // Cleared so the next danger builds a new popup and sounds the tone again.
                collisionPopup = null;
            }
        }
    }

    /**
     * Before API 23 getDevices does not exist, so a speaker is assumed. From API 23 on, both the
     * audio output feature and a built-in speaker are required. A device list without a built-in
     * speaker gives false.
     */
    private boolean hasSoundDevice() {
        Context ctx = getApplicationContext();
        PackageManager packageManager = ctx.getPackageManager();
        AudioManager audioManager =
                (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return true;
                }
            }
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * Draws traffic at most once per second. A map with zero width is not laid out yet and is
     * skipped without touching the timestamp.
     */
    private void displayStratuxObjects() {
        if (offlineMapView.getMapUtils().getMap().getWidth() == 0)
            return;
        boolean displayTypeIcons = sharedPreferences.getBoolean("stratuxUseTypeIcons", true);

        if (System.currentTimeMillis() < lastDisplayStratuxObjects + 1000) {
            // Only update every second
            return;
        }
        // Set before drawing, so a pass that fails also waits a full second before the next try.
        lastDisplayStratuxObjects = System.currentTimeMillis();

        try {
            MapView map = offlineMapView.getMapUtils().getMap();
            List<Overlay> mapOverlays = map.getOverlays();
            // Delete non-existing
            for (int i = mapOverlays.size() - 1; i >= 0; i--) {
                if (mapOverlays.get(i) instanceof StratuxObjectInfo) {
                    StratuxObjectInfo marker = (StratuxObjectInfo) mapOverlays.get(i);
                    if (marker.getId() != null) {
                        if (marker.getId().startsWith("STROBJINFO_")) {
                            map.getOverlays().remove(i);
                        }
                    }
                } else if (mapOverlays.get(i) instanceof Marker) {
                    Marker marker = (Marker) mapOverlays.get(i);
                    if (marker.getId() != null) {
                        if (marker.getId().startsWith("STROBJ_")) {
                            map.getOverlays().remove(i);
                        }
                    }
                } else if (mapOverlays.get(i) instanceof Polygon) {
                    Polygon poly = (Polygon) mapOverlays.get(i);
                    if (poly.getId() != null) {
                        if (poly.getId().startsWith("STROBJ_") &&
                                !stratuxObjects.containsKey(poly.getId().substring(7))) {
                            Logger.debug(String.format("Deleting stratux object '%s'",
                                    poly.getId().substring(7)));
                            map.getOverlays().remove(i);
                        }
                    }
                }
            }
            for (Iterator<Map.Entry<String, StratuxObject>> it = stratuxObjects.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, StratuxObject> entry = it.next();
                String id = entry.getKey();
                StratuxObject object = entry.getValue();
                // A radius of 0 marks an object with a known position, drawn as a marker. Any
                // other radius means only the distance is known, so it is drawn as a circle of
                // that radius in meters around our own position.
                if (object.radius == 0) {
                    Logger.debug(String.format("New stratux object '%s'", id));
                    Marker marker = new Marker(map);
                    marker.setPosition(new GeoPoint(object.location.getLatitude(),
                            object.location.getLongitude()));
                    marker.setAnchor(0.5f, 0.5f);
                    marker.setInfoWindow(null);
                    marker.setId("STROBJ_" + id);
                    map.getOverlayManager().add(marker);
                    // The generic icon is kept when type icons are off or the type code is not
                    // listed. Skydiver and balloon icons are not rotated.
                    int iconID = R.drawable.stratuxobject;
                    boolean rotateIcon = true;
                    if (displayTypeIcons) {
                        switch (object.aircraftType) {
                            case "1":
                                iconID = R.drawable.stratux_glider;
                                rotateIcon = true;
                                break;
                            case "4":
                            case "5":
                            case "6":
                            case "7":
                                iconID = R.drawable.stratux_skydiver;
                                rotateIcon = false;
                                break;
                            case "3":
                                iconID = R.drawable.stratux_helicopter;
                                rotateIcon = true;
                                break;
                            case "2":
                                iconID = R.drawable.stratux_plane;
                                rotateIcon = true;
                                break;
                            case "8":
                            case "9":
                                iconID = R.drawable.stratux_bigplane;
                                rotateIcon = true;
                                break;
                            case "B":
                            case "C":
                                iconID = R.drawable.stratux_balloon;
                                rotateIcon = false;
                                break;
                            default: // Unknown or unspecified
                                rotateIcon = true;
                                break;
                        }
                    }
                    // The theme chosen by alarmLevel colors the drawable. Levels outside 1 to 3
                    // keep the normal style.
                    Context wrapper = new ContextThemeWrapper(this, R.style.StratuxObjectStyleNormal);
                    switch (object.alarmLevel) {
                        case 1:
                            wrapper = new ContextThemeWrapper(this, R.style.StratuxObjectStyleAlarm1);
                            break;
                        case 2:
                            wrapper = new ContextThemeWrapper(this, R.style.StratuxObjectStyleAlarm2);
                            break;
                        case 3:
                            wrapper = new ContextThemeWrapper(this, R.style.StratuxObjectStyleAlarm3);
                            break;
                        default: // Normal or unknown
                            break;
                    }
                    Drawable markerSymbol = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(),
                            iconID, wrapper.getTheme()));
                    if (displayTypeIcons) {
                        marker.setIcon(Airports.getIconToScale(this, markerSymbol, scaleNM, 35f));
                    } else {
                        marker.setIcon(Airports.getIconToScale(this, markerSymbol, scaleNM));
                    }
                    marker.setPosition(new GeoPoint(object.location.getLatitude(),
                            object.location.getLongitude()));
                    if (rotateIcon) {
                        // Turns the icon by the track relative to the map orientation. For
                        // example, bearing 90 on a map with orientation 0 gives 270.
                        marker.setRotation(360 - object.location.getBearing() - map.getMapOrientation());
                    }
                    StratuxObjectInfo objectInfo = new StratuxObjectInfo(this, map, object, marker.getPosition(),
                            sharedPreferences.getBoolean("settingsUnitsSpeed", true), sharedPreferences.getBoolean("settingsUnitsElevation", true),
                            sharedPreferences.getString("collisionWarning", "NONE"));
                    objectInfo.setId("STROBJINFO_" + id);
                    map.getOverlayManager().add(objectInfo);
                    marker.setVisible(true);
                } else {
                    Polygon poly = null;
                    // Reuses the circle kept by the cleanup above, so each object has one polygon.
                    // A new one is only added when none carries this id.
                    for (int i = mapOverlays.size() - 1; i >= 0; i--) {
                        if (mapOverlays.get(i) instanceof Polygon) {
                            Polygon tempPoly = (Polygon) mapOverlays.get(i);
                            if (tempPoly.getId() != null) {
                                if (tempPoly.getId().equals(("STROBJ_" + id))) {
                                    Logger.debug(String.format("Stratux object already shown '%s'", id));
                                    poly = tempPoly;
                                }
                            }
                        }
                    }
                    // Uses the same alarm levels as the marker theme. Other values keep the normal
                    // color.
                    int fillColor = getResources().getColor(R.color.stratuxObjectNormal);
                    switch (object.alarmLevel) {
                        case 1:
                            fillColor = getResources().getColor(R.color.stratuxObjectAlarm1);
                            break;
                        case 2:
                            fillColor = getResources().getColor(R.color.stratuxObjectAlarm2);
                            break;
                        case 3:
                            fillColor = getResources().getColor(R.color.stratuxObjectAlarm3);
                            break;
                        default: // Normal or unknown
                            break;
                    }
                    if (poly == null) {
                        Logger.debug(String.format("New stratux object '%s' (unknown position)", id));
                        poly = new Polygon(map);
                        poly.getOutlinePaint().setStrokeWidth(2 * dp);
                        poly.setId("STROBJ_" + id);
                        map.getOverlayManager().add(poly);
                    }
                    poly.getFillPaint().setColor(fillColor);
                    // Must follow setColor, because setting the color also replaces the alpha. 50
                    // of 255 keeps the map beneath visible.
                    poly.getFillPaint().setAlpha(50);
                    // Re-centered on our current location on every pass, so the circle follows our
                    // own movement.
                    poly.setPoints(Polygon.pointsAsCircle(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()), object.radius));
                    GeoPoint topCircle = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                    // The label sits on the northern edge of the circle, at bearing 0 and the
                    // radius distance.
                    StratuxObjectInfo objectInfo = new StratuxObjectInfo(this, map, object, topCircle.destinationPoint(object.radius, 0),
                            sharedPreferences.getBoolean("settingsUnitsSpeed", true), sharedPreferences.getBoolean("settingsUnitsElevation", true),
                            sharedPreferences.getString("collisionWarning", "NONE"));
                    objectInfo.setId("STROBJINFO_" + id);
                    map.getOverlayManager().add(objectInfo);
                }
            }
            displayCurrentPositionMarker();
            map.invalidate();
        } catch (Exception e) {
            Logger.crit(e);
        }
    }

    /**
     * Redraws all map layers, throttled by zoom timing unless forceDisplayElements is set. With an
     * interval of 500 ms, a call after a long pause only restarts the window and draws nothing.
     * During steady zooming a redraw happens at most about once per interval.
     */
    private void displayElements() {
        currentZoomLevel = offlineMapView.getMapUtils().getMap().getZoomLevelDouble();

        // Reset lastZoomTimestamp if the last zoom is long ago
        if (System.currentTimeMillis() - lastZoomTimestamp
                > intervalZoomTimestamp * 2) {
            // Restarting here makes now minus lastZoomTimestamp zero, so the check below fails for
            // this call unless drawing is forced.
            lastZoomTimestamp = System.currentTimeMillis();
        }

        if ((System.currentTimeMillis() - lastZoomTimestamp > intervalZoomTimestamp)
                || forceDisplayElements) {
            try {
                // 0. Compute map scale
                displayScale();

                Logger.debug("ScaleNM: " + this.scaleNM);
                // 1. Airports
                Airports.drawAirports(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // 2. Circuits, gathering data from preferences and zoom level
                // 2.1 Set map to display
                boolean displayCircuits = true;
                boolean displayAirportMap = true;
                // Thresholds are in nautical miles of map scale: circuits are hidden above 5 and
                // airport maps above 3.
                if (this.scaleNM > 5) {
                    Logger.notice("Zoomed out the limit. Deleting ALL circuits");
                    displayCircuits = false;
                }
                if (!sharedPreferences.getBoolean("settingsAirportsCircuits", true)) {
                    Logger.notice("Choosing to not display circuits. Deleting ALL circuits");
                    displayCircuits = false;
                }

                if (!sharedPreferences.getBoolean("settingsAirportsMaps", true)) {
                    Logger.notice("Choosing to not display airport maps. Deleting ALL maps");
                    displayAirportMap = false;
                } else {
                    // getSpeed is in meters per second, so 14 is about 27 knots. Above that,
                    // airport maps are hidden.
                    if (this.scaleNM > 3 || currentLocation.getSpeed() > 14) {
                        Logger.notice("Zoomed out the limit. Deleting ALL airport maps");
                        displayAirportMap = false;
                    }
                }

                // For the values 0, 1 and 2, mapToDisplay alone decides which one of the two is
                // drawn, never both. A value of 0 starts with circuits and is stored as 1.
                if (displayAirportMap || displayCircuits) {
                    switch (mapToDisplay) {
                        case 0:
                            // No map chosen yet: start with the circuits
                            displayCircuits = true;
                            displayAirportMap = false;
                            mapToDisplay = 1;
                            break;
                        case 1:
                            displayCircuits = true;
                            displayAirportMap = false;
                            break;
                        case 2:
                            displayCircuits = false;
                            displayAirportMap = true;
                            break;
                        default:
                            break;
                    }
                }

                // 2.2 Display or delete circuits
                Airports.drawCircuitsJPG(this, displayCircuits, offlineMapView.getMapUtils().getMap(),
                        this.scaleM, scaleWidth);
                Airports.drawCircuits(this, displayCircuits, offlineMapView.getMapUtils().getMap());

                // 3. Airport maps
                Airports.drawAirportMap(this, displayAirportMap, offlineMapView.getMapUtils().getMap());
                // The switch button only appears with airport maps enabled in settings. Otherwise
                // the choice falls back to 0, so circuits come first next time.
                if (sharedPreferences.getBoolean("settingsAirportsMaps", true)
                        && (displayAirportMap || displayCircuits)) {
                    enableSwitchMapButton();
                } else {
                    mapToDisplay = 0; // reset the map choice
                    disableSwitchMapButton();
                }

                // 4. NAVAIDs and IFR-Reporting points
                Airspaces.drawNavaids(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);
                Airspaces.drawIFRReportingPoints(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);
                Airspaces.drawBoundariesIFRReportingPoints(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // 5. ReportingPoints
                Airports.drawCompulsoryReportingPoints(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // 6. Waypoints
                Airspaces.drawWaypoints(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // 7. Airspaces (if shown in settings)
                Airspaces.drawVisibleAirspaces(this, offlineMapView.getMapUtils().getMap());

                // 8. Update airspaces
                Airspaces.updateAirspaces(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // updateLastZoomTimestamp
                lastZoomTimestamp = System.currentTimeMillis();

                // 9. NOTAM polygons
                Airspaces.updateNOTAMAreas(this, offlineMapView.getMapUtils().getMap());

                // 10. Weather
                Weather.updateWeatherSymbols(this, offlineMapView.getMapUtils().getMap());

                // 11. Route and current position
                displayRoute();
                displayRouteInfo();
                displayCurrentPositionMarker();

                // Cleared only when every step succeeded. An exception leaves it true, so the next
                // call redraws regardless of zoom timing.
                forceDisplayElements = false;

            } catch (Exception e) {
                Logger.crit(e);
            }
        }
    }
}
