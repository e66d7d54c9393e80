package de.ralvavo.simplevfr;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.LocationForecast;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.RoutePoint;
import java.util.ArrayList;
import java.util.List;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

/************************************************************************************************************
 ************************************************************************************************************
 ***************************************   SIMPLE VFR MOBILE   **********************************************
 ************************************************************************************************************
 ************************************************************************************************************/
public class MainActivity extends AppCompatActivity
        implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener,
        LocationListener, GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler,
        SensorEventListener {

    // Orientation
    public int currentOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * These are static, so they are shared by every instance. currentRoutePoint indexes the point
     * the route line leads to.
     */
    public static ArrayList<RoutePoint> currentRoute;
    public static int currentRoutePoint;

    public MyOfflineMapView offlineMapView;

    // Current map scale
    private float scaleNM = 0, scaleM = 0;
    private ImageView scaleIndicator;
    private int scaleWidth;
    /**
     * Latitude and longitude are 0 until the first fix arrives.
     */
    public Location currentLocation = new Location("");

    // Current position marker
    private Marker currentPositionMarker;

    private Paint paint10Min = null;
    private Paint paint5Min = null;
    private Paint paint2Min = null;
    private Marker bearingMarker;

    public SharedPreferences sharedPreferences;

    private int gpsSource;
    /**
     * When equal to gpsSource, the altitude correction uses its own key.
     */
    private static int GPS_SOURCE_STRATUX = 2;
    private String altitude;

    public boolean positionInfoMenu(View view, MotionEvent motionEvent) {
        Point size = new Point();
        final EditText barometricAltitude = new EditText(this);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        display.getSize(size);

        // Only a tap in the left fifth of the screen opens the dialog; on a 1080 px wide display
        // that is x up to 216. Every path returns false, so the event is never reported as
        // consumed.
        if ((int) motionEvent.getX() > (size.x / 5)) {
            return false;
        }

        AlertDialog.Builder alertDialogBuilderAltitude = new AlertDialog.Builder(this);
        alertDialogBuilderAltitude.setTitle(getString(R.string.setBarometricAltitudeTitle));
        barometricAltitude.setInputType(InputType.TYPE_CLASS_NUMBER);
        barometricAltitude.setText(String.valueOf((int) currentLocation.getAltitude()));
        alertDialogBuilderAltitude.setMessage(String.format(getString(R.string.setBarometricAltitudeText), "m"));
        if (sharedPreferences.getBoolean("settingsUnitsElevation", true)) {
            // The prefill is shown in feet, at 3.28 ft per meter, when feet are selected.
            barometricAltitude.setText(String.valueOf((int) Math.round(currentLocation.getAltitude() * 3.28)));
            alertDialogBuilderAltitude.setMessage(String.format(getString(R.string.setBarometricAltitudeText), "ft"));
        }
        barometricAltitude.setSelection(barometricAltitude.getText().toString().length());
        alertDialogBuilderAltitude.setView(barometricAltitude);
        // The dialog cannot be cancelled, so only its two buttons close it, and both set this flag
        // back to true.
        isOnMainScreen = false;
        alertDialogBuilderAltitude.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                final String altitudeCorrectionSetting;
                if( gpsSource == GPS_SOURCE_STRATUX ) {
                    altitudeCorrectionSetting = "stratuxAltitudeCorrection";
                } else {
                    altitudeCorrectionSetting = "altitudeCorrection";
                }
                dialog.dismiss();
                isOnMainScreen = true;
                // The stored correction is in feet when settingsUnitsElevation is on and in meters
                // otherwise. Each GPS source has its own key, and the value is always written back
                // in the unit it was read in.
                int oldStoredAltitudeCorrection = Integer.parseInt(sharedPreferences.getString(altitudeCorrectionSetting, "0"));
                double correctedAltitude;
                if (sharedPreferences.getBoolean("settingsUnitsElevation", true)) {
                    // Stored feet are converted at 0.3048 m per foot before being taken from the
                    // meter altitude.
                    correctedAltitude = currentLocation.getAltitude() - Double.parseDouble(sharedPreferences.getString(altitudeCorrectionSetting, "0")) * 0.3048;
                } else {
                    correctedAltitude = currentLocation.getAltitude() - Double.parseDouble(sharedPreferences.getString(altitudeCorrectionSetting, "0"));
                }
                int enteredAltitude;
                try {
                    enteredAltitude = Integer.valueOf(barometricAltitude.getText().toString());
                } catch (NumberFormatException e) {
                    // Empty or invalid input: keep the stored correction
                    return;
                }
                if (sharedPreferences.getBoolean("settingsUnitsElevation", true)) {
                    // The input is converted back to meters so the difference is taken in the same
                    // unit as the GPS altitude.
                    enteredAltitude = (int) Math.round(enteredAltitude / 3.28);
                }
                Logger.debug(String.format("Current corrected altitude: %d - GPS altitude: %d - Barometric altitude: %d",
                        (int) currentLocation.getAltitude(), (int) correctedAltitude, enteredAltitude));
                // Worked example in feet mode: GPS altitude 300 m and a stored correction of 100
                // ft give a corrected 300 - 30.48 = 269 m. Entering 1000 ft gives 305 m, so the
                // new correction is 36 m, stored as 118 ft.
                int newAltitudeCorrection = enteredAltitude - (int) correctedAltitude;
                if (sharedPreferences.getBoolean("settingsUnitsElevation", true)) {
                    newAltitudeCorrection = (int) Math.round(newAltitudeCorrection * 3.28);
                }
                Logger.notice(String.format("Old altitude correction: %d - New altitude correction: %d",
                        oldStoredAltitudeCorrection, (int)newAltitudeCorrection));
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString(altitudeCorrectionSetting, String.valueOf(newAltitudeCorrection));
                // commit writes synchronously, so the new correction is in place once the dialog
                // closes.
                sharedPreferencesEditor.commit();
                return;
            }
        });
        alertDialogBuilderAltitude.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                isOnMainScreen = true;
                return;
            }
        });
        alertDialogBuilderAltitude.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilderAltitude.create();
        alertDialog.show();
        return false;
    }


    /********************************************************************************************************************************
     *  SCALE BAR
     ********************************************************************************************************************************/
    private void displayScale() {
        String s;
        Point size = new Point();
        int barHeight;

        MapView map = offlineMapView.getMapUtils().getMap();

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        display.getSize(size);

        // On a display 1080 px wide: bar 360 x 36 px, measured span 340 px.
        barHeight = size.x / 30;
        int barWidth = size.x / 3; // One third of the display
        // The 20 px left out matches the 10 px margins where the bar is drawn.
        int width = barWidth - 20; // Measured span without the side margins

        // Distance is measured horizontally through the vertical middle of the map, from its left
        // edge.
        GeoPoint leftGeoPoint = (GeoPoint) map.getProjection().fromPixels(0, map.getHeight() / 2);
        GeoPoint rightGeoPoint = (GeoPoint) map.getProjection().fromPixels(width, map.getHeight() / 2);

        float[] distance = new float[1];
        Location.distanceBetween(leftGeoPoint.getLatitude(), leftGeoPoint.getLongitude(),
                rightGeoPoint.getLatitude(), rightGeoPoint.getLongitude(), distance);

        scaleWidth = width;
        scaleM = distance[0];
        // 1852 m per nautical mile. scaleNM also drives the size of the position icon.
        scaleNM = distance[0] / 1852;
        if (sharedPreferences.getBoolean("settingsUnitsDistance", true)) {
            if (scaleNM < 1) {
                // Below 1 NM one decimal is shown, e.g. 0.46 becomes 0.5.
                s = String.format("%.1f %s", (double) Math.round(scaleNM * 10) / 10, getResources().getString(R.string.nauticalMiles));
            } else {
                s = String.format("%d %s", Math.round(scaleNM), getResources().getString(R.string.nauticalMiles));
            }
        } else {
            if (scaleM < 1000) {
                s = String.format("%d %s", Math.round(scaleM), getResources().getString(R.string.meter));
            } else {
                s = String.format("%d %s", Math.round(scaleM / 1000), getResources().getString(R.string.kilometer));
            }
        }

        Bitmap bmpScaleBar = Bitmap.createBitmap(barWidth, barHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmpScaleBar);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        // Integer division: 36 / 4 * 3 = 27.
        paint.setTextSize(barHeight / 4 * 3);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        canvas.drawLine(10, (float) (barHeight / 4 * 3), barWidth - 10, (float) (barHeight / 4 * 3), paint);
        canvas.drawLine(10, (float) (barHeight / 4 * 3 - (barHeight / 5)), 10, (float) (barHeight / 4 * 3 + (barHeight / 5)), paint);
        canvas.drawLine(barWidth - 10, (float) (barHeight / 4 * 3 - (barHeight / 5)), barWidth - 10, (float) (barHeight / 4 * 3 + (barHeight / 5)), paint);

        canvas.drawText(s, barWidth / 2 - paint.measureText(s) / 2, (float) (barHeight / 3 * 2), paint);

        // Failures to set the bitmap are logged and otherwise ignored.
        try {
            scaleIndicator.setImageBitmap(bmpScaleBar);
        } catch(Exception e) {
            Logger.notice(e);
        }
    }

    /********************************************************************************************************************************
     *  CURRENT POSITION MARKER
     ********************************************************************************************************************************/
    private long lastDisplayPositionMarker;
    private long intervalDisplayPositionMarker;
    private void displayCurrentPositionMarker() {
        // Limit how often the marker is redrawn
        if (System.currentTimeMillis() < lastDisplayPositionMarker + intervalDisplayPositionMarker) {
            return;
        }

        // Avoid crash caused by delayed getting informations e.g. getWidth()
        if (offlineMapView.getMapUtils().getMap().getWidth() == 0) {
            return;
        }

        if (offlineMapView.getMapUtils().getMap().getRepository() == null) {
            return;
        }

        lastDisplayPositionMarker = System.currentTimeMillis();

        MapView map = offlineMapView.getMapUtils().getMap();
        int defaultIconSize = 80;

        // Remove current position marker from map
        List<Overlay> overlays = offlineMapView.getMapUtils().getMap().getOverlays();
        // Walking backwards keeps removals from shifting entries not yet visited.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) instanceof Marker) {
                Marker itemBeforeRemoving = (Marker) overlays.get(i);
                if (itemBeforeRemoving.getId() != null && itemBeforeRemoving.getId().equals("MYCURRENTPOSITION")) {
                    offlineMapView.getMapUtils().getMap().getOverlays().remove(i);
                }
            }
        }

        // Without the airplane icon setting, a smaller icon is used.
        if (!sharedPreferences.getBoolean("airplaneIcon", true)) {
            defaultIconSize = 50;
        }

        currentPositionMarker = new Marker(map);
        currentPositionMarker.setPosition(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        if (currentLocation.hasBearing()) {
            // Bearing is offset by map rotation: bearing 90 on an unrotated map gives 270.
            currentPositionMarker.setRotation(360f - currentLocation.getBearing() - map.getMapOrientation());
        }
        // scaleNM from the last displayScale call sets the icon size.
        currentPositionMarker.setIcon(Airports.getIconToScale(this, DrawableCompat.wrap(getDrawable(R.drawable.airplane_marker)), scaleNM, defaultIconSize));
        currentPositionMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        // No info window opens on tap.
        currentPositionMarker.setInfoWindow(null);
        // The id lets the next call find and remove this marker.
        currentPositionMarker.setId("MYCURRENTPOSITION");
        map.getOverlays().add(currentPositionMarker);
        displayRouteLine();
        displayBearingLine();
    }

    /**
     * This assumes displayCurrentPositionMarker has already created the marker; the field is null
     * before that.
     */
    private void updateCurrentPositionMarker() {
        MapView map = offlineMapView.getMapUtils().getMap();

        currentPositionMarker.setPosition(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        if (currentLocation.hasBearing()) {
            currentPositionMarker.setRotation(360f - currentLocation.getBearing() - map.getMapOrientation());
        }
        displayRouteLine();
        displayBearingLine();
    }

    private void displayRouteLine() {
        boolean reached = false;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;

        // Remove line
        for (int i = offlineMapView.getMapUtils().getMap().getOverlays().size() - 1; i >= 0; i--) {
            if (offlineMapView.getMapUtils().getMap().getOverlays().get(i) instanceof Polyline) {
                if (((Polyline) offlineMapView.getMapUtils().getMap().getOverlays().get(i)).getId().equals("ROUTELINE")) {
                    offlineMapView.getMapUtils().getMap().getOverlays().remove(i);
                }
            }
        }

        // With fewer than two points no line is drawn and the index is left as it is.
        if (currentRoute.size() < 2) {
            return;
        }

        // -1 is accepted and treated as the first point.
        if (currentRoutePoint == -1) {
            currentRoutePoint = 0;
        }

        if (currentRoutePoint >= currentRoute.size()) {
            currentRoutePoint = currentRoute.size() - 1;
        }

        Location routePointLocation = new Location("");
        // While still at the first point, every point but the last is checked, and the route jumps
        // to the one after the first point within 1500 m. This lets the route be joined mid-way:
        // with points A, B, C, D and B within range, the target becomes C.
        if (currentRoutePoint < 1) {
            for (int i = currentRoutePoint; i < currentRoute.size() - 1; i++) {
                if (!reached) {
                    routePointLocation.setLatitude(currentRoute.get(i).latitude);
                    routePointLocation.setLongitude(currentRoute.get(i).longitude);
                    if( currentLocation.distanceTo(routePointLocation) < 1500f ) {
                        Logger.debug(String.format("Reached %s (%d), next to %s (%d) - l: %d",
                                currentRoute.get(currentRoutePoint).name, currentRoutePoint,
                                currentRoute.get(currentRoutePoint + 1).name, currentRoutePoint + 1, i));
                        currentRoutePoint = i + 1;
                        reached = true;
                    }
                }
            }
        } else if (currentRoutePoint < currentRoute.size() - 1) {
            routePointLocation.setLatitude(currentRoute.get(currentRoutePoint).latitude);
            routePointLocation.setLongitude(currentRoute.get(currentRoutePoint).longitude);
            if( currentLocation.distanceTo(routePointLocation) < 1500f ) {
                Logger.debug(String.format("Reached %s (%d), next to %s (%d)",
                        currentRoute.get(currentRoutePoint).name, currentRoutePoint,
                        currentRoute.get(currentRoutePoint + 1).name, currentRoutePoint + 1));
                currentRoutePoint += 1;
            }
        }

        RoutePoint currentRoutePointLocation = currentRoute.get(currentRoutePoint);

        Polyline line = new Polyline();
        line.addPoint(new GeoPoint(currentLocation));
        line.addPoint(new GeoPoint(currentRoutePointLocation.latitude, currentRoutePointLocation.longitude));

        line.getOutlinePaint().setStrokeWidth(getResources().getDimension(R.dimen.routeLineWidth));
        line.getOutlinePaint().setColor(getResources().getColor(R.color.routeLineColor));
        // The dash pattern is 10 px drawn, 5 px gap.
        line.getOutlinePaint().setPathEffect((new DashPathEffect(new float[]{10, 5}, 0)));
        line.setId("ROUTELINE");
        offlineMapView.getMapUtils().getMap().getOverlays().add(line);
        offlineMapView.getMapUtils().getMap().invalidate();
    }

    private void displayBearingLine() {
        MapView map = offlineMapView.getMapUtils().getMap();
        Projection projection = map.getProjection();

        List<Overlay> overlays = map.getOverlays();

        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // The width is 8 dp in pixels; at 480 dpi that is 3 * 8 = 24 px. The three paint fields
        // start as null and must be assigned before this runs.
        int width = (int) ((densityDpi / 160f) * 8);
        paint10Min.setStrokeWidth(width);
        paint5Min.setStrokeWidth(width);
        paint2Min.setStrokeWidth(width);

        // Without speed the bearing marker is removed and reset. The airspace check, auto zoom and
        // route info at the end are also skipped.
        if (!currentLocation.hasSpeed() || currentLocation.getSpeed() == 0) {
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i) instanceof Marker) {
                    Marker itemBeforeRemoving = (Marker) overlays.get(i);
                    if (itemBeforeRemoving.getId() != null && itemBeforeRemoving.getId().equals("MYBEARING")) {
                        map.getOverlays().remove(i);
                    }
                }
            }
            bearingMarker = null;
            return;
        }

        if (bearingMarker == null) {
            bearingMarker = new Marker(map);
            bearingMarker.setId("MYBEARING");
        } else {
            // The old marker is removed before being re-added, so only one bearing overlay exists.
            if (map.getOverlays().indexOf(bearingMarker) != -1) {
                map.getOverlays().remove(map.getOverlays().indexOf(bearingMarker));
            }
        }

        // Length of the line: distance covered in 10 minutes
        float heightPixel = projection.metersToPixels(currentLocation.getSpeed() * 60 * 10, currentLocation.getLatitude(), map.getZoomLevelDouble());
        // createBitmap rejects a zero height, so nothing is drawn. The old marker is already off
        // the map at this point.
        if (heightPixel < 1) {
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, (int) heightPixel, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The bitmap's top is the far end. The first half covers minutes 10 to 5, the next three
        // tenths minutes 5 to 2, and the last fifth the final 2 minutes.
        float nextBreath = 0;
        canvas.drawLine(0, 0, 0, heightPixel / 2, paint10Min);
        nextBreath = heightPixel / 2;
        canvas.drawLine(0, nextBreath, 0, (heightPixel - heightPixel / 5), paint5Min);
        nextBreath = heightPixel - (heightPixel / 5);
        canvas.drawLine(0, nextBreath, 0, heightPixel, paint2Min);

        bearingMarker.setPosition(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
        bearingMarker.setIcon(icon);
        if (currentLocation.hasBearing()) {
            bearingMarker.setRotation(360f - currentLocation.getBearing() - map.getMapOrientation());
        }
        // The bottom centre sits on the current position, so the line points ahead along the
        // rotated bearing.
        bearingMarker.setAnchor(Marker.ANCHOR_CENTER, 1.0f);
        bearingMarker.setInfoWindow(null);
        map.getOverlays().add(bearingMarker);
        checkAirspaceNextMinutes();
        if( autoZoomCircuit ) {
            scaleToCircuitIfNecessary();
            scaleToAirportMapsIfNecessary();
        }
        displayRouteInfo();
    }

    /********************************************************************************************************************************
     * AUTO ZOOM TO CIRCUIT HEIGHT
     ********************************************************************************************************************************/
    private boolean autoZoomCircuit;
    private void zoomToCircuit() {
        Location nextLocation;
        double nextZoom;
        MapView map = offlineMapView.getMapUtils().getMap();
        // 5556 m is 3 NM, and 270 puts the point due west. BoundingBox takes north, east, south,
        // west, so the current longitude serves as the east edge, which holds because the other
        // point lies west.
        nextLocation = LocationForecast.toDestination(currentLocation, 5556.0, 270.0);
        BoundingBox nextBoundingBox = new BoundingBox(currentLocation.getLatitude(), currentLocation.getLongitude(), nextLocation.getLatitude(), nextLocation.getLongitude());
        // nextZoom is only logged. The zoom actually applied comes from zoomToBoundingBox.
        nextZoom = MapView.getTileSystem().getBoundingBoxZoom(nextBoundingBox, map.getWidth() - 0, map.getHeight() - 0);
        Logger.debug(String.format("1 NEXTZOOM: %f", nextZoom));
        if (nextZoom == Double.MIN_VALUE || nextZoom > map.getMaxZoomLevel()) {
            nextZoom = map.getMaxZoomLevel();
        }
        Logger.debug(String.format("2 NEXTZOOM: %f", nextZoom));

        Logger.debug(String.format("3 NEXTZOOM: %f", Math.min(map.getMaxZoomLevel(), Math.max(nextZoom, map.getMinZoomLevel()))));

        map.zoomToBoundingBox(nextBoundingBox, false);
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the view zooms out by one level.
            map.getController().setZoom( map.getZoomLevelDouble() - 1 );
        }
        map.getController().setCenter(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        centerMap(null);
    }

    private void zoomToAirportMap(int airportId) {
        BoundingBox boundingBox = Airports.getAirportMapBoundingBox(this, airportId);
        // Null means no map for that airport, and the view is left unchanged.
        if (boundingBox != null) {
            MapView map = offlineMapView.getMapUtils().getMap();
            map.zoomToBoundingBox(boundingBox, false);
            map.getController().setCenter(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
            centerMap(null);
        }
    }

    private boolean isOnMainScreen = true;
}
