package de.ralvavo.simplevfr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.MapManager;
import de.ralvavo.simplevfr.util.NearestAirport;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.Weather;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import net.zenratix.network.asyncsocket.AsyncConnection;
import net.zenratix.network.asyncsocket.ConnectionHandler;

/**
 * This is the main activity of the app.
 * MyOfflineMapView is used as the map drawing region. All aviation related
 * information is displayed
 *
 */

public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {

   /**
    * Period of the screen update timer in milliseconds, also used as the minimum gap between two
    * updates.
    */
   private static long SCREENUPDATE_TIME = 500;

    /**
     * Static, so it is read in init without an instance of the receiver.
     */
    public static boolean networkAvailable;

    private boolean forceDisplayElements = true;
    /**
     * Starts with an empty provider name and is filled in place by init, either from a cached fix
     * or from the defaults.
     */
    public Location currentLocation = new Location("");
    private boolean hasInit = false;
    private boolean currentlyDisplayingAirspacesOverFL100;
    private LocationManager locationManager;
    public MyOfflineMapView offlineMapView;
    private ImageView scaleIndicator;
    private ImageView verticalProfile;
    private ImageView hsi;
    private ImageView stratuxIcon;
    private Button qnhButton;
    private ImageButton zoomInButton, zoomOutButton, centerButton, saveFlightButton, northUpButton, switchMapButton, lockUnlockButton, hsiButton;
    private RelativeLayout mapContainer;
    private boolean stratuxConnected = false;
    private AsyncConnection stratuxConnection = null;
    private AlarmManager alarmManager;
    private PendingIntent reconnectStratuxIntent, manageStratuxIntent;
    private long lastDisplayStratuxObjects = 0;
    public SharedPreferences sharedPreferences;
    public boolean hasElevationData = false;
    private NearestAirport nearestAirfield = null;
    private boolean isUpdatingScreen = false, isOnMainScreen = true;
    private Timer updateScreenTimer;
    private long lastUpdateScreen;
    public static float dp;

    // globals needed by other classes
    public static String mainDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SimpleVFR/";

    public static String dataDir = mainDir + "data/";
    public static String mapDir = mainDir + "maps/";
    public static String ownMapDir= mainDir + "ownmaps/";
    public static String logDir = mainDir + "logs/";
    public static String routeDir = mainDir + "routes/";

    private TextView altitudeTitle;
    private TextView altitudeTV;
    private TextView trackTitle;
    private TextView trackTV;
    private TextView gsTitle;
    private TextView gsTV;
    private TextView nSatTitle;
    private TextView nSatTV;
    private TextView timeTitle;
    private TextView timeTV;
    private TextView nearestAirfieldTitle;
    private TextView nearestAirfieldElement;
    private LinearLayout directToNearest1;
    private LinearLayout directToNearest2;
    private TextView currentFISTitle;
    private TextView currentFISElement;
    private LinearLayout routeInfoETABlock;
    private TextView routeInfoETATitle, routeInfoETATV;
    private LinearLayout routeInfoETOBlock;
    private TextView routeInfoETOTitle, routeInfoETOTV;
    private LinearLayout routeInfoBlock;
    private LinearLayout routeInfoWPBlock;
    private LinearLayout altitudeBlock;
    private LinearLayout trackBlock;
    private LinearLayout gsBlock;
    private LinearLayout nSatelliteBlock;
    private LinearLayout timeBlock;
    private TextView routeInfoWPTV;
    private TextView routeInfoWPTitle;
    private LinearLayout routeInfoDistanceBlock;
    private LinearLayout routeInfoHeadBlock;
    private TextView routeInfoDistanceTitle, routeInfoDistanceTV;
    private TextView routeInfoHeadTV;
    private TextView routeInfoHeadTitle;
    private String currentFIS, altitude, track, gs;

    private void init(boolean checkIfNewMapsAvailable) {
        Logger.notice("Starting App");

        // Main UI elements
        hsiButton = findViewById(R.id.hsiButton); hsiButton.setVisibility(View.INVISIBLE);
        qnhButton = findViewById(R.id.qnhButton); qnhButton.setVisibility(View.GONE);
        centerButton = findViewById(R.id.centerButton); centerButton.setVisibility(View.INVISIBLE);
        switchMapButton = findViewById(R.id.switchMapButton); switchMapButton.setVisibility(View.INVISIBLE);
        northUpButton = findViewById(R.id.northUpButton);
        lockUnlockButton = findViewById(R.id.lockUnlockButton);
        scaleIndicator = findViewById(R.id.scaleIndicator);
        verticalProfile = findViewById(R.id.verticalProfile);
        mapContainer = findViewById(R.id.mapContainer);
        hsi = findViewById(R.id.hsi); hsi.setVisibility(View.GONE);
        stratuxIcon = findViewById(R.id.stratuxInfo); stratuxIcon.setVisibility(View.GONE);
        zoomInButton = findViewById(R.id.zoomIn);
        zoomOutButton = findViewById(R.id.zoomOut);
        saveFlightButton = findViewById(R.id.saveFlight);
        currentFISTitle = findViewById(R.id.currentFISStr);
        currentFISElement = findViewById(R.id.currentFIS);
        nearestAirfieldTitle = findViewById(R.id.nearestAirfieldStr);
        nearestAirfieldElement = findViewById(R.id.nearestAirfield);
        directToNearest1 = findViewById(R.id.directToNearest1);
        directToNearest2 = findViewById(R.id.directToNearest2);

        altitudeTitle = findViewById(R.id.altitudeTitle);
        altitudeTV = findViewById(R.id.altitude);
        trackTitle = findViewById(R.id.trackTitle);
        trackTV = findViewById(R.id.track);
        gsTitle = findViewById(R.id.gsTitle);
        gsTV = findViewById(R.id.gs);
        nSatTitle = findViewById(R.id.nSatelliteTitle);
        nSatTV = findViewById(R.id.nSatellite);
        timeTitle = findViewById(R.id.timeTitle);
        timeTV = findViewById(R.id.time);
        routeInfoWPBlock = findViewById(R.id.routeInfoWPBox);
        routeInfoWPTV = findViewById(R.id.routeInfoWP);
        routeInfoWPTitle = findViewById(R.id.routeInfoWPTitle);
        routeInfoDistanceTV = findViewById(R.id.routeInfoDistance);
        routeInfoDistanceTitle = findViewById(R.id.routeInfoDistanceTitle);
        routeInfoHeadTitle = findViewById(R.id.routeInfoHeadTitle);
        routeInfoHeadTV = findViewById(R.id.routeInfoHead);
        routeInfoETOTitle = findViewById(R.id.routeInfoETOTitle);
        routeInfoETOTV = findViewById(R.id.routeInfoETO);
        routeInfoETATitle = findViewById(R.id.routeInfoETATitle);
        routeInfoETATV = findViewById(R.id.routeInfoETA);
        routeInfoETABlock = findViewById(R.id.routeInfoETABlock);
        routeInfoBlock = findViewById(R.id.routeInfo);
        routeInfoDistanceBlock = findViewById(R.id.routeInfoDistanceBlock);
        routeInfoHeadBlock = findViewById(R.id.routeInfoHeadBlock);
        routeInfoETOBlock = findViewById(R.id.routeInfoETOBlock);
        altitudeBlock = findViewById(R.id.altitudeBlock);
        trackBlock = findViewById(R.id.trackBlock);
        gsBlock = findViewById(R.id.gsBlock);
        nSatelliteBlock = findViewById(R.id.nSatelliteBlock);
        timeBlock = findViewById(R.id.timeBlock);

        // Set color schema
        setColorSchema();

        // create all application directories
        int nMaps = createAllAppDirectories();

        // purge all old weather data files
        Weather weather = new Weather();
        // Old weather files are purged on every start, before any new data is requested.
        weather.purgeOldData(getApplicationContext());

        // Title and value both open the same position info menu, so a touch anywhere on the
        // altitude block works.
        altitudeTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return positionInfoMenu(view, motionEvent);
            }
        });
        altitudeTV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return positionInfoMenu(view, motionEvent);
            }
        });

        // init map
        offlineMapView = findViewById(R.id.map);
        // The map view is initialised before its directory is set, and the directory before
        // loadMaps reads from it.
        offlineMapView.init(this, this);
        Logger.debug("Using directory '" + mapDir + "' for map files");
        offlineMapView.setMapDirectory(mapDir);
        // Zoom is limited to the range 7.0 to 16.0.
        offlineMapView.setZoomFactor(7.0, 16.0);
        Logger.notice("Loading maps");
        offlineMapView.loadMaps();

        // Draw position info layer
        displayPositionInfo();

        // Draw vertical profile of airspaces
        displayVerticalProfile();

        // set alarms for updating weather data
        setAlarmForWeather(true);

        // get dp value
        dp = getResources().getDisplayMetrics().densityDpi/160f;

        // Starting location manager
        Logger.notice("Starting location manager");
        // Must be assigned before the getLastKnownLocation calls below.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        initGPS();
        initPressure();

        // get last known location
        Logger.debug("Getting last known location via GPS");
        // GPS is tried first and the network provider only as a fallback. Either can return null
        // when it has no cached fix.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if( location == null ) {
            Logger.debug("No last location over GPS. Trying via network provider");
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if( location == null ) {
            // Still no valid location. Setting default values
            // pretty close to Dresden ;-)
            Logger.debug("No last location over GPS or network provider. Setting default");
            // No fix from either provider, so fixed default coordinates, altitude and bearing are
            // used. In this branch the map is not centred on them.
            currentLocation.setLatitude(51.134333333333);
            currentLocation.setLongitude(13.768);
            currentLocation.setAltitude(120);
            currentLocation.setBearing(190);
        } else {
            Logger.debug("Last location valid: " + location);
            currentLocation.set(location);
            centerMap(null);
        }
        // Saved in both branches, so the default position is stored too when no real fix exists.
        saveLastKnownLocation(currentLocation);

        // set flag  for showing airspaces over FL100
        if( !sharedPreferences.getBoolean("settingsAirspacesOverFL100", false) && sharedPreferences.getBoolean("settingsAirspacesOverFL100AutoDisplay", false) ) {
            // The threshold is kept in feet as a string preference and defaults to "8000". A
            // non-numeric value makes parseDouble throw NumberFormatException.
            double alt = Double.parseDouble(sharedPreferences.getString("settingsAirspacesOverFL100AutoDisplayAltitude", "8000"));
            // Feet to metres by dividing by 3.28. With the default, the upper airspaces switch on
            // at or above 8000/3.28 ≈ 2439 m.
            if( currentLocation.getAltitude() >= alt/3.28 ) {
                if( !currentlyDisplayingAirspacesOverFL100 ) {
                    currentlyDisplayingAirspacesOverFL100 = true;
                }
            } else {
                // Hysteresis: they switch off only at or below (8000-500)/3.28 ≈ 2287 m. Between
                // the two heights the current state is kept, so the display does not flicker
                // around the threshold.
                if( currentLocation.getAltitude() <= (alt-500)/3.28 && currentlyDisplayingAirspacesOverFL100 ) {
                    currentlyDisplayingAirspacesOverFL100 = false;
                }
            }
        }

        // set update intervals
        setUpdateIntervals();

        Logger.notice("App started");

        // Forcing activity to stay on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // set flag to force information elements be drawn
        forceDisplayElements=true;

        // set flag that app has initialised
        hasInit = true;

        // Display info that the app is not official, if not done previously
        if( !sharedPreferences.contains("NONOFFICIAL") ) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.infoNotOfficialTitle));
            alertDialog.setMessage(getString(R.string.infoNotOfficial));
            alertDialog.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("NONOFFICIAL", true);
                    editor.commit();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.create().show();
        }

        // force user to install airspace data and maps if missing
        boolean noAirspaceData = false;
        if( !Airspaces.hasAirspaceData(this) ) {
            noAirspaceData = true;
        }
        // nMaps is 0 both when no .sqlite file exists and when the map directory was just created.
        // If the earlier notice is also pending, both dialogs stack.
        if( noAirspaceData || nMaps==0 ) {
            Logger.notice("No airspace data or maps. Forcing user to install them");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.noMapsTitle));
            alertDialog.setMessage(getString(R.string.noMapsText));
            alertDialog.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent manageMapsIntent = new Intent(MainActivity.this, ManageMapsActivity.class);
                    startActivityForResult(manageMapsIntent, 0);
                }
            });
            alertDialog.setNeutralButton(getString(R.string.restoreDataFromBackup), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent backupRestoreIntent = new Intent(MainActivity.this, BackupRestoreActivity.class);
                    // The NOBACKUP extra tells the restore screen it was opened because data is
                    // missing.
                    backupRestoreIntent.putExtra("NOBACKUP", true);
                    startActivityForResult(backupRestoreIntent, 0);
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.create().show();
        }

        // check for new maps
        if( checkIfNewMapsAvailable && MainActivity.networkAvailable && NetworkStateReceiver.isOnline(500) ) {
            if( MapManager.checkNewEntries(this) ) {
                Logger.notice( "New maps available" );
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                // The string resource holds a literal backslash-n, which is replaced by the
                // platform line separator.
                alertDialog.setMessage(getString(R.string.newMapsAvailableText).replace("\\n", System.getProperty("line.separator")));
                alertDialog.setPositiveButton(getString(R.string.newMapsAvailableDownloadBtn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // disable stratux alarms and disconnect stratux in case we are connected to it
                        if( sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX") ) {
                            Logger.debug("Disabling stratux alarms");
                            if( reconnectStratuxIntent != null ) alarmManager.cancel(reconnectStratuxIntent);
                            if( manageStratuxIntent != null ) alarmManager.cancel(manageStratuxIntent);
                            if( stratuxConnection != null ) stratuxConnection.disconnect();
                            stratuxConnected = false;
                            stratuxIcon.setVisibility(View.GONE);
                        }
                        // disable OGN alarms and make sure traffic is disconnected
                        if( sharedPreferences.getString("collisionWarning", "NONE").equals("OGN") ) {
                            Logger.debug("Disabling OGN alarms");
                            if( reconnectStratuxIntent != null ) alarmManager.cancel(reconnectStratuxIntent);
                            if( manageStratuxIntent != null ) alarmManager.cancel(manageStratuxIntent);
                            if( stratuxConnection != null ) stratuxConnection.disconnect();
                            stratuxConnected = false;
                            stratuxIcon.setVisibility(View.GONE);
                        }
                        // go to map manager
                        Intent manageMapsIntent = new Intent(MainActivity.this, ManageMapsActivity.class);
                        startActivityForResult(manageMapsIntent, 0);
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.newMapsAvailableLaterBtn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.create().show();
            }
        }

        // read circuit JPG
        Airports.readCircuitJPG(this);

        // check for elevation data and calculate width of raster
        Airspaces.calculareElevationRasterWidth(this);

        // check if we have elevation data
        hasElevationData = Airspaces.hasElevationData(this);

        // garbage collection
        Logger.debug("End of init, collecting garbage");
        Runtime.getRuntime().gc();

        // when app is started by opening a compatible file from external file manager
        Uri fileUri = getIntent().getData();
        if( fileUri != null ) {
            // The data is cleared from the intent so that a later run of init with the same intent
            // does not open the file again.
            getIntent().setData(null);
            try {
                openFile(fileUri);
            } catch (Exception e) {
                Logger.notice("Unable to open file");
                Logger.notice(e);
                // A file that cannot be opened ends the activity rather than leaving it half set
                // up.
                finish();
            }
        }

    }

    /**
     * Create all directories needed for this application
     * and return the number of installed maps
     */
    private int createAllAppDirectories() {
        // cache directory
        File cacheDir = new File(getCacheDir(), "flights/");
        if( !cacheDir.exists() || !cacheDir.isDirectory() ) {
            Logger.notice("No directory " + getCacheDir() + "flights/. Creating it...");
            cacheDir.mkdirs();
        }
        // map directories
        File mainDirPath = new File(mapDir);
        int nMaps = 0;
        if( !mainDirPath.exists() || !mainDirPath.isDirectory() ) {
            Logger.notice("No directory " + mainDir + ". Creating it...");
            mainDirPath.mkdirs();
        } else {
            // directory exists. check for maps
            File[] fileArray = mainDirPath.listFiles();
            // listFiles returns null when the directory cannot be read, and that counts as no
            // maps.
            if( fileArray != null ) {
                for (File file : fileArray) {
                    if (file.getName().endsWith(".sqlite")) {
                        nMaps++;
                    }
                }
            }
        }
        File ownMapsDir = new File(ownMapDir);
        if( !ownMapsDir.exists() || !ownMapsDir.isDirectory() ) {
            Logger.notice("No directory " + ownMapDir + ". Creating it...");
            ownMapsDir.mkdirs();
        }
        Logger.debug("Installed maps: " + nMaps);
        // data directory
        File dataDirPath = new File(dataDir);
        if( !dataDirPath.exists() || !dataDirPath.isDirectory() ) {
            Logger.notice("No directory " + dataDir + ". Creating it...");
            dataDirPath.mkdirs();
        }
        // route directory
        File routeDirPath = new File(routeDir);
        if( !routeDirPath.exists() || !routeDirPath.isDirectory() ) {
            Logger.notice("No directory " + routeDir + ". Creating it...");
            routeDirPath.mkdirs();
        }
        // logs directory
        File logsDirPath = new File(logDir);
        if( !logsDirPath.exists() || !logsDirPath.isDirectory() ) {
            Logger.notice("No directory " + logDir + ". Creating it...");
            logsDirPath.mkdirs();
        }
        return nMaps;
    }

    private void updateScreenSubsystem() {
        // Starting from 0 lets the very first timer tick pass the time check at once.
        lastUpdateScreen = 0;
        updateScreenTimer = new Timer();
        updateScreenTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs at most once per SCREENUPDATE_TIME ms since the last accepted tick, and
                // only while the main screen is shown. The UI work itself is posted to the UI
                // thread, because this timer thread must not touch views.
                if( System.currentTimeMillis() > lastUpdateScreen+SCREENUPDATE_TIME && isOnMainScreen && !isUpdatingScreen ) {
                    isUpdatingScreen = true;
                    lastUpdateScreen = System.currentTimeMillis();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                periodicalScreenUpdate();

                                // Collision warning and traffic objects are redrawn only when at
                                // least 1000 ms have passed since lastDisplayStratuxObjects. This
                                // is slower than the 500 ms screen cycle.
                                if( System.currentTimeMillis() >= lastDisplayStratuxObjects+1000 ) {
                                    displayCollisionWarning();
                                    displayStratuxObjects();
                                }
                            } catch(Exception e) {
                                Logger.notice(e);
                            }
                        }
                    });
                    isUpdatingScreen = false;
                }
            }
        }, 0, SCREENUPDATE_TIME);
    }

}
