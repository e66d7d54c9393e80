package de.ralvavo.simplevfr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.barbeaudev.geotools.referencing.operation.transform.EarthGravitationalModel;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Utils.PermissionUtils;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.myofflinemap.Views.PermissionActivity;
import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.FlightRecordDBHelper;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.NewsDialog;
import de.ralvavo.simplevfr.util.OGNManager;
import de.ralvavo.simplevfr.util.OwnMapBounding;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.Storage;
import de.ralvavo.simplevfr.util.StratuxObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import net.zenratix.network.asyncsocket.ConnectionHandler;

public class MainActivity extends AppCompatActivity
        implements
            MapListener,
            GeoPointListener,
            PermissionResultListener.PermissionListener,
            LocationListener,
            GpsStatus.Listener,
            NetworkStateReceiver.NetworkStateReceiverListener,
            ConnectionHandler,
            SensorEventListener {

    private TextView nearestAirfieldTitle;
    private TextView nearestAirfieldElement;
    // SQL list of airport categories to consider when looking for the nearest airfield
    private String nearestAirfieldWhere;
    public static ArrayList<RoutePoint> currentRoute;
    public static int currentRoutePoint;
    public static String currentRouteName;

    public static List<Sensor> sensorList;
    private SensorManager sensorManager = null;

    private AlarmManager alarmManager;
    private PendingIntent manageStratuxIntent;
    private PendingIntent reconnectStratuxIntent;
    private PendingIntent getWeatherIntent;

    // available OWN maps bounding boxes
    public static ArrayList<OwnMapBounding> ownMapsBoundaries;

    // application Context
    public static Context appContext;
    public static Context mainContext;

    public static String arToken;
    public static long arTokenExpire;

    // unique device id
    public static String deviceUUID;

    // display dimension
    public static DisplayMetrics deviceDimension;

    // storage directories
    public static String mainDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SimpleVFR/";
    public static String dataDir = MainActivity.mainDir + "data/";
    public static String mapDir = MainActivity.mainDir + "maps/";
    public static String ownMapDir = MainActivity.mainDir + "ownmaps/";
    public static String logDir = MainActivity.mainDir + "logs/";
    public static String routeDir = MainActivity.mainDir + "routes/";

    // network state
    public static boolean networkAvailable;
    private NetworkStateReceiver networkStateReceiver;

    /*
    MY OFFLINE MAP VIEW START
     */
    public MyOfflineMapView offlineMapView;
    /*
    MY OFFLINE MAP VIEW END
     */

    /**
     * Default DB Handling
     */
    private FlightRecordDBHelper flightRecordDBHelper;
    private SQLiteDatabase flightRecordDB;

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
    private TextView currentFISTitle;
    private TextView currentFISElement;
    private TextView routeInfoWPTitle;
    private TextView routeInfoWPTV;
    private TextView routeInfoDistanceTV;
    private TextView routeInfoDistanceTitle;
    private TextView routeInfoHeadTitle;
    private TextView routeInfoHeadTV;
    private TextView routeInfoETOTitle;
    private TextView routeInfoETOTV;
    private TextView routeInfoETATitle;
    private TextView routeInfoETATV;
    private LinearLayout directToNearest1;
    private LinearLayout directToNearest2;

    private LinearLayout altitudeBlock;
    private LinearLayout trackBlock;
    private LinearLayout gsBlock;
    private LinearLayout nSatelliteBlock;
    private LinearLayout timeBlock;
    private LinearLayout routeInfoWPBlock;
    private LinearLayout routeInfoDistanceBlock;
    private LinearLayout routeInfoHeadBlock;
    private LinearLayout routeInfoETOBlock;
    private LinearLayout routeInfoETABlock;

    // currently shown flight values
    private String altitude;
    private String gs;
    private String track;

    private long lastReceivedGPGSV;
    private long lastReceivedGPGGA;
    private boolean hasStratuxGPRMC;
    private boolean hasStratuxGPGGA;
    private int gpsSource;
    private static int GPS_SOURCE_INTERNAL = 1;

    private int stratuxNSatellites;
    private long lastStratuxGPSMessage;
    private HashMap<String, StratuxObject> stratuxObjects;

    // current configuration settings
    public SharedPreferences sharedPreferences;

    private OGNManager ognManager;

    // is an external SD located in phone
    public static boolean hasExternalSDCard = false;

    // location of main dir (on sd card or in phone)
    private String mainDirPosition = "intern";

    public static MainActivity self;

    /**
     * Are we in debug mode?
     */
    public static boolean debugActive = false;

    // did we find our EGM model
    private EarthGravitationalModel earthGravitationalModel;

    // do we automatically zoom the circuit
    private boolean autoZoomCircuit;

    private float airborneSpeed;

    public int currentOrientation = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so that anything reaching the activity through the static reference during
        // the rest of onCreate finds this instance.
        self = this;
        // The theme has to be applied before super.onCreate and setContentView, otherwise the
        // layout is inflated with the manifest theme.
        setTheme(R.style.AppThemeNoTitle);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This replaces the default handler for every thread in the process, not just the UI
        // thread.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        currentOrientation = getResources().getConfiguration().orientation;
        if (sensorManager==null)
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // This lists all sensors, whatever their type. The list is static and is replaced on each
        // onCreate.
        sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        ognManager = new OGNManager();
        // Zero means "never received". The Stratux flags start false until their sentences arrive.
        lastReceivedGPGSV = 0;
        lastReceivedGPGGA = 0;
        hasStratuxGPRMC = false;
        hasStratuxGPGGA = false;
        gpsSource = GPS_SOURCE_INTERNAL;
        stratuxNSatellites = 0;
        lastStratuxGPSMessage = 0;
        arToken = null;
        arTokenExpire = 0;
        stratuxObjects = new HashMap<>();

        if (Storage.isEmulator()) {
            debugActive = true;
            Logger.debug("Running on emulator. Enabling debug log");
        }

        // EGM
        try {
            earthGravitationalModel = new EarthGravitationalModel();
            earthGravitationalModel.load(getAssets().open("egm180.nor"), "egm180.nor");
        } catch (Exception e) {
            Logger.notice(e);
            earthGravitationalModel = null;
        }

        deviceDimension = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(deviceDimension);

        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // This is the starting value only. networkAvailable is updated later through the
        // registered receiver's listener callback.
        networkAvailable = networkStateReceiver.hasNetwork(this);

        // When the internal and the external storage paths are equal, there is no separate SD
        // card.
        if (!Storage.getStoragePath(this, false).equals(Storage.getStoragePath(this, true))) {
            Logger.debug("External SD card detected.");
            hasExternalSDCard = true;
        }

        // Must come before createConditionForNearestAirfield and every settings check below,
        // because all of them read sharedPreferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // create template for SQL WHERE to show only airport categories defined in settings
        createConditionForNearestAirfield();


        /*
        GET config settings
        */
        appContext = getApplicationContext();
        mainContext = this;

        // The UUID is generated once and persisted. commit() is synchronous, so later reads in
        // this method already see it.
        if (sharedPreferences.getString("deviceUUID", "").length() == 0) {
            deviceUUID = UUID.randomUUID().toString();

            SharedPreferences.Editor editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("deviceUUID", deviceUUID);
            editSharedPreferences.commit();
        } else {
            deviceUUID = sharedPreferences.getString("deviceUUID", "");
        }
        Logger.notice(String.format("Device UUID is: %s", deviceUUID));

        // A missing key returns the default "DARK" and is not written. Only an explicitly stored
        // empty string is repaired here.
        if (sharedPreferences.getString("colorSchema", "DARK").length() == 0) {
            SharedPreferences.Editor editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("colorSchema", "DARK");
            editSharedPreferences.commit();
        }

        // correct Stratux IP if it contains a whitespace
        if (sharedPreferences.getString("stratuxIP", "").contains(" ")) {
            SharedPreferences.Editor editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("stratuxIP", sharedPreferences.getString("stratuxIP", "").replaceAll(" ", ""));
            editSharedPreferences.commit();
            Logger.notice(String.format("Stratux IP contains spaces. Corrected to '%s'", sharedPreferences.getString("stratuxIP", "")));
        }

        // check if the old option, "useStratux", is set and if yes, switch the collision warning to "stratux"
        if (sharedPreferences.getBoolean("useStratux", false)) {
            SharedPreferences.Editor editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("collisionWarning", "STRATUX");
            editSharedPreferences.commit();
        }
        // now delete the old option
        SharedPreferences.Editor editSharedPreferences = sharedPreferences.edit();
        editSharedPreferences.remove("useStratux");
        editSharedPreferences.commit();

        // make sure settingsAirspacesE is set
        if (!sharedPreferences.contains("settingsAirspacesE")) {
            editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putBoolean("settingsAirspacesE", false);
            editSharedPreferences.commit();
        }

        // Because of the "0" default, this only triggers for a stored empty string. A missing key
        // is left missing.
        if (sharedPreferences.getString("altitudeCorrection", "0").equals("")) {
            editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("altitudeCorrection", "0");
            editSharedPreferences.commit();
        }
        if (sharedPreferences.getString("stratuxAltitudeCorrection", "0").equals("")) {
            editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("stratuxAltitudeCorrection", "0");
            editSharedPreferences.commit();
        }
        // These defaults are stored as strings because they are read with getString and parsed
        // later. airborneSpeed, for example, goes through Float.parseFloat below.
        if (!sharedPreferences.contains("gpsUpdateInterval")) {
            editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("gpsUpdateInterval", "200");
            editSharedPreferences.commit();
        }
        if (!sharedPreferences.contains("airborneSpeed")) {
            editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("airborneSpeed", "50");
            editSharedPreferences.commit();
        }
        if (!sharedPreferences.contains("settingsPopupDistanceToAirportMinutes")) {
            editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("settingsPopupDistanceToAirportMinutes", "5");
            editSharedPreferences.commit();
        }
        if (!sharedPreferences.contains("settingsMaps")) {
            editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("settingsMaps", "intern");
            editSharedPreferences.commit();
        }

        // Any value other than "intern" selects the external SD card path.
        if (sharedPreferences.getString("settingsMaps", "intern").equals("intern")) {
            Logger.notice("Maps on internal memory (" + Storage.getStoragePath(this, false) + ")");
            // For example, a storage path "/storage/emulated/0" gives the mainDir
            // "/storage/emulated/0/SimpleVFR/".
            mainDir = Storage.getStoragePath(this, false) + "/SimpleVFR/";
            mainDirPosition = "intern";
        } else {
            Logger.notice("Maps on external SD card (" + Storage.getStoragePath(this, true) + ")");
            mainDir = Storage.getStoragePath(this, true) + "/SimpleVFR/";
            mainDirPosition = "sdcard";
        }

        // The static initializers built these from the default mainDir. They must be rebuilt after
        // mainDir changes, or they keep pointing at the old location. For example, dataDir becomes
        // mainDir + "data/".
        dataDir = mainDir + "data/";
        mapDir = mainDir + "maps/";
        ownMapDir = mainDir + "ownmaps/";
        logDir = mainDir + "logs/";
        routeDir = mainDir + "routes/";
        Logger.debug("mainDir: [" + mainDir + "]");
        Logger.debug("mapDir: [" + mapDir + "]");
        Logger.debug("ownMapDir: [" + ownMapDir + "]");
        Logger.debug("dataDir: [" + dataDir + "]");
        Logger.debug("logDir: [" + logDir + "]");
        Logger.debug("routeDir: [" + routeDir + "]");

        // initiate boundary array of available own maps
        ownMapsBoundaries = new ArrayList<>();

        initDrawElements();

        if (sharedPreferences.getBoolean("debugEnabled", false)) {
            MainActivity.startGeneratingDebugLog(mainContext, true);
        }
        // Defaults to true when the setting has never been saved.
        if (sharedPreferences.getBoolean("autoZoomCircuit", true)) {
            autoZoomCircuit = true;
        } else {
            autoZoomCircuit = false;
        }
        Logger.notice("Creating alarm system");
        // registering alarm
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Request code 1 is also used for GET_WEATHER. The PendingIntents stay distinct only
            // because their actions differ.
            manageStratuxIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent("de.ralvavo.simplevfr.MANAGE_STRATUX"), PendingIntent.FLAG_UPDATE_CURRENT);
            if (manageStratuxIntent != null) {
                // One AlarmReceiver handles all three actions. An action is registered only when
                // its PendingIntent could be created.
                registerReceiver(AlarmReceiver, new IntentFilter("de.ralvavo.simplevfr.MANAGE_STRATUX"));
            } else {
                Logger.notice("Unable to create alarm for 'manage stratux intent'");
            }
            reconnectStratuxIntent = PendingIntent.getBroadcast(getApplicationContext(), 2, new Intent("de.ralvavo.simplevfr.RECONNECT_STRATUX"), PendingIntent.FLAG_UPDATE_CURRENT);
            if (reconnectStratuxIntent != null) {
                registerReceiver(AlarmReceiver, new IntentFilter("de.ralvavo.simplevfr.RECONNECT_STRATUX"));
            } else {
                Logger.notice("Unable to create alarm for 'reconnect stratux intent'");
            }
            getWeatherIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent("de.ralvavo.simplevfr.GET_WEATHER"), PendingIntent.FLAG_UPDATE_CURRENT);
            if (getWeatherIntent != null) {
                registerReceiver(AlarmReceiver, new IntentFilter("de.ralvavo.simplevfr.GET_WEATHER"));
            } else {
                Logger.notice("Unable to create alarm for 'get weather intent'");
            }
        } else {
            Logger.notice("Unable to create alarm manager");
        }

        currentRoute = new ArrayList<>();
        // -1 means that no route point is active. The route state is static and is reset on every
        // onCreate.
        currentRoutePoint = -1;
        currentRouteName = null;

        altitude = "0";
        gs = "0";
        track = "0";

        Logger.notice("Initializing App");
        // The listener is set before PermissionActivity is started, so that its result can reach
        // this activity.
        PermissionResultListener.getInstance().setListener(this);
        if (!PermissionUtils.hasPermissions(this)) {
            Logger.notice("Getting permission from user");
            // init is not called on this path or on the copy path. The app starts only after the
            // permission or copy step returns.
            startActivity(new Intent(this, PermissionActivity.class));
        } else {
            // A pending data copy takes priority over a normal start. Request code 6 identifies
            // its result.
            if (sharedPreferences.getString("HASTOCOPYDATA", null) != null) {
                Intent intent = new Intent(this, CopyFilesActivity.class);
                intent.putExtra("FROM", sharedPreferences.getString("HASTOCOPYDATA", null));
                intent.putExtra("TO", sharedPreferences.getString("settingsMaps", "intern"));
                startActivityForResult(intent, 6);
            } else {
                Logger.notice("All permission granted. Starting app");
                init(true);
            }
        }

        // The defaults above guarantee that the key exists. A stored non-numeric string still
        // throws NumberFormatException here.
        airborneSpeed = Float.parseFloat(sharedPreferences.getString("airborneSpeed", "50"));

        if (sharedPreferences.getBoolean("flightRecordAutoDelete", false)) {
            flightRecordDBHelper = new FlightRecordDBHelper(getApplicationContext());
            flightRecordDB = flightRecordDBHelper.getWritableDatabase();
            // Flights are purged using the hold value, which defaults to "5" when unset. The
            // database is vacuumed and closed straight away, because it is only opened for this
            // purge.
            flightRecordDBHelper.purgeOldFlights(flightRecordDB, Integer.parseInt(sharedPreferences.getString("flightRecordAutoDeleteHold", "5")));
            flightRecordDBHelper.vacuum(flightRecordDB);
            flightRecordDB.close();
            flightRecordDBHelper.close();
        }

        // News is skipped both without a network and when the user turned it off. The log text
        // mentions only the first case.
        if (!networkAvailable||!sharedPreferences.getBoolean("getNews", true)) {
            Logger.debug("No internet connection. DON'T get news");
        } else {
            // we have an internet connection. check if there are news
            if (NetworkStateReceiver.isOnline(500)) {
                NewsDialog newsDialog = new NewsDialog(this);
                if (newsDialog.checkNews()) {
                    newsDialog.show();
                }
            }
        }
    }

    /**
     * This toggles the schema. Any stored value other than "BRIGHT", including "DARK", switches to
     * "BRIGHT". offlineMapView must already be initialized before this click handler runs.
     */
    public void changeColorSchema(View view) {
        if (sharedPreferences.getString("colorSchema", "DARK").equals("BRIGHT")) {
            SharedPreferences.Editor editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("colorSchema", "DARK");
            editSharedPreferences.commit();
        } else {
            SharedPreferences.Editor editSharedPreferences = sharedPreferences.edit();
            editSharedPreferences.putString("colorSchema", "BRIGHT");
            editSharedPreferences.commit();
        }
        setColorSchema();
        manageHSI(appContext, offlineMapView.getMapUtils().getMap());
    }

    /**
     * The dark colours are the fallback, so any schema value other than "BRIGHT" renders dark.
     * Every view field used here must already be bound.
     */
    private void setColorSchema() {
        Logger.notice("Setting color schema");
        int textC = getResources().getColor(R.color.colorSchemaDarkForeground);
        int backC = getResources().getColor(R.color.colorSchemaDarkBackground);
        Drawable background = this.getDrawable(R.drawable.background_infoelement);
        if (sharedPreferences.getString("colorSchema", "DARK").equals("BRIGHT")) {
            textC = getResources().getColor(R.color.colorSchemaBrightForeground);
            backC = getResources().getColor(R.color.colorSchemaBrightBackground);
            background = this.getDrawable(R.drawable.background_infoelement_bright);
        }
        directToNearest1.setBackgroundColor(backC);
        directToNearest2.setBackgroundColor(backC);
        altitudeTitle.setTextColor(textC);
        altitudeTitle.setBackgroundColor(backC);
        altitudeTV.setTextColor(textC);
        altitudeTV.setBackgroundColor(backC);
        trackTitle.setTextColor(textC);
        trackTitle.setBackgroundColor(backC);
        trackTV.setTextColor(textC);
        trackTV.setBackgroundColor(backC);
        gsTitle.setTextColor(textC);
        gsTitle.setBackgroundColor(backC);
        gsTV.setTextColor(textC);
        gsTV.setBackgroundColor(backC);
        nSatTitle.setTextColor(textC);
        nSatTitle.setBackgroundColor(backC);
        nSatTV.setTextColor(textC);
        nSatTV.setBackgroundColor(backC);
        timeTitle.setTextColor(textC);
        timeTitle.setBackgroundColor(backC);
        timeTV.setTextColor(textC);
        timeTV.setBackgroundColor(backC);
        currentFISTitle.setTextColor(textC);
        currentFISTitle.setBackgroundColor(backC);
        currentFISElement.setTextColor(textC);
        currentFISElement.setBackgroundColor(backC);
        nearestAirfieldTitle.setTextColor(textC);
        nearestAirfieldTitle.setBackgroundColor(backC);
        nearestAirfieldElement.setTextColor(textC);
        nearestAirfieldElement.setBackgroundColor(backC);
        routeInfoWPTitle.setTextColor(textC);
        routeInfoWPTitle.setBackgroundColor(backC);
        routeInfoWPTV.setTextColor(textC);
        routeInfoWPTV.setBackgroundColor(backC);
        routeInfoDistanceTV.setTextColor(textC);
        routeInfoDistanceTV.setBackgroundColor(backC);
        routeInfoDistanceTitle.setTextColor(textC);
        routeInfoDistanceTitle.setBackgroundColor(backC);
        routeInfoHeadTitle.setTextColor(textC);
        routeInfoHeadTitle.setBackgroundColor(backC);
        routeInfoHeadTV.setTextColor(textC);
        routeInfoHeadTV.setBackgroundColor(backC);
        routeInfoETOTitle.setTextColor(textC);
        routeInfoETOTitle.setBackgroundColor(backC);
        routeInfoETOTV.setTextColor(textC);
        routeInfoETOTV.setBackgroundColor(backC);
        routeInfoETATitle.setTextColor(textC);
        routeInfoETATitle.setBackgroundColor(backC);
        routeInfoETATV.setTextColor(textC);
        routeInfoETATV.setBackgroundColor(backC);
        routeInfoETABlock.setBackground(background);
        routeInfoDistanceBlock.setBackground(background);
        routeInfoHeadBlock.setBackground(background);
        routeInfoETOBlock.setBackground(background);
        routeInfoWPBlock.setBackground(background);
        altitudeBlock.setBackground(background);
        trackBlock.setBackground(background);
        gsBlock.setBackground(background);
        nSatelliteBlock.setBackground(background);
        timeBlock.setBackground(background);
    }
    /**
     * Builds the parenthesised list of categories for an SQL IN clause. It is never empty, because
     * the seven base categories are always present. With the default settings (heli off, water on,
     * closed on) it ends with "..., 'AF_MIL_CIVIL', 'AF_WATER', 'AD_CLOSED')". Call it again after
     * these settings change, because the result is cached in nearestAirfieldWhere.
     */
    private void createConditionForNearestAirfield() {
        nearestAirfieldWhere = "(";
        nearestAirfieldWhere += "'INTL_APT'";
        nearestAirfieldWhere += ", 'LIGHT_AIRCRAFT'";
        nearestAirfieldWhere += ", 'AF_CIVIL'";
        nearestAirfieldWhere += ", 'GLIDING'";
        nearestAirfieldWhere += ", 'AD_MIL'";
        nearestAirfieldWhere += ", 'APT'";
        nearestAirfieldWhere += ", 'AF_MIL_CIVIL'";
        if (sharedPreferences.getBoolean("settingsAirportsHeli", false)) {
            nearestAirfieldWhere += ", 'HELI_CIVIL', 'HELI_MIL'";
        }
        if (sharedPreferences.getBoolean("settingsAirportsWater", true)) {
            nearestAirfieldWhere += ", 'AF_WATER'";
        }
        if (sharedPreferences.getBoolean("settingsAirportsClosed", true)) {
            nearestAirfieldWhere += ", 'AD_CLOSED'";
        }
        nearestAirfieldWhere += ")";
        Logger.debug("WHERE: [" + nearestAirfieldWhere + "]");
    }
}
