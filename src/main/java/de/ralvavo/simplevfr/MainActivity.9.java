package de.ralvavo.simplevfr;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.RoutePoint;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import net.osmand.SunriseSunset;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointReducer;
import org.osmdroid.views.MapView;

/**
 * The activity itself is the listener for map, location, GPS status, network, socket and sensor
 * callbacks. Route state is kept in static fields.
 */
public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {
    public static Context appContext;                   // Application's context
    public static DisplayMetrics deviceDimension;       // Screen size and density

    public static ArrayList<RoutePoint> currentRoute;   // List of all waypoints on the current route
    public static int currentRoutePoint;                // Index to the current position in the route
    public Location currentLocation = new Location(""); // Holds the location of the device from the GPS / location provider

    public SharedPreferences sharedPreferences;         // Handler of the application's internal preferences

    public MyOfflineMapView offlineMapView;             // MyOfflineMap library object, which displays the map

    private double lastZoomBeforeCircuit = -1;          // Zoom level remembered before the circuit is displayed
    private double lastZoomBeforeAirportMap = -1;       // Used to restore zoom level when display of airport map is toggled

    private PopupWindow routeSettingsPopup = null;      // Holds an instance of the popup window when the Route Settings button is pressed

    // Horizontal Situation Indicator
    private ImageView hsi;                              // Image layer for the HSI "instrument"
    private ImageButton hsiButton;                      // The button to display or hide the HSI on demand
    private boolean displayHSI = false;                 // Whether the HSI (true) or the HSI button (false) is shown
    private boolean btnDisplayHSIPressed = false;       // Stores the pressed status of the HSI button
    private Paint riInfoPaint = null;                   // Paint used to measure the waypoint name in the Route Info Block
    private Paint hsiPaintWhite = null;                 // Paint object used to draw the HSI bitmaps
    private Paint hsiLubberLinePaint = null;            // Color of the HSI's Lubber Line
    private Bitmap hsiCompass = null;                   // When switching the color schema, we need to change the compass rose color as well

    // Route Info Block
    private LinearLayout routeInfoBlock;                // Layout holding all route info blocks

    private LinearLayout routeInfoETABlock;             // Block showing Estimated Time of Arrival (ETA)
    private LinearLayout routeInfoETOBlock;             // Block showing Estimated Time En-Route (ETE/ETO)
    private LinearLayout routeInfoHeadBlock;            // Block showing the heading (HEAD)
    private LinearLayout routeInfoWPBlock;              // Block showing the current waypoint
    private LinearLayout routeInfoDistanceBlock;        // Block showing distance info

    private TextView routeInfoWPTV;                     // TextView for ICAO identifier or name of the current or next waypoint
    private TextView routeInfoDistanceTV;               // TextView to show distance to the waypoint
    private TextView routeInfoDistanceTitle;            // TextView that provides info about what distance is displayed: nautical miles or kilometer
    private TextView routeInfoHeadTV;                   // TextView that shows the heading to the waypoint
    private TextView routeInfoETOTV;                    // TextView that holds ETE value
    private TextView routeInfoETATitle;                 // Holds ETA title
    private TextView routeInfoETATV;                    // Holds ETA value

    private int heatToNextPoint;                        // Bearing to the next route point, used by manageHSI()
    /**
     * Any value other than -1 hides both the HSI and its button in displayRouteInfo.
     */
    private int nearingAirport = -1;                    // -1 while no airport is being approached; otherwise the HSI is hidden

    /**
     * Sets initial zoom level to a sensible value based on the Android device's screen size
     * @param map Instance of the MapView object
     */
    private void setInitialZoom(MapView map) {
        map.getController().setZoom(7.4);

        // These are physical pixels, not dp. The three ranges cover every width, e.g. 1080 px
        // gives 10.4.
        if (deviceDimension.widthPixels <= 600) {
            map.getController().setZoom(9.4);
        } else if (deviceDimension.widthPixels > 600 && deviceDimension.widthPixels <= 1024) {
            map.getController().setZoom(10.1);
        } else if (deviceDimension.widthPixels > 1024) {
            map.getController().setZoom(10.4);
        }

        // Both remembered zoom levels start at the initial zoom, so toggling back restores it.
        lastZoomBeforeAirportMap = lastZoomBeforeCircuit = map.getZoomLevelDouble();

        Logger.debug(String.format("Current screen size: %d x %d. Setting zoom level to: %f", deviceDimension.widthPixels, deviceDimension.heightPixels, lastZoomBeforeCircuit));
    }

    /**
     * Draws the Horizontal Situation Indicator for the current route leg
     *
     * @param context Context used to load the HSI drawables
     * @param mapView Initialized map object
     */
    private void manageHSI(Context context, MapView mapView) {
        float bearing;          // Deviation of the bearing to the next point from the current track
        Matrix matrix = new Matrix();

        if (!displayHSI) {
            hsi.setVisibility(View.GONE);
            hsiButton.setVisibility(View.VISIBLE);

            return;
        } else {
            hsiButton.setVisibility(View.GONE);
            hsi.setVisibility(View.VISIBLE);
        }

        Logger.debug(String.format("currentRoutePoint: %d", currentRoutePoint));
        Logger.debug(String.format("currentRouteSize: %d", currentRoute.size()));

        // Determine the leg (previous and next point) the aircraft is currently flying
        int prevPoint, nextPoint;

        // Chooses the leg used for the deviation bar. At index 0 it is the first leg (0→1). At an
        // inner index the current point is the target, so the leg runs from the point before it.
        // At or past the last index it is the final leg. This needs at least two route points, and
        // displayRouteInfo returns before calling here when there are fewer.
        if (currentRoutePoint == 0) {
            prevPoint = 0;
            nextPoint = 1;
        } else if (currentRoutePoint < currentRoute.size() - 1) {              // Route points exist before and after the current route point
            prevPoint = currentRoutePoint - 1;
            nextPoint = currentRoutePoint;
        } else {
            prevPoint = currentRoute.size() - 2;
            nextPoint = currentRoute.size() - 1;
        }

        // heatToNextPoint is updated in displayRouteInfo only after manageHSI has run there, so
        // this uses the heading from the previous update (0 on the first). With no GPS bearing the
        // track counts as 0 (north). The difference is not normalised and can range from -360 to
        // 360. Rotating by it still gives the right angle modulo 360.
        bearing = heatToNextPoint - (currentLocation.hasBearing() ? Math.round(currentLocation.getBearing()) : 0);

        // Determine the offset of the aircraft from the "middle of the route" (bar)
        double currentOffset = PointReducer.orthogonalDistance(
                new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()),
                new GeoPoint(currentRoute.get(prevPoint).latitude, currentRoute.get(prevPoint).longitude),
                new GeoPoint(currentRoute.get(nextPoint).latitude, currentRoute.get(nextPoint).longitude)
        );

        // The result is scaled and then doubled and clamped below, so only its sign and relative
        // size reach the drawing. It is not the map's literal pixel distance.
        double distancePixels = 1 / (float) mapView.getProjection().metersToPixels(1 / (float) currentOffset);

        int leftOrRight = isPointLeftOrRight(
                new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()),
                new GeoPoint(currentRoute.get(prevPoint).latitude, currentRoute.get(prevPoint).longitude),
                new GeoPoint(currentRoute.get(nextPoint).latitude, currentRoute.get(nextPoint).longitude)
        );

        // leftOrRight gives the sign, so the bar shifts one way for left of track and the other
        // way for right. For example, 25 to the left becomes 50, which is then clamped to 40.
        int locationOffset = (int) Math.round(distancePixels * 2 * leftOrRight);

        // Clamps the bar to within 40 px of the centre so it stays inside the instrument however
        // far off course the aircraft is.
        if (locationOffset > 40) locationOffset = 40;
        if (locationOffset < -40) locationOffset = -40;

        Logger.debug(String.format("PREV: %d - NEXT: %d", prevPoint, nextPoint));
        Logger.debug(String.format("HEAD: %d° - TRACK: %d°", heatToNextPoint, currentLocation.hasBearing() ? Math.round(currentLocation.getBearing()) : 0));
        Logger.debug(String.format("DIST: %f %s", distancePixels, leftOrRight > 0 ? "L" : "R"));

        // Both measure specs are 0 in the mode bits (UNSPECIFIED), so the view reports its natural
        // size. Bitmap.createBitmap throws if either measured dimension is 0.
        hsi.measure(1000, 0);
        int hsiWidth = hsi.getMeasuredWidth();
        int hsiHeight = hsi.getMeasuredHeight();

        // RGB_565 has no alpha channel, so the canvas must be filled first. The fill is black here
        // and is repainted white below for the bright schema.
        Bitmap bSituationDisplay = Bitmap.createBitmap(hsiWidth, hsiHeight, Bitmap.Config.RGB_565);   // Create bitmap for complete situation display
        Canvas hsiCanvas = new Canvas(bSituationDisplay);                                             // Setup situation display bitmap by creating new canvas object that will work with the bitmap and initially paint the background black
        hsiCanvas.drawColor(Color.BLACK);

        // Load drawables into bitmap objects
        Bitmap compassTracking = BitmapFactory.decodeResource(context.getResources(), R.drawable.hsi_tracking);
        Bitmap compassDistance = BitmapFactory.decodeResource(context.getResources(), R.drawable.hsi_distance);

        // Change foreground color depending on current schema
        if (sharedPreferences.getString("colorSchema", "DARK").equals("BRIGHT")) {
            hsiCompass = BitmapFactory.decodeResource(getResources(), R.drawable.compass_bright);
            hsi.setImageResource(R.drawable.compass_bright);
            hsiCanvas.drawColor(Color.WHITE);
            hsi.setBackgroundColor(getResources().getColor(R.color.colorSchemaBrightBackground));
            hsiPaintWhite.setColor(Color.BLACK);
            hsiLubberLinePaint.setColor(Color.GRAY);

            compassTracking = BitmapFactory.decodeResource(context.getResources(), R.drawable.hsi_tracking_bright);
            compassDistance = BitmapFactory.decodeResource(context.getResources(), R.drawable.hsi_distance_bright);
        } else {
            hsiCompass = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
            hsi.setImageResource(R.drawable.compass);
            hsi.setBackgroundColor(getResources().getColor(R.color.colorSchemaDarkBackground));
        }

        // Compass rose - rotation depending on bearing
        matrix.setRotate(-1 * (currentLocation.hasBearing() ? Math.round(currentLocation.getBearing()) : 0),
                hsiCompass.getWidth() / 2, hsiCompass.getHeight() / 2);
        hsiCanvas.drawBitmap(hsiCompass, matrix, hsiPaintWhite);

        // Lubber Line vertically through the center
        hsiCanvas.drawLine(hsiWidth / 2, 0, hsiWidth / 2, hsiHeight, hsiLubberLinePaint);

        // Tracking Error Indicator
        matrix.reset();
        matrix.setRotate(bearing, compassTracking.getWidth() / 2, compassTracking.getHeight() / 2);     // Apply transformations to matrix
        hsiCanvas.drawBitmap(compassTracking, matrix, hsiPaintWhite);

        // Distance Indicator
        matrix.reset();
        // Translating before rotating makes the sideways shift turn with the needle. The bar
        // therefore moves across the course line, not across the screen.
        matrix.postTranslate(locationOffset, 0);                                                        // Move center by amount of pixels (x, y)
        matrix.postRotate(bearing, compassDistance.getWidth() / 2, compassDistance.getHeight() / 2);    // Rotate object after it has been moved
        hsiCanvas.drawBitmap(compassDistance, matrix, hsiPaintWhite);

        // Display situation indicator
        hsi.setImageBitmap(bSituationDisplay);
    }

    /**
     * Helper method for manageHSI
     *
     * Determines if a specific point lies to the left or right of a line
     * @param point The point to be checked
     * @param lineStart The starting point of the line
     * @param lineEnd The end point of the line
     * @return 1 if the point is left of the line, -1 if the point is right of the line and 0 if it lies on the line
     */
    private int isPointLeftOrRight(GeoPoint point, GeoPoint lineStart, GeoPoint lineEnd) {
        // This is a planar 2D cross product with longitude as x and latitude as y. Positive means
        // left of the direction start→end. Example: start (0,0), end lat 1 lon 0 (due north),
        // point lon -1 gives (0)·… − (1)·(−1) = 1, which is left. Earth curvature is ignored.
        double sign = (lineEnd.getLongitude() - lineStart.getLongitude()) * (point.getLatitude() - lineStart.getLatitude()) - (lineEnd.getLatitude() - lineStart.getLatitude()) * (point.getLongitude() - lineStart.getLongitude());

        if(sign == 0) {
            return 0;
        } else {
            return (sign > 0) ? 1 : -1;
        }
    }

    /**
     * Manages the Route Info Block, which displays HEADING, DISTANCE, ETA and ETO
     * The block is hidden if no route is active
     */
    private void displayRouteInfo() {
        // Calculate ETA times
        float[] result = new float[3];          // Location.distanceBetween() stores distance:result[0] and degree:result[2]
        float etaEnroute = 0.0f;
        float etaDest = 0.0f;
        boolean isNightETA = false;
        TimeZone timeZone = TimeZone.getTimeZone("UTC");

        // Add correct Drawables (= background) depending on selected color schema
        int textColor = getResources().getColor(R.color.colorSchemaDarkForeground);
        int backgroundColor = getResources().getColor(R.color.colorSchemaDarkBackground);
        Drawable backgroundInfoBlocks = getDrawable(R.drawable.background_infoelement);

        if (sharedPreferences.getString("colorSchema", "DARK").equals("BRIGHT")) {
            textColor = getResources().getColor(R.color.colorSchemaBrightForeground);
            backgroundInfoBlocks = getDrawable(R.drawable.background_infoelement_bright);
            backgroundColor = getResources().getColor(R.color.colorSchemaBrightBackground);
        }

        // Do not display RIB if no route is active
        if (currentRoute.size() < 2) {
            displayHSI = false;
            hsi.setVisibility(View.GONE);
            hsiButton.setVisibility(View.GONE);

            if (routeInfoBlock.getVisibility() == View.VISIBLE) {
                routeInfoBlock.setVisibility(View.GONE);
            }

            return;
        }

        // Display compass rose if setting is enabled
        if (sharedPreferences.getBoolean("settingsAlwaysHSI", true) && !btnDisplayHSIPressed) {
            displayHSI = true;
            hsi.setVisibility(View.VISIBLE);
            hsiButton.setVisibility(View.GONE);
        }

        routeInfoWPTV.setText("");
        // The measured width limits the waypoint name length further down.
        routeInfoBlock.measure(1000, 0);
        int routeInfoBlockSize = routeInfoBlock.getMeasuredWidth();

        double lat = currentLocation.getLatitude();
        double lon = currentLocation.getLongitude();

        // Start at the first route point if no current point is known
        if (currentRoutePoint == -1) {
            currentRoutePoint = 0;
        }

        // Sum distance over all remaining waypoints and reuse result later
        float backupRouteTotalDistance = 0.0f;
        // Sums metres from the current position to the current route point, then from point to
        // point up to the destination. If currentRoutePoint is past the end, the sum stays 0.
        for (int i = currentRoutePoint; i < currentRoute.size(); i++) {         // Add distance from current position to next point
            Location.distanceBetween(lat, lon, currentRoute.get(i).latitude, currentRoute.get(i).longitude, result);

            backupRouteTotalDistance += result[0];

            lat = currentRoute.get(i).latitude;                                 // Iterate to next waypoint
            lon = currentRoute.get(i).longitude;
        }

        // Handle display of HSI
        if (nearingAirport == -1) {
            // The HSI is drawn only while no airport is being approached.
            manageHSI(appContext, offlineMapView.getMapUtils().getMap());
        } else {
            hsi.setVisibility(View.GONE);
            hsiButton.setVisibility(View.GONE);
        }

        // Determine the route point the displayed distance and heading refer to
        RoutePoint monitoredPoint;
        // A two-point route always monitors the destination, whatever currentRoutePoint is.
        // Otherwise, with 5 points, index 3 is monitored as is and index 4 or above maps to the
        // last point.
        if (currentRoute.size() == 2) {
            monitoredPoint = currentRoute.get(1);                               // Display remaining distance to destination if route consists of start point and destination
        } else if (currentRoutePoint <= currentRoute.size() - 2) {
            monitoredPoint = currentRoute.get(currentRoutePoint);               // Current route point while route points are left
        } else {
            monitoredPoint = currentRoute.get(currentRoute.size() - 1);         // Otherwise the destination
        }

        // Reuses result and overwrites the loop's last values. result[0] is in metres. result[2]
        // is the bearing at the arrival point in degrees, from -180 to 180.
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), monitoredPoint.latitude, monitoredPoint.longitude, result);

        // Get sunset and civil twilight to determine if arrival after sunset or at night
        SunriseSunset sunset = new SunriseSunset(currentRoute.get(currentRoute.size()-1).latitude, currentRoute.get(currentRoute.size()-1).longitude, new Date(), timeZone);
        SunriseSunset nightTime = new SunriseSunset(currentRoute.get(currentRoute.size()-1).latitude, currentRoute.get(currentRoute.size()-1).longitude, new Date(), timeZone, 96);

        // Compute ETA et al
        Date ETA;
        boolean isSunsetETA = false;

        // getSpeed() is in m/s, so the threshold is about 19 kt. Below it, or without a speed, no
        // times are computed. The ETE/ETA texts then keep their previous values and the ETA colour
        // falls back to normal.
        if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 10) {
            etaEnroute = (result[0] / currentLocation.getSpeed());                                                 // Estimated time enroute to nearest route point
            etaDest = (backupRouteTotalDistance / currentLocation.getSpeed());                                     // Estimated time of arrival at destination
            // This is compared with today's sunset at the destination. A null sunset, as on days
            // without one, raises no warning.
            ETA = new Date((long) (System.currentTimeMillis() + (etaDest * 1000)));             // Set estimated time of arrival at destination

            if (sunset.getSunset() != null && ETA.after(sunset.getSunset())) {
                Logger.debug("Arrival after sunset");
                isSunsetETA = true;
            }

            if (nightTime.getSunset() != null && ETA.after(nightTime.getSunset())) {
                Logger.debug("Arrival after night");
                isNightETA = true;
            }
        }

        // Display values
        if (isNightETA) {
            routeInfoETATitle.setTextColor(Color.BLACK);
            routeInfoETATV.setTextColor(Color.BLACK);
            routeInfoETATitle.setBackgroundColor(getResources().getColor(R.color.etaAfterNight));
            routeInfoETATV.setBackgroundColor(getResources().getColor(R.color.etaAfterNight));

            routeInfoETABlock.setBackground(getDrawable(R.drawable.background_infoelement_crit));
        } else if (isSunsetETA) {
            routeInfoETATitle.setTextColor(Color.BLACK);
            routeInfoETATV.setTextColor(Color.BLACK);
            routeInfoETATitle.setBackgroundColor(getResources().getColor(R.color.etaAfterSunset));
            routeInfoETATV.setBackgroundColor(getResources().getColor(R.color.etaAfterSunset));

            routeInfoETABlock.setBackground(getDrawable(R.drawable.background_infoelement_warn));
        } else {
            routeInfoETATitle.setTextColor(textColor);
            routeInfoETATV.setTextColor(textColor);
            routeInfoETATitle.setBackgroundColor(backgroundColor);
            routeInfoETATV.setBackgroundColor(backgroundColor);

            routeInfoETABlock.setBackground(backgroundInfoBlocks);
        }

        routeInfoETOBlock.setBackground(backgroundInfoBlocks);
        routeInfoHeadBlock.setBackground(backgroundInfoBlocks);
        routeInfoDistanceBlock.setBackground(backgroundInfoBlocks);

        routeInfoWPBlock.setBackground(backgroundInfoBlocks);

        // Show nautical miles or kilometers
        routeInfoDistanceTitle.setText(sharedPreferences.getBoolean("settingsUnitsDistance", true) ? R.string.nauticalMiles : R.string.kilometer);

        // Display ICAO or name of point where the airplane currently is heading to
        if (monitoredPoint.icao != null && monitoredPoint.icao.length() != 0) {
            routeInfoWPTV.setText(monitoredPoint.icao);
        } else {
            // User-created waypoints: show their name, or a default name if the name only holds the coordinates
            if (monitoredPoint.type == RoutePoint.PointType.OTHER) {
                String wpName = monitoredPoint.name;
                String latLon;

                // Rebuilds the coordinate text in the form RoutePoint uses for unnamed points. It
                // must match character for character for equals() to detect them. Latitude or
                // longitude of exactly 0 is labelled S or W.
                if (monitoredPoint.latitude > 0.0) {
                    latLon = "N " + RoutePoint.convertLocation(Location.convert(monitoredPoint.latitude, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
                } else {
                    latLon = "S " + RoutePoint.convertLocation(Location.convert(monitoredPoint.latitude * -1.0, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
                }

                if (monitoredPoint.longitude > 0.0) {
                    latLon += " E " + RoutePoint.convertLocation(Location.convert(monitoredPoint.longitude, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
                } else {
                    latLon += " W " + RoutePoint.convertLocation(Location.convert(monitoredPoint.longitude * -1.0, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
                }

                // If name is the same as lat / lon, replace it with a default name
                if (monitoredPoint.name.equals(latLon)) {
                    wpName = getString(R.string.waypoint);
                }

                // Drops one trailing character at a time until the name fits the block's measured
                // width minus a 5 px margin.
                while (riInfoPaint.measureText(wpName) > routeInfoBlockSize - 5) {
                    wpName = wpName.substring(0, wpName.length() - 1);
                }

                routeInfoWPTV.setText(wpName);
            } else {
                // Capitalize waypoint name, substring to a maximum allowed length
                String waypointName = WordUtils.capitalize(monitoredPoint.name.toLowerCase());
                while (riInfoPaint.measureText(waypointName) > routeInfoBlockSize - 5) {
                    waypointName = waypointName.substring(0, waypointName.length() - 1);
                }

                routeInfoWPTV.setText(waypointName);
            }
        }

        // Display distance
        String routeLegDistance;
        if (sharedPreferences.getBoolean("settingsUnitsDistance", true)) {
            // There are 1852 m per nautical mile. Below 10 the value shows one decimal, otherwise
            // it is rounded, e.g. 12964 m gives "7.0" and 27780 m gives "15". String.format uses
            // the default locale, so the decimal separator may be a comma.
            routeLegDistance = result[0] / 1852 < 10 ? String.format("%.1f", result[0] / 1852) : String.format("%d", Math.round(result[0] / 1852));
        } else {
            routeLegDistance = result[0] / 1000 < 10 ? String.format("%.1f", result[0] / 1000) : String.format("%d", Math.round(result[0] / 1000));
        }

        routeInfoDistanceTV.setText(routeLegDistance);

        // Maps the bearing to 0..360 for display and for the HSI, e.g. -90 becomes 270. Rounding
        // can still yield 360.
        if (result[2] < 0) {
            result[2] += 360;
        }
        heatToNextPoint = Math.round(result[2]);           // Required for manageHSI()
        String h = String.format("%d°", Math.round(result[2]));
        routeInfoHeadTV.setText(h);

        // Display estimated times (to the next point and to the destination)
        if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 10) {
            // Both values are durations, not clock times: one to the monitored point and one to
            // the destination. For example, 100 km at 50 m/s is 2000 s, which shows as "0:33".
            String resultETETime = DurationFormatUtils.formatDuration((long)(etaEnroute * 1000), "H:mm", true);
            routeInfoETOTV.setText(resultETETime);
            String resultETETimeDest = DurationFormatUtils.formatDuration((long)(etaDest * 1000), "H:mm", true);
            routeInfoETATV.setText(resultETETimeDest);
        }

        // Show RIB
        routeInfoBlock.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the Route Settings popup menu when Route Settings button is clicked, or hides it if it is already open
     *
     * @param v The clicked view, used as anchor for the popup
     */
    public void routeSettingsMenu(View v) {
        if (currentRoute.size() < 2) {
            return;
        }

        View viewGroup;
        // The button acts as a toggle. The first press builds and shows a new popup reflecting the
        // current route state. The second dismisses it and clears the field, so the next press
        // rebuilds it.
        if (routeSettingsPopup == null) {
            Logger.debug(String.format("CURRENT: %d - SIZE: %d", currentRoutePoint, currentRoute.size()));

            // Inflate the popup menu layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout params of the inflated root are ignored. The popup
            // sizes itself through WRAP_CONTENT instead.
            viewGroup = inflater.inflate(R.layout.route_popup_menu, null);

            // Create popup window
            routeSettingsPopup = new PopupWindow(viewGroup, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView previousWPButton = (TextView) viewGroup.findViewById(R.id.routePreviousWP);
            TextView nextWPButton = (TextView) viewGroup.findViewById(R.id.routeNextWP);
            TextView insertWPButton = (TextView) viewGroup.findViewById(R.id.routeInsertWP);
            TextView estimateButton = (TextView) viewGroup.findViewById(R.id.routeEstimateTimes);

            // Enable or disable Previous WP / Next WP buttons depending on current position
            if (currentRoutePoint == 0) {
                previousWPButton.setEnabled(false);
                previousWPButton.setClickable(false);
                previousWPButton.setTextColor(Color.LTGRAY);
            } else if (currentRoutePoint < 2 && currentRoute.size() > 2) {
                previousWPButton.setEnabled(false);
                previousWPButton.setClickable(false);
                previousWPButton.setTextColor(Color.LTGRAY);
            } else if (currentRoutePoint >= currentRoute.size() - 1) {
                nextWPButton.setEnabled(false);
                nextWPButton.setClickable(false);
                nextWPButton.setTextColor(Color.LTGRAY);

                estimateButton.setEnabled(false);
                estimateButton.setClickable(false);
                estimateButton.setTextColor(Color.LTGRAY);
            }

            // Disable Estimated Time of Arrival button (without calculated speed = no ETA)
            if (!currentLocation.hasSpeed() || (currentLocation.hasSpeed() && currentLocation.getSpeed() < 10)) {
                estimateButton.setEnabled(false);
                estimateButton.setClickable(false);
                estimateButton.setTextColor(Color.LTGRAY);
            }

            routeSettingsPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            if (routeSettingsPopup.isShowing()) {
                routeSettingsPopup.dismiss();
            }

            routeSettingsPopup = null;
        }
    }
}
