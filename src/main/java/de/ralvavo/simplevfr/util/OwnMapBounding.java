/*
 * Plain holder tying a map name and bounding box to an airport and its circuit altitude.
 */
package de.ralvavo.simplevfr.util;

import org.osmdroid.util.BoundingBox;

public class OwnMapBounding {

    public String mapName;
    public String airport;
    public int airportID;
    public BoundingBox boundingBox;
    public int circuitAltitude;

}
