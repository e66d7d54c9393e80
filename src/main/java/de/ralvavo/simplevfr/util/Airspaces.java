/*
 * Static helpers over the shared airspace SQLite database, reached through DatabasePool. They
 * import a country's aeronautical data file, answer lookups (waypoints, airspace details, terrain
 * elevation along a projected track) and turn database rows into osmdroid overlays on a MapView.
 * Each map overlay gets an id made of a type prefix plus its database row id, and later calls
 * find, keep or remove overlays only through these prefixes, which ties the draw, refresh and
 * label methods together. The elevation methods share grid metrics that are computed on first use
 * and cached in static fields, and the marker methods store the last zoom level in static fields
 * so they can rebuild markers after a zoom change. Airspace paints are single shared objects that
 * are reconfigured on each request.
 */
package de.ralvavo.simplevfr.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.location.Location;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import de.ralvavo.myofflinemap.Utils.MapUtils;
import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;
import de.ralvavo.simplevfr.draw.AirspacePolygon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;

/**
 * All members are static, so there is no per-instance state; the static fields below are shared by
 * every caller and by every MapView passed in.
 */
public class Airspaces {
    /**
     * Created lazily by getAirspacePaintFill and then reused for every type. Each call recolours
     * this same object, so a caller that keeps the returned Paint sees it change on the next call.
     */
    private static Paint airspaceFillPaint;
    /**
     * Created lazily by getAirspacePaintStroke and shared in the same way as the fill paint.
     * Width, colour and path effect left by one call stay until a later call overwrites them.
     */
    private static Paint airspaceStrokePaint;
    /**
     * -1 means not computed yet. Both values are set together by calculateElevationRasterWidth,
     * the size in metres between grid points and the width as the diagonal of one grid square.
     */
    private static int elevationRasterWidth = -1;
    private static int elevationRasterSize = -1;
    /**
     * Zoom levels seen at the last marker refresh: waypoints, both reporting-point layers (which
     * share lastRPZoom), and navaids. They start at 0, so the first refresh at any non-zero zoom
     * removes that layer's existing markers and rebuilds them.
     */
    static double lastWaypointZoom, lastRPZoom, lastNavaidZoom;

    /**
     * Inserts only name and coordinates and leaves the id to the database. SQLiteDatabase.insert
     * returns -1 on failure, so the result is true only when a row was written. The waypoint's own
     * id field is neither read nor updated here.
     */
    public static boolean addWaypoint(Context c, Waypoint waypoint) {
        ContentValues newWaypoint = new ContentValues();
        newWaypoint.put("name", waypoint.name);
        newWaypoint.put("lat", waypoint.latitude);
        newWaypoint.put("lng", waypoint.longitude);
        return DatabasePool.getInstance().getDbAirspaces(c).insert("waypoints", "id", newWaypoint) != -1L;
    }

    /**
     * Deletes by waypoint.id alone, so name and position are ignored. The result is true when at
     * least one row matched and false when the id no longer exists.
     */
    public static boolean deleteWaypoint(Context c, Waypoint waypoint) {
        Logger.debug("Deleting waypoint ID " + waypoint.id);
        return DatabasePool.getInstance().getDbAirspaces(c).delete("waypoints",
                "id = ?",
                new String[] {String.valueOf(waypoint.id)}
        ) != 0L;
    }

    /**
     * Reads every stored waypoint, sorted by name, into new Waypoint objects. An empty table gives
     * an empty list, not null. Columns are read by position, so the SELECT order id, name, lat,
     * lng must match the getters below.
     */
    public static ArrayList<Waypoint> getWaypoints(Context c) {
        ArrayList<Waypoint> waypoints = new ArrayList<>();
        Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT id, name, lat, lng FROM waypoints ORDER BY name", null);
        // moveToFirst is false on an empty result, which skips the do-while that would otherwise
        // read a row that does not exist.
        if (cur.moveToFirst()) {
            do {
                Waypoint waypoint = new Waypoint();
                waypoint.id = cur.getInt(0);
                waypoint.name = cur.getString(1);
                waypoint.latitude = cur.getDouble(2);
                waypoint.longitude = cur.getDouble(3);
                waypoints.add(waypoint);
            } while (cur.moveToNext());
        }
        cur.close();
        return waypoints;
    }

    /**
     * Returns false once at least one airspace row lacks any of its four bound values, and true
     * otherwise. drawVisibleAirspaces filters on these columns, and SQL comparisons with NULL are
     * never true, so rows without bounds cannot be found there. If the database cannot be opened
     * or queried, the failure is logged and the result is still true.
     */
    public static boolean hasAirspaceBoundaries(Context c) {
        Logger.notice("Checking airspace boundaries");
        boolean hasBoundaries = true;
        try {
            Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT COUNT(*) FROM airspaces WHERE bound_east IS NULL OR bound_west IS NULL OR bound_north IS NULL OR bound_south IS NULL", null);
            cur.moveToFirst();
            // COUNT(*) yields exactly one row, so moveToFirst needs no check. For example, three
            // airspaces without boundaries give a count of 3 and turn the result false.
            if (cur.getInt(0) > 0)
                hasBoundaries = false;
            cur.close();
        } catch (Exception e) {
            Logger.notice("Unable to open database. No data");
        }
        return hasBoundaries;
    }

    /**
     * True when the airports table holds rows for at least one country. The number of distinct
     * countries is only compared with zero. Any failure to open or query the database leaves the
     * result false.
     */
    public static boolean hasAirspaceData(Context c) {
        Logger.notice("Checking airspace data");
        boolean hasData = false;
        try {
            Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT COUNT(DISTINCT(country)) FROM airports", null);
            cur.moveToFirst();
            if (cur.getInt(0) > 0)
                hasData = true;
            cur.close();
        } catch (Exception e) {
            Logger.notice("Unable to open database. No data");
        }
        return hasData;
    }

    // Returns AirspaceData based on passed Airspace ID
    public static AirspaceData getAirspaceInfo(Context c, boolean metric, String id) {
        // The id has the form of an overlay id on the map, '<TYPE>_<row id>', e.g. 'FIR_12' or
        // 'AIRSPACE_345'. The part before the first underscore picks the table and the part after
        // it is the row id. The result is null for a null id or when no row matches.
        AirspaceData info = null;
        if (id == null)
            return null;
        // Determine type
        String[] idparts = id.split("_");

        // Read the information from the database
        String sql;
        // The three queries return the same column shape. The NOTAMAREA query fills in constant
        // columns so that name, category, ceiling value/unit/ref and floor value/unit/ref sit at
        // positions 1 to 8, exactly as in the airspaces query, and one formatting path serves
        // both. Any prefix other than FIR or NOTAMAREA, such as AIRSPACE, CTR, TMZ or RESTRICTED,
        // reads the airspaces table.
        if (idparts[0].equals("FIR"))
            sql = "SELECT country, name, callsign, frequency FROM firs WHERE id = ?";
        else if (idparts[0].equals("NOTAMAREA"))
            sql = "SELECT '', code23 || code45, 'NOTAMAREA', upper, 'FT', 'MSL', lower, 'FT', 'MSL' FROM notamAreas WHERE id = ?";
        else
            sql = "SELECT country, name, category, ceiling, ceilingUnit, ceilingRef, floor, floorUnit, floorRef FROM airspaces WHERE id = ?";

        // idparts[1] is the text between the first and any second underscore. The id must contain
        // an underscore; otherwise split returns one element and this index throws.
        Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, new String[] { idparts[1] });
        if (cur.moveToFirst()) {
            info = new AirspaceData();
            info.id = idparts[1];
            info.country = cur.getString(0);
            info.name = cur.getString(1);
            // type keeps the prefix taken from the id, not the stored category. For example,
            // 'RESTRICTED_7' gives type RESTRICTED, while category is filled from the row below.
            // Both AGL flags start false and are set only by a GND reference.
            info.type = idparts[0];
            info.floorFromAGL = false;
            info.ceilingFromAGL = false;

            // FIR rows carry no vertical limits, so the ceiling and floor strings and MSL values
            // stay unset and only the radio data is copied.
            if (info.type.equals("FIR")) {
                info.callsign = cur.getString(2);
                info.frequency = cur.getString(3);
                info.category = "FIR";
            }
            else {
                // Ceiling precedence: a unit of FL is shown as 'FL <value>' and converted to
                // metres; otherwise a value of 0 means ground; otherwise the value is converted
                // for display in the metric or imperial system chosen by the caller. For example,
                // 2500 FT with reference GND gives the converted text plus ' AGL' and
                // ceilingFromAGL true, while ceilingMSL is computed from the raw value alone with
                // no terrain added.
                info.category = cur.getString(2);
                // Format ceiling
                if (cur.getString(4).equals("FL")) {
                    info.ceilingStr = String.format("FL %s", cur.getString(3));
                    info.ceilingMSL = AirspaceInfoDialog.elevationInMeter(cur.getInt(3), "FL");
                }
                else if (cur.getInt(3) == 0) {
                    // Reached only after the FL test, so a flight level of 0 still reads 'FL 0'.
                    // In any other unit a value of 0 shows as GND with an MSL height of 0.
                    info.ceilingStr = "GND";
                    info.ceilingMSL = 0;
                }
                else {
                    info.ceilingStr = AirspaceInfoDialog.convertElevation(c, metric, cur.getInt(3), cur.getString(4));
                    info.ceilingMSL = AirspaceInfoDialog.elevationInMeter(cur.getInt(3), cur.getString(4));
                    // Only the reference text GND marks a limit as above ground. Any other
                    // reference leaves the AGL flag false.
                    if (cur.getString(5).equals("GND")) {
                        info.ceilingStr += " AGL";
                        info.ceilingFromAGL = true;
                    }
                }

                // Format floor
                if (cur.getString(7).equals("FL")) {
                    // The floor follows the same order as the ceiling on columns 6 to 8. For
                    // example, 65 FL gives 'FL 65', 0 FT MSL gives 'GND' with floorMSL 0, and 1500
                    // FT GND gets ' AGL' appended with floorFromAGL true.
                    info.floorStr = String.format("FL %s", cur.getString(6));
                    info.floorMSL = AirspaceInfoDialog.elevationInMeter(cur.getInt(6), "FL");
                }
                else if (cur.getInt(6) == 0) {
                    info.floorStr = "GND";
                    info.floorMSL = 0;
                }
                else {
                    info.floorStr = AirspaceInfoDialog.convertElevation(c, metric, cur.getInt(6), cur.getString(7));
                    info.floorMSL = AirspaceInfoDialog.elevationInMeter(cur.getInt(6), cur.getString(7));
                    if (cur.getString(8).equals("GND")) {
                        info.floorStr += " AGL";
                        info.floorFromAGL = true;
                    }
                }
            }
        }
        cur.close();
        return info;
    }

    /**
     * COUNT(*) returns one row even for an empty table, so the result depends on the count value:
     * true only when at least one elevation grid point is stored.
     */
    public static boolean hasElevationData(Context c) {
        boolean hasElevationData = false;
        Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT COUNT(*) FROM elevations", null);
        if (cur.getCount() != 0) {
            cur.moveToFirst();
            if (cur.getInt(0) != 0)
                hasElevationData = true;
        }
        cur.close();
        return hasElevationData;
    }

    /**
     * Derives the grid spacing from the two rows that sort first by country, lat and lng, and
     * takes their distance as one grid step. With fewer than two rows both static fields keep -1,
     * and every caller that checks for -1 will try again.
     */
    public static void calculateElevationRasterWidth(Context c) {
        // Calculate the elevation "raster" width
        Location l1 = new Location("");
        Location l2 = new Location("");
        Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT lat, lng FROM elevations ORDER BY country, lat, lng LIMIT 2", null);
        if (cur.getCount() == 2) {
            cur.moveToFirst();
            l1.setLatitude(cur.getDouble(0));
            l1.setLongitude(cur.getDouble(1));
            cur.moveToNext();
            l2.setLatitude(cur.getDouble(0));
            l2.setLongitude(cur.getDouble(1));

            // For example, points 1000 m apart give size 1000 and width round(sqrt(2·1000²)) =
            // 1414. Distances above 3500 m are clamped, which gives size 3500 and width
            // round(3500·√2) = 4950. This caps how far away a stored point may lie and still count
            // as a match.
            float distance = l1.distanceTo(l2);
            // Cap implausibly large raster sizes
            if (distance > 3500) {
                Logger.warn(String.format("POSSIBLE PROBLEM! Raster size is %f meter", distance));
                distance = 3500;
            }
            // Size sets the sampling step in getElevations(Context, Location, int). Width is the
            // match radius in getElevation and in the route variant. The diagonal is the largest
            // distance from any point in a grid square to each of its corners, so a position
            // inside the grid lies within the width of the surrounding stored points.
            elevationRasterSize = (int) distance;
            // For safety use the diagonal of a raster square
            elevationRasterWidth = (int) Math.round(Math.sqrt(2*Math.pow(distance, 2)));
            Logger.notice(String.format("Elevation raster width: %d meter", elevationRasterWidth));
        }
        cur.close();
    }

    // Fetches the elevation nearest to the location from the database
    public static int getElevation(Context c, double latitude, double longitude) {
        // Lazy initialisation: the first lookup computes the grid metrics. Without elevation data
        // the width stays -1, no distance is below it, every call returns -1000, and the
        // computation is retried on each call.
        if (elevationRasterWidth == -1)
            calculateElevationRasterWidth(c);
        Location locE = new Location("");
        Location locS = new Location("");
        locS.setLatitude(latitude);
        locS.setLongitude(longitude);

        int elevation;

        // Picks the nearest row by the sum of absolute latitude and longitude differences in
        // degrees, not by metres, scanning the whole table. The distance check below then rejects
        // a hit that is too far away, such as a position beyond the edge of the stored grid.
        Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT elevation,\n" +
                "       lat,\n" +
                "       lng,\n" +
                "       ABS(lat - ?) AS dLat,\n" +
                "       ABS(lng - ?) AS dLng\n" +
                "FROM elevations\n" +
                "ORDER BY dLat+dLng ASC\n" +
                "LIMIT 1\n", new String[] { String.valueOf(latitude), String.valueOf(longitude) });
        if (cur.getCount() != 0) {
            cur.moveToFirst();
            // Check, if the found value is within the elevation raster
            locE.setLatitude(cur.getDouble(1));
            locE.setLongitude(cur.getDouble(2));
            // Returns the stored elevation only when the hit lies within elevationRasterWidth
            // metres of the requested position. -1000 is the 'unknown' value, shared with the
            // route variant.
            if (locE.distanceTo(locS) < elevationRasterWidth)
                elevation = cur.getInt(0);
            else
                elevation = -1000;
        }
        else
            elevation = -1000;

        cur.close();
        return elevation;
    }

    // Fetches the elevations between the current location and whats reachable within 15 minutes (based on current speed)
    public static ArrayList<Location> getElevations(Context c, Location l) {
        // Calculate for 15 minutes altitude changes
        return getElevations(c, l, l.hasSpeed() ? (int) (l.getSpeed()*15*60) : 5000);
    }

    // length in m
    public static ArrayList<Location> getElevations(Context c, Location l, int length) {
        // The sampling step is two thirds of one grid step in integer arithmetic, which keeps
        // consecutive samples less than one grid step apart. For example, size 1000 gives 1000/3*2
        // = 666 m. Sizes below 3, including the -1 left when there is no data, give 0, and the
        // next overload then returns null.
        if (elevationRasterWidth == -1)
            calculateElevationRasterWidth(c);
        // Split line in 2/3 of raster field size
        return getElevations(c, l, length, elevationRasterSize /3*2);
    }

    // length in m / splits in m
    public static ArrayList<Location> getElevations(Context c, Location l, int length, int splits) {
        // Without elevation data the raster size stays -1, which gives no split distance
        if (splits <= 0)
            return null;
        // Calculate the route
        ArrayList<Location> route = new ArrayList<>();
        // Samples along a straight line from l on its bearing, or due north when the fix has no
        // bearing. Each step starts from the previous sample, so points are spaced splits metres
        // apart, and l itself is not included. For example, length 5000 with splits 666 runs
        // distances 0, 666 … 4662, giving 8 samples from 666 m to 5328 m ahead.
        float bearing = l.hasBearing() ? l.getBearing() : 0;
        for (int distance = 0; distance < length; distance += splits) {
            // l is reassigned, so the next iteration projects from the point just computed rather
            // than from the start.
            l = LocationForecast.toDestination(l, splits, bearing);
            route.add(l);
        }
        // The returned list is a different list that holds the same Location objects, so clearing
        // route leaves the results intact. The result is null when no sample found elevation data.
        ArrayList<Location> elevations = getElevations(c, route);
        route.clear();
        return elevations;
    }

    /**
     * Looks up terrain for all route points in one UNION query and writes each result into that
     * point's altitude. The points themselves are changed and returned in route order. Missing
     * values are filled from neighbouring points, and null is returned only when no point matched
     * any stored elevation.
     */
    public static ArrayList<Location> getElevations(Context c, ArrayList<Location> route) {
        if (elevationRasterWidth == -1)
            calculateElevationRasterWidth(c);

        // Bounding box of the route, used to pre-filter the elevations table in every subquery.
        // Minima start at 360 and maxima at 0, and the loop moves them to the route's extremes.
        double min_lat = 360;
        double min_lng = 360;
        double max_lat = 0;
        double max_lng = 0;

        // Output list
        ArrayList<Location> elevations = new ArrayList<>();

        // Calculate bounding box
        for (int i=0;i<route.size();i++) {
            Location l = route.get(i);
            if (min_lat > l.getLatitude())
                min_lat = l.getLatitude();
            if (max_lat < l.getLatitude())
                max_lat = l.getLatitude();
            if (min_lng > l.getLongitude())
                min_lng = l.getLongitude();
            if (max_lng < l.getLongitude())
                max_lng = l.getLongitude();
            // Set default/error elevation
            l.setAltitude(-1000);
            // -1000 marks 'not found yet', and both the matching step and the gap filling test for
            // exactly this value. elevations holds the same Location objects as route, so an
            // altitude set through one list is visible through the other.
            elevations.add(l);
        }

        // Build SQL command
        String sql = "";
        for (int i=0;i<route.size();i++) {
            Location l = route.get(i);
            if (i!=0)
                sql += " UNION ";

            // One subquery per point: among grid rows inside the route's bounding box it keeps the
            // row nearest to that point by summed degree difference, and it echoes the point's own
            // coordinates as CLAT and CLNG so that each result row can be traced back. Locale.ROOT
            // keeps a decimal point in the %f values on devices whose locale uses a comma, and %f
            // prints six decimals. UNION merges rows that are identical in all columns.
            sql += String.format(Locale.ROOT, "SELECT * " +
                    "FROM   (   SELECT elev_%d.elevation,\n" +
                    "          elev_%d.lat,\n" +
                    "          elev_%d.lng,\n" +
                    "          %f AS CLAT,\n" +
                    "          %f AS CLNG,\n" +
                    "          ABS(elev_%d.lat - %f) AS dLat,\n" +
                    "          ABS(elev_%d.lng - %f) AS dLng\n" +
                    "   FROM    (     SELECT *" +
                    "     FROM elevations" +
                    "     WHERE lat BETWEEN %f AND %f AND " +
                    "          lng BETWEEN %f AND %f" +
                    "   ) elev_%d\n" +
                    "   ORDER BY dLat+dLng ASC\n" +
                    "   LIMIT 1  ) sq_%d\n", i, i, i, l.getLatitude(), l.getLongitude(), i, l.getLatitude(), i, l.getLongitude(), min_lat, max_lat, min_lng, max_lng, i, i);
        }

        Location locE = new Location("");
        Location locS = new Location("");
        // Result columns are 0 elevation, 1 and 2 grid lat/lng, 3 and 4 the echoed route point,
        // and 5 and 6 the degree differences.
        Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
        if (cur.getCount() != 0) {
            cur.moveToFirst();
            do {
                // locS is the stored grid point and locE the echoed route point. The same
                // acceptance rule as in getElevation applies: they must be less than
                // elevationRasterWidth metres apart, otherwise the route point keeps -1000.
                locS.setLatitude(cur.getDouble(1));
                locS.setLongitude(cur.getDouble(2));
                locE.setLatitude(cur.getDouble(3));
                locE.setLongitude(cur.getDouble(4));
                // Check, if the found value is within the elevation raster
                if (locS.distanceTo(locE) < elevationRasterWidth) {
                    // Find the real/calculated position in the system's list
                    int i = -1;
                    // The echoed coordinates went through %f formatting, so they can differ
                    // slightly from the Location values; a 5 m tolerance maps them back to their
                    // route index. If several route points lie within 5 m, the last one in the
                    // list receives the elevation.
                    for (int j=0;j<route.size();j++)
                        if (route.get(j).distanceTo(locE) < 5)
                            i = j;
                    // Check if the real position was found
                    if (i != -1) {
                        Location l = elevations.get(i);
                        l.setAltitude(cur.getDouble(0));
                        elevations.set(i, l);
                    }
                }
            } while (cur.moveToNext());
        }
        cur.close();
        // Update missing (-1000) elevations
        boolean hasData = false;
        // Gap filling runs front to back. A missing point copies the previous point's altitude,
        // which may itself have been filled, so a run of misses carries the last known value
        // forward. For example, [-1000, 300, -1000, -1000, 420] becomes [420, 300, 300, 300, 420].
        for (int i=0;i < elevations.size();i++) {
            if (elevations.get(i).getAltitude() == -1000) {
                // For the first point the inner loop keeps overwriting found, so it ends on the
                // last known altitude in the list. If no altitude is known at all, the point stays
                // at -1000.
                if (i == 0) {
                    // Use a later known elevation for the first entry
                    Location l1 = elevations.get(i);
                    int found = -1;
                    for (int j=1;j < elevations.size();j++) {
                        if (elevations.get(j).getAltitude() != -1000)
                            found = j;
                    }
                    if (found != -1) {
                        l1.setAltitude(elevations.get(found).getAltitude());
                        elevations.set(i, l1);
                    }
                }
                else {
                    Location l1 = elevations.get(i);
                    Location l2 = elevations.get(i-1);
                    l1.setAltitude(l2.getAltitude());
                    elevations.set(i, l1);
                }
            }
            else
                hasData = true;
        }
        // hasData is set only by points that had a real match before filling. A route with no
        // matches therefore returns null, even though the filling loop ran.
        if (!hasData)
            return null;
        return elevations;
    }

    /**
     * Imports one aeronautical data file into the shared database in a single transaction. Rows
     * for the file's country are first deleted from the main tables; then elevations, airspaces,
     * FIRs, reporting points, navaids, airports with their child rows, contacts, limitations and
     * airport maps are copied. callback.progress reports steps 1 to 9, and onSuccess is called
     * only after the transaction ends without an exception.
     */
    public static void loadAirspaces(Context c, String mapFile, CallBack callback) {
        SQLiteDatabase srcAirspacesDB;
        AirspacePartDBHelper srcAirspacesHelper;
        String country = "";
        File tmpFile = null;

        // Files ending in .dbzip are unpacked to a temporary file and opened from there. Any other
        // path is opened directly as a database file.
        Logger.notice("Importing " + mapFile);

        // Check, if zipped
        if (mapFile.endsWith(".dbzip")) {
            // DB file is inside a zip file
            try {
                // Unpack it
                tmpFile = File.createTempFile("tmpMap", null);
                // A false result from openZIPDB, or an IOException, ends the import with no
                // callback and before the target database is touched.
                if (ZipUtils.openZIPDB(mapFile, tmpFile.getAbsolutePath())) {
                    srcAirspacesHelper = new AirspacePartDBHelper(c, tmpFile.getAbsolutePath());
                    srcAirspacesDB = srcAirspacesHelper.getReadableDatabase();
                }
                else
                    return;
            } catch (IOException e) {
                Logger.notice(e);
                return;
            }
        }
        else {
            // DB file is direct (not zipped)
            srcAirspacesHelper = new AirspacePartDBHelper(c, mapFile);
            srcAirspacesDB = srcAirspacesHelper.getReadableDatabase();
        }
        // Foreign key enforcement is switched on before the transaction begins, because Android
        // refuses this call inside an open transaction. With it on, constraints declared on the
        // target tables apply to the deletes and inserts below.
        DatabasePool.getInstance().getDbAirspaces(c).setForeignKeyConstraintsEnabled(true);
        // Only the first distinct country in the file's airports decides which old rows are
        // deleted and which country is stamped on the reporting points. A file with no airport
        // rows leaves the cursor with no row to read here.
        Cursor cur = srcAirspacesDB.rawQuery("SELECT DISTINCT(country) FROM airports", null);
        cur.moveToFirst();
        country = cur.getString(0);
        cur.close();

        Logger.notice("Importing data for '" + country + "'");
        // Everything from the deletes to the last insert commits together. An exception anywhere
        // skips setTransactionSuccessful, the endTransaction in finally rolls the changes back,
        // and onSuccess is never reached.
        DatabasePool.getInstance().getDbAirspaces(c).beginTransaction();
        try {

            // Delete all old data for a country
            Logger.debug("Deleting old data for country");
            Logger.debug("- airports");
            // Old rows for the country are removed from these seven tables before the inserts, so
            // importing a country again replaces its rows in them instead of adding duplicates.
            DatabasePool.getInstance().getDbAirspaces(c).delete("airports", "country = ?", new String[] {country});
            Logger.debug("- airspaces");
            DatabasePool.getInstance().getDbAirspaces(c).delete("airspaces", "country = ?", new String[] {country});
            Logger.debug("- navaids");
            DatabasePool.getInstance().getDbAirspaces(c).delete("navaids", "country = ?", new String[] {country});
            Logger.debug("- firs");
            DatabasePool.getInstance().getDbAirspaces(c).delete("firs", "country = ?", new String[] {country});
            Logger.debug("- reporting_points");
            DatabasePool.getInstance().getDbAirspaces(c).delete("reporting_points", "country = ?", new String[] {country});
            Logger.debug("- ifr_reporting_points");
            DatabasePool.getInstance().getDbAirspaces(c).delete("ifr_reporting_points", "country = ?", new String[] {country});
            Logger.debug("- elevations");
            DatabasePool.getInstance().getDbAirspaces(c).delete("elevations", "country = ?", new String[] {country});

            // New rows get fresh ids, so source airport ids map to target airport ids and source
            // airport map ids map to target map ids. Tables that point at airports or airport maps
            // are rewritten through these maps.
            HashMap<Long, Long> airportID_relations = new HashMap<>();
            HashMap<Long, Long> airportmapID_relations = new HashMap<>();

            // Check, if new data contains elevation data
            boolean hasElevationDB = false;
            // sqlite_master lists the file's tables; a row for 'elevations' means the file carries
            // a terrain grid.
            cur = srcAirspacesDB.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'elevations'", null);
            if (cur.getCount() != 0)
                hasElevationDB = true;
            cur.close();

            // Import elevation data
            if (hasElevationDB) {
                Logger.debug("Importing elevations");
                callback.progress(c, 1, c.getString(R.string.mapInstallingElevations));

                // All elevation rows of the source are read in one pass and inserted one by one
                // inside the open transaction.
                cur = srcAirspacesDB.rawQuery("SELECT country, lat, lng, elevation FROM elevations", null);

                if (cur.moveToFirst()) {
                    do {
                        ContentValues newElevation = new ContentValues();
                        newElevation.put("country", cur.getString(0));
                        newElevation.put("lat", cur.getDouble(1));
                        newElevation.put("lng", cur.getDouble(2));
                        newElevation.put("elevation", cur.getInt(3));
                        // Elevation rows keep the country value stored in each row rather than the
                        // country read above.
                        DatabasePool.getInstance().getDbAirspaces(c).insert("elevations", null, newElevation);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
            else
                Logger.debug("No elevation data on remote file");

            // Importing airspaces
            Logger.debug("Importing airspaces");

            // Checking table structure
            boolean hasNewTable = false;
            cur = srcAirspacesDB.rawQuery("pragma table_info('airspaces')", null);
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(1).equals("bound_north"))
                        hasNewTable = true;
                } while (cur.moveToNext());
            }
            cur.close();

            // Import airspaces
            callback.progress(c, 2, c.getString(R.string.mapInstallingAirspaces));
            if (!hasNewTable)
                Logger.warn("Old airspaces' data, without boundaries");
            else
                Logger.warn("New airspaces' data, with boundaries");

            // Older files have no bound columns, so their airspaces are inserted without bound
            // values and hasAirspaceBoundaries finds them incomplete.
            if (!hasNewTable) {
                // Import old data (without boundaries)
                cur = srcAirspacesDB.rawQuery("SELECT country, name, category, ceiling, ceilingUnit, ceilingRef, floor, floorUnit, floorRef, lat, lng FROM airspaces", null);
                if (cur.moveToFirst()) {
                    do {
                        ContentValues newAirspace = new ContentValues();
                        newAirspace.put("country", cur.getString(0));
                        newAirspace.put("name", cur.getString(1));
                        newAirspace.put("category", cur.getString(2));
                        newAirspace.put("ceiling", cur.getString(3));
                        newAirspace.put("ceilingUnit", cur.getString(4));
                        newAirspace.put("ceilingRef", cur.getString(5));
                        newAirspace.put("floor", cur.getString(6));
                        newAirspace.put("floorUnit", cur.getString(7));
                        newAirspace.put("floorRef", cur.getString(8));
                        // lat and lng are comma-separated coordinate lists, copied as text; the
                        // drawing code splits them again into polygon points.
                        newAirspace.put("lat", cur.getString(9));
                        newAirspace.put("lng", cur.getString(10));
                        DatabasePool.getInstance().getDbAirspaces(c).insert("airspaces", "id", newAirspace);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
            else {
                // Import new data (with boundaries)
                cur = srcAirspacesDB.rawQuery("SELECT country, name, category, ceiling, ceilingUnit, ceilingRef, floor, floorUnit, floorRef, lat, lng, bound_north, bound_west, bound_south, bound_east FROM airspaces", null);
                if (cur.moveToFirst()) {
                    do {
                        ContentValues newAirspace = new ContentValues();
                        newAirspace.put("country", cur.getString(0));
                        newAirspace.put("name", cur.getString(1));
                        newAirspace.put("category", cur.getString(2));
                        newAirspace.put("ceiling", cur.getString(3));
                        newAirspace.put("ceilingUnit", cur.getString(4));
                        newAirspace.put("ceilingRef", cur.getString(5));
                        newAirspace.put("floor", cur.getString(6));
                        newAirspace.put("floorUnit", cur.getString(7));
                        newAirspace.put("floorRef", cur.getString(8));
                        newAirspace.put("lat", cur.getString(9));
                        newAirspace.put("lng", cur.getString(10));
                        // Bounds are read with getFloat, so they are stored at float precision.
                        newAirspace.put("bound_north", cur.getFloat(11));
                        newAirspace.put("bound_west", cur.getFloat(12));
                        newAirspace.put("bound_south", cur.getFloat(13));
                        newAirspace.put("bound_east", cur.getFloat(14));

                        DatabasePool.getInstance().getDbAirspaces(c).insert("airspaces", "id", newAirspace);
                    } while (cur.moveToNext());
                }
                cur.close();
            }

            Logger.debug("Importing firs");
            callback.progress(c, 3, c.getString(R.string.mapInstallingFIRs));
            // FIR outlines, callsigns and frequencies are copied with the country from each source
            // row.
            cur = srcAirspacesDB.rawQuery("SELECT country, name, callsign, frequency, lat, lng FROM firs", null);
            if (cur.moveToFirst()) {
                do {
                    ContentValues newFir = new ContentValues();
                    newFir.put("country", cur.getString(0));
                    newFir.put("name", cur.getString(1));
                    newFir.put("callsign", cur.getString(2));
                    newFir.put("frequency", cur.getString(3));
                    newFir.put("lat", cur.getString(4));
                    newFir.put("lng", cur.getString(5));
                    DatabasePool.getInstance().getDbAirspaces(c).insert("firs", "id", newFir);
                } while (cur.moveToNext());
            }
            cur.close();

            Logger.debug("Importing reporting points");
            callback.progress(c, 4, c.getString(R.string.mapInstallingReportingPoints));
            cur = srcAirspacesDB.rawQuery("SELECT name, lat, lng FROM reporting_points", null);
            if (cur.moveToFirst()) {
                do {
                    ContentValues newReportingPoint = new ContentValues();
                    // Reporting points have no country column in the source; they get the country
                    // read from the file's airports. They are written with replace rather than
                    // insert.
                    newReportingPoint.put("country", country);
                    newReportingPoint.put("name", cur.getString(0));
                    newReportingPoint.put("lat", cur.getDouble(1));
                    newReportingPoint.put("lng", cur.getDouble(2));
                    // replace inserts the row, or replaces an existing row when a uniqueness
                    // constraint on the target table would clash.
                    DatabasePool.getInstance().getDbAirspaces(c).replace("reporting_points", "id", newReportingPoint);
                } while (cur.moveToNext());
            }
            cur.close();

            // Check, if table "ifr_reporting_points" exists
            boolean srcDBhasReportingPointsIFR = false;
            // The IFR table is optional in the source. A missing table gives no rows from
            // table_info, so finding a 'name' column is the check for its presence.
            cur = srcAirspacesDB.rawQuery("pragma table_info('ifr_reporting_points')", null);
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(1).equals("name"))
                        srcDBhasReportingPointsIFR = true;
                } while (cur.moveToNext());
            }
            cur.close();

            if (srcDBhasReportingPointsIFR) {
                Logger.debug("Importing IFR reporting points");
                callback.progress(c, 5, c.getString(R.string.mapInstallingReportingPoints));
                // Same copy pattern as the boundary reporting points, with the file's country
                // stamped on each row.
                cur = srcAirspacesDB.rawQuery("SELECT name, lat, lng FROM ifr_reporting_points", null);
                if (cur.moveToFirst()) {
                    do {
                        ContentValues newReportingPointsIFR = new ContentValues();
                        newReportingPointsIFR.put("country", country);
                        newReportingPointsIFR.put("name", cur.getString(0));
                        newReportingPointsIFR.put("lat", cur.getDouble(1));
                        newReportingPointsIFR.put("lng", cur.getDouble(2));
                        DatabasePool.getInstance().getDbAirspaces(c).replace("ifr_reporting_points", "id", newReportingPointsIFR);
                    } while (cur.moveToNext());
                }
                cur.close();
            }

            Logger.debug("Importing navaids");
            callback.progress(c, 6, c.getString(R.string.mapInstallingNavAids));
            // Navaids keep their own country column; elevation is read as an integer and the other
            // values as text, apart from the coordinates.
            cur = srcAirspacesDB.rawQuery("SELECT country, name, type, callsign, latitude, longitude, elevation, elevationUnit, frequency, channel, range, rangeUnit FROM navaids", null);
            if (cur.moveToFirst()) {
                do {
                    ContentValues newNavaid = new ContentValues();
                    newNavaid.put("country", cur.getString(0));
                    newNavaid.put("name", cur.getString(1));
                    newNavaid.put("type", cur.getString(2));
                    newNavaid.put("callsign", cur.getString(3));
                    newNavaid.put("latitude", cur.getDouble(4));
                    newNavaid.put("longitude", cur.getDouble(5));
                    newNavaid.put("elevation", cur.getInt(6));
                    newNavaid.put("elevationUnit", cur.getString(7));
                    newNavaid.put("frequency", cur.getString(8));
                    newNavaid.put("channel", cur.getString(9));
                    newNavaid.put("range", cur.getString(10));
                    newNavaid.put("rangeUnit", cur.getString(11));
                    DatabasePool.getInstance().getDbAirspaces(c).insert("navaids", "id", newNavaid);
                } while (cur.moveToNext());
            }
            cur.close();



            // Check, if DB structure is version 3 or above
            boolean is3orAboveStructure = false;
            // Circuit rows in the newer layout carry a bounding box. Its bound_north column
            // decides which circuit query runs for every airport below.
            cur = srcAirspacesDB.rawQuery("pragma table_info('circuits')", null);
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(1).equals("bound_north"))
                        is3orAboveStructure = true;
                } while (cur.moveToNext());
            }
            cur.close();

            if (is3orAboveStructure)
                Logger.debug("Structure >= 3. Importing circuit boundaries");
            else
                Logger.debug("Structure < 3. DON'T import circuit boundaries");

            Logger.debug("Importing airports");
            callback.progress(c, 7, c.getString(R.string.mapInstallingAirports));
            // Airports are copied one at a time, so each new id is known before the airport's
            // runways, frequencies, compulsory reporting points and circuits are inserted with
            // that id as their airport value.
            cur = srcAirspacesDB.rawQuery("SELECT id, icao, country, name, type, latitude, longitude, elevation, elevationUnit FROM airports", null);
            if (cur.moveToFirst()) {
                do {
                    long srcID = cur.getLong(0);
                    ContentValues newAirport = new ContentValues();
                    newAirport.put("icao", cur.getString(1));
                    newAirport.put("country", cur.getString(2));
                    newAirport.put("name", cur.getString(3));
                    newAirport.put("type", cur.getString(4));
                    newAirport.put("latitude", cur.getDouble(5));
                    newAirport.put("longitude", cur.getDouble(6));
                    newAirport.put("elevation", cur.getInt(7));
                    newAirport.put("elevationUnit", cur.getString(8));
                    // insert returns the new row id, or -1 on failure, and that value is recorded
                    // for the source id in either case.
                    long dstID = DatabasePool.getInstance().getDbAirspaces(c).insert("airports", "id", newAirport);
                    airportID_relations.put(srcID, dstID);

                    // Import related runways
                    Cursor cur_sub = srcAirspacesDB.rawQuery("SELECT name, surface, length, lengthUnit, width, widthUnit FROM runways WHERE airport = ?", new String[] { Long.toString(srcID) } );
                    // Child rows are selected from the source by the source airport id srcID and
                    // written with the target id dstID.
                    if (cur_sub.moveToFirst()) {
                        do {
                            ContentValues newRunway = new ContentValues();
                            newRunway.put("airport", dstID);
                            newRunway.put("name", cur_sub.getString(0));
                            newRunway.put("surface", cur_sub.getString(1));
                            newRunway.put("length", cur_sub.getInt(2));
                            newRunway.put("lengthUnit", cur_sub.getString(3));
                            newRunway.put("width", cur_sub.getInt(4));
                            newRunway.put("widthUnit", cur_sub.getString(5));
                            DatabasePool.getInstance().getDbAirspaces(c).insert("runways", "id", newRunway);
                        } while (cur_sub.moveToNext());
                    }
                    cur_sub.close();

                    // Import related frequencies
                    cur_sub = srcAirspacesDB.rawQuery("SELECT callsign, frequency, category, type FROM frequencies WHERE airport = ?", new String[] { Long.toString(srcID) } );
                    // Frequencies of this airport, linked to the new airport row in the same way
                    // as the runways.
                    if (cur_sub.moveToFirst()) {
                        do {
                            ContentValues newFrequency = new ContentValues();
                            newFrequency.put("airport", dstID);
                            newFrequency.put("callsign", cur_sub.getString(0));
                            newFrequency.put("frequency", cur_sub.getString(1));
                            newFrequency.put("category", cur_sub.getString(2));
                            newFrequency.put("type", cur_sub.getString(3));
                            DatabasePool.getInstance().getDbAirspaces(c).insert("frequencies", "id", newFrequency);
                        } while (cur_sub.moveToNext());
                    }
                    cur_sub.close();

                    // Import related compulsory reporting points
                    cur_sub = srcAirspacesDB.rawQuery("SELECT name, code, lat, lng FROM compulsory_reporting_points WHERE airport = ?", new String[] { Long.toString(srcID) } );
                    // Compulsory reporting points of this airport, with their code and
                    // coordinates, are linked to dstID.
                    if (cur_sub.moveToFirst()) {
                        do {
                            ContentValues newCompulsoryRP = new ContentValues();
                            newCompulsoryRP.put("airport", dstID);
                            newCompulsoryRP.put("name", cur_sub.getString(0));
                            newCompulsoryRP.put("code", cur_sub.getString(1));
                            newCompulsoryRP.put("lat", cur_sub.getDouble(2));
                            newCompulsoryRP.put("lng", cur_sub.getDouble(3));
                            DatabasePool.getInstance().getDbAirspaces(c).insert("compulsory_reporting_points", "id", newCompulsoryRP);
                        } while (cur_sub.moveToNext());
                    }
                    cur_sub.close();

                    // Import related circuits
                    if (is3orAboveStructure) {
                        // The newer layout copies altitudeUnit and the four bounds; the older
                        // layout below copies neither.
                        cur_sub = srcAirspacesDB.rawQuery("SELECT name, type, lat, lng, altitude, altitudeUnit, bound_north, bound_west, bound_south, bound_east FROM circuits WHERE airport = ?", new String[] { Long.toString(srcID) } );
                        if (cur_sub.moveToFirst()) {
                            do {
                                ContentValues newCircuit = new ContentValues();
                                newCircuit.put("airport", dstID);
                                newCircuit.put("name", cur_sub.getString(0));
                                newCircuit.put("type", cur_sub.getString(1));
                                newCircuit.put("lat", cur_sub.getString(2));
                                newCircuit.put("lng", cur_sub.getString(3));
                                newCircuit.put("altitude", cur_sub.getInt(4));
                                newCircuit.put("altitudeUnit", cur_sub.getString(5));
                                newCircuit.put("bound_north", cur_sub.getDouble(6));
                                newCircuit.put("bound_west", cur_sub.getDouble(7));
                                newCircuit.put("bound_south", cur_sub.getDouble(8));
                                newCircuit.put("bound_east", cur_sub.getDouble(9));
                                DatabasePool.getInstance().getDbAirspaces(c).insert("circuits", "id", newCircuit);
                            } while (cur_sub.moveToNext());
                        }
                        cur_sub.close();
                    }
                    else {
                        // Older circuit rows: only name, type, outline and altitude are copied.
                        cur_sub = srcAirspacesDB.rawQuery("SELECT name, type, lat, lng, altitude, altitudeUnit FROM circuits WHERE airport = ?", new String[] { Long.toString(srcID) } );
                        if (cur_sub.moveToFirst()) {
                            do {
                                ContentValues newCircuit = new ContentValues();
                                newCircuit.put("airport", dstID);
                                newCircuit.put("name", cur_sub.getString(0));
                                newCircuit.put("type", cur_sub.getString(1));
                                newCircuit.put("lat", cur_sub.getString(2));
                                newCircuit.put("lng", cur_sub.getString(3));
                                newCircuit.put("altitude", cur_sub.getInt(4));
                                DatabasePool.getInstance().getDbAirspaces(c).insert("circuits", "id", newCircuit);
                            } while (cur_sub.moveToNext());
                        }
                        cur_sub.close();
                    }
                 } while (cur.moveToNext());
            }
            cur.close();

            // Contacts are imported only when the source's contacts table has a 'data' column, and
            // the usage limitations depend on the same check.
            boolean srcDBhasAirportContacts = false;
            boolean srcDBhasAirportMaps = false;
            // Check, if table "contacts" has new structure (name, type, data)
            cur = srcAirspacesDB.rawQuery("pragma table_info('contacts')", null);
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(1).equals("data"))
                        srcDBhasAirportContacts = true;
                } while (cur.moveToNext());
            }
            cur.close();

            // Check, if DB contains the airport maps table
            cur = srcAirspacesDB.rawQuery("pragma table_info('airportmaps')", null);
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(1).equals("type"))
                        srcDBhasAirportMaps = true;
                } while (cur.moveToNext());
            }
            cur.close();

            if (srcDBhasAirportContacts) {
                callback.progress(c, 8, c.getString(R.string.mapInstallingAirportData));

                Logger.debug("Importing airport contacts");
                // Contacts are read in one pass, independent of the airport loop above, and linked
                // through the id map.
                cur = srcAirspacesDB.rawQuery("SELECT airport, name, type, data FROM contacts", null);
                if (cur.moveToFirst()) {
                    do {
                        long srcAirportID = cur.getLong(0);
                        ContentValues newAirportContact = new ContentValues();
                        // Source airport ids are translated through airportID_relations; an id
                        // with no mapping gives null in the airport column.
                        newAirportContact.put("airport", airportID_relations.get(srcAirportID));
                        newAirportContact.put("name", cur.getString(1));
                        newAirportContact.put("type", cur.getString(2));
                        newAirportContact.put("data", cur.getString(3));
                        DatabasePool.getInstance().getDbAirspaces(c).insert("contacts", null, newAirportContact);
                    } while (cur.moveToNext());
                }
                cur.close();


                Logger.debug("Importing airport limitations");
                // Usage limitations are linked to airports through the same id map as the
                // contacts.
                cur = srcAirspacesDB.rawQuery("SELECT airport, code, aircraft_type, flightclass_rule, flightclass_mil, flightclass_origin FROM usage_limitations", null);
                if (cur.moveToFirst()) {
                    do {
                        long srcAirportID = cur.getLong(0);
                        ContentValues newAirportLimitation = new ContentValues();
                        newAirportLimitation.put("airport", airportID_relations.get(srcAirportID));
                        newAirportLimitation.put("code", cur.getString(1));
                        newAirportLimitation.put("aircraft_type", cur.getString(2));
                        newAirportLimitation.put("flightclass_rule", cur.getString(3));
                        newAirportLimitation.put("flightclass_mil", cur.getString(4));
                        newAirportLimitation.put("flightclass_origin", cur.getString(5));
                        DatabasePool.getInstance().getDbAirspaces(c).insert("usage_limitations", null, newAirportLimitation);
                    } while (cur.moveToNext());
                }
                cur.close();
            }


            // Airport maps are imported before their labels so that the new map ids exist when the
            // labels reference them through airportmapID_relations.
            if (srcDBhasAirportMaps) {
                callback.progress(c, 9, c.getString(R.string.mapInstallingAirportMaps));

                Logger.debug("Importing airportmaps");
                // Column 9, the source map id, is selected last and is needed only for the id map.
                cur = srcAirspacesDB.rawQuery("SELECT airport, type, name, remark, marking, note, composition, lat, lng, id FROM airportmaps", null);
                if (cur.moveToFirst()) {
                    do {
                        long srcAirportID = cur.getLong(0);
                        ContentValues newAirportMap = new ContentValues();
                        newAirportMap.put("airport", airportID_relations.get(srcAirportID));
                        newAirportMap.put("type", cur.getString(1));
                        newAirportMap.put("name", cur.getString(2));
                        newAirportMap.put("remark", cur.getString(3));
                        newAirportMap.put("marking", cur.getString(4));
                        newAirportMap.put("note", cur.getString(5));
                        newAirportMap.put("composition", cur.getString(6));
                        newAirportMap.put("lat", cur.getString(7));
                        newAirportMap.put("lng", cur.getString(8));

                        long dstAirportMapID = DatabasePool.getInstance().getDbAirspaces(c).insert("airportmaps", "id", newAirportMap);
                        // Maps the source map id to the new row id for the label import below.
                        airportmapID_relations.put(cur.getLong(9), dstAirportMapID);
                    } while (cur.moveToNext());
                }
                cur.close();

                Logger.debug("Importing airportmaps labels");
                // Labels point at their airport map; angle and coordinates are stored as floats.
                cur = srcAirspacesDB.rawQuery("SELECT airportmap, data, angle, lat, lng FROM airportmap_labels", null);
                if (cur.moveToFirst()) {
                    do {
                        ContentValues newAirportMapLabel = new ContentValues();
                        newAirportMapLabel.put("airportmap", airportmapID_relations.get(cur.getLong(0)));
                        newAirportMapLabel.put("data", cur.getString(1));
                        newAirportMapLabel.put("angle", cur.getFloat(2));
                        newAirportMapLabel.put("lat", cur.getFloat(3));
                        newAirportMapLabel.put("lng", cur.getFloat(4));
                        DatabasePool.getInstance().getDbAirspaces(c).insert("airportmap_labels", "id", newAirportMapLabel);
                    } while (cur.moveToNext());
                }
                cur.close();
            }

            // Remove temporary file (if exists)
            if (tmpFile != null) {
                // The unpacked temporary copy is deleted before the commit, because nothing reads
                // from it after this point.
                Logger.debug(String.format("Removing temporary file %s", tmpFile.getAbsolutePath()));
                tmpFile.delete();
            }

            Logger.debug("End of import");
            // Marks the work as committed; the actual commit happens in endTransaction in the
            // finally block.
            DatabasePool.getInstance().getDbAirspaces(c).setTransactionSuccessful();
        } finally {
            DatabasePool.getInstance().getDbAirspaces(c).endTransaction();
        }

        // Reached only when the transaction block finished without an exception.
        callback.onSuccess(c, 0, "OK");
    }

    /**
     * Returns the shared fill Paint coloured for an airspace type, or null for any type not
     * listed. setColor with a colour from parseColor or a Color constant replaces alpha too, so
     * types that need transparency set alpha afterwards; alpha 0 leaves those areas unfilled.
     */
    public static Paint getAirspacePaintFill(String type) {
        if (airspaceFillPaint == null) {
            airspaceFillPaint = new Paint();
            airspaceFillPaint.setStyle(Paint.Style.FILL);
            airspaceFillPaint.setStrokeWidth(0);
            airspaceFillPaint.setAntiAlias(true);
        }
        // Types without a setAlpha call (A, and B to D) get an opaque fill.
        if (type.equals("A"))
            airspaceFillPaint.setColor(Color.parseColor("#e6c2b8"));
        else if (type.equals("B") || type.equals("C") || type.equals("D"))
            airspaceFillPaint.setColor(Color.parseColor("#b8bbe6"));
        else if (type.equals("E")) {
            airspaceFillPaint.setColor(Color.BLACK);
            airspaceFillPaint.setAlpha(0);
        } else if (type.equals("CTR")) {
            airspaceFillPaint.setColor(Color.parseColor("#e8967d"));
            airspaceFillPaint.setAlpha(234);
        } else if (type.equals("DANGER")) {
            airspaceFillPaint.setColor(Color.parseColor("#e8c1b5"));
            airspaceFillPaint.setAlpha(150);
        } else if (type.equals("PROHIBITED") || type.equals("RESTRICTED")) {
            airspaceFillPaint.setColor(Color.WHITE);
            airspaceFillPaint.setAlpha(0);
        } else if (type.equals("RMZ")) {
            airspaceFillPaint.setColor(Color.parseColor("#d8e7ff"));
            airspaceFillPaint.setAlpha(200);
        } else if (type.equals("TMZ")) {
            airspaceFillPaint.setColor(Color.WHITE);
            airspaceFillPaint.setAlpha(0);
        } else if (type.equals("NRA")) {
            airspaceFillPaint.setColor(Color.parseColor("#03c11f"));
            airspaceFillPaint.setAlpha(80);
        } else if (type.equals("NOTAMAREA")) {
            airspaceFillPaint.setColor(Color.BLACK);
            airspaceFillPaint.setAlpha(0);
        } else if (type.equals("SUA")) {
            airspaceFillPaint.setColor(Color.BLUE);
            airspaceFillPaint.setAlpha(0);
        } else return null;

        return airspaceFillPaint;
    }

    /**
     * Returns the shared stroke Paint for a type, or null for any other type. Widths are 3 and 6
     * times MainActivity.dp, cast to int. Because the Paint is shared, any property a branch does
     * not set, such as the path effect for A to D or the width for CTR, keeps the value from the
     * previous call.
     */
    public static Paint getAirspacePaintStroke(String type) {
        int normalWidth = (int) (3 * MainActivity.dp);
        int largeWidth = (int) (6 * MainActivity.dp);
        if (airspaceStrokePaint == null) {
            airspaceStrokePaint = new Paint();
            airspaceStrokePaint.setStyle(Paint.Style.STROKE);
            // The width is set here only when the Paint is first created; later calls depend on
            // the branches below.
            airspaceStrokePaint.setStrokeWidth(normalWidth);
            airspaceStrokePaint.setAntiAlias(true);
        }
        if (type.equals("A")) {
            airspaceStrokePaint.setStrokeWidth(largeWidth);
            airspaceStrokePaint.setColor(Color.RED);

        } else if (type.equals("B") || type.equals("C") || type.equals("D")) {
            airspaceStrokePaint.setStrokeWidth(largeWidth);
            airspaceStrokePaint.setColor(Color.parseColor("#0216cc"));


        } else if (type.equals("E")) {
            airspaceStrokePaint.setColor(Color.BLACK);
            airspaceStrokePaint.setStrokeWidth(normalWidth);
            airspaceStrokePaint.setPathEffect(null);


        } else if (type.equals("CTR")) {
            airspaceStrokePaint.setColor(Color.BLACK);
            // Dashes of 10 px drawn and 5 px gap. The same pattern is used for DANGER, PROHIBITED,
            // RESTRICTED, RMZ and SUA.
            airspaceStrokePaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        } else if (type.equals("DANGER") || type.equals("PROHIBITED") || type.equals("RESTRICTED")) {
            airspaceStrokePaint.setColor(Color.parseColor("#ba042d"));
            airspaceStrokePaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        } else if (type.equals("RMZ")) {
            airspaceStrokePaint.setColor(Color.BLACK);
            airspaceStrokePaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        } else if (type.equals("TMZ")) {
            airspaceStrokePaint.setColor(Color.BLACK);
            // TMZ uses 2 drawn, 5 gap, 10 drawn, 5 gap, which sets it apart from the plain 10/5
            // dash.
            airspaceStrokePaint.setPathEffect(new DashPathEffect(new float[]{2, 5, 10, 5}, 0));

        } else if (type.equals("NRA")) {
            airspaceStrokePaint.setColor(Color.parseColor("#03c11f"));
            airspaceStrokePaint.setStrokeWidth(normalWidth);

        } else if (type.equals("NOTAMAREA")) {
            airspaceStrokePaint.setColor(Color.BLACK);
            airspaceStrokePaint.setStrokeWidth(normalWidth);
            airspaceStrokePaint.setPathEffect(null);

        } else if (type.equals("SUA")) {
            airspaceStrokePaint.setColor(Color.parseColor("#0719e6"));
            airspaceStrokePaint.setPathEffect(new DashPathEffect(new float[] {10, 5}, 0));

        } else return null;

        return airspaceStrokePaint;
    }


    // Draw airspaces
    public static void drawAirspaces(Context c, MapView map, MapUtils mapHelper) {
        // Delegates without forcing, so polygons already on the map are not removed before the
        // rows are added.
        drawAirspaces(c, map, mapHelper, false);
    }

    /**
     * Adds polygons for all FIRs and for every enabled airspace category, with no limit to the
     * visible area. With forceRedraw, the airspace overlays from earlier calls are removed first;
     * without it, the new polygons are simply added. Settings decide which categories load, and
     * the A to D query also hides those with a flight-level floor of 100 or more unless the
     * altitude rule turns them back on.
     */
    public static void drawAirspaces(Context c, MapView map, MapUtils mapHelper, boolean forceRedraw) {
        Polygon p;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        // dpScale is densityDpi / 160; for example, 480 dpi gives 3, so line widths keep a similar
        // physical size on screens of different density.
        float dpScale = c.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        float restrictedWidthFactor = 2.3f;
        // Zoom bands pick a width factor for danger and restricted outlines: below 8 gives 1,
        // [8,9) 1.3, [9,10) 1.6, [10,11) 2, [11,13) 2.3, and 13 or above 3. For example, zoom 12.5
        // at 480 dpi gives a halo of 8·2.3·3 = 55.2 px and an inner line of 13.8 px.
        if (MainActivity.currentZoomLevel >= 8 && MainActivity.currentZoomLevel < 9)
            restrictedWidthFactor = 1.3f;
        else if (MainActivity.currentZoomLevel >= 9 && MainActivity.currentZoomLevel < 10)
            restrictedWidthFactor = 1.6f;
        else if (MainActivity.currentZoomLevel >= 10 && MainActivity.currentZoomLevel < 11)
            restrictedWidthFactor = 2f;
        else if (MainActivity.currentZoomLevel >= 11 && MainActivity.currentZoomLevel < 12
                ||MainActivity.currentZoomLevel >= 12 && MainActivity.currentZoomLevel < 13)
            restrictedWidthFactor = 2.3f;
        else if (MainActivity.currentZoomLevel >= 13)
            restrictedWidthFactor = 3f;
        else
            restrictedWidthFactor = 1f;

        // The forced path clears only the overlays this class tags as airspaces, so that the full
        // reload below does not stack a second copy on top of them.
        if (forceRedraw) {
            // Force redrawing airspaces
            Logger.notice("Force redrawing airspaces");
            // Clear previously drawn airspaces
            List<Overlay> overlays = map.getOverlays();
            // Walking from the end lets remove(i) run without shifting indices that are still to
            // be visited. Only overlays whose id carries one of these prefixes are removed;
            // markers, NOTAM areas and other overlays stay.
            for (int i=overlays.size() - 1; i>=0; i--) {
                if (overlays.get(i) instanceof Polygon) {
                    if (((Polygon) overlays.get(i)).getId() != null)
                        if (((Polygon) overlays.get(i)).getId().startsWith("FIR_") ||
                                ((Polygon) overlays.get(i)).getId().startsWith("CTR_") ||
                                ((Polygon) overlays.get(i)).getId().startsWith("TMZ_") ||
                                ((Polygon) overlays.get(i)).getId().startsWith("RMZ_") ||
                                ((Polygon) overlays.get(i)).getId().startsWith("RESTRICTED_") ||
                                ((Polygon) overlays.get(i)).getId().startsWith("RESTRICTEDNP_") ||
                                ((Polygon) overlays.get(i)).getId().startsWith("SUA_") ||
                                ((Polygon) overlays.get(i)).getId().startsWith("NRA_"))
                            map.getOverlays().remove(i);
                }
                else if (overlays.get(i) instanceof AirspacePolygon)
                    if (((AirspacePolygon) overlays.get(i)).getId() != null)
                        if (((AirspacePolygon) overlays.get(i)).getId().startsWith("AIRSPACE_"))
                            map.getOverlays().remove(i);
            }
        }

        // Display FIRs
        Logger.notice("Loading FIRs");
        // Each FIR row stores its outline as two parallel comma-separated lists, lats and lngs,
        // and point i pairs the i-th entry of each.
        Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT id, name, callsign, frequency, lat, lng FROM firs", null);
        if (cur.moveToFirst()) {
            do {
                String airspace_lats[] = cur.getString(4).split(",");
                String airspace_lngs[] = cur.getString(5).split(",");
                p = new Polygon();
                List<GeoPoint> pointList = new ArrayList<>();
                for (int i=0;i< airspace_lats.length;i++) {
                    GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                    pointList.add(pt);
                }
                p.setPoints(pointList);
                p.getOutlinePaint().setStrokeWidth(3 * dpScale);
                p.getOutlinePaint().setColor(Color.parseColor("#00c01c"));
                p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
                // The id 'FIR_<row id>' lets getAirspaceInfo and the removal loops find this
                // polygon again.
                p.setId("FIR_" + cur.getString(0));
                map.getOverlayManager().add(p);
            } while (cur.moveToNext());
        }
        cur.close();

        // Display airspaces
        Logger.notice("Loading airspaces");
        // Each category below is gated by its own setting key; CTR defaults to shown when the key
        // has never been set.
        if (settings.getBoolean("settingsAirspacesCTR", true)) {
            Logger.notice("Loading CTRs");
            // The query also lists the vertical limits, but only id and outline are used for
            // drawing.
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT id, name, lat, lng, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'CTR'", null);
            if (cur.moveToFirst()) {
                do {
                    String airspace_lats[] = cur.getString(2).split(",");
                    String airspace_lngs[] = cur.getString(3).split(",");
                    p = new Polygon();
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    p.getFillPaint().setColor(Color.parseColor("#e8967d"));
                    p.getFillPaint().setAlpha(128);
                    p.setPoints(pointList);
                    p.getOutlinePaint().setStrokeWidth(1 * dpScale);
                    p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                    p.setId("CTR_" + cur.getString(0));
                    map.getOverlayManager().add(p);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Check, if OFL is set to small airplanes and altitude is larger
        boolean displayAirspacesAlwaysFL100 = false;
        // Auto-display applies only when the permanent over-FL100 option is off and auto-display
        // is on. The threshold setting is in feet and the location altitude in metres, hence the
        // division by 3.28: the default 8000 gives 2439 m, so at 2500 m the high airspaces are
        // drawn. The Context is cast to MainActivity, so callers must pass that activity with a
        // current location set.
        if (!settings.getBoolean("settingsAirspacesOverFL100", false) && settings.getBoolean("settingsAirspacesOverFL100AutoDisplay", false)) {
            double altitude = Double.parseDouble(settings.getString("settingsAirspacesOverFL100AutoDisplayAltitude", "8000"));
            MainActivity ma = (MainActivity) c;
            if (ma.currentLocation.getAltitude() >= altitude / 3.28)
                displayAirspacesAlwaysFL100 = true;
            else if (ma.currentLocation.getAltitude() < (altitude - 500) / 3.28)
                displayAirspacesAlwaysFL100 = false;
        }

        // Display airspaces A-D
        String where = "";
        // Builds a quoted list of enabled classes for the IN clause; for example, A and C on with
        // B and D off gives 'A', 'C'. With all four off the list is empty and SQLite returns no
        // rows for IN ().
        if (settings.getBoolean("settingsAirspacesA", true))
            where += "'A'";
        if (settings.getBoolean("settingsAirspacesB", true)) {
            if (where.length() != 0)
                where += ", ";
            where += "'B'";
        }
        if (settings.getBoolean("settingsAirspacesC", true)) {
            if (where.length() != 0)
                where += ", ";
            where += "'C'";
        }
        if (settings.getBoolean("settingsAirspacesD", true)) {
            if (where.length() != 0)
                where += ", ";
            where += "'D'";
        }

        Logger.notice("Loading Airspaces " + where);
        // The list is inserted into the SQL as text; every part comes from the fixed literals
        // above.
        String sql = String.format("SELECT id, name, lat, lng, category, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category IN (%s)", where);
        cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
        if (cur.moveToFirst()) {
            // Columns here are 5 floor and 6 floorUnit, so the skip test below leaves out
            // airspaces whose floor is FL 100 or higher. For example, a class C floor at FL 105 is
            // not drawn unless displayAirspacesAlwaysFL100 is true.
            do {

                // Skip over FL100 airspaces if selected
                if (cur.getString(6).equals("FL") && cur.getDouble(5) >= 100 && !displayAirspacesAlwaysFL100) {
                    Logger.debug("Ignoring airspace '" + cur.getString(0) +"' (upper to FL100) " + cur.getDouble(4) + " " + cur.getString(5));
                    continue;
                }

                String airspace_lats[] = cur.getString(2).split(",");
                String airspace_lngs[] = cur.getString(3).split(",");
                // Classes A to D use AirspacePolygon, which has a separate border paint: class A
                // gets a red border and B to D a dark blue one, with the outline paint set to a
                // lighter shade at alpha 150.
                AirspacePolygon ap = new AirspacePolygon();
                List<GeoPoint> pointList = new ArrayList<>();
                for (int i = 0; i < airspace_lats.length; i++) {
                    GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                    pointList.add(pt);
                }
                if (cur.getString(4).equals("A")) {
                    ap.getBorderPaint().setColor(Color.RED);
                    ap.getOutlinePaint().setColor(Color.parseColor("#e6c2b8"));
                } else {
                    ap.getBorderPaint().setColor(Color.parseColor("#0216cc"));
                    ap.getOutlinePaint().setColor(Color.parseColor("#b8bbe6"));
                }
                ap.getOutlinePaint().setAlpha(150);
                ap.setPoints(pointList);
                // AIRSPACE_ is shared by classes A to E, so the removal loops and getAirspaceInfo
                // treat them as one group.
                ap.setId("AIRSPACE_" + cur.getString(0));
                map.getOverlayManager().add(ap);
            } while (cur.moveToNext());
        }
        cur.close();

        // Display airspaces E
        if (settings.getBoolean("settingsAirspacesE", false)) {
            Logger.notice("Loading Airspaces E");
            // Class E is off unless its setting is enabled, and it gets default paints with only a
            // 2 dp outline width.
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT id, name, lat, lng, category, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'E'", null);
            if (cur.moveToFirst()) {
                do {
                    String airspace_lats[] = cur.getString(2).split(",");
                    String airspace_lngs[] = cur.getString(3).split(",");
                    p = new Polygon();
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    p.getOutlinePaint().setStrokeWidth(2*dpScale);
                    p.setPoints(pointList);
                    p.setId("AIRSPACE_" + cur.getString(0));
                    map.getOverlayManager().add(p);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display TMZ
        if (settings.getBoolean("settingsAirspacesTMZ", true)) {
            Logger.notice("Loading TMZ");
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT id, name, lat, lng, category, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'TMZ'", null);
            if (cur.moveToFirst()) {
                do {
                    String airspace_lats[] = cur.getString(2).split(",");
                    String airspace_lngs[] = cur.getString(3).split(",");
                    p = new Polygon();
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    p.getOutlinePaint().setStrokeWidth(2*dpScale);
                    // The TMZ dash pattern of 2, 5, 10, 5 sets it apart from the plain 10/5 dash
                    // of CTR and RMZ.
                    p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{2, 5, 10, 5}, 0));
                    p.setPoints(pointList);
                    p.setId("TMZ_" + cur.getString(0));
                    map.getOverlayManager().add(p);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display natur reserves
        if (settings.getBoolean("settingsAirspacesNRA", true)) {
            Logger.notice("Loading nature reserves");
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT id, name, lat, lng, category, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'NRA'", null);
            if (cur.moveToFirst()) {
                do {
                    String airspace_lats[] = cur.getString(2).split(",");
                    String airspace_lngs[] = cur.getString(3).split(",");
                    p = new Polygon();
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    // Nature reserves are filled and outlined in the same green, with the fill at
                    // alpha 80.
                    p.getFillPaint().setColor(Color.parseColor("#03c11f"));
                    p.getFillPaint().setAlpha(80);
                    p.setPoints(pointList);
                    p.getOutlinePaint().setStrokeWidth(2 * dpScale);
                    p.getOutlinePaint().setColor(Color.parseColor("#03c11f"));
                    p.setId("NRA_" + cur.getString(0));
                    map.getOverlayManager().add(p);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display RMZ
        if (settings.getBoolean("settingsAirspacesRMZ", true)) {
            Logger.notice("Loading RMZs");
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT id, name, lat, lng, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'RMZ'", null);
            if (cur.moveToFirst()) {
                do {
                    String airspace_lats[] = cur.getString(2).split(",");
                    String airspace_lngs[] = cur.getString(3).split(",");
                    p = new Polygon();
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    p.getFillPaint().setColor(Color.parseColor("#d8e7ff"));
                    p.getFillPaint().setAlpha(200);
                    p.setPoints(pointList);
                    p.getOutlinePaint().setStrokeWidth(1 * dpScale);
                    p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                    p.setId("RMZ_" + cur.getString(0));
                    map.getOverlayManager().add(p);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display danger areas
        if (settings.getBoolean("settingsAirspacesDanger", true)) {
            Logger.notice("Loading Danger areas");
            // Danger areas are drawn as two polygons over the same points: a wide translucent halo
            // with id RESTRICTEDNP_, and a narrow dashed red line with id RESTRICTED_ added after
            // it, so the line is drawn above the halo.
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT id, name, lat, lng, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'DANGER'", null);
            if (cur.moveToFirst()) {
                do {
                    String airspace_lats[] = cur.getString(2).split(",");
                    String airspace_lngs[] = cur.getString(3).split(",");
                    p = new Polygon();
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    // Wide halo, skipped for parachute areas
                    if (!cur.getString(1).startsWith("PARA")) {
                        // Names starting with PARA get no halo, so only the RESTRICTED_ line is
                        // added for them.
                        p.getOutlinePaint().setStrokeWidth(8 * restrictedWidthFactor * dpScale);
                        p.getOutlinePaint().setColor(Color.parseColor("#e8c1b5"));
                        p.getOutlinePaint().setAlpha(150);
                        p.setPoints(pointList);
                        p.setId("RESTRICTEDNP_" + cur.getString(0));
                        map.getOverlayManager().add(p);
                    }
                    // A new Polygon is needed because p already carries the halo paint and may
                    // already be on the map; both polygons share pointList.
                    p = new Polygon();
                    p.getOutlinePaint().setStrokeWidth(2 * restrictedWidthFactor * dpScale);
                    p.getOutlinePaint().setColor(Color.parseColor("#ba042d"));
                    p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                    p.setPoints(pointList);
                    p.setId("RESTRICTED_" + cur.getString(0));
                    map.getOverlayManager().add(p);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display restricted/prohibited areas
        if (settings.getBoolean("settingsAirspacesRestricted", true)) {
            Logger.notice("Loading Retricted and Prohibited areas");
            // Restricted, prohibited and SUA rows share one style here; SUA gets its blue line
            // only in drawVisibleAirspaces.
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT id, name, lat, lng, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category IN ('RESTRICTED', 'PROHIBITED', 'SUA')", null);
            if (cur.moveToFirst()) {
                do {
                    String airspace_lats[] = cur.getString(2).split(",");
                    String airspace_lngs[] = cur.getString(3).split(",");
                    p = new Polygon();
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    // Wide halo, skipped for parachute areas
                    if (!cur.getString(1).startsWith("PARA")) {
                        p.getOutlinePaint().setStrokeWidth(8 * restrictedWidthFactor * dpScale);
                        p.getOutlinePaint().setColor(Color.parseColor("#e8c1b5"));
                        p.getOutlinePaint().setAlpha(150);
                        p.setPoints(pointList);
                        p.setId("RESTRICTEDNP_" + cur.getString(0));
                        map.getOverlayManager().add(p);
                    }
                    p = new Polygon();
                    p.getOutlinePaint().setStrokeWidth(2 * restrictedWidthFactor * dpScale);
                    p.getOutlinePaint().setColor(Color.parseColor("#ba042d"));
                    p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                    p.setPoints(pointList);
                    p.setId("RESTRICTED_" + cur.getString(0));
                    map.getOverlayManager().add(p);
                } while (cur.moveToNext());
            }
            cur.close();
        }
    }


    // Update airspaces
    public static void drawVisibleAirspaces(Context c, MapView map) {
        drawVisibleAirspaces(c, map, false);
    }

    /**
     * Incremental refresh of the visible area. It collects the airspace overlays already on the
     * map, adds only rows inside the padded view whose ids are not yet shown, records every id the
     * queries found, and finally removes airspace overlays that were not found. FIRs are loaded
     * once and kept unless forceRedraw removes them.
     */
    public static void drawVisibleAirspaces(Context c, MapView map, boolean forceRedraw) {
        ArrayList<String> previousVisibleAirspaces = new ArrayList<>();
        ArrayList<String> foundAirspaces = new ArrayList<>();
        // Returns before the view is laid out, when a width of 0 gives no area to project.
        if (map.getWidth() == 0)
            return;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        float dpScale = c.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        float restrictedWidthFactor;
        if (MainActivity.currentZoomLevel >= 8 && MainActivity.currentZoomLevel < 9)
            restrictedWidthFactor = 1.3f;
        else if (MainActivity.currentZoomLevel >= 9 && MainActivity.currentZoomLevel < 10)
            restrictedWidthFactor = 1.6f;
        else if (MainActivity.currentZoomLevel >= 10 && MainActivity.currentZoomLevel < 11)
            restrictedWidthFactor = 2f;
        else if (MainActivity.currentZoomLevel >= 11 && MainActivity.currentZoomLevel < 12
                || MainActivity.currentZoomLevel >= 12 && MainActivity.currentZoomLevel < 13)
            restrictedWidthFactor = 2.3f;
        else if (MainActivity.currentZoomLevel >= 13)
            restrictedWidthFactor = 3f;
        else
            restrictedWidthFactor = 1f;

        Projection projection = map.getProjection();
        // corner1 is the top-left pixel and corner2 the bottom-right, so corner1 holds the north
        // and west edges and corner2 the south and east edges. The following lines pad the box by
        // one degree on each side; for example, a view of 50–51°N, 8–9°E becomes 49–52°N, 7–10°E.
        GeoPoint corner1 = (GeoPoint) projection.fromPixels(0, 0);
        GeoPoint corner2 = (GeoPoint) projection.fromPixels(map.getWidth(), map.getHeight());

        // Adjust for airspaces which may reach into this area
        corner1.setLatitude(corner1.getLatitude() + 1);
        corner1.setLongitude(corner1.getLongitude() - 1);
        corner2.setLatitude(corner2.getLatitude() - 1);
        corner2.setLongitude(corner2.getLongitude() + 1);

        Logger.notice(String.format("Loading airspaces between %f, %f and %f, %f", corner1.getLatitude(), corner1.getLongitude(), corner2.getLatitude(), corner2.getLongitude()));

        // An airspace matches when its bounding box covers the whole padded view, when its
        // north-west corner lies in the view, or when its south-east corner does. Rows without
        // bound values match none of these. The values are inserted as text into each category
        // query below.
        String filterBoundaries = String.format("((bound_south <= %s AND bound_north >= %s AND " +
                        "  bound_west <= %s AND bound_east >= %s) OR " +
                        " (bound_north BETWEEN %s AND %s AND " +
                        "  bound_west BETWEEN %s AND %s) OR " +
                        " (bound_south BETWEEN %s AND %s AND " +
                        "  bound_east BETWEEN %s AND %s))", String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLatitude()),
                String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude()),
                String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLatitude()),
                String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude()),
                String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLatitude()),
                String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude()));
        String sql;
        Polygon p;


        previousVisibleAirspaces.clear();
        foundAirspaces.clear();
        Logger.debug(filterBoundaries);

        // Collect the currently displayed airspaces (and handle FIRs)
        boolean displayFIR = false;
        List<Overlay> overlays = map.getOverlays();
        // Scanning from the end lets FIR polygons be removed during the pass. The other ids go
        // into previousVisibleAirspaces, which later decides whether a found row still needs a new
        // polygon.
        for (int i = overlays.size() - 1; i >= 0; i--) {

            String id = null;

            if (overlays.get(i) instanceof Polygon) {
                if (((Polygon) overlays.get(i)).getId() != null)
                    id = ((Polygon) overlays.get(i)).getId();
            }
            else if (overlays.get(i) instanceof AirspacePolygon) {
                if (((AirspacePolygon) overlays.get(i)).getId() != null)
                    id = ((AirspacePolygon) overlays.get(i)).getId();
            }

            // FIRs are kept unless a redraw is forced
            if (id != null && id.startsWith("FIR_")) {
                // If any FIR polygon is kept, displayFIR skips reloading the FIRs; with
                // forceRedraw every FIR polygon is removed and all FIRs are reloaded. FIRs are not
                // filtered by the view.
                if (forceRedraw)
                    map.getOverlays().remove(i);
                else
                    displayFIR = true;
            }
            else if (id != null && (id.startsWith("CTR_") || id.startsWith("AIRSPACE_") || id.startsWith("TMZ_") ||
                    id.startsWith("NRA_") || id.startsWith("RMZ_") || id.startsWith("RESTRICTEDNP_") ||
                    id.startsWith("SUA_") || id.startsWith("RESTRICTED_"))) {
                if (!previousVisibleAirspaces.contains(id))
                    previousVisibleAirspaces.add(id);
            }
        }
        // Counts distinct airspace ids present before this refresh; a danger area's halo and line
        // count separately.
        Logger.notice(String.format("Currently %d airspaces visible", previousVisibleAirspaces.size()));

        // Display FIRs
        if (displayFIR) {
            Logger.notice("FIRs already present. Skipping them");
        }
        else {
            Logger.notice("Loading FIRs");
            sql = "SELECT id, name, callsign, frequency, lat, lng FROM firs";
            Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    String airspace_lats[] = cur.getString(4).split(",");
                    String airspace_lngs[] = cur.getString(5).split(",");
                    p = new Polygon();
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    p.setPoints(pointList);
                    p.getOutlinePaint().setStrokeWidth(3 * dpScale);
                    p.getOutlinePaint().setColor(Color.parseColor("#00c01c"));
                    p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
                    p.setId("FIR_" + cur.getString(0));
                    map.getOverlayManager().add(p);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display CTRs
        Logger.notice("Loading airspaces");
        // From here on, each enabled category follows the same pattern: query rows inside the
        // view, create a polygon only when its id is not already on the map, and add the id to
        // foundAirspaces whether the polygon is new or existing. A category whose setting is off
        // adds no ids, so the final pass removes its existing polygons.
        if (settings.getBoolean("settingsAirspacesCTR", true)) {
            Logger.notice("Loading CTRs");
            sql = String.format("SELECT id, name, lat, lng, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'CTR' AND %s", filterBoundaries);
            Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    // Existing CTR polygons are left untouched, so style changes apply only to
                    // polygons created after them.
                    if (!previousVisibleAirspaces.contains("CTR_" + cur.getString(0))) {
                        String airspace_lats[] = cur.getString(2).split(",");
                        String airspace_lngs[] = cur.getString(3).split(",");
                        p = new Polygon();
                        List<GeoPoint> pointList = new ArrayList<>();
                        for (int i = 0; i < airspace_lats.length; i++) {
                            GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                            pointList.add(pt);
                        }
                        p.getFillPaint().setColor(Color.parseColor("#e8967d"));
                        p.getFillPaint().setAlpha(128);
                        p.setPoints(pointList);
                        p.getOutlinePaint().setStrokeWidth(1 * dpScale);
                        p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                        p.setId("CTR_" + cur.getString(0));
                        map.getOverlayManager().add(p);
                    }
                    foundAirspaces.add("CTR_" + cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Check, if OFL is set to small airplanes and altitude is larger
        boolean displayAirspacesAlwaysFL100 = false;
        // Same altitude rule as in drawAirspaces: the threshold in feet is divided by 3.28 and
        // compared with the current altitude in metres.
        if (!settings.getBoolean("settingsAirspacesOverFL100", false) && settings.getBoolean("settingsAirspacesOverFL100AutoDisplay", false)) {
            double altitude = Double.parseDouble(settings.getString("settingsAirspacesOverFL100AutoDisplayAltitude", "8000"));
            MainActivity ma = (MainActivity) c;
            if (ma.currentLocation.getAltitude() >= altitude / 3.28)
                displayAirspacesAlwaysFL100 = true;
            else if (ma.currentLocation.getAltitude() < (altitude - 500) / 3.28)
                displayAirspacesAlwaysFL100 = false;
        }

        // Display airspaces A-D
        String where = "";
        // Same quoted class list as in drawAirspaces; with all four classes off, the IN clause
        // matches nothing.
        if (settings.getBoolean("settingsAirspacesA", true))
            where += "'A'";
        if (settings.getBoolean("settingsAirspacesB", true)) {
            if (where.length() != 0)
                where += ", ";
            where += "'B'";
        }
        if (settings.getBoolean("settingsAirspacesC", true)) {
            if (where.length() != 0)
                where += ", ";
            where += "'C'";
        }
        if (settings.getBoolean("settingsAirspacesD", true)) {
            if (where.length() != 0)
                where += ", ";
            where += "'D'";
        }

        Logger.notice("Loading Airspaces " + where);
        sql = String.format("SELECT id, name, lat, lng, category, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category IN (%s) AND %s", where, filterBoundaries);
        Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
        if (cur.moveToFirst()) {
            // Rows skipped by the FL100 test are not added to foundAirspaces, so an already drawn
            // high airspace is removed at the end once the altitude rule no longer shows it.
            do {
                // Skip over FL100 airspaces if selected
                if (cur.getString(6).equals("FL") && cur.getDouble(5) >= 100 && !displayAirspacesAlwaysFL100) {
                    Logger.debug("Ignoring airspace '" + cur.getString(0) +"' (upper to FL100) " + cur.getDouble(4) + " " + cur.getString(5));
                    continue;
                }
                // The paint rules match drawAirspaces: class A red border, other classes dark
                // blue.
                if (!previousVisibleAirspaces.contains("AIRSPACE_" + cur.getString(0))) {
                    String airspace_lats[] = cur.getString(2).split(",");
                    String airspace_lngs[] = cur.getString(3).split(",");
                    AirspacePolygon ap = new AirspacePolygon();
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    // Setting airspace paint
                    if (cur.getString(4).equals("A")) {
                        ap.getBorderPaint().setColor(Color.RED);
                        ap.getOutlinePaint().setColor(Color.parseColor("#e6c2b8"));
                    } else {
                        ap.getBorderPaint().setColor(Color.parseColor("#0216cc"));
                        ap.getOutlinePaint().setColor(Color.parseColor("#b8bbe6"));
                    }
                    ap.getOutlinePaint().setAlpha(150);
                    ap.setPoints(pointList);
                    ap.setId("AIRSPACE_" + cur.getString(0));
                    map.getOverlayManager().add(ap);
                }
                foundAirspaces.add("AIRSPACE_" + cur.getString(0));
            } while (cur.moveToNext());
        }
        cur.close();

        // Display airspaces E
        if (settings.getBoolean("settingsAirspacesE", false)) {
            Logger.notice("Loading Airspaces E");
            sql = String.format("SELECT id, name, lat, lng, category, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'E' AND %s", filterBoundaries);
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    // Class E shares the AIRSPACE_ prefix with A to D, so a row already drawn
                    // under that id is not drawn again.
                    if (!previousVisibleAirspaces.contains("AIRSPACE_" + cur.getString(0))) {
                        String airspace_lats[] = cur.getString(2).split(",");
                        String airspace_lngs[] = cur.getString(3).split(",");
                        p = new Polygon();
                        List<GeoPoint> pointList = new ArrayList<>();
                        for (int i = 0; i < airspace_lats.length; i++) {
                            GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                            pointList.add(pt);
                        }
                        p.getOutlinePaint().setStrokeWidth(2 * dpScale);
                        p.setPoints(pointList);
                        p.setId("AIRSPACE_" + cur.getString(0));
                        map.getOverlayManager().add(p);
                    }
                    foundAirspaces.add("AIRSPACE_" + cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display TMZ
        if (settings.getBoolean("settingsAirspacesTMZ", true)) {
            Logger.notice("Loading TMZ");
            sql = String.format("SELECT id, name, lat, lng, category, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'TMZ' AND %s", filterBoundaries);
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    if (!previousVisibleAirspaces.contains("TMZ_" + cur.getString(0))) {
                        String airspace_lats[] = cur.getString(2).split(",");
                        String airspace_lngs[] = cur.getString(3).split(",");
                        p = new Polygon();
                        List<GeoPoint> pointList = new ArrayList<>();
                        for (int i = 0; i < airspace_lats.length; i++) {
                            GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                            pointList.add(pt);
                        }
                        p.getOutlinePaint().setStrokeWidth(2 * dpScale);
                        // Same TMZ look as drawAirspaces, 2 dp wide with the 2/5/10/5 dash.
                        p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{2, 5, 10, 5}, 0));
                        p.setPoints(pointList);
                        p.setId("TMZ_" + cur.getString(0));
                        map.getOverlayManager().add(p);
                    }
                    foundAirspaces.add("TMZ_" + cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display natur reserves
        if (settings.getBoolean("settingsAirspacesNRA", true)) {
            Logger.notice("Loading nature reserves");
            sql = String.format("SELECT id, name, lat, lng, category, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'NRA' AND %s", filterBoundaries);
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    if (!previousVisibleAirspaces.contains("NRA_" + cur.getString(0))) {
                        String airspace_lats[] = cur.getString(2).split(",");
                        String airspace_lngs[] = cur.getString(3).split(",");
                        p = new Polygon();
                        List<GeoPoint> pointList = new ArrayList<>();
                        for (int i = 0; i < airspace_lats.length; i++) {
                            GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                            pointList.add(pt);
                        }
                        p.getFillPaint().setColor(Color.parseColor("#03c11f"));
                        p.getFillPaint().setAlpha(80);
                        p.setPoints(pointList);
                        p.getOutlinePaint().setStrokeWidth(2 * dpScale);
                        p.getOutlinePaint().setColor(Color.parseColor("#03c11f"));
                        p.setId("NRA_" + cur.getString(0));
                        map.getOverlayManager().add(p);
                    }
                    foundAirspaces.add("NRA_" + cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display RMZ
        if (settings.getBoolean("settingsAirspacesRMZ", true)) {
            Logger.notice("Loading RMZs");
            sql = String.format("SELECT id, name, lat, lng, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'RMZ' AND %s", filterBoundaries);
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    if (!previousVisibleAirspaces.contains("RMZ_" + cur.getString(0))) {
                        String airspace_lats[] = cur.getString(2).split(",");
                        String airspace_lngs[] = cur.getString(3).split(",");
                        p = new Polygon();
                        List<GeoPoint> pointList = new ArrayList<>();
                        for (int i = 0; i < airspace_lats.length; i++) {
                            GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                            pointList.add(pt);
                        }
                        p.getFillPaint().setColor(Color.parseColor("#d8e7ff"));
                        p.getFillPaint().setAlpha(200);
                        p.setPoints(pointList);
                        p.getOutlinePaint().setStrokeWidth(1 * dpScale);
                        p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                        p.setId("RMZ_" + cur.getString(0));
                        map.getOverlayManager().add(p);
                    }
                    foundAirspaces.add("RMZ_" + cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display danger areas
        if (settings.getBoolean("settingsAirspacesDanger", true)) {
            Logger.notice("Loading Danger areas");
            sql = String.format("SELECT id, name, lat, lng, floor, floorUnit, ceiling, ceilingUnit FROM airspaces WHERE category = 'DANGER' AND %s", filterBoundaries);
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    // Only the RESTRICTED_ id is checked; when it is present, neither the halo nor
                    // the line is rebuilt.
                    if (!previousVisibleAirspaces.contains("RESTRICTED_" + cur.getString(0))) {
                        String airspace_lats[] = cur.getString(2).split(",");
                        String airspace_lngs[] = cur.getString(3).split(",");
                        p = new Polygon();
                        List<GeoPoint> pointList = new ArrayList<>();
                        for (int i = 0; i < airspace_lats.length; i++) {
                            GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                            pointList.add(pt);
                        }
                        // Wide halo, skipped for parachute areas
                        if (!cur.getString(1).startsWith("PARA")) {
                            p.getOutlinePaint().setStrokeWidth(8 * restrictedWidthFactor * dpScale);
                            p.getOutlinePaint().setColor(Color.parseColor("#e8c1b5"));
                            p.getOutlinePaint().setAlpha(150);
                            p.setPoints(pointList);
                            p.setId("RESTRICTEDNP_" + cur.getString(0));
                            map.getOverlayManager().add(p);
                        }
                        p = new Polygon();
                        p.getOutlinePaint().setStrokeWidth(2 * restrictedWidthFactor * dpScale);
                        p.getOutlinePaint().setColor(Color.parseColor("#ba042d"));
                        p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                        p.setPoints(pointList);
                        p.setId("RESTRICTED_" + cur.getString(0));
                        map.getOverlayManager().add(p);
                    }
                    // Both ids are recorded as found, the halo id only for names not starting with
                    // PARA, matching the polygons that were created. Any id not recorded here is
                    // removed by the final pass.
                    if (!cur.getString(1).startsWith("PARA"))
                        foundAirspaces.add("RESTRICTEDNP_" + cur.getString(0));
                    foundAirspaces.add("RESTRICTED_" + cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Display restricted/prohibited areas
        if (settings.getBoolean("settingsAirspacesRestricted", true)) {
            Logger.notice("Loading Retricted and Prohibited areas");
            // Column 8, the category, is added to this query so that SUA areas can get a blue line
            // instead of a red one.
            sql = String.format("SELECT id, name, lat, lng, floor, floorUnit, ceiling, ceilingUnit, category FROM airspaces WHERE category IN ('RESTRICTED', 'PROHIBITED', 'SUA') AND %s", filterBoundaries);
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    if (!previousVisibleAirspaces.contains("RESTRICTED_" + cur.getString(0))) {
                        String airspace_lats[] = cur.getString(2).split(",");
                        String airspace_lngs[] = cur.getString(3).split(",");
                        p = new Polygon();
                        List<GeoPoint> pointList = new ArrayList<>();
                        for (int i = 0; i < airspace_lats.length; i++) {
                            GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                            pointList.add(pt);
                        }
                        // Wide halo, skipped for parachute areas
                        if (!cur.getString(1).startsWith("PARA")) {
                            p.getOutlinePaint().setStrokeWidth(8 * restrictedWidthFactor * dpScale);
                            p.getOutlinePaint().setColor(Color.parseColor("#e8c1b5"));
                            p.getOutlinePaint().setAlpha(150);
                            p.setPoints(pointList);
                            p.setId("RESTRICTEDNP_" + cur.getString(0));
                            map.getOverlayManager().add(p);
                        }
                        p = new Polygon();
                        // The line width follows the zoom band factor; the colour depends on the
                        // category in column 8.
                        p.getOutlinePaint().setStrokeWidth(2 * restrictedWidthFactor * dpScale);
                        if (cur.getString(8).equals("SUA"))
                            p.getOutlinePaint().setColor(Color.parseColor("#0719e6"));
                        else
                            p.getOutlinePaint().setColor(Color.parseColor("#ba042d"));
                        p.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                        p.setPoints(pointList);
                        p.setId("RESTRICTED_" + cur.getString(0));
                        map.getOverlayManager().add(p);
                    }
                    if (!cur.getString(1).startsWith("PARA"))
                        foundAirspaces.add("RESTRICTEDNP_" + cur.getString(0));
                    foundAirspaces.add("RESTRICTED_" + cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }

        // Find out-of-view airspaces and remove them
        Logger.debug("Removing invisible airspaces");
        overlays = map.getOverlays();
        int removeCount = 0;
        // Final pass from the end: any overlay whose id carries one of the airspace prefixes and
        // is not in foundAirspaces is removed. This covers areas that left the padded view,
        // disabled categories, and high airspaces that are now skipped. FIR_ is not in the list,
        // so FIRs stay.
        for (int i = overlays.size() - 1; i >= 0; i--) {

            String id = null;
            if (overlays.get(i) instanceof Polygon) {
                if (((Polygon) overlays.get(i)).getId() != null)
                    id = ((Polygon) overlays.get(i)).getId();
            }
            else if (overlays.get(i) instanceof AirspacePolygon) {
                if (((AirspacePolygon) overlays.get(i)).getId() != null)
                    id = ((AirspacePolygon) overlays.get(i)).getId();
            }


            boolean isPolygonWeCareAbout = false;
            boolean isStillVisible = false;

            // Each prefix test also checks for null, so overlays without an id are never touched.
            if (id != null && id.startsWith("CTR_") ||
                    id != null && id.startsWith("AIRSPACE_") ||
                    id != null && id.startsWith("TMZ_") ||
                    id != null && id.startsWith("NRA_") ||
                    id != null && id.startsWith("RMZ_") ||
                    id != null && id.startsWith("RESTRICTEDNP_") ||
                    id != null && id.startsWith("SUA_") ||
                    id != null && id.startsWith("RESTRICTED_")) {
                isPolygonWeCareAbout = true;
                if (foundAirspaces.contains(id))
                    isStillVisible = true;
            }

            if (isPolygonWeCareAbout && !isStillVisible) {
                map.getOverlays().remove(i);
                removeCount++;
            }
        }

        Logger.notice(String.format("Currently displayed: %d airspaces - Removed: %d", foundAirspaces.size(), removeCount));
    }

    // Update NOTAM areas
    public static void updateNOTAMAreas(Context c, MapView map) {
        // visibleNOTAMAreas collects the row ids returned by the query; the second pass removes
        // NOTAM polygons whose id is not among them.
        ArrayList<String> visibleNOTAMAreas = new ArrayList<>();
        if (map.getWidth() == 0)
            return;
        float dpScale = c.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        float restrictedWidthFactor;
        // Same zoom bands as drawVisibleAirspaces. The NOTAM outline is 4 times the factor, e.g.
        // 4·2·3 = 24 px at zoom 10 on a 480 dpi screen.
        if (MainActivity.currentZoomLevel >= 8 && MainActivity.currentZoomLevel < 9)
            restrictedWidthFactor = 1.3f;
        else if (MainActivity.currentZoomLevel >= 9 && MainActivity.currentZoomLevel < 10)
            restrictedWidthFactor = 1.6f;
        else if (MainActivity.currentZoomLevel >= 10 && MainActivity.currentZoomLevel < 11)
            restrictedWidthFactor = 2f;
        else if (MainActivity.currentZoomLevel >= 11 && MainActivity.currentZoomLevel < 12
                ||MainActivity.currentZoomLevel >= 12 && MainActivity.currentZoomLevel < 13)
            restrictedWidthFactor = 2.3f;
        else if (MainActivity.currentZoomLevel >= 13)
            restrictedWidthFactor = 3f;
        else
            restrictedWidthFactor = 1f;

        // Same corner convention and one-degree padding as drawVisibleAirspaces.
        Projection projection = map.getProjection();
        GeoPoint corner1 = (GeoPoint) projection.fromPixels(0, 0);
        GeoPoint corner2 = (GeoPoint) projection.fromPixels(map.getWidth(), map.getHeight());

        // Adjust for airspaces which may reach into this area
        corner1.setLatitude(corner1.getLatitude() + 1);
        corner1.setLongitude(corner1.getLongitude() -1);
        corner2.setLatitude(corner2.getLatitude() - 1);
        corner2.setLongitude(corner2.getLongitude() + 1);

        Logger.notice(String.format("Updating NOTAM areas between %f, %f and %f, %f", corner1.getLatitude(), corner1.getLongitude(), corner2.getLatitude(), corner2.getLongitude()));
        List<Overlay> overlays = map.getOverlays();

        // Load the currently valid NOTAM areas near the view
        String sql = "SELECT id, code23 || code45, lats, lons, lower, upper FROM notamAreas WHERE ((centerlat BETWEEN ? AND ? AND " +
                "        centerlon BETWEEN ? AND ?) OR " +
                "       (bound_north BETWEEN ? AND ? AND " +
                "        bound_west BETWEEN ? AND ?) OR " +
                "       (bound_south BETWEEN ? AND ? AND " +
                "        bound_east BETWEEN ? AND ?))  AND ? BETWEEN startvalidity AND endvalidity";
        // Bound with parameters: an area matches when its centre, its north-west corner or its
        // south-east corner lies in the padded view, and the current time in Unix seconds lies
        // between its start and end validity. Expired or not-yet-valid areas are therefore left
        // out of visibleNOTAMAreas and removed below.
        Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, new String[] { String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLatitude()),
                String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude()),
                String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLatitude()),
                String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude()),
                String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLatitude()),
                String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude()),
                String.valueOf(System.currentTimeMillis() / 1000L) });
        if (cur.moveToFirst()) {
            Logger.notice("Searching for newly activated NOTAM areas");
            int notamAreasLoaded = 0;
            do {
                visibleNOTAMAreas.add(cur.getString(0));
                boolean alreadyLoaded = false;
                // A linear search of all overlays for the NOTAMAREA_ id; an area that is already
                // on the map keeps its polygon and is not redrawn.
                for (int i=overlays.size() - 1; i>=0; i--) {
                    if (overlays.get(i) instanceof Polygon)
                        if ((((Polygon) overlays.get(i)).getId() != null) && ((Polygon) overlays.get(i)).getId().equals("NOTAMAREA_" + cur.getString(0))) {
                            alreadyLoaded = true;
                        }
                }
                if (!alreadyLoaded) {
                    String airspace_lats[] = cur.getString(2).split(",");
                    String airspace_lngs[] = cur.getString(3).split(",");
                    List<GeoPoint> pointList = new ArrayList<>();
                    for (int i = 0; i < airspace_lats.length; i++) {
                        GeoPoint pt = new GeoPoint(Double.parseDouble(airspace_lats[i]), Double.parseDouble(airspace_lngs[i]));
                        pointList.add(pt);
                    }
                    Polygon p = new Polygon();
                    // Outline only, in black, with no fill colour set.
                    p.getOutlinePaint().setStrokeWidth(4 * restrictedWidthFactor * dpScale);
                    p.getOutlinePaint().setColor(Color.parseColor("#000000"));
                    p.setPoints(pointList);
                    p.setId("NOTAMAREA_" + cur.getString(0));
                    map.getOverlayManager().add(p);
                    notamAreasLoaded++;
                }
            } while (cur.moveToNext());

            Logger.debug(String.format("Loaded %d NOTAM areas", notamAreasLoaded));
        }
        cur.close();

        Logger.notice("Searching for newly deactivated or no more visible NOTAM areas");
        // Removal runs after loading, so newly added polygons, whose ids are in the list, are
        // kept.
        for (int i = overlays.size()-1; i>=0; i--) {
            if (overlays.get(i) instanceof Polygon)
                if ((((Polygon) overlays.get(i)).getId() != null) && ((Polygon) overlays.get(i)).getId().startsWith("NOTAMAREA_")) {
                    boolean stillVisible = false;
                    for (int j=0;j<visibleNOTAMAreas.size();j++)
                        if (((Polygon) overlays.get(i)).getId().equals("NOTAMAREA_" + visibleNOTAMAreas.get(j)))
                            stillVisible = true;
                    if (!stillVisible) {
                        Logger.notice("Removing NOTAM areas " + ((Polygon) overlays.get(i)).getId());
                        map.getOverlays().remove(i);
                    }
                }
        }

        Logger.notice(String.format("Currently displayed: %d NOTAM areas", visibleNOTAMAreas.size()));
    }

    /**
     * Adds name labels for restricted areas near the map centre. When scaleNM is above 10, it
     * removes all such labels instead and returns.
     */
    public static void updateAirspaces(Context c, MapView map, MapUtils maphelper, float scaleNM){
        // A scale above 10 NM removes all RESTRICTEDINFO_ labels and does nothing else.
        if (scaleNM > 10) {
            Logger.notice("Zoomed out the limit. Hiding all information");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                // Labels are matched by the RESTRICTEDINFO_ prefix, so reporting point, navaid and
                // waypoint labels stay.
                if (ol.get(i) instanceof AirspaceInfo)
                    if (((AirspaceInfo) ol.get(i)).getId() != null)
                        if (((AirspaceInfo) ol.get(i)).getId().startsWith("RESTRICTEDINFO_"))
                            map.getOverlays().remove(i);
            }
            return;
        }

        Logger.notice("Updating airspaces information");
        GeoPoint center = (GeoPoint) map.getMapCenter();
        double tolerance;
        // The tolerance is half the larger view dimension in pixels, as Polygon.isCloseTo expects,
        // so only areas that come within that many pixels of the map centre get labels.
        if (map.getWidth() > map.getHeight())
            tolerance = map.getWidth() / 2;
        else
            tolerance = map.getHeight() / 2;

        List<Overlay> ol = map.getOverlays();
        for(int i = ol.size() - 1; i >= 0; i--) {
            if (ol.get(i) instanceof Polygon) {
                Polygon p = (Polygon) ol.get(i);
                if (p.getId() != null) {
                    // Only RESTRICTED_ polygons are checked, and that prefix also covers danger,
                    // prohibited and SUA lines; the category test in the query then limits labels
                    // to RESTRICTED rows.
                    if (p.getId().startsWith("RESTRICTED_")) {
                        // Each close polygon costs one database query, run while walking the
                        // overlay list.
                        if (p.isCloseTo(center, tolerance, map)) {
                            // substring(11) strips 'RESTRICTED_' and leaves the airspaces row id.
                            Cursor cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery("SELECT name, category, ceiling, ceilingUnit, floor, floorUnit FROM airspaces WHERE id = ?", new String[]{p.getId().substring(11)});
                            if (cur.moveToFirst()) {
                                if (cur.getString(1).equals("RESTRICTED")) {
                                    // The label is the first word of the name with everything from
                                    // its first underscore removed; for example, 'EDR123_A LOW'
                                    // gives 'EDR123'.
                                    String airspaceName = cur.getString(0).split(" ")[0].replaceAll("_.*", "");
                                    Logger.debug("Restricted area " + airspaceName + " is visible. Showing details");
                                    AirspaceInfo ai = new AirspaceInfo(map, airspaceName, p.getBounds().getCenterWithDateLine());
                                    // Ceiling and floor are passed as raw numbers without their
                                    // unit columns, and a floor of 0 is shown as GND.
                                    ai.setCeiling(cur.getString(2));
                                    if (cur.getInt(4) != 0) {
                                        ai.setFloor(cur.getString(4));
                                    } else {
                                        ai.setFloor("GND");
                                    }
                                    // The label id reuses the row id, so the zoom-out branch above
                                    // can find it by prefix and remove it.
                                    ai.setId("RESTRICTEDINFO_" + p.getId().substring(11));
                                    ai.setTextColor(Color.parseColor("#ba042d"));
                                    map.getOverlayManager().add(ai);
                                }
                            }
                            cur.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows boundary reporting points inside the visible area as markers with name labels.
     * Switching the setting off removes all of them. When scaleNM is above 40 all markers are
     * removed, and above 15 only the labels are removed.
     */
    public static void drawBoundariesIFRReportingPoints(Context c, MapView map, MapUtils mapHelper, float scaleNM) {
        // previousRPIDs collects the ids of markers that stay on the map, so the query can skip
        // them.
        ArrayList<String> previousRPIDs = new ArrayList<>();
        if (map.getWidth() == 0)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        // Boundaries display
        if (!settings.getBoolean("settingsAirspacesRP", true)) {
            // With the setting off, every BREPPOINT_ marker is removed and the method stops before
            // any query.
            Logger.notice("Selected not to display IFR boundaries reporting points. Deleting ALL them");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof Marker)
                    if (((Marker) ol.get(i)).getId() != null)
                        if (((Marker) ol.get(i)).getId().startsWith("BREPPOINT_"))
                            map.getOverlays().remove(i);
            }
            return;
        }

        // Disable when zoomed out
        if (scaleNM > 40) {
            // Above 40 NM the markers are removed; any BREPPOINTINFO_ labels are not part of this
            // removal.
            Logger.notice("Zoomed out the limit. Deleting ALL reporting points");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof Marker)
                    if (((Marker) ol.get(i)).getId() != null)
                        if (((Marker) ol.get(i)).getId().startsWith("BREPPOINT_"))
                            map.getOverlays().remove(i);
            }
            return;
        }

        // Remove tooltip
        if (scaleNM > 15) {
            // Between 15 and 40 NM only the labels are removed; markers are still refreshed below.
            Logger.notice("Zoomed out the limit. Hiding all reporting points");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof AirspaceInfo)
                    if (((AirspaceInfo) ol.get(i)).getId() != null)
                        if (((AirspaceInfo) ol.get(i)).getId().startsWith("BREPPOINTINFO_"))
                            map.getOverlays().remove(i);
            }
        }

        // Load displayed borders
        Projection projection = map.getProjection();
        GeoPoint corner1 = (GeoPoint) projection.fromPixels(0, 0);
        GeoPoint corner2 = (GeoPoint) projection.fromPixels(map.getWidth(), map.getHeight());

        Logger.notice("Loading IFR boundaries reporting points between " + corner1 + " and " + corner2);

        List<Overlay> mapOverlays = map.getOverlays();
        // Markers are kept only when the zoom is unchanged and their position lies inside the
        // unpadded view. After a zoom change all of them are removed, because each icon is sized
        // for the scaleNM it was created at. lastRPZoom is shared with drawIFRReportingPoints, and
        // each of the two stores the current zoom after this pass.
        for (int i=mapOverlays.size() - 1; i>=0; i--) {
            if (mapOverlays.get(i) instanceof Marker) {
                Marker m = (Marker) mapOverlays.get(i);
                if ((m.getId() != null) && m.getId().startsWith("BREPPOINT_")) {
                    // Check zoom level
                    if (map.getZoomLevelDouble() != lastRPZoom) {
                        map.getOverlays().remove(i);
                        continue;
                    }
                    GeoPoint mp = m.getPosition();
                    // corner1 is north-west and corner2 south-east, so a marker north, south, west
                    // or east of the view is removed.
                    if (mp.getLatitude() > corner1.getLatitude() || mp.getLatitude() < corner2.getLatitude() ||
                            mp.getLongitude() < corner1.getLongitude() || mp.getLongitude() > corner2.getLongitude())
                        map.getOverlays().remove(i);
                    else {
                        // substring(10) strips 'BREPPOINT_' and leaves the row id for the NOT IN
                        // list.
                        previousRPIDs.add(m.getId().substring(10));
                    }
                }
            }
        }
        // Stored after the pass, so the next call compares against the zoom this refresh ran at.
        lastRPZoom = map.getZoomLevelDouble();

        String sql = "";
        // With no kept markers, the bounds are passed as parameters; otherwise the kept ids are
        // joined into a NOT IN list and the whole statement is built as text. GROUP BY name
        // returns one row per name, so points that share a name show once.
        if (previousRPIDs.size() == 0) {
            sql = "SELECT id, name, lat, lng FROM reporting_points WHERE lat <= ? AND lat >= ? AND lng >= ? AND lng <= ? GROUP BY name";
            Logger.debug("SELECT id, name, lat, lng FROM reporting_points WHERE lat <= " + corner1.getLatitude() + " AND lat >= " + corner2.getLatitude() + " AND lng >= " + corner1.getLongitude() + " AND lng <= " + corner2.getLongitude() + " GROUP BY name");
        } else {
            sql = "SELECT id, name, lat, lng FROM reporting_points WHERE lat <= " + corner1.getLatitude() + " AND lat >= " + corner2.getLatitude() + " AND lng >= " + corner1.getLongitude() + " AND lng <= " + corner2.getLongitude() + " AND id NOT IN (" + TextUtils.join(",", previousRPIDs) + ") GROUP BY name";
            Logger.debug(sql);
        }

        Cursor cur;
        if (previousRPIDs.size() == 0) {
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, new String[] { String.valueOf(corner1.getLatitude()), String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude()) });
        } else {
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
        }

        if (cur.moveToFirst()) {
            do {
                Marker m = null;
                // Searches for an existing marker with this id; setting i to 0 makes the loop stop
                // after this pass.
                for (int i=mapOverlays.size() - 1; i>=0; i--) {
                    if (mapOverlays.get(i) instanceof Marker) {
                        Marker overlayMarker = (Marker) mapOverlays.get(i);
                        if ((overlayMarker.getId() != null) && overlayMarker.getId().equals("BREPPOINT_" + cur.getString(0))) {
                            m = overlayMarker;
                            i=0;
                        }
                    }
                }
                if (m == null)
                    m = new Marker(map);
                // Position and icon are set on new and found markers alike;
                // Airports.getIconToScale sizes the icon for the current scaleNM.
                m.setPosition(new GeoPoint(cur.getDouble(2), cur.getDouble(3)));
                m.setIcon(Airports.getIconToScale(c, c.getDrawable(R.drawable.reportingpoint), scaleNM));
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                m.setInfoWindow(null);
                m.setId("BREPPOINT_" + cur.getString(0));
                // Returning true consumes the tap, so osmdroid shows no info window or other
                // default reaction.
                m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        return true;
                    }
                });
                map.getOverlayManager().add(m);
                // Add info
                if (scaleNM <= 15) {
                    // Labels are added only at 15 NM or less, with ids built from the point's name
                    // rather than its row id.
                    Logger.debug("Display information for reporting point " + cur.getString(1));
                    AirspaceInfo ai = new AirspaceInfo(map, cur.getString(1), m.getPosition());
                    ai.setId("BREPPOINTINFO_" + cur.getString(1));
                    map.getOverlayManager().add(ai);
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Same flow as drawBoundariesIFRReportingPoints, but for the ifr_reporting_points table with
     * REPPOINT_ markers and REPPOINTINFO_ labels. This layer stays hidden unless
     * settingsAirspacesIFRRP is enabled, since the setting defaults to false.
     */
    public static void drawIFRReportingPoints(Context c, MapView map, MapUtils mapHelper, float scaleNM) {
        ArrayList<String> previousRPIDs = new ArrayList<>();
        if (map.getWidth() == 0)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        // Remove old available points
        if (!settings.getBoolean("settingsAirspacesIFRRP", false)) {
            // With the setting off, all REPPOINT_ markers are removed and nothing is loaded.
            Logger.notice("Selected not to display IFR reporting points. Deleting ALL them");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof Marker)
                    if (((Marker) ol.get(i)).getId() != null)
                        if (((Marker) ol.get(i)).getId().startsWith("REPPOINT_"))
                            map.getOverlays().remove(i);
            }
            return;
        }

        // Disable when zoomed out
        if (scaleNM > 40) {
            Logger.notice("Zoomed out the limit. Deleting ALL reporting points");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof Marker)
                    if (((Marker) ol.get(i)).getId() != null)
                        if (((Marker) ol.get(i)).getId().startsWith("REPPOINT_"))
                            map.getOverlays().remove(i);
            }
            return;
        }

        // Remove tooltip
        if (scaleNM > 15) {
            Logger.notice("Zoomed out the limit. Hiding all reporting points");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof AirspaceInfo)
                    if (((AirspaceInfo) ol.get(i)).getId() != null)
                        if (((AirspaceInfo) ol.get(i)).getId().startsWith("REPPOINTINFO_"))
                            map.getOverlays().remove(i);
            }
        }

        // Load displayed borders
        Projection projection = map.getProjection();
        GeoPoint corner1 = (GeoPoint) projection.fromPixels(0, 0);
        GeoPoint corner2 = (GeoPoint) projection.fromPixels(map.getWidth(), map.getHeight());

        Logger.notice("Loading IFR reporting points between " + corner1 + " and " + corner2);

        List<Overlay> mapOverlays = map.getOverlays();
        // Shares lastRPZoom with the boundary reporting points. After a zoom change, whichever of
        // the two runs second finds the value already updated and keeps its markers.
        for (int i=mapOverlays.size() - 1; i>=0; i--) {
            if (mapOverlays.get(i) instanceof Marker) {
                Marker m = (Marker) mapOverlays.get(i);
                if ((m.getId() != null) && m.getId().startsWith("REPPOINT_")) {
                    // Check zoom level
                    if (map.getZoomLevelDouble() != lastRPZoom) {
                        map.getOverlays().remove(i);
                        continue;
                    }
                    GeoPoint mp = m.getPosition();
                    if (mp.getLatitude() > corner1.getLatitude() || mp.getLatitude() < corner2.getLatitude() ||
                            mp.getLongitude() < corner1.getLongitude() || mp.getLongitude() > corner2.getLongitude())
                        map.getOverlays().remove(i);
                    else {
                        // substring(9) strips 'REPPOINT_' and leaves the row id.
                        previousRPIDs.add(m.getId().substring(9));
                    }
                }
            }
        }
        lastRPZoom = map.getZoomLevelDouble();

        String sql = "";
        if (previousRPIDs.size() == 0) {
            // The same parameter or NOT IN choice and GROUP BY name as the boundary points, on the
            // IFR table.
            sql = "SELECT id, name, lat, lng FROM ifr_reporting_points WHERE lat <= ? AND lat >= ? AND lng >= ? AND lng <= ? GROUP BY name";
            Logger.debug("SELECT id, name, lat, lng FROM ifr_reporting_points WHERE lat <= " + corner1.getLatitude() + " AND lat >= " + corner2.getLatitude() + " AND lng >= " + corner1.getLongitude() + " AND lng <= " + corner2.getLongitude() + " GROUP BY name");
        } else {
            sql = "SELECT id, name, lat, lng FROM ifr_reporting_points WHERE lat <= " + corner1.getLatitude() + " AND lat >= " + corner2.getLatitude() + " AND lng >= " + corner1.getLongitude() + " AND lng <= " + corner2.getLongitude() + " AND id NOT IN (" + TextUtils.join(",", previousRPIDs) + ") GROUP BY name";
            Logger.debug(sql);
        }

        Cursor cur;
        if (previousRPIDs.size() == 0) {
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, new String[] { String.valueOf(corner1.getLatitude()), String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude()) });
        } else {
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
        }

        if (cur.moveToFirst()) {
            do {
                Marker m = null;
                for (int i=mapOverlays.size() - 1; i>=0; i--) {
                    if (mapOverlays.get(i) instanceof Marker) {
                        Marker overlayMarker = (Marker) mapOverlays.get(i);
                        if ((overlayMarker.getId() != null) && overlayMarker.getId().equals("REPPOINT_" + cur.getString(0))) {
                            m = overlayMarker;
                            i=0;
                        }
                    }
                }
                if (m == null)
                    m = new Marker(map);
                m.setPosition(new GeoPoint(cur.getDouble(2), cur.getDouble(3)));
                // The IFR icon is scaled in the same way as the boundary point icon.
                m.setIcon(Airports.getIconToScale(c, c.getDrawable(R.drawable.ifr_reportingpoint), scaleNM));
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                m.setInfoWindow(null);
                m.setId("REPPOINT_" + cur.getString(0));
                m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        return true;
                    }
                });
                map.getOverlayManager().add(m);
                // Add info
                if (scaleNM <= 15) {
                    Logger.debug("Display information for reporting point " + cur.getString(1));
                    AirspaceInfo ai = new AirspaceInfo(map, cur.getString(1), m.getPosition());
                    ai.setId("REPPOINTINFO_" + cur.getString(1));
                    map.getOverlayManager().add(ai);
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Shows navaids inside the visible area. Only rows with a non-empty frequency are drawn.
     * Markers are removed when scaleNM is above 40, and labels when it is above 15. Markers are
     * rebuilt on a zoom change, tracked through lastNavaidZoom.
     */
    public static void drawNavaids(Context c, MapView map, MapUtils mapHelper, float scaleNM) {
        // previousNavAidIDs holds the ids of navaid markers that stay on the map.
        ArrayList<String> previousNavAidIDs = new ArrayList<>();
        if (map.getWidth() == 0)
            return;
        // Remove old available points
        if (scaleNM > 40) {
            // Above 40 NM all navaid markers are removed and the method stops.
            Logger.notice("Zoomed out the limit. Deleting ALL navaids");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof Marker)
                    if (((Marker) ol.get(i)).getId() != null)
                        if (((Marker) ol.get(i)).getId().startsWith("NAVAID_"))
                            map.getOverlays().remove(i);
            }
            return;
        }

        // Remove tooltip
        if (scaleNM > 15) {
            // Between 15 and 40 NM only the NAVAIDINFO_ labels are removed.
            Logger.notice("Zoomed out the limit. Hiding all navaid information");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof AirspaceInfo)
                    if (((AirspaceInfo) ol.get(i)).getId() != null)
                        if (((AirspaceInfo) ol.get(i)).getId().startsWith("NAVAIDINFO_"))
                            map.getOverlays().remove(i);
            }
        }

        // Load displayed borders
        Projection projection = map.getProjection();
        GeoPoint corner1 = (GeoPoint) projection.fromPixels(0, 0);
        GeoPoint corner2 = (GeoPoint) projection.fromPixels(map.getWidth(), map.getHeight());

        Logger.notice("Loading navaids between " + corner1 + " and " + corner2);

        List<Overlay> mapOverlays = map.getOverlays();
        // Navaid markers use their own lastNavaidZoom, so they are rebuilt after every zoom change
        // independently of the other marker layers; markers outside the unpadded view are removed.
        for (int i=mapOverlays.size() - 1; i>=0; i--) {
            if (mapOverlays.get(i) instanceof Marker) {
                Marker m = (Marker) mapOverlays.get(i);
                if ((m.getId() != null) && m.getId().startsWith("NAVAID_")) {
                    // Check zoom level
                    if (map.getZoomLevelDouble() != lastNavaidZoom) {
                        map.getOverlays().remove(i);
                        continue;
                    }
                    GeoPoint mp = m.getPosition();
                    if (mp.getLatitude() > corner1.getLatitude() || mp.getLatitude() < corner2.getLatitude() ||
                            mp.getLongitude() < corner1.getLongitude() || mp.getLongitude() > corner2.getLongitude())
                        map.getOverlays().remove(i);
                    else {
                        // substring(7) strips 'NAVAID_' and leaves the row id.
                        previousNavAidIDs.add(m.getId().substring(7));
                    }
                }
            }
        }
        // Updated after the pass for comparison on the next call.
        lastNavaidZoom = map.getZoomLevelDouble();

        List<Overlay> overlays = map.getOverlays();

        String sql = "";
        if (previousNavAidIDs.size() == 0) {
            // Navaids without a frequency are never drawn. The same bounds and NOT IN pattern as
            // the reporting points applies, but without GROUP BY.
            sql = "SELECT id, name, type, latitude, longitude FROM navaids WHERE frequency IS NOT NULL AND frequency != '' AND latitude <= ? AND latitude >= ? AND longitude >= ? AND longitude <= ?";
            Logger.debug("SELECT id, name, type, latitude, longitude FROM navaids WHERE frequency IS NOT NULL AND frequency != '' AND latitude <= " + corner1.getLatitude() + " AND latitude >= " + corner2.getLatitude() + " AND longitude >= " + corner1.getLongitude() + " AND longitude <= " + corner2.getLongitude());
        } else {
            sql = "SELECT id, name, type, latitude, longitude FROM navaids WHERE frequency IS NOT NULL AND frequency != '' AND latitude <= " + corner1.getLatitude() + " AND latitude >= " + corner2.getLatitude() + " AND longitude >= " + corner1.getLongitude() + " AND longitude <= " + corner2.getLongitude() + " AND id NOT IN (" + TextUtils.join(",", previousNavAidIDs) + ")";
            Logger.debug(sql);
        }

        Cursor cur;
        if (previousNavAidIDs.size() == 0) {
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, new String[]{String.valueOf(corner1.getLatitude()), String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude())});
        } else {
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
        }

        if (cur.moveToFirst()) {
            do {
                Marker m = null;
                // A forward search; setting i to overlays.size() ends it at the first match.
                for (int i = 0; i < overlays.size(); i++) {
                    if (overlays.get(i) instanceof Marker) {
                        Marker overlayMarker = (Marker) overlays.get(i);
                        if ((overlayMarker.getId() != null) && overlayMarker.getId().equals("NAVAID_" + cur.getString(0))) {
                            m = overlayMarker;
                            i = overlays.size();
                        }
                    }
                }
                Logger.debug("Displaying navaid '" + cur.getString(2) + "'");
                if (m == null) {
                    m = new Marker(map);
                }
                m.setPosition(new GeoPoint(cur.getDouble(3), cur.getDouble(4)));
                // Icon by type: DME, NDB, the TACAN family (VORTAC, DVORTAC and TACAN), and the
                // VOR icon for every other type.
                if (cur.getString(2).equals("DME"))
                    m.setIcon(Airports.getIconToScale(c, c.getDrawable(R.drawable.dme), scaleNM));
                else if (cur.getString(2).equals("NDB"))
                    m.setIcon(Airports.getIconToScale(c, c.getDrawable(R.drawable.ndb), scaleNM));
                else if (cur.getString(2).equals("VORTAC") || cur.getString(2).equals("DVORTAC") || cur.getString(2).equals("TACAN"))
                    m.setIcon(Airports.getIconToScale(c, c.getDrawable(R.drawable.vortac), scaleNM));
                else
                    m.setIcon(Airports.getIconToScale(c, c.getDrawable(R.drawable.vor), scaleNM));
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                m.setInfoWindow(null);
                m.setId("NAVAID_" + cur.getString(0));
                m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        return true;
                    }
                });
                map.getOverlayManager().add(m);
                // Add info
                if (scaleNM <= 15) {
                    // Don't add information markers for NDBs
                    if (cur.getString(2).equals("NDB")) {
                        // NDBs get a marker but no name label.
                        Logger.debug("Don't display information for NDB " + cur.getString(1));
                    }
                    else {
                        Logger.debug("Display information for navaid " + cur.getString(1));
                        AirspaceInfo ai = new AirspaceInfo(map, cur.getString(1), m.getPosition());
                        ai.setId("NAVAIDINFO_" + cur.getString(1));
                        map.getOverlayManager().add(ai);
                    }
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Shows user waypoints inside the visible area. Markers are removed when scaleNM is above
     * 40, and labels when it is above 15. Markers are rebuilt on a zoom change, tracked through
     * lastWaypointZoom.
     */
    public static void drawWaypoints(Context c, MapView map, MapUtils mapHelper, float scaleNM) {
        // previousWaypointIDs holds the ids of waypoint markers that stay on the map.
        ArrayList<String> previousWaypointIDs = new ArrayList<>();
        if (map.getWidth() == 0)
            return;
        // Remove old available points
        if (scaleNM > 40) {
            // Above 40 NM all WAYPOINT_ markers are removed and the method stops.
            Logger.notice("Zoomed out the limit. Deleting ALL waypoints");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof Marker)
                    if (((Marker) ol.get(i)).getId() != null)
                        if (((Marker) ol.get(i)).getId().startsWith("WAYPOINT_"))
                            map.getOverlays().remove(i);
            }
            return;
        }

        // Remove tooltip
        if (scaleNM > 15) {
            Logger.notice("Zoomed out the limit. Hiding all waypoints information");
            List<Overlay> ol = map.getOverlays();
            for (int i = ol.size()-1; i>=0; i--) {
                if (ol.get(i) instanceof AirspaceInfo)
                    if (((AirspaceInfo) ol.get(i)).getId() != null)
                        if (((AirspaceInfo) ol.get(i)).getId().startsWith("WAYPOINTINFO_"))
                            map.getOverlays().remove(i);
            }
        }

        // Load displayed borders
        Projection projection = map.getProjection();
        GeoPoint corner1 = (GeoPoint) projection.fromPixels(0, 0);
        GeoPoint corner2 = (GeoPoint) projection.fromPixels(map.getWidth(), map.getHeight());

        Logger.notice("Loading waypoints between " + corner1 + " and " + corner2);

        List<Overlay> mapOverlays = map.getOverlays();
        // Waypoints use lastWaypointZoom, so they are rebuilt after any zoom change; markers
        // outside the unpadded view are removed.
        for (int i=mapOverlays.size() - 1; i>=0; i--) {
            if (mapOverlays.get(i) instanceof Marker) {
                Marker m = (Marker) mapOverlays.get(i);
                if ((m.getId() != null) && m.getId().startsWith("WAYPOINT_")) {
                    // Check zoom level
                    if (map.getZoomLevelDouble() != lastWaypointZoom) {
                        map.getOverlays().remove(i);
                        continue;
                    }
                    GeoPoint mp = m.getPosition();
                    if (mp.getLatitude() > corner1.getLatitude() || mp.getLatitude() < corner2.getLatitude() ||
                            mp.getLongitude() < corner1.getLongitude() || mp.getLongitude() > corner2.getLongitude())
                        map.getOverlays().remove(i);
                    else {
                        // substring(9) strips 'WAYPOINT_' and leaves the row id.
                        previousWaypointIDs.add(m.getId().substring(9));
                    }
                }
            }
        }
        // Stored after the pass for the next comparison.
        lastWaypointZoom = map.getZoomLevelDouble();

        String sql = "";
        if (previousWaypointIDs.size() == 0) {
            // User waypoints come from the waypoints table that addWaypoint fills. There is no
            // grouping, so two waypoints with the same name both show.
            sql = "SELECT id, name, lat, lng FROM waypoints WHERE lat <= ? AND lat >= ? AND lng >= ? AND lng <= ?";
            Logger.debug("SELECT id, name, lat, lng FROM waypoints WHERE lat <= " + corner1.getLatitude() + " AND lat >= " + corner2.getLatitude() + " AND lng >= " + corner1.getLongitude() + " AND lng <= " + corner2.getLongitude());
        } else {
            sql = "SELECT id, name, lat, lng FROM waypoints WHERE lat <= " + corner1.getLatitude() + " AND lat >= " + corner2.getLatitude() + " AND lng >= " + corner1.getLongitude() + " AND lng <= " + corner2.getLongitude() + " AND id NOT IN (" + TextUtils.join(",", previousWaypointIDs) + ")";
            Logger.debug(sql);
        }

        Cursor cur;
        if (previousWaypointIDs.size() == 0) {
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, new String[] { String.valueOf(corner1.getLatitude()), String.valueOf(corner2.getLatitude()), String.valueOf(corner1.getLongitude()), String.valueOf(corner2.getLongitude()) });
        } else {
            cur = DatabasePool.getInstance().getDbAirspaces(c).rawQuery(sql, null);
        }

        if (cur.moveToFirst()) {
            do {
                Marker m = null;
                for (int i=mapOverlays.size() - 1; i>=0; i--) {
                    if (mapOverlays.get(i) instanceof Marker) {
                        Marker overlayMarker = (Marker) mapOverlays.get(i);
                        if ((overlayMarker.getId() != null) && overlayMarker.getId().equals("WAYPOINT_" + cur.getString(0))) {
                            m = overlayMarker;
                            i=0;
                        }
                    }
                }
                if (m == null)
                    m = new Marker(map);
                m.setPosition(new GeoPoint(cur.getDouble(2), cur.getDouble(3)));
                m.setIcon(Airports.getIconToScale(c, c.getDrawable(R.drawable.waypoint), scaleNM));
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                m.setInfoWindow(null);
                m.setId("WAYPOINT_" + cur.getString(0));
                m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        return true;
                    }
                });
                map.getOverlayManager().add(m);
                // Add info
                if (scaleNM <= 15) {
                    Logger.debug("Display information for waypoint " + cur.getString(1));
                    AirspaceInfo ai = new AirspaceInfo(map, cur.getString(1), m.getPosition());
                    // The label id uses the waypoint name, so WAYPOINTINFO_ labels are found by
                    // prefix when they are hidden.
                    ai.setId("WAYPOINTINFO_" + cur.getString(1));
                    map.getOverlayManager().add(ai);
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }
}
