/*
 * Holds a title and value pair for display, plus an int link that the two-argument constructor
 * sets to -1.
 */
package de.ralvavo.simplevfr.util;

public class InfoList {
    public String title;
    public String value;
    public int link;

    /**
     * link is -1 when no auto-link mask is given.
     */
    public InfoList(String title, String value) {
        this.title = title;
        this.value = value;
        this.link = -1;
    }

    public InfoList(String title, String value, int link) {
        this.title = title;
        this.value = value;
        this.link = link;
    }
}
