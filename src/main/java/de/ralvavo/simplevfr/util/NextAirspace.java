package de.ralvavo.simplevfr.util;

/**
 * Plain data holder: an airspace met ahead on the track, from startMeter to endMeter along it,
 * with its vertical limits in metres MSL.
 */
public class NextAirspace {
    public String airspaceId;
    public String category;
    public int startMeter;
    public int endMeter;
    public int minAltitudeMeter;
    public int maxAltitudeMeter;
    public boolean minAltitudeFromAGL;
    public boolean maxAltitudeFromAGL;
}
