// Stand-in for de.ralvavo.myofflinemap.Interfaces.MapListener (the maker's map library), written from its callers.
package de.ralvavo.myofflinemap.Interfaces;

import org.osmdroid.views.MapView;

import de.ralvavo.myofflinemap.Utils.MapUtils;

public interface MapListener {
    void mapLoadSuccess(MapView mapView, MapUtils mapUtils);

    void mapLoadFailed(String errorMsg);
}
