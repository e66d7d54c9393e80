/*
 * Lets the user build and edit a flight route kept in the shared static MainActivity.currentRoute
 * list, and read or write that route as files. onCreate binds the views and may import route XML
 * passed in the intent extras, and displayRoute then redraws the list, the total distance and the
 * button states. Every edit method changes the shared list, sets MainActivity.newRouteCreated so
 * the main map knows the route changed, and calls displayRoute again. Three static parsers turn
 * GPX, FPL and .route XML into RoutePoint lists, and loadSavedRoute picks one by file extension.
 * Saving and sharing both go through saveRouteGPX, which writes GPX 1.1.
 */
package de.ralvavo.simplevfr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.FilePickerDialog;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NOTAMDialog;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.RoutePointListAdapter;
import de.ralvavo.simplevfr.util.SRSSDialog;
import de.ralvavo.simplevfr.util.SearchWayPointDialog;
import de.ralvavo.simplevfr.util.WeatherDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/************************************************************************************************************************************************************
 *
 * Activity for route planning
 *
 ************************************************************************************************************************************************************/
public class RoutePlanningActivity extends AppCompatActivity {
    /**
     * File extensions, without the leading dot. The file picker offers files with these
     * extensions, and shareRoute and saveRoute strip each of them from the route name to get a
     * title. Every entry has a matching parser branch in loadSavedRoute and importDataFromIntent.
     */
    public static String[] allowedExtensions = {"gpx","fpl","route"};
    private Button saveBtn;
    private Button shareBtn;
    private Button deleteBtn;
    private Button revertBtn;
    private Button notamBtn;
    private Button weatherBtn;
    private Button timesBtn;
    /**
     * Read by displayRoute for the distance unit and for the weather key check; set once in
     * onCreate before the first displayRoute call.
     */
    private SharedPreferences sharedPreferences;
    private LinearLayout noRouteContainer;
    private LinearLayout routeContainer;
    private ListView routeList;
    private TextView routeSummary;

    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Create template for Activity
     *  @param savedInstanceState Bundle
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or those lookups return
        // null.
        setContentView(R.layout.activity_route_planning);

        // ExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // Enable back button
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Read shared preferences
        sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(this);

        // Define callback for back button
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The system back path and the action-bar home path in onOptionsItemSelected both
                // finish with RESULT_FIRST_USER and an empty intent, so the caller sees the same
                // result either way.
                Intent returnIntent = new Intent();
                Logger.debug("Closing route planning activity");
                setResult(RESULT_FIRST_USER, returnIntent);
                finish();
            }
        };
        // Binding the callback to this activity's lifecycle removes it automatically when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this,callback);

        // Recover views
        this.routeContainer = findViewById(R.id.routeListContainer);
        this.noRouteContainer = findViewById(R.id.noRouteContainer);
        this.routeList = findViewById(R.id.routeList);
        this.routeSummary = findViewById(R.id.routeSummary);
        this.saveBtn = findViewById(R.id.saveRoute);
        this.shareBtn = findViewById(R.id.shareRoute);
        this.deleteBtn = findViewById(R.id.deleteRoute);
        this.revertBtn = findViewById(R.id.revertRoute);
        this.notamBtn = findViewById(R.id.notamsForRoute);
        this.weatherBtn = findViewById(R.id.weatherForRoute);
        this.timesBtn = findViewById(R.id.timesForRoute);


        // Grey out buttons without data connection or without route
        if ( !MainActivity.networkAvailable || MainActivity.currentRoute.size()==0 ) {
            // This is the only place NOTAM and weather are disabled when there is no network.
            // displayRoute re-enables them only inside its networkAvailable branch, so with no
            // network they stay disabled for the life of the activity.
            this.notamBtn.setAlpha(0.5f);
            this.weatherBtn.setAlpha(0.5f);
            this.notamBtn.setEnabled(false);
            this.weatherBtn.setEnabled(false);
        }
        // The sunrise/sunset button needs only a non-empty route, not a data connection.
        if ( MainActivity.currentRoute.size()==0 ) {
            this.timesBtn.setAlpha(0.5f);
            this.timesBtn.setEnabled(false);
        }

        // Check if a route has been passed
        if ( getIntent().getExtras() != null ) {
            // "doc" carries the route file's XML text, and "fullpath" carries its path, whose
            // extension picks the parser. If "fullpath" is absent, the endsWith call inside
            // importDataFromIntent throws within its try block, and the load-error toast is shown.
            String routeData = (String) getIntent().getExtras().get("doc");
            if ( routeData != null ) {
                String fullpath = (String) getIntent().getExtras().get("fullpath");
                // The import runs before displayRoute so that the first screen already shows the
                // imported route.
                importDataFromIntent(routeData,fullpath);
            }
        }

        // Display current route
        displayRoute();
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Manage button visibility
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    private void manageButtons() {

        // Save, share and revert need at least two points, while delete needs only one. For
        // example, a one-point route enables only delete, and an empty route disables all four.
        if ( MainActivity.currentRoute.size()<2 ) {

            // Each button is both disabled and made non-clickable, and the 0.5 alpha is the visual
            // cue for that state.
            this.saveBtn.setEnabled(false);
            this.saveBtn.setClickable(false);
            this.saveBtn.setAlpha(0.5f);
            this.shareBtn.setEnabled(false);
            this.shareBtn.setClickable(false);
            this.shareBtn.setAlpha(0.5f);
            this.revertBtn.setEnabled(false);
            this.revertBtn.setClickable(false);
            this.revertBtn.setAlpha(0.5f);
            if ( MainActivity.currentRoute.size()==0 ) {
                this.deleteBtn.setEnabled(false);
                this.deleteBtn.setClickable(false);
                this.deleteBtn.setAlpha(0.5f);
            } else {
                this.deleteBtn.setEnabled(true);
                this.deleteBtn.setClickable(true);
                this.deleteBtn.setAlpha(1.0f);
            }

        } else {

            this.saveBtn.setEnabled(true);
            this.saveBtn.setClickable(true);
            this.saveBtn.setAlpha(1.0f);
            this.shareBtn.setEnabled(true);
            this.shareBtn.setClickable(true);
            this.shareBtn.setAlpha(1.0f);
            this.revertBtn.setEnabled(true);
            this.revertBtn.setClickable(true);
            this.revertBtn.setAlpha(1.0f);
            this.deleteBtn.setEnabled(true);
            this.deleteBtn.setClickable(true);
            this.deleteBtn.setAlpha(1.0f);

        }

    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Display current route, if any
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    private void displayRoute() {

        // Reused as the output array for every Location.distanceBetween call; only index 0, the
        // distance in meters, is read.
        float[] results = new float[1];

        // Manage button visibility
        manageButtons();

        // Check DPI
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpi = displayMetrics.densityDpi;
        // Scale from dp to pixels. DENSITY_DEFAULT is 160, so a 480 dpi screen gives 480/160 =
        // 3.0.
        float density = dpi/DisplayMetrics.DENSITY_DEFAULT;

        // Update containers
        if ( MainActivity.currentRoute.size()==0 ) {

            // No valid route defined
            noRouteContainer.setVisibility(View.VISIBLE);
            // Empty route: the placeholder is shown, and the list and summary container are
            // hidden.
            routeContainer.setVisibility(View.GONE);

            // Grey out buttons
            this.notamBtn.setAlpha(0.5f);
            // With no points, NOTAM, weather and times are all disabled regardless of network
            // state.
            this.weatherBtn.setAlpha(0.5f);
            this.timesBtn.setAlpha(0.5f);
            this.notamBtn.setEnabled(false);
            this.weatherBtn.setEnabled(false);
            this.timesBtn.setEnabled(false);

        } else {

            noRouteContainer.setVisibility(View.GONE);
            routeContainer.setVisibility(View.VISIBLE);

            // Enable buttons
            if ( MainActivity.networkAvailable ) {
                // These are only touched when a connection exists. Otherwise they keep the
                // disabled state set in onCreate.
                this.notamBtn.setAlpha(1.0f);
                this.notamBtn.setEnabled(true);
                // Weather also needs a non-empty "openWeatherMapAPIKey" preference. The "" default
                // means an unset key leaves the button disabled.
                if ( sharedPreferences.getString("openWeatherMapAPIKey","").length()!=0 ) {
                    this.weatherBtn.setAlpha(1.0f);
                    this.weatherBtn.setEnabled(true);
                } else {
                    this.weatherBtn.setAlpha(0.5f);
                    this.weatherBtn.setEnabled(false);
                }
            }
            this.timesBtn.setAlpha(1.0f);
            this.timesBtn.setEnabled(true);

            // A new adapter is built on every redraw over the current list object. This is why
            // revertRoute, which swaps the list reference, is still reflected after displayRoute.
            RoutePointListAdapter adapter = new RoutePointListAdapter(this,MainActivity.currentRoute,true,null);
            this.routeList.setAdapter(adapter);

            // Update List size for scrolling
            ViewGroup.LayoutParams params = this.routeList.getLayoutParams();

            // The list is sized to fit every row: 100 dp per point converted to pixels, plus one
            // divider between each pair of rows. For example, 4 points at density 2.0 with a 1 px
            // divider give 4*100*2 + 1*3 = 803 px.
            params.height = (int)(MainActivity.currentRoute.size()*100*density) + (routeList.getDividerHeight() * (routeList.getCount()-1));


            this.routeList.setLayoutParams(params);

            // If more than a point, compute total distance
            if ( MainActivity.currentRoute.size()>1 ) {

                float totalDistance = 0f;
                // The total is the sum of the great-circle legs between consecutive points, in
                // meters. It is not the straight-line distance from first to last point.
                for ( int i=1; i<MainActivity.currentRoute.size(); i++ ) {
                    RoutePoint rp1 = MainActivity.currentRoute.get(i-1);
                    RoutePoint rp2 = MainActivity.currentRoute.get(i);
                    Location.distanceBetween(rp1.latitude,rp1.longitude,rp2.latitude,rp2.longitude,results);
                    totalDistance = totalDistance + results[0];
                }

                // Update total distance
                String summary;
                // The preference defaults to true, meaning nautical miles (1852 m each). Both
                // units are truncated, not rounded, so 10000 m shows as 5 NM (5.399) or 10 Km.
                if ( sharedPreferences.getBoolean("settingsUnitsDistance", true) ) {
                    summary = String.format("%s: %d NM",this.getString(R.string.totalDistance),(int)(totalDistance/1852.0f));
                } else {
                    summary = String.format("%s: %d Km",this.getString(R.string.totalDistance),(int)(totalDistance/1000.0f));
                }
                routeSummary.setText(summary);
                // The summary is shown only in this two-or-more-points branch. A single point
                // hides it in the else branch below.
                routeSummary.setVisibility(View.VISIBLE);

            } else {
                // 1 point only, hide summary
                routeSummary.setVisibility(View.GONE);
            }

        }

    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Show weather information for all route points
     *  @param v View - required by xml event
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void weatherCheck(final View v) {
        // Opened from the layout's click handler; the view argument is unused. This activity does
        // no further work after the dialog is shown.
        WeatherDialog weatherDialog = new WeatherDialog(this);
        weatherDialog.showDialog();
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Show NOTAM information for all route points
     *  @param v View - required by xml event
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void notamsCheck(final View v) {
        // Like weatherCheck, this only opens the dialog. The button that calls it is enabled only
        // with a network and a non-empty route.
        NOTAMDialog notamDialog = new NOTAMDialog(this);
        notamDialog.showDialog();
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Show Sunrise/Sunset for all route points
     *  @param v View - required by xml event
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void timesCheck(final View v) {
        // Opened by the times button, which displayRoute enables whenever the route has at least
        // one point.
        SRSSDialog srssDialog = new SRSSDialog(this);
        srssDialog.showDialog();
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Add a new waypoint
     *  @param v View - required by xml event
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void addWaypoint(View v) {

        // Search new point
        SearchWayPointDialog swp = new SearchWayPointDialog(this);
        // A status of 1 means a point was selected. Any other value adds nothing, but the route is
        // still redrawn and newRouteCreated is still set below.
        int status = swp.showDialog();

        // Add point if status==1
        if ( status==1 ) {
            RoutePoint tp = swp.getSelectedPoint();
            Logger.debug("Adding "+tp.name);
            // New points are appended at the end; addIntermediate inserts in the middle instead.
            MainActivity.currentRoute.add(tp);
        }

        // Update route
        displayRoute();

        // Indicate to main map that a new route has been generated
        MainActivity.newRouteCreated = true;

    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Delete waypoint
     *  @param pos int - Waypoint to delete
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void deleteWaypoint(int pos) {
        Logger.debug("Deleting waypoint "+pos);
        // Removal is by index. A pos outside 0..size-1 makes ArrayList throw
        // IndexOutOfBoundsException before the redraw.
        MainActivity.currentRoute.remove(pos);
        this.displayRoute();
        // Indicate to main map that a new route has been generated
        MainActivity.newRouteCreated = true;
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Move up waypoint
     *  @param pos int - Waypoint to move
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void moveUpWaypoint(int pos) {
        // Index 0 has nothing above it. For example, with [A,B,C] and pos 2, C is removed to give
        // [A,B], then reinserted at 1 to give [A,C,B].
        if ( pos>0 ) {
            Logger.debug("Moving waypoint " + pos + " up");
            RoutePoint tp = MainActivity.currentRoute.get(pos);
            MainActivity.currentRoute.remove(pos);
            MainActivity.currentRoute.add(pos - 1, tp);
            this.displayRoute();
            // Indicate to main map that a new route has been generated
            MainActivity.newRouteCreated = true;
        } else {
            Logger.warn("Invalid moving up for position 0");
        }
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Add waypoint after selected position
     *  @param pos int - after waypoint to move
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void addIntermediate(int pos) {

        // Search new point
        SearchWayPointDialog swp = new SearchWayPointDialog(this);
        int status = swp.showDialog();

        // Add point if status==1
        if ( status==1 ) {
            RoutePoint tp = swp.getSelectedPoint();
            Logger.debug("Adding " + tp.name + " at positon "+pos);
            // Inserting at pos+1 places the new point directly after the chosen one. When pos is
            // the last index, this is the same as appending.
            MainActivity.currentRoute.add(pos + 1, tp);

            // Indicate to main map that a new route has been generated
            MainActivity.newRouteCreated = true;
        }

        // Update route
        displayRoute();

    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Move down waypoint
     *  @param pos int - Waypoint to move
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void moveDownWaypoint(int pos) {
        // The last index has nothing below it. For example, with [A,B,C] and pos 0, A is removed
        // to give [B,C], then reinserted at 1 to give [B,A,C].
        if ( pos<MainActivity.currentRoute.size()-1 ) {
            Logger.debug("Moving waypoint " + pos + " down");
            RoutePoint tp = MainActivity.currentRoute.get(pos);
            MainActivity.currentRoute.remove(pos);
            MainActivity.currentRoute.add(pos + 1, tp);

            // Indicate to main map that a new route has been generated
            MainActivity.newRouteCreated = true;

            this.displayRoute();
        } else {
            Logger.warn("Invalid moving down for position "+pos);
        }
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Remove existing route
     *  @param v View - required by xml event
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void deleteRoute(View v) {
        Logger.debug("Deleting current route");
        // Clears the shared list in place and resets the active point index to -1 and the route
        // name to "". This is the same state loadRoute sets before it loads a file.
        MainActivity.currentRoute.clear();
        MainActivity.currentRoutePoint = -1;
        MainActivity.currentRouteName = "";
        // Indicate to main map that a new route has been generated
        MainActivity.newRouteCreated = true;
        this.displayRoute();
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Revert existing route
     *  @param v View - required by xml event
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void revertRoute(View v) {
        Logger.debug("Reverting current route");
        // Builds a reversed copy and replaces the shared reference rather than reversing in place.
        // Any code still holding the old list keeps the old order. The RoutePoint objects
        // themselves are shared by both lists.
        ArrayList<RoutePoint> revert = new ArrayList<>();
        for ( int i=MainActivity.currentRoute.size()-1; i>=0; i-- ) {
            revert.add(MainActivity.currentRoute.get(i));
        }
        // The reassignment is visible to MainActivity right away, and displayRoute below builds a
        // new adapter over the new list.
        MainActivity.currentRoute = revert;
        // Indicate to main map that a new route has been generated
        MainActivity.newRouteCreated = true;
        this.displayRoute();
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Return route from skydeamon format
     *  @param context Context
     *  @param doc Document - SkyDaemon XML
     *  @return ArrayList of RoutePoint
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    private static ArrayList<RoutePoint> loadSkyDaemonRoute(Context context, Document doc) {
        // Each RoutePoint element becomes one point, in document order. A missing Coord or Name
        // element, or a malformed coordinate, throws and propagates to the caller.
        ArrayList<RoutePoint> route = new ArrayList<>();

        // get a nodeList of xml
        NodeList nodeList = doc.getElementsByTagName("RoutePoint");

        // Iterate through the waypoints
        for (int i = 0; i < nodeList.getLength(); i++) {

            RoutePoint tp = new RoutePoint();

            Element wp = (Element) nodeList.item(i);

            // Compute coordinates; the sign of the degrees (south, west) applies to the minutes
            // and seconds too, also for "-0"
            String coord = wp.getElementsByTagName("Coord").item(0).getTextContent();
            // Coord is "lat,lon", and each half is degrees.minutes.seconds separated by dots. For
            // example, "-12.30.36" gives (12 + 30/60 + 36/3600) * -1 = -12.51. Fewer than three
            // dot-separated parts throws ArrayIndexOutOfBoundsException.
            String[] tokens = coord.split(",");
            String[] geoLat = tokens[0].split("\\.");
            tp.latitude = (Math.abs(Double.valueOf(geoLat[0])) + Double.valueOf(geoLat[1]) / 60 + Double.valueOf(geoLat[2]) / 3600) * (geoLat[0].startsWith("-") ? -1 : 1);
            String[] geoLon = tokens[1].split("\\.");
            tp.longitude = (Math.abs(Double.valueOf(geoLon[0])) + Double.valueOf(geoLon[1]) / 60 + Double.valueOf(geoLon[2]) / 3600) * (geoLon[0].startsWith("-") ? -1 : 1);

            // Name
            tp.name = wp.getElementsByTagName("Name").item(0).getTextContent();

            // Point type
            if ( wp.getElementsByTagName("PointType")!=null && wp.getElementsByTagName("PointType").item(0)!=null ) {
                // Code "3" is an airport keyed by its Key element, and code "6" is a reporting
                // point. Any other code is OTHER with no database link. Without a PointType
                // element, the type fields keep the values the new RoutePoint starts with.
                String ptxt = wp.getElementsByTagName("PointType").item(0).getTextContent();
                if (ptxt.equals("3")) {
                    tp.type = RoutePoint.PointType.AIRPORT;
                    tp.icao = wp.getElementsByTagName("Key").item(0).getTextContent();
                    tp.pointType = "AIRPORT";
                    tp.dbTable = "airports";
                    // The database id is looked up by the Key text in the airports table.
                    tp.dbID = Airports.getPointID(context, tp.icao, tp.dbTable);
                } else if ( ptxt.equals("6") ) {
                    tp.icao = wp.getElementsByTagName("Key").item(0).getTextContent();
                    tp.dbID = Airports.getPointID(context,tp.icao,"compulsory_reporting_points");
                    // The compulsory reporting point table is tried first, and -1 is treated as
                    // not found. On a miss, the same key is looked up again in reporting_points,
                    // so one code covers both kinds.
                    if ( tp.dbID != -1 ) {
                        tp.type = RoutePoint.PointType.COMPULSORY_REPORTING_POINT;
                        tp.pointType = "CRP";
                        tp.dbTable = "compulsory_reporting_points";
                    } else {
                        tp.type = RoutePoint.PointType.REPORTING_POINT;
                        tp.pointType = "RP";
                        tp.dbTable = "reporting_points";
                        tp.dbID = Airports.getPointID(context, tp.icao, tp.dbTable);
                    }
                } else {
                    tp.type = RoutePoint.PointType.OTHER;
                    tp.dbTable = null;
                    tp.pointType = null;
                    tp.dbID = -1;
                }
            }
            route.add(tp);
        }

        return route;
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Return route from fpl format
     *  @param context Context
     *  @param doc Document - FPL XML
     *  @return ArrayList of RoutePoint
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    private static ArrayList<RoutePoint> loadFPLRoute(Context context, Document doc) {

        // The parse runs in two passes. First every waypoint definition is collected in tmpList,
        // then the route-point elements supply the flight order by identifier.
        ArrayList<RoutePoint> tmpList = new ArrayList<>();
        ArrayList<RoutePoint> route = new ArrayList<>();

        // get a nodeList of xml
        NodeList nodeList = doc.getElementsByTagName("waypoint");

        // Iterate through the waypoints
        for (int i = 0; i < nodeList.getLength(); i++) {

            RoutePoint tp = new RoutePoint();

            Element wp = (Element) nodeList.item(i);

            // Compute coordinates
            tp.latitude = Double.valueOf(wp.getElementsByTagName("lat").item(0).getTextContent());
            tp.longitude = Double.valueOf(wp.getElementsByTagName("lon").item(0).getTextContent());

            // Name
            tp.name = wp.getElementsByTagName("identifier").item(0).getTextContent();

            // Point type
            if ( wp.getElementsByTagName("type")!=null && wp.getElementsByTagName("type").item(0)!=null ) {
                String ptxt = wp.getElementsByTagName("type").item(0).getTextContent();
                // Type mapping: AIRPORT goes to airports, NDB and VOR to navaids, INT-VRP to
                // compulsory reporting points, INT to reporting points, and USER WAYPOINT to
                // waypoints. Anything else is OTHER with dbID -1.
                if (ptxt.equals("AIRPORT")) {
                    tp.type = RoutePoint.PointType.AIRPORT;
                    tp.icao = wp.getElementsByTagName("identifier").item(0).getTextContent();
                    tp.pointType = "AIRPORT";
                    tp.dbTable = "airports";
                    tp.dbID = Airports.getPointID(context, tp.icao, tp.dbTable);
                } else if ( ptxt.equals("NDB") || ptxt.equals("VOR") ) {
                    tp.type = RoutePoint.PointType.NAVAID;
                    tp.pointType = "NAVAID";
                    tp.dbTable = "navaids";
                    // Navaids, reporting points and user waypoints are looked up by the identifier
                    // stored as name. Airports and compulsory points copy the same text into icao
                    // and look up by that.
                    tp.dbID = Airports.getPointID(context, tp.name, tp.dbTable);
                } else if ( ptxt.equals("INT-VRP") ) {
                        tp.type = RoutePoint.PointType.COMPULSORY_REPORTING_POINT;
                        tp.icao = wp.getElementsByTagName("identifier").item(0).getTextContent();
                        tp.pointType = "CRP";
                        tp.dbTable = "compulsory_reporting_points";
                        tp.dbID = Airports.getPointID(context, tp.icao, tp.dbTable);
                } else if ( ptxt.equals("INT") ) {
                    tp.type = RoutePoint.PointType.REPORTING_POINT;
                    tp.pointType = "RP";
                    tp.dbTable = "reporting_points";
                    tp.dbID = Airports.getPointID(context, tp.name, tp.dbTable);
                } else if ( ptxt.equals("USER WAYPOINT") ) {
                    tp.type = RoutePoint.PointType.WAYPOINT;
                    tp.pointType = "WP";
                    tp.dbTable = "waypoints";
                    tp.dbID = Airports.getPointID(context, tp.name, tp.dbTable);
                } else {
                    tp.type = RoutePoint.PointType.OTHER;
                    tp.dbTable = null;
                    tp.pointType = null;
                    tp.dbID = -1;
                }
            }

            tmpList.add(tp);
        }

        // Now we have all possible points, need to filter with route
        nodeList = doc.getElementsByTagName("route-point");
        // For each route-point, every collected waypoint whose name equals its identifier is
        // appended. An identifier with no definition is silently dropped. For example,
        // route-points A, X, B with definitions A and B give [A, B].
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element wp = (Element) nodeList.item(i);
            String waypoint_name = wp.getElementsByTagName("waypoint-identifier").item(0).getTextContent();
            for ( int j=0; j<tmpList.size(); j++ ) {
                RoutePoint rp = tmpList.get(j);
                if ( rp.name.equals(waypoint_name) ) {
                    // The same RoutePoint object is appended each time its identifier appears. A
                    // waypoint referenced twice therefore fills two list slots with one shared
                    // instance.
                    route.add(rp);
                }
            }
        }

        // Points defined only in the waypoint table and never referenced by a route-point are not
        // returned.
        return route;
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Return route from gpx format
     *  @param context Context
     *  @param doc Document - GPX XML
     *  @return ArrayList of RoutePoint
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    private static ArrayList<RoutePoint> loadGPXRoute(Context context, Document doc) {
        ArrayList<RoutePoint> route = new ArrayList<>();

        // get a nodeList of routepoints
        NodeList nodeList = doc.getElementsByTagName("rtept");

        // Iterate through the waypoints
        for (int i = 0; i < nodeList.getLength(); i++) {

            RoutePoint tp = new RoutePoint();

            Element rtept = (Element) nodeList.item(i);
            // DOM getAttribute returns "" for a missing attribute, so a route point without lat or
            // lon throws NumberFormatException here.
            tp.latitude = Double.valueOf(rtept.getAttribute("lat"));
            tp.longitude = Double.valueOf(rtept.getAttribute("lon"));

            // Name
            tp.name = rtept.getElementsByTagName("name").item(0).getTextContent();

            // Type
            if ( rtept.getElementsByTagName("type")!=null && rtept.getElementsByTagName("type").item(0)!=null ) {
                // These type strings are the same ones saveRouteGPX writes, so a route saved by
                // this activity reads back with the same point kinds. Airports and compulsory
                // points take their icao from desc, and the other kinds are looked up by name.
                String type = rtept.getElementsByTagName("type").item(0).getTextContent();
                if ( type.equals("airport") ) {
                    tp.type = RoutePoint.PointType.AIRPORT;
                    tp.icao = rtept.getElementsByTagName("desc").item(0).getTextContent();
                    tp.pointType = "AIRPORT";
                    tp.dbTable = "airports";
                    tp.dbID = Airports.getPointID(context, tp.icao, tp.dbTable);
                } else if (type.equals("navaid") ) {
                    tp.type = RoutePoint.PointType.NAVAID;
                    tp.pointType = "NAVAID";
                    tp.dbTable = "navaids";
                    tp.dbID = Airports.getPointID(context, tp.name, tp.dbTable);
                } else if (type.equals("compulsoryreportingpoint") ) {
                    tp.type = RoutePoint.PointType.COMPULSORY_REPORTING_POINT;
                    tp.icao = rtept.getElementsByTagName("desc").item(0).getTextContent();
                    tp.pointType = "CRP";
                    tp.dbTable = "compulsory_reporting_points";
                    tp.dbID = Airports.getPointID(context, tp.icao, tp.dbTable);
                } else if (type.equals("reportingpoint") ) {
                    tp.type = RoutePoint.PointType.REPORTING_POINT;
                    tp.pointType = "RP";
                    tp.dbTable = "reporting_points";
                    tp.dbID = Airports.getPointID(context, tp.name, tp.dbTable);
                } else if (type.equals("ifr_reportingpoint") ) {
                    tp.type = RoutePoint.PointType.IFR_REPORTING_POINT;
                    tp.pointType = "IFRRP";
                    tp.dbTable = "ifr_reporting_points";
                    tp.dbID = Airports.getPointID(context, tp.name, tp.dbTable);
                } else if (type.equals("waypoint") ) {
                    tp.type = RoutePoint.PointType.WAYPOINT;
                    tp.pointType = "WP";
                    tp.dbTable = "waypoints";
                    tp.dbID = Airports.getPointID(context, tp.name, tp.dbTable);
                } else {
                    tp.type = RoutePoint.PointType.OTHER;
                    tp.dbTable = null;
                    tp.pointType = null;
                    // Unrecognised type text, including the empty text saveRouteGPX writes for
                    // OTHER, maps back to OTHER.
                    tp.dbID = -1;
                }
            } else {
                // Only one icao, made some guesses
                if ( rtept.getElementsByTagName("sym")!=null && rtept.getElementsByTagName("sym").item(0)!=null ) {
                    // Without a type element, the sym text, when present, serves as the identifier
                    // for the guesses below.
                    tp.icao = rtept.getElementsByTagName("sym").item(0).getTextContent();
                }
                // Check different cases
                if ( tp.name != null && tp.icao != null && tp.icao.equals(tp.name) ) {
                    tp.type = RoutePoint.PointType.REPORTING_POINT;
                    tp.pointType = "RP";
                    tp.dbTable = null;
                    tp.dbID = -1;
                } else if ( tp.icao == null ) {
                    tp.type = RoutePoint.PointType.OTHER;
                    tp.pointType = null;
                    tp.dbTable = null;
                    tp.dbID = -1;
                } else {
                    tp.type = RoutePoint.PointType.AIRPORT;
                    tp.pointType = "AIRPORT";
                    tp.dbTable = null;
                    tp.dbID = -1;
                }
            }
            route.add(tp);
        }

        return route;
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Import route from data passed to intent
     *  @param routeData String - routes passed to activity
     *  @param fullpath String - file location
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    private void importDataFromIntent(String routeData,String fullpath) {
        // Any failure in this block, whether XML parsing, number parsing or a missing element,
        // ends in the catch block with a toast. currentRoute is only replaced after a parser
        // returns, so a failed import leaves the previous route untouched.
        try {
            // Recover document
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            Document doc = db.parse(new ByteArrayInputStream(routeData.getBytes()));

            // The extension decides the parser. A path with none of the three extensions parses
            // the XML but leaves the current route and flags unchanged.
            if ( fullpath.endsWith(".gpx") ) {
                Logger.debug("Import GPX file");
                // Read route - this procedure is using the existing DB (needed to pick airports/reporting points)
                MainActivity.currentRoute = RoutePlanningActivity.loadGPXRoute(getApplicationContext(), doc);
                // After a successful import, the active index starts at the first point and the
                // map is told to redraw.
                MainActivity.currentRoutePoint = 0;
                MainActivity.newRouteCreated = true;

            } else if ( fullpath.endsWith(".fpl") ) {
                Logger.debug("Import FPL file");
                // Read route - this procedure is using the existing DB (needed to pick airports/reporting points)
                MainActivity.currentRoute = RoutePlanningActivity.loadFPLRoute(getApplicationContext(), doc);
                MainActivity.currentRoutePoint = 0;
                MainActivity.newRouteCreated = true;
            } else if ( fullpath.endsWith(".route") ) {
                Logger.debug("Import SkyDaemon file");
                // Read route - this procedure is using the existing DB (needed to pick airports/reporting points)
                MainActivity.currentRoute = RoutePlanningActivity.loadSkyDaemonRoute(getApplicationContext(),doc);
                MainActivity.currentRoutePoint = 0;
                MainActivity.newRouteCreated = true;
            }
        } catch ( Exception e ) {
            Logger.notice("Unable to import data");
            Logger.notice(e);
            Toast.makeText(getApplicationContext(),getString(R.string.problemLoadingRoute), Toast.LENGTH_LONG).show();
        }

    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Load a previously saved route from the route directory
     *  @param context Context
     *  @param routeName String
     *  @return ArrayList of RoutePoint, null if the extension is not supported
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public static ArrayList<RoutePoint> loadSavedRoute(Context context, String routeName) throws ParserConfigurationException, IOException, SAXException {
        // The name is resolved relative to MainActivity.routeDir, so routeName is expected to be a
        // bare file name such as "alps.gpx".
        File file = new File(MainActivity.routeDir+"/"+routeName);

        // Remains null when the name ends in none of the three extensions. Parser and I/O
        // exceptions are declared and left for the caller to handle.
        ArrayList<RoutePoint> rpList = null;

        // Check if GPX
        if ( routeName.endsWith(".gpx") ) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            rpList = loadGPXRoute(context,doc);
        }

        // Check if FPL
        if ( routeName.endsWith(".fpl") ) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            rpList = loadFPLRoute(context,doc);
        }

        // Check if ROUTES
        if ( routeName.endsWith(".route") ) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            rpList = loadSkyDaemonRoute(context,doc);
        }

        return rpList;
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Let the user pick a saved route and load it
     *  @param v View - required by xml event
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void loadRoute(View v) {

        // showDialog returns 1 when a file was chosen; the remaining arguments are passed through
        // unchanged.
        FilePickerDialog fpd = new FilePickerDialog(this, MainActivity.routeDir,getString(R.string.routeSelectTitle),RoutePlanningActivity.allowedExtensions,true,true );
        int fpdRet = fpd.showDialog();
        if ( fpdRet == 1 ) {
            try {
                // The route is cleared and the name is set before loading. If loadSavedRoute
                // throws, the route stays empty with index -1, and currentRouteName already holds
                // the chosen file name.
                MainActivity.currentRoute.clear();
                MainActivity.currentRoutePoint = -1;
                String route = fpd.getSelectedFile();
                Logger.debug(String.format("Loading Route '%s'",route));
                MainActivity.currentRouteName = route;
                // A successful load replaces the list reference, and displayRoute below builds a
                // new adapter over it.
                MainActivity.currentRoute = RoutePlanningActivity.loadSavedRoute(this.getApplicationContext(),route);
                MainActivity.currentRoutePoint = 0;
                // Indicate to main map that a new route has been generated
                MainActivity.newRouteCreated = true;
            } catch (Exception e) {
                Logger.notice("Unable to load file");
                Logger.notice(e);
                Toast.makeText(getApplicationContext(),getString(R.string.problemLoadingRoute), Toast.LENGTH_LONG).show();
            }
        }

        // Display route
        displayRoute();
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Share route
     *  @param v View - required by xml event
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void shareRoute(View v) {
        // Uses the route name with every allowed extension removed. String.replace drops each
        // occurrence anywhere in the name, so "alps.gpx" becomes "alps".
        String title = "";
        if ( MainActivity.currentRouteName!=null ) {
            title = MainActivity.currentRouteName;
            for ( int i=0; i<allowedExtensions.length; i++ ) {
                title = title.replace("."+allowedExtensions[i],"");
            }
        } else {
            // get(0) and the last index both assume a non-empty route. The share button is only
            // enabled by manageButtons when there are at least two points.
            RoutePoint rp1 = MainActivity.currentRoute.get(0);
            RoutePoint rp2 = MainActivity.currentRoute.get(MainActivity.currentRoute.size()-1);
            String n1 = "WP1";
            if ( rp1.type!= RoutePoint.PointType.OTHER ) {
                n1 = rp1.name;
            }
            String n2 = "WP1";
            if ( rp2.type!= RoutePoint.PointType.OTHER ) {
                n2 = rp2.name;
            }
            // An unnamed route is titled from its endpoints. For example, endpoints named A and B
            // give "route_A_B".
            title = String.format("route_%s_%s",n1,n2);
        }
        String fname = title + ".gpx";
        Logger.debug(String.format("Sharing route '%s'",fname));

        try {
            // Create dir to store files
            File folder = new File(getCacheDir()+"/flights");
            Logger.debug("DIR: "+folder.getAbsolutePath());
            if (!folder.exists() && !folder.isDirectory()) {
                folder.mkdir();
            }
            // Save route to cache dir
            File gpxFile = new File(getCacheDir(),"flights/"+fname.replaceAll(" ","%20"));

            saveRouteGPX(gpxFile, fname.replaceAll(" ","%20"));

            // Create sharing intent and send file
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/xml");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareRoute));
            // Share the file through the FileProvider
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "de.ralvavo.simplevfr.fileprovider", gpxFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The read grant lets the receiving app open the content URI without any file
            // permission of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.shareRoute)));

        } catch (Exception e) {
            Logger.notice("Unable to export file");
            Logger.notice(e);
            Toast.makeText(getApplicationContext(),getString(R.string.problemSharingRoute), Toast.LENGTH_LONG).show();
        }
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Save route
     *  @param v View - required by xml event
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    public void saveRoute(View v) {

        // Define internal variables
        File[] file = new File[1];

        // The dialog is asynchronous. This method returns right after show(), and the actual write
        // happens in the positive button callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.saveRoute));

        // Define view
        final View customLayout = getLayoutInflater().inflate(R.layout.save_route_dialog, null);

        // Fill name if available
        EditText routeName = customLayout.findViewById(R.id.routeName);
        // The name field is prefilled with the current route name, with allowed extensions
        // stripped. A loaded ".fpl" or ".route" file is therefore offered under the same base
        // name, and saving it writes a ".gpx" file.
        if ( MainActivity.currentRouteName != null ) {
            String title = MainActivity.currentRouteName;
            for ( int i=0; i<allowedExtensions.length; i++ ) {
                title = title.replace("."+allowedExtensions[i],"");
            }
            routeName.setText(title);
        }

        builder.setView(customLayout);

        // add a button
        builder.setPositiveButton(getString(R.string.saveBtn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int wich) {
                // send data from the AlertDialog to the Activity
                EditText name = customLayout.findViewById(R.id.routeName);
                String title = name.getText().toString();
                // The route name is updated before the write, so it changes even if saving fails.
                MainActivity.currentRouteName = title;
                Logger.debug(String.format("Saving Route '%s'",title));
                try {
                    // A single-element array is used because the anonymous listener may not assign
                    // a captured local variable. Spaces are turned into "%20" as in shareRoute. An
                    // empty name produces the file ".gpx".
                    file[0] = new File(MainActivity.routeDir, title.replaceAll(" ", "%20") + ".gpx");
                    saveRouteGPX(file[0], title.replaceAll(" ", "%20") + ".gpx");
                } catch (Exception e) {
                    Logger.notice("Unable to save file");
                    Logger.notice(e);
                    Toast.makeText(getApplicationContext(), getString(R.string.problemSavingRoute), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("Save cancelled");
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        // Cancelling or dismissing the dialog leaves the route and its name unchanged.
        dialog.show();
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Save route to file in GPX format
     *  @param file File - file to save
     *  @param fname String - route name stored in the file
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    private void saveRouteGPX(File file, String fname) throws URISyntaxException, IOException, ParserConfigurationException, TransformerException {

        // Create file
        file.createNewFile();

        // Create XML document
        Document document =  DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        // Define gpx
        Element gpxElement = document.createElementNS("http://www.topografix.com/GPX/1/1","gpx");
        // The root element carries the GPX 1.1 namespace and schema location. The child elements
        // below are created without a namespace.
        gpxElement.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
        gpxElement.setAttribute("xsi:schemaLocation","http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
        gpxElement.setAttribute("version","1.1");
        // The creator attribute is the app's display name from resources.
        gpxElement.setAttribute("creator",getString(R.string.app_name));

        // Define rte
        Element rteElement = document.createElement("rte");

        // Define name of route
        Element rtenameElement = document.createElement("name");
        // The route name stored in the file is fname, including its extension and "%20"
        // substitutions, as passed in by the caller.
        rtenameElement.appendChild(document.createTextNode(fname));

        // The resulting structure is gpx > rte > name followed by one rtept per route point, in
        // list order.
        document.appendChild(gpxElement);
        gpxElement.appendChild(rteElement);

        rteElement.appendChild(rtenameElement);
        for (int i=0; i<MainActivity.currentRoute.size(); i++) {
            RoutePoint point = MainActivity.currentRoute.get(i);
            Element rteptElement = document.createElement("rtept");
            Element nameElement = document.createElement("name");
            nameElement.appendChild(document.createTextNode(point.name));
            Element descElement = document.createElement("desc");
            // desc holds the icao when set, or else the upper-cased name. loadGPXRoute reads desc
            // back as the icao for airports and compulsory points.
            if ( point.icao != null ) {
                descElement.appendChild(document.createTextNode(point.icao));
            } else {
                descElement.appendChild(document.createTextNode(point.name.toUpperCase()));
            }
            Element commentElement = document.createElement("cmt");
            commentElement.appendChild(document.createTextNode(point.name));
            Element typeElement = document.createElement("type");
            // These strings mirror the branches in loadGPXRoute. OTHER writes empty text, which
            // that parser maps back to OTHER.
            switch ( point.type ) {
                case NAVAID:
                    typeElement.appendChild(document.createTextNode("navaid"));
                    break;
                case WAYPOINT:
                    typeElement.appendChild(document.createTextNode("waypoint"));
                    break;
                case AIRPORT:
                    typeElement.appendChild(document.createTextNode("airport"));
                    break;
                case COMPULSORY_REPORTING_POINT:
                    typeElement.appendChild(document.createTextNode("compulsoryreportingpoint"));
                    break;
                case REPORTING_POINT:
                    typeElement.appendChild(document.createTextNode("reportingpoint"));
                    break;
                case IFR_REPORTING_POINT:
                    typeElement.appendChild(document.createTextNode("ifr_reportingpoint"));
                    break;
                case OTHER:
                    typeElement.appendChild(document.createTextNode(""));
                    break;
                default:
                    Logger.notice("INVALID POINT TYPE");
                    break;
            }


            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, which
            // Double.valueOf needs when reading the file back. For example, 48.5 is written as
            // "48.500000000000".
            rteptElement.setAttribute("lat", String.format(Locale.ROOT,"%.12f",point.latitude));
            rteptElement.setAttribute("lon", String.format(Locale.ROOT,"%.12f",point.longitude));

            rteptElement.appendChild(nameElement);
            rteptElement.appendChild(descElement);
            rteptElement.appendChild(commentElement);
            rteptElement.appendChild(typeElement);

            rteElement.appendChild(rteptElement);
        }

        // The default transformer copies the DOM unchanged, and INDENT adds line breaks for
        // readability.
        Transformer tr = TransformerFactory.newInstance().newTransformer();
        tr.setOutputProperty(OutputKeys.INDENT, "yes");
        // Opening the stream truncates the file that createNewFile may have just created.
        // Try-with-resources closes the stream even when transform throws.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            tr.transform(new DOMSource(document), new StreamResult(outputStream));
        }
    }


    /** ---------------------------------------------------------------------------------------------------------------------------------
     *  Method called when back button is pressed
     *  @param item MenuItem
     *  @return True
     * ---------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Check if back (id=16908332)
        int itemId = item.getItemId();

        // Get intent
        Intent returnIntent = new Intent();

        // Check return codes
        if ( itemId == android.R.id.home ) {
            // Same result as the back-press callback, so the caller treats both exits alike.
            Logger.debug("Closing route planning activity");
            setResult(RESULT_FIRST_USER, returnIntent);
            finish();
            return true;
        } else {
            // Other menu items fall through to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }


}
