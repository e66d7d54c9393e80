package de.ralvavo.simplevfr;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.Waypoint;
import de.ralvavo.simplevfr.util.WaypointListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Activity for managing the waypoints within the application.
 */

public class ManageWaypointsActivity extends AppCompatActivity {

    // activity attributes

    private Location currentLocation;
    private EditText wpName;
    private EditText wpLatitude;
    private EditText wpLongitude;
    private ListView waypointList;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_waypoints);

        // This will catch and print all uncaught exceptions (should actually not occur)
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // init default home button on new title bar
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // init attributes
        currentLocation = (Location) this.getIntent().getExtras().get("currentLocation");
        wpName = findViewById(R.id.wpName);
        wpLatitude = findViewById(R.id.wpLatitude);
        wpLongitude = findViewById(R.id.wpLongitude);
        waypointList = findViewById(R.id.waypointList);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Logger.debug("Closing manage waypoints activity");
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // display all existing waypoints
        displayWaypoints();
    }

    /*
     * Check which button in the action bar has been pressed.
     */

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves like the back callback and simply closes the activity.
        if (item.getItemId() == android.R.id.home) {
            Logger.debug("Closing manage waypoints activity");
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Display all existing waypoints in a list.
     */

    private void displayWaypoints() {
        // get all waypoint info from the database
        ArrayList<Waypoint> waypoints = Airspaces.getWaypoints(this);

        // list adapter
        WaypointListAdapter listAdapter;

        // screen density scale factor
        final float scale = getResources().getDisplayMetrics().densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT;

        // size of the info list
        int listHeight;

        // create a list adapter with the waypoint info
        listAdapter = new WaypointListAdapter(this, waypoints);

        // use it to show all waypoints in the list
        waypointList.setAdapter(listAdapter);

        // need to set the waypoint list to the complete size (100 dp per entry)
        listHeight = (int) ((waypoints.size()*100*scale)+(waypointList.getDividerHeight()*(waypointList.getCount()-1)));
        // Sets the list height to fit every row, 100 dp each plus the dividers. Example: at 320
        // dpi scale is 2, so 3 entries with 2 px dividers give 3*100*2 + 2*2 = 604 px.
        ViewGroup.LayoutParams params = waypointList.getLayoutParams();
        params.height = listHeight;
        waypointList.setLayoutParams(params);
    }

    /*
     * Use the current position as waypoint coordinates.
     */

    @SuppressWarnings({"unused"})
    public void useCurrentPosition(View v) {
        // string to write current position to
        String latText;
        String longText;

        // Location.convert is given a non-negative value, and the hemisphere letter carries the
        // sign so addWaypoint can parse the text back. A latitude of exactly 0 is written as "S"
        // and a longitude of 0 as "W". currentLocation comes from the "currentLocation" intent
        // extra and must be set.
        if (currentLocation.getLatitude() > 0) {
            latText = "N "+ RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
        } else {
            latText = "S "+ RoutePoint.convertLocation(Location.convert((currentLocation.getLatitude()*-1), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
        }

        if (currentLocation.getLongitude() > 0) {
            longText = "E "+ RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
        } else {
            longText = "W "+ RoutePoint.convertLocation(Location.convert((currentLocation.getLongitude()*-1), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
        }

        // adjust text views
        wpLatitude.setText(latText);
        wpLongitude.setText(longText);
    }

    /*
     * Cancel a waypoint being added manually.
     */

    @SuppressWarnings({"unused"})
    public void cancelInput(View v) {
        // reset all data to blank
        wpName.setText("");
        wpLatitude.setText("");
        wpLongitude.setText("");
    }

    /*
     * Import a list of waypoints. Existing waypoints with the same name are replaced.
     */

    @SuppressWarnings({"unused"})
    public void importWaypoint(View v) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.importWaypoint));
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra("android.content.extra.FANCY", true);
        intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setType("text/xml");
        startActivityForResult(intent, 1);
    }

    /*
     * Check the result of the import to maybe import the file with waypoints.
     */

    @SuppressWarnings("NullableProblems")
    @Override public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);

        // 1 is an arbitrary chosen id
        if ((code == 1) && (result == RESULT_OK)) {
            if (data != null) {
                try {
                    Uri uri = data.getData();
                    InputStream is = this.getContentResolver().openInputStream(uri);
                    Logger.debug(String.format("Importing waypoints from '%s'", uri.getPath()));

                    // prepare to read the file
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    dbFactory.setExpandEntityReferences(false);
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(is);
                    // Matches "waypoint" elements at any depth, whatever the root. These are the
                    // elements exportWaypoint writes, so both methods must keep the same tag and
                    // lat/lon attributes.
                    NodeList nodeList = doc.getElementsByTagName("waypoint");

                    // The deletions and additions below form one transaction, so a failed import
                    // keeps the stored waypoints as they were.
                    DatabasePool.getInstance().getDbAirspaces(this).beginTransaction();

                    // delete any existing waypoints with the same name
                    for (int i=0; i<nodeList.getLength(); i++) {
                        Element e = ((Element) nodeList.item(i));
                        Logger.debug(String.format("Deleting '%s'", e.getTextContent()));
                        // Deletes by exact name through a bound parameter. A name matching no row
                        // deletes 0 rows.
                        int rows = DatabasePool.getInstance().getDbAirspaces(this).delete("waypoints", "name = ?", new String[]{e.getTextContent()});
                        Logger.debug(String.format("Deleted %d rows", rows));
                    }

                    // read all nodes that are waypoints and add them one by one
                    for (int i=0; i<nodeList.getLength(); i++) {
                        Element e = ((Element) nodeList.item(i));
                        Waypoint waypoint = new Waypoint();
                        // getAttribute returns an empty string for a missing attribute, and
                        // Double.valueOf then throws. That aborts the import and undoes its
                        // deletions.
                        waypoint.latitude = Double.valueOf(e.getAttribute("lat"));
                        waypoint.longitude = Double.valueOf(e.getAttribute("lon"));
                        waypoint.name = e.getTextContent();

                        if (Airspaces.addWaypoint(this, waypoint)) {
                            // do nothing because successful
                        } else {
                            // A rejected entry is only logged, and the import goes on with the
                            // next one.
                            Logger.notice(String.format("Unable to import [%s]: %f - %f. Possibly duplicate", waypoint.name, waypoint.latitude, waypoint.longitude));
                        }
                    }
                    DatabasePool.getInstance().getDbAirspaces(this).setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.notice("Unable to load file");
                    Logger.notice(e);

                    // display a toast with information on the error and abort
                    Toast.makeText(getApplicationContext(), getString(R.string.problemLoadingWaypoints), Toast.LENGTH_LONG).show();
                } finally {
                    if (DatabasePool.getInstance().getDbAirspaces(this).inTransaction()) {
                        DatabasePool.getInstance().getDbAirspaces(this).endTransaction();
                    }
                }
            }

            // re-display all new waypoints
            displayWaypoints();
        }
    }

    /*
     * Export the list of current waypoints via a share intent.
     */

    @SuppressWarnings("unused")
    public void exportWaypoint(View v) {
        Logger.notice("Exporting waypoints");

        ArrayList<Waypoint> waypoints = Airspaces.getWaypoints(this);

        try
        {
            // open a folder that files can be created
            File dirFlights = new File(getCacheDir() + "/flights");

            Logger.debug("DIR: " + dirFlights.getAbsolutePath());

            if (!dirFlights.exists() && !dirFlights.isDirectory())
            {
                // create empty directory
                dirFlights.mkdir();
            }

            // open a file in the directory
            File fileTrack = new File(getCacheDir(), "flights/waypoint.xml");
            // Each export uses the same file name. FileOutputStream truncates it, so only the
            // latest export is kept.
            fileTrack.createNewFile();

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element rootElement = document.createElementNS("http://www.topografix.com/GPX/1/1", "gpx");

            // write XML header
            rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            rootElement.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
            rootElement.setAttribute("version", "1.1");
            rootElement.setAttribute("creator", getString(R.string.app_name));
            document.appendChild(rootElement);

            // write waypoints
            for (int i=0; i<waypoints.size(); i++) {
                // Children are created without a namespace. Import only looks for this tag name.
                Element waypoint = document.createElement("waypoint");

                // add name and positional info
                waypoint.appendChild(document.createTextNode(waypoints.get(i).name));
                // Locale.ROOT always writes '.' as the decimal separator, which Double.valueOf
                // needs when the file is imported again. 12 decimals keep far more precision than
                // a map display needs.
                waypoint.setAttribute("lat", String.format(Locale.ROOT, "%.12f", waypoints.get(i).latitude));
                waypoint.setAttribute("lon", String.format(Locale.ROOT, "%.12f", waypoints.get(i).longitude));
                rootElement.appendChild(waypoint);
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(document);
            StreamResult streamResult = new StreamResult(new FileOutputStream(fileTrack));
            transformer.transform(source, streamResult);

            // send trigger an intent for sharing
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/xml");

            intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.shareWaypoints));
            // The authority is the package name plus ".fileprovider". FileProvider only gives a
            // URI if a provider with this authority covers the cache path.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", fileTrack));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // Lets the receiving app read the content URI without its own storage access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.shareWaypoints)));
        } catch (Exception e) {
            Logger.notice("Unable to export file");
            Logger.notice(e);

            // display a toast with information on the error and abort
            Toast.makeText(getApplicationContext(), getString(R.string.problemSharingRoute), Toast.LENGTH_LONG).show();
        }
    }

    // delete an existing waypoint

    @SuppressWarnings({"unused"})
    public void deleteWaypoint(Waypoint waypoint) {
        // The list is refreshed only when the delete succeeded. Otherwise it stays unchanged and
        // an alert is shown.
        if (Airspaces.deleteWaypoint(this, waypoint)) {
            // refresh the list
            displayWaypoints();
        } else {
            // add an alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // set the alert's positive button
            builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                // The button only dismisses. With cancelable false it is the only way to close the
                // alert.
                public void onClick(DialogInterface dialog, int which) {}
            });

            // set some alert properties
            builder.setCancelable(false); //NON-NLS
            builder.setMessage(getString(R.string.wpErrorDeleting));

            // trigger the alert
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // add a new waypoint

    @SuppressWarnings({"unused"})
    public void addWaypoint(View v) {
        Waypoint waypoint = new Waypoint();

        // add an alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the alert's positive button
        builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        // set some alert properties
        builder.setCancelable(false); //NON-NLS

        // make sure that a name has been supplied
        String name = wpName.getText().toString();

        // Only an empty name is rejected. A name made only of spaces passes.
        if ((name == null) || (name.length() == 0)) {
            // add an error message
            builder.setMessage(getString(R.string.wpNameEmpty));
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // get both coordinates
        String latitude = wpLatitude.getText().toString();
        String longitude = wpLongitude.getText().toString();
        // Signs from the hemisphere letter. Without N/S/E/W the value keeps multiplier 1.
        double latMult = 1;
        double lonMult = 1;

        // test for hemisphere indicator and remove
        if (latitude.startsWith("N")) { //NON-NLS
            latitude = latitude.substring(1).trim();
        } else if (latitude.startsWith("S"))
        {
            latitude = latitude.substring(1).trim();
            latMult = -1;
        }

        // test for hemisphere indicator
        if (longitude.startsWith("E")) //NON-NLS
        {
            // remove indicator and spaces
            longitude = longitude.substring(1).trim();
        } else if (longitude.startsWith("W"))
        {
            // change longitude and remove [Ww]
            longitude = longitude.substring(1).trim();
            lonMult = -1;
        }

        // replace degree, minute and second symbols and spaces to get colon separated numbers
        latitude = latitude.replace((char) 176, (char) 58).replace((char) 39, (char) 58).replace("\"", "").replace(" ", "");
        longitude = longitude.replace((char) 176, (char) 58).replace((char) 39, (char) 58).replace("\"", "").replace(" ", "");

        // this will test for valid coordinate input (sexagesimal format)
        try
        {
            // A NumberFormatException from either coordinate goes to the catch below and shows the
            // invalid-coordinates message. Nothing is stored in that case.
            waypoint.latitude = latMult*parseCoordinate(latitude);
            waypoint.longitude = lonMult*parseCoordinate(longitude);
            waypoint.name = name;

            // now that everything is fine store the waypoint
            if (Airspaces.addWaypoint(this, waypoint)) {
                // reset all data to blank
                wpName.setText("");
                wpLatitude.setText("");
                wpLongitude.setText("");
                displayWaypoints();
            } else {
                // add an error message
                builder.setMessage(getString(R.string.wpErrorSaving));
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        // this is pretty messy, need to catch any possible error
        catch (Exception e)
        {
            Logger.notice("Unable to parse coordinate");
            Logger.notice(e);

            // add an error message
            builder.setMessage(getString(R.string.wpInvalidCoordinates));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Splitting with limit -1 keeps empty trailing parts, and an empty minute or second part
     * counts as 0. Only the seconds may use a comma as decimal mark. Example: "50:30:36" gives 50
     * + 30/60 + 36/3600 = 50.51. An empty degree part throws, which addWaypoint reports as invalid
     * coordinates.
     */
    private double parseCoordinate(String coordinatePart) {
        String[] components = coordinatePart.split(":", -1);
        return Double.valueOf(components[0])
                + ((components.length > 1) && (components[1] != null) && (components[1].length() != 0) ? Double.valueOf(components[1]) : 0.0) / 60
                + ((components.length > 2) && (components[2] != null) && (components[2].length() != 0) ? Double.valueOf(components[2].replaceAll(",", ".")) : 0.0) / 3600;
    }
}
