/*
 * Mutable state of one tracked object, read by StratuxObjectInfo: lastSeen in milliseconds,
 * relativeVertical in meters.
 */
package de.ralvavo.simplevfr.util;

import android.location.Location;

public class StratuxObject {

	public int alarmLevel;
	public long lastSeen;
	public String id;
	public int idType;
	public double relativeVertical;
	public Location location;
	public float climbRate;
	public String aircraftType;
    public double radius;
	
}
