/*
 * Holds the fields of one route point (identity, type, coordinates, database origin and weather or
 * NOTAM text) and turns a colon-separated degree:minute:second string into degree-minute-second
 * display text.
 */
package de.ralvavo.simplevfr.util;

public class RoutePoint {
    public String name;
    public String icao;
    public String pointType;
    public PointType type;
    public String autoReport;
    public String autoReportType;
    public float qnh;
    public double latitude;
    public double longitude;
    public int dbID;
    public String dbTable;
    public String metar;
    public String taf;
    public String weatherOWM;
    public String notam;

    public static String convertLocation(String location, int precision) {

        // Splitting with limit -1 keeps trailing empty fields; a string with fewer than three
        // parts makes s[2] throw.
        String s[] = location.split(":", -1);

        int idxDot = s[2].indexOf(".");
        if (idxDot == -1)
            idxDot = s[2].indexOf(",");  // sometimes there is a comma and not a dot
        // For "48:12:34.5678" with precision 2 the separator is at index 2 and endIdx is 5, giving
        // "34.56"; seconds already shorter than endIdx stay whole.
        int endIdx = idxDot + 1 + precision;
        String secondsstr = s[2];
        if (endIdx < s[2].length())
            secondsstr = s[2].substring(0, endIdx);

        // Degrees and minutes must parse as integers, otherwise Integer.parseInt throws
        // NumberFormatException.
        return String.format("%d° %d' %s\"", Integer.parseInt(s[0]), Integer.parseInt(s[1]), secondsstr);
    }

    public enum PointType {
        AIRPORT,
        NAVAID,
        COMPULSORY_REPORTING_POINT,
        REPORTING_POINT,
        IFR_REPORTING_POINT,
        WAYPOINT,
        OTHER,
        AUTOSTATION,
        AREA
    }

    @Override
    public String toString() {
        return String.format("Name: '%s', ICAO: '%s', PointType: '%s', Type: '%s', Lat: %f, Lng: %f, dbID: %d, dbTable: '%s'", name, icao, pointType, type, latitude, longitude, dbID, dbTable);
    }
}
