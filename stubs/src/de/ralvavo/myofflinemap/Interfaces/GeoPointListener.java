// Stand-in for de.ralvavo.myofflinemap.Interfaces.GeoPointListener (the maker's map library), written from its callers.
package de.ralvavo.myofflinemap.Interfaces;

import org.osmdroid.util.GeoPoint;

public interface GeoPointListener {
    void onGeoPointReceived(GeoPoint p);
}
