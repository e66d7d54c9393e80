/*
 * Opens one SQLite file under MainActivity.dataDir that holds airports and their child tables,
 * airspaces, navaids, reporting points, FIRs, waypoints, elevations, NOTAMs and weather reports.
 * onCreate writes the whole current schema with IF NOT EXISTS statements, so it can run again on a
 * populated file. onUpgrade, which onDowngrade also calls, first reruns onCreate and then applies
 * one private step for each version passed. The step to version 2 opens each installed map file
 * through AirspacePartDBHelper and copies its reporting points in. vacuum runs VACUUM on whatever
 * handle the caller passes and logs failures instead of throwing them.
 */
package de.ralvavo.simplevfr.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.ralvavo.simplevfr.MainActivity;

import java.util.ArrayList;

/**
 * Database for all airspace data.
 */
public class AirspacesDBHelper extends SQLiteOpenHelper {

	/**
	 * Name of the airspace database.
	 */
	public static final String DATABASE_NAME = "airspaces.db";
	
	/**
	 * Version of the airspace database.
	 */
	public static final int DATABASE_VERSION = 12;
	
	/**
	 * Open a reference to the airspace database.
	 *
	 * @param context a reference to the application context
	 */
	public AirspacesDBHelper(Context context) {
		// The file name is dataDir joined directly to "airspaces.db" with no separator added, so
		// dataDir must already end in one. The null factory gives the default cursors. When the
		// stored version differs from 12, SQLiteOpenHelper calls onUpgrade or onDowngrade the
		// first time a database is requested.
		super(context, MainActivity.dataDir + DATABASE_NAME, null, DATABASE_VERSION);
		Logger.debug("Airspace database is '" + MainActivity.dataDir + DATABASE_NAME + "'");
	}

	/**
	 * Just to have a vacuum method available.
	 * @param db the database to vacuum
	 */
	public void vacuum(SQLiteDatabase db) {
		Logger.debug("Vacuuming airspace database");
		// SQLite refuses VACUUM while a transaction is open on the connection. That failure, like
		// any other SQLException, is logged and swallowed here, so the caller carries on with the
		// file unchanged.
		try {
			db.execSQL("VACUUM");
		} catch (SQLException e) {
			Logger.notice("Problem on vacuum");
			Logger.notice(e);
		}
		// This line is reached after a failure as well, so the log alone does not show whether the
		// vacuum worked.
		Logger.debug("Vacuuming database done");
	}
	
	/**
	 * Create the database schema for airspaces.
	 */
	@Override 
	public void onCreate(SQLiteDatabase db) { 
		// AIRPORTS
		db.execSQL("CREATE TABLE IF NOT EXISTS airports("
						+ "id INTEGER PRIMARY KEY,"
						+ "icao TEXT,"
						+ "country TEXT,"
						+ "name TEXT,"
						+ "type TEXT,"
						+ "latitude REAL,"
						+ "longitude REAL,"
						+ "elevation INTEGER,"
						+ "elevationUnit TEXT"
						+ ")"); 
		// RUNWAYS
		db.execSQL("CREATE TABLE IF NOT EXISTS runways(id INTEGER PRIMARY KEY,"
				+ "airport INTEGER,"
				+ "name TEXT,"
				+ "surface TEXT,"
				+ "length INTEGER,"
				+ "lengthUnit TEXT,"
				+ "width INTEGER,"
				+ "widthUnit TEXT,"
				+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE)"); 
	
		// ATC FREQUENCIES
		db.execSQL("CREATE TABLE IF NOT EXISTS frequencies(id INTEGER PRIMARY KEY,"
				+ "airport INTEGER,"
				+ "callsign TEXT,"
				+ "frequency TEXT,"
				+ "category TEXT,"
				+ "type TEXT,"
				+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE)"); 
	
		// COMPULSORY REPORTING POINTS
		db.execSQL("CREATE TABLE IF NOT EXISTS compulsory_reporting_points("
				+ "id INTEGER PRIMARY KEY,"
				+ "airport INTEGER,"
				+ "name TEXT,"
				+ "code TEXT,"
				+ "lat REAL,"
				+ "lng REAL,"
				+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE)");
		
		// AERODROME CIRCUITS
		db.execSQL("CREATE TABLE IF NOT EXISTS circuits("
					+ "id INTEGER PRIMARY KEY,"
					+ "airport INTEGER,"
					+ "name TEXT,"
					+ "type TEXT,"
					+ "lat TEXT,"
					+ "lng TEXT,"
					+ "altitude INTEGER,"
					+ "altitudeUnit TEXT,"
					+ "bound_north REAL,"
					+ "bound_west REAL,"
					+ "bound_south REAL,"
					+ "bound_east REAL,"
					+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE)");
		
		// AERODROME MAPS
		db.execSQL("CREATE TABLE IF NOT EXISTS airportmaps("
				+ "id INTEGER PRIMARY KEY,"
				+ "airport INTEGER,"
				+ "type TEXT,"
				+ "name TEXT,"
				+ "remark TEXT,"
				+ "marking TEXT,"
				+ "note TEXT,"
				+ "composition TEXT,"
				+ "lat TEXT,"
				+ "lng TEXT,"
				+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE);");
		
		// MAP LABELS
		db.execSQL("CREATE TABLE IF NOT EXISTS airportmap_labels("
				+ "id INTEGER PRIMARY KEY,"
				+ "airportmap INTEGER,"
				+ "data TEXT,"
				+ "angle REAL,"
				+ "lat REAL,"
				+ "lng REAL,"
				+ "FOREIGN KEY (airportmap) REFERENCES airportmaps (id) ON DELETE CASCADE);");
		
		// AERODROME CONTACTS
		db.execSQL("CREATE TABLE IF NOT EXISTS contacts("
				+ "id INTEGER PRIMARY KEY,"
				+ "airport INTEGER,"
				+ "name TEXT,"
				+ "type TEXT,"
				+ "data TEXT,"
				+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE);");
		
		// AERODROME USAGE LIMITATIONS
		db.execSQL("CREATE TABLE IF NOT EXISTS usage_limitations("
				+ "id INTEGER PRIMARY KEY,"
				+ "airport INTEGER,"
				+ "code TEXT,"
				+ "aircraft_type TEXT,"
				+ "flightclass_rule TEXT,"
				+ "flightclass_mil TEXT,"
				+ "flightclass_origin TEXT,"
				+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE);");
		
		// AIRSPACES
		db.execSQL("CREATE TABLE IF NOT EXISTS airspaces("
				+ "id INTEGER PRIMARY KEY,"
				+ "country TEXT,"
				+ "name TEXT,"
				+ "category TEXT,"
				+ "ceiling TEXT,"
				+ "ceilingUnit TEXT,"
				+ "ceilingRef TEXT,"
				+ "floor TEXT,"
				+ "floorUnit TEXT,"
				+ "floorRef TEXT,"
				+ "lat TEXT,"
				+ "lng TEXT,"
				+ "bound_north REAL,"
				+ "bound_west REAL,"
				+ "bound_south REAL,"
				+ "bound_east REAL"
				+ ");"); 
	
		// NAVAIDS
		db.execSQL("CREATE TABLE IF NOT EXISTS navaids("
				+ "id INTEGER PRIMARY KEY,"
				+ "country TEXT,"
				+ "name TEXT,"
				+ "type TEXT,"
				+ "callsign TEXT,"
				+ "latitude REAL,"
				+ "longitude REAL,"
				+ "elevation INTEGER,"
				+ "elevationUnit TEXT,"
				+ "frequency TEXT,"
				+ "channel TEXT,"
				+ "range TEXT,"
				+ "rangeUnit TEXT"
				+ ")"); 
		
		// REPORTING POINTS
		db.execSQL("CREATE TABLE IF NOT EXISTS reporting_points("
				+ "id INTEGER PRIMARY KEY,"
				+ "country TEXT,"
				+ "name TEXT UNIQUE,"
				+ "lat REAL,"
				+ "lng REAL"
				+ ")");
		
		// IFR REPORTING POINTS
		db.execSQL("CREATE TABLE IF NOT EXISTS ifr_reporting_points("
				+ "id INTEGER PRIMARY KEY,"
				+ "country TEXT,"
				+ "name TEXT UNIQUE,"
				+ "lat REAL,"
				+ "lng REAL"
				+ ")");
		
		// FIRS AND UIRS
		db.execSQL("CREATE TABLE IF NOT EXISTS firs("
				+ "id INTEGER PRIMARY KEY,"
				+ "country TEXT,"
				+ "name TEXT,"
				+ "callsign TEXT,"
				+ "frequency TEXT,"
				+ "lat TEXT,"
				+ "lng TEXT"
				+ ");"); 
		
		// WAYPOINTS
		db.execSQL("CREATE TABLE IF NOT EXISTS waypoints("
				+ "id INTEGER PRIMARY KEY,"
				+ "name TEXT UNIQUE,"
				+ "lat REAL,"
				+ "lng REAL"
				+ ")");
		
		// ELEVATIONS
		db.execSQL("CREATE TABLE IF NOT EXISTS elevations("
				+ "country TEXT,"
				+ "elevation INTEGER,"
				+ "lat REAL,"
				+ "lng REAL,"
				+ "PRIMARY KEY (lat, lng)"
				+ ");"); 

		// NOTAMS
		db.execSQL("CREATE TABLE IF NOT EXISTS notams("
				+ "id INTEGER PRIMARY KEY," 
				+ "airport TEXT,"
				+ "timestamp INTEGER,"
				+ "startvalidity TEXT,"
				+ "endvalidity TEXT,"
				+ "lat TEXT,"
				+ "lon TEXT,"
				+ "modified TEXT,"
				+ "fir TEXT,"
				+ "code23 TEXT,"
				+ "code45 TEXT,"
				+ "traffic TEXT,"
				+ "purpose TEXT,"
				+ "scope TEXT,"
				+ "lower TEXT,"
				+ "upper TEXT,"
				+ "itema TEXT,"
				+ "iteme TEXT,"
				+ "nof TEXT,"
				+ "series TEXT,"
				+ "number TEXT,"
				+ "year TEXT,"
				+ "type TEXT,"
				+ "referredseries TEXT,"
				+ "referrednumber TEXT,"
				+ "referredyear TEXT"
				+ ");");
		
		// NOTAM POLYGONS
		db.execSQL("CREATE TABLE IF NOT EXISTS notamAreas("
				+ "id INTEGER PRIMARY KEY," 
				+ "startvalidity TEXT,"
				+ "endvalidity TEXT,"
				+ "lats TEXT,"
				+ "lons TEXT,"
				+ "modified TEXT,"
				+ "fir TEXT,"
				+ "code23 TEXT,"
				+ "code45 TEXT,"
				+ "traffic TEXT,"
				+ "purpose TEXT,"
				+ "scope TEXT,"
				+ "lower TEXT,"
				+ "upper TEXT,"
				+ "itema TEXT,"
				+ "iteme TEXT,"
				+ "nof TEXT,"
				+ "series TEXT,"
				+ "number TEXT,"
				+ "year TEXT,"
				+ "type TEXT,"
				+ "referredseries TEXT,"
				+ "referrednumber TEXT,"
				+ "referredyear TEXT,"
				+ "centerlat REAL,"
				+ "centerlon REAL,"
				+ "bound_north REAL,"
				+ "bound_west REAL,"
				+ "bound_south REAL,"
				+ "bound_east REAL"
				+ ");");
		
		// Weather
		db.execSQL("CREATE TABLE IF NOT EXISTS weather(" 
				+ "id VARCHAR(255) PRIMARY KEY,"
				+ "latitude REAL NULL,"
				+ "longitude REAL NULL,"
				+ "country VARCHAR(2) NOT NULL,"
				+ "report_time INTEGER NOT NULL,"
				+ "wind_direction INTEGER UNSIGNED,"
				+ "wind_speed INTEGER UNSIGNED,"
				+ "visibility INTEGER UNSIGNED,"
				+ "ceiling INTEGER UNSIGNED,"
				+ "rain VARCHAR(15) CHECK( rain IN ('NO','FEW','MIDDLE', 'HEAVY', 'THUNDERSTORM') ),"
				+ "snow VARCHAR(15) CHECK( snow IN ('NO','FEW','MIDDLE', 'HEAVY', 'THUNDERSTORM') ),"
				+ "fog INTEGER NOT NULL,"
				+ "clouds VARCHAR(15) CHECK( clouds IN ('CLR', 'FEW', 'SCT', 'BKN', 'OVC', 'VV') ),"
				+ "qnh INTEGER UNSIGNED NULL,"
				+ "temperature INTEGER NULL,"
				+ "dew_point INTEGER NULL,"
				+ "gafor_code VARCHAR(1) CHECK( gafor_code IN ('X', 'M', 'D', 'O', 'C') ),"
				+ "report TEXT NOT NULL);");
		
		// Country indexes serve per-country selects and deletes. The airport and airportmap
		// indexes cover the foreign-key columns, so child rows of one airport or map are found
		// without a full scan. The latitude and longitude pairs serve range searches on position.
		// All of them use IF NOT EXISTS, so a rerun from onUpgrade keeps the indexes that are
		// already there.
		db.execSQL("CREATE INDEX IF NOT EXISTS airports_country_idx ON airports (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airspaces_country_idx ON airspaces (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS navaids_country_idx ON navaids (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS firs_country_idx ON firs (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS reporting_points_country_idx ON reporting_points (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS elevations_country_idx ON elevations (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS ifr_reporting_points_country_idx ON ifr_reporting_points (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS runways_airport_idx ON runways (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS frequencies_airport_idx ON frequencies (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS compulsory_reporting_points_airport_idx ON compulsory_reporting_points (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS circuits_airport_idx ON circuits (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airportmaps_airport_idx ON airportmaps (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS contacts_airport_idx ON contacts (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS usage_limitations_airport_idx ON usage_limitations (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airportmaplabels_airportmap_idx ON airportmap_labels (airportmap);");
		// The coordinate indexes come from two steps. upgradeDB5to6 adds the first five, and
		// upgradeDB6to7 adds the airport map, label and IFR ones. Every new index belongs both
		// here and in a new upgrade step.
		db.execSQL("CREATE INDEX IF NOT EXISTS airports_coordinates_idx ON airports (latitude, longitude);");
		db.execSQL("CREATE INDEX IF NOT EXISTS navaids_coordinates_idx ON navaids (latitude, longitude);");
		db.execSQL("CREATE INDEX IF NOT EXISTS reporting_points_coordinates_idx ON reporting_points (lat, lng);");
		db.execSQL("CREATE INDEX IF NOT EXISTS waypoints_coordinates_idx ON waypoints (lat, lng);");
		db.execSQL("CREATE INDEX IF NOT EXISTS elevations_coordinates_idx ON elevations (lat, lng);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airportmaps_coordinates_idx ON airportmaps (lat, lng);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airportmaps_label_coordinates_idx ON airportmap_labels (lat, lng);");
		db.execSQL("CREATE INDEX IF NOT EXISTS ifr_reporting_points_coordinates_idx ON ifr_reporting_points (lat, lng);");
		// Same statement as in upgradeDB8to9, so fresh and upgraded databases end with the same
		// index.
		db.execSQL("CREATE INDEX IF NOT EXISTS notams_airport_idx ON notams (airport);");
	}   

	/**
	 * Upgrade the airspace database to the newest version. Run all scripts between the old and new version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				
		// Holds the version that the current pass produces. The starting 0 is overwritten before
		// it is ever read.
		int current = 0;
		
		// We first need to create the schema before trying to migrate
		onCreate(db);
		
		// Each pass runs the step that reaches version i+1. Going from 9 to 12 runs
		// upgradeDB9to10, then upgradeDB11to12, in that order: upgradeDB10to11 runs only from
		// version 10, since from 9 or lower onCreate has just made notamAreas with its columns.
		// When oldVersion is not below newVersion the loop body never runs and only onCreate has
		// an effect.
		for (int i = oldVersion; i < newVersion; i++) {
			current = i+1;
			Logger.notice(String.format("Update database to version %d...", current));
			
			// Each test is an equality, so each pass runs at most one step. For example,
			// oldVersion 4 to newVersion 12 runs the steps ending at 5, 6, 7, 8, 9, 10 and 12. The
			// step ending at 11 is left out because oldVersion is not 10.
			if (current == 2) upgradeDB1to2(db);
			if (current == 3) upgradeDB2to3(db);
			if (current == 4) upgradeDB3to4(db);
			if (current == 5) upgradeDB4to5(db);
			if (current == 6) upgradeDB5to6(db);
			if (current == 7) upgradeDB6to7(db);
			if (current == 8) upgradeDB7to8(db);
			if (current == 9) upgradeDB8to9(db);
			if (current == 10) upgradeDB9to10(db);
			// ALTER TABLE ADD COLUMN throws on a column that already exists. Running this step
			// after onCreate has built notamAreas with all six columns would abort the upgrade,
			// hence the extra oldVersion test.
			if (current == 11 && oldVersion == 10) upgradeDB10to11(db);
			if (current == 12) upgradeDB11to12(db);
		}
	}

	/**
	 * onUpgrade has already run onCreate, which creates weather. In that path IF NOT EXISTS turns
	 * this statement into a no-op. The definition must stay identical to the one in onCreate so
	 * both routes yield the same table.
	 */
	private void upgradeDB11to12(SQLiteDatabase db) {
		// SQLite accepts VARCHAR lengths and UNSIGNED as type names but enforces neither. The
		// CHECK clauses are enforced: rain and snow take one of five words, clouds one of six
		// codes, and gafor_code one of five letters. Any other value, apart from NULL, fails the
		// insert with a constraint error.
		db.execSQL("CREATE TABLE IF NOT EXISTS weather(" 
				+ "id VARCHAR(255) PRIMARY KEY,"
				+ "latitude REAL NULL,"
				+ "longitude REAL NULL,"
				+ "country VARCHAR(2) NOT NULL,"
				+ "report_time INTEGER NOT NULL,"
				+ "wind_direction INTEGER UNSIGNED,"
				+ "wind_speed INTEGER UNSIGNED,"
				+ "visibility INTEGER UNSIGNED,"
				+ "ceiling INTEGER UNSIGNED,"
				+ "rain VARCHAR(15) CHECK( rain IN ('NO','FEW','MIDDLE', 'HEAVY', 'THUNDERSTORM') ),"
				+ "snow VARCHAR(15) CHECK( snow IN ('NO','FEW','MIDDLE', 'HEAVY', 'THUNDERSTORM') ),"
				+ "fog INTEGER NOT NULL,"
				+ "clouds VARCHAR(15) CHECK( clouds IN ('CLR', 'FEW', 'SCT', 'BKN', 'OVC', 'VV') ),"
				+ "qnh INTEGER UNSIGNED NULL,"
				+ "temperature INTEGER NULL,"
				+ "dew_point INTEGER NULL,"
				+ "gafor_code VARCHAR(1) CHECK( gafor_code IN ('X', 'M', 'D', 'O', 'C') ),"
				+ "report TEXT NOT NULL);");
	}
	
	private void upgradeDB10to11(SQLiteDatabase db) {
		// SQLiteOpenHelper already wraps onUpgrade in a transaction, so this one is nested. The
		// six columns become permanent only when the outer transaction commits together with the
		// new version number.
		db.beginTransaction();
		// These add the same four bound_ columns that airspaces and circuits carry, plus centerlat
		// and centerlon. Existing rows get NULL in all six until they are rewritten.
		db.execSQL("ALTER TABLE notamAreas ADD COLUMN centerlat REAL;");
		db.execSQL("ALTER TABLE notamAreas ADD COLUMN centerlon REAL;");
		db.execSQL("ALTER TABLE notamAreas ADD COLUMN bound_north REAL;");
		db.execSQL("ALTER TABLE notamAreas ADD COLUMN bound_west REAL;");
		db.execSQL("ALTER TABLE notamAreas ADD COLUMN bound_south REAL;");
		db.execSQL("ALTER TABLE notamAreas ADD COLUMN bound_east REAL;");
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Defines notamAreas as it stood at version 10, without the six columns that upgradeDB10to11
	 * adds. When onCreate has already made the full table, IF NOT EXISTS leaves that table as it
	 * is.
	 */
	private void upgradeDB9to10(SQLiteDatabase db) {
		// NOTAM POLYGONS
		db.execSQL("CREATE TABLE IF NOT EXISTS notamAreas("
				+ "id INTEGER PRIMARY KEY," 
				+ "startvalidity TEXT,"
				+ "endvalidity TEXT,"
				+ "lats TEXT,"
				+ "lons TEXT,"
				+ "modified TEXT,"
				+ "fir TEXT,"
				+ "code23 TEXT,"
				+ "code45 TEXT,"
				+ "traffic TEXT,"
				+ "purpose TEXT,"
				+ "scope TEXT,"
				+ "lower TEXT,"
				+ "upper TEXT,"
				+ "itema TEXT,"
				+ "iteme TEXT,"
				+ "nof TEXT,"
				+ "series TEXT,"
				+ "number TEXT,"
				+ "year TEXT,"
				+ "type TEXT,"
				+ "referredseries TEXT,"
				+ "referrednumber TEXT,"
				+ "referredyear TEXT"
				+ ");");
	}
	
	/**
	 * Table and index match onCreate, so a database upgraded from version 8 or lower has the same
	 * notams layout as a fresh one.
	 */
	private void upgradeDB8to9(SQLiteDatabase db) {
		// NOTAMS
		db.execSQL("CREATE TABLE IF NOT EXISTS notams("
				+ "id INTEGER PRIMARY KEY," 
				+ "airport TEXT,"
				+ "timestamp INTEGER,"
				+ "startvalidity TEXT,"
				+ "endvalidity TEXT,"
				+ "lat TEXT,"
				+ "lon TEXT,"
				+ "modified TEXT,"
				+ "fir TEXT,"
				+ "code23 TEXT,"
				+ "code45 TEXT,"
				+ "traffic TEXT,"
				+ "purpose TEXT,"
				+ "scope TEXT,"
				+ "lower TEXT,"
				+ "upper TEXT,"
				+ "itema TEXT,"
				+ "iteme TEXT,"
				+ "nof TEXT,"
				+ "series TEXT,"
				+ "number TEXT,"
				+ "year TEXT,"
				+ "type TEXT,"
				+ "referredseries TEXT,"
				+ "referrednumber TEXT,"
				+ "referredyear TEXT"
				+ ");");
		
		// NOTAM INDEX
		db.execSQL("CREATE INDEX IF NOT EXISTS notams_airport_idx ON notams (airport);");
	}
	
	private void upgradeDB7to8(SQLiteDatabase db) {
		// Nested inside the upgrade transaction like upgradeDB10to11. Airspace rows stored before
		// this step keep NULL bounds until they are written again.
		db.beginTransaction();
			db.execSQL("ALTER TABLE airspaces ADD COLUMN bound_north REAL;");
			db.execSQL("ALTER TABLE airspaces ADD COLUMN bound_west REAL;");
			db.execSQL("ALTER TABLE airspaces ADD COLUMN bound_south REAL;");
			db.execSQL("ALTER TABLE airspaces ADD COLUMN bound_east REAL;");
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * ifr_reporting_points gets the same layout as reporting_points in onCreate, including UNIQUE
	 * on name.
	 */
	private void upgradeDB6to7(SQLiteDatabase db) {
		
		// Add own table for IFR reporting points
		db.execSQL("CREATE TABLE IF NOT EXISTS ifr_reporting_points("
				+ "id INTEGER PRIMARY KEY,"
				+ "country TEXT,"
				+ "name TEXT UNIQUE,"
				+ "lat REAL,"
				+ "lng REAL"
				+ ")");
		
		// The two airport map coordinate indexes belong here because upgradeDB5to6 did not create
		// them.
		db.execSQL("CREATE INDEX IF NOT EXISTS airportmaps_coordinates_idx ON airportmaps (lat, lng);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airportmaps_label_coordinates_idx ON airportmap_labels (lat, lng);");
		db.execSQL("CREATE INDEX IF NOT EXISTS ifr_reporting_points_country_idx ON ifr_reporting_points (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS ifr_reporting_points_coordinates_idx ON ifr_reporting_points (lat, lng);");
	}
	
	/**
	 * Repeats onCreate's index list as it stood at version 6. The statements use IF NOT EXISTS
	 * because onCreate has already created most of them in this same upgrade.
	 */
	private void upgradeDB5to6(SQLiteDatabase db) {
		// Add some indexes
		db.execSQL("CREATE INDEX IF NOT EXISTS airports_country_idx ON airports (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airspaces_country_idx ON airspaces (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS navaids_country_idx ON navaids (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS firs_country_idx ON firs (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS reporting_points_country_idx ON reporting_points (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS elevations_country_idx ON elevations (country);");
		db.execSQL("CREATE INDEX IF NOT EXISTS runways_airport_idx ON runways (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS frequencies_airport_idx ON frequencies (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS compulsory_reporting_points_airport_idx ON compulsory_reporting_points (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS circuits_airport_idx ON circuits (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airportmaps_airport_idx ON airportmaps (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS contacts_airport_idx ON contacts (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS usage_limitations_airport_idx ON usage_limitations (airport);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airportmaplabels_airportmap_idx ON airportmap_labels (airportmap);");
		db.execSQL("CREATE INDEX IF NOT EXISTS airports_coordinates_idx ON airports (latitude, longitude);");
		db.execSQL("CREATE INDEX IF NOT EXISTS navaids_coordinates_idx ON navaids (latitude, longitude);");
		db.execSQL("CREATE INDEX IF NOT EXISTS reporting_points_coordinates_idx ON reporting_points (lat, lng);");
		db.execSQL("CREATE INDEX IF NOT EXISTS waypoints_coordinates_idx ON waypoints (lat, lng);");
		db.execSQL("CREATE INDEX IF NOT EXISTS elevations_coordinates_idx ON elevations (lat, lng);");
	}
	
	/**
	 * Each of the four tables points at airports or airportmaps with ON DELETE CASCADE. That
	 * cascade takes effect only on connections that have foreign-key enforcement switched on.
	 */
	private void upgradeDB4to5(SQLiteDatabase db) {
		
		// AIRPORT MAPS
		db.execSQL("CREATE TABLE IF NOT EXISTS airportmaps("
				+ "id INTEGER PRIMARY KEY,"
				+ "airport INTEGER,"
				+ "type TEXT,"
				+ "name TEXT,"
				+ "remark TEXT,"
				+ "marking TEXT,"
				+ "note TEXT,"
				+ "composition TEXT,"
				+ "lat TEXT,"
				+ "lng TEXT,"
				+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE);");
		
		// MAP LABELS
		db.execSQL("CREATE TABLE IF NOT EXISTS airportmap_labels("
				+ "id INTEGER PRIMARY KEY,"
				+ "airportmap INTEGER,"
				+ "data TEXT,"
				+ "angle REAL,"
				+ "lat REAL,"
				+ "lng REAL,"
				+ "FOREIGN KEY (airportmap) REFERENCES airportmaps (id) ON DELETE CASCADE);");
		
		// AERODROME CONTACTS
		db.execSQL("CREATE TABLE IF NOT EXISTS contacts("
				+ "id INTEGER PRIMARY KEY,"
				+ "airport INTEGER,"
				+ "name TEXT,"
				+ "type TEXT,"
				+ "data TEXT,"
				+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE);");
		
		// AERODROME USAGE LIMITATIONS
		db.execSQL("CREATE TABLE IF NOT EXISTS usage_limitations("
				+ "id INTEGER PRIMARY KEY,"
				+ "airport INTEGER,"
				+ "code TEXT,"
				+ "aircraft_type TEXT,"
				+ "flightclass_rule TEXT,"
				+ "flightclass_mil TEXT,"
				+ "flightclass_origin TEXT,"
				+ "FOREIGN KEY (airport) REFERENCES airports (id) ON DELETE CASCADE);");
		
	}
	
	/**
	 * The key is the coordinate pair itself. A second row for the same lat and lng fails as a
	 * duplicate unless the insert names a conflict rule.
	 */
	private void upgradeDB3to4(SQLiteDatabase db) {
		// ELEVATIONS
		db.execSQL("CREATE TABLE IF NOT EXISTS elevations("
				+ "country TEXT,"
				+ "elevation INTEGER,"
				+ "lat REAL,"
				+ "lng REAL,"
				+ "PRIMARY KEY (lat, lng)"
				+ ");"); 
	}
	
	/**
	 * Same pattern as upgradeDB7to8, applied to circuits. The bound columns stay NULL on existing
	 * rows.
	 */
	private void upgradeDB2to3(SQLiteDatabase db) {
		db.beginTransaction();
			db.execSQL("ALTER TABLE circuits ADD COLUMN bound_north REAL;");
			db.execSQL("ALTER TABLE circuits ADD COLUMN bound_west REAL;");
			db.execSQL("ALTER TABLE circuits ADD COLUMN bound_south REAL;");
			db.execSQL("ALTER TABLE circuits ADD COLUMN bound_east REAL;");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private void upgradeDB1to2(SQLiteDatabase db) {
		// Copy the reporting points of all installed map files into the airspace database
		// First recreate the reporting point table for all points without a reference to a single map
		db.execSQL("DROP TABLE reporting_points");
		// Unlike onCreate, this definition has no UNIQUE on name, so equal names from two maps are
		// both kept. A database that went through this step keeps the non-unique column from then
		// on.
		db.execSQL("CREATE TABLE IF NOT EXISTS reporting_points(" +
				"id INTEGER PRIMARY KEY," +
				"country TEXT," +
				"name TEXT," +
				"lat REAL," +
				"lng REAL" +
				")");

		// Load all installed maps
		Cursor mapCursor;
		// Each entry is a file name. It is opened below under MainActivity.mapDir and also
		// supplies the country value.
		ArrayList<String> maps = Storage.getInstalledMaps();
		AirspacePartDBHelper dbHelper;
		SQLiteDatabase dbMapFile;

		// Now insert all reporting points per map into main DB
		String mapCountry, mapName;
		// One transaction for all maps, so the inserts are not committed one by one. It is nested
		// inside the upgrade transaction and commits with it.
		db.beginTransaction();
		for (int i = 0; i < maps.size(); i++) {
			mapName = maps.get(i);
			// replaceAll takes a regular expression, so the dot matches any character. For
			// example, "de.db" becomes "de", and every other character followed by "db" in the
			// name is removed as well.
			mapCountry = mapName.replaceAll(".db", "");
			Logger.debug(String.format("Translating reporting points for '%s' (%s)", mapName, mapCountry));

			// Each map file is opened as its own database through AirspacePartDBHelper, which is
			// separate from the db being upgraded.
			dbHelper = new AirspacePartDBHelper(MainActivity.appContext, MainActivity.mapDir + "/" + mapName);
			dbMapFile = dbHelper.getReadableDatabase();
			// Only name, lat and lng are read from the map. The country always comes from the file
			// name, not from the map's contents.
			mapCursor = dbMapFile.rawQuery("SELECT name, lat, lng FROM reporting_points", null);

			Logger.debug(String.format("Converting %d reporting points", mapCursor.getCount()));
			int processed = 0;
			// An empty map makes moveToFirst return false. Nothing is inserted, and the log
			// reports 0 converted.
			if (mapCursor.moveToFirst()) {
				do {
					ContentValues point = new ContentValues();
					point.put("country", mapCountry);
					point.put("name", mapCursor.getString(0));
					point.put("lat", mapCursor.getDouble(1));
					point.put("lng", mapCursor.getDouble(2));
					// SQLiteDatabase.insert reports failure by returning -1 rather than throwing.
					// A rejected row is skipped silently and still counted in processed. The "id"
					// argument only matters for empty values, which never occurs here.
					db.insert("reporting_points", "id", point);
					processed++;
				} while(mapCursor.moveToNext());
			}
			Logger.debug(String.format("Converted %d reporting points", processed));
			// The cursor, the map database and its helper are closed before the next map is
			// opened, so only one map file is open at a time.
			mapCursor.close();
			dbMapFile.close();
			dbHelper.close();
		}
		// Marks the copy as done. It is written only when the outer upgrade transaction commits
		// too.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * SQLiteOpenHelper's default onDowngrade throws. Delegating avoids that. With oldVersion above
	 * newVersion the loop in onUpgrade never runs, so only onCreate applies, and existing tables
	 * and columns stay as they are.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	 }
}
