/*
 * Computes the point reached from a start location after travelling a given distance along a given
 * initial bearing on a spherical Earth.
 */
package de.ralvavo.simplevfr.util;

import android.location.Location;

public class LocationForecast {

    public static Location toDestination(Location startPoint, double distance, double bearing) {
        Location endPoint = new Location(startPoint);
        bearing = toRad(bearing);
        double currLat = toRad(startPoint.getLatitude());
        double currLong = toRad(startPoint.getLongitude());
        // Distance in metres divided by the mean Earth radius of 6371000 m gives the angular
        // distance in radians. The bearing is in degrees and is converted above.
        double endLat = Math.asin(Math.sin(currLat)*Math.cos(distance/6371000)+
                Math.cos(currLat)*Math.sin(distance/6371000)*Math.cos(bearing));
        // Adding 3π keeps the sum positive, since each of the first two terms is at least -π. The
        // later % 2π then lies in 0..2π before π is taken off, so 0 becomes 3π, then π, then 0.
        double endLong = currLong + Math.atan2(
                Math.sin(bearing)*Math.sin(distance/6371000)*Math.cos(currLat),
                Math.cos(distance/6371000)-Math.sin(currLat)*Math.sin(endLat)) + 3*Math.PI;

        // Normalise longitude to -180..+180 degrees
        endLong = endLong % (2d*Math.PI) - Math.PI;
        endPoint.setLatitude(toDeg(endLat));
        endPoint.setLongitude(toDeg(endLong));
        return endPoint;
    }

    private static double toDeg(double in) {
        return in * 180 / Math.PI;
    }

    private static double toRad(double in) {
        return in * Math.PI / 180;
    }
}
