/*
 * Pairs a display name with an elapsed time in seconds.
 */
package de.ralvavo.simplevfr.util;

/**
 * Time estimation object
 */
public class TimeEstimation {

	public String name;
	public int time;
	
	public TimeEstimation(String name, int time) {
		
		this.name = name;
		this.time = time;
	}
}
