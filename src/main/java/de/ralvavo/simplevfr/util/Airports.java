/*
 * Keeps osmdroid overlays in step with the visible map, using rows from the shared airspace
 * database. Each draw method queries the rows inside the view's bounding box and collects their
 * ids. keepOnly then removes overlays whose row has left the view and reports which ones remain,
 * so only new rows get new overlays and repeated calls on every map move leave unchanged markers
 * alone. Static fields carry the last zoom, the last type list and the loaded circuit images from
 * one call to the next. The other methods answer lookups (main data, NOTAMs, nearest airport,
 * point ids, search) for dialogs and route planning.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import de.ralvavo.myofflinemap.Utils.MapUtils;
import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.GroundOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.PolyOverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

/**
 * Static database access and map drawing for airports, compulsory reporting points, circuits,
 * airport maps and the user's circuit images. Overlay ids are "PREFIX_" plus a row id, as in
 * Airspaces. A circuit image is NAME.jpg in ownMapDir with NAME.txt beside it, a properties file
 * with icao, north, south, east, west, altitude and altitudeUnit (FT or M, default FT).
 */
public class Airports {
    /**
     * Zoom levels of the previous draw calls; a different zoom clears every marker of that kind,
     * so the icons get rebuilt at the new size.
     */
    private static double lastAirportZoom, lastCRPZoom;
    /**
     * Type list of the previous drawAirports call; a changed list is treated like a changed zoom.
     */
    private static String lastAirportTypes = "";
    /**
     * Loaded circuit-image overlays keyed by image file name.
     */
    private static final HashMap<String, GroundOverlay> circuitImages = new HashMap<>();
    /**
     * Sample size each loaded image was decoded with; drawCircuitsJPG compares it with the wanted
     * size to decide on a reload.
     */
    private static final HashMap<String, Integer> circuitImageSamples = new HashMap<>();
    /**
     * Picks one runway per airport: concrete first, then asphalt, then other surfaces in
     * descending text order. It must follow a complete WHERE clause.
     */
    private static final String RUNWAY_ORDER = " ORDER BY surface = 'CONC' DESC, surface = 'ASPH' DESC, surface DESC LIMIT 1";

    private static SQLiteDatabase db(Context c) {
        return DatabasePool.getInstance().getDbAirspaces(c);
    }

    /**
     * Airport markers for the view, filtered by type like MainActivity's nearest-airfield list.
     * Above scaleNM 40 all are removed, above 15 their labels. Icons show the runway direction.
     */
    public static void drawAirports(Context c, MapView map, MapUtils mapHelper, float scaleNM) {
        // Until the map has a width its bounding box is of no use, so nothing is queried or
        // removed.
        if (map.getWidth() == 0)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        // SQL IN list built from the settings: heliports are off by default, water and closed
        // fields are on.
        String types = "('INTL_APT', 'LIGHT_AIRCRAFT', 'AF_CIVIL', 'GLIDING', 'AD_MIL', 'APT', 'AF_MIL_CIVIL'"
                + (settings.getBoolean("settingsAirportsHeli", false) ? ", 'HELI_CIVIL', 'HELI_MIL'" : "")
                + (settings.getBoolean("settingsAirportsWater", true) ? ", 'AF_WATER'" : "")
                + (settings.getBoolean("settingsAirportsClosed", true) ? ", 'AD_CLOSED'" : "") + ")";
        // Icon sizes follow the zoom, so a new zoom (or type list) rebuilds every marker
        if (map.getZoomLevelDouble() != lastAirportZoom || !types.equals(lastAirportTypes))
            keepOnly(map, "AD_", new HashSet<String>());
        // Stored after the clear, so a later call at the same zoom keeps the existing markers.
        lastAirportZoom = map.getZoomLevelDouble();
        lastAirportTypes = types;

        // Above 40 NM no query runs; the null cursor gives an empty id set, so both keepOnly calls
        // remove every AD_ and ADINFO_ overlay before the early return. Columns 6 and 7 hold the
        // surface and name of the runway that RUNWAY_ORDER picks.
        Cursor cur = scaleNM > 40 ? null : inView(c, map, 0, "SELECT id, icao, name, type, latitude, longitude, "
                + "(SELECT surface FROM runways WHERE airport = airports.id" + RUNWAY_ORDER + "), "
                + "(SELECT name FROM runways WHERE airport = airports.id" + RUNWAY_ORDER + ") "
                + "FROM airports WHERE type IN " + types + " AND latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?");
        // ids reads all rows and rewinds the cursor, so the loop below still sees every row.
        HashSet<String> ids = ids(cur);
        HashSet<String> markers = keepOnly(map, "AD_", ids);
        // Above 15 NM an empty set removes all labels, while the markers stay.
        HashSet<String> labels = keepOnly(map, "ADINFO_", scaleNM > 15 ? new HashSet<String>() : ids);
        if (cur == null)
            return;
        while (cur.moveToNext()) {
            // With no runway the surface is "", which matches none of the surface checks.
            String id = cur.getString(0), type = cur.getString(3), surface = cur.isNull(6) ? "" : cur.getString(6);
            GeoPoint p = new GeoPoint(cur.getDouble(4), cur.getDouble(5));
            if (!markers.contains(id)) {
                // Type checks come before surface checks, so a closed grass field gets the closed
                // icon; c09 stays for concrete, asphalt and any other surface.
                int icon = R.drawable.c09;
                if (type.contains("HELI"))
                    icon = R.drawable.heli;
                else if (type.contains("WATER"))
                    icon = R.drawable.water;
                else if (type.contains("CLOSED"))
                    icon = R.drawable.closed;
                else if (type.equals("GLIDING") || type.equals("LIGHT_AIRCRAFT"))
                    icon = R.drawable.ulfield;
                else if (surface.equals("GRAS"))
                    icon = R.drawable.g09;
                else if (surface.equals("WATE"))
                    icon = R.drawable.water;
                // c09/g09 show runway 09; "27/09" turns them by 270 - 90 degrees
                Float rotation = null;
                // Only the c09/g09 icons with a two-digit designator turn; for example "09" gives
                // 0 and "36" gives -270.
                String runway = cur.getString(7);
                if ((icon == R.drawable.c09 || icon == R.drawable.g09) && runway != null && runway.matches("\\d\\d.*"))
                    rotation = 90f - Integer.parseInt(runway.substring(0, 2)) * 10;
                // Each new marker gets a freshly scaled icon; markers already shown keep theirs
                // until the zoom changes.
                addMarker(map, "AD_" + id, p, getIconToScale(c, c.getDrawable(icon), scaleNM), rotation);
            }
            if (scaleNM <= 15 && !labels.contains(id))
                addLabel(map, "ADINFO_" + id, text(cur, 1).isEmpty() ? cur.getString(2) : cur.getString(1), p);
        }
        cur.close();
    }

    /**
     * Same flow as drawAirports for compulsory_reporting_points, with "CRP_" ids.
     */
    public static void drawCompulsoryReportingPoints(Context c, MapView map, MapUtils mapHelper, float scaleNM) {
        if (map.getWidth() == 0)
            return;
        // Same reset as drawAirports, driven only by zoom.
        if (map.getZoomLevelDouble() != lastCRPZoom)
            keepOnly(map, "CRP_", new HashSet<String>());
        lastCRPZoom = map.getZoomLevelDouble();

        // Above 40 NM the null cursor clears every CRP_ and CRPINFO_ overlay.
        Cursor cur = scaleNM > 40 ? null : inView(c, map, 0, "SELECT id, name, lat, lng FROM compulsory_reporting_points WHERE lat BETWEEN ? AND ? AND lng BETWEEN ? AND ?");
        HashSet<String> ids = ids(cur);
        HashSet<String> markers = keepOnly(map, "CRP_", ids);
        HashSet<String> labels = keepOnly(map, "CRPINFO_", scaleNM > 15 ? new HashSet<String>() : ids);
        if (cur == null)
            return;
        while (cur.moveToNext()) {
            GeoPoint p = new GeoPoint(cur.getDouble(2), cur.getDouble(3));
            if (!markers.contains(cur.getString(0)))
                addMarker(map, "CRP_" + cur.getString(0), p, getIconToScale(c, c.getDrawable(R.drawable.compulsoryreportingpoint), scaleNM), null);
            if (scaleNM <= 15 && !labels.contains(cur.getString(0)))
                addLabel(map, "CRPINFO_" + cur.getString(0), cur.getString(1), p);
        }
        cur.close();
    }

    /**
     * Circuit lines of the airports in or near the view, or removes them all when display is false.
     */
    public static void drawCircuits(Context c, boolean display, MapView map) {
        // A 0.1° margin around the airport position lets circuits of airports just outside the
        // view appear. With display false the cursor is null and every CIRCUIT_ line is removed.
        Cursor cur = !display ? null : inView(c, map, 0.1, "SELECT circuits.id, circuits.lat, circuits.lng FROM circuits "
                + "JOIN airports ON (circuits.airport = airports.id) WHERE airports.latitude BETWEEN ? AND ? AND airports.longitude BETWEEN ? AND ?");
        HashSet<String> shown = keepOnly(map, "CIRCUIT_", ids(cur));
        if (cur == null)
            return;
        float density = c.getResources().getDisplayMetrics().density;
        while (cur.moveToNext()) {
            // Circuits already on the map are left as they are.
            if (shown.contains(cur.getString(0)))
                continue;
            Polyline line = new Polyline();
            line.getOutlinePaint().setColor(Color.parseColor("#c000c0"));
            line.getOutlinePaint().setStrokeWidth(3 * density);
            // lat and lng are parallel comma lists parsed by points.
            line.setPoints(points(cur.getString(1), cur.getString(2)));
            line.setId("CIRCUIT_" + cur.getString(0));
            map.getOverlayManager().add(line);
        }
        cur.close();
    }

    /**
     * Shows the circuit images read by readCircuitJPG that overlap the view, or removes them all
     * when display is false. Images are subsampled to the screen's metres per pixel (scaleM over
     * scaleWidth) and reloaded when that sample changes.
     */
    public static void drawCircuitsJPG(Context c, boolean display, MapView map, float scaleM, int scaleWidth) {
        // Image name to sample size, filled only for images overlapping the view.
        HashMap<String, Integer> wanted = new HashMap<>();
        // ownMapsBoundaries stays null until readCircuitJPG runs; a scaleWidth of 0 would make the
        // metres-per-pixel division meaningless.
        if (display && MainActivity.ownMapsBoundaries != null && scaleWidth > 0) {
            BoundingBox view = map.getBoundingBox();
            for (OwnMapBounding o : MainActivity.ownMapsBoundaries) {
                BoundingBox b = o.boundingBox;
                // Skips boxes lying entirely north, south, east or west of the view.
                if (b.getLatSouth() > view.getLatNorth() || b.getLatNorth() < view.getLatSouth()
                        || b.getLonWest() > view.getLonEast() || b.getLonEast() < view.getLonWest())
                    continue;
                BitmapFactory.Options size = new BitmapFactory.Options();
                size.inJustDecodeBounds = true;
                // inJustDecodeBounds reads only the image size, not its pixels.
                BitmapFactory.decodeFile(MainActivity.ownMapDir + o.mapName, size);
                if (size.outWidth <= 0)
                    continue;
                // Metres per image pixel from the box width: 111320 m per degree of longitude at
                // the equator, times the cosine of the latitude. Example: a 0.02° span at 50° is
                // about 1431 m; at 2000 px that is about 0.72 m/px.
                double imageMPerPx = b.getLongitudeSpan() * 111320 * Math.cos(Math.toRadians(b.getCenterLatitude())) / size.outWidth;
                int sample = 1;
                // Doubles the sample while the coarser image is still no coarser than the screen.
                // Example: at 3 m/px on screen with the image above, 1.43 ≤ 3 gives 2, 2.86 ≤ 3
                // gives 4, and 5.7 > 3 stops at 4.
                while (imageMPerPx * sample * 2 <= scaleM / scaleWidth)
                    sample *= 2;
                wanted.put(o.mapName, sample);
            }
        }
        // Iterates over a copy of the keys because entries are removed inside the loop. An image
        // goes when it is out of view, its sample has changed, or its overlay is no longer in the
        // map's overlay list.
        for (String name : new ArrayList<>(circuitImages.keySet())) {
            GroundOverlay g = circuitImages.get(name);
            if (!wanted.containsKey(name) || !wanted.get(name).equals(circuitImageSamples.get(name)) || !map.getOverlays().contains(g)) {
                map.getOverlays().remove(g);
                circuitImages.remove(name);
            }
        }
        // The isEmpty guard keeps the loop off ownMapsBoundaries whenever nothing is wanted,
        // including when that list is null.
        for (int i = 0; !wanted.isEmpty() && i < MainActivity.ownMapsBoundaries.size(); i++) {
            OwnMapBounding o = MainActivity.ownMapsBoundaries.get(i);
            // Images still loaded at the right sample need no new decode.
            if (!wanted.containsKey(o.mapName) || circuitImages.containsKey(o.mapName))
                continue;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = wanted.get(o.mapName);
            Bitmap image = BitmapFactory.decodeFile(MainActivity.ownMapDir + o.mapName, options);
            // A failed decode is not recorded, so it is tried again on the next call.
            if (image == null)
                continue;
            GroundOverlay g = new GroundOverlay();
            g.setImage(image);
            g.setPosition(new GeoPoint(o.boundingBox.getLatNorth(), o.boundingBox.getLonWest()),
                    new GeoPoint(o.boundingBox.getLatSouth(), o.boundingBox.getLonEast()));
            // Below every other overlay
            map.getOverlays().add(0, g);
            circuitImages.put(o.mapName, g);
            // Recorded so the next call can tell whether the screen resolution now wants another
            // sample.
            circuitImageSamples.put(o.mapName, options.inSampleSize);
        }
    }

    /**
     * Fills MainActivity.ownMapsBoundaries from the *.jpg files in ownMapDir that have a readable
     * NAME.txt (see the class comment). circuitAltitude is stored in metres.
     */
    public static void readCircuitJPG(Context c) {
        // The list is replaced even when the folder can't be listed, so older entries vanish.
        MainActivity.ownMapsBoundaries = new ArrayList<>();
        File[] files = new File(MainActivity.ownMapDir).listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String name = f.getName();
            // The extension test ignores case; substring then drops those four characters to find
            // NAME.txt beside the image.
            if (!name.toLowerCase().endsWith(".jpg"))
                continue;
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(new File(f.getParent(), name.substring(0, name.length() - 4) + ".txt"))) {
                p.load(in);
                OwnMapBounding o = new OwnMapBounding();
                o.mapName = name;
                o.airport = p.getProperty("icao", "").trim();
                // getPointID returns -1 when no airport has this ICAO code.
                o.airportID = getPointID(c, o.airport, "airports");
                // BoundingBox takes north, east, south, west. A missing coordinate makes
                // parseDouble throw, which the catch below turns into a skipped image.
                o.boundingBox = new BoundingBox(Double.parseDouble(p.getProperty("north")), Double.parseDouble(p.getProperty("east")),
                        Double.parseDouble(p.getProperty("south")), Double.parseDouble(p.getProperty("west")));
                // Altitude defaults to 0 and the unit to feet.
                o.circuitAltitude = AirspaceInfoDialog.convertElevationMeter(Integer.parseInt(p.getProperty("altitude", "0").trim()),
                        p.getProperty("altitudeUnit", "FT").trim());
                MainActivity.ownMapsBoundaries.add(o);
                Logger.debug("Circuit image " + name + " for " + o.airport);
            } catch (Exception e) {
                Logger.notice("Circuit image " + name + " not usable: " + e);
            }
        }
    }

    /**
     * Airport map shapes and labels of the airports in or near the view, or removes them all when
     * display is false. Closed outlines are filled (green for grass), others drawn as lines.
     */
    public static void drawAirportMap(Context c, boolean display, MapView map) {
        // Shapes and labels share this join, so both are chosen by their airport's position with a
        // 0.05° margin.
        String where = " JOIN airports ON (airportmaps.airport = airports.id) WHERE airports.latitude BETWEEN ? AND ? AND airports.longitude BETWEEN ? AND ?";
        Cursor cur = !display ? null : inView(c, map, 0.05, "SELECT airportmaps.id, airportmaps.lat, airportmaps.lng, airportmaps.composition FROM airportmaps" + where);
        HashSet<String> shown = keepOnly(map, "AIRPORTMAP_", ids(cur));
        // When display is false both cursors are null, and the two keepOnly calls clear every
        // shape and label.
        Cursor labels = !display ? null : inView(c, map, 0.05, "SELECT airportmap_labels.id, airportmap_labels.data, airportmap_labels.angle, "
                + "airportmap_labels.lat, airportmap_labels.lng FROM airportmap_labels JOIN airportmaps ON (airportmap_labels.airportmap = airportmaps.id)" + where);
        HashSet<String> shownLabels = keepOnly(map, "AIRPORTMAPLABEL_", ids(labels));
        if (cur == null)
            return;
        float density = c.getResources().getDisplayMetrics().density;
        while (cur.moveToNext()) {
            if (shown.contains(cur.getString(0)))
                continue;
            ArrayList<GeoPoint> pts = points(cur.getString(1), cur.getString(2));
            PolyOverlayWithIW shape = new Polyline();
            // An outline of more than two points whose first point repeats as its last becomes a
            // filled Polygon; anything else stays a Polyline.
            if (pts.size() > 2 && pts.get(0).equals(pts.get(pts.size() - 1))) {
                Polygon polygon = new Polygon();
                // Fill alpha 120 of 255 keeps the map under it visible.
                polygon.getFillPaint().setColor("GRAS".equals(cur.getString(3)) ? Color.argb(120, 110, 190, 90) : Color.argb(120, 128, 128, 128));
                shape = polygon;
            }
            shape.getOutlinePaint().setColor(Color.DKGRAY);
            shape.getOutlinePaint().setStrokeWidth(2 * density);
            shape.setPoints(pts);
            shape.setId("AIRPORTMAP_" + cur.getString(0));
            // Index 0 puts shapes below every other overlay.
            map.getOverlays().add(0, shape);
        }
        cur.close();
        // labels is non-null here because both cursors depend on display alone.
        while (labels.moveToNext()) {
            if (shownLabels.contains(labels.getString(0)))
                continue;
            // Text size 16; column 2 is the label's angle.
            AirportMapLabel label = new AirportMapLabel(map, labels.getString(1), 16, new GeoPoint(labels.getDouble(3), labels.getDouble(4)), labels.getFloat(2));
            label.setId("AIRPORTMAPLABEL_" + labels.getString(0));
            map.getOverlayManager().add(label);
        }
        labels.close();
    }

    public static boolean hasAirportMaps(Context c, int id) {
        return count(c, "SELECT COUNT(*) FROM airportmaps WHERE airport = ?", String.valueOf(id)) > 0;
    }

    /**
     * Box around all airport map shapes of the airport, or null without any.
     */
    public static BoundingBox getAirportMapBoundingBox(Context c, int id) {
        // Union of the points of all of the airport's shapes.
        ArrayList<GeoPoint> all = new ArrayList<>();
        Cursor cur = db(c).rawQuery("SELECT lat, lng FROM airportmaps WHERE airport = ?", new String[]{String.valueOf(id)});
        while (cur.moveToNext())
            all.addAll(points(cur.getString(0), cur.getString(1)));
        cur.close();
        return all.isEmpty() ? null : BoundingBox.fromGeoPoints(all);
    }

    /**
     * True when the airport has contacts or usage limitations.
     */
    public static boolean hasExtraInfo(Context c, int id) {
        // Adds both counts in one query; either table having a row is enough.
        return count(c, "SELECT (SELECT COUNT(*) FROM contacts WHERE airport = ?) + (SELECT COUNT(*) FROM usage_limitations WHERE airport = ?)",
                String.valueOf(id), String.valueOf(id)) > 0;
    }

    /**
     * Lists the airport's contacts (linkified) and usage limitations in list, sized to its rows.
     */
    public static void getExtraInfo(Context c, int id, ListView list) {
        ArrayList<InfoList> infos = new ArrayList<>();
        String[] args = {String.valueOf(id)};
        // The contact name falls back to its type when it is NULL or empty.
        Cursor cur = db(c).rawQuery("SELECT COALESCE(NULLIF(name, ''), type), data FROM contacts WHERE airport = ?", args);
        while (cur.moveToNext())
            infos.add(new InfoList(cur.getString(0), cur.getString(1), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS));
        cur.close();
        cur = db(c).rawQuery("SELECT code, aircraft_type, flightclass_rule, flightclass_mil, flightclass_origin FROM usage_limitations WHERE airport = ?", args);
        while (cur.moveToNext()) {
            String value = "";
            // Joins columns 1–4 with ", " and skips blanks; for example "A", "", "B" gives "A, B".
            for (int i = 1; i < 5; i++)
                if (!text(cur, i).isEmpty())
                    value += (value.isEmpty() ? "" : ", ") + text(cur, i);
            infos.add(new InfoList(cur.getString(0), value, 0));
        }
        cur.close();
        list.setAdapter(new AirportInfoListAdapter(c, infos));
        ViewGroup.LayoutParams params = list.getLayoutParams();
        if (params != null) {
            // Sets a fixed 30 dp per row plus dividers; for example 3 rows at density 2 with a 1
            // px divider give 180 + 2 = 182 px.
            params.height = (int) (infos.size() * 30 * c.getResources().getDisplayMetrics().density) + list.getDividerHeight() * (infos.size() - 1);
            list.setLayoutParams(params);
        }
    }

    /**
     * The airport's NOTAMs stored within the last 24 hours, as NOTAMDialog shows them, or null.
     */
    public static String getSavedNOTAMs(Context c, String icao) {
        // format is used for the B) and C) times in UTC; createdFormat uses the device time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        SimpleDateFormat createdFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String notams = null;
        Cursor cur = db(c).rawQuery("SELECT series, number, year, type, referredseries, referrednumber, referredyear, fir, code23, code45, "
                + "traffic, purpose, scope, lower, upper, lat, lon, itema, startvalidity, endvalidity, iteme, modified, nof "
                + "FROM notams WHERE airport = ? AND timestamp >= ?", new String[]{icao, String.valueOf(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)});
        while (cur.moveToNext()) {
            // For example series "A", number 12, year 24 and type "N" give "A0012/24 NOTAMN".
            String notam = String.format("%s%04d/%d NOTAM%s", text(cur, 0), cur.getInt(1), cur.getInt(2), text(cur, 3));
            if (!text(cur, 4).isEmpty())
                notam += String.format(" %s%04d/%d", text(cur, 4), cur.getInt(5), cur.getInt(6));
            // lat/lon are stored as degrees or scaled by 0x40000000/90
            double lat = cur.getDouble(15), lon = cur.getDouble(16);
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                lat = lat * 90 / 0x40000000;
                lon = lon * 90 / 0x40000000;
            }
            // Position as whole degrees and whole minutes; for example lat 50.5 and lon 8.25 give
            // "5030N00815E".
            notam += String.format("\nQ) %s/%s%s/%s/%s / %s /%03d/%03d/%02d%02d%s%03d%02d%s\n", text(cur, 7), text(cur, 8), text(cur, 9),
                    text(cur, 10), text(cur, 11), text(cur, 12), cur.getInt(13), cur.getInt(14),
                    (int) Math.abs(lat), (int) (Math.abs(lat) % 1 * 60), lat >= 0 ? "N" : "S", (int) Math.abs(lon), (int) (Math.abs(lon) % 1 * 60), lon >= 0 ? "E" : "W");
            // Validity columns are seconds, turned into milliseconds for Date.
            notam += String.format("A) %s B) %s C) %s\n", text(cur, 17), format.format(new Date(cur.getLong(18) * 1000)), format.format(new Date(cur.getLong(19) * 1000)));
            notam += String.format("E) %s\nCREATED: %s\nSOURCE: %s\n", text(cur, 20), createdFormat.format(new Date(cur.getLong(21) * 1000)), text(cur, 22));
            // NOTAMs are separated by a blank line; null remains when no row matched.
            notams = notams == null ? notam : notams + "\n" + notam;
        }
        cur.close();
        return notams;
    }

    /**
     * Tower (else info, radio, other) callsign and frequency, main runway, elevation in the user's
     * unit and the circuits, separated by a literal "\n", or null for an unknown airport.
     */
    public static AirportMainData getAirportMainData(Context c, int id) {
        String[] args = {String.valueOf(id)};
        // Elevation is shown in feet unless the setting is off.
        boolean feet = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("settingsUnitsElevation", true);
        Cursor cur = db(c).rawQuery("SELECT elevation, elevationUnit FROM airports WHERE id = ?", args);
        // An unknown id yields null before any other query runs.
        if (!cur.moveToFirst()) {
            cur.close();
            return null;
        }
        AirportMainData amd = new AirportMainData();
        amd.id = id;
        amd.elevation = AirspaceInfoDialog.convertElevation(c, feet, cur.getInt(0), cur.isNull(1) ? "FT" : cur.getString(1));
        cur.close();
        // Ranks communication frequencies tower, info, radio, then any other; callsign and
        // frequency stay unset when the airport has none.
        cur = db(c).rawQuery("SELECT callsign, frequency FROM frequencies WHERE airport = ? AND category = 'COMMUNICATION' "
                + "ORDER BY type = 'TOWER' DESC, type = 'INFO' DESC, type = 'RADIO' DESC LIMIT 1", args);
        if (cur.moveToFirst()) {
            amd.callsign = cur.getString(0);
            amd.mainFrequency = cur.getString(1) + " MHz";
        }
        cur.close();
        // Same runway choice as the map icons use; "" without a runway.
        cur = db(c).rawQuery("SELECT name FROM runways WHERE airport = ?" + RUNWAY_ORDER, args);
        amd.mainRunway = cur.moveToFirst() ? cur.getString(0) : "";
        cur.close();
        amd.circuits = "";
        cur = db(c).rawQuery("SELECT name, altitude, altitudeUnit FROM circuits WHERE airport = ?", args);
        while (cur.moveToNext())
            amd.circuits += (amd.circuits.isEmpty() ? "" : "\\n") + (text(cur, 0).isEmpty() ? "" : text(cur, 0) + ": ")
                    + AirspaceInfoDialog.convertElevation(c, feet, cur.getInt(1), cur.isNull(2) ? "FT" : cur.getString(2));
        cur.close();
        return amd;
    }

    /**
     * Nearest airport whose type is in typeInList, an SQL list such as "('APT', 'GLIDING')". data
     * holds "ICAO (or name) distance unit bearing°".
     */
    public static NearestAirport getNearestAirport(Context c, Location l, String typeInList) {
        // Without a location there is nothing to measure from.
        if (l == null)
            return null;
        String lat = String.valueOf(l.getLatitude()), lon = String.valueOf(l.getLongitude());
        // Ranks by squared degree distance, with the longitude difference weighted by cos² of the
        // latitude; at 60° that is 0.25, so 1° of longitude counts like 0.5° of latitude. It only
        // orders the rows; the exact distance comes from distanceBetween below.
        double f = Math.cos(Math.toRadians(l.getLatitude()));
        Cursor cur = db(c).rawQuery("SELECT id, name, icao, type, latitude, longitude FROM airports WHERE type IN " + typeInList
                + " ORDER BY (latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?) * ? LIMIT 1", new String[]{lat, lat, lon, lon, String.valueOf(f * f)});
        NearestAirport na = null;
        if (cur.moveToFirst()) {
            na = new NearestAirport();
            na.id = cur.getInt(0);
            na.name = cur.getString(1);
            na.icao = text(cur, 2);
            na.type = cur.getString(3);
            na.latitude = cur.getDouble(4);
            na.longitude = cur.getDouble(5);
            float[] r = new float[2];
            Location.distanceBetween(l.getLatitude(), l.getLongitude(), na.latitude, na.longitude, r);
            boolean nm = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("settingsUnitsDistance", true);
            // r[1] is the initial bearing from -180 to 180; adding 360 modulo 360 maps -90 to 270.
            // Distance example: 9260 m gives 5 NM.
            na.data = String.format("%s %d %s %03d°", na.icao.isEmpty() ? na.name : na.icao, Math.round(r[0] / (nm ? 1852 : 1000)),
                    nm ? "NM" : "km", Math.round((r[1] + 360) % 360));
        }
        cur.close();
        return na;
    }

    /**
     * Id of the nearest airport within radius metres, or -1.
     */
    public static int getAirportNearCoordinates(Context c, Location l, int radius) {
        // Box of ±radius around the location; 5000 m gives dLat 0.0449° and, at 60°, dLon 0.0898°.
        // The 0.01 floor on the cosine keeps dLon finite near the poles.
        double dLat = radius / 111320.0, dLon = dLat / Math.max(0.01, Math.cos(Math.toRadians(l.getLatitude())));
        Cursor cur = db(c).rawQuery("SELECT id, latitude, longitude FROM airports WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?",
                new String[]{String.valueOf(l.getLatitude() - dLat), String.valueOf(l.getLatitude() + dLat),
                        String.valueOf(l.getLongitude() - dLon), String.valueOf(l.getLongitude() + dLon)});
        int id = -1;
        // Starting at radius rejects box corners beyond the radius; with <= a later row at equal
        // distance wins.
        float best = radius;
        float[] r = new float[1];
        while (cur.moveToNext()) {
            Location.distanceBetween(l.getLatitude(), l.getLongitude(), cur.getDouble(1), cur.getDouble(2), r);
            if (r[0] <= best) {
                best = r[0];
                id = cur.getInt(0);
            }
        }
        cur.close();
        return id;
    }

    /**
     * Row id in table for key, or -1. The key is the ICAO code for airports, "ICAO-code" for
     * compulsory reporting points, the name (or "name - type") for navaids and the name otherwise.
     */
    public static int getPointID(Context c, String key, String table) {
        // Null input or any table outside the cases below gives -1.
        if (key == null || table == null)
            return -1;
        String sql;
        switch (table) {
            case "airports":
                // ?1 binds the single argument wherever it appears, as in the navaids query.
                sql = "SELECT id FROM airports WHERE icao = ?1";
                break;
            case "compulsory_reporting_points":
                sql = "SELECT compulsory_reporting_points.id FROM compulsory_reporting_points JOIN airports ON (compulsory_reporting_points.airport = airports.id) "
                        + "WHERE airports.icao || '-' || compulsory_reporting_points.code = ?1";
                break;
            case "navaids":
                sql = "SELECT id FROM navaids WHERE name = ?1 OR name || ' - ' || type = ?1";
                break;
            case "reporting_points":
            case "ifr_reporting_points":
            case "waypoints":
                // The table name comes only from these case labels.
                sql = "SELECT id FROM " + table + " WHERE name = ?1";
                break;
            default:
                return -1;
        }
        Cursor cur = db(c).rawQuery(sql, new String[]{key});
        // Only the first matching row counts.
        int id = cur.moveToFirst() ? cur.getInt(0) : -1;
        cur.close();
        return id;
    }

    /**
     * Airports, navaids, compulsory and other reporting points and user waypoints whose name or
     * code contains term, filled like AirspaceInfoDialog fills its points.
     */
    public static ArrayList<RoutePoint> searchRoutePoints(Context c, String term) {
        ArrayList<RoutePoint> points = new ArrayList<>();
        // term is a substring pattern, so % or _ in it also act as LIKE wildcards.
        String like = "%" + term + "%";
        // Results are grouped by kind in this order, each group sorted by name.
        addPoints(c, points, RoutePoint.PointType.AIRPORT, "airports",
                "SELECT id, name, icao, type, latitude, longitude FROM airports WHERE icao LIKE ? OR name LIKE ? ORDER BY name", like, like);
        addPoints(c, points, RoutePoint.PointType.NAVAID, "navaids",
                "SELECT id, name || ' - ' || type, NULL, type, latitude, longitude FROM navaids WHERE name LIKE ? OR callsign LIKE ? ORDER BY name", like, like);
        addPoints(c, points, RoutePoint.PointType.COMPULSORY_REPORTING_POINT, "compulsory_reporting_points",
                "SELECT crp.id, crp.name || ' (' || a.icao || ')', a.icao || '-' || crp.code, 'CRP', crp.lat, crp.lng FROM compulsory_reporting_points crp "
                        + "JOIN airports a ON (crp.airport = a.id) WHERE crp.name LIKE ? OR a.icao || '-' || crp.code LIKE ? ORDER BY crp.name", like, like);
        addPoints(c, points, RoutePoint.PointType.REPORTING_POINT, "reporting_points",
                "SELECT id, name, NULL, 'RP', lat, lng FROM reporting_points WHERE name LIKE ? ORDER BY name", like);
        addPoints(c, points, RoutePoint.PointType.IFR_REPORTING_POINT, "ifr_reporting_points",
                "SELECT id, name, NULL, 'IFRRP', lat, lng FROM ifr_reporting_points WHERE name LIKE ? ORDER BY name", like);
        addPoints(c, points, RoutePoint.PointType.WAYPOINT, "waypoints",
                "SELECT id, name, NULL, 'WP', lat, lng FROM waypoints WHERE name LIKE ? ORDER BY name", like);
        return points;
    }

    public static Drawable getIconToScale(Context c, Drawable icon, float scaleNM) {
        // Default width is 40 dp.
        return getIconToScale(c, icon, scaleNM, 40f);
    }

    /**
     * icon redrawn size dp wide (height by its aspect), shrinking as the scale bar spans more
     * than 5 NM, down to 40 % at 31 NM and beyond.
     */
    public static Drawable getIconToScale(Context c, Drawable icon, float scaleNM, float size) {
        // Example: at 20 NM the factor is sqrt(0.25) = 0.5, so 40 dp becomes 20 dp, or 40 px at
        // density 2.
        float factor = scaleNM <= 5 ? 1f : Math.max(0.4f, (float) Math.sqrt(5 / scaleNM));
        int w = Math.max(1, Math.round(size * factor * c.getResources().getDisplayMetrics().density));
        // Height keeps the icon's aspect; without an intrinsic size the bitmap is square.
        int h = icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0 ? Math.max(1, w * icon.getIntrinsicHeight() / icon.getIntrinsicWidth()) : w;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, w, h);
        // The passed drawable's bounds are changed by this call.
        icon.draw(new Canvas(bitmap));
        return new BitmapDrawable(c.getResources(), bitmap);
    }

    // Runs sql whose last four ? are south, north, west and east of the view widened by margin degrees
    private static Cursor inView(Context c, MapView map, double margin, String sql) {
        BoundingBox b = map.getBoundingBox();
        // Order matches the four BETWEEN placeholders: south, north, west, east.
        return db(c).rawQuery(sql, new String[]{String.valueOf(b.getLatSouth() - margin), String.valueOf(b.getLatNorth() + margin),
                String.valueOf(b.getLonWest() - margin), String.valueOf(b.getLonEast() + margin)});
    }

    // First column of every row; the cursor is left before its first row
    private static HashSet<String> ids(Cursor cur) {
        HashSet<String> ids = new HashSet<>();
        if (cur == null)
            return ids;
        while (cur.moveToNext())
            ids.add(cur.getString(0));
        // Rewinds so the caller can read all rows again from the start.
        cur.moveToPosition(-1);
        return ids;
    }

    // Removes the overlays with id prefix+x for x not in ids (and duplicates); returns the x still shown
    private static HashSet<String> keepOnly(MapView map, String prefix, HashSet<String> ids) {
        HashSet<String> shown = new HashSet<>();
        List<Overlay> ol = map.getOverlays();
        // Walking backwards keeps removals from shifting indices not yet visited.
        for (int i = ol.size() - 1; i >= 0; i--) {
            Overlay o = ol.get(i);
            // Only these three overlay kinds carry ids; any other overlay is left untouched.
            String id = o instanceof OverlayWithIW ? ((OverlayWithIW) o).getId()
                    : o instanceof AirspaceInfo ? ((AirspaceInfo) o).getId()
                    : o instanceof AirportMapLabel ? ((AirportMapLabel) o).getId() : null;
            if (id != null && id.startsWith(prefix)) {
                String rowId = id.substring(prefix.length());
                // A second overlay with the same row id fails shown.add and is removed, leaving
                // one.
                if (!ids.contains(rowId) || !shown.add(rowId))
                    ol.remove(i);
            }
        }
        return shown;
    }

    // rotation turns the icon with the map; null keeps it upright
    private static void addMarker(MapView map, String id, GeoPoint p, Drawable icon, Float rotation) {
        Marker m = new Marker(map);
        m.setPosition(p);
        m.setIcon(icon);
        // A centred anchor turns flat icons about their position.
        m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        if (rotation != null) {
            m.setFlat(true);
            m.setRotation(rotation);
        }
        // With no info window and a listener that consumes the tap, tapping a marker does nothing.
        m.setInfoWindow(null);
        m.setId(id);
        m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                return true;
            }
        });
        map.getOverlayManager().add(m);
    }

    private static void addLabel(MapView map, String id, String text, GeoPoint p) {
        AirspaceInfo ai = new AirspaceInfo(map, text, p);
        ai.setId(id);
        map.getOverlayManager().add(ai);
    }

    // Parallel comma-separated latitude and longitude lists
    private static ArrayList<GeoPoint> points(String lats, String lngs) {
        // Lists of unequal length are cut to the shorter; a malformed number throws
        // NumberFormatException.
        String[] la = lats.split(","), lo = lngs.split(",");
        ArrayList<GeoPoint> p = new ArrayList<>();
        for (int i = 0; i < la.length && i < lo.length; i++)
            p.add(new GeoPoint(Double.parseDouble(la[i].trim()), Double.parseDouble(lo[i].trim())));
        return p;
    }

    private static int count(Context c, String sql, String... args) {
        Cursor cur = db(c).rawQuery(sql, args);
        // A query with no row counts as 0.
        int n = cur.moveToFirst() ? cur.getInt(0) : 0;
        cur.close();
        return n;
    }

    // Trimmed text of a column, "" for NULL
    private static String text(Cursor cur, int column) {
        return cur.isNull(column) ? "" : cur.getString(column).trim();
    }

    // Columns: id, name, icao, pointType, latitude, longitude
    private static void addPoints(Context c, ArrayList<RoutePoint> points, RoutePoint.PointType type, String table, String sql, String... args) {
        // Each query must return these six columns in this order.
        Cursor cur = db(c).rawQuery(sql, args);
        while (cur.moveToNext()) {
            RoutePoint rp = new RoutePoint();
            rp.type = type;
            rp.dbTable = table;
            rp.dbID = cur.getInt(0);
            rp.name = cur.getString(1);
            rp.icao = cur.getString(2);
            rp.pointType = cur.getString(3);
            rp.latitude = cur.getDouble(4);
            rp.longitude = cur.getDouble(5);
            points.add(rp);
        }
        cur.close();
    }
}
