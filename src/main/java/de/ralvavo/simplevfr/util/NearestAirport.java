package de.ralvavo.simplevfr.util;

/**
 * Plain data holder. icao may be empty, but not null; data is the text shown for it.
 */
public class NearestAirport {
    public int id;
    public String name;
    public String icao;
    public String type;
    public double latitude;
    public double longitude;
    public String data;
}
