/*
 * Opens the flight record SQLite file under MainActivity.dataDir and defines its two tables:
 * flights, keyed by start, and flightdata, whose points reference a flight's start through the
 * flight column. purgeOldFlights deletes the oldest flights that have no description, together
 * with their points, and vacuum compacts the file afterwards if called. Schema changes in either
 * direction just run onCreate again.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.ralvavo.simplevfr.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FlightRecordDBHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "flightrecord.db";


    public FlightRecordDBHelper(Context context) {
        super(context, MainActivity.dataDir + DATABASE_NAME, null, DATABASE_VERSION);
        Logger.debug("Flight record database is '" + MainActivity.dataDir + DATABASE_NAME + "'");
    }

    public void vacuum(SQLiteDatabase db) {
        Logger.debug("Vacuuming flight record database");
        try {
            db.execSQL("VACUUM");
        } catch (SQLException exc) {
            Logger.notice("Problem on vacuum");
            Logger.notice(exc);
        }
        Logger.debug("Vacuuming database done");
    }


    public void purgeOldFlights(SQLiteDatabase db, int save_leave_last) {
        List<Long> flights = new ArrayList<>();
        // Formats the start value as epoch milliseconds for the debug log.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");

        Logger.debug(String.format("Purging old flight records. Hold last %d",save_leave_last));

        String selection = "SELECT start FROM flights WHERE description IS NULL OR description = '' ORDER BY start ASC";
        Cursor c = db.rawQuery(selection, null);
        // Nothing is deleted when the count does not exceed the number to keep.
        if (c.moveToFirst() && c.getCount() > save_leave_last) {
            for (int i = 0; i < c.getCount(); i++) {
                // Flights are ordered oldest first, so the first count minus save_leave_last are
                // collected; with 7 undescribed flights and save_leave_last 3, positions 0 to 3
                // are deleted and the newest 3 remain.
                if (i < (c.getCount() - save_leave_last)) {
                    flights.add(c.getLong(0));
                }
                c.moveToNext();
            }
        }
        c.close();

        for (int i = 0; i < flights.size(); i++) {
            Logger.debug(String.format("Deleting flight record '%s'", sdf.format(flights.get(i))));
            db.delete("flights", "start = ?", new String[]{Long.toString(flights.get(i))});
            // Points are removed explicitly because SQLite honours ON DELETE CASCADE only when
            // foreign key enforcement is switched on.
            db.delete("flightdata", "flight = ?", new String[]{Long.toString(flights.get(i))});
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A flight is identified by its start value, which flightdata.flight refers to.
        String sqlCommand = "CREATE TABLE IF NOT EXISTS flights(" +
                "start INTEGER PRIMARY KEY," +
                "description TEXT)";
        db.execSQL(sqlCommand);

        sqlCommand = "CREATE TABLE IF NOT EXISTS flightdata(" +
                "id INTEGER PRIMARY KEY," +
                "flight INTEGER," +
                "timestamp INTEGER," +
                "latitude REAL," +
                "longitude REAL," +
                "altitude INTEGER," +
                "groundspeed INTEGER," +
                "bearing INTEGER," +
                "FOREIGN KEY (flight) REFERENCES flights (start) ON DELETE CASCADE)";
        db.execSQL(sqlCommand);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because onCreate uses CREATE TABLE IF NOT EXISTS, existing tables are left as they are;
        // only missing ones are created.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this keeps a lower DATABASE_VERSION from raising the default SQLiteOpenHelper
        // downgrade error.
        onUpgrade(db, oldVersion, newVersion);
    }
}
