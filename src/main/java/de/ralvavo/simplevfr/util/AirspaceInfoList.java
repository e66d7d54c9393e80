/*
 * Holds one airspace row's type id, text, ceiling and floor for the airspace list adapter.
 */
package de.ralvavo.simplevfr.util;

public class AirspaceInfoList {
    public AirspaceInfoList(String id, String info, String ceiling, String floor) {
        this.id = id;
        this.info = info;
        this.ceiling = ceiling;
        this.floor = floor;
    }

    public String id;
    public String info;
    public String floor;
    public String ceiling;
}
