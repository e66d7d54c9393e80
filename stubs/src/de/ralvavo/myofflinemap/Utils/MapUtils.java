// Stand-in for de.ralvavo.myofflinemap.Utils.MapUtils (the maker's map library), written from its callers.
package de.ralvavo.myofflinemap.Utils;

import org.osmdroid.views.MapView;

public class MapUtils {
    private final MapView map;

    public MapUtils(MapView map) {
        this.map = map;
    }

    public MapView getMap() {
        return map;
    }
}
