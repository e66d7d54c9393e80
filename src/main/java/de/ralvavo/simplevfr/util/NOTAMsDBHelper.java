package de.ralvavo.simplevfr.util;

import android.content.Context;

/**
 * Opens a downloaded NOTAM database, an existing SQLite file at the given path, as AirspacePartDBHelper opens a map part.
 */
public class NOTAMsDBHelper extends AirspacePartDBHelper {
    public NOTAMsDBHelper(Context context, String path) {
        super(context, path);
    }
}
