/*
 * Writes the user's chosen data (preferences, installed map names, own map files, waypoints, route
 * files, recorded flights) into a ZIP archive with a .bkg name in the cache directory, then offers
 * it through a share chooser. It restores from an archive the user picks, routing each entry by
 * name to a restore helper or a file write. Both jobs run on worker threads, post progress to the
 * UI thread, and disable both buttons while running. doRestore must start the picker with request
 * code 1, which onActivityResult checks. Map lists that loadMapInfo fills at creation are read
 * later by installMaps to download again the maps named in maps.xml.
 */
package de.ralvavo.simplevfr;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.CallBack;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.FlightRecordDBHelper;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.MapManager;
import de.ralvavo.simplevfr.util.Waypoint;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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
import org.xml.sax.InputSource;

/**
 * Backup and restore of settings, own maps, waypoints and flights archive
 */
public class BackupRestoreActivity extends AppCompatActivity {
  /**
   * Selection checkboxes; doBackup's worker thread reads them twice, once to count progress steps
   * and once to decide which archive entries to write, so both passes follow the same selection.
   */
  private CheckBox backupSettings;
  private CheckBox backupMaps;
  private CheckBox backupOwnMaps;
  private CheckBox backupWaypoints;
  private CheckBox backupRoutes;
  private CheckBox backupFlights;
  /**
   * Both buttons are disabled while a backup or restore runs, so only one worker thread touches
   * the archive and the progress views at a time; the completion runnables enable them again.
   */
  private Button backupBtn;
  private Button restoreBtn;
  /**
   * Progress label and bar shared by backup and restore; the bar's maximum is the step count of
   * the current job and is hidden when the job completes.
   */
  private TextView progressInfo;
  private ProgressBar progressBar;
  /**
   * Hint shown only after a restore completes; its text is set in onCreate.
   */
  private TextView afterRestore;
  /**
   * Views used only by installMaps while maps from a restored maps.xml are installed, kept apart
   * from the main progress bar.
   */
  private TextView mapInstallInfo;
  private ProgressBar mapProgressBar;
  private TextView mapInstallCountry;
  /**
   * Per-country lists filled by loadMapInfo through setData tag 2; installMaps reads the entry at
   * the same index as the matching file name in listDataFiles and shows it next to the country.
   */
  private HashMap<String, List<String>> listDataMaps;
  /**
   * Per-country lists of map file names, filled through setData tag 3, searched by installMaps to
   * find the country of a restored map.
   */
  private HashMap<String, List<String>> listDataFiles;
  /**
   * filesURL, filesName and filesLength (setData tags 9, 10 and 11) are read as parallel lists:
   * index j of filesName pairs with filesURL[j] and filesLength[j].
   */
  private List<String> filesURL;
  private List<String> filesName;
  private List<Long> filesLength;

  /**
   * - onCreate()
   *
   * @param savedInstanceState bundle
   */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);

        // Setup exception trapping
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // Activity toolbar
        ActionBar bar = getSupportActionBar();
        // The up arrow this enables reaches onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Back button callback
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Logger.debug("Closing backup/restore activity");
                finish();
            }
        };

        // Objects
        backupSettings = findViewById(R.id.backupSettings);
        backupMaps = findViewById(R.id.backupMaps);
        backupOwnMaps = findViewById(R.id.backupOwnMaps);
        backupWaypoints = findViewById(R.id.backupWaypoints);
        backupRoutes = findViewById(R.id.backupRoutes);
        backupFlights = findViewById(R.id.backupFlights);
        backupBtn = findViewById(R.id.doBackup);
        restoreBtn = findViewById(R.id.doRestore);
        progressInfo = findViewById(R.id.progressInfo);
        progressBar = findViewById(R.id.progressBar);
        afterRestore = findViewById(R.id.afterRestore);
        mapInstallInfo = findViewById(R.id.mapInstallInfo);
        mapProgressBar = findViewById(R.id.mapProgressBar);
        mapInstallCountry = findViewById(R.id.mapInstallCountry);

        // Info text
        TextView info = findViewById(R.id.infoText);
        // The resource text holds the two characters backslash and n instead of real line breaks,
        // so they are replaced with the system line separator before display.
        info.setText(getString(R.string.infoBackupRestore).replace("\\n",System.getProperty("line.separator")));
        afterRestore.setText(getString(R.string.afterRestoreInfo).replace("\\n", System.getProperty("line.separator")));

        // Check if backup should be disabled
        if(getIntent().getBooleanExtra("NOBACKUP", false)) {
            // A caller passing the boolean extra NOBACKUP as true opens the screen with the backup
            // button disabled; a missing extra defaults to false.
            backupBtn.setEnabled(false);
        }

        // Load map info
        loadMapInfo(BackupRestoreActivity.this);
    }

    /**
     * Back button in toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.debug("Closing backup/restore activity");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Enables/disables the backup button according to the backup selection
     *
     * @param view current view
     */
    public void checkSettings(View view) {
        // The View parameter gives the method the signature of a click handler; the backup button
        // is enabled only while at least one of the six checkboxes is checked.
        if (!backupSettings.isChecked() && !backupMaps.isChecked() && !backupOwnMaps.isChecked()
            && !backupWaypoints.isChecked() && !backupRoutes.isChecked() && !backupFlights.isChecked())
            backupBtn.setEnabled(false);
        else
            backupBtn.setEnabled(true);
    }

    /**
     * Starts the backup
     *
     * @param view current view
     */
    public void doBackup(View view) {
        // The helper and the preference snapshot are made on the UI thread and captured as finals
        // by the worker thread below, which opens the flights database twice, once for counting
        // and once for export.
        final FlightRecordDBHelper dbHelperFlights = new FlightRecordDBHelper(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final Map<String,?> keys = preferences.getAll();
        // A Handler made with no Looper binds to the calling thread's Looper, here the UI thread,
        // so the progress runnables posted from the worker run where views may be changed.
        final Handler progressBarHandler = new Handler();

        // Start the backup
        Logger.notice("Starting backup");

        // Update progress bars
        progressInfo.setVisibility(View.VISIBLE);
        // The bar is switched to determinate mode, because progress is reported as a count of
        // finished steps against the maximum set by the worker.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        backupBtn.setEnabled(false);
        // Disabling restore as well keeps a restore from writing the same files while the backup
        // reads them.
        restoreBtn.setEnabled(false);

        // Backup
        try {
            new Thread(new Runnable() {
                public void run() {
                    Calendar cal = Calendar.getInstance();

                    // The current time only supplies the date stamp of the archive file name.
                    cal.setTimeInMillis(System.currentTimeMillis());
                    // This connection serves only the flight count and is closed before the
                    // archive is written.
                    SQLiteDatabase dbFlights = dbHelperFlights.getReadableDatabase();

                    // Total steps depend on the selected items (1 step for each)
                    int steps = 0;
                    // One progress step per selected item: one each for settings and maps, one per
                    // own map file, waypoint, route file and flight. For example, settings plus
                    // three own map files plus ten waypoints gives a maximum of 14.
                    if (backupSettings.isChecked())
                        steps++;
                    if (backupMaps.isChecked())
                        steps++;
                    if (backupOwnMaps.isChecked()) {
                        // A missing own map directory, or one that is a plain file, adds no steps;
                        // the export below makes the same checks and writes nothing in that case.
                        File ownMapDirFile = new File(MainActivity.ownMapDir);
                        //noinspection SimplifiableIfStatement
                        if (ownMapDirFile.exists() && ownMapDirFile.isDirectory()) {
                            // listFiles returns null when the directory cannot be read, so the
                            // null check keeps the count at zero instead of throwing.
                            File[] ownMapFiles = ownMapDirFile.listFiles();
                            if (ownMapFiles != null) {
                                steps += ownMapFiles.length;
                                Logger.debug(String.format("%d own maps to be saved", ownMapFiles.length));
                            }
                        }
                    }
                    if (backupWaypoints.isChecked()) {
                        // The list is loaded here only for its size; the export loads it again,
                        // and each waypoint adds one to the counter there.
                        ArrayList<Waypoint> w = Airspaces.getWaypoints(getApplicationContext());
                        steps += w.size();
                        Logger.debug(String.format("%d waypoints to be saved", w.size()));
                    }
                    if (backupRoutes.isChecked()) {
                        File routeDirFile = new File(MainActivity.routeDir);
                        if (routeDirFile.exists() && routeDirFile.isDirectory()) {
                            File[] routeFiles = routeDirFile.listFiles();
                            if (routeFiles != null) {
                                steps += routeFiles.length;
                                Logger.debug(String.format("%d routes to be saved", routeFiles.length));
                            }
                        }
                    }
                    if (backupFlights.isChecked()) {
                        // COUNT(*) always returns exactly one row, so moveToFirst succeeds even
                        // when the table is empty, and it then adds zero steps.
                        Cursor c = dbFlights.rawQuery("SELECT COUNT(*) AS c FROM flights", null);
                        if (c.moveToFirst()) {
                            steps += c.getInt(0);
                            Logger.debug(String.format("%d flights to be saved", c.getInt(0)));
                        }
                        c.close();
                    }
                    // Closed here; the flight export opens a fresh readable connection from the
                    // same helper.
                    dbFlights.close();
                    // The maximum and a reset to zero are applied before any step is written, so
                    // each later posted value lies between 0 and steps.
                    progressBar.setMax(steps);
                    progressBar.setProgress(0);

                    try {
                        // Open the file
                        String path = String.format("flights/SimpleVFR-backup-%4d%02d%02d.bkg",
                                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                        // The "flights" subdirectory of the cache dir is created here, because
                        // FileOutputStream does not create parent directories. The FileProvider
                        // path configuration must also cover it, or getUriForFile throws.
                        new File(getCacheDir(), "flights").mkdirs();
                        // Built from the path above: a "flights" subfolder of the cache directory
                        // and a yyyyMMdd stamp, with the month from Calendar.MONTH (zero-based)
                        // plus one. Two backups on the same day share the name.
                        File file = new File(getCacheDir(),path);
                        Logger.debug(String.format("Saving ZIP to %s",file.getAbsolutePath()));
                        // The false argument truncates an existing file with the same name, so a
                        // second backup on the same day replaces the first instead of appending to
                        // it.
                        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream
                          (file.getAbsolutePath(), false)));

                        // Save settings first
                        int counter = 0;
                        // Settings are written first, as settings.xml, a flat list of setting
                        // elements under the root.
                        if (backupSettings.isChecked()) {
                            // View changes are made only through runOnUiThread, because this code
                            // runs on the worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressInfo.setText(String.format(getString(R.string.infoBackingUp),getString(R.string.backupSettings)));
                                }
                            });
                            // A new empty DOM document per entry; each XML entry is built
                            // completely in memory before it is written.
                            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

                            // Root element
                            Element root = document.createElementNS("http://www.topografix.com/GPX/1/1", "settings");
                            // The root carries GPX 1.1 namespace, schema location, version and
                            // creator attributes; only its element name differs between the four
                            // XML entries.
                            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                            root.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
                            root.setAttribute("version", "1.1");
                            root.setAttribute("creator", getString(R.string.app_name));
                            document.appendChild(root);

                            // List of settings
                            for (Map.Entry<String,?> e : keys.entrySet()) {
                                // Keys starting with CACHE_ and the key deviceUUID are left out,
                                // so a restore never overwrites them on the target device.
                                if (!e.getKey().startsWith("CACHE_") && !e.getKey().equals("deviceUUID")) {
                                    Element setting = document.createElement("setting");
                                    setting.appendChild(document.createTextNode(e.getKey()));
                                    // The type is the lowercased simple class name of the stored
                                    // value, such as "boolean", "string", "long", "integer" or
                                    // "float"; restoreSettings only recognises these five names
                                    // and skips any other.
                                    setting.setAttribute("type",e.getValue().getClass().getSimpleName().toLowerCase());
                                    // Every value is stored as its toString text; restoreSettings
                                    // parses it back according to the type attribute.
                                    setting.setAttribute("value",e.getValue().toString());
                                    root.appendChild(setting);
                                }
                            }

                            // Add to ZIP file
                            ZipEntry entry = new ZipEntry("settings.xml");
                            // Each entry is opened, filled and closed before the next one, because
                            // a ZipOutputStream writes one entry at a time.
                            out.putNextEntry(entry);
                            // The transformer serialises the DOM to a byte array with indentation,
                            // and those bytes become the body of the entry.
                            Transformer transformer = TransformerFactory.newInstance().newTransformer();
                            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                            DOMSource source = new DOMSource(document);
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            StreamResult res = new StreamResult(byteStream);
                            transformer.transform(source, res);
                            out.write(byteStream.toByteArray());
                            out.closeEntry();

                            // Next step
                            counter++;
                            // Settings are always the first step when selected, so the counter is
                            // 1 here and the posted constant 1 matches it.
                            progressBar.setProgress(counter);
                            progressBarHandler.post(new Runnable() {
                                public void run() {
                                    progressBar.setProgress(1);
                                }
                            });
                        }

                        // Save maps
                        if (backupMaps.isChecked()) {
                            // Only map file names are saved in maps.xml, not the map files; a
                            // restore installs them again through installMaps.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressInfo.setText(String.format(getString(R.string.infoBackingUp),getString(R.string.backupMaps)));
                                }
                            });
                            // This document lists map names under a "maps" root, in the same
                            // layout as the settings document.
                            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

                            // Root element
                            Element root = document.createElementNS("http://www.topografix.com/GPX/1/1", "maps");
                            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                            root.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
                            root.setAttribute("version", "1.1");
                            root.setAttribute("creator", getString(R.string.app_name));
                            document.appendChild(root);

                            // List of maps
                            File mapDirFile = new File(MainActivity.mapDir);
                            //noinspection SimplifiableIfStatement
                            if (mapDirFile.exists() && mapDirFile.isDirectory()) {
                                // A null result (an unreadable directory) leaves the list empty,
                                // but maps.xml is still written and still counts as a step.
                                File[] maps = mapDirFile.listFiles();
                                if (maps != null) {
                                    for (int i = 0; i < maps.length; i++) {
                                        // Only names ending in .sqlite, .db or .dbzip are listed;
                                        // other files in the map directory are ignored.
                                        if (maps[i].getName().endsWith(".sqlite") ||
                                            maps[i].getName().endsWith(".db") || maps[i].getName().endsWith(".dbzip")) {
                                            Element map = document.createElement("map");
                                            map.appendChild(document.createTextNode(maps[i].getName()));
                                            root.appendChild(map);
                                        }
                                    }
                                }
                            }

                            // Add to ZIP file
                            ZipEntry entry = new ZipEntry("maps.xml");
                            // Written as maps.xml; onActivityResult matches this exact name to
                            // call installMaps.
                            out.putNextEntry(entry);
                            Transformer transformer = TransformerFactory.newInstance().newTransformer();
                            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                            DOMSource source = new DOMSource(document);
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            StreamResult res = new StreamResult(byteStream);
                            transformer.transform(source, res);
                            out.write(byteStream.toByteArray());
                            out.closeEntry();

                            // Next step
                            counter++;
                            // A final copy of the counter is needed because the anonymous Runnable
                            // cannot capture the changing local variable; each post carries the
                            // value current at this point.
                            final int value = counter;
                            progressBarHandler.post(new Runnable() {
                                public void run() {
                                    progressBar.setProgress(value);
                                }
                            });
                        }

                        // Save own maps
                        if (backupOwnMaps.isChecked()) {
                            // Own map files are copied unchanged into the archive under the
                            // "ownmaps/" prefix, one entry and one step per file.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressInfo.setText(String.format(getString(R.string.infoBackingUp),getString(R.string.backupOwnMaps)));
                                }
                            });
                            // This checks the directory again, as the counting pass did, so the
                            // number of steps written here matches the count made earlier.
                            File ownMapDirFile = new File(MainActivity.ownMapDir);
                            //noinspection SimplifiableIfStatement
                            if (ownMapDirFile.exists() && ownMapDirFile.isDirectory()) {
                                File[] ownMaps = ownMapDirFile.listFiles();
                                if (ownMaps != null) {
                                    FileInputStream input;
                                    for (int j = 0; j < ownMaps.length; j++) {
                                        // Add to ZIP file
                                        ZipEntry entry = new ZipEntry(String.format("ownmaps/%s", ownMaps[j].getName()));
                                        // The file's modification time is kept on the entry; the
                                        // restore path reads it back through entry.getTime.
                                        entry.setTime(ownMaps[j].lastModified());
                                        out.putNextEntry(entry);
                                        input = new FileInputStream(ownMaps[j]);
                                        // The whole file is read into one buffer sized from
                                        // File.length, cast to int for the array size.
                                        byte[] buffer = new byte[(int) ownMaps[j].length()];
                                        input.read(buffer);
                                        input.close();
                                        out.write(buffer);
                                        out.closeEntry();

                                        // Next step
                                        counter++;
                                        // One step per own map file, matching the count that
                                        // listFiles gave in the counting pass.
                                        final int value = counter;
                                        progressBarHandler.post(new Runnable() {
                                            public void run() {
                                                progressBar.setProgress(value);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        // Save waypoints
                        if (backupWaypoints.isChecked()) {
                            // Waypoints become waypoint elements whose text is the name and whose
                            // lat and lon attributes hold the coordinates.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressInfo.setText(String.format(getString(R.string.infoBackingUp),getString(R.string.backupWaypoints)));
                                }
                            });
                            // The list is loaded again from Airspaces; the counting pass used only
                            // its size.
                            ArrayList<Waypoint> waypoints = Airspaces.getWaypoints(getApplicationContext());
                            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

                            // Root element
                            Element root = document.createElementNS("http://www.topografix.com/GPX/1/1", "waypoints");
                            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                            root.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
                            root.setAttribute("version", "1.1");
                            root.setAttribute("creator", getString(R.string.app_name));
                            document.appendChild(root);

                            // List of waypoints
                            for (int i = 0; i < waypoints.size(); i++) {
                                // The name is the text content, which restoreWaypoints reads back
                                // through getTextContent.
                                Element waypoint = document.createElement("waypoint");
                                waypoint.appendChild(document.createTextNode(waypoints.get(i).name));
                                // Locale.ROOT keeps the decimal point a dot whatever the device
                                // language is, so Double.valueOf in restoreWaypoints can parse it;
                                // twelve decimals keep full coordinate precision.
                                waypoint.setAttribute("lat", String.format(java.util.Locale.ROOT, "%.12f", waypoints.get(i).latitude));
                                waypoint.setAttribute("lon", String.format(java.util.Locale.ROOT, "%.12f", waypoints.get(i).longitude));
                                root.appendChild(waypoint);

                                // Next step
                                counter++;
                                // Progress moves once per waypoint while the DOM is built; the
                                // single waypoints.xml entry is written after the loop.
                                final int value = counter;
                                progressBarHandler.post(new Runnable() {
                                    public void run() {
                                        progressBar.setProgress(value);
                                    }
                                });
                            }

                            // Add to ZIP file
                            ZipEntry entry = new ZipEntry("waypoints.xml");
                            // Written as waypoints.xml, the name onActivityResult matches to call
                            // restoreWaypoints.
                            out.putNextEntry(entry);
                            Transformer transformer = TransformerFactory.newInstance().newTransformer();
                            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                            DOMSource source = new DOMSource(document);
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            StreamResult res = new StreamResult(byteStream);
                            transformer.transform(source, res);
                            out.write(byteStream.toByteArray());
                            out.closeEntry();
                        }

                        // Save routes
                        if (backupRoutes.isChecked()) {
                            // Route files are copied unchanged under the "routes/" prefix, in the
                            // same way as own maps.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressInfo.setText(String.format(getString(R.string.infoBackingUp),getString(R.string.backupRoutes)));
                                }
                            });
                            File routeDirFile = new File(MainActivity.routeDir);
                            //noinspection SimplifiableIfStatement
                            if (routeDirFile.exists() && routeDirFile.isDirectory()) {
                                // listFiles returning null writes no route entries, consistent
                                // with the zero steps counted for that case.
                                File[] routes = routeDirFile.listFiles();
                                if (routes != null) {
                                    FileInputStream input;
                                    for (int j = 0; j < routes.length; j++) {
                                        // Add to ZIP file
                                        ZipEntry entry = new ZipEntry(String.format("routes/%s", routes[j].getName()));
                                        // The modification time is stored as it was for own maps,
                                        // to be applied again when the file is restored.
                                        entry.setTime(routes[j].lastModified());
                                        out.putNextEntry(entry);
                                        input = new FileInputStream(routes[j]);
                                        // The buffer is sized from File.length cast to int, like
                                        // the own map copy.
                                        byte[] buffer = new byte[(int) routes[j].length()];
                                        input.read(buffer);
                                        input.close();
                                        out.write(buffer);
                                        out.closeEntry();

                                        // Next step
                                        counter++;
                                        // One step per route file, matching the counting pass.
                                        final int value = counter;
                                        progressBarHandler.post(new Runnable() {
                                            public void run() {
                                                progressBar.setProgress(value);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        // Save flights
                        if (backupFlights.isChecked()) {
                            // Each flight becomes a flight element holding one flightdata child
                            // per recorded point.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressInfo.setText(String.format(getString(R.string.infoBackingUp),getString(R.string.backupFlights)));
                                }
                            });
                            // A new readable connection, because the counting connection was
                            // closed before the archive was opened.
                            SQLiteDatabase flightsDatabase = dbHelperFlights.getReadableDatabase();
                            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

                            // Root element
                            Element root = document.createElementNS("http://www.topografix.com/GPX/1/1", "flights");
                            // Same header attributes as the other documents, on a root named
                            // "flights".
                            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                            root.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
                            root.setAttribute("version", "1.1");
                            root.setAttribute("creator", getString(R.string.app_name));
                            document.appendChild(root);

                            // List of flights
                            Cursor cFlights = flightsDatabase.rawQuery("SELECT start, description FROM flights ORDER BY start ASC", null);
                            // With no flights moveToFirst is false, and flights.xml is written
                            // with an empty root.
                            if (cFlights.moveToFirst()) {
                                do {
                                    Element flight = document.createElement("flight");
                                    // The start value is the flight's key; flightdata rows refer
                                    // to it through their flight column, and restoreFlights
                                    // deletes and inserts by it.
                                    flight.setAttribute("start", cFlights.getString(0));
                                    // The description attribute is only set when the column is not
                                    // null; on restore a missing attribute reads back as an empty
                                    // string.
                                    if (cFlights.getString(1) != null)
                                        flight.setAttribute("description", cFlights.getString(1));
                                    root.appendChild(flight);

                                    // A nested query per flight, with the start value bound as its
                                    // parameter, returns that flight's points in time order.
                                    Cursor cFlightData = flightsDatabase.rawQuery("SELECT timestamp, latitude, longitude, altitude, groundspeed, bearing " +
                                            "FROM flightdata WHERE flight = ? ORDER BY timestamp ASC", new String[]{cFlights.getString(0)});
                                    if (cFlightData.moveToFirst()) {
                                        do {
                                            Element t = document.createElement("flightdata");
                                            // The timestamp is the text content and the other five
                                            // columns are attributes, all read through getString
                                            // so they keep their stored text form.
                                            t.appendChild(document.createTextNode(cFlightData.getString(0)));
                                            t.setAttribute("latitude", cFlightData.getString(1));
                                            t.setAttribute("longitude", cFlightData.getString(2));
                                            t.setAttribute("altitude", cFlightData.getString(3));
                                            t.setAttribute("groundspeed", cFlightData.getString(4));
                                            t.setAttribute("bearing", cFlightData.getString(5));
                                            flight.appendChild(t);
                                        } while (cFlightData.moveToNext());
                                    }
                                    // The inner cursor is closed for each flight, so only one
                                    // point cursor is open at a time.
                                    cFlightData.close();

                                    // Next step
                                    counter++;
                                    // One step per flight, matching COUNT(*) from the counting
                                    // pass if no flight was added in between.
                                    final int value = counter;
                                    progressBarHandler.post(new Runnable() {
                                        public void run() {
                                            progressBar.setProgress(value);
                                        }
                                    });
                                } while (cFlights.moveToNext());
                            }
                            // The outer cursor and the connection are closed before serialising,
                            // as only the DOM is needed from here on.
                            cFlights.close();
                            flightsDatabase.close();

                            // Add to ZIP file
                            ZipEntry entry = new ZipEntry("flights.xml");
                            // Written as flights.xml, the name onActivityResult matches to call
                            // restoreFlights.
                            out.putNextEntry(entry);
                            Transformer transformer = TransformerFactory.newInstance().newTransformer();
                            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                            DOMSource source = new DOMSource(document);
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            StreamResult res = new StreamResult(byteStream);
                            transformer.transform(source, res);
                            out.write(byteStream.toByteArray());
                            out.closeEntry();
                        }

                        // Close the file
                        out.close();
                        // The archive is complete once out.close has flushed the buffer and
                        // written the ZIP directory; the file is shared only after this.
                        Logger.notice("Backup completed");

                        // We are done, update the UI thread
                        runOnUiThread(new Runnable() {
                            // Progress views are hidden and both buttons enabled before the share
                            // chooser opens.
                            @Override
                            public void run() {
                                progressInfo.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                backupBtn.setEnabled(true);
                                restoreBtn.setEnabled(true);
                            }
                        });

                        // Share the BKG archive
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // The ACTION_SEND intent carries the archive as EXTRA_STREAM with the ZIP
                        // MIME type.
                        share.setType("application/zip");
                        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.backup));
                        // getUriForFile only works if the authority matches a FileProvider
                        // declared for the app and its configured paths include the cache
                        // "flights" folder; otherwise it throws and the catch below shows the
                        // backup error.
                        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(),
                                "de.ralvavo.simplevfr.fileprovider", file));

                        // Add access permissions and open the share activity
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // FLAG_GRANT_READ_URI_PERMISSION lets the app that receives the intent
                        // read the content URI without any storage permission.
                        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        // createChooser asks the user to pick a target each time instead of using
                        // a remembered default.
                        startActivity(Intent.createChooser(share, getString(R.string.backup)));

                    } catch (Exception ex) {
                        // Any failure while writing or sharing is logged and reported with a toast
                        // posted to the UI thread.
                        Logger.notice(ex);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.problemBackingUp), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception ex) {
            // This outer catch only covers creating and starting the thread; errors inside the
            // thread are handled by the inner catch.
            Logger.notice(ex);
            Toast.makeText(getApplicationContext(), getString(R.string.problemBackingUp), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restore flow
     *
     * @param view current view
     */
    public void doRestore(View view) {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as a stream, as getContentResolver().openInputStream needs later.
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        open.addCategory(Intent.CATEGORY_OPENABLE);
        open.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.importBackup));
        // These extras ask the system picker to show advanced locations and file sizes.
        open.putExtra("android.content.extra.SHOW_ADVANCED", true);
        open.putExtra("android.content.extra.FANCY", true);
        open.putExtra("android.content.extra.SHOW_FILESIZE", true);
        // The read and persistable grant flags are set on the request to the picker.
        open.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        open.setType("application/*");
        // Request code 1 is the only value onActivityResult acts on.
        startActivityForResult(open, 1);
    }

    /**
     * Restore
     *
     * @param requestCode request code
     * @param resultCode result code
     * @param data data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a result other than RESULT_OK and changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                if (data != null) {
                    // The document URI is captured as final because the worker thread below opens
                    // it twice.
                    final Uri uri = data.getData();
                    Logger.debug(String.format("Restoring data from '%s'", uri.getPath()));

                    // Update progress bars
                    progressInfo.setVisibility(View.VISIBLE);
                    // Progress views are shown before the thread starts; the maximum is set only
                    // after the first pass has counted the entries.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(false);
                    // Both handlers bind to the UI thread's Looper: one drives the main bar, the
                    // other is handed to installMaps for map download progress.
                    final Handler progressBarHandler = new Handler();
                    final Handler mapProgressBarHandler = new Handler();
                    // Both buttons stay disabled until the completion runnable below enables them.
                    backupBtn.setEnabled(false);
                    restoreBtn.setEnabled(false);

                    // Restore which is available within the BKG file
                    try {
                        new Thread(new Runnable() {
                            public void run() {
                                // One 2048-byte buffer is reused for every entry, for XML text and
                                // for raw file copies alike.
                                byte[] data = new byte[2048];

                                try {
                                    // Total steps depend on the number of ZIP entries
                                    ZipEntry entry;
                                    // First pass: every entry, directories included, is counted to
                                    // set the bar's maximum.
                                    ZipInputStream zip = new ZipInputStream(getContentResolver().openInputStream(uri));
                                    int steps = 0;
                                    // getNextEntry skips the rest of the current entry, so the
                                    // count needs no reading of entry data.
                                    while ((entry = zip.getNextEntry()) != null) {
                                        steps++;
                                    }
                                    zip.close();
                                    final int allSteps = steps;
                                    // The stream is opened again because a ZipInputStream cannot
                                    // rewind; this second stream is the one that is processed.
                                    zip = new ZipInputStream(getContentResolver().openInputStream(uri));
                                    // setMax is posted through the handler so it runs on the UI
                                    // thread.
                                    progressBarHandler.post(new Runnable() {
                                        public void run() {
                                            progressBar.setMax(allSteps);
                                        }
                                    });

                                    // Entry by entry
                                    int counter = 0;
                                    // Entries are handled in archive order, so settings.xml is
                                    // restored first if the backup wrote it first.
                                    while ((entry = zip.getNextEntry()) != null) {
                                        // Directory entries are only logged and do not advance the
                                        // counter, so archives that hold them finish below the
                                        // bar's maximum.
                                        if (entry.isDirectory()) {
                                            Logger.debug(String.format("Directory '%s'",entry.getName()));
                                        }
                                        else {
                                            // Each name is tested against all the cases below; a
                                            // name matching none is skipped but still counts as a
                                            // step.
                                            Logger.debug(String.format("Restoring '%s'...", entry.getName()));

                                            // Restore the settings
                                            if (entry.getName().equals("settings.xml")) {
                                                // settings.xml is read fully into a string and
                                                // passed to restoreSettings.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressInfo.setText(String.format(getString(R.string.infoRestoring),getString(R.string.backupSettings)));
                                                    }
                                                });
                                                // zip.read returns -1 at the end of the current
                                                // entry, not of the archive, so this loop reads
                                                // exactly one entry.
                                                String content = "";
                                                int count;
                                                // new String(data, 0, count) decodes with the
                                                // platform default charset, UTF-8 on Android.
                                                while ((count = zip.read(data)) != -1) {
                                                    if (count != -1)
                                                        content += new String(data, 0, count);
                                                }
                                                Logger.debug(String.format("Read %d bytes", content.length()));
                                                // restoreSettings handles its own errors, so a
                                                // broken settings.xml shows a toast but does not
                                                // stop the other entries.
                                                restoreSettings(content);
                                            }

                                            // Install maps
                                            if (entry.getName().equals("maps.xml")) {
                                                // maps.xml holds only map names; installMaps looks
                                                // each one up in the downloaded map lists and
                                                // installs it again.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressInfo.setText(String.format(getString(R.string.infoRestoring),getString(R.string.backupMaps)));
                                                    }
                                                });
                                                String content = "";
                                                int count;
                                                while ((count = zip.read(data)) != -1) {
                                                    if (count != -1)
                                                        content += new String(data, 0, count);
                                                }
                                                Logger.debug(String.format("Read %d bytes", content.length()));
                                                // The second UI-thread handler is passed on so
                                                // installMap can report download progress.
                                                installMaps(content, mapProgressBarHandler);
                                            }

                                            // Restore waypoints, deleting existing ones with the same name
                                            if (entry.getName().equals("waypoints.xml")) {
                                                // Existing waypoints with the same names are deleted
                                                // before the backup's waypoints are added, so a
                                                // restore replaces them.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressInfo.setText(String.format(getString(R.string.infoRestoring),getString(R.string.backupWaypoints)));
                                                    }
                                                });
                                                String content = "";
                                                int count;
                                                while ((count = zip.read(data)) != -1) {
                                                    if (count != -1)
                                                        content += new String(data, 0, count);
                                                }
                                                Logger.debug(String.format("Read %d bytes", content.length()));
                                                // restoreWaypoints catches its own exceptions, so
                                                // processing moves on to the next entry.
                                                restoreWaypoints(content);
                                            }

                                            // Import flights but remove existing ones with same start date
                                            if (entry.getName().equals("flights.xml")) {
                                                // Flights with a start value present in the backup
                                                // are replaced, not duplicated.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressInfo.setText(String.format(getString(R.string.infoRestoring),getString(R.string.backupFlights)));
                                                    }
                                                });
                                                String content = "";
                                                int count;
                                                while ((count = zip.read(data)) != -1) {
                                                    if (count != -1)
                                                        content += new String(data, 0, count);
                                                }
                                                Logger.debug(String.format("Read %d bytes", content.length()));
                                                // restoreFlights runs its database changes in one
                                                // transaction and reports failures itself.
                                                restoreFlights(content);
                                            }

                                            // Own maps
                                            if (entry.getName().startsWith("ownmaps/")) {
                                                // Entries under "ownmaps/" are written as files into
                                                // the own map directory.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressInfo.setText(String.format(getString(R.string.infoRestoring),getString(R.string.backupOwnMaps)));
                                                    }
                                                });
                                                // substring(8) removes the eight characters of
                                                // "ownmaps/"; for example "ownmaps/alps.mbtiles"
                                                // becomes "alps.mbtiles" in MainActivity.ownMapDir.
                                                File mapFile = new File(MainActivity.ownMapDir,entry.getName().substring(8));
                                                // Skip entries pointing outside the target directory
                                                if (!mapFile.getCanonicalPath().startsWith(new File(MainActivity.ownMapDir).getCanonicalPath() + File.separator)) {
                                                    // Reached when the canonical path is not inside the
                                                    // target directory, such as a name containing "../".
                                                    // The appended separator also rejects a sibling
                                                    // directory whose name only starts with the same
                                                    // text.
                                                    Logger.notice(String.format("Skipping entry '%s'", entry.getName()));
                                                } else {
                                                    // createNewFile does nothing if the file exists; the
                                                    // FileOutputStream below truncates it either way.
                                                    mapFile.createNewFile();
                                                    // The entry's stored modification time is applied to
                                                    // the file.
                                                    mapFile.setLastModified(entry.getTime());
                                                    // The entry body is streamed in 2048-byte chunks
                                                    // until read reports the end of this entry.
                                                    OutputStream output = new FileOutputStream(mapFile);
                                                    int count;
                                                    while ((count = zip.read(data)) != -1) {
                                                        if (count != -1)
                                                            output.write(data,0,count);
                                                    }
                                                    output.close();
                                                }
                                            }

                                            // Route directory
                                            if (entry.getName().startsWith("routes/")) {
                                                // Entries under "routes/" go to the route directory
                                                // with the same checks as own maps.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressInfo.setText(String.format(getString(R.string.infoRestoring),getString(R.string.backupRoutes)));
                                                    }
                                                });
                                                // substring(7) removes the seven characters of
                                                // "routes/", so "routes/home.gpx" becomes "home.gpx"
                                                // in MainActivity.routeDir.
                                                File routeFile = new File(MainActivity.routeDir,entry.getName().substring(7));
                                                // Skip entries pointing outside the target directory
                                                if (!routeFile.getCanonicalPath().startsWith(new File(MainActivity.routeDir).getCanonicalPath() + File.separator)) {
                                                    // Entries whose canonical path leaves the route
                                                    // directory are logged and skipped; the step still
                                                    // counts.
                                                    Logger.notice(String.format("Skipping entry '%s'", entry.getName()));
                                                } else {
                                                    // The file is created if missing, stamped with the
                                                    // entry's time, then overwritten with the entry
                                                    // body.
                                                    routeFile.createNewFile();
                                                    routeFile.setLastModified(entry.getTime());
                                                    OutputStream output = new FileOutputStream(routeFile);
                                                    int count;
                                                    while ((count = zip.read(data)) != -1) {
                                                        if (count != -1)
                                                            output.write(data,0,count);
                                                    }
                                                    output.close();
                                                }
                                            }

                                            // Next step
                                            counter++;
                                            // Every file entry advances the counter by one,
                                            // whatever its kind, including unknown names.
                                            final int progress = counter;
                                            progressBarHandler.post(new Runnable() {
                                                public void run() {
                                                    progressBar.setProgress(progress);
                                                }
                                            });
                                        }
                                    }
                                    // Both streams opened from the URI are closed by the time the
                                    // restore completes.
                                    zip.close();
                                    Logger.notice("Restore completed");

                                    // We are done, update the UI thread
                                    runOnUiThread(new Runnable() {
                                        // On success the bars are hidden, the after-restore hint
                                        // is shown and both buttons are enabled again.
                                        @Override
                                        public void run() {
                                            progressInfo.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.GONE);
                                            afterRestore.setVisibility(View.VISIBLE);
                                            backupBtn.setEnabled(true);
                                            restoreBtn.setEnabled(true);
                                        }
                                    });
                                } catch (Exception ex) {
                                    // Errors outside the per-entry helpers, such as an unreadable
                                    // URI or a broken ZIP, end the restore with a toast.
                                    Logger.notice(ex);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getString(R.string.problemRestoring), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } catch (Exception ex) {
                        // Covers only failures in creating or starting the worker thread.
                        Logger.notice(ex);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.problemRestoring), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                // Covers failures before the thread starts, for example while reading the result
                // intent.
                Logger.notice(ex);
                Logger.notice(ex);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.problemRestoring), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Restore settings
     *
     * @param xml XML with the settings
     */
    private void restoreSettings(String xml) {
        // Writes each setting element back into the default preferences, choosing the typed put
        // method from the type attribute that doBackup wrote.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Each helper builds its own parser; the entity resolver below answers every external
            // entity with empty input, so a DOCTYPE in the archive loads nothing from outside.
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Do not resolve external entities
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = b.parse(new InputSource(new StringReader(xml)));
            // Only setting elements are read; any other element in the document is ignored.
            NodeList nodes = document.getElementsByTagName("setting");

            // Process the XML
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                // A fresh editor per setting is committed at once, so the settings before a
                // failing one stay saved. For example a "long" whose value is "abc" throws
                // NumberFormatException, and the settings after it are not restored.
                SharedPreferences.Editor editor = prefs.edit();
                // The key is the element's text. Type names are compared with the same lowercased
                // simple class names the backup used: "boolean" is true only for the exact text
                // "true".
                if (e.getAttribute("type").equals(Boolean.class.getSimpleName().toLowerCase()))
                    editor.putBoolean(e.getTextContent(),e.getAttribute("value").equals("true"));
                else if (e.getAttribute("type").equals(String.class.getSimpleName().toLowerCase()))
                    editor.putString(e.getTextContent(),e.getAttribute("value"));
                else if (e.getAttribute("type").equals(Long.class.getSimpleName().toLowerCase()))
                    editor.putLong(e.getTextContent(),Long.valueOf(e.getAttribute("value")));
                else if (e.getAttribute("type").equals(Integer.class.getSimpleName().toLowerCase()))
                    editor.putInt(e.getTextContent(),Integer.valueOf(e.getAttribute("value")));
                else if (e.getAttribute("type").equals(Float.class.getSimpleName().toLowerCase()))
                    editor.putFloat(e.getTextContent(),Float.valueOf(e.getAttribute("value")));
                // commit writes synchronously, which is acceptable here because restoreSettings
                // runs on the restore worker thread.
                editor.commit();
            }
        } catch (Exception ex) {
            // Parse or type errors are logged and shown as a restore error toast on the UI thread.
            Logger.notice(ex);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.problemRestoring), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Restore flights
     *
     * @param xml XML with the flights
     */
    private void restoreFlights(String xml) {
        // Uses the application context, because the helper is used on the worker thread and closed
        // at the end of the method.
        FlightRecordDBHelper dbHelperFlights = new FlightRecordDBHelper(getApplicationContext());
        try {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Do not resolve external entities
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // The same parser setup as the other restore helpers, with external entities answered
            // by empty input.
            Document document = b.parse(new InputSource(new StringReader(xml)));
            // getElementsByTagName returns the flights in document order, the start order written
            // by doBackup.
            NodeList flights = document.getElementsByTagName("flight");
            SQLiteDatabase flightsDatabase = dbHelperFlights.getWritableDatabase();
            // Deletions and inserts share one transaction, so they are committed together by
            // setTransactionSuccessful.
            flightsDatabase.beginTransaction();
            Logger.debug(String.format("Flights: %d", flights.getLength()));

            // To avoid duplicates, delete existing flights with same start date
            for (int i = 0; i < flights.getLength(); i++) {
                // First pass: each flight in the backup removes any stored flight with the same
                // start and its points.
                Element flightElement = (Element) flights.item(i);
                Logger.debug(String.format("Deleting flight '%s' (%s)",flightElement.getAttribute("start"),flightElement.getAttribute("description")));
                // The flight row and its flightdata rows are both deleted by the start value,
                // which flightdata keeps in its flight column.
                flightsDatabase.delete("flights", "start = ?", new String[]{flightElement.getAttribute("start")});
                flightsDatabase.delete("flightdata","flight = ?",new String[]{flightElement.getAttribute("start")});
            }

            // New flights
            for (int i = 0; i < flights.getLength(); i++) {
                // Second pass: insertion starts only after all deletions, so no new row is removed
                // by a later delete.
                Element flightElement = (Element) flights.item(i);
                Logger.debug(String.format("Restoring flight '%s' (%s)",flightElement.getAttribute("start"),flightElement.getAttribute("description")));
                ContentValues val = new ContentValues();
                val.put("start", flightElement.getAttribute("start"));
                // A flight saved without a description gets an empty string here, because
                // getAttribute returns "" for a missing attribute.
                val.put("description", flightElement.getAttribute("description"));
                // insert returns -1 on failure; turning that into an exception skips
                // setTransactionSuccessful and jumps to the catch.
                if (flightsDatabase.insert("flights", null, val) == -1)
                    throw new Exception("Unable to save flight");
                // Called on the flight element, so only that flight's own points are found.
                NodeList flightData = flightElement.getElementsByTagName("flightdata");
                for (int u = 0; u < flightData.getLength(); u++) {
                    Element flightDataElement = (Element) flightData.item(u);
                    ContentValues v = new ContentValues();
                    // Each point is linked to its flight by the start value, as in the backup
                    // query.
                    v.put("flight", flightElement.getAttribute("start"));
                    // The timestamp comes from the element text, where doBackup put it.
                    v.put("timestamp", flightDataElement.getTextContent());
                    v.put("latitude", flightDataElement.getAttribute("latitude"));
                    v.put("longitude", flightDataElement.getAttribute("longitude"));
                    v.put("altitude", flightDataElement.getAttribute("altitude"));
                    v.put("groundspeed", flightDataElement.getAttribute("groundspeed"));
                    v.put("bearing", flightDataElement.getAttribute("bearing"));
                    // "id" is passed as the null column hack argument of insert.
                    if (flightsDatabase.insert("flightdata", "id", v) == -1)
                        throw new Exception("Unable to save flight data");
                }
            }
            // Marking the transaction successful before ending it commits all deletions and
            // inserts.
            flightsDatabase.setTransactionSuccessful();
            flightsDatabase.endTransaction();
            // The helper's vacuum is called after the transaction has ended.
            dbHelperFlights.vacuum(flightsDatabase);
            flightsDatabase.close();
            dbHelperFlights.close();
        } catch (Exception ex) {
            // Any failure is logged and reported with a toast; other entries in the archive are
            // still processed.
            Logger.notice(ex);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.problemRestoring), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Restore waypoints
     *
     * @param xml XML with the waypoints
     */
    private void restoreWaypoints(String xml) {
        // Removes stored waypoints that share a name with one in the backup, then adds every
        // backed-up waypoint through Airspaces.
        try {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Do not resolve external entities
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = b.parse(new InputSource(new StringReader(xml)));
            // Waypoint elements are read in document order, the order in which doBackup listed
            // them.
            NodeList nodes = document.getElementsByTagName("waypoint");

            // Process the XML and delete those with same name existing
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                Logger.debug(String.format("Deleting '%s'", e.getTextContent()));
                // The airspace database comes from the shared DatabasePool for each deletion.
                SQLiteDatabase db = DatabasePool.getInstance().getDbAirspaces(getApplicationContext());
                // Matching is on the exact name, so all stored rows with that name are deleted.
                int rows = db.delete("waypoints", "name = ?", new String[]{e.getTextContent()});
                Logger.debug(String.format("Deleted %d rows", rows));
            }

            // Process the XML once again
            for (int i = 0; i < nodes.getLength(); i++) {
                // Second pass, run only after every same-named waypoint has been deleted.
                Element e = (Element) nodes.item(i);
                Waypoint w = new Waypoint();
                // Double.valueOf expects a dot as decimal separator, which the Locale.ROOT
                // formatting in doBackup guarantees.
                w.latitude = Double.valueOf(e.getAttribute("lat"));
                w.longitude = Double.valueOf(e.getAttribute("lon"));
                w.name = e.getTextContent();
                Logger.debug(String.format("Restoring waypoint '%s'", w.name));
                // A false result is only logged, so one failed waypoint does not stop the others.
                if (!Airspaces.addWaypoint(getApplicationContext(), w)) {
                    Logger.notice(String.format("Unable to import [%s]: %f - %f. Possibly duplicate",
                            w.name, w.latitude, w.longitude));
                }
            }
        } catch (Exception ex) {
            Logger.notice(ex);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.problemRestoring), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Loads the list of available maps
     */
    private void loadMapInfo(final Context context) {
        // Asks MapManager for the downloadable map data and keeps the lists it returns through
        // setData; installMaps reads these fields later.
        try {
            // Only setData is used; the success, error and progress callbacks are empty.
            MapManager.loadMapData(context, new CallBack() {
                @Override
                public void onSuccess(Context context, int code, String message) {

                }

                @Override
                public void onError(Context context, int code, String message) {

                }

                @Override
                public void progress(Context context, int code, String message) {

                }

                @Override
                public void setData(int tag, Object data) {
                    // Each tag fills one field; any other tag is ignored.
                    switch(tag) {
                        case 2:
                            // Unchecked casts: the map data is taken as the types installMaps
                            // reads, per-country string lists for tags 2 and 3.
                            listDataMaps = (HashMap<String, List<String>>)data;
                            break;
                        case 3:
                            listDataFiles = (HashMap<String, List<String>>)data;
                            break;
                        case 9:
                            // Tags 9, 10 and 11 carry the parallel URL, name and length lists.
                            filesURL = (ArrayList)data;
                            break;
                        case 10:
                            filesName = (ArrayList)data;
                            break;
                        case 11:
                            filesLength = (ArrayList)data;
                            break;
                    }
                }
            });
        } catch (Exception ex) {
            // A failure here is only logged, and the map fields stay unset.
            Logger.notice(ex);
        }
    }

    /**
     * Install the maps found in the backup
     * @param xml XML with the list of maps
     */
    private void installMaps(String xml, Handler handler) {
        // Show the install/progress bar
        runOnUiThread(new Runnable() {
            // The map install views are shown before parsing and hidden again at the end of the
            // method, whatever the outcome.
            @Override
            public void run() {
                mapInstallInfo.setVisibility(View.VISIBLE);
                mapProgressBar.setVisibility(View.VISIBLE);
                mapInstallCountry.setVisibility(View.VISIBLE);
            }
        });

        // Parses maps.xml and, for each map name found in the downloaded lists, starts
        // MapManager.installMap with that map's URL and size.
        try {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Do not resolve external entities
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = b.parse(new InputSource(new StringReader(xml)));
            // Each map element holds a file name written by doBackup.
            NodeList nodes = document.getElementsByTagName("map");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);

                // Retrieve the download URL and the file length
                String map = "";
                // Empty map and url with length 0 mark "not found"; the check after the searches
                // relies on this.
                String url = "";
                long length = 0;
                // Linear search over the parallel lists; if a name appears more than once, the
                // last match wins. This needs loadMapInfo to have filled the lists, otherwise the
                // access throws and the catch below shows the restore error.
                for (int j=0; j<filesName.size(); j++) {
                    if (filesName.get(j).equals(e.getTextContent())) {
                        map = filesName.get(j);
                        url = filesURL.get(j);
                        length = filesLength.get(j);
                    }
                }

                // Country name and map description
                for (Map.Entry<String, List<String>> entry : listDataFiles.entrySet()) {
                    // The country key is also used for the matching description list in
                    // listDataMaps.
                    String country = entry.getKey();
                    List<String> files =  entry.getValue();
                    // listDataMaps and listDataFiles are read as parallel per country: index j of
                    // the file list pairs with index j of the description list.
                    List<String> descr =  listDataMaps.get(country);
                    for (int j=0; j<files.size(); j++) {
                        if (files.get(j).equals(e.getTextContent())) {
                            // Final copy so the UI runnable can use the description found at this
                            // index.
                            final String desc = descr.get(j);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows the country and map description, such as "Country -
                                    // Description", for the map being installed.
                                    mapInstallCountry.setText(String.format("%s - %s",country,desc));
                                }
                            });
                        }
                    }
                }

                // The log line shows the resolved name, URL and expected byte length, or empty
                // values and zero when the name was not found.
                Logger.debug(String.format("Restoring map '%s' from '%s' (%d bytes)",map,url,length));
                // A non-empty map name means a match was found in filesName.
                if (map.length()!=0 ) {
                    final String mapFilename = map;
                    // installMap gets the map progress bar and the UI-thread handler so it can
                    // report download progress itself.
                    MapManager.installMap(getApplicationContext(),url,map,mapProgressBar,handler,length,new CallBack() {
                        /**
                         * Success on map installation
                         *
                         * @param code Exit code
                         * @param message Message to be returned
                         */
                        @Override
                        public void onSuccess(Context context, int code, String message) {
                            // Success and error are only logged; the user sees the progress and
                            // status through the views changed in progress.
                            Logger.notice(String.format("Map successfully installed. Exit code: %d",code));
                            Logger.notice(message);
                        }

                        /**
                         * Error on map installation
                         *
                         * @param code Exit code
                         * @param message Message to be returned
                         */
                        @Override
                        public void onError(Context context, int code, String message) {
                            Logger.crit(String.format("Unable to install map '%s'. Error code: %d",mapFilename, code));
                            Logger.crit(message);
                        }

                        @Override
                        public void progress(Context context, int code, String message) {
                            // For code 101, .db and .dbzip files switch the bar to indeterminate
                            // with a preparing message, and other files are shown as installed.
                            if (code == 101) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // For .db/.dbzip maps show a progress bar with indeterminate mode
                                        if (mapFilename.endsWith(".db") || mapFilename.endsWith(".dbzip")) {
                                            mapProgressBar.setIndeterminate(true);
                                            mapInstallInfo.setText(getString(R.string.mapInstallingPrepare));
                                        }
                                        else {
                                            mapProgressBar.setIndeterminate(false);
                                            mapInstallInfo.setText(getString(R.string.mapInstalled));
                                            mapInstallInfo.setTextColor(Color.GRAY);
                                            // The tag records the installed file name with an
                                            // "INFO_" prefix.
                                            mapInstallInfo.setTag("INFO_"+mapFilename);
                                        }
                                    }
                                });
                            }
                            else if (code == 102) {
                                // Code 102 switches the bar back to determinate and shows the
                                // installed message with the same tag.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapProgressBar.setIndeterminate(false);
                                        mapInstallInfo.setText(getString(R.string.mapInstalled));
                                        mapInstallInfo.setTextColor(Color.GRAY);
                                        mapInstallInfo.setTag("INFO_"+mapFilename);
                                    }
                                });
                            }
                            else if (code > 0 && code < 10) {
                                // Codes 1 to 9 show the callback's message text as the status.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapInstallInfo.setText(message);
                                    }
                                });
                            }
                        }

                        @Override
                        public void setData(int tag, Object data) {

                        }
                    });
                }
                else {
                    // A map name missing from the downloaded lists cannot be installed; it is
                    // logged and reported with a toast, and the loop goes on to the next map.
                    Logger.crit(String.format("Unknown data for map '%s'. It should NOT happens...",e.getTextContent()));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.problemRestoring), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Parse errors, or map lists never filled by loadMapInfo, end here with a restore
            // error toast.
            Logger.notice(ex);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.problemRestoring), Toast.LENGTH_LONG).show();
                }
            });
        }

        // Hide the install/progress bar
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The map install views are hidden once the loop has finished or failed.
                mapInstallInfo.setVisibility(View.GONE);
                mapProgressBar.setVisibility(View.GONE);
                mapInstallCountry.setVisibility(View.GONE);
            }
        });
    }
}
