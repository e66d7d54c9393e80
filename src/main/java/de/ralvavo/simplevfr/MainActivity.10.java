package de.ralvavo.simplevfr;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.LocationForecast;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.NextAirspace;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.SearchWayPointDialog;
import de.ralvavo.simplevfr.util.TimeEstimationDialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import net.zenratix.network.asyncsocket.ConnectionHandler;

/**
 * Main screen. It merges position from the device GPS or a Stratux receiver, shows the position
 * fields, and draws a terrain and airspace profile along the current track.
 */
public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener
{
    /**
     * Compared with gpsSource to choose which fix and satellite count colour the display.
     */
    private static int GPS_SOURCE_STRATUX = 2;

    private long lastVerticalProfileTimestamp = 0;
    private long intervalVerticalProfileTimestamp;
    private long lastStratuxGPSMessage;
    private int stratuxNSatellites;
    private boolean forceDisplayElements = true;

    public Location currentLocation = new Location("");
    public Location lastLocation = new Location("");
    public int nSatellites = 0;
    public boolean hasGPSFix = false;
    private PopupWindow routeSettingsPopup = null;

    private boolean stratuxConnected = false;
    private boolean stratuxHasGPSFix = false;
    public boolean hasElevationData = false;

    private int gpsSource;
    private String altitude;
    private String gs;
    private String track;
    private TextView altitudeTV;
    private TextView altitudeTitle;
    private TextView gsTV;
    private TextView gsTitle;
    private TextView nSatTV;
    private TextView nSatTitle;
    private TextView timeTV;
    private TextView timeTitle;
    private TextView trackTV;
    private TextView trackTitle;

    private RelativeLayout mapContainer;
    private ImageView verticalProfile;
    private int verticalProfileHeight = 0;
    private int myCurrentHead;
    public static ArrayList<RoutePoint> currentRoute;
    public static int currentRoutePoint;
    private ArrayList<Location> previousElevationData = null;
    private ArrayList<NextAirspace> nextAirspaces;
    private Paint linePaint = null;
    private Paint terrainPaint = null;
    private Paint msgPaint = null;
    private Paint paint10Min = null;
    private Paint paint5Min = null;
    private Paint paint2Min = null;
    private boolean usePressureSensor = false;
    public SharedPreferences sharedPreferences;
    public static float dp;

    private boolean isOnMainScreen = true;

    public void onRouteSettingsItemClick (View view)
    {
        switch (view.getId())
        {
            case R.id.routeEstimateTimes:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                displayTimeEstimation();
                break;
            case R.id.routeCancel:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                break;
            case R.id.routeInsertWP:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                Logger.debug("Insert new waypoint at current position");
                // Cleared while the waypoint dialog is open and set again afterwards.
                isOnMainScreen = false;
                SearchWayPointDialog searchWayPointDialog = new SearchWayPointDialog(this);
                int add = searchWayPointDialog.showDialog ();
                if (add == 1)
                {
                    // Inserting at the current index makes the new point the next target and
                    // shifts the following points back by one.
                    currentRoute.add(currentRoutePoint, searchWayPointDialog.getSelectedPoint());
                    forceDisplayElements = true;
                    displayElements();
                }
                isOnMainScreen = true;
                break;
            case R.id.routeNextWP:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                Logger.debug("Jump to next waypoint");
                currentRoutePoint += 1;
                break;
            case R.id.routePreviousWP:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                Logger.debug("Jump to previous waypoint");
                currentRoutePoint -= 1;
                break;
        }
        // Every click, including unknown ids, forces a full redraw of the displayed elements.
        forceDisplayElements = true;
        displayElements();
    }

    private void displayTimeEstimation ()
    {
        Logger.debug("Display time estimation");
        TimeEstimationDialog timeEstimationDialog = new TimeEstimationDialog(this, currentRoutePoint, currentRoute, currentLocation);
        timeEstimationDialog.show();
    }

    private void displayVerticalProfile ()
    {
        Bitmap terrainSquareToTipBmp = null;
        Point pSize = new Point();
        Rect textBounds = new Rect();
        int gliderNoseX = 0, gliderNoseHeight = 0;
        float nPos = 0;
        double maxTerrainAltitude = 0;
        double meterPerPixelVertical;
        double maxAltitude;
        ArrayList<Location> elevationInAirspaces;
        double altitudeAGL = -1000;

        msgPaint.setTextSize(16*dp);
        getWindowManager().getDefaultDisplay().getSize(pSize);

        // 4 dp converted to pixels for the three glide‑path lines.
        int strokWidth = (int) (4 * (getResources().getDisplayMetrics().densityDpi / 160f));
        paint10Min.setStrokeWidth(strokWidth);
        paint5Min.setStrokeWidth(strokWidth);
        paint2Min.setStrokeWidth(strokWidth);

        boolean gpsFix = false;
        // A Stratux fix counts only while its last GPS message is under 2000 ms old. Otherwise the
        // device's own fix decides.
        if (sharedPreferences.getBoolean("stratuxAsGPSSource", true) && stratuxHasGPSFix && (System.currentTimeMillis() - lastStratuxGPSMessage) < 2000)
            gpsFix = true;
        else
            gpsFix = hasGPSFix;

        // Throttles redraws. Both the shown and the hidden branch restart the interval.
        if (System.currentTimeMillis() - lastVerticalProfileTimestamp > intervalVerticalProfileTimestamp)
        {
            if (sharedPreferences.getBoolean("settingsVerticalProfile", true) && hasElevationData && gpsFix && currentLocation.hasBearing() && currentLocation.hasAltitude())
            {
                verticalProfile.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
                // The profile takes a tenth of the layout weight while shown. The map gets the
                // full weight back when the profile is hidden.
                params.weight = 0.9f;
                mapContainer.setLayoutParams(params);

                double slopeAngle = 0;
                // 13 m/s (about 25 kt) or more counts as flying. Only then are the slope, the
                // aircraft symbol and the glide paths computed.
                if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 13)
                {
                    float horizontalIntervalDistance = currentLocation.distanceTo(lastLocation);
                    double verticalIntervalDistance = currentLocation.getAltitude() - lastLocation.getAltitude();
                    // Height changes of 0.1 m or less are treated as level. Example: +5 m over 100
                    // m gives atan(0.05) ≈ 2.9°.
                    if (Math.abs(verticalIntervalDistance) > 0.1)
                    {
                        slopeAngle = Math.toDegrees(Math.atan(Math.abs(verticalIntervalDistance)/horizontalIntervalDistance));
                    }
                    if (verticalIntervalDistance < 0)
                        slopeAngle = slopeAngle * -1;

                    elevationInAirspaces = Airspaces.getElevations(this, currentLocation);
                }
                else
                    elevationInAirspaces = Airspaces.getElevations(this, currentLocation, 5000);

                // If the lookup returns null, the last good profile is reused so the panel doesn't
                // blank for one update.
                if (elevationInAirspaces == null)
                    elevationInAirspaces = previousElevationData;
                else
                    previousElevationData = elevationInAirspaces;

                // Returning here skips the timestamp update, so the next call tries again instead
                // of waiting a full interval.
                if (elevationInAirspaces == null)
                    return;

                int sw = pSize.x ;
                // 100 dp in pixels. Example: 480 dpi gives 300 px, and horizontalHeight = 300/5·4
                // = 240.
                int sh = (int) (100 * (getResources().getDisplayMetrics().densityDpi / 160f));
                int horizontalHeight = sh / 5 * 4;
                Bitmap b = Bitmap.createBitmap(sw, sh, Bitmap.Config.RGB_565);
                Canvas cv = new Canvas(b);
                cv.drawColor(getResources().getColor(R.color.verticalProfileSky));

                // Draw line to separate visually profilewindow of map
                cv.drawLine(0, 0, sw, 0, linePaint);

                // If we are flying at horizontal mode than drawing the current position and climb angle
                if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 13)
                {
                    terrainSquareToTipBmp = BitmapFactory.decodeResource(getResources(), R.drawable.triangle);
                    gliderNoseX = terrainSquareToTipBmp.getWidth();
                    gliderNoseHeight = terrainSquareToTipBmp.getHeight();

                    // Horizontal length of predicted flight path is 10/15 of screenwidth
                    nPos = (sw - gliderNoseX) * 10 / 15;
                }

                // We calculate the maximum vertical scope of the vertical profile
                if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 13)
                {
                    // Aircraft altitude lies at 75% of the vertical profile height
                    maxAltitude = currentLocation.getAltitude() *100/75;
                }
                else
                {
                    // Include the highest terrain within a 5km radius plus 50 metres
                    maxAltitude = currentLocation.getAltitude() *100/75;
                    // While not flying, the top is raised to the highest terrain sample if that
                    // exceeds 4/3 of the altitude, then 50 m is added.
                    for (int i=0; i<elevationInAirspaces.size(); i++)
                        if (elevationInAirspaces.get(i).getAltitude() > maxAltitude)
                            maxAltitude = elevationInAirspaces.get(i).getAltitude();
                    maxAltitude += 50;
                }
                // Despite the name this is pixels per metre (sh / maxAltitude), and every altitude
                // is multiplied by it. Example: 300 px over 1200 m gives 0.25 px/m.
                meterPerPixelVertical = (double) sh/ (double) maxAltitude;

                // Calculate the conversion factor for horizontal (meters to pixel)
                float meterPerPixelHorizontal = (float) (sw - gliderNoseX) / (float) elevationInAirspaces.get(0).distanceTo(elevationInAirspaces.get(elevationInAirspaces.size()-1));

                // Display the next airspaces on our proposed route
                if (nextAirspaces != null)
                {
                    Logger.debug(String.format("Vertical profile data: sh: %d - maxAltitude: %f - meterPerPixelVertical: %f", sh, maxAltitude, meterPerPixelVertical));
                    Logger.debug(String.format("Next airspaces on direction (%d airspaces)", nextAirspaces.size()));
                    for (int i=0; i<nextAirspaces.size(); i++)
                    {
                        NextAirspace airspace = nextAirspaces.get(i);
                        Logger.debug(String.format("ID: %s - Start: %d - End: %d - Floor: %d%s - Ceiling: %d%s - Cat: %s", airspace.airspaceId, airspace.startMeter, airspace.endMeter, airspace.minAltitudeMeter, airspace.minAltitudeFromAGL?" AGL":"", airspace.maxAltitudeMeter, airspace.maxAltitudeFromAGL?" AGL":"", airspace.category));
                        // Calculate boundaries of airspace in pixel coordinates of vertical profile (topY and bottomY are inverted)
                        float airspaceLeft = airspace.startMeter * meterPerPixelHorizontal;
                        float airspaceRight = airspace.endMeter * meterPerPixelHorizontal;
                        // The ceiling is clamped to the bitmap top. The floor is not clamped, but
                        // an airspace whose floor is at or above the top is not drawn.
                        float airspaceTop = (int) (airspace.maxAltitudeMeter * meterPerPixelVertical);
                        if (airspaceTop > sh)
                            airspaceTop = sh;
                        float airspaceBottom = (int) (airspace.minAltitudeMeter * meterPerPixelVertical);

                        // If floor or ceiling are relative to ground than find nearest ground data and add its altitude
                        if (airspace.minAltitudeFromAGL || airspace.maxAltitudeFromAGL)
                        {
                            // An AGL limit is taken from the sample nearest the point reached by
                            // flying startMeter along the current bearing.
                            Location projectedLocation = LocationForecast.toDestination(currentLocation, airspace.startMeter, currentLocation.getBearing());
                            float distanceLeastAirspace = 1000000;
                            int indexLeastAirspace = -1;
                            for (int j=0; j<elevationInAirspaces.size(); j++)
                            {
                                if (elevationInAirspaces.get(j).distanceTo(projectedLocation) < distanceLeastAirspace)
                                {
                                    distanceLeastAirspace = elevationInAirspaces.get(j).distanceTo(projectedLocation);
                                    indexLeastAirspace = j;
                                }
                            }
                            if (airspace.minAltitudeFromAGL)
                                airspaceBottom = (float) (airspaceBottom + (elevationInAirspaces.get(indexLeastAirspace).getAltitude() * meterPerPixelVertical));
                            if (airspace.maxAltitudeFromAGL)
                                airspaceTop = (float) (airspaceTop + (elevationInAirspaces.get(indexLeastAirspace).getAltitude() * meterPerPixelVertical));
                        }
                        Logger.debug(String.format("airspaceBottom: %f - airspaceTop: %f - airspaceLeft: %f - airspaceRight: %f", airspaceBottom, airspaceTop, airspaceLeft, airspaceRight));
                        // Draw the airspace as a rectangle
                        if (airspaceBottom < sh)
                        {
                            Paint paint = Airspaces.getAirspacePaintFill(airspace.category);
                            Paint paintStroke = Airspaces.getAirspacePaintStroke(airspace.category);
                            // Categories without both a fill and a stroke paint are not drawn.
                            if (paint != null && paintStroke != null)
                            {
                                cv.drawRect(airspaceLeft, sh - airspaceTop, airspaceRight, sh - airspaceBottom, paint);
                                cv.drawRect(airspaceLeft, sh - airspaceTop, airspaceRight, sh - airspaceBottom, paintStroke);
                            }
                        }
                    }
                }

                // We draw the profile of terrain data above the airspace
                Path polyPath = new Path();
                polyPath.reset();
                // The polygon starts at bottom‑left, rises to the first sample's height at x = 0
                // and at the symbol's width, then follows the samples, and closes along the
                // bottom.
                polyPath.moveTo(0, sh);
                float xLinePos = gliderNoseX;

                // Draw the terrain profile
                for (int i=0; i<elevationInAirspaces.size(); i++)
                {
                    // Altitude above ground level from the first valid elevation data
                    if (altitudeAGL == -1000 && elevationInAirspaces.get(i).getAltitude() != -1000)
                    {
                        altitudeAGL = currentLocation.getAltitude() - elevationInAirspaces.get(i).getAltitude();
                    }

                    // Calculate x position of this terrain data point
                    if (i == 0)
                        xLinePos += 0;
                    else
                        xLinePos += elevationInAirspaces.get(i).distanceTo(elevationInAirspaces.get(i-1)) * meterPerPixelHorizontal;
                    // Highest terrain within the first half of the predicted flight path
                    if (xLinePos <= nPos /2 && elevationInAirspaces.get(i).getAltitude() > maxTerrainAltitude)
                        maxTerrainAltitude = elevationInAirspaces.get(i).getAltitude();

                    double yLinePos = elevationInAirspaces.get(i).getAltitude() * meterPerPixelVertical;
                    // Keep at least one pixel of terrain (to display water)
                    if (yLinePos < 1)
                        yLinePos = 1;
                    // If y position outside scope of vertical profile change it to topmost point
                    if (yLinePos > sh)
                        yLinePos = sh;

                    // Add initial two vertices when doing loop for first time
                    if (i == 0)
                    {
                        polyPath.lineTo(0, (float) (sh - yLinePos));
                        polyPath.lineTo(gliderNoseX, (float) (sh - yLinePos));
                    }

                    polyPath.lineTo(xLinePos, (float) (sh - yLinePos));
                }
                // Draw the path to the bottom-right of the bitmap
                polyPath.lineTo(sw, sh);
                // Draw the path to the bottom-left of the bitmap
                polyPath.lineTo(gliderNoseX, sh);

                // Draw the terrain data polygon
                cv.drawPath(polyPath, terrainPaint);

                // If we are counting as flying than draw current position and glide slope
                if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 13)
                {
                    if (terrainSquareToTipBmp != null)
                    {
                        cv.drawBitmap(terrainSquareToTipBmp, 0, sh - horizontalHeight, linePaint);
                    }
                    // The glide lines start at the vertical centre of the triangle bitmap, which
                    // sits 4/5 of the height above the bottom.
                    int triangleCenter = sh - horizontalHeight + Math.round(gliderNoseHeight / 2);

                    // Canvas y grows downward, so the negated angle makes a climb draw upward.
                    // Example: nPos 693 px at +3° gives ypath = round(693·sin(−3°)) = −36 px.
                    int ypath = (int) Math.round(nPos * Math.sin(Math.toRadians(-1 * slopeAngle)));
                    // 10 Min Gleitpfad zeichnen
                    cv.drawLine(gliderNoseX, triangleCenter, gliderNoseX + nPos, triangleCenter + ypath, paint10Min);

                    // Halving the 10‑minute length gives the 5‑minute line, and the next step's
                    // ·2/5 gives the 2‑minute line, keeping lengths at 10:5:2. Example: 693 →
                    // 346.5 → 138.6 px.
                    nPos = nPos / 2;
                    ypath = (int) Math.round(nPos * Math.sin(Math.toRadians(-1 * slopeAngle)));
                    // 5 Min Gleitpfad zeichnen
                    cv.drawLine(gliderNoseX, triangleCenter, gliderNoseX + nPos, triangleCenter + ypath, paint5Min);

                    nPos = nPos * 2 / 5;
                    ypath = (int) Math.round(nPos * Math.sin(Math.toRadians(-1 * slopeAngle)));
                    // 2 Min Gleitpfad zeichnen
                    cv.drawLine(gliderNoseX, triangleCenter, gliderNoseX + nPos, triangleCenter + ypath, paint2Min);

                    // Display terrain warning when altitude is not at least 150m above the highest terrain ahead
                    double mountEverestAltitude = maxTerrainAltitude + 150;
                    msgPaint.setColor(Color.WHITE);
                    if (currentLocation.getAltitude() <= mountEverestAltitude)
                    {
                        msgPaint.setColor(Color.RED);
                    }
                    String altString;
                    if (sharedPreferences.getBoolean("settingsUnitsElevation", true))
                        altString = String.format ("%d00 ft", Math.round(mountEverestAltitude*3.28/100));
                    else
                        altString = String.format ("%d0 m", Math.round(mountEverestAltitude/10));
                    String msgString = String.format (getString(R.string.minAltitudeNeeded), altString);
                    msgPaint.getTextBounds(msgString, 0, msgString.length(), textBounds);
                    // Messages as wide as 40% of the screen or more (432 px at 1080) switch to the
                    // short wording, so each fits in its half.
                    if (textBounds.width() >= sw / 2 - sw / 10)
                    {
                        msgString = String.format (getString(R.string.minAltitudeNeededShort), altString);
                        msgPaint.getTextBounds(msgString, 0, msgString.length(), textBounds);
                    }
                    cv.drawText(msgString, 10 * dp, sh - textBounds.height(), msgPaint);


                    // Height above ground is shown only when positive. It turns red below 150 m.
                    if (altitudeAGL > 0)
                    {
                        if (sharedPreferences.getBoolean("settingsUnitsElevation", true))
                            altString = String.format("%d ft", Math.round(altitudeAGL * 3.28));
                        else
                            altString = String.format("%d m", Math.round(altitudeAGL));
                        msgString = String.format(getString(R.string.currentAltitudeGND), altString);
                        msgPaint.setColor(Color.WHITE);
                        if (altitudeAGL < 150)
                            msgPaint.setColor(Color.RED);
                        msgPaint.getTextBounds(msgString, 0, msgString.length(), textBounds);
                        if (textBounds.width() >= sw / 2 - sw / 10)
                        {
                            msgString = String.format(getString(R.string.currentAltitudeGNDShort), altString);
                            msgPaint.getTextBounds(msgString, 0, msgString.length(), textBounds);
                        }
                        cv.drawText(msgString, sw - textBounds.width() - 10 * dp, sh - textBounds.height(), msgPaint);
                    }
                }

                // Draw and show the vertical profile bitmap
                verticalProfile.setImageBitmap(b);
                verticalProfileHeight = b.getHeight();
            }
            else
            {
                // Otherwise the vertical profile is hidden and the map takes the whole space
                verticalProfileHeight = 0;
                verticalProfile.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
                params.weight = 1.0f;
                mapContainer.setLayoutParams(params);
            }

            lastVerticalProfileTimestamp = System.currentTimeMillis();
        }
    }

    private void displayPositionInfo ()
    {
        // Without altitude, speed or bearing, the previous text stays shown. Only the heading
        // falls back to 0.
        if (currentLocation.hasAltitude())
        {
            if (sharedPreferences.getBoolean("settingsUnitsElevation", true))
                altitude = "" + Math.round(currentLocation.getAltitude() * 3.28);
            else
                altitude = "" + Math.round(currentLocation.getAltitude());
        }
        if (currentLocation.hasSpeed())
        {
            if (sharedPreferences.getBoolean("settingsUnitsSpeed", true))
                gs = "" + Math.round(currentLocation.getSpeed() * 1.94);
            else
                gs = "" + Math.round(currentLocation.getSpeed() * 3.6);
        }

        if (currentLocation.hasBearing())
        {
            track = Math.round(currentLocation.getBearing()) + " °";
            myCurrentHead = Math.round(currentLocation.getBearing());
        }
        else
            myCurrentHead = 0;

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if (sharedPreferences.getBoolean("settingsTime", true)) //Time in UTC Time
        {
            // Without the UTC setting the formatter uses the device's default time zone.
            sdf.setTimeZone (TimeZone.getTimeZone("UTC"));
        }

        String timeString = sdf.format(new Date(System.currentTimeMillis()));

        int textColor = getResources().getColor(R.color.colorSchemaDarkForeground);
        if (sharedPreferences.getString("colorSchema", "DARK").equals("BRIGHT"))
            textColor = getResources().getColor(R.color.colorSchemaBrightForeground);

        if (gpsSource == GPS_SOURCE_STRATUX)
        {
            // Without a fix, altitude is kept when the pressure sensor supplies it. Ground speed
            // and track always show "--".
            if (!stratuxHasGPSFix || stratuxNSatellites == 0)
            {
                if (usePressureSensor)
                {
                    gs = "--";
                    track = "--";
                }
                else
                {
                    altitude = "--";
                    gs = "--";
                    track = "--";
                }
                nSatTV.setTextColor(Color.RED);
            }
            else
            {
                nSatTV.setTextColor(getResources().getColor(R.color.nSatellitesStratux));
            }
        }
        else
        {
            if (!hasGPSFix || nSatellites == 0)
            {
                if (usePressureSensor)
                {
                    gs = "--";
                    track = "--";
                }
                else
                {
                    altitude = "--";
                    gs = "--";
                    track = "--";
                }
                nSatTV.setTextColor(Color.RED);
            } else
            {
                nSatTV.setTextColor(textColor);
            }
        }
        altitudeTitle.setText(sharedPreferences.getBoolean("settingsUnitsElevation", true)?R.string.altitudeFt:R.string.altitudeM);
        altitudeTV.setText(altitude);
        trackTitle.setText(R.string.track);
        trackTV.setText(track);
        gsTitle.setText(sharedPreferences.getBoolean("settingsUnitsSpeed", true)?R.string.gsKt:R.string.gsKmH);
        gsTV.setText(gs);
        nSatTitle.setText(R.string.satellitesCount);
        // The Stratux satellite count is shown only when it is the chosen source, has a fix and is
        // connected.
        if (sharedPreferences.getBoolean("stratuxAsGPSSource", true) && stratuxHasGPSFix && stratuxConnected)
            nSatTV.setText(String.valueOf(stratuxNSatellites));
        else
            nSatTV.setText(String.valueOf(nSatellites));
        timeTitle.setText(sharedPreferences.getBoolean("settingsTime", true)?R.string.timeUTC:R.string.timeLocal);
        timeTV.setText(timeString);
    }
}
