/*
 * Holds one process-wide writable connection to the airspace database, opened lazily through
 * AirspacesDBHelper. The connection and helper live in static fields shared by every caller.
 * getDbAirspaces opens them on first use or after closeDatabaseConnection has cleared them, so
 * close and get can alternate freely.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabasePool {
    private static DatabasePool instance;
    private static SQLiteDatabase dbAirspaces;
    private static AirspacesDBHelper dbHelper;

    /**
     * Attempts at getWritableDatabase per open; only SQLException triggers another try, other
     * exceptions propagate at once.
     */
    final private static int MAX_TRIES = 5;

    private DatabasePool() {
        // Use this to initialize db variables etc...
        Logger.notice("Initializing DatabasePool");
        dbAirspaces = null;
        dbHelper = null;
    }

    public static DatabasePool getInstance() {
        return instance;
    }

    static {
        try {
            instance = new DatabasePool();
            Logger.notice("DatabasePool successfully initialized");
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred in creating singleton instance");
        }
    }

    public SQLiteDatabase getDbAirspaces(Context context) {
        // Either field being null counts as closed, so a half-cleared state is reopened rather
        // than returned.
        if (dbHelper == null || dbAirspaces == null) {
            openDatabaseConnections(context);
        }
        return dbAirspaces;
    }

    public void vacuumAirspaces() {
        // Needs an open connection, so getDbAirspaces must have been called first.
        dbHelper.vacuum(dbAirspaces);
    }


    private void openDatabaseConnections(Context context) {
        if (dbAirspaces == null) {
            // get a new connection
            Logger.notice("Opening Database connections");
            boolean connected = false;
            // A new helper is made on each open, replacing any earlier one.
            dbHelper = new AirspacesDBHelper(context);
            int tries = 0;
            while (!connected && tries < MAX_TRIES) {
                tries++;
                try {
                    dbAirspaces = dbHelper.getWritableDatabase();
                    connected = true;
                } catch (SQLException e) {
                    Logger.notice(e);
                }
            }
            // The helper's onCreate runs on every open, not only when SQLite first creates the
            // file.
            dbHelper.onCreate(dbAirspaces);
        }
    }

    public void closeDatabaseConnection() {
        if (dbAirspaces != null) {
            Logger.notice("Closing Database connections");
            dbAirspaces.close();
            dbAirspaces = null;
            // The database is closed before its helper, and both fields are nulled so the next get
            // reopens.
            dbHelper.close();
            dbHelper = null;
        }
    }
}
