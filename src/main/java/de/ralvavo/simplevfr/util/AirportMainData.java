/*
 * Plain field holder for one airport's id and its main text data.
 */
package de.ralvavo.simplevfr.util;

public class AirportMainData {
    public int id;
    public String callsign;
    public String mainFrequency;
    public String mainRunway;
    public String circuits;
    public String elevation;
}
