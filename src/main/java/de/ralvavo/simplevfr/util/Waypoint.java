/*
 * Plain waypoint record: id, name and coordinates in decimal degrees.
 */
package de.ralvavo.simplevfr.util;

public class Waypoint {
    public int id;
    public String name;
    public double latitude;
    public double longitude;
}
