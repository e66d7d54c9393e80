/*
 * Plain holder for one flight: its start, end, name, description and both airfields by number,
 * name and ICAO code.
 */
package de.ralvavo.simplevfr.util;

public class Flight {
    public long start;
    public long end;
    public long name;
    public String description;
    public int startAirfield;
    public int endAirfield;
    public String startAirfieldName;
    public String endAirfieldName;
    public String startAirfieldICAO;
    public String endAirfieldICAO;
}
