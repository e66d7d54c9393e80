/*
 * Lists recorded flights from the local flight store, tags each with the airports nearest its
 * first and last fix, and lets the user rename, delete, view online or share a flight.
 * displayFlights asks getFlights for the data and hands it to a FlightsListAdapter; editFlight and
 * deleteFlight change the flight database and then call displayFlights again so the list stays
 * current. viewFlight and sendFlight first run one of the file writers, which store the file they
 * create in the shared exportFileName and exportFile fields. The caller then uploads that file or
 * passes it to another app, so a writer must always run before those fields are read. The dt
 * formatter turns a flight's key, its start time in milliseconds, into text for log lines, dialogs
 * and file names.
 */
package de.ralvavo.simplevfr;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.AirspacesDBHelper;
import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.Flight;
import de.ralvavo.simplevfr.util.FlightRecordDBHelper;
import de.ralvavo.simplevfr.util.FlightsListAdapter;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.MultipartUtility;
import de.ralvavo.simplevfr.util.Storage;
import de.ralvavo.simplevfr.util.WebviewDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageFlightsActivity extends AppCompatActivity {

    /**
     * These values match the positions of the IGC and KML entries in the single-choice list built
     * by sendFlight, so the index the user picks can be stored in format and compared with them
     * directly.
     */
    private static final int FORMAT_IGC  = 0;
    private static final int FORMAT_KML  = 1;

    private ListView flightsList;

    /**
     * Has no explicit locale and uses the device time zone unless onCreate switches it to UTC.
     * Because it ends with a zone abbreviation, export file names include the zone as well as the
     * date and time.
     */
    private SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
    /**
     * True means times are shown in UTC; read once from the launching intent and also passed on to
     * the list adapter.
     */
    private boolean utcOrLocal;

    /**
     * Written by whichever export method ran last and read straight after by viewFlight's upload
     * thread or sendFlight's share intent; nothing else resets them.
     */
    private String exportFileName;
    private File exportFile;
    /**
     * Index chosen in the format dialog. It is only read once the Send button is enabled, and that
     * happens only after a choice has been made.
     */
    private int format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_flights);

        // Setup global error handler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // Get time setting (UTC or local)
        utcOrLocal = (Boolean) getIntent().getExtras().get("UTCOrLocal");
        // Only the shared formatter is switched here; methods that build their own
        // SimpleDateFormat set the time zone again themselves.
        if (utcOrLocal) {dt.setTimeZone(TimeZone.getTimeZone("UTC"));}

        // Add back navigation in action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {actionBar.setDisplayHomeAsUpEnabled(true);}

        // Get a reference to the ListView
        flightsList = findViewById(R.id.flightList);

        // Setup a normal back press
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) { // default to enabled
            // A system back press only logs and closes the activity, the same as the action bar's
            // up arrow in onOptionsItemSelected.
            @Override
            public void handleOnBackPressed() {
                Logger.debug("Closing manage flights activity");
                finish();
            }
        };
        // Passing this activity as lifecycle owner ties the callback to it, so it does not need to
        // be removed by hand.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Display flights list
        displayFlights();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For back navigation in action bar
        switch (item.getItemId()) {
            // The up arrow added in onCreate arrives with the platform id android.R.id.home.
            case android.R.id.home:
                // For a normal back press
                Logger.debug("Closing manage flights activity");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds the adapter from a fresh database read each time it is called, which is why editing
     * and deleting refresh the list through it.
     */
    private void displayFlights() {

        // Get a list of flights to be listed
        ArrayList<Flight> flights = getFlights(this);

        // Calculate screen density to convert DP to pixels
        float scale = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // Create the adapter to convert the array to views
        FlightsListAdapter adapter = new FlightsListAdapter(this, flights, utcOrLocal);

        // Attach the adapter to the ListView to populate the list
        flightsList.setAdapter(adapter);

        // Change ListView height depending on the number of flights it contains
        ViewGroup.LayoutParams params = flightsList.getLayoutParams();
        // Each row is counted as 100 dp, plus one divider between each pair of rows. Example: 3
        // flights at scale 2.0 with 1 px dividers gives 600 + 2 = 602 px. getCount is read after
        // setAdapter, so it already equals flights.size().
        params.height = (int) (flights.size() * 100 * scale) + (flightsList.getDividerHeight() * (flightsList.getCount() - 1));
        flightsList.setLayoutParams(params);
    }

    /**
     * Returns one Flight for each flights row that has at least one flightdata fix, newest start
     * first. For each one it runs two coordinate queries and up to two airport-name queries.
     */
    private ArrayList<Flight> getFlights(Context context) {

        // Open DB used for flights storage
        FlightRecordDBHelper mFlightRecordDBHelper = new FlightRecordDBHelper(context);

        // Open DB used for airports and navaids storage
        AirspacesDBHelper mAirspacesDBHelper = new AirspacesDBHelper(context);

        ArrayList<Flight> Flights = new ArrayList<>();
        Flight flight;
        // A single Location object is reused for every lookup; only its latitude and longitude are
        // overwritten before each call.
        Location location = new Location("");

        // Get a database instance for both db's
        SQLiteDatabase flightsDb = mFlightRecordDBHelper.getReadableDatabase();
        // Airport names live in a separate database from the recorded tracks, so both are opened
        // and then closed at the end.
        SQLiteDatabase airspacesDb = mAirspacesDBHelper.getReadableDatabase();

        // Get flight data from the database
        String query1 = "SELECT flights.start, flights.description,                   "
                + "             MIN(flightdata.timestamp),                       "
                + "             MAX(flightdata.timestamp)                        "
                + "        FROM flights JOIN flightdata ON flights.start = flightdata.flight "
                + "        GROUP BY flights.start                                "
                + "        ORDER BY flights.start DESC                           ";
        Cursor cursor = flightsDb.rawQuery(query1, null);

        // Loop through result set and store it as array of flight objects
        if (cursor.moveToFirst()) {
            do {
                flight = new Flight();
                // flights.start serves as the flight's key. Edit, delete and export later match
                // rows on this value, not on the start and end times read into the next fields.
                flight.name = cursor.getLong(0);
                flight.description = cursor.getString(1);
                flight.start = cursor.getLong(2);
                flight.end = cursor.getLong(3);

                // Query for start airfield near coordinates
                String query2 = "SELECT latitude, longitude  "
                        + "        FROM flightdata           "
                        + "        WHERE flight = ?          "
                        + "        GROUP BY flight           "
                        + "        HAVING timestamp = MIN(timestamp) ";
                Cursor flightLocations = flightsDb.rawQuery(query2, new String[]{cursor.getString(0)});
                // The result is not checked. The outer query only returns flights that have fixes,
                // so the cursor is expected to hold a row.
                flightLocations.moveToFirst();
                location.setLatitude(flightLocations.getDouble(0));
                location.setLongitude(flightLocations.getDouble(1));
                // Looks for an airport within 5000 of the fix, with the unit set by the helper.
                // The checks below treat -1 as meaning none was found.
                flight.startAirfield = Airports.getAirportNearCoordinates(context, location, 5000);
                flightLocations.close();

                // Query for end airfield near coordinates
                query2 = "SELECT latitude, longitude  "
                        + "        FROM flightdata           "
                        + "        WHERE flight = ?          "
                        + "        GROUP BY flight           "
                        + "        HAVING timestamp = MAX(timestamp) ";
                flightLocations = flightsDb.rawQuery(query2, new String[]{cursor.getString(0)});
                flightLocations.moveToFirst();
                location.setLatitude(flightLocations.getDouble(0));
                location.setLongitude(flightLocations.getDouble(1));
                flight.endAirfield = Airports.getAirportNearCoordinates(context, location, 5000);
                flightLocations.close();

                // Get airports full names for display
                if (flight.startAirfield != -1) {
                    query2 = "SELECT ICAO, name FROM airports WHERE id = ?";
                    flightLocations = airspacesDb.rawQuery(query2, new String[]{String.valueOf(flight.startAirfield)});
                    flightLocations.moveToFirst();
                    flight.startAirfieldICAO = flightLocations.getString(0);
                    flight.startAirfieldName = flightLocations.getString(1);
                    flightLocations.close();
                }
                if (flight.endAirfield != -1) {
                    query2 = "SELECT ICAO, name FROM airports WHERE id = ?";
                    flightLocations = airspacesDb.rawQuery(query2, new String[]{String.valueOf(flight.endAirfield)});
                    flightLocations.moveToFirst();
                    flight.endAirfieldICAO = flightLocations.getString(0);
                    flight.endAirfieldName = flightLocations.getString(1);
                    flightLocations.close();
                }
                Flights.add(flight);
            } while (cursor.moveToNext());
        }

        // Close DB's for memory leaks
        cursor.close();
        flightsDb.close();
        airspacesDb.close();

        return Flights;
    }

    /**
     * Shows a dialog with the current description already filled in. OK writes the new text to the
     * flights row whose start equals flight.name and then reloads the list. Cancel and dismiss
     * change nothing.
     */
    public void editFlight(final Flight flight) {

        Logger.debug(String.format("Edit '%s'", dt.format(flight.name)));

        // Build the title, message, description and buttons for edit flight dialog
        final EditText description = new EditText(this);
        description.setText(flight.description);
        description.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Open DB used for flights storage
                FlightRecordDBHelper mFlightRecordDBHelper = new FlightRecordDBHelper(getApplicationContext());
                SQLiteDatabase db = mFlightRecordDBHelper.getReadableDatabase();

                // Update description on the database
                ContentValues updData = new ContentValues();
                // Saves the text exactly as typed, so an empty field stores an empty description
                // rather than a null one.
                updData.put("description", String.valueOf(description.getText()));
                // Matches on the flight key in the start column; no rows in flightdata are
                // touched.
                db.update("flights", updData, "start = ?", new String[]{Long.toString(flight.name)});

                // Close DB's for memory leaks
                db.close();
                mFlightRecordDBHelper.close();

                // Update flight list
                displayFlights();
            }
        });
        builder.setCancelable(true);
        builder.setView(description);
        builder.setTitle(R.string.editFlightTitle);
        builder.setMessage(getString(R.string.editFlightLabel));

        // Display the dialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Writes the flight as a JSON temp file and uploads it to the viewer service. It waits for the
     * reply, then opens a web dialog showing either the returned page link or the error text.
     */
    @SuppressLint("SimpleDateFormat")
    public void viewFlight(final Flight flight) {

        // Open DB used for flight data storage
        FlightRecordDBHelper mFlightRecordDBHelper = new FlightRecordDBHelper(getApplicationContext());

        // Build viewer URL
        String viewerURL;
        // One-element arrays let the anonymous upload thread pass its results back, since captured
        // locals must be final.
        final String[] responseURL = new String[1];
        final String[] responseContent = new String[1];
        // The device UUID from MainActivity is placed into the viewer URL template. On an emulator
        // a separate template is used instead.
        viewerURL = String.format(getString(R.string.igcViewerURL), MainActivity.deviceUUID);
        if (Storage.isEmulator()) {
            viewerURL = String.format(getString(R.string.igcViewerURLEmulator), MainActivity.deviceUUID);
        }

        // Temp value for thread
        final String finalViewerURL = viewerURL;

        Logger.debug(String.format("Display '%s' on IGC viewer", dt.format(flight.name)));

        // Get a database instance and run query
        SQLiteDatabase db = mFlightRecordDBHelper.getReadableDatabase();
        String query = "SELECT * FROM flightdata WHERE flight = ? ORDER BY timestamp ASC";
        Cursor cursor = db.rawQuery(query, new String[]{Long.toString(flight.name)});

        // Move the cursor to the initial record
        if (cursor != null) {
            // The JSON writer reads the current row before moving on, so the cursor has to sit on
            // the first fix before the call.
            cursor.moveToFirst();
        }

        // Create a temp file
        sendFlightLogForViewer(flight.start, flight.description, cursor);

        // Close DB's for memory leaks
        db.close();
        mFlightRecordDBHelper.close();

        // Build flight name (could be description, could be date)
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.dateTimeFormat));
        if (utcOrLocal) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        String flightName = sdf.format(flight.name);
        if (flight.description != null && flight.description.length() != 0) {
            flightName = flight.description;
        }

        // Create a separate thread for HTTP request
        responseURL[0] = null;
        responseContent[0] = null;
        try {
            // Android does not allow network access on the main thread, so the upload runs on its
            // own thread. The join below then blocks until it finishes.
            Thread uploadTask = new Thread(new Runnable() {
                public void run() {
                    // Setup HTTP connection
                    try {
                        MultipartUtility multipart = new MultipartUtility(finalViewerURL, "UTF-8");
                        multipart.addFilePart("flight", exportFile, "application/json");
                        multipart.addFormField("upload", "TRUE");

                        MultipartUtility.Response response;
                        response = multipart.finish();

                        // On HTTP 200 the first answer line is taken as the viewer link. Any other
                        // status keeps the whole answer so it can be shown in the dialog.
                        if (response.responseCode == 200) {
                            responseURL[0] = response.answer.get(0); // first line of the answer is the URL
                        } else {
                            responseContent[0] = response.answer.toString(); // flush all content of the answer for debugging
                        }

                        // Delete temporary file
                        exportFile.delete();

                    } catch (Exception e) {
                        Logger.notice(e);
                        // Literal backslash-n sequences in the translated message become HTML line
                        // breaks, because this text is shown in a web view.
                        responseContent[0] = String.format(getString(R.string.unableToDisplayFlight), e.getMessage()).replace("\\n", "<br/>");
                    }
                }
            });
            // Start thread
            uploadTask.start();
            // Wait synchronous...
            uploadTask.join();

            // Open a dialog for displaying the e-logbook
            if (responseURL[0] != null) {
                Logger.debug("Displaying flight on viewer");
                // A malformed link causes the URL constructor to throw. The outer catch then only
                // logs it, and no dialog appears.
                WebviewDialog viewerDialog = new WebviewDialog(this, String.format(getString(R.string.elogbookTitle), flightName), new URL(responseURL[0]), false);
                viewerDialog.showDialog();
            } else {
                Logger.warn("Unable to get link from viewer");
                // The fallback dialog renders responseContent as content instead of loading a URL.
                WebviewDialog viewerDialog = new WebviewDialog(this, String.format(getString(R.string.elogbookTitle), flightName), responseContent[0]);
                viewerDialog.showDialog();
            }
        } catch (Exception e) {
            Logger.notice(e);
        }
    }

    /**
     * Lets the user pick IGC or KML, writes the flight in that format to the cache, and shares it
     * through the system chooser. Send stays disabled until a format has been chosen.
     */
    public void sendFlight(final Flight flight) {

        // Create directory
        File flightsDir = new File(getCacheDir() + File.separator + "flights");
        flightsDir.mkdirs();

        final String[] items = new String[2];
        items[0] = getString(R.string.formatIGC);
        items[1] = getString(R.string.formatKML);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sendFlightSelectFormat));
        // -1 means no item is checked at first, which is why the Send button starts out disabled.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                format = item;
                // Enable clickable button
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        builder.setPositiveButton(getString(R.string.sendFlightSend), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Open DB used for flight data storage
                FlightRecordDBHelper mFlightRecordDBHelper = new FlightRecordDBHelper(getApplicationContext());
                SQLiteDatabase db = mFlightRecordDBHelper.getReadableDatabase();
                // Run query on DB
                String query = "SELECT * FROM flightdata WHERE flight = ? ORDER BY timestamp ASC";
                Cursor cursor = db.rawQuery(query, new String[]{Long.toString(flight.name)});
                // Move the cursor to the initial record
                if (cursor != null) {
                    cursor.moveToFirst();
                }

                // format is always 0 or 1 at this point, so it can index items directly.
                Logger.debug("Export flight as " + items[format]);
                // Create a file based on selected format
                switch (format) {
                    case FORMAT_IGC:
                        sendFlightLogAsIGC(flight.start, cursor);
                        break;
                    case FORMAT_KML:
                        sendFlightLogAsKML(flight.start, cursor);
                        break;
                }

                // Close DB's for memory leaks
                db.close();
                mFlightRecordDBHelper.close();

                // Send file to other apps
                Logger.debug(String.format("Sending flight '%s' (%s)", dt.format(flight.name), exportFile.getAbsolutePath()));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_SUBJECT, exportFileName);
                // The authority string has to match the FileProvider declared in the app manifest.
                // The read-permission flag lets the receiving app open the content URI.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "de.ralvavo.simplevfr.fileprovider", exportFile));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.sendFlightSend)));
            }
        });
        builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Display alert dialog and disable clickable button
        AlertDialog alert = builder.create();
        alert.show();
        // AlertDialog creates its buttons only when it is shown, so the Send button can be
        // disabled only after show().
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

    }

    /**
     * Turns a decimal coordinate into IGC-style degrees, whole minutes and thousandths of a
     * minute, dropping the sign; callers add the N/S or E/W letter. Values are truncated, not
     * rounded. Example: 48.1234567 gives 48 degrees and 7.407402 minutes, so "4807407". With
     * triple, -11.5 gives "0113000".
     */
    private String DEC2DMD(double decimal, boolean triple) {

        // Convert decimal values in degrees minutes decimals value
        decimal = Math.abs(decimal);
        long DEG = (long) decimal;
        double DMD = (decimal - DEG) * 60;
        int MIN = (int) DMD;
        int MINd = (int) ((DMD - MIN) * 1000);
        String ret;

        if (triple) {
            // Longitude needs three degree digits (up to 180); latitude needs only two.
            ret = String.format("%03d%02d%03d", DEG, MIN, MINd);
        } else {
            ret = String.format("%02d%02d%03d", DEG, MIN, MINd);
        }

        return ret;
    }

    /**
     * Builds one JSON object holding metadata, the flight key, a name and the description, plus a
     * data array with one entry for each fix from the cursor. It writes the object to exportFile.
     * Any failure, including an empty cursor, is caught and logged.
     */
    private void sendFlightLogForViewer(long name, String description, Cursor cursor) {

        // Get preference (UTC/Local, ft/m, kt/km/h, etc.)
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Date format in UTC for the flight name
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.dateTimeFormat));
        // The JSON name is always in UTC and tagged " UTC", whatever utcOrLocal says, whereas the
        // file name below uses dt.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Build temporary file
        exportFileName = dt.format(name).trim().replace(' ', '_') + ".json";
        exportFile = new File(getCacheDir(), "flights/" + exportFileName);
        Logger.debug("Creating temporary file '" + exportFileName + "'");

        try {

            // Generate metadata for JSON file
            JSONObject meta = new JSONObject();
            // The metadata copies the user's display settings so the viewer can match them. Each
            // default applies only when the setting has never been saved.
            meta.put("lang", Locale.getDefault().getLanguage().toUpperCase());
            meta.put("timeSetting", mPreferences.getBoolean("settingsTime", true) ? "UTC" : "local");
            meta.put("altitudeUnit", mPreferences.getBoolean("settingsUnitsElevation", true) ? "FT" : "M");
            meta.put("speedUnit", mPreferences.getBoolean("settingsUnitsSpeed", true) ? "KT" : "KMH");
            meta.put("showHeli", mPreferences.getBoolean("settingsAirportsHeli", false));
            meta.put("showWater", mPreferences.getBoolean("settingsAirportsWater", true));
            meta.put("showClosed", mPreferences.getBoolean("settingsAirportsClosed", true));
            meta.put("showAirspacesUpToFL100", mPreferences.getBoolean("settingsAirspacesOverFL100", false));
            meta.put("showAirspacesA", mPreferences.getBoolean("settingsAirspacesA", true));
            meta.put("showAirspacesB", mPreferences.getBoolean("settingsAirspacesB", true));
            meta.put("showAirspacesC", mPreferences.getBoolean("settingsAirspacesC", true));
            meta.put("showAirspacesD", mPreferences.getBoolean("settingsAirspacesD", true));
            meta.put("showAirspacesCTR", mPreferences.getBoolean("settingsAirspacesCTR", true));
            meta.put("showAirspacesRMZ", mPreferences.getBoolean("settingsAirspacesRMZ", true));
            meta.put("showAirspacesDanger", mPreferences.getBoolean("settingsAirspacesDanger", true));
            meta.put("showAirspacesRestricted", mPreferences.getBoolean("settingsAirspacesRestricted", true));
            meta.put("showAirspacesNRA", mPreferences.getBoolean("settingsAirspacesNRA", true));
            meta.put("showIFRReportingPoints", mPreferences.getBoolean("settingsAirspacesIFRRP", false));

            // Generate file JSON object
            JSONObject file = new JSONObject();
            file.put("flight", name);
            file.put("name", String.format("%s UTC", sdf.format(name)));
            file.put("remark", description);
            file.put("meta", meta);

            // Get flight data (timestamp, location, GPS altitude, etc.) from the cursor
            JSONArray coordinates = new JSONArray();
            // Write data to the file
            FileWriter Writer = new FileWriter(exportFile, false);
            BufferedWriter Buffer = new BufferedWriter(Writer);

            // Loop through result set and store it as array of coordinates objects
            do {
                JSONObject point = new JSONObject();
                // Columns are found by name, so the SELECT * query has to return columns with
                // exactly these names.
                point.put("timestamp",   cursor.getLong(cursor.getColumnIndex("timestamp")));
                point.put("latitude",    cursor.getDouble(cursor.getColumnIndex("latitude")));
                point.put("longitude",   cursor.getDouble(cursor.getColumnIndex("longitude")));
                point.put("altitude",    cursor.getLong(cursor.getColumnIndex("altitude")));
                point.put("groundspeed", cursor.getInt(cursor.getColumnIndex("groundspeed")));
                point.put("bearing",     cursor.getInt(cursor.getColumnIndex("bearing")));
                coordinates.put(point);
            } while (cursor.moveToNext());
            cursor.close();

            // Build full object
            file.put("data", coordinates);

            // Write file
            Buffer.append(file.toString());
            Buffer.close();
            Writer.close();

        } catch (Exception e) {
            Logger.notice(e);
        }
    }

    /**
     * Writes an IGC track: an A record, a block of H header records, then one B record per fix.
     * All dates and times are in UTC, regardless of the display setting.
     */
    private void sendFlightLogAsIGC(long name, Cursor cursor) {

        // Build temporary file
        exportFileName = dt.format(name).trim().replace(' ', '_') + ".igc";
        exportFile = new File(getCacheDir(), "flights/" + exportFileName);
        Logger.debug("Creating temporary file '" + exportFileName + "'");
        // IGC dates and times are UTC
        SimpleDateFormat utc = new SimpleDateFormat("ddMMyyHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // Write data to the file
            FileWriter Writer = new FileWriter(exportFile, false);
            BufferedWriter Buffer = new BufferedWriter(Writer);

            // Write file header
            Buffer.append("AXXX SimpleVFR Ver. 1.1-20240906\r\n");
            // The date comes from the first fix, so the cursor must be on its first row when the
            // method is entered.
            Buffer.append("HFDTE" + utc.format(cursor.getLong(cursor.getColumnIndex("timestamp"))).substring(0, 6) + "\r\n");
            Buffer.append("HFFXA035" + "\r\n");
            Buffer.append("HFPLTPILOTINCHARGE: not recorded" + "\r\n");
            Buffer.append("HFCM2CREW2: not recorded" + "\r\n");
            Buffer.append("HFGTYGLIDERTYPE: not recorded" + "\r\n");
            Buffer.append("HFGIDGLIDERID: not recorded" + "\r\n");
            Buffer.append("HFDTM100GPSDATUM: WGS-1984" + "\r\n");
            Buffer.append("HFRFWFIRMWAREVERSION: 1.1-20240906" + "\r\n");
            Buffer.append("HFRHWHARDWAREVERSION: 1.1-20240906" + "\r\n");
            Buffer.append("HFFTYFRTYPE: SimpleVFR - Alex Sample 2020-averyfarawaydate" + "\r\n");
            Buffer.append("HFGPSGPS: Unknown" + "\r\n");
            Buffer.append("HFPRSPRESSALTSENSOR: Unknown" + "\r\n");
            Buffer.append("HFCIDCOMPETITIONID: not recorded" + "\r\n");
            Buffer.append("HFCCLCOMPETITIONCLASS: not recorded" + "\r\n");

            // Loop through result set and write a B record for each fix
            do {
                // B record layout: time HHMMSS, latitude DDMMmmm with N/S, longitude DDDMMmmm with
                // E/W, the validity letter A, then two five-digit altitudes. Both altitudes take
                // the same stored value. Example: 14:05:09 at 48.1234567 N, 11.5 E, 500 gives
                // "B1405094807407N01130000EA0050000500".
                Buffer.append(String.format("B%s%s%c%s%cA%05d%05d\r\n",
                        utc.format(cursor.getLong(cursor.getColumnIndex("timestamp"))).substring(6),
                        DEC2DMD(cursor.getDouble(cursor.getColumnIndex("latitude")), false),
                        cursor.getDouble(cursor.getColumnIndex("latitude")) >= 0 ? 'N' : 'S',
                        DEC2DMD(cursor.getDouble(cursor.getColumnIndex("longitude")), true),
                        cursor.getDouble(cursor.getColumnIndex("longitude")) >= 0 ? 'E' : 'W',
                        cursor.getLong(cursor.getColumnIndex("altitude")),
                        cursor.getLong(cursor.getColumnIndex("altitude"))
                ));
            } while (cursor.moveToNext());
            // The cursor is closed here, not by the caller, once every fix has been written.
            cursor.close();

            // Write file
            Buffer.close();
            Writer.close();

        } catch (IOException e) {
            Logger.notice(e);
        }
    }

    /**
     * Writes a KML document: a line style, a placemark for the first fix, a LineString through
     * every fix, and a placemark for the last fix. The cursor is read once, from first row to
     * last.
     */
    private void sendFlightLogAsKML(long name, Cursor cursor) {

        // Build temporary file
        exportFileName = dt.format(name).trim().replace(' ', '_') + ".kml";
        exportFile = new File(getCacheDir(), "flights/" + exportFileName);
        Logger.debug("Creating temporary file '" + exportFileName + "'");

        try {
            // Write data to the file
            FileWriter Writer = new FileWriter(exportFile, false);
            BufferedWriter Buffer = new BufferedWriter(Writer);

            // Write file header
            Buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            Buffer.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
            Buffer.append("  <Document>\n");
            Buffer.append("    <Style id=\"line\">\n");
            Buffer.append("    <LineStyle>\n");
            Buffer.append("    <color>ffffffff</color>\n");
            Buffer.append("    <width>1</width>\n");
            Buffer.append("    </LineStyle>\n");
            Buffer.append("    </Style>\n");
            // The document name is the raw millisecond key, not a formatted date.
            Buffer.append("    <name>" + name + "</name>\n");

            // Get date from first result set for KML file
            Date startTime = new Date(cursor.getLong(cursor.getColumnIndex("timestamp")));

            Buffer.append("    <description><![CDATA[Date:" + DateFormat.format("dd/MM/yy", startTime.getTime()) + "<BR>PILOTINCHARGE: not recorded<BR>GLIDERTYPE: not recorded<BR>GLIDERID: not recorded<BR>COMPETITIONID: not recorded<BR>COMPETITIONCLASS: not recorded]]></description>\n");

            // First placemark
            Buffer.append("    <Placemark>\n");
            Buffer.append("      <name>First record</name>\n");
            // kk gives hours from 1 to 24, so the text looks like 14h05m09s.
            Buffer.append("      <description>" + DateFormat.format("kk'h'mm'm'ss's'", startTime.getTime()) + "</description>\n");
            Buffer.append("      <Point>\n");
            Buffer.append("        <tessellate>1</tessellate>\n");
            // KML needs longitude, latitude and altitude in that order with dot decimals;
            // Locale.US makes sure of the dot.
            Buffer.append(String.format(Locale.US, "        <coordinates>%.5f,%.5f,%d</coordinates>\n",
                    cursor.getDouble(cursor.getColumnIndex("longitude")),
                    cursor.getDouble(cursor.getColumnIndex("latitude")),
                    cursor.getLong(cursor.getColumnIndex("altitude"))
            ));
            Buffer.append("      </Point>\n");
            Buffer.append("    </Placemark>\n");

            // Path
            Buffer.append("    <Placemark>\n");
            Buffer.append("      <styleUrl>#line</styleUrl>\n");
            Buffer.append("      <LineString>\n");
            Buffer.append("        <tessellate>1</tessellate>\n");
            Buffer.append("        <altitudeMode>absolute</altitudeMode>\n");
            Buffer.append("        <coordinates>\n");
            // Loop through result set and write the coordinates of the path
            while (!cursor.isLast()) {
                Buffer.append(String.format(Locale.US, "          %.5f,%.5f,%d\n",
                        cursor.getDouble(cursor.getColumnIndex("longitude")),
                        cursor.getDouble(cursor.getColumnIndex("latitude")),
                        cursor.getLong(cursor.getColumnIndex("altitude"))
                ));
                cursor.moveToNext();
            }

            // Last row
            Buffer.append(String.format(Locale.US, "          %.5f,%.5f,%d\n",
                    cursor.getDouble(cursor.getColumnIndex("longitude")),
                    cursor.getDouble(cursor.getColumnIndex("latitude")),
                    cursor.getLong(cursor.getColumnIndex("altitude"))
            ));
            Buffer.append("        </coordinates>\n");
            Buffer.append("      </LineString>\n");
            Buffer.append("    </Placemark>\n");

            // Last placemark
            Buffer.append("    <Placemark>\n");
            Buffer.append("      <name>Last record</name>\n");
            // The cursor is still on the last row, so this is the time of the last fix.
            Buffer.append("      <description>" + DateFormat.format("kk'h'mm'm'ss's'", new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))).getTime()) + "</description>\n");
            Buffer.append("      <Point>\n");
            Buffer.append("        <tessellate>1</tessellate>\n");
            Buffer.append("        <altitudeMode>absolute</altitudeMode>\n");
            Buffer.append(String.format(Locale.US, "        <coordinates>%.5f,%.5f,%d</coordinates>\n",
                    cursor.getDouble(cursor.getColumnIndex("longitude")),
                    cursor.getDouble(cursor.getColumnIndex("latitude")),
                    cursor.getLong(cursor.getColumnIndex("altitude"))
            ));
            Buffer.append("      </Point>\n");
            Buffer.append("    </Placemark>\n");

            // Close file
            Buffer.append("  </Document>\n");
            Buffer.append("</kml>\n");

            // Write file
            cursor.close();
            Buffer.close();
            Writer.close();

        } catch (IOException e) {
            Logger.notice(e);
        }
    }

    /**
     * Asks for confirmation and then removes the flight row and all of its fixes, matched on the
     * key. It compacts the database and reloads the list. Cancel does nothing.
     */
    public void deleteFlight(final Flight flight) {

        Logger.debug(String.format("Delete '%s'", dt.format(flight.name)));

        // Build the title and message for delete flight dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Open DB used for flights storage
                FlightRecordDBHelper mFlightRecordDBHelper = new FlightRecordDBHelper(getApplicationContext());
                SQLiteDatabase db = mFlightRecordDBHelper.getReadableDatabase();

                // Delete flight from the database
                db.delete("flights", "start = ?", new String[]{Long.toString(flight.name)});

                // Delete flight data from the database
                db.delete("flightdata", "flight = ?", new String[]{Long.toString(flight.name)});

                // Compact the database
                mFlightRecordDBHelper.vacuum(db);

                // Close DB's for memory leaks
                db.close();
                mFlightRecordDBHelper.close();

                // Update flight list
                displayFlights();
            }
        });
        builder.setCancelable(true);
        builder.setTitle(R.string.deleteFlightTitle);
        // The confirmation text includes the flight's start time as formatted by dt, so it follows
        // the UTC or local setting.
        builder.setMessage(String.format(getString(R.string.deleteFlightMessage), dt.format(flight.name)));

        // Display the dialog
        AlertDialog alert = builder.create();
        alert.show();

    }

}
