package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens an airspace part (map) database, an existing SQLite file at the given path. The schema comes with the file and is
 * never created or changed here.
 */
public class AirspacePartDBHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;

    public AirspacePartDBHelper(Context context, String path) {
        super(context, path, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
