package de.ralvavo.simplevfr.util;

import android.content.Context;

/**
 * Opens a downloaded weather database, an existing SQLite file at the given path, as AirspacePartDBHelper opens a map part.
 */
public class WeatherDBHelper extends AirspacePartDBHelper {
    public WeatherDBHelper(Context context, String path) {
        super(context, path);
    }
}
