/*
 * Shows a popup for a tapped map spot, built from element keys written as "TYPE_id". The
 * constructor finds the views and calls getElementsInfo, which queries the local airspace database
 * for each key. It fills the title, icon and row list for the main point (airport, navaid,
 * reporting point, waypoint or FIR data), then lists airspaces and NOTAM areas sorted by floor.
 * When no main point exists, the tapped coordinates become a free waypoint. The RoutePoint built
 * there is what onClick later adds to or removes from the shared MainActivity.currentRoute, saves,
 * or hands to the NOTAM and weather dialogs. Static helpers find the point marker nearest a
 * position and convert elevations between feet, metres and flight levels.
 */
package de.ralvavo.simplevfr.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import net.osmand.SunriseSunset;

import org.apache.commons.lang3.text.WordUtils;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * One onClick serves all eight buttons and tells them apart by view id, so a new button needs both
 * a setOnClickListener call in the constructor and a case in the switch.
 */
public class AirspaceInfoDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * Set by casting the constructor's context, so the dialog can only be created from a
     * MainActivity; any other context throws ClassCastException.
     */
    private MainActivity mainActivity;
    private Context parentContext;
    private SharedPreferences sharedPreferences;
    private MapView mapView;

    private Button cancelButton;
    private Button directToButton;
    private Button addToRouteButton;
    private Button delFromRouteButton;
    private Button saveWPButton;
    private Button notamButton;
    private Button weatherButton;
    private Button extraInfoButton;

    /**
     * Sunrise, sunset and civil twilight times. They are filled only for an airport element, and
     * only then is their container srssInfo made visible.
     */
    private TextView dayStart, nightStart, sr, ss;

    private LinearLayout elementInfo;
    private LinearLayout srssInfo;
    private TextView elementName;
    private ImageView elementIcon;
    /**
     * Rows for the main point; its adapter is set at most once per point branch, and the FIS
     * fallback below checks for a null adapter.
     */
    private ListView airportInfo;
    private ListView airspaceInfo;
    /**
     * Extra airport data filled by Airports.getExtraInfo; the extraInfoButton toggles it between
     * visible and gone.
     */
    private ListView airportExtraInfo;

    /**
     * NOTAM area ids collected from the elements; they are passed to NOTAMDialog together with
     * currentPoint.
     */
    private ArrayList<String> notamForArea;
    /**
     * True only with a network and a non-empty OpenWeatherMap key in the preferences; when false,
     * getElementsInfo greys out the weather button.
     */
    private boolean canWeather;
    /**
     * True with any network; it enables the NOTAM button only when the element is an airport,
     * while NOTAM areas enable it regardless.
     */
    private boolean canNOTAMs;

    /**
     * Built by getElementsInfo; it carries either a database point (type, dbTable, dbID) or, with
     * no main point, type OTHER and the tapped coordinates.
     */
    private RoutePoint currentPoint;
    private IGeoPoint tappedPoint;
    /**
     * Keys such as "AD_42": the text before the first underscore selects the table, the text after
     * it is the row id.
     */
    private ArrayList<String> elementIds;
    /**
     * Route index removed by the Remove button; -1 means the element was not found on the route,
     * and in that case Remove stays hidden.
     */
    private int currentRoutePointIndex;

    /**
     * Order matters: views must be found and notamForArea created before getElementsInfo runs, and
     * the route check after it reads the currentPoint that getElementsInfo creates.
     */
    public AirspaceInfoDialog(Context context, ArrayList<String> airspaceElementsIDs, MapView mapView, IGeoPoint tappedPoint) {
        super(context);

        mainActivity = (MainActivity) context;
        this.tappedPoint = tappedPoint;
        this.mapView = mapView;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        parentContext = context;

        // Android requires window features to be requested before setContentView adds content, so
        // these two lines cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_popup);

        cancelButton = findViewById(R.id.cancel);
        directToButton = findViewById(R.id.directTo);
        addToRouteButton = findViewById(R.id.addToRoute);
        delFromRouteButton = findViewById(R.id.delFromRoute);
        saveWPButton = findViewById(R.id.saveWaypoint);
        notamButton = findViewById(R.id.notamForPoint);
        weatherButton = findViewById(R.id.weatherForPoint);
        extraInfoButton = findViewById(R.id.airportExtraInfoBtn);
        srssInfo = findViewById(R.id.srssInfo);

        cancelButton.setOnClickListener(this);
        directToButton.setOnClickListener(this);
        addToRouteButton.setOnClickListener(this);
        delFromRouteButton.setOnClickListener(this);
        saveWPButton.setOnClickListener(this);
        notamButton.setOnClickListener(this);
        weatherButton.setOnClickListener(this);
        extraInfoButton.setOnClickListener(this);

        // getElementsInfo appends NOTAM area ids here, so the list must exist before that call.
        notamForArea = new ArrayList<>();

        canWeather = false;
        canNOTAMs = false;

        // An empty key counts as no key: weather needs both a network and a stored key, NOTAMs
        // only a network.
        if (MainActivity.networkAvailable) {
            canNOTAMs = true;
            if (sharedPreferences.getString("openWeatherMapAPIKey", "").length() != 0)
                canWeather = true;
        }

        dayStart = findViewById(R.id.dayStart);
        nightStart = findViewById(R.id.nightStart);
        sr = findViewById(R.id.sr);
        ss = findViewById(R.id.ss);

        elementInfo = findViewById(R.id.elementInfo);
        elementName = findViewById(R.id.elementName);
        elementIcon = findViewById(R.id.elementIcon);
        airportInfo = findViewById(R.id.airportInfo);
        airspaceInfo = findViewById(R.id.airspaceInfo);
        airportExtraInfo = findViewById(R.id.airportExtraInfo);

        elementIds = airspaceElementsIDs;

        // Runs the database reads synchronously in the constructor, so creating the dialog blocks
        // until all queries finish.
        getElementsInfo();

        // Widens the window to the screen width after content is set; its height follows the list
        // heights set in getElementsInfo.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The two Location objects are reused on every iteration, with only their coordinates
        // overwritten, to measure route point to tap.
        Location point1 = new Location("");
        Location point2 = new Location("");

        boolean isOnCurrentRoute = false;
        currentRoutePointIndex = -1;

        // The shown element counts as already on the route when a route point lies within 500 m of
        // the tapped location, or, for database points, has the same dbTable and dbID. The last
        // matching index wins, and it is the one Remove deletes.
        for (int i = 0; i < MainActivity.currentRoute.size(); i++) {
            point1.setLatitude(MainActivity.currentRoute.get(i).latitude);
            point1.setLongitude(MainActivity.currentRoute.get(i).longitude);
            point2.setLatitude(tappedPoint.getLatitude());
            point2.setLongitude(tappedPoint.getLongitude());

            // Location.distanceTo returns metres, so a route point 499 m from the tap matches and
            // one 500 m away does not.
            if (point1.distanceTo(point2) < 500) {
                currentRoutePointIndex = i;
                isOnCurrentRoute = true;
            }
            // A free waypoint (OTHER) has no table entry, so only the distance test can match it;
            // database points also match by table and id, even beyond 500 m.
            if (currentPoint.type != RoutePoint.PointType.OTHER && MainActivity.currentRoute.get(i).dbID == currentPoint.dbID && Objects.equals(MainActivity.currentRoute.get(i).dbTable, currentPoint.dbTable)) {
                currentRoutePointIndex = i;
                isOnCurrentRoute = true;
            }
        }
        // Swaps Add for Remove; both buttons never show together once a match is found.
        if (isOnCurrentRoute) {
            addToRouteButton.setVisibility(View.GONE);
            delFromRouteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the whole popup in two passes over elementIds: the first handles FIR and point
     * elements and builds currentPoint, the second gathers airspace and NOTAM area ids into one
     * query each. FIS data only reaches a point's rows when the FIR key comes before that point in
     * elementIds; otherwise the fallback after the loop shows it alone, if no point set an
     * adapter.
     */
    private void getElementsInfo() {
        int iconID = 0;
        boolean hasMainPoint = false;
        String firCallsign = null;
        String firFreq = null;
        String airspaceIDs = "";
        String notamAreaIDs = "";

        // With settingsTime on (the default), both the formatter and the sun calculations use UTC;
        // otherwise both use the device time zone.
        TimeZone gmt = TimeZone.getTimeZone("UTC");
        TimeZone systemTimezone = TimeZone.getDefault();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if (sharedPreferences.getBoolean("settingsTime", true))
            sdf.setTimeZone(gmt);

        // Disabled buttons are also dimmed to half opacity so the user sees they cannot be used.
        if (!canWeather) {
            weatherButton.setEnabled(false);
            weatherButton.setClickable(false);
            weatherButton.setAlpha(0.5f);
        }

        // NOTAMs start disabled; only an airport branch or the presence of NOTAM areas turns the
        // button back on.
        notamButton.setEnabled(false);
        notamButton.setClickable(false);
        notamButton.setAlpha(0.5f);

        currentPoint = new RoutePoint();

        // Scale from dp to pixels: densityDpi 480 over the default 160 gives 3.0, so a 30 dp row
        // becomes 90 px.
        float density = parentContext.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        AirspacesDBHelper adb = new AirspacesDBHelper(getContext());
        SQLiteDatabase db = adb.getReadableDatabase();

        // The first pass handles FIR and point elements; airspace types get a query here, but
        // their rows are skipped below.
        for (int i = 0; i < elementIds.size(); i++) {
            Cursor c;

            Logger.debug("Getting information about " + elementIds.get(i));
            // For "NAVAID_17", type is "NAVAID" and id is "17"; a key without an underscore would
            // make index 1 throw.
            String type = elementIds.get(i).split("_")[0];
            String id = elementIds.get(i).split("_")[1];
            String SQL = "";

            if (type.equals("CTR") || type.equals("AIRSPACE") || type.equals("TMZ") || type.equals("RMZ") || type.equals("RESTRICTED") || type.equals("NRA")) {
                SQL = "SELECT name, category, floor, floorUnit, floorRef, ceiling, ceilingUnit, ceilingRef FROM airspaces WHERE id = ?";
            } else if (type.equals("FIR")) {
                SQL = "SELECT name, callsign, frequency FROM firs WHERE id = ?";

                c = db.rawQuery(SQL, new String[]{id});
                if (c.moveToFirst()) {
                    firCallsign = WordUtils.capitalize(c.getString(1).toLowerCase().replaceAll("\\(.*\\)", ""));
                    // Only the exact uppercase "MHZ" is rewritten, so the frequency reads e.g.
                    // "123.450 MHz".
                    firFreq = c.getString(2).replace("MHZ", "MHz");
                }
                c.close();
            } else if (type.equals("NOTAMAREA")) {
                // The NOTAM area columns are padded with fixed units so the row matches the
                // airspace query's shape; only id and limits come from the table.
                SQL = "SELECT code23 || code45, 'NOTAMAREA', lower, 'FT', 'MSL', upper, 'FT', 'MSL' FROM notamAreas WHERE id = ?";
            } else if (type.equals("REPPOINT")) {
                // Each point type sets currentPoint.type, marks a main point, and picks a fixed
                // icon; navaid and airport icons are chosen later from row data.
                currentPoint.type = RoutePoint.PointType.IFR_REPORTING_POINT;

                SQL = "SELECT name, lat, lng FROM ifr_reporting_points WHERE id = ?";
                hasMainPoint = true;
                iconID = R.drawable.ifr_reportingpoint;
            } else if (type.equals("BREPPOINT")) {
                currentPoint.type = RoutePoint.PointType.REPORTING_POINT;

                SQL = "SELECT name, lat, lng FROM reporting_points WHERE id = ?";
                hasMainPoint = true;
                iconID = R.drawable.reportingpoint;
            } else if (type.equals("WAYPOINT")) {
                currentPoint.type = RoutePoint.PointType.WAYPOINT;

                SQL = "SELECT name, lat, lng FROM waypoints WHERE id = ?";
                hasMainPoint = true;
                iconID = R.drawable.waypoint;
            } else if (type.equals("NAVAID")) {
                currentPoint.type = RoutePoint.PointType.NAVAID;

                SQL = "SELECT name, type, callsign, elevation, elevationUnit, frequency, channel, range, rangeUnit, latitude, longitude FROM navaids WHERE id = ?";
                hasMainPoint = true;
            } else if (type.equals("AD")) {
                currentPoint.type = RoutePoint.PointType.AIRPORT;

                SQL = "SELECT name, icao, type, elevation, elevationUnit, latitude, longitude FROM airports WHERE id = ?";
                hasMainPoint = true;
            } else if (type.equals("CRP")) {
                currentPoint.type = RoutePoint.PointType.COMPULSORY_REPORTING_POINT;

                SQL = "SELECT compulsory_reporting_points.name, compulsory_reporting_points.code, airports.name, airports.icao, airports.id, " +
                        "       compulsory_reporting_points.lat, compulsory_reporting_points.lng " +
                        "FROM compulsory_reporting_points JOIN airports on (compulsory_reporting_points.airport = airports.id) " +
                        "WHERE compulsory_reporting_points.id = ?";
                hasMainPoint = true;
                iconID = R.drawable.compulsoryreportingpoint;
            } else {
                // An unknown type leaves SQL empty, so the element is skipped below without any
                // query.
                Logger.notice("No valid type! It should NOT happens...");
            }

            // Point types and FIR get past the check below; airspace and NOTAM area rows are
            // ignored here and listed in the second pass.
            if (!SQL.isEmpty()) {
                Cursor c2;
                c = db.rawQuery(SQL, new String[]{id});
                if (c.moveToFirst()) {
                    if (!type.equals("CTR") && !type.equals("AIRSPACE") && !type.equals("TMZ") && !type.equals("RMZ") && !type.equals("RESTRICTED") && !type.equals("NRA") && !type.equals("NOTAMAREA")) {
                        elementName.setText(c.getString(0));
                        // Navaid columns: 0 name, 1 type, 2 callsign, 3–4 elevation and unit, 5
                        // frequency, 6 channel, 9–10 coordinates. NDBs show kHz, all other types
                        // MHz.
                        if (type.equals("NAVAID")) {
                            String fStr = "MHz";
                            if (c.getString(1).equals("NDB")) {
                                iconID = R.drawable.ndb;
                                fStr = "kHz";
                            } else if (c.getString(1).equals("DME"))
                                iconID = R.drawable.dme;
                            else if (c.getString(1).equals("VOR") || c.getString(1).equals("DVOR") || c.getString(1).equals("VOR-DME") || c.getString(1).equals("DVOR-DME"))
                                iconID = R.drawable.vor;
                            else if (c.getString(1).equals("VORTAC") || c.getString(1).equals("DVORTAC") || c.getString(1).equals("TACAN"))
                                iconID = R.drawable.vortac;
                            elementName.setText(String.format("%s (%s)", c.getString(0), c.getString(1)));

                            ArrayList<InfoList> infos = new ArrayList<>();
                            // Identifier row: the callsign followed by its Morse pattern from
                            // toMorseCode, separated by four spaces.
                            infos.add(new InfoList(getContext().getString(R.string.adID), String.format("%s    %s", c.getString(2), toMorseCode(c.getString(2)))));

                            // A non-empty channel is appended after a dash, e.g. "115.20 MHz -
                            // 99X"; a null or empty channel gives just frequency and unit.
                            if (c.getString(6) != null && c.getString(6).length() > 0)
                                infos.add(new InfoList("NAV", String.format("%s %s - %s", c.getString(5), fStr, c.getString(6))));
                            else
                                infos.add(new InfoList("NAV", String.format("%s %s", c.getString(5), fStr)));

                            // Elevation follows the units preference (feet by default); the
                            // database unit is lowercased first, which convertElevation tolerates
                            // because it uppercases again.
                            infos.add(new InfoList(getContext().getString(R.string.adElev), convertElevation(parentContext, sharedPreferences.getBoolean("settingsUnitsElevation", true), c.getInt(3), c.getString(4).toLowerCase())));
                            if (firCallsign != null) {
                                infos.add(new InfoList(getContext().getString(R.string.fis), firCallsign));
                                infos.add(new InfoList("", firFreq));
                            }

                            AirportInfoListAdapter airportInfoListAdapter = new AirportInfoListAdapter(getContext(), infos);
                            airportInfo.setAdapter(airportInfoListAdapter);
                            ViewGroup.LayoutParams params = airportInfo.getLayoutParams();
                            // List height is rows × 30 dp plus one divider between each pair of
                            // rows: 3 rows at density 2.0 give 180 px plus 2 dividers.
                            params.height = (int) (infos.size() * 30 * density) + (airportInfo.getDividerHeight() * (airportInfo.getCount() - 1));
                            airportInfo.setLayoutParams(params);

                            // The route point name joins name and navaid type, e.g. "Name - VOR",
                            // and pointType keeps the bare navaid type.
                            currentPoint.name = c.getString(0) + " - " + c.getString(1);
                            currentPoint.pointType = c.getString(1);
                            currentPoint.latitude = c.getDouble(9);
                            currentPoint.longitude = c.getDouble(10);
                            currentPoint.dbID = Integer.valueOf(id);
                            currentPoint.dbTable = "navaids";
                        } else if (type.equals("BREPPOINT")) {
                            ArrayList<InfoList> infos = new ArrayList<>();
                            infos.add(new InfoList(getContext().getString(R.string.adID), c.getString(0)));
                            if (firCallsign != null) {
                                infos.add(new InfoList(getContext().getString(R.string.fis), firCallsign));
                                infos.add(new InfoList("", firFreq));
                            }

                            AirportInfoListAdapter airportInfoListAdapter = new AirportInfoListAdapter(getContext(), infos);
                            airportInfo.setAdapter(airportInfoListAdapter);
                            ViewGroup.LayoutParams params = airportInfo.getLayoutParams();
                            params.height = (int) (infos.size() * 30 * density) + (airportInfo.getDividerHeight() * (airportInfo.getCount() - 1));
                            airportInfo.setLayoutParams(params);

                            currentPoint.name = c.getString(0);
                            currentPoint.latitude = c.getDouble(1);
                            currentPoint.longitude = c.getDouble(2);
                            currentPoint.dbID = Integer.valueOf(id);
                            currentPoint.dbTable = "reporting_points";
                        } else if (type.equals("REPPOINT")) {
                            ArrayList<InfoList> infos = new ArrayList<>();
                            infos.add(new InfoList(getContext().getString(R.string.adID), c.getString(0)));
                            if (firCallsign != null) {
                                infos.add(new InfoList(getContext().getString(R.string.fis), firCallsign));
                                infos.add(new InfoList("", firFreq));
                            }

                            AirportInfoListAdapter airportInfoListAdapter = new AirportInfoListAdapter(getContext(), infos);
                            airportInfo.setAdapter(airportInfoListAdapter);
                            ViewGroup.LayoutParams params = airportInfo.getLayoutParams();
                            params.height = (int) (infos.size() * 30 * density) + (airportInfo.getDividerHeight() * (airportInfo.getCount() - 1));
                            airportInfo.setLayoutParams(params);

                            currentPoint.name = c.getString(0);
                            currentPoint.latitude = c.getDouble(1);
                            currentPoint.longitude = c.getDouble(2);
                            currentPoint.dbID = Integer.valueOf(id);
                            currentPoint.dbTable = "ifr_reporting_points";
                        } else if (type.equals("WAYPOINT")) {
                            ArrayList<InfoList> infos = new ArrayList<>();
                            infos.add(new InfoList(getContext().getString(R.string.adID), c.getString(0)));
                            if (firCallsign != null) {
                                infos.add(new InfoList(getContext().getString(R.string.fis), firCallsign));
                                infos.add(new InfoList("", firFreq));
                            }

                            AirportInfoListAdapter airportInfoListAdapter = new AirportInfoListAdapter(getContext(), infos);
                            airportInfo.setAdapter(airportInfoListAdapter);
                            ViewGroup.LayoutParams params = airportInfo.getLayoutParams();
                            params.height = (int) (infos.size() * 30 * density) + (airportInfo.getDividerHeight() * (airportInfo.getCount() - 1));
                            airportInfo.setLayoutParams(params);

                            currentPoint.name = c.getString(0);
                            currentPoint.latitude = c.getDouble(1);
                            currentPoint.longitude = c.getDouble(2);
                            currentPoint.dbID = Integer.valueOf(id);
                            currentPoint.dbTable = "waypoints";
                        } else if (type.equals("CRP")) {
                            // Compulsory points are shown under their airport: the identifier
                            // becomes ICAO-code (e.g. "EXXX-N1") and the title "Airport (point
                            // name)".
                            ArrayList<InfoList> infos = new ArrayList<>();
                            infos.add(new InfoList(getContext().getString(R.string.adID), String.format("%s-%s", c.getString(3), c.getString(1))));
                            elementName.setText(String.format("%s (%s)", c.getString(2), c.getString(0)));

                            // Column 4 is the parent airport id, so the listed frequencies are
                            // that airport's tower, info and radio channels.
                            c2 = db.rawQuery("SELECT callsign, frequency FROM frequencies WHERE airport = ? AND category = 'COMMUNICATION' AND type IN ('TOWER', 'INFO', 'RADIO')", new String[]{c.getString(4)});
                            if (c2.moveToFirst()) {
                                String title = getContext().getString(R.string.adCom);
                                // The label is printed only on the first row and cleared after it,
                                // so the remaining frequencies appear as untitled continuation
                                // rows.
                                do {
                                    infos.add(new InfoList(title, String.format("%s %s MHz", c2.getString(0), c2.getString(1))));
                                    title = "";
                                } while (c2.moveToNext());
                            }
                            c2.close();

                            if (firCallsign != null) {
                                infos.add(new InfoList(getContext().getString(R.string.fis), firCallsign));
                                infos.add(new InfoList("", firFreq));
                            }

                            AirportInfoListAdapter airportInfoListAdapter = new AirportInfoListAdapter(getContext(), infos);
                            airportInfo.setAdapter(airportInfoListAdapter);
                            ViewGroup.LayoutParams params = airportInfo.getLayoutParams();
                            params.height = (int) (infos.size() * 30 * density) + (airportInfo.getDividerHeight() * (airportInfo.getCount() - 1));
                            airportInfo.setLayoutParams(params);

                            // The name is the point with its airport ICAO in brackets, and icao
                            // holds ICAO-code; dbID stays the point's own id.
                            currentPoint.name = c.getString(0) + " (" + c.getString(3) + ")";
                            currentPoint.icao = c.getString(3) + "-" + c.getString(1);
                            currentPoint.latitude = c.getDouble(5);
                            currentPoint.longitude = c.getDouble(6);
                            currentPoint.dbID = Integer.valueOf(id);
                            currentPoint.dbTable = "compulsory_reporting_points";
                        } else if (type.equals("AD")) {
                            // Counts stored NOTAMs for this airport from the last 24 hours: the
                            // cutoff is now minus 86,400,000 ms, compared as a string parameter.
                            c2 = db.rawQuery("SELECT notams.* FROM notams JOIN airports ON (notams.airport = airports.icao) WHERE airports.id = ? AND timestamp >= ?", new String[]{id, String.valueOf(System.currentTimeMillis() - (1000 * 60 * 60 * 24))});

                            boolean airportHasNOTAMs = c2.getCount() != 0;

                            c2.close();

                            // Either a network or stored recent NOTAMs enables the button, so
                            // cached NOTAMs stay reachable while offline.
                            if (canNOTAMs || airportHasNOTAMs) {
                                notamButton.setEnabled(true);
                                notamButton.setClickable(true);
                                notamButton.setAlpha(1f);
                            }

                            boolean hasExtraInfo = Airports.hasExtraInfo(getContext(), Integer.valueOf(id));
                            Logger.debug(String.format("Extra information for airport: %s", hasExtraInfo ? "T" : "F"));
                            if (hasExtraInfo)
                                extraInfoButton.setVisibility(View.VISIBLE);

                            ArrayList<InfoList> infos = new ArrayList<>();
                            // An airport without an ICAO code (empty string) gets no identifier
                            // row, so the elevation becomes the first row.
                            if (c.getString(1).length() != 0)
                                infos.add(new InfoList(getContext().getString(R.string.adID), c.getString(1)));

                            infos.add(new InfoList(getContext().getString(R.string.adElev), convertElevation(parentContext, sharedPreferences.getBoolean("settingsUnitsElevation", true), c.getInt(3), c.getString(4).toLowerCase())));

                            // Runways are sorted concrete first, then asphalt, then other surfaces
                            // in descending order; the first row picks the airport icon below.
                            c2 = db.rawQuery("SELECT name, surface, length, lengthUnit, width, widthUnit FROM runways WHERE airport = ? ORDER BY surface = 'CONC' DESC, surface = 'ASPH' DESC, surface DESC", new String[]{id});
                            srssInfo.setVisibility(View.VISIBLE);

                            // Columns 5 and 6 are airport latitude and longitude; both objects
                            // take the same time zone the formatter uses.
                            SunriseSunset srss = new SunriseSunset(c.getDouble(5), c.getDouble(6), new Date(), sharedPreferences.getBoolean("settingsTime", true) ? gmt : systemTimezone);
                            // Zenith 96° = civil twilight (sun 6° below the horizon)
                            SunriseSunset civilTwilight = new SunriseSunset(c.getDouble(5), c.getDouble(6), new java.util.Date(), sharedPreferences.getBoolean("settingsTime", true) ? gmt : systemTimezone, 96.0);

                            // Both branches format the same four times; the UTC branch only adds "
                            // UTC", and a null from the library prints "--".
                            if (sharedPreferences.getBoolean("settingsTime", true)) {
                                if (srss.getSunrise() != null)
                                    sr.setText(String.format("%s UTC", sdf.format(srss.getSunrise())));
                                else
                                    sr.setText("--");
                                if (srss.getSunset() != null)
                                    ss.setText(String.format("%s UTC", sdf.format(srss.getSunset())));
                                else
                                    ss.setText("--");

                                if (civilTwilight.getSunrise() != null)
                                    dayStart.setText(String.format("%s UTC", sdf.format(civilTwilight.getSunrise())));
                                else
                                    dayStart.setText("--");
                                if (civilTwilight.getSunset() != null)
                                    nightStart.setText(String.format("%s UTC", sdf.format(civilTwilight.getSunset())));
                                else
                                    nightStart.setText("--");
                            } else {
                                if (srss.getSunrise() != null)
                                    sr.setText(sdf.format(srss.getSunrise()));
                                else
                                    sr.setText("--");
                                if (srss.getSunset() != null)
                                    ss.setText(sdf.format(srss.getSunset()));
                                else
                                    ss.setText("--");

                                if (civilTwilight.getSunrise() != null)
                                    dayStart.setText(sdf.format(civilTwilight.getSunrise()));
                                else
                                    dayStart.setText("--");
                                if (civilTwilight.getSunset() != null)
                                    nightStart.setText(sdf.format(civilTwilight.getSunset()));
                                else
                                    nightStart.setText("--");
                            }

                            // The icon follows the preferred runway's surface: GRAS and WATE have
                            // their own icons, any other surface gets the default one.
                            if (c2.moveToFirst()) {
                                iconID = R.drawable.c09;
                                if (c2.getString(1).equals("GRAS"))
                                    iconID = R.drawable.g09;
                                else if (c2.getString(1).equals("WATE"))
                                    iconID = R.drawable.water;

                                String title = getContext().getString(R.string.adRwy);
                                do {
                                    // A row like "09/27, 800x30m, GRAS"; the length unit from
                                    // column 3 is lowercased and also used for the width.
                                    infos.add(new InfoList(title, String.format("%s, %dx%d%s, %s", c2.getString(0), c2.getInt(2), c2.getInt(4), c2.getString(3).toLowerCase(), c2.getString(1))));
                                    title = "";
                                } while (c2.moveToNext());
                            }
                            c2.close();

                            // Communication and information frequencies, ordered tower, info,
                            // radio, ground, apron, ATIS, then other types descending.
                            c2 = db.rawQuery("SELECT callsign, frequency, category, type FROM frequencies " +
                                    "WHERE airport = ? AND category IN ('COMMUNICATION', 'INFORMATION') " +
                                    "ORDER BY type = 'TOWER' DESC, type = 'INFO' DESC, type = 'RADIO' DESC, type = 'GROUND' DESC, type = 'APRON' DESC, type = 'ATIS' DESC, type DESC", new String[]{id});
                            if (c2.moveToFirst()) {
                                String title = getContext().getString(R.string.adCom);
                                do {
                                    infos.add(new InfoList(title, String.format("%s %s MHz", c2.getString(0), c2.getString(1))));
                                    title = "";
                                } while (c2.moveToNext());
                            }
                            c2.close();

                            // Navigation frequencies are listed last under their own label, all
                            // with the MHz suffix.
                            c2 = db.rawQuery("SELECT callsign, frequency, category, type FROM frequencies WHERE airport = ? AND category = 'NAVIGATION' ORDER BY type DESC", new String[]{id});
                            if (c2.moveToFirst()) {
                                String title = getContext().getString(R.string.adNav);
                                do {
                                    infos.add(new InfoList(title, String.format("%s %s MHz", c2.getString(0), c2.getString(1))));
                                    title = "";
                                } while (c2.moveToNext());
                            }
                            c2.close();

                            if (firCallsign != null) {
                                infos.add(new InfoList(getContext().getString(R.string.fis), firCallsign));
                                infos.add(new InfoList("", firFreq));
                            }

                            AirportInfoListAdapter airportInfoListAdapter = new AirportInfoListAdapter(getContext(), infos);
                            airportInfo.setAdapter(airportInfoListAdapter);
                            ViewGroup.LayoutParams params = airportInfo.getLayoutParams();
                            // Airport rows are sized at 20 dp each, denser than the 30 dp used for
                            // other points, because the airport list is longer.
                            params.height = (int) (infos.size() * 20 * density) + (airportInfo.getDividerHeight() * (airportInfo.getCount() - 1));
                            airportInfo.setLayoutParams(params);

                            // Columns 0–2 give name, ICAO and airport type; coordinates come from
                            // columns 5 and 6.
                            currentPoint.name = c.getString(0);
                            currentPoint.icao = c.getString(1);
                            currentPoint.pointType = c.getString(2);
                            currentPoint.latitude = c.getDouble(5);
                            currentPoint.longitude = c.getDouble(6);
                            currentPoint.dbID = Integer.valueOf(id);
                            currentPoint.dbTable = "airports";

                            // Extra info is loaded straight into the hidden list; the toggle
                            // button was made visible earlier under the same condition.
                            if (hasExtraInfo) {
                                Airports.getExtraInfo(getContext(), Integer.valueOf(id), airportExtraInfo);
                            }
                        }
                        // Reached for every element handled in this block; the icon reflects the
                        // last such element.
                        elementIcon.setImageResource(iconID);
                    }
                }
                c.close();
            }
        }

        // If a FIR was found but no point filled the list, the FIS callsign and frequency become
        // the only two rows.
        if (firCallsign != null && airportInfo.getAdapter() == null) {
            ArrayList<InfoList> infos = new ArrayList<>();
            infos.add(new InfoList(getContext().getString(R.string.fis), firCallsign));
            infos.add(new InfoList("", firFreq));

            AirportInfoListAdapter airportInfoListAdapter = new AirportInfoListAdapter(getContext(), infos);
            airportInfo.setAdapter(airportInfoListAdapter);
            ViewGroup.LayoutParams params = airportInfo.getLayoutParams();
            params.height = (int) (infos.size() * 20 * density) + (airportInfo.getDividerHeight() * (airportInfo.getCount() - 1));
            airportInfo.setLayoutParams(params);
        }

        // The second pass only builds comma-separated id lists, e.g. "12, 15", for the grouped
        // queries below.
        for (int i = 0; i < elementIds.size(); i++) {
            Logger.debug("Getting information about " + elementIds.get(i));
            String type = elementIds.get(i).split("_")[0];
            String id = elementIds.get(i).split("_")[1];

            if (type.equals("CTR") || type.equals("AIRSPACE") || type.equals("TMZ") || type.equals("RMZ") || type.equals("RESTRICTED") || type.equals("NRA")) {
                if (airspaceIDs.length() != 0) airspaceIDs += ", ";
                airspaceIDs += id;
                Logger.debug("Getting information about " + elementIds.get(i));
            }

            if (type.equals("NOTAMAREA")) {
                if (notamAreaIDs.length() != 0) notamAreaIDs += ", ";
                notamAreaIDs += id;
                Logger.debug("Getting information about NOTAM area " + elementIds.get(i));
            }
        }

        ArrayList<AirspaceInfoList> infos = new ArrayList<>();

        if (airspaceIDs.length() != 0) {
            Cursor c;
            // The ids go into the IN clause as text; they come from the element keys, and ordering
            // by floor descending puts the highest airspace first.
            c = db.rawQuery(String.format("SELECT name, category, floor, floorUnit, floorRef, ceiling, ceilingUnit, ceilingRef FROM airspaces WHERE id IN (%s) ORDER BY floor DESC", airspaceIDs), null);
            if (c.moveToFirst()) {
                do {
                    String floor, ceiling;

                    // Floor text rules: unit FL gives "FL 65", a value of 0 gives "GND", otherwise
                    // a converted height with " AGL" when the reference is GND, e.g. 1500 ft with
                    // GND reference gives "1500 <feet> AGL".
                    if (c.getString(3).equals("FL")) {
                        floor = String.format("FL %s", c.getString(2));
                    } else {
                        if (c.getInt(2) == 0) {
                            floor = "GND";
                        } else {
                            floor = convertElevation(parentContext, sharedPreferences.getBoolean("settingsUnitsElevation", true), c.getInt(2), c.getString(3));
                            if (c.getString(4).equals("GND"))
                                floor = floor + " AGL";
                        }
                    }

                    // The ceiling uses the same rules with columns 5–7.
                    if (c.getString(6).equals("FL")) {
                        ceiling = String.format("FL %s", c.getString(5));
                    } else {
                        if (c.getInt(5) == 0) {
                            ceiling = "GND";
                        } else {
                            ceiling = convertElevation(parentContext, sharedPreferences.getBoolean("settingsUnitsElevation", true), c.getInt(5), c.getString(6));
                            if (c.getString(7).equals("GND"))
                                ceiling = ceiling + " AGL";
                        }
                    }

                    // The argument order is category, name, ceiling, floor.
                    AirspaceInfoList airspaceInfoList = new AirspaceInfoList(c.getString(1), c.getString(0), ceiling, floor);
                    infos.add(airspaceInfoList);
                } while (c.moveToNext());
            }
            c.close();
        }

        // Any NOTAM area enables the NOTAM button, even without a network.
        if (notamAreaIDs.length() != 0) {
            notamButton.setEnabled(true);
            notamButton.setClickable(true);
            notamButton.setAlpha(1f);

            Cursor c;
            // Units are fixed as FT and MSL here, so the FL and AGL branches below never apply;
            // column 8 carries the area id.
            c = db.rawQuery(String.format("SELECT 'NOTAMAREA', 'NOTAMAREA', lower, 'FT', 'MSL', upper, 'FT', 'MSL', id FROM notamAreas WHERE id IN (%s) ORDER BY lower DESC", notamAreaIDs), null);
            if (c.moveToFirst()) {
                do {
                    String floor, ceiling;

                    if (c.getString(3).equals("FL")) {
                        floor = String.format("FL %s", c.getString(2));
                    } else {
                        if (c.getInt(2) == 0) {
                            floor = "GND";
                        } else {
                            floor = convertElevation(parentContext, sharedPreferences.getBoolean("settingsUnitsElevation", true), c.getInt(2), c.getString(3));
                            if (c.getString(4).equals("GND"))
                                floor = floor + " AGL";
                        }
                    }

                    if (c.getString(6).equals("FL")) {
                        ceiling = String.format("FL %s", c.getString(5));
                    } else {
                        if (c.getInt(5) == 0) {
                            ceiling = "GND";
                        } else {
                            ceiling = convertElevation(parentContext, sharedPreferences.getBoolean("settingsUnitsElevation", true), c.getInt(5), c.getString(6));
                            if (c.getString(7).equals("GND"))
                                ceiling = ceiling + " AGL";
                        }
                    }

                    // Every area row is titled with the localized NOTAM area label instead of a
                    // database name.
                    AirspaceInfoList airspaceInfoList = new AirspaceInfoList(c.getString(1), getContext().getResources().getString(R.string.notamArea), ceiling, floor);
                    infos.add(airspaceInfoList);

                    // The collected ids reach NOTAMDialog when the user presses the NOTAM button.
                    notamForArea.add(c.getString(8));
                } while (c.moveToNext());
            }
            c.close();
        }

        AirspaceInfoListAdapter airspaceInfoListAdapter = new AirspaceInfoListAdapter(getContext(), infos);
        airspaceInfo.setAdapter(airspaceInfoListAdapter);
        ViewGroup.LayoutParams params = airspaceInfo.getLayoutParams();
        // Airspace rows get 50 dp each: 2 rows at density 3.0 give 300 px plus one divider.
        params.height = (int) (infos.size() * 50 * density) + (airspaceInfo.getDividerHeight() * (airspaceInfo.getCount() - 1));
        airspaceInfo.setLayoutParams(params);

        // With no point element, the tapped spot itself becomes a free waypoint titled by its
        // coordinates.
        if (!hasMainPoint) {
            String latStr;
            String longStr;
            // The hemisphere letter comes from the sign, and a negative value is flipped before
            // formatting; exactly 0 takes the S or W branch.
            if (tappedPoint.getLatitude() > 0)
                latStr = "N " + RoutePoint.convertLocation(Location.convert(tappedPoint.getLatitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
            else
                latStr = "S " + RoutePoint.convertLocation(Location.convert(tappedPoint.getLatitude() * -1, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
            if (tappedPoint.getLongitude() > 0)
                longStr = "E " + RoutePoint.convertLocation(Location.convert(tappedPoint.getLongitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
            else
                longStr = "W " + RoutePoint.convertLocation(Location.convert(tappedPoint.getLongitude() * -1, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);

            elementName.setText(String.format("%s %s %s", parentContext.getString(R.string.waypoint), latStr, longStr));
            elementIcon.setImageResource(R.drawable.waypoint);

            // OTHER type also stops the constructor's route check from comparing database ids, so
            // only the 500 m distance test applies.
            currentPoint.type = RoutePoint.PointType.OTHER;
            currentPoint.name = String.format("%s %s", latStr, longStr);
            currentPoint.latitude = tappedPoint.getLatitude();
            currentPoint.longitude = tappedPoint.getLongitude();
        } else {
            // Only free coordinates can be saved as a personal waypoint, so the Save button is
            // hidden for database points.
            saveWPButton.setVisibility(View.GONE);
        }

        // The database is opened and closed within this method; nothing keeps a handle after it
        // returns.
        db.close();
        adb.close();
    }

    @Override
    public void onClick(View v) {
        // Each route-changing case dismisses first and then calls callbackForAirspaceDialog(true)
        // so MainActivity can react to the new route.
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.directTo:
                Logger.debug("Fly direct to");

                // The start point is the activity's current location as of this click.
                Location currentLocation = ((MainActivity) parentContext).currentLocation;

                // Direct-to replaces the whole route with two points: where the aircraft is, and
                // the selected element.
                MainActivity.currentRoute.clear();

                // Prefers a known point marker within 3000 m of the aircraft as the start point,
                // so the leg begins at a named place.
                RoutePoint currentLocationRoutePoint = searchElementNearPosition(getContext(), mapView, currentLocation, 3000);

                // With no nearby marker, the start becomes a free OTHER point named by its
                // coordinates, formatted the same way as the tapped-point title.
                if (currentLocationRoutePoint == null) {
                    currentLocationRoutePoint = new RoutePoint();
                    currentLocationRoutePoint.type = RoutePoint.PointType.OTHER;
                    currentLocationRoutePoint.name = String.format("%s %s",
                            currentLocation.getLatitude() > 0 ? "N " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS) : "S " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude() * -1, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS),
                            currentLocation.getLongitude() > 0 ? "E " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS) : "W " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude() * -1, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS));
                    currentLocationRoutePoint.latitude = currentLocation.getLatitude();
                    currentLocationRoutePoint.longitude = currentLocation.getLongitude();
                }
                MainActivity.currentRoute.add(currentLocationRoutePoint);

                MainActivity.currentRoute.add(currentPoint);

                // Index 0 is the start, so the first active leg runs toward the selected element.
                MainActivity.currentRoutePoint = 0;

                // Flags MainActivity that the route was rebuilt instead of only extended.
                MainActivity.newRouteCreated = true;

                dismiss();
                ((MainActivity) parentContext).callbackForAirspaceDialog(true);
                break;
            case R.id.addToRoute:
                Logger.debug("Add point to route");
                // Appends to the end of the route; the point is the same object built in
                // getElementsInfo.
                MainActivity.currentRoute.add(currentPoint);
                dismiss();
                ((MainActivity) parentContext).callbackForAirspaceDialog(true);
                break;
            case R.id.delFromRoute:
                Logger.debug("Removing point from route");
                // Uses the index found in the constructor; this button is only visible when that
                // index is not -1.
                MainActivity.currentRoute.remove(currentRoutePointIndex);
                dismiss();
                ((MainActivity) parentContext).callbackForAirspaceDialog(true);
                break;
            case R.id.saveWaypoint:
                Logger.debug("Saving point as personal waypoint");

                // Captured by the listener below and filled only once the user confirms a name.
                Waypoint wp = new Waypoint();

                AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);
                builder.setTitle(parentContext.getString(R.string.saveNameTitle));
                final EditText wpName = new EditText(parentContext);
                wpName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                builder.setView(wpName);

                // Saves the typed name with currentPoint's coordinates, which for a free waypoint
                // are the tapped position, and then closes this popup as well.
                builder.setPositiveButton(parentContext.getString(R.string.saveBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        wp.name = wpName.getText().toString();
                        wp.longitude = currentPoint.longitude;
                        wp.latitude = currentPoint.latitude;

                        Airspaces.addWaypoint(parentContext, wp);

                        dismiss();
                        ((MainActivity) parentContext).callbackForAirspaceDialog(true);
                    }
                });
                // Cancel closes only the name prompt; the info popup stays open.
                builder.setNegativeButton(parentContext.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
                break;
            case R.id.notamForPoint:
                Logger.debug(String.format("Getting NOTAMs for %s (%s) - %s", currentPoint.name, currentPoint.icao, notamForArea.toString()));

                // The NOTAM dialog gets the point and the area id list, and the popup closes right
                // after it opens.
                new NOTAMDialog(parentContext, currentPoint, notamForArea).showDialog();
                dismiss();
                break;
            case R.id.weatherForPoint:
                Logger.debug(String.format("Getting weather for %s (%.5f-%.5f)", currentPoint.name, currentPoint.latitude, currentPoint.longitude));

                // Weather is requested for currentPoint's coordinates.
                new WeatherDialog(parentContext, currentPoint).showDialog();
                dismiss();
                break;
            case R.id.airportExtraInfoBtn:
                // Shows or hides the extra airport info in place, without closing the dialog.
                if (airportExtraInfo.getVisibility() == View.VISIBLE)
                    airportExtraInfo.setVisibility(View.GONE);
                else
                    airportExtraInfo.setVisibility(View.VISIBLE);

                break;
            default:
                Logger.notice("Unknown action clicked");
                break;
        }
    }

    /**
     * Scans the map's marker overlays for the point marker nearest to position and, if one is
     * within range, returns a RoutePoint built from its database row; it returns null if none is
     * found. Distances start capped at 10000 m, so the effective range is the smaller of
     * maxDistanceMeters and 10000.
     */
    public static RoutePoint searchElementNearPosition(Context context, MapView mapView, Location position, int maxDistanceMeters) {
        AirspacesDBHelper adb = new AirspacesDBHelper(context);
        SQLiteDatabase db = adb.getReadableDatabase();

        RoutePoint resultPoint = new RoutePoint();

        float[] distance = new float[2];
        float minDistance = 10000;
        Marker nearestElement = null;

        // Only markers whose id prefix is a point type count; airspace, FIR and other markers are
        // skipped.
        for (int i = 0; i < mapView.getOverlays().size(); i++) {
            if (mapView.getOverlays().get(i) instanceof Marker) {
                Marker m = (Marker) mapView.getOverlays().get(i);
                Logger.debug("Checking distance to " + m.getId());
                String type = m.getId().split("_")[0];

                if (type.equals("BREPPOINT") || type.equals("REPPOINT") || type.equals("WAYPOINT") || type.equals("NAVAID") || type.equals("AD") || type.equals("CRP")) {
                    // Location.distanceBetween writes the great-circle distance in metres to
                    // distance[0].
                    Location.distanceBetween(position.getLatitude(), position.getLongitude(), m.getPosition().getLatitude(), m.getPosition().getLongitude(), distance);

                    // The strict less-than keeps the first marker when two are equally far away.
                    if (distance[0] < minDistance && distance[0] <= maxDistanceMeters) {
                        minDistance = distance[0];
                        nearestElement = m;
                    }
                }
            }
        }

        if (nearestElement != null) {
            // The marker id uses the same "TYPE_id" format as the dialog's element keys.
            String type = nearestElement.getId().split("_")[0];
            String id = nearestElement.getId().split("_")[1];
            Logger.debug("Nearest Element: " + nearestElement.getId());
            String SQL = null;

            // Each query returns name, icao and pointType; types without an ICAO or subtype select
            // null for those columns.
            if (type.equals("BREPPOINT")) {
                resultPoint.type = RoutePoint.PointType.REPORTING_POINT;
                resultPoint.dbTable = "reporting_points";
                SQL = "SELECT name, null, null FROM reporting_points WHERE id = ?";
            }
            if (type.equals("REPPOINT")) {
                resultPoint.type = RoutePoint.PointType.REPORTING_POINT;
                resultPoint.dbTable = "ifr_reporting_points";
                SQL = "SELECT name, null, null FROM ifr_reporting_points WHERE id = ?";
            } else if (type.equals("WAYPOINT")) {
                resultPoint.type = RoutePoint.PointType.WAYPOINT;
                resultPoint.dbTable = "waypoints";
                SQL = "SELECT name, null, null FROM waypoints WHERE id = ?";
            } else if (type.equals("NAVAID")) {
                resultPoint.type = RoutePoint.PointType.NAVAID;
                resultPoint.dbTable = "navaids";
                // Navaid names are built as "name - type", matching the name the dialog itself
                // gives navaid points.
                SQL = "SELECT name || ' - ' || type, null, null FROM navaids WHERE id = ?";
            } else if (type.equals("AD")) {
                resultPoint.type = RoutePoint.PointType.AIRPORT;
                resultPoint.dbTable = "airports";
                SQL = "SELECT name, icao, type FROM airports WHERE id = ?";
            } else if (type.equals("CRP")) {
                resultPoint.type = RoutePoint.PointType.COMPULSORY_REPORTING_POINT;
                resultPoint.dbTable = "compulsory_reporting_points";
                // A compulsory point is named "point(ICAO)" and its icao becomes ICAO-code.
                SQL = "SELECT compulsory_reporting_points.name || '(' || airports.icao || ')', airports.icao || '-' || compulsory_reporting_points.code, null FROM compulsory_reporting_points JOIN airports on (compulsory_reporting_points.airport = airports.id) WHERE compulsory_reporting_points.id = ?";
            }

            if (SQL != null) {
                Cursor c = db.rawQuery(SQL, new String[]{id});

                if (c.moveToFirst()) {
                    resultPoint.name = c.getString(0);
                    resultPoint.icao = c.getString(1);
                    resultPoint.pointType = c.getString(2);
                }
                c.close();
                db.close();
            }

            // Coordinates come from the marker position, not from the database row.
            resultPoint.latitude = nearestElement.getPosition().getLatitude();
            resultPoint.longitude = nearestElement.getPosition().getLongitude();
            // Parses the id text after the underscore; a non-numeric id throws
            // NumberFormatException.
            resultPoint.dbID = Integer.valueOf(id);

            return resultPoint;
        } else {
            Logger.debug(String.format("No elements in a distance of %d meters found", maxDistanceMeters));
            return null;
        }
    }

    /**
     * Formats an elevation for display in the preferred unit, using 3.28 feet per metre. Units are
     * matched case-insensitively: F or FT counts as feet, FL is returned unchanged as "FL n", and
     * anything else counts as metres.
     */
    public static String convertElevation(Context context, boolean useFeet, int elevation, String unit) {
        int convertedElevation;
        String zoneUnit = context.getResources().getString(R.string.feet);

        if (unit.toUpperCase().equals("FL"))
            return String.format("FL %d", elevation);

        // Feet requested: 300 M becomes round(984.0) = 984, and a feet value passes through
        // unchanged.
        if (useFeet) {
            if (unit.toUpperCase().equals("F") || unit.toUpperCase().equals("FT"))
                convertedElevation = elevation;
            else
                convertedElevation = (int) Math.round(elevation * 3.28);
        } else {
            // Metres requested: 1000 FT becomes round(304.88) = 305, and a metre value passes
            // through unchanged.
            zoneUnit = context.getResources().getString(R.string.meter);
            if (unit.toUpperCase().equals("F") || unit.toUpperCase().equals("FT"))
                convertedElevation = (int) Math.round(elevation / 3.28);
            else
                convertedElevation = elevation;
        }
        return String.format("%d %s", convertedElevation, zoneUnit);
    }

    /**
     * Returns feet as a plain number; a flight level becomes hundreds of feet first, so FL 65
     * gives 6500.
     */
    public static int convertElevationFt(int elevation, String unit) {
        // Rewriting the unit to FT lets the feet check below pass the value straight through.
        if (unit.toUpperCase().equals("FL")) {
            elevation = elevation * 100;
            unit = "FT";
        }

        if (unit.toUpperCase().equals("F") || unit.toUpperCase().equals("FT"))
            return elevation;
        else
            return (int) Math.round(elevation * 3.28);
    }

    /**
     * Returns metres; FL 65 gives 6500 ft and then round(1981.7) = 1982 m.
     */
    public static int convertElevationMeter(int elevation, String unit) {
        if (unit.toUpperCase().equals("FL")) {
            elevation = elevation * 100;
            unit = "FT";
        }

        if (unit.toUpperCase().equals("F") || unit.toUpperCase().equals("FT"))
            return (int) Math.round(elevation / 3.28);
        else
            return elevation;
    }

    /**
     * Like convertElevationMeter but checks M first; any unit that is not M, FL, F or FT is
     * returned unchanged.
     */
    public static int elevationInMeter(int elevation, String unit) {
        if (unit.toUpperCase().equals("M")) {
            return elevation;
        } else if (unit.toUpperCase().equals("FL")) {
            // The division by 3.28 is done in double: FL 45 gives 4500 / 3.28 = 1371.95, rounded
            // to 1372.
            return (int) Math.round((elevation * 100) / 3.28);
        } else if (unit.toUpperCase().equals("F") || unit.toUpperCase().equals("FT")) {
            return (int) Math.round(elevation / 3.28);
        }
        return elevation;
    }

    /**
     * Maps each character of the text to its Morse pattern by position: the code at index p in
     * Morse_Letters belongs to the character at index p in Ref_Letters.
     */
    private String toMorseCode(String Text) {
        char[] Ref_Letters = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', ',', '.', '?', '/', '‒', '(', ')'};
        String[] Morse_Letters = {"•‒", "‒•••", "‒•‒•", "‒••", "•", "••‒•", "‒‒•", "••••", "••", "•‒‒‒", "‒•‒", "•‒••", "‒‒", "‒•", "‒‒‒", "•‒‒•", "‒‒•‒", "•‒•", "•••", "‒", "••‒", "•••‒", "•‒‒", "‒••‒", "‒•‒‒", "‒‒••", "•‒‒‒‒", "••‒‒‒", "•••‒‒", "••••‒", "•••••", "‒••••", "‒‒•••", "‒‒‒••", "‒‒‒‒•", "‒‒‒‒‒", "‒‒••‒‒", "•‒•‒•‒", "••‒‒••", "‒••‒•", "‒••••‒", "‒•‒‒•", "‒•‒‒•‒"};

        String return_Value = "";
        // Lowercasing lets uppercase callsigns match the lowercase table.
        char[] Lowcase_Text = Text.toLowerCase().toCharArray();

        // Characters not in the table, such as spaces, add nothing; each matched one adds its code
        // plus three spaces, so a three-letter callsign ends with a trailing gap and empty input
        // yields "".
        for (int i = 0; i < Lowcase_Text.length; i++) {
            for (int p = 0; p < Ref_Letters.length; p++) {
                if (Ref_Letters[p] == Lowcase_Text[i]) {
                    return_Value += Morse_Letters[p] + "   ";
                }
            }
        }
        return return_Value;
    }
}
