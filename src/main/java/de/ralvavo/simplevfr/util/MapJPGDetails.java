/*
 * Holds a map's name with its height and width as nullable Double values.
 */
package de.ralvavo.simplevfr.util;

public class MapJPGDetails {
    public Double height;
    public Double width;
    public String mapName;
}
