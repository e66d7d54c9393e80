/*
 * Plain holder for one airspace's identity, radio and limit data, with floor and ceiling both as
 * text and as MSL numbers flagged when measured from ground.
 */
package de.ralvavo.simplevfr.util;

public class AirspaceData {
    public String id;
    public String name;
    public String type;
    public String callsign;
    public String frequency;
    public String country;
    public String floorStr;
    public String ceilingStr;
    public int floorMSL;
    public boolean floorFromAGL;
    public int ceilingMSL;
    public boolean ceilingFromAGL;
    public String category;

    @Override
    public String toString() {
        return id + " - " + country + " " + name + " - " + type;
    }
}
