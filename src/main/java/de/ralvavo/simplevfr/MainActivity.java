package de.ralvavo.simplevfr;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;
import com.barbeaudev.geotools.referencing.operation.transform.EarthGravitationalModel;
import com.jaredrummler.android.device.DeviceName;
import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Utils.MapUtils;
import de.ralvavo.myofflinemap.Utils.PermissionUtils;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.myofflinemap.Views.PermissionActivity;
import de.ralvavo.simplevfr.draw.AirspacePolygon;
import de.ralvavo.simplevfr.draw.PolygonCheck;
import de.ralvavo.simplevfr.draw.WeatherMarker;
import de.ralvavo.simplevfr.util.AirportMainData;
import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.AirspaceData;
import de.ralvavo.simplevfr.util.AirspaceInfoDialog;
import de.ralvavo.simplevfr.util.AirspaceInfoList;
import de.ralvavo.simplevfr.util.AirspaceInfoListAdapter;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.AirspacesDBHelper;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.FlightRecordDBHelper;
import de.ralvavo.simplevfr.util.LocationForecast;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.MapManager;
import de.ralvavo.simplevfr.util.NOTAMReader;
import de.ralvavo.simplevfr.util.NearestAirport;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.NewsDialog;
import de.ralvavo.simplevfr.util.NextAirspace;
import de.ralvavo.simplevfr.util.OGNManager;
import de.ralvavo.simplevfr.util.OwnMapBounding;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.SearchWayPointDialog;
import de.ralvavo.simplevfr.util.Storage;
import de.ralvavo.simplevfr.util.StratuxObject;
import de.ralvavo.simplevfr.util.StratuxObjectInfo;
import de.ralvavo.simplevfr.util.TimeEstimationDialog;
import de.ralvavo.simplevfr.util.Weather;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.ParserConfigurationException;
import net.osmand.SunriseSunset;
import net.zenratix.network.asyncsocket.AsyncConnection;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointReducer;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.xml.sax.SAXException;

/**
 * Main screen of the app. It implements the map, location, GPS status, network state, socket
 * connection and sensor listener interfaces so all these callbacks arrive on this one instance.
 * Many fields are static and shared with other classes through MainActivity.
 */
public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener,
        PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener,
        NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {
    private static final int AIRPORTS_ON_ROUTE=18520;
    private static final int AIRSPACEVERTICALRES=500;
    /**
     * Codes 0 to 6 below must stay distinct from each other.
     */
    private static final int COPYDATA=6;
    private static final int INFO=5;
    private static final int MANAGEFLIGHTS=3;
    private static final int MANAGEMAPS=0;
    private static final int MANAGEROUTES=2;
    private static final int MANAGEWAYPOINTS=1;
    public static final int MAPDISPLAY_CIRCUIT=1;
    public static final int MAPDISPLAY_GROUND=2;
    /**
     * MAPDISPLAY values 0, 1 and 2 must stay distinct.
     */
    public static final int MAPDISPLAY_INVALID=0;
    public static final int MAX_DISTANCE_FOR_GROUND=5000;
    public static final double MAX_ZOOM=16.0;
    private static final long MIN_GPGGA_MANAGEMENT=1000L;
    private static final long MIN_GPGSV_MANAGEMENT=1000L;
    public static final float MIN_ROTATION_ANGLE=10.0F;
    public static final double MIN_ZOOM=7.0;
    public static final int OGN_ADVICE=22000;
    public static final int OGN_MAX_HIST=25000;
    public static final String PROGRAM="SimpleVFR";
    private static final int SETTINGS=4;
    /**
     * START_ZOOM must stay within MIN_ZOOM and MAX_ZOOM; 9.0 lies inside 7.0..16.0.
     */
    public static final double START_ZOOM=9.0;
    public static final int STRATUX_ADVICE=2000;
    public static final int STRATUX_MAX_HIST=5000;

    public static Context appContext; // Application context
    public static Context mainContext; // main activity context
    /**
     * Static reference to the running activity. It stays null until set and keeps the activity
     * reachable from static code.
     */
    public static MainActivity self=null; // main activity

    public static String arToken;
    public static long arTokenExpire;
    public static boolean copyDataResult;
    public static String currentRouteName;
    public static double currentZoomLevel;
    public static DisplayMetrics deviceDimension;
    public static String deviceUUID;
    public static float dp;
    public static ArrayList<OwnMapBounding> ownMapsBoundaries;
    public static List<Sensor> sensorList;
    /**
     * Built from the external storage root at class load time, before any activity code runs.
     */
    public static String mainDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/SimpleVFR/";
    /**
     * These paths are computed once from mainDir's initial value when the class is loaded.
     * Reassigning mainDir later does not update them. Each ends with "/" so a file name can be
     * appended directly.
     */
    public static String dataDir=MainActivity.mainDir+"data/";
    public static String mapDir=MainActivity.mainDir+"maps/";
    public static String ownMapDir=MainActivity.mainDir+"ownmaps/";
    public static String logDir=MainActivity.mainDir+"logs/";
    public static String routeDir=MainActivity.mainDir+"routes/";
    public static boolean hasExternalSDCard=false;
    public static String debugLogName=null;
    public static BufferedWriter debugLogWriter=null;
    public static boolean debugActive=false;
    public static Sensor pressureSensor=null;
    private static long SCREENUPDATE_TIME=500L;
    private static long UPDATE_WEATHER_INTERVAL=600000L;
    public static int mapToDisplay=0;
    // GPS sources
    private static int GPS_SOURCE_INTERNAL=1;
    private static int GPS_SOURCE_STRATUX=2;

    public static int currentRoutePoint;
    public static ArrayList<RoutePoint> currentRoute;
    public static ArrayList<String> airfieldsForNOTAMs;

    public static boolean networkAvailable=false;

    private TextView timeTitle;
    private TextView timeTV;
    private LinearLayout timeBlock;

    private long lastCheckAirspace=0;
    private long lastCheckCircuit=0;
    private long lastCheckAirportMaps=0;
    private ImageView stratuxIcon;
    private boolean hasStratuxGPRMC=false;
    private boolean hasStratuxGPGGA=false;
    private int headToNextPoint;
    private Timer updateScreenTimer;
    private HashMap<String, StratuxObject> stratuxObjects;
    private LinearLayout altitudeBlock;
    private TextView altitudeTitle;
    private TextView altitudeTV;
    private LinearLayout gsBlock;
    private TextView gsTitle;
    private TextView gsTV;
    private LinearLayout trackBlock;
    private TextView trackTitle;
    private TextView trackTV;
    private LinearLayout nSatelliteBlock;
    private TextView nSatTitle;
    private TextView nSatTV;
    private float scaleNM =0;
    private float scaleM=0;
    private String altitude;
    private String gs;
    private String track;
    /**
     * Initialised with a Location object so the field is never null before the first fix arrives.
     */
    public Location currentLocation=new Location("");
    public Location lastLocation=new Location("");
    private Location lastScreenUpdateLocation=new Location("");
    private int myCurrentHead;
    private Marker currentPositionMarker;
    private Marker bearingMarker;
    public int nSatellites=0;
    public boolean hasGPSFix=false;
    private String currentFIS;
    private String currentFISId;
    private long lastZoomTimestamp=0; private long lastVerticalProfileTimestamp=0;
    private long lastUpdateNOTAMAreas=0;
    private boolean autoZoomCircuit;
    public static boolean newRouteCreated=false;
    private ImageView scaleIndicator;
    private RelativeLayout mapContainer;
    private EarthGravitationalModel earthGravitationalModel;
    private TextView currentFISTitle;
    private TextView currentFISElement;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private SQLiteDatabase flightRecordDB;
    private FlightRecordDBHelper flightRecordDBHelper;
    private static long CHECKVERTICALAIRSPACES_TIME=400;
    public MyOfflineMapView offlineMapView;
    private LinearLayout routeInfoBlock;
    private LinearLayout routeInfoWPBlock;
    private TextView routeInfoWPTitle;
    private TextView routeInfoWPTV;
    private LinearLayout routeInfoDistanceBlock;
    private TextView routeInfoDistanceTitle;
    private TextView routeInfoDistanceTV;
    private LinearLayout routeInfoETABlock;
    private TextView routeInfoETATitle;
    private TextView routeInfoETATV;
    private LinearLayout routeInfoETOBlock;
    private TextView routeInfoETOTitle;
    private TextView routeInfoETOTV;
    private LinearLayout routeInfoHeadBlock;
    private TextView routeInfoHeadTitle;
    private TextView routeInfoHeadTV;
    private LinearLayout directToNearest1;
    private LinearLayout directToNearest2;
    private ArrayList<NextAirspace> nextAirspaces;
    /**
     * Stays true until the first zoom or rotation has been applied, so the elements are drawn once
     * at startup.
     */
    private boolean forceDisplayElements=true; // helper for zoom / rotate at start

    private ImageView verticalProfile;
    public boolean hasElevationData;
    private int scaleWidth;
    private ImageButton hsiButton;
    private ImageView hsi;
    private ImageButton northUpButton;
    private ImageButton switchMapButton;
    private ImageButton centerButton;
    private ImageButton lockUnlockButton;
    public int currentOrientation=Configuration.ORIENTATION_PORTRAIT;

    private String nearestAirfieldWhere;
    private TextView nearestAirfieldTitle;
    private TextView nearestAirfieldElement;
    private ImageButton saveFlightButton;
    private Button qnhButton;
    private NetworkStateReceiver networkStateReceiver;
    private PendingIntent getWeatherIntent;

    private float airborneSpeed;
    private AlarmManager alarmManager;
    private BackgroundService backgroundService;
    private Timer checkVerticalAirspacesTimer;
    private boolean currentlyDisplayingAirspacesOverFL100;
    private int gpsSource;
    private long intervalCenterTimestamp;
    private long intervalCheckAirportMaps;
    private long intervalCheckAirspace;
    private long intervalCheckCircuit;
    private long intervalDisplayPositionMarker;
    private long intervalUpdatePositionInfo;
    private long intervalVerticalProfileTimestamp;
    private long intervalZoomTimestamp;
    private long lastDisplayPositionMarker;
    private IGeoPoint lastMapCenter;
    private long lastReceivedGPGGA;
    private long lastReceivedGPGSV;
    private long lastStratuxGPSMessage;
    private long lastUpdateScreen;
    private LocationManager locationManager;
    private PendingIntent manageStratuxIntent;
    private OGNManager ognManager;
    private OnNmeaMessageListener onNMEAMessageListener;
    private PendingIntent reconnectStratuxIntent;
    public SharedPreferences sharedPreferences;
    private int stratuxNSatellites;
    private Timer testTrackTimer;
    private String mainDirPosition="intern";
    private boolean hasRotated=false;
    public float groundSpeed=0;
    private long lastLocationTimestamp=0;
    private long lastCenterTimestamp=0;
    /**
     * Negative values lie outside the MIN_ZOOM..MAX_ZOOM range of 7.0 to 16.0, so they cannot be
     * mistaken for a saved zoom level.
     */
    private double lastZoomBeforeCircuit=-1.0;
    private double lastZoomBeforeAirportMap=-1.0;
    private boolean isInAirportMap=false;
    private long lastUpdatePositionInfo=0;
    private boolean hasInit=false;
    private PopupWindow menuPopup=null;
    private PopupWindow airspaceInfoPopup=null;
    private PopupWindow firInfoPopup=null;
    private PopupWindow routeSettingsPopup=null;
    private PopupWindow nearingAirportPopup=null;
    private PopupWindow collisionPopup=null;
    private boolean nearingAirportPopupClosed=false;
    /**
     * -1 is used as the value for no airport, as with nearingAirportCircuit, airborneAirfield and
     * landingAirfield.
     */
    private int nearingAirport=-1;                    // -1 while no airport is being approached; otherwise the HSI is hidden
    private OwnMapBounding nearingAirportBoundingBox=null;
    private int nearingAirportCircuit=-1;
    private BoundingBox nearingAirportCircuitBoundingBox=null;
    private boolean displayHSI=false;
    private boolean btnDisplayHSIPressed=false;
    private boolean stratuxConnected=false;
    private boolean stratuxWaitForConnecting=false;
    private boolean stratuxHasGPSFix=false;
    private AsyncConnection stratuxConnection=null;
    private long lastPFLAU=0;
    private long lastDisplayStratuxObjects=0;
    private boolean collisionDanger=false; // If there is a collision danger in the close area
    private long savedFlightName=0;
    private long lastSavedFlightRecord=0;
    private long lastPeriodicalCheckOfStratux=0;
    private int verticalProfileHeight=0;
    private boolean fakeAltDescAscend=true;
    private ArrayList<Location> previousElevationData=null;
    private long lastLocationChangeEmulator=0;
    private Paint linePaint=null;
    private Paint terrainPaint=null;
    private Paint msgPaint=null;
    private Paint riInfoPaint=null;
    private Paint paint10Min=null;
    private Paint paint5Min=null;
    private Paint paint2Min=null;
    private Paint hsiPaintWhite=null;
    private Paint hsiLubberLinePaint=null;
    private Bitmap hsiCompass=null;
    private NearestAirport nearestAirfield=null;
    private boolean isConnectedToService=false;
    private long airborneTime=0;
    private long landingTime=0;
    private int airborneAirfield=-1;
    private int landingAirfield=-1;
    private SensorManager sensorManager=null;
    private boolean usePressureSensor=false;
    private float currentPressure=0;
    private float currentQNH=0;
    private boolean hasToStop=false;
    private boolean isUpdatingScreen=false;
    private boolean isOnMainScreen=true;
    private boolean screenLocked=false;
    private InputStreamReader testTrackIS=null;
    private BufferedReader testTrackReader=null;
    private boolean isCheckingVerticalAirspaces=false;
    private long lastCheckVerticalAirspaces=0;
    private Location stratuxPosition=new Location("");
    private long lastSavedLocation=0;

    // Functions for monitoring background service

    @Override
    protected void onStart() {
        super.onStart();
        Logger.warn("Starting background service");
        Intent intent = new Intent(this.getApplicationContext(), BackgroundService.class);
        // From Android O on, a service must be started with startForegroundService when the app
        // may be in the background. The service then has to call startForeground promptly, or the
        // system stops it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            this.startForegroundService(intent);
        } else {
            this.startService(intent);
        }
        // Bind BackgroundService to this activity
        this.bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
    }

    ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.warn("BackgroundService is disconnected");
            isConnectedToService = false;
            backgroundService=null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.warn("BackgroundService is connected");
            isConnectedToService = true;
            // The cast only holds while BackgroundService is in the same process and its onBind
            // returns a ServiceBinder.
            BackgroundService.ServiceBinder myBinder = (BackgroundService.ServiceBinder) service;
            backgroundService = myBinder.getServerInstance();
        }
    };

    /**
     * Handles the repeating broadcasts for Stratux management, Stratux reconnects and weather
     * updates. Each branch is picked by the intent action string.
     */
    private BroadcastReceiver AlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("de.ralvavo.simplevfr.MANAGE_STRATUX")) {
                Logger.debug(String.format("Manage stratux - Connected: %s", stratuxConnected ? "T" : "F"));
                if (stratuxConnected) {
                    periodicalCheckOfStratux();
                    Logger.debug("Recreating alarm 'manage stratux'");
                    if (manageStratuxIntent == null) {
                        Logger.notice("Stratux manager intent not defined. Try to define it");
                        if (alarmManager == null) {
                            Logger.notice("Alarm manager not created. Try to create it");
                            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        }
                        if (alarmManager != null) {
                            // Request code 1 with FLAG_UPDATE_CURRENT yields the same
                            // PendingIntent each time for this action, so the cancel below matches
                            // alarms set earlier.
                            manageStratuxIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent("de.ralvavo.simplevfr.MANAGE_STRATUX"), PendingIntent.FLAG_UPDATE_CURRENT);
                            if (manageStratuxIntent != null) {
                                // Runs only when the PendingIntent had to be created here; this
                                // receiver is registered for the action at that point.
                                registerReceiver(AlarmReceiver, new IntentFilter("de.ralvavo.simplevfr.MANAGE_STRATUX"));
                            } else {
                                Logger.notice("Unable to create alarm for 'manage stratux intent'");
                            }
                        } else {
                            Logger.notice("Unable to create alarm manager");
                        }
                    }
                    if (manageStratuxIntent != null) {
                        alarmManager.cancel(manageStratuxIntent);
                        // setExact fires only once, so the alarm is re-armed on every pass while
                        // the Stratux stays connected; this gives a check roughly every 1000 ms.
                        // The cancel before it drops any alarm still pending for the same
                        // PendingIntent, so the loop never doubles up.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, manageStratuxIntent);
                    } else {
                        Logger.notice("Stratux manager intent even not defined. Giving up...");
                    }
                } else {
                    manageStratuxConnection();
                }
            } else if (intent.getAction().equals("de.ralvavo.simplevfr.RECONNECT_STRATUX")) {
                Logger.debug("Reconnecting to Stratux");
                manageStratuxConnection();
            } else if (intent.getAction().equals("de.ralvavo.simplevfr.GET_WEATHER")) {
                // Weather is only fetched while the main screen is shown and the preference is
                // enabled; it defaults to off.
                if(isOnMainScreen && sharedPreferences.getBoolean("getWeatherDuringFlight",false)) {
                    if(networkAvailable) {
                        getWeather();
                    }
                    else {
                        Logger.warn("Internet not available, not reading weather data..");
                    }
                }
                // Old weather data is purged and the next alarm is set even when no fetch happened
                // above. This keeps the weather alarm chain alive while the user is off the main
                // screen or offline.
                new Weather().purgeOldData(getApplicationContext());
                setAlarmForWeather(false);
            }
        }
    };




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
                startActivityForResult(intent, COPYDATA);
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

    // Drawing
    private void initDrawElements() {
        Logger.notice("Initializing draw elements");

        riInfoPaint = new Paint();
        riInfoPaint.setColor(Color.WHITE);
        riInfoPaint.setAntiAlias(true);

        // The compass bitmap is decoded once here and reused for every draw.
        hsiCompass = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
        hsiPaintWhite = new Paint();
        hsiPaintWhite.setColor(Color.WHITE);
        hsiLubberLinePaint = new Paint();
        hsiLubberLinePaint.setColor(Color.GRAY);
        hsiLubberLinePaint.setStrokeWidth(2.0f);

        terrainPaint = new Paint();
        terrainPaint.setColor(getResources().getColor(R.color.verticalProfileTerrain));
        terrainPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(1.0f);

        msgPaint = new Paint();
        msgPaint.setColor(Color.WHITE);
        msgPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        msgPaint.setAntiAlias(true);

        paint10Min = new Paint();
        paint10Min.setStyle(Paint.Style.FILL);
        paint10Min.setAntiAlias(true);
        paint10Min.setColor(Color.BLUE);

        paint5Min = new Paint();
        paint5Min.setStyle(Paint.Style.FILL);
        paint5Min.setAntiAlias(true);
        paint5Min.setColor(Color.WHITE);

        paint2Min = new Paint();
        paint2Min.setStyle(Paint.Style.FILL);
        paint2Min.setAntiAlias(true);
        paint2Min.setColor(Color.RED);
    }

    // Activity  lifecycle
    @Override
    public void onDestroy() {
        super.onDestroy();

        networkStateReceiver.removeListener(this);
        this.unregisterReceiver(networkStateReceiver);

        stopGeneratingDebugLog();

        // The flag is raised before the timers are cancelled.
        hasToStop = true;
        if (updateScreenTimer != null) updateScreenTimer.cancel();
        if (checkVerticalAirspacesTimer != null) checkVerticalAirspacesTimer.cancel();

        stopGPS();
        stopPressure();

        // unregisterReceiver throws if the receiver is not registered. The catch keeps that from
        // aborting the rest of onDestroy.
        try {
            if (alarmManager != null) {
                if (reconnectStratuxIntent != null) {
                    alarmManager.cancel(reconnectStratuxIntent);
                }
                if (manageStratuxIntent != null) {
                    alarmManager.cancel(manageStratuxIntent);
                }
                if (getWeatherIntent != null) {
                    alarmManager.cancel(getWeatherIntent);
                }
                // Cancelling the alarms first stops further broadcasts before the receiver goes
                // away.
                if (AlarmReceiver != null) {
                    unregisterReceiver(AlarmReceiver);
                }
                alarmManager = null;
            }
        }
        catch (Exception e) {
            Logger.notice("Problem stopping receivers");
            Logger.notice(e);
        }

        // The connection is disconnected first, then its task is cancelled with interruption, and
        // the reference is dropped.
        if (stratuxConnection != null) {
            stratuxConnection.disconnect();
            stratuxConnection.cancel(true);
            stratuxConnection = null;
        }
    }

    @Override
    protected void onStop() {

        stopGPS();
        stopPressure();
        // The database connection is closed on every stop. Code running after this point must
        // reopen it through DatabasePool.
        DatabasePool.getInstance().closeDatabaseConnection();
        super.onStop();
    }

    @Override
    protected void onPause() {
        stopGPS();
        stopPressure();
        super.onPause();
    }

    @Override
    protected void onResume() {

        initGPS();
        initPressure();
        super.onResume();

        if (!isConnectedToService) {
            Logger.warn("Connecting to service");
            Intent backgroundIntent = new Intent(getApplicationContext(), BackgroundService.class);
            // From API 26 a service started from here must be started as a foreground service. The
            // service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(backgroundIntent);
            }
            else {
                startService(backgroundIntent);
            }
            // Binding is only attempted while isConnectedToService is false, so repeated resumes
            // do not bind twice.
            bindService(backgroundIntent, sConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void startGeneratingDebugLog(Context context, boolean lastLog) {
        // Generate debug log
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();
        File logDirObj = new File(logDir);
        if (!logDirObj.exists()) {
            Logger.notice("No directory " + logDir + ". Creating it...");
            logDirObj.mkdirs();
        }
        // Names have one-second resolution. A second start within the same second reuses the name,
        // and FileWriter without append truncates that file.
        debugLogName = String.format("debug_%s.log", dateFormat.format(date));
        // Only one debug log is open at a time. The previous writer is closed before a new file is
        // opened.
        if (debugLogWriter != null) {
            try {
                debugLogWriter.close();
            } catch (IOException e) {
                debugLogName = null;
                Logger.crit(e);
            }
        }

        // Create the debug log
        try {
            debugLogWriter = new BufferedWriter(new FileWriter(logDir + "/" + debugLogName));
            // When lastLog is true, the file holds the ExceptionHandler summary instead of the
            // device header.
            if (lastLog) {
                ExceptionHandler.writeSummary(debugLogWriter, context);
            } else {
                debugLogWriter.write(String.format("SimpleVFR ver. %s\n", "1.1-20240906"));
                if (networkAvailable) {
                    LinkAddress linkAddress = NetworkStateReceiver.getWifiIP(context);
                    debugLogWriter.write(String.format("Current IP: %s\n", linkAddress.toString()));
                } else {
                    debugLogWriter.write("No network connection\n");
                }
                debugLogWriter.write(String.format("Airspace DB format: %d\n", AirspacesDBHelper.DATABASE_VERSION));
                debugLogWriter.write("Device information:\n");
                DeviceName.init(context);
                DeviceName.DeviceInfo deviceInfo = DeviceName.getDeviceInfo(context);
                debugLogWriter.write(String.format("- Device name: %s\n", deviceInfo.getName()));
                debugLogWriter.write(String.format("- Manufacturer: %s\n", deviceInfo.manufacturer));
                debugLogWriter.write(String.format("- Market name: %s\n", deviceInfo.marketName));
                debugLogWriter.write(String.format("- Model: %s\n", deviceInfo.model));
                debugLogWriter.write(String.format("- Code name: %s\n", deviceInfo.codename));
                debugLogWriter.write(String.format("- Android version: %s\n", Build.VERSION.RELEASE));
                debugLogWriter.write(String.format("- SDK version: %s\n", Build.VERSION.SDK_INT));
                if (MainActivity.sensorList != null) {
                    debugLogWriter.write("Available sensors:\n");
                    for (Sensor sensor : MainActivity.sensorList) {
                        debugLogWriter.write(String.format("Sensor %s: %s (%s) Ver %d\n",
                            sensor.getStringType(), sensor.getName(), sensor.getVendor(), sensor.getVersion()));
                    }
                }
                debugLogWriter.write("-------------------------\n\n");

            }
            // The header is flushed right away so it reaches the file even if the app dies before
            // the next write.
            debugLogWriter.flush();
        } catch (IOException e) {
            debugLogName = null;
            Logger.crit(e);
        }
    }

    public static void stopGeneratingDebugLog() {
        // The name is cleared first so no new log name is reported while the writer shuts down.
        // The writer is set to null only after a successful close.
        debugLogName = null;
        if (debugLogWriter != null) {
            try {
                debugLogWriter.write("End of debug mode\n");
                debugLogWriter.flush();
                debugLogWriter.close();
                debugLogWriter = null;
            } catch (IOException e) {
                Logger.crit(e);
            }
        }
    }

    private void stopPressure() {

        if (qnhButton != null) {
            qnhButton.setVisibility(View.GONE);
        }

        if (pressureSensor != null) {
            // Unregistration depends on the same preference that guarded registration in
            // initPressure. The QNH button is hidden in every case.
            if (sharedPreferences.getBoolean("useBarometerAltitude", false)) {
                sensorManager.unregisterListener(this);
                usePressureSensor = false;
            }
        }
    }

    private void initPressure() {

        try {
            for (Sensor sensor : MainActivity.sensorList) {
                Logger.notice(String.format("Available %s sensor: %s (%s) Ver %d",
                    sensor.getStringType(), sensor.getName(), sensor.getVendor(), sensor.getVersion()));
            }

            // The sensor is looked up once and kept in a static field, so later resumes reuse it.
            if (pressureSensor == null) {
                pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            }

            if (sharedPreferences.getBoolean("useBarometerAltitude", false)) {
                if (pressureSensor != null) {
                    // Inform the user
                    Logger.notice(String.format("Pressure sensor: %s (%s) Ver %d", pressureSensor.getName(), pressureSensor.getVendor(), pressureSensor.getVersion()));

                    // Register pressure sensor listener
                    Logger.notice("Registering listener for pressure sensor");
                    sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_UI);
                    qnhButton.setVisibility(View.VISIBLE);
                    // Set the flag before displayQNH, which only refreshes the button text when
                    // usePressureSensor is true.
                    usePressureSensor = true;
                    displayQNH();
                } else {
                    usePressureSensor = false;
                    Logger.notice("No pressure sensors available");
                    qnhButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any exception in this setup disables barometric altitude and hides the QNH button,
            // so the app keeps working on GPS altitude.
            usePressureSensor = false;
            Logger.notice("Unable to initialize pressure sensor");
            Logger.notice(e);
            qnhButton.setVisibility(View.GONE);
        }
    }

    public void setQNH(float newQNH) {

        currentQNH = newQNH;
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // The preference must be written before displayQNH runs, because displayQNH reloads
        // currentQNH from "currentQNH" whenever the barometer is in use. Otherwise it would
        // overwrite newQNH with the old stored value.
        sharedPreferencesEditor.putString("currentQNH", String.valueOf(currentQNH));
        sharedPreferencesEditor.commit();

        displayQNH();
        setAltitudeQNH();
    }

    public void changeQNH(View v) {

        final EditText qnh = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("QNH");
        // Number-only input means the user can enter only whole hPa values.
        qnh.setInputType(InputType.TYPE_CLASS_NUMBER);
        qnh.setText(String.format("%.0f", currentQNH));
        qnh.setSelection(qnh.getText().toString().length());
        builder.setView(qnh);
        builder.setNeutralButton(getString(R.string.qnh1013), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setQNH(1013);
            }
        });

        builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // Float.valueOf throws on an empty field, which the catch below absorbs.
                    setQNH(Float.valueOf(qnh.getText().toString()));
                } catch (NumberFormatException e) {
                    // Empty or invalid input keeps the current QNH
                    Logger.notice("Invalid QNH value");
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog can only be left through one of its three buttons.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setAltitudeQNH() {
        // Barometric altitude plus the configured correction (feet converted to meters)
        Logger.debug(String.format("Barometric altitude: %f", SensorManager.getAltitude(currentQNH, currentPressure)));
        // Example: with altitudeCorrection "100" the result is the barometric altitude plus 30.48
        // m. A non-numeric preference makes parseDouble throw here.
        currentLocation.setAltitude(SensorManager.getAltitude(currentQNH, currentPressure) +
                Double.parseDouble(sharedPreferences.getString("altitudeCorrection", "0")) * 0.3048);
    }

    private void displayQNH() {

        if (usePressureSensor) {
            // The stored QNH is the source of truth, and "1013" is used when none was saved yet.
            // If the barometer is not in use, currentQNH keeps its previous value.
            currentQNH = Float.parseFloat(sharedPreferences.getString("currentQNH", "1013"));
            qnhButton.setText(String.format("QNH: %.0f hPa", currentQNH));
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // For TYPE_PRESSURE, values[0] is the pressure in hPa. Altitude is recomputed only when
        // the reading changes, so repeated identical samples cost nothing.
        if (currentPressure != event.values[0]) {
            Logger.debug(String.format("New pressure: %f", event.values[0]));
            currentPressure = event.values[0];
            setAltitudeQNH();
        }
    }

    private void stopGPS() {

        if (hasInit) {
            locationManager.removeUpdates(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.removeNmeaListener(onNMEAMessageListener);
            }
            else {
                locationManager.removeGpsStatusListener(this);
            }
        }
    }

    private void initGPS() {

        if (locationManager != null) {

            // On API 24 (N) and later NMEA comes from OnNmeaMessageListener; older versions use
            // the GpsStatus listener. stopGPS must remove the same kind.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A new listener object is created on every resume. stopGPS removes only the one
                // held in this field, so the one it replaces (from init before the first resume,
                // or from a configuration change) is removed here first.
                if (onNMEAMessageListener != null) locationManager.removeNmeaListener(onNMEAMessageListener);
                onNMEAMessageListener = new OnNmeaMessageListener() {
                    @Override
                    public void onNmeaMessage(String s, long l) {
                        manageNMEAMessage(s);
                    }
                };
                locationManager.addNmeaListener(onNMEAMessageListener, null);
            }
            else {
                locationManager.addGpsStatusListener(this);
            }

            // Print available location providers
            boolean hasGPS = false;
            List<String> providers = locationManager.getAllProviders();
            Logger.debug("Available providers:");
            for (int i = 0; i < providers.size(); i++) {
                if (providers.get(i).equals(LocationManager.GPS_PROVIDER)) {
                    hasGPS = true;
                }
                Logger.debug(" - " + providers.get(i));
            }

            // Minimum distance between updates
            long minInterval = Long.parseLong(sharedPreferences.getString("gpsUpdateInterval", "200"));
            Logger.debug(String.format("GPS update every %d meter", minInterval));

            // Register for GPS updates
            if (hasGPS) {
                // Updates arrive at most every 500 ms and only after moving at least minInterval
                // meters.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, minInterval, this);
            }
            else {
                // No GPS provider: register all available providers
                Logger.notice("No GPS provider. Trying to use the other ones...");
                // Without a GPS provider, every listed provider is registered with the same
                // limits. Each one delivers to this listener.
                for (int i = 0; i < providers.size(); i++) {
                    Logger.notice("Registering: " + providers.get(i));
                    locationManager.requestLocationUpdates(providers.get(i), 500, minInterval, this);
                }
            }
        }
    }

    private void setUpdateIntervals() {

        Logger.debug("Set update intervals");

        // Values are in milliseconds. SCREENUPDATE_TIME and CHECKVERTICALAIRSPACES_TIME are
        // static, so the last call affects every instance.
        String settingsUpdateInterval = sharedPreferences.getString("settingsUpdateInterval", "NORMAL");

        if (settingsUpdateInterval.equals("SLOW")) {
            intervalZoomTimestamp = 1500L;
            intervalVerticalProfileTimestamp = 800L;
            intervalCenterTimestamp = 2500L;
            intervalCheckAirspace = 6000L;
            intervalCheckCircuit = 1500L;
            intervalCheckAirportMaps = 1500L;
            intervalUpdatePositionInfo = 1500L;
            intervalDisplayPositionMarker = 500L;
            SCREENUPDATE_TIME = 700L;
            CHECKVERTICALAIRSPACES_TIME = 600L;
        }
        else if (settingsUpdateInterval.equals("NORMAL")) {
            intervalZoomTimestamp = 1000L;
            intervalVerticalProfileTimestamp = 500L;
            intervalCenterTimestamp = 2000L;
            intervalCheckAirspace = 5000L;
            intervalCheckCircuit = 1000L;
            intervalCheckAirportMaps = 1000L;
            intervalUpdatePositionInfo = 1000L;
            intervalDisplayPositionMarker = 200L;
            SCREENUPDATE_TIME = 600L;
            CHECKVERTICALAIRSPACES_TIME = 400L;
        }
        else if (settingsUpdateInterval.equals("FAST")) {
            intervalZoomTimestamp = 700L;
            intervalVerticalProfileTimestamp = 300L;
            intervalCenterTimestamp = 1400L;
            intervalCheckAirspace = 3000L;
            intervalCheckCircuit = 700L;
            intervalCheckAirportMaps = 700L;
            intervalUpdatePositionInfo = 700L;
            intervalDisplayPositionMarker = 100L;
            SCREENUPDATE_TIME = 400L;
            CHECKVERTICALAIRSPACES_TIME = 250L;
        }
        else if (settingsUpdateInterval.equals("VERYFAST")) {
            intervalZoomTimestamp = 500L;
            intervalVerticalProfileTimestamp = 200L;
            intervalCenterTimestamp = 1000L;
            intervalCheckAirspace = 1500L;
            intervalCheckCircuit = 500L;
            intervalCheckAirportMaps = 500L;
            intervalUpdatePositionInfo = 500L;
            intervalDisplayPositionMarker = 50L;
            SCREENUPDATE_TIME = 200L;
            CHECKVERTICALAIRSPACES_TIME = 100L;
        }
        else {
            Logger.crit(String.format("Invalid value for settingsUpdateInterval: %s", settingsUpdateInterval));

            // An unknown value is replaced with "NORMAL" in the preferences, so the next call
            // takes the NORMAL branch.
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("settingsUpdateInterval", "NORMAL");
            sharedPreferencesEditor.commit();

            intervalZoomTimestamp = 1000L;
            intervalVerticalProfileTimestamp = 500L;
            intervalCenterTimestamp = 2000L;
            intervalCheckAirspace = 5000L;
            intervalCheckCircuit = 1000L;
            intervalCheckAirportMaps = 1000L;
            intervalUpdatePositionInfo = 1000L;
            intervalDisplayPositionMarker = 200L;
            SCREENUPDATE_TIME = 500L;
            CHECKVERTICALAIRSPACES_TIME = 400L;
        }
    }

    private void saveLastKnownLocation(Location newLocation) {

        // The position is saved at most once per 60 s. Because lastSavedLocation starts at 0, the
        // first fix is always saved.
        if (System.currentTimeMillis() - lastSavedLocation > 60000L) {
            Logger.debug("Saving current position in shared preferences");
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // Float storage keeps about 2^-18 degree (about 0.4 m) at a latitude of 48°. For
            // longitudes between 128° and 180° the step is 2^-16 degree.
            sharedPreferencesEditor.putFloat("lastKnownLocation.latitude", (float) newLocation.getLatitude());
            sharedPreferencesEditor.putFloat("lastKnownLocation.longitude", (float) newLocation.getLongitude());
            sharedPreferencesEditor.commit();
            lastSavedLocation = System.currentTimeMillis();
        }
    }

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
        offlineMapView.setZoomFactor(MIN_ZOOM, MAX_ZOOM);
        Logger.notice("Loading maps");
        offlineMapView.loadMaps();

        // Draw position info layer
        displayPositionInfo();

        // Draw vertical profile of airspaces
        displayVerticalProfile();

        // set alarms for updating weather data
        setAlarmForWeather(true);

        // get dp value
        dp = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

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
                    startActivityForResult(manageMapsIntent, MANAGEMAPS);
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
                        startActivityForResult(manageMapsIntent, MANAGEMAPS);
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
        Airspaces.calculateElevationRasterWidth(this);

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
        File mapDirPath = new File(mapDir);
        int nMaps = 0;
        if( !mapDirPath.exists() || !mapDirPath.isDirectory() ) {
            Logger.notice("No directory " + mainDir + ". Creating it...");
            mapDirPath.mkdirs();
        } else {
            // directory exists. check for maps
            File[] fileArray = mapDirPath.listFiles();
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

    /**
     * Schedule vertical airspaces checks
     */
    private void scheduleCheckAirspacesVertical() {
        // Resetting to 0 lets the first tick check at once.
        lastCheckVerticalAirspaces = 0;
        checkVerticalAirspacesTimer = new Timer();

        checkVerticalAirspacesTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                boolean currentHasGPSFix;

                //Use the Stratux fix if it is the selected GPS source and its messages are recent
                currentHasGPSFix = sharedPreferences.getBoolean("stratuxAsGPSSource", true) && stratuxHasGPSFix && System.currentTimeMillis() - lastStratuxGPSMessage < 2000 ? true : hasGPSFix;
                //check if vertical check is enabled in the settings
                if (sharedPreferences.getBoolean("settingsVerticalProfile", true) && hasElevationData && currentHasGPSFix && currentLocation.hasBearing() && currentLocation.hasAltitude()) {
                    // The checks run on the Timer thread, not the UI thread. The timestamp keeps
                    // consecutive checks at least 400 ms apart, and the flag skips a tick while a
                    // check is still running.
                    if (System.currentTimeMillis() > lastCheckVerticalAirspaces + CHECKVERTICALAIRSPACES_TIME && isOnMainScreen && !isCheckingVerticalAirspaces) {
                        isCheckingVerticalAirspaces = true;
                        lastCheckVerticalAirspaces = System.currentTimeMillis();
                        try {
                            // Any exception is caught here, because an exception escaping a
                            // TimerTask ends the Timer thread and stops all later checks.
                            checkAirspacesVertical();
                        } catch (Exception e) {
                            Logger.notice(e);
                        }
                        isCheckingVerticalAirspaces = false;
                    }
                }
            }
        }, 0, CHECKVERTICALAIRSPACES_TIME);
    }

    private void openFile(Uri uri) throws IOException, ParserConfigurationException, SAXException {
        InputStream inputStreamFile;
        BufferedReader bufferedReader;
        StringBuffer s = new StringBuffer();
        String nextLine;
        uri.getScheme();
        ContentResolver contentResolver = getContentResolver();

        inputStreamFile = contentResolver.openInputStream(uri);
        // A null stream imports nothing and leaves currentRouteName unchanged.
        if (inputStreamFile == null) return;
        bufferedReader = new BufferedReader(new InputStreamReader(inputStreamFile));
        if (inputStreamFile != null) {
            while ((nextLine = bufferedReader.readLine()) != null) {
                // Lines are rejoined with "\n", so the document passed on always uses that line
                // ending.
                s.append(nextLine + "\n");
            }
        }
        inputStreamFile.close();
        // The regex drops only the last extension: "route.gpx" gives "route", "a.b.gpx" gives
        // "a.b", and a name without a dot stays whole.
        currentRouteName = queryName(contentResolver, uri).split("\\.(?=[^\\.]+$)")[0];
        Logger.debug("Importing " + queryName(contentResolver, uri));

        Intent intent = new Intent(this, RoutePlanningActivity.class);
        intent.putExtra("doc", s.toString());
        intent.putExtra("fullpath", queryName(contentResolver, uri));
        startActivityForResult(intent, MANAGEROUTES);
    }

    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String name = returnCursor.getString(nameIndex);
            returnCursor.close();
            return name;
        } else {
            // Without a cursor, the name is taken from the path. The split removes everything up
            // to the last slash, so "/x/y/route.gpx" gives ["", "route.gpx"].
            String[] stringSplitPath = uri.getPath().split(".+?/(?=[^/]+$)");
            return stringSplitPath[stringSplitPath.length - 1];
        }
    }

    /**
     * Managing a NMEA message from the internal GPS.
     * Will extract data and display in according UI elements
     *
     * @param nmeaMessage The nmea gps message
     */
    private void manageNMEAMessage(String nmeaMessage) {
        String[] trimmedMessage;

        if (nmeaMessage.startsWith("$")) {
            Logger.debug("GPS-NMEA: " + nmeaMessage);

            // VTG and RMC are not parsed, but they still trigger the position-info refresh below.
            if (!nmeaMessage.startsWith("$GPVTG") && !nmeaMessage.startsWith("$GPRMC")) {   //Too common messages...
                // Each sentence type is parsed at most once per second, and sentences inside that
                // window are ignored.
                if (nmeaMessage.startsWith("$GPGSV") && (System.currentTimeMillis() - lastReceivedGPGSV) > MIN_GPGSV_MANAGEMENT) {       //One update every 1000ms should be fine
                    trimmedMessage = nmeaMessage.split(",");
                    // Field 3 of GSV is the number of satellites in view. When the sentence ends
                    // there, "*" and the checksum follow, so only the part before '*' is parsed.
                    // Satellites in view are no fix; only GGA sets hasGPSFix.
                    if (!trimmedMessage[3].equals("0")) {
                        if (trimmedMessage[3].contains("*")) {
                            nSatellites = Integer.parseInt(trimmedMessage[3].substring(0, trimmedMessage[3].indexOf('*')));
                        } else {
                            nSatellites = Integer.parseInt(trimmedMessage[3]);
                        }
                    }
                    lastReceivedGPGSV = System.currentTimeMillis();
                } else if (nmeaMessage.startsWith("$GPGGA") && (System.currentTimeMillis() - lastReceivedGPGGA) > MIN_GPGGA_MANAGEMENT) {
                    trimmedMessage = nmeaMessage.split(",");
                    // Field 6 of GGA is the fix quality, where "0" means no fix. Field 7 is the
                    // satellite count, and an empty field keeps the previous count.
                    if (!trimmedMessage[6].equals("0")) {
                        hasGPSFix = true;
                        if (!trimmedMessage[7].isEmpty()) {
                            nSatellites = Integer.parseInt(trimmedMessage[7]);
                        }
                    } else {
                        hasGPSFix = false;
                    }
                    lastReceivedGPGGA = System.currentTimeMillis();
                }
            }

            // The display is refreshed at most once per intervalUpdatePositionInfo, whatever the
            // sentence type.
            if ((System.currentTimeMillis() - lastUpdatePositionInfo) > intervalUpdatePositionInfo) {
                lastUpdatePositionInfo = System.currentTimeMillis();
                displayPositionInfo();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        Logger.notice("Orientation changed");

        currentOrientation = newConfiguration.orientation;

        // setContentView inflates new views, so the lock icon is set again from screenLocked
        // afterwards.
        setContentView(R.layout.activity_main);
        init(false);

        if (screenLocked) {
            lockUnlockButton.setImageResource(R.drawable.lock_close);
        } else {
            lockUnlockButton.setImageResource(R.drawable.lock_open);
        }
    }

    //Volume keys zoom the map if enabled in the settings; other keys get their usual handling
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (sharedPreferences.getBoolean("volumeForZoom", true)) {
            if (offlineMapView.getMapUtils() == null) return true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    zoomIn(null);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    zoomOut(null);
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void zoomIn(View v) {
        forceDisplayElements = true;
        offlineMapView.getMapUtils().getMap().getController().setZoom(offlineMapView.getMapUtils().getMap().getZoomLevelDouble() + 1);
        // A hidden center button means the map follows the position, so it is recentred after the
        // zoom change.
        if (centerButton.getVisibility() != View.VISIBLE) {
            centerMap(v);
        }

        // Zoom is kept within 7..16 only by disabling the buttons at the limits, where alpha 180
        // dims them. Both buttons are re-evaluated because one step can leave either limit. For
        // example, zooming in from 15 reaches 16 and disables zoom-in.
        if (offlineMapView.getMapUtils().getMap().getZoomLevelDouble() >= MAX_ZOOM) {
            zoomInButton.setEnabled(false);
            zoomInButton.setImageAlpha(180);
        } else {
            zoomInButton.setEnabled(true);
            zoomInButton.setImageAlpha(255);
        }
        if (offlineMapView.getMapUtils().getMap().getZoomLevelDouble() <= MIN_ZOOM) {
            zoomOutButton.setEnabled(false);
            zoomOutButton.setImageAlpha(180);
        } else {
            zoomOutButton.setEnabled(true);
            zoomOutButton.setImageAlpha(255);
        }
    }

    public void zoomOut(View v) {
        forceDisplayElements = true;
        offlineMapView.getMapUtils().getMap().getController().setZoom(offlineMapView.getMapUtils().getMap().getZoomLevelDouble() - 1);
        if (centerButton.getVisibility() != View.VISIBLE) {
            centerMap(v);
        }

        // The same limits as in zoomIn: from 8 a step out reaches 7 and disables zoom-out.
        if (offlineMapView.getMapUtils().getMap().getZoomLevelDouble() >= MAX_ZOOM) {
            zoomInButton.setEnabled(false);
            zoomInButton.setImageAlpha(180);
        } else {
            zoomInButton.setEnabled(true);
            zoomInButton.setImageAlpha(255);
        }
        if (offlineMapView.getMapUtils().getMap().getZoomLevelDouble() <= MIN_ZOOM) {
            zoomOutButton.setEnabled(false);
            zoomOutButton.setImageAlpha(180);
        } else {
            zoomOutButton.setEnabled(true);
            zoomOutButton.setImageAlpha(255);
        }
    }

    /**
     * This toggles recording. Stopping needs confirmation only while the speed suggests the
     * aircraft is flying.
     */
    public void saveFlight(View v) {
        if (savedFlightName == 0) {
            startFlightRecording();
        } else {
            // The preference is in km/h and getSpeed() is in m/s, so it is scaled by 0.28. The
            // default "50" gives 14.0 m/s. A location without speed counts as parked.
            double automaticRecordFlightGS = Double.valueOf(sharedPreferences.getString("automaticRecordFlightGS", "50")) * 0.28;
            if (!currentLocation.hasSpeed() || currentLocation.getSpeed() < automaticRecordFlightGS) {
                Logger.debug(String.format("Current speed smaller than %.2f Km/h. Supposed parked. Stopping recording", automaticRecordFlightGS));
                stopFlightRecording();
            } else {
                Logger.debug(String.format("Current speed greater than %.2f Km/h. Supposed flight. Asking confirmation", automaticRecordFlightGS));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.reallyStopFlightRecording));
                builder.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Logger.debug("Recording stop NOT confirmed. Continue recording");
                    }
                });
                builder.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Logger.debug("Recording stop confirmed");
                        stopFlightRecording();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        }
    }

    private void startFlightRecording() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        ContentValues values;

        saveFlightButton.setImageDrawable(getDrawable(R.drawable.save_mid_red));
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start time in ms is the recording's identifier. The log shows it in UTC.
        savedFlightName = System.currentTimeMillis();
        Logger.debug(String.format("Starting saving flight: '%s'", sdf.format(savedFlightName)));

        //Opening the flight record database
        flightRecordDBHelper = new FlightRecordDBHelper(getApplicationContext());
        flightRecordDB = flightRecordDBHelper.getWritableDatabase();

        lastSavedFlightRecord = 0;

        //Inserting first row
        values = new ContentValues();
        values.put("start", savedFlightName);
        // One row per flight, keyed by its start time.
        flightRecordDB.insert("flights", "", values);
    }

    private void stopFlightRecording() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Logger.debug(String.format("Stopping saving flight: '%s'", sdf.format(savedFlightName)));
        // Cleared before closing, so the state already reads "not recording".
        savedFlightName = 0;
        saveFlightButton.setImageDrawable(getDrawable(R.drawable.save_mid));
        flightRecordDB.close();
        flightRecordDBHelper.close();
    }

    /**
     * Switches HSI view
     */
    public void toggleHSI(View v) {
        displayHSI = !displayHSI;
        btnDisplayHSIPressed = !btnDisplayHSIPressed;

        if (displayHSI) {
            Logger.debug("Displaying HSI");
        } else {
            Logger.debug("Hiding HSI");
        }

        forceDisplayElements = true;
        displayElements();
    }

    /**
     * Switches between the two airport maps
     */
    public void switchAirportMaps(View v) {
        Logger.debug("Switching airport maps");
        // Only 1 and 2 swap. Any other value, including the initial 0, is left as is.
        switch (mapToDisplay) {
            case MAPDISPLAY_CIRCUIT:
                mapToDisplay = MAPDISPLAY_GROUND;
                break;
            case MAPDISPLAY_GROUND:
                mapToDisplay = MAPDISPLAY_CIRCUIT;
                break;
        }
        forceDisplayElements = true;
        displayElements();
    }

    /**
     * Enables the switchMap button
     */
    public void enableSwitchMapButton() {
        Logger.debug("enableSwitchMapButton");
        switchMapButton.setVisibility(View.VISIBLE);
    }

    /**
     * Disable the switchMap button
     */
    public void disableSwitchMapButton() {
        Logger.debug("disableSwitchMapButton");
        switchMapButton.setVisibility(View.INVISIBLE);
    }

    private void createRouteToNearestAirport() {
        RoutePoint startPoint = new RoutePoint();
        RoutePoint endPoint = new RoutePoint();
        String strLatitude, strLongitude;

        // Location.convert formats the magnitude, so negative values are negated and the
        // hemisphere letter is added. Exactly 0 gets "S" or "W".
        if (currentLocation.getLatitude() > 0) {
            strLatitude = "N " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude(), Location.FORMAT_SECONDS), 2);
        } else {
            strLatitude = "S " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude() * -1, Location.FORMAT_SECONDS), 2);
        }
        if (currentLocation.getLongitude() > 0) {
            strLongitude = "E " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude(), Location.FORMAT_SECONDS), 2);
        } else {
            strLongitude = "W " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude() * -1, Location.FORMAT_SECONDS), 2);
        }
        startPoint.type = RoutePoint.PointType.OTHER;
        startPoint.name = String.format("%s %s", strLatitude, strLongitude);
        startPoint.latitude = currentLocation.getLatitude();
        startPoint.longitude = currentLocation.getLongitude();

        endPoint.latitude = nearestAirfield.latitude;
        endPoint.longitude = nearestAirfield.longitude;
        endPoint.name = nearestAirfield.name;
        endPoint.pointType = nearestAirfield.type;
        // An empty ICAO code is stored as null.
        endPoint.icao = nearestAirfield.icao.length() != 0 ? nearestAirfield.icao : null;
        endPoint.type = RoutePoint.PointType.AIRPORT;
        endPoint.dbID = nearestAirfield.id;
        endPoint.dbTable = "airports";

        // The existing route is replaced by two points, the current position (index 0) and the
        // airfield. Navigation restarts at index 0.
        currentRoute.clear();
        currentRoute.add(startPoint);
        currentRoute.add(endPoint);
        currentRoutePoint = 0;
        newRouteCreated = true;
        forceDisplayElements = true;
        displayElements();
    }

    public void directToNearest(View v) {

        if (nearestAirfield != null) {
            Logger.debug(String.format("Route direct to nearest airport: %s (%s)", nearestAirfield.name, nearestAirfield.icao));
            // An empty route is replaced without asking, and a non-empty one only after
            // confirmation.
            if (currentRoute.size() == 0) {
                createRouteToNearestAirport();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.replaceCurrentRouteWithNearestAirportTitle));

                builder.setMessage(String.format(getString(R.string.replaceCurrentRouteWithNearestAirportText), nearestAirfield.name));
                builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createRouteToNearestAirport();
                    }
                });

                builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    public void centerMap(View v) {
        MapView map = offlineMapView.getMapUtils().getMap();

        Logger.debug("Center maps");
        // When this preference is on, the map is simply centred on the position.
        if (sharedPreferences.getBoolean("settingsOrientation", true)) {
            map.getController().setCenter(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        } else {
            BoundingBox boundingBox = map.getBoundingBox();
            double latDiff;
            double lonDiff;
            Location northWest;
            Location southWest;
            Location newPos;

            latDiff = boundingBox.getLatNorth() - boundingBox.getLatSouth();
            // West minus east is normally negative, hence the Math.abs below.
            lonDiff = boundingBox.getLonWest() - boundingBox.getLonEast();

            northWest = new Location("");
            southWest = new Location("");
            northWest.setLatitude(boundingBox.getLatNorth());
            northWest.setLongitude(boundingBox.getLonWest());
            southWest.setLatitude(boundingBox.getLatSouth());
            southWest.setLongitude(boundingBox.getLonWest());
            // northWest to southWest spans the visible height along the west edge. The target lies 40% of it ahead
            // along the bearing, so a view 10 km tall gives 4 km ahead.
            newPos = LocationForecast.toDestination(currentLocation, northWest.distanceTo(southWest) * 0.4, currentLocation.getBearing());

            //Shift the center ahead only if the current position is within the extent of the visible area
            if (!(Math.abs(currentLocation.getLatitude() - boundingBox.getLatNorth()) > Math.abs(latDiff)) && !(Math.abs(currentLocation.getLongitude() - boundingBox.getLonWest()) > Math.abs(lonDiff))) {
                // Only the latitude of the forecast point is used, and the longitude stays at the
                // current position.
                map.getController().setCenter(new GeoPoint(newPos.getLatitude(), currentLocation.getLongitude()));
            } else {
                map.getController().setCenter(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
            }
        }

        // Hiding the button marks the map as following the position.
        centerButton.setVisibility(View.INVISIBLE);
        forceDisplayElements = true;
        displayElements();
        offlineMapView.getMapUtils().getMap().invalidate();
    }

    public void lockUnlock(View v) {
        if (screenLocked) {
            Logger.debug("Unlock screen");
            lockUnlockButton.setImageResource(R.drawable.lock_open);
            screenLocked = false;
        } else {
            Logger.debug("Lock screen");
            lockUnlockButton.setImageResource(R.drawable.lock_close);
            screenLocked = true;
        }
    }

    public void northUp(View v) {
        Logger.debug("North up");
        forceDisplayElements = true;

        hasRotated = false;
        // Orientation 0 is north up, and clearing hasRotated matches that state.
        offlineMapView.getMapUtils().getMap().setMapOrientation(0);
        northUpButton.animate().rotation(0);

        displayElements();
        displayStratuxObjects();
    }


	/**
	 * Toggles the menu: the first call builds and shows it, the next dismisses it. Position and
	 * NOTAM time are read only at build time, so they stay fixed while it is open.
	 */
	public void showMenuPopup(View v) {
		Rect gvr = new Rect();
		String timeFormat = getApplicationContext().getString(R.string.dateTimeFormatShort);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);

		// Creo la view popup
		if (menuPopup == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.popup_menu, null);
			menuPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			TextView appVersion = popupView.findViewById(R.id.appVersion);
			// String resources hold a literal backslash-n; it is replaced by the platform line
			// separator.
			appVersion.setText(String.format(getString(R.string.appVersion), "1.1-20240906").replace("\\n", System.getProperty("line.separator")));

			TextView currentPosition = popupView.findViewById(R.id.currentPosition);
			TextView savedNOTAMsTimestamp = popupView.findViewById(R.id.savedNOTAMsTimestamp);
			ImageView separator = popupView.findViewById(R.id.separator2);

			// A zero timestamp means no position has been shown yet, so the position line and its
			// separator are hidden.
			if (lastUpdatePositionInfo != 0) {
				// The hemisphere letter carries the sign, so negative values are negated before
				// formatting; exactly 0 falls to the S (and W) branch.
				String lat = (currentLocation.getLatitude() > 0) ? "N " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS) : "S " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude() * -1, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
				String lon = (currentLocation.getLongitude() > 0) ? "E " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS) : "W " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude() * -1, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
				currentPosition.setText(String.format(getString(R.string.currentPosition), lat, lon).replace("\\n", System.getProperty("line.separator")));
			} else {
				currentPosition.setVisibility(View.GONE);
				separator.setVisibility(View.GONE);
			}
			if (sharedPreferences.getBoolean("autoDownloadNOTAMs", false)) {
				savedNOTAMsTimestamp.setVisibility(View.VISIBLE);
				String timeToWrite = "---";
				Cursor c = DatabasePool.getInstance().getDbAirspaces(appContext).rawQuery("SELECT MAX(timestamp) FROM notams",null);
				// MAX() returns one row; a zero value keeps the "---" placeholder.
				if (c.getCount() != 0) {
					c.moveToFirst();
					if (c.getLong(0) != 0) {
						timeToWrite = simpleDateFormat.format(c.getLong(0));
					}
				}
				c.close();
				savedNOTAMsTimestamp.setText(String.format(getString(R.string.lastNOTAMsUpdate), timeToWrite).replace("\\n", System.getProperty("line.separator")));
			} else
				savedNOTAMsTimestamp.setVisibility(View.GONE);
			// Anchored at the top-left corner, spanning the full height set when the popup was
			// created.
			menuPopup.showAtLocation(v, Gravity.LEFT|Gravity.TOP, 0, 0);
		} else {
			menuPopup.dismiss();
			menuPopup = null;
		}
	}
	
	
	public void onMenuItemClick(View v) {
		// Every item leaves the main screen; only Direct to, which opens no activity, sets it back
		// to true.
		isOnMainScreen = false;
		switch (v.getId()) {
		
			case R.id.manageFlights:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Manage flights");
				Intent manageFlights = new Intent(MainActivity.this, ManageFlightsActivity.class);
				manageFlights.putExtra("UTCOrLocal", sharedPreferences.getBoolean("settingsTime", true));
				startActivityForResult(manageFlights, MANAGEFLIGHTS);
				break;
		
			case R.id.manageWaypoints:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Manage waypoints");
				Intent manageWayPoints = new Intent(MainActivity.this, ManageWaypointsActivity.class);
				manageWayPoints.putExtra("currentLocation", currentLocation);
				startActivityForResult(manageWayPoints, MANAGEWAYPOINTS);
				break;				

			case R.id.routePlanning:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Manage routes");
				Intent manageRoutes = new Intent(MainActivity.this, RoutePlanningActivity.class);
				startActivityForResult(manageRoutes, MANAGEROUTES);
				break;

			case R.id.directTo:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Direct to");
				SearchWayPointDialog sd = new SearchWayPointDialog(MainActivity.this);
				// A result of 1 means a destination was picked. The start is the element found
				// near the current position with radius 3000, or else an OTHER point named after
				// the coordinates.
				if (sd.showDialog() == 1) {
					RoutePoint selectedPoint = AirspaceInfoDialog.searchElementNearPosition(MainActivity.this, offlineMapView.getMapUtils().getMap(), currentLocation, 3000);
					if (selectedPoint == null) {
						selectedPoint = new RoutePoint();
						selectedPoint.type = RoutePoint.PointType.OTHER;
						selectedPoint.name = String.format("%s %s", 
								   (currentLocation.getLatitude() > 0) ? "N " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS) : "S " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude() * -1, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS)
								 , (currentLocation.getLongitude() > 0) ? "E " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude(), Location.FORMAT_SECONDS), Location.FORMAT_SECONDS) : "W " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude() * -1, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS));
						selectedPoint.latitude = currentLocation.getLatitude();
						selectedPoint.longitude = currentLocation.getLongitude();
					}
					// The new route has exactly two points, start then destination, and navigation
					// restarts at index 0.
					currentRoute.clear();
					currentRoute.add(selectedPoint);
					currentRoute.add(sd.getSelectedPoint());
					currentRoutePoint = 0;
					newRouteCreated = true;
					forceDisplayElements = true;
					displayElements();
				}
				isOnMainScreen = true;
				break;

			case R.id.backup:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Backup");
				Intent backupRestore = new Intent(MainActivity.this, BackupRestoreActivity.class);
				startActivityForResult(backupRestore, 4);
				break;	

			// The Stratux/OGN connection and its alarms are stopped while maps are managed;
			// request code 0 re-arms the Stratux reconnect on return.
			case R.id.manageMaps:
				menuPopup.dismiss();
				menuPopup = null;
				if (sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX")) {
					Logger.debug("Disabling stratux alarms");
					if (reconnectStratuxIntent != null)
						alarmManager.cancel(reconnectStratuxIntent);
					if (manageStratuxIntent != null)
						alarmManager.cancel(manageStratuxIntent);
					if (stratuxConnection != null)
						stratuxConnection.disconnect();
					stratuxConnected = false;
					stratuxIcon.setVisibility(View.GONE);
				}
				if (sharedPreferences.getString("collisionWarning", "NONE").equals("OGN")) {
					Logger.debug("Disabling OGN alarms");
					if (reconnectStratuxIntent != null)
						alarmManager.cancel(reconnectStratuxIntent);
					if (manageStratuxIntent != null)
						alarmManager.cancel(manageStratuxIntent);
					if (stratuxConnection != null)
						stratuxConnection.disconnect();
					stratuxConnected = false;
					stratuxIcon.setVisibility(View.GONE);
				}
				Logger.debug("Manage maps");
				Intent manageMaps = new Intent(MainActivity.this, ManageMapsActivity.class);
				startActivityForResult(manageMaps, MANAGEMAPS);
				break;
				
			case R.id.settings:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Settings");
				Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
				settings.putExtra("currentLocation", currentLocation);
				startActivityForResult(settings, SETTINGS);
				break;
				
			case R.id.info:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("About App");
				Intent info = new Intent(MainActivity.this, InfoActivity.class);
				startActivityForResult(info, INFO);
				break;

			case R.id.exit:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Exiting app");
				if (AlarmReceiver != null)
					unregisterReceiver(AlarmReceiver);
				// Set to null after unregistering so a later exit does not unregister it again.
				AlarmReceiver = null;
				if (stratuxConnection != null)
					stratuxConnection.disconnect();
				// finishAffinity closes this activity and all activities below it in the task.
				finishAffinity();
				break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every returning activity, before the request code is examined.
		setAlarmForWeather(false);
		isOnMainScreen = true;
		switch (requestCode) {
		
			case MANAGEMAPS :
				// Controllo se ci sono novita' nella selezione carte e/o airspaces
				if (resultCode == 1) {
					Logger.debug("New maps and/or airspaces. Reloading map");
					offlineMapView.loadMaps();
					forceDisplayElements = true;
					Airspaces.drawVisibleAirspaces(MainActivity.this, offlineMapView.getMapUtils().getMap(), true);
					displayElements();
					offlineMapView.getMapUtils().getMap().invalidate();
					Airspaces.calculateElevationRasterWidth(MainActivity.this);
				}
				// Only the Stratux alarm is re-armed here; the menu stopped the connection and its
				// alarms before opening map management.
				if (networkAvailable && sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX")) {
					Logger.debug("Reenabling stratux alarms");
					// Cancel first so only one reconnect alarm is pending; it fires 5000 ms from
					// now and can wake the device.
					if (reconnectStratuxIntent != null && alarmManager != null) {
						alarmManager.cancel(reconnectStratuxIntent);
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, reconnectStratuxIntent);
					}
					if (manageStratuxIntent != null)
						alarmManager.cancel(manageStratuxIntent);
					stratuxIcon.setVisibility(View.VISIBLE);
				}
				hasElevationData = Airspaces.hasElevationData(MainActivity.this);
				break;

			case MANAGEWAYPOINTS:
				Logger.debug("Back from waypoints management");
				forceDisplayElements = true;
				displayElements();
			   	break;
			   	
			case MANAGEROUTES:
				Logger.debug("Back from route planning");
				forceDisplayElements = true;
				displayElements();
				break;
				
			case MANAGEFLIGHTS:
				break;
				
			// Code 4 is used by both Settings and Backup, so a Backup result of 1 also runs this
			// reload.
			case SETTINGS:
				if (resultCode == 1) {
					Logger.debug("Settings changed. Reloading map");
					// The maps directory setting changed: the previous location is stored under
					// HASTOCOPYDATA. Request code 6 removes that key once copyDataResult is true,
					// then calls init(true).
					if (!mainDirPosition.equals(sharedPreferences.getString("settingsMaps", "intern"))) {
						Logger.notice("Choosed new maps position. Copying settings...");
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("HASTOCOPYDATA", mainDirPosition);
						editor.commit();
					}
					if (sharedPreferences.getString("altitudeCorrection", "0").equals("")) {
						// Se il campo della correzione altitudine e' vuoto, lo reimposto a zero.
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("altitudeCorrection", "0");
						editor.commit();
					}
					if (sharedPreferences.getString("stratuxAltitudeCorrection", "0").equals("")) {
						// Controllo se il campo stratux altitude correction e' popolato.
						// Se non lo fosse, lo reimposto a zero.
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("stratuxAltitudeCorrection", "0");
						editor.commit();
					}
					if (!sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX")) {
						if (alarmManager != null) {
							if (reconnectStratuxIntent != null)
								alarmManager.cancel(reconnectStratuxIntent);
							if (manageStratuxIntent != null)
								alarmManager.cancel(manageStratuxIntent);
						}
						if (stratuxConnection != null)
							stratuxConnection.disconnect();
						
						stratuxConnected = false;
						stratuxIcon.setVisibility(View.GONE);
					}
					if (sharedPreferences.getBoolean("autoZoomCircuit", true))
						autoZoomCircuit = true;
					else
						autoZoomCircuit = false;
					// Defaults to "50" when unset; any non-numeric stored text makes parseFloat
					// throw NumberFormatException.
					airborneSpeed = Float.parseFloat(sharedPreferences.getString("airborneSpeed", "50"));
					
					offlineMapView.loadMaps();
					forceDisplayElements = true;
					displayElements();
					displayScale();
					displayPositionInfo();
					manageStratuxConnection();
					offlineMapView.getMapUtils().getMap().invalidate();
				}
				// These run on every return with code 4, whether or not resultCode is 1.
				createConditionForNearestAirfield();
				setUpdateIntervals();
				initPressure();
				if (isConnectedToService)
					backgroundService.initializeAlarm();
				break;
			
			case INFO:
				Logger.debug("Back from info windows");
				break;
			
			case COPYDATA:
				if (copyDataResult) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.remove("HASTOCOPYDATA");
					editor.commit();
					init(true);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * OGN and Stratux share stratuxConnection, stratuxConnected and stratuxIcon; the
	 * "collisionWarning" setting decides which of the two blocks below may open a connection.
	 */
	private void manageStratuxConnection() {
		if (networkAvailable) {
			// OGN needs a non-empty callsign as well as the setting.
			if (sharedPreferences.getString("collisionWarning", "NONE").equals("OGN") && sharedPreferences.getString("ognCallsign", "").length() != 0) {
				stratuxIcon.setImageDrawable(getDrawable(R.drawable.stratux_disconnected));
				stratuxIcon.setVisibility(View.VISIBLE);
				stratuxIcon.setClickable(false);

				if (!stratuxConnected) {
					Logger.notice(String.format("Connecting to OGN on %s:%s", getString(R.string.ognServer), getString(R.string.ognPort)));
					if (stratuxConnection != null) {
						stratuxConnection.cancel(true);
						stratuxConnection = null;
					}
					// The OGN server and port come from string resources; the port string must
					// parse as an integer.
					stratuxConnection = new AsyncConnection(getString(R.string.ognServer), Integer.valueOf(getString(R.string.ognPort)), 2000, this);
					stratuxConnection.execute();
				} else {
					Logger.notice("Stratux already connected. Do nothing");
				}
			} else {
				if (stratuxConnected) {
					Logger.notice("Closing connection to OGN");
					stratuxConnection.disconnect();
					stratuxConnected = false;
					stratuxIcon.setVisibility(View.GONE);
					if (alarmManager != null) {
						if (reconnectStratuxIntent != null)
							alarmManager.cancel(reconnectStratuxIntent);
						if (manageStratuxIntent != null)
							alarmManager.cancel(manageStratuxIntent);
						alarmManager = null;
					}
					manageStratuxIntent = null;
				}
			}
			if (sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX") && sharedPreferences.getString("stratuxIP", "").length() != 0 && sharedPreferences.getString("stratuxPort", "").length() != 0) {
				stratuxIcon.setImageDrawable(getDrawable(R.drawable.stratux_disconnected));
				stratuxIcon.setVisibility(View.VISIBLE);
				stratuxIcon.setClickable(false);

				if (!stratuxConnected) {
					String ip = sharedPreferences.getString("stratuxIP", "");
					String port = sharedPreferences.getString("stratuxPort", "");
					Logger.notice(String.format("Connecting to Stratux on %s:%s", ip, port));
					if (stratuxConnection != null) {
						Logger.notice("Closing previous connection");
						stratuxConnection.cancel(true);
						// An exception from disconnect() is only logged, so the new connection is
						// still opened.
						try {
							stratuxConnection.disconnect();
						} catch (Exception e) {
							Logger.notice(e);
						}
						stratuxConnection = null;
					}
					// Backdated by 5000 ms, so a fresh Stratux connection starts as if the last
					// PFLAU had arrived 5 s earlier.
					lastPFLAU = System.currentTimeMillis() - 5000;
					Logger.notice("Opening new connection");
					// The length checks only exclude empty settings; a non-numeric port makes
					// Integer.valueOf throw NumberFormatException.
					stratuxConnection = new AsyncConnection(ip, Integer.valueOf(port), 2000, this);
					stratuxConnection.execute();
				} else {
					Logger.notice("Stratux already connected. Do nothing");
				}
			} else {
				if (stratuxConnected) {
					Logger.notice("Closing connection to Stratux");
					stratuxConnection.disconnect();
					stratuxConnected = false;
					stratuxIcon.setVisibility(View.GONE);
					if (alarmManager != null) {
						if (reconnectStratuxIntent != null)
							alarmManager.cancel(reconnectStratuxIntent);
						if (manageStratuxIntent != null)
							alarmManager.cancel(manageStratuxIntent);
					}
					alarmManager = null;
					manageStratuxIntent = null;
				}
			}
		} else if (stratuxConnection != null) {
			Logger.notice("No network. Closing connection to Stratux/OGN");
			stratuxConnection.disconnect();
			stratuxConnected = false;
			stratuxIcon.setVisibility(View.GONE);
			if (reconnectStratuxIntent != null && alarmManager != null)
				alarmManager.cancel(reconnectStratuxIntent);
			if (manageStratuxIntent != null && alarmManager != null)
				alarmManager.cancel(manageStratuxIntent);
			alarmManager = null;
			manageStratuxIntent = null;
		}
	}

	@Override
	public void didReceiveData(final String data) {
		// Data is routed by the setting at arrival time; any other value drops it.
		if (sharedPreferences.getString("collisionWarning", "NONE").equals("OGN"))
			didReceiveDataOGN(data);
		else if (sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX"))
			didReceiveDataStratux(data);
	}


	/**
	 * Handles one OGN line. collisionDanger is cleared first and then rebuilt from every tracked
	 * object at the end, so it stays raised while any stored object has a non-zero alarm level,
	 * not only the one in this line.
	 */
	private void didReceiveDataOGN(String s) {
		collisionDanger = false;
		if (s==null) {
			// keine Daten, also: disconnect, um einen neuen Versuch zu starten
			didDisconnect(new Exception("Connection lost"));
		} else {
			double maxDelta = Double.parseDouble(sharedPreferences.getString("stratuxMaxAltitudeDifference", "500"));
			String ignoreList = sharedPreferences.getString("ognIgnoreList", "");

			Logger.debug(String.format("Data from OGN: %s", s));
			// A verified login response counts as the link being ready. It reuses stratuxHasGPSFix
			// and lastPFLAU, and periodicalCheckOfStratux drops the OGN link after 25 s without a
			// refresh of lastPFLAU.
			if (s.contains(String.format("logresp %s verified", ognManager.getRealCallsign()))) {
				stratuxIcon.setImageDrawable(getDrawable(R.drawable.stratux_fix));
				stratuxHasGPSFix = true;
				ognManager.setCurrentPosition(currentLocation);
				lastPFLAU = System.currentTimeMillis();
			} else if (s.startsWith("# aprsc") && s.endsWith(String.format(":%s", getString(R.string.ognPort)))) { // erwartet wird eine Zeile wie: "# aprsc ... 203.0.113.10:<Port>"

				lastPFLAU = System.currentTimeMillis();
				Logger.debug("Received keepalive signal from OGN");
			} else {
				StratuxObject sO = ognManager.decodeMessage(
						currentLocation,
						s,
						maxDelta,
						ignoreList
						);
				// A null result means the line was not an accepted aircraft report. Objects are
				// keyed by id, so a repeated report replaces the earlier one.
				if (sO!=null) {
					stratuxObjects.put(sO.id, sO);
					Logger.debug("Other plane detected: " + sO.location);
					Logger.debug(String.format("Total object: %d", stratuxObjects.size()));
					if (sO.alarmLevel != 0)
						collisionDanger = true;
				}
			}
		}
		for (Map.Entry<String, StratuxObject> entry : stratuxObjects.entrySet()) {
			if (entry.getValue().alarmLevel != 0)
				collisionDanger = true;
		}

	}

	/**
	 * Handles one NMEA sentence from the Stratux. A null line is treated as a lost connection.
	 */
	private void didReceiveDataStratux(String s) {
		if (s==null) {
			// keine Daten, also: disconnect, um einen neuen Versuch zu starten
			didDisconnect(new Exception("Connection lost"));
		} else {
			double radius = Double.parseDouble(sharedPreferences.getString("stratuxRadius", "40")) * 1000; // Stratux Radius in Metern (wird in den Einstellungen auf km gesetzt)
			double maxDelta = Double.parseDouble(sharedPreferences.getString("stratuxMaxAltitudeDifference", "500"));

			Logger.debug(String.format("Data from Stratux: %s", s));
			// Input shorter than 3 characters becomes "", which fails the "$" test below and is
			// ignored.
			String data = s.length() >= 3 ? s.substring(0, s.length() - 3) : ""; // letzte 3 Zeichen sind Checksum

			try {
				if (data.startsWith("$")) {
					if (data.startsWith("$GPGGA")) {
						// String.split drops trailing empty fields, so the length checks also
						// catch sentences whose last fields are blank.
						String[] t = data.split(",");
						// 2 - Breitengrad	4 - Längengrad	6 - Fix-Qualität (0 = kein Fix)	7 - Anzahl der Satelliten	9 - Höhe über Meeresspiegel
						if (t.length <= 6) {
							Logger.debug("Ignoring invalid GPGGA message");
						} else if (t[6].equals("0")) {
							// we don't have a fix
							stratuxIcon.setImageDrawable(getDrawable(R.drawable.stratux_nofix));
							stratuxHasGPSFix = false;
						} else if (t.length > 9) {
							// we have a fix
							stratuxIcon.setImageDrawable(getDrawable(R.drawable.stratux_fix));
							stratuxHasGPSFix = true;
							stratuxNSatellites = Integer.parseInt(t[7]); // Anzahl der Satelliten
							stratuxPosition.setLatitude(decodeNMEAGPSCoordinate(t[2]) * (t[3].equals("S") ? -1 : 1)); // Breitengrad
							stratuxPosition.setLongitude(decodeNMEAGPSCoordinate(t[4]) * (t[5].equals("W") ? -1 : 1)); // Längengrad
							// The correction is entered in feet. For example, a setting of "100"
							// adds 30.48 m to the reported altitude.
							stratuxPosition.setAltitude(Double.parseDouble(t[9]) + Double.parseDouble(sharedPreferences.getString("stratuxAltitudeCorrection", "0")) * 0.3048); // Höhe plus Korrektur aus den Einstellungen (Fuß in Meter umgerechnet)
							// Position is published only after both a GGA (position) and an RMC
							// (speed/track) have been seen. Both flags are cleared on publishing,
							// so every published fix needs a fresh pair.
							hasStratuxGPGGA = true;
						} else {
							Logger.debug("Ignoring invalid GPGGA message");
						}
					} else if (data.startsWith("$GPRMC")) {
						String[] t = data.split(","); // 7 - Speed over ground in knots	8 - Track angle in degrees
						if (t.length > 2 && t[2].equals("A")) { // A = gültig, V = Warnung
							if (t.length > 8 && t[7].length()!=0 && t[8].length()!=0) {
								hasStratuxGPRMC = true;
								// For example, 10 kn becomes 5.14 m/s.
								stratuxPosition.setSpeed(Float.parseFloat(t[7]) * 0.514444F); // knoten (1,852 km/h) in m/s
								stratuxPosition.setBearing(Float.parseFloat(t[8]));
							} else {
								Logger.debug("Ignoring invalid GPRMC message");
							}
						}
					} else if (data.startsWith("$PFLAU")) {
						String[] t = data.split(",");
						// 5 - Alarmstufe (0 = kein Alarm)	10 - ID des bedrohlichsten Flugzeugs
						if (t.length > 7 && t[0].length()!=0 && t[1].length()!=0 && t[2].length()!=0 && t[3].length()!=0 && t[4].length()!=0 && t[5].length()!=0 && t[7].length()!=0)
							lastPFLAU = System.currentTimeMillis(); // Merker, wann wir zuletzt eine PFLAU-Nachricht erhielten; nur, wenn die benoetigten Felder gefuellt sind, akzeptieren wir die Nachricht
						// An alarm counts only while the Stratux has a GPS fix. The false set here
						// can still be overridden by the loop at the end if a stored object keeps
						// a non-zero alarm level.
						if (t.length > 5 && !t[5].equals("0") && stratuxHasGPSFix) {
							collisionDanger = true;
							Logger.debug("Alarm on collision");
							// wenn ein echter Alarm vorliegt, setzen wir den alarmLevel fuer das zugehoerige Objekt
							if (t.length > 10 && t[10].length()!=0) {
								// Only objects already known from PFLAA get an alarm level.
								// Unknown ids are not created here.
								if (stratuxObjects.containsKey(t[10].replaceAll("\\*", ""))) { // Checksum nicht mit speichern!
									StratuxObject so = stratuxObjects.get(t[10].replaceAll("\\*", ""));
									so.alarmLevel = Integer.valueOf(t[5]);
									stratuxObjects.put(t[10].replaceAll("\\*", ""), so);
								}
							}
						} else {
							collisionDanger = false;
						}
					} else if (data.startsWith("$PFLAA")) {
						String[] t = data.split(",");
						// 1 - Alarmstufe
						// 2 - Nord-Süd-Abstand des anderen Flugzeugs in Metern (negativ = Süden)
						// 3 - Ost-West-Abstand des anderen Flugzeugs in Metern (negativ = Westen), kann leer sein
						// 4 - relative Höhe in Metern (negativ: anderes Flugzeug ist tiefer)
						// 5 - ID-Typ
						// 6 - ID
						// 7 - Heading in Grad
						// 9 - Geschwindigkeit in m/s
						// 10 - Steigrate
						// 11 - Flugzeugtyp
						if (t.length > 11 && t[6].length()!=0 && t[1].length()!=0 && t[2].length()!=0 && t[4].length()!=0 && t[5].length()!=0 && t[11].length()!=0) {

							Location otherPosition;
							double n;
							double e;
							StratuxObject so;
							double distance; // Entfernung zum Objekt in Metern

							// Without an east-west offset this Location keeps its default
							// coordinates. The north-south offset is then used as the distance and
							// stored as the object's radius.
							otherPosition = new Location(""); // Position des anderen Flugzeugs
							n = Double.valueOf(t[2]);

							if (t[3].length()!=0) {
								// mit Ost-West-Abstand: Position ausgehend vom eigenen Standort berechnen (erst Nord/Süd, dann Ost/West)
								e = Double.valueOf(t[3]);
								// Moves |n| m north or south, then |e| m east or west. For
								// example, n = -300 and e = 400 goes 300 m at 180°, then 400 m at
								// 90°, about 500 m from here.
								otherPosition = LocationForecast.toDestination(currentLocation, Math.abs(n), (n > 0 ? 0.0 : 180.0));
								otherPosition = LocationForecast.toDestination(otherPosition, Math.abs(e), (e > 0 ? 90.0 : 270.0));
							}
							// A known object keeps its id and idType; its radius is set again
							// from each accepted report below. aircraftType is refreshed on
							// every report.
							if (this.stratuxObjects.containsKey(t[6]))
								so = this.stratuxObjects.get(t[6]); // bestehendes Objekt weiter verwenden
							else {
								// hier kommen wir nur rein, wenn das Objekt neu ist
								so = new StratuxObject();
								so.radius = 0.0;
								so.id = t[6];
								so.idType = Integer.valueOf(t[5]);
								so.location = new Location("");
							}
							so.aircraftType = t[11];

							if (t[3].length()!=0) {
								distance = currentLocation.distanceTo(otherPosition); // Distanz vom eigenen Standort
							} else {
								// hier haben wir nur den Nord-Süd-Abstand
								distance = n;
							}
							// The radius preference is in km, so the default 40 becomes 40000 m.
							// Reports failing this filter do not refresh lastSeen, so the object
							// ages out.
							if (distance <= radius && Math.abs(Double.valueOf(t[4])) < maxDelta) {
								if (t[3].length()==0) // ohne Ost-West-Abstand keine Richtung: der Abstand wird als Radius des Objekts verwendet
									so.radius = n;
								else // mit Position: als Marker gezeigt
									so.radius = 0.0;
								so.location = otherPosition;
								// The other aircraft's altitude is our own altitude plus the
								// reported relative height.
								so.location.setAltitude(currentLocation.getAltitude() + Double.valueOf(t[4]));
								if (t[7].length()!=0)
									so.location.setBearing(Float.valueOf(t[7]));
								else
									so.location.setBearing(0);
								if (t[9].length()!=0)
									so.location.setSpeed(Float.valueOf(t[9])); // direkt in m/s
								else
									so.location.setSpeed(0);
								if (t[4].length()!=0)
									so.relativeVertical = Double.valueOf(t[4]);
								else
									so.relativeVertical = 0.0;

								so.alarmLevel = Integer.valueOf(t[1]);
								if (t[10].length()!=0)
									so.climbRate = Float.valueOf(t[10]);
								else
									so.climbRate = 0.0F;
								so.lastSeen = System.currentTimeMillis(); // Merker, wann wir zuletzt eine PFLAA-Botschaft bekamen
								stratuxObjects.put(t[6], so);
								Logger.debug("Other plane detected: " + so.location);
								Logger.debug(String.format("Total object: %d", stratuxObjects.size()));
								if (so.alarmLevel != 0)
									collisionDanger = true;
							}
						}
					}
				}
			} catch (NumberFormatException e) {
				Logger.debug("Ignoring malformed message from Stratux");
			}
			if (hasStratuxGPGGA && hasStratuxGPRMC && sharedPreferences.getBoolean("stratuxAsGPSSource", true)) {
				// Das Stratux bietet uns einen GPS-Fix
				lastStratuxGPSMessage = System.currentTimeMillis();
				hasStratuxGPRMC = false;
				hasStratuxGPGGA = false;
				Logger.debug(String.format("Stratux GPS: Lat %f - Lng %f - Alt %f - GS: %f - Head: %f - Sat: %d", stratuxPosition.getLatitude(), stratuxPosition.getLongitude(), stratuxPosition.getAltitude(), stratuxPosition.getSpeed(), stratuxPosition.getBearing(), stratuxNSatellites));
				gpsSource = GPS_SOURCE_STRATUX;
				// The threshold read from "gpsUpdateInterval" (default 200) is compared with
				// metres moved. lastStratuxGPSMessage is still updated when the move is smaller.
				if (currentLocation.distanceTo(stratuxPosition) >= Long.parseLong(sharedPreferences.getString("gpsUpdateInterval", "200")))
					// nur wenn gewisse Entfernung erreicht, auf die neue Position reagieren
					onNewLocation(stratuxPosition);
			}

		}
		for (Map.Entry<String, StratuxObject> entry : stratuxObjects.entrySet()) {
			if (entry.getValue().alarmLevel != 0)
				collisionDanger = true;
		}
	}

	public void reconnectToStratux(View view) {
		Logger.notice("Forced reconnecting to Stratux/OGN");

		if (sharedPreferences.getString("collisionWarning", "NONE").equals("OGN")) {
			Toast.makeText(this, getString(R.string.reconnectingToOGN), Toast.LENGTH_LONG).show();
		} else if (sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX")) {
			Toast.makeText(this, getString(R.string.reconnectingToStratux), Toast.LENGTH_LONG).show();
		}
		if (stratuxConnection != null) {
			stratuxConnection.disconnect();
		}
		manageStratuxConnection(); // der connect versucht es erneut

	}
	
	@Override
	public void didDisconnect(Exception e) {
		Logger.notice("didDisconnect");
		if (stratuxConnection!=null) {
			stratuxConnected = false;
			stratuxIcon.setImageDrawable(getDrawable(R.drawable.stratux_disconnected));
			stratuxIcon.setClickable(true);
			stratuxObjects.clear();
			displayStratuxObjects();

			Logger.notice("Retrying connection to stratux/OGN");
			// bei jedem Disconnect wird der Verwaltungs-Alarm entfernt und ein Reconnect in 5 Sekunden geplant
			if (manageStratuxIntent!=null){
				Logger.debug("Removing alarm 'manage stratux'");
				alarmManager.cancel(manageStratuxIntent);
			}

			if (reconnectStratuxIntent != null && alarmManager != null) {
				Logger.notice("Setting alarm in 5 seconds");
				alarmManager.cancel(reconnectStratuxIntent);
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, reconnectStratuxIntent);
			}
		}
	}

	@Override
	public void didConnect() {
		// nachdem wir uns mit OGN oder dem Stratux verbunden haben
		if (sharedPreferences.getString("collisionWarning", "NONE").equals("OGN")) {
			Logger.notice("Successfully connected to OGN");
			stratuxConnected = true;
			stratuxIcon.setImageDrawable(getDrawable(R.drawable.stratux_nofix));
			stratuxIcon.setVisibility(View.VISIBLE);
			stratuxIcon.setClickable(false);
			// Back-dated by 5 s, so any "at least 5 s since last display" test already counts as
			// passed.
			lastDisplayStratuxObjects = System.currentTimeMillis() - 5000;
			// The radius is passed as the raw preference string in km.
			ognManager.login(stratuxConnection, sharedPreferences.getString("ognCallsign", ""), sharedPreferences.getString("stratuxRadius", "40"));
			if (reconnectStratuxIntent != null && alarmManager != null)
				alarmManager.cancel(reconnectStratuxIntent);
			// The manage alarm restarts 1 s after a successful connect, and any pending reconnect
			// has just been cancelled.
			if (manageStratuxIntent!=null){
				Logger.debug("Reeinabling alarm 'manage stratux'");
				alarmManager.cancel(manageStratuxIntent);
				// wieder an, mit einer Sekunde Verzögerung
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, manageStratuxIntent);
			}
		} else if (sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX")) {
			Logger.notice("Successfully connected to Stratux");
			stratuxConnected = true;
			stratuxIcon.setImageDrawable(getDrawable(R.drawable.stratux_nofix));
			stratuxIcon.setVisibility(View.VISIBLE);
			stratuxIcon.setClickable(false);
			lastDisplayStratuxObjects = System.currentTimeMillis() - 5000;
			if (reconnectStratuxIntent != null && alarmManager != null)
				alarmManager.cancel(reconnectStratuxIntent);
			if (manageStratuxIntent!=null){
				Logger.debug("Reeinabling alarm 'manage stratux'");
				alarmManager.cancel(manageStratuxIntent);
				// wieder an, mit einer Sekunde Verzögerung
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, manageStratuxIntent);
			}
		}
	}
	private void periodicalCheckOfStratux() {
		ArrayList<String> removeKeys = new ArrayList<>();
		StratuxObject stratuxObject;
		lastPeriodicalCheckOfStratux = System.currentTimeMillis();

		if (sharedPreferences.getString("collisionWarning", "NONE").equals("OGN")) {
			Logger.debug("Periodical check of OGN connection");
			// OGN allows 25 s of silence and does not look at stratuxConnected first.
			if (System.currentTimeMillis() > lastPFLAU + 25000) {
				Logger.notice(String.format("No keepalive messages after %d seconds. Device is disconnected", (System.currentTimeMillis() - lastPFLAU) / 1000));
				didDisconnect(new Exception("Connection lost"));
			}
		} else if (sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX")) {
			Logger.debug("Periodical check of Stratux data");
			// Wenn es fuer 5 Sekunden keine PFLAU-Nachricht gab, gilt das Geraet als getrennt
			if (stratuxConnected && System.currentTimeMillis() > lastPFLAU + 5000) {
				Logger.notice(String.format("No PFLAU messages after %d seconds. Device is disconnected", (System.currentTimeMillis() - lastPFLAU) / 1000));
				didDisconnect(new Exception("Connection lost"));
			}

			if (!stratuxConnected) {
				Logger.notice("No connection to Stratux");
				// stratuxWaitForConnecting stops every periodic check from re-arming the reconnect
				// alarm. It is cleared once a check finds the link connected.
				if (reconnectStratuxIntent != null && alarmManager != null && !stratuxWaitForConnecting) {
					// nur wenn nicht schon auf einen Reconnect gewartet wird
					stratuxWaitForConnecting = true;
					Logger.notice("Setting alarm in 5 seconds");
					alarmManager.cancel(reconnectStratuxIntent);
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, reconnectStratuxIntent);
				} else {
					Logger.notice("Already waiting for reconnect");
				}
			} else {
				stratuxWaitForConnecting = false;
			}
		}

		// jetzt testen, ob es Objekte gibt, die zu alt sind
		for (Map.Entry<String, StratuxObject> entry : stratuxObjects.entrySet()) {
			String id = entry.getKey();
			stratuxObject = entry.getValue();
			// Objects expire after 25 s in OGN mode and after 5 s in STRATUX mode.
			int maxLiveInSeconds = 25;
			if (sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX")) {
				maxLiveInSeconds = 5;
			}

			if (System.currentTimeMillis() > stratuxObject.lastSeen + 1000 * maxLiveInSeconds) {
				Logger.debug(String.format("No reports for object '%s' after %d seconds. Deleting it...", id, (System.currentTimeMillis() - stratuxObject.lastSeen) / 1000));
				removeKeys.add(id);
			}
		}
		// Expired ids are removed after the loop, because removing while iterating entrySet would
		// throw ConcurrentModificationException.
		for (int i=0; i<removeKeys.size(); i++) {
			stratuxObjects.remove(removeKeys.get(i));
		}
	}

	/**
	 * The download runs on its own thread. Map symbols are updated through runOnUiThread, and only
	 * when the download reports success.
	 */
	private void getWeather() {
		Logger.debug("Getting weather");

		try {
			Thread weatherThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (new Weather().getDataFromRalvavo(getApplicationContext()))
							runOnUiThread(new Runnable() {
								public void run() {
									Weather.updateWeatherSymbols(MainActivity.this, offlineMapView.getMapUtils().getMap());
								}
							});
					} catch (Exception e) {
						Logger.notice("Unable to read weather");
						Logger.notice(e);
					}
				}
			});
			weatherThread.start();
		} catch (Exception e) {
			Logger.notice("Unable to start weather thread");
			Logger.notice(e);
		}
	}

	/**
	 * Schedules the next weather fetch 2 s from now when immediate, every 60 s on an emulator, and
	 * otherwise after UPDATE_WEATHER_INTERVAL (3600000 / 6 = 600000 ms).
	 */
	private void setAlarmForWeather(boolean immediate) {
		long nextCheckInMilliseconds;
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		if (immediate)
			nextCheckInMilliseconds = System.currentTimeMillis() + 2000;	// 2 Sekunden
		else if (Storage.isEmulator()) // Fuer den Emulator testen wir das mal jede Minute
			nextCheckInMilliseconds = System.currentTimeMillis() + 60000;
		else
			nextCheckInMilliseconds = System.currentTimeMillis() + UPDATE_WEATHER_INTERVAL;

		// Intent und Alarm-Manager ggf. anlegen
		if (getWeatherIntent == null) {
			Logger.notice("Weather manager intent not defined. Try to define it");

			if (alarmManager == null) {
				Logger.notice("Alarm manager not created. Try to create it");
				alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			}

			if (alarmManager != null) {
				// The intent and receiver are created only once, while getWeatherIntent is null,
				// so the receiver is never registered twice.
				getWeatherIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent("de.ralvavo.simplevfr.GET_WEATHER"), PendingIntent.FLAG_UPDATE_CURRENT);
				if (getWeatherIntent != null)
					registerReceiver(AlarmReceiver, new IntentFilter("de.ralvavo.simplevfr.GET_WEATHER"));
				else
					Logger.notice("Unable to create alarm for 'weather intent'");
			} else
				Logger.notice("Unable to create alarm manager");
		}

		if (getWeatherIntent != null) {
			if (alarmManager == null) {
				Logger.notice("Alarm manager not created. Try to create it");
				alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			}

			if (alarmManager != null) {
				// Cancelling first leaves exactly one pending weather alarm.
				alarmManager.cancel(getWeatherIntent);
				Logger.notice(String.format("Next weather check on %s", dateFormat.format(new Date(nextCheckInMilliseconds))));
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextCheckInMilliseconds, getWeatherIntent);
			} else
				Logger.notice("Unable to create alarm manager");
		} else {
			Logger.notice("Weather manager intent even not defined. Giving up...");
		}
	}

    private void displayRoute() {
        List<Overlay> listOfOverlays = offlineMapView.getMapUtils().getMap().getOverlays();
        // Walks backwards so removing by index does not skip the next overlay.
        for (int i = listOfOverlays.size() - 1; i >= 0; i--) {
            if (listOfOverlays.get(i) instanceof Polyline) {
                Polyline polyline = (Polyline) listOfOverlays.get(i);
                if (polyline.getId() != null) {
                    if (polyline.getId().equals(("CURRENTROUTE"))) {
                        offlineMapView.getMapUtils().getMap().getOverlays().remove(i);
                    }
                }
            }
        }
        // With fewer than two points the old route is still removed, and nothing new is drawn.
        if (currentRoute.size() > 1) {

            Polyline polyOuter = new Polyline();
            polyOuter
                    .getOutlinePaint()
                    .setStrokeWidth(getResources().getDimension(R.dimen.routeWidthOuter));
            polyOuter.getOutlinePaint().setColor(getResources().getColor(R.color.routeColorOuter));
            // Both lines share this id, so the removal loop above deletes both on the next call.
            polyOuter.setId("CURRENTROUTE");
            polyOuter.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);

            Polyline polyInner = new Polyline();
            polyInner
                    .getOutlinePaint()
                    .setStrokeWidth(getResources().getDimension(R.dimen.routeWidthInner));
            polyInner.getOutlinePaint().setColor(getResources().getColor(R.color.routeColorInner));
            polyInner.setId("CURRENTROUTE");
            polyInner.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);

            List<GeoPoint> geoPoints = new ArrayList<>();

            for (int i = 0; i < currentRoute.size(); i++) {
                geoPoints.add(new GeoPoint(currentRoute.get(i).latitude, currentRoute.get(i).longitude));
            }

            polyOuter.setPoints(geoPoints);
            polyInner.setPoints(geoPoints);

            // The wide outer line is added first so the narrower inner line is drawn on top of it.
            offlineMapView.getMapUtils().getMap().getOverlays().add(polyOuter);
            offlineMapView.getMapUtils().getMap().getOverlays().add(polyInner);
        }
        offlineMapView.getMapUtils().getMap().invalidate();
    }

    /**
     * The popup and the tone are created once per danger episode; while the popup exists, no new
     * tone is played. Both a collision danger and a Stratux GPS fix are required, and losing
     * either hides it.
     */
    private void displayCollisionWarning() {
        Rect rect = new Rect();
        if (collisionDanger && stratuxHasGPSFix) {
            if (collisionPopup == null) {
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // Inflate the collision warning layout
                LayoutInflater layoutInflater =
                        (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = layoutInflater.inflate(R.layout.collision_warning, null);
                collisionPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The integer division happens first: a visible width of 1000 px gives 333 * 2 =
                // 666 px.
                collisionPopup.setWidth(rect.width() / 3 * 2);
                // 45 dp tall, so with dp 2.0 this is 90 px. The popup is placed 150 dp below the
                // top.
                collisionPopup.setHeight((int) (dp * 45.0F));
                // Shows the layout
                collisionPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (150 * dp));
                if (hasSoundDevice()) {
                    Logger.debug("Sending audio notice");
                    try {
                        // Alarm stream at volume 100, the top of ToneGenerator's 0 to 100 range.
                        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        tone.startTone(ToneGenerator.TONE_DTMF_7);
                        // The sleeps block the calling thread for about 250 ms in all. The 50 ms
                        // pause separates the two tones.
                        TimeUnit.MILLISECONDS.sleep(100L);
                        tone.stopTone();
                        TimeUnit.MILLISECONDS.sleep(50L);
                        tone.startTone(ToneGenerator.TONE_DTMF_9);
                        TimeUnit.MILLISECONDS.sleep(100L);
                        tone.stopTone();
                    } catch (InterruptedException e) {
                        Logger.crit(e);
                    }
                } else {
                    Logger.debug("No audio device. Just visual notice");
                }
            }
        } else {
            if (collisionPopup != null) {
                if (collisionPopup.isShowing()) {
                    collisionPopup.dismiss();
                }
                // Cleared so the next danger builds a new popup and sounds the tone again.
                collisionPopup = null;
            }
        }
    }

    /**
     * Before API 23 getDevices does not exist, so a speaker is assumed. From API 23 on, both the
     * audio output feature and a built-in speaker are required. A device list without a built-in
     * speaker gives false.
     */
    private boolean hasSoundDevice() {
        Context ctx = getApplicationContext();
        PackageManager packageManager = ctx.getPackageManager();
        AudioManager audioManager =
                (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return true;
                }
            }
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * Draws traffic at most once per second. A map with zero width is not laid out yet and is
     * skipped without touching the timestamp.
     */
    private void displayStratuxObjects() {
        if (offlineMapView.getMapUtils().getMap().getWidth() == 0)
            return;
        boolean displayTypeIcons = sharedPreferences.getBoolean("stratuxUseTypeIcons", true);

        if (System.currentTimeMillis() < lastDisplayStratuxObjects + 1000) {
            // Only update every second
            return;
        }
        // Set before drawing, so a pass that fails also waits a full second before the next try.
        lastDisplayStratuxObjects = System.currentTimeMillis();

        try {
            MapView map = offlineMapView.getMapUtils().getMap();
            List<Overlay> mapOverlays = map.getOverlays();
            // Delete non-existing
            for (int i = mapOverlays.size() - 1; i >= 0; i--) {
                if (mapOverlays.get(i) instanceof StratuxObjectInfo) {
                    StratuxObjectInfo marker = (StratuxObjectInfo) mapOverlays.get(i);
                    if (marker.getId() != null) {
                        if (marker.getId().startsWith("STROBJINFO_")) {
                            map.getOverlays().remove(i);
                        }
                    }
                } else if (mapOverlays.get(i) instanceof Marker) {
                    Marker marker = (Marker) mapOverlays.get(i);
                    if (marker.getId() != null) {
                        if (marker.getId().startsWith("STROBJ_")) {
                            map.getOverlays().remove(i);
                        }
                    }
                } else if (mapOverlays.get(i) instanceof Polygon) {
                    Polygon poly = (Polygon) mapOverlays.get(i);
                    if (poly.getId() != null) {
                        if (poly.getId().startsWith("STROBJ_") &&
                                (!stratuxObjects.containsKey(poly.getId().substring(7)) || stratuxObjects.get(poly.getId().substring(7)).radius == 0)) {
                            Logger.debug(String.format("Deleting stratux object '%s'",
                                    poly.getId().substring(7)));
                            map.getOverlays().remove(i);
                        }
                    }
                }
            }
            for (Iterator<Map.Entry<String, StratuxObject>> it = stratuxObjects.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, StratuxObject> entry = it.next();
                String id = entry.getKey();
                StratuxObject stratuxObject = entry.getValue();
                // A radius of 0 marks an object with a known position, drawn as a marker. Any
                // other radius means only the distance is known, so it is drawn as a circle of
                // that radius in meters around our own position.
                if (stratuxObject.radius == 0) {
                    Logger.debug(String.format("New stratux object '%s'", id));
                    Marker marker = new Marker(map);
                    marker.setPosition(new GeoPoint(stratuxObject.location.getLatitude(),
                            stratuxObject.location.getLongitude()));
                    marker.setAnchor(0.5f, 0.5f);
                    marker.setInfoWindow(null);
                    marker.setId("STROBJ_" + id);
                    map.getOverlayManager().add(marker);
                    // The generic icon is kept when type icons are off or the type code is not
                    // listed. Skydiver and balloon icons are not rotated.
                    int iconID = R.drawable.stratuxobject;
                    boolean rotateIcon = true;
                    if (displayTypeIcons) {
                        switch (stratuxObject.aircraftType) {
                            case "1":
                                iconID = R.drawable.stratux_glider;
                                rotateIcon = true;
                                break;
                            case "4":
                            case "5":
                            case "6":
                            case "7":
                                iconID = R.drawable.stratux_skydiver;
                                rotateIcon = false;
                                break;
                            case "3":
                                iconID = R.drawable.stratux_helicopter;
                                rotateIcon = true;
                                break;
                            case "2":
                                iconID = R.drawable.stratux_plane;
                                rotateIcon = true;
                                break;
                            case "8":
                            case "9":
                                iconID = R.drawable.stratux_bigplane;
                                rotateIcon = true;
                                break;
                            case "B":
                            case "C":
                                iconID = R.drawable.stratux_balloon;
                                rotateIcon = false;
                                break;
                            default: // Unknown or unspecified
                                rotateIcon = true;
                                break;
                        }
                    }
                    // The theme chosen by alarmLevel colors the drawable. Levels outside 1 to 3
                    // keep the normal style.
                    Context wrapper = new ContextThemeWrapper(this, R.style.StratuxObjectStyleNormal);
                    switch (stratuxObject.alarmLevel) {
                        case 1:
                            wrapper = new ContextThemeWrapper(this, R.style.StratuxObjectStyleAlarm1);
                            break;
                        case 2:
                            wrapper = new ContextThemeWrapper(this, R.style.StratuxObjectStyleAlarm2);
                            break;
                        case 3:
                            wrapper = new ContextThemeWrapper(this, R.style.StratuxObjectStyleAlarm3);
                            break;
                        default: // Normal or unknown
                            break;
                    }
                    Drawable markerSymbol = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(),
                            iconID, wrapper.getTheme()));
                    if (displayTypeIcons) {
                        marker.setIcon(Airports.getIconToScale(this, markerSymbol, scaleNM, 35f));
                    } else {
                        marker.setIcon(Airports.getIconToScale(this, markerSymbol, scaleNM));
                    }
                    marker.setPosition(new GeoPoint(stratuxObject.location.getLatitude(),
                            stratuxObject.location.getLongitude()));
                    if (rotateIcon) {
                        // Turns the icon by the track relative to the map orientation. For
                        // example, bearing 90 on a map with orientation 0 gives 270.
                        marker.setRotation(360 - stratuxObject.location.getBearing() - map.getMapOrientation());
                    }
                    StratuxObjectInfo objectInfo = new StratuxObjectInfo(this, map, stratuxObject, marker.getPosition(),
                            sharedPreferences.getBoolean("settingsUnitsSpeed", true), sharedPreferences.getBoolean("settingsUnitsElevation", true),
                            sharedPreferences.getString("collisionWarning", "NONE"));
                    objectInfo.setId("STROBJINFO_" + id);
                    map.getOverlayManager().add(objectInfo);
                    marker.setVisible(true);
                } else {
                    Polygon poly = null;
                    // Reuses the circle kept by the cleanup above, so each object has one polygon.
                    // A new one is only added when none carries this id.
                    for (int i = mapOverlays.size() - 1; i >= 0; i--) {
                        if (mapOverlays.get(i) instanceof Polygon) {
                            Polygon existingPoly = (Polygon) mapOverlays.get(i);
                            if (existingPoly.getId() != null) {
                                if (existingPoly.getId().equals(("STROBJ_" + id))) {
                                    Logger.debug(String.format("Stratux object already shown '%s'", id));
                                    poly = existingPoly;
                                }
                            }
                        }
                    }
                    // Uses the same alarm levels as the marker theme. Other values keep the normal
                    // color.
                    int fillColor = getResources().getColor(R.color.stratuxObjectNormal);
                    switch (stratuxObject.alarmLevel) {
                        case 1:
                            fillColor = getResources().getColor(R.color.stratuxObjectAlarm1);
                            break;
                        case 2:
                            fillColor = getResources().getColor(R.color.stratuxObjectAlarm2);
                            break;
                        case 3:
                            fillColor = getResources().getColor(R.color.stratuxObjectAlarm3);
                            break;
                        default: // Normal or unknown
                            break;
                    }
                    if (poly == null) {
                        Logger.debug(String.format("New stratux object '%s' (unknown position)", id));
                        poly = new Polygon(map);
                        poly.getOutlinePaint().setStrokeWidth(2 * dp);
                        poly.setId("STROBJ_" + id);
                        map.getOverlayManager().add(poly);
                    }
                    poly.getFillPaint().setColor(fillColor);
                    // Must follow setColor, because setting the color also replaces the alpha. 50
                    // of 255 keeps the map beneath visible.
                    poly.getFillPaint().setAlpha(50);
                    // Re-centered on our current location on every pass, so the circle follows our
                    // own movement.
                    poly.setPoints(Polygon.pointsAsCircle(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()), stratuxObject.radius));
                    GeoPoint topCircle = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                    // The label sits on the northern edge of the circle, at bearing 0 and the
                    // radius distance.
                    StratuxObjectInfo objectInfo = new StratuxObjectInfo(this, map, stratuxObject, topCircle.destinationPoint(stratuxObject.radius, 0),
                            sharedPreferences.getBoolean("settingsUnitsSpeed", true), sharedPreferences.getBoolean("settingsUnitsElevation", true),
                            sharedPreferences.getString("collisionWarning", "NONE"));
                    objectInfo.setId("STROBJINFO_" + id);
                    map.getOverlayManager().add(objectInfo);
                }
            }
            displayCurrentPositionMarker();
            map.invalidate();
        } catch (Exception e) {
            Logger.crit(e);
        }
    }

    /**
     * Redraws all map layers, throttled by zoom timing unless forceDisplayElements is set. With an
     * interval of 500 ms, a call after a long pause only restarts the window and draws nothing.
     * During steady zooming a redraw happens at most about once per interval.
     */
    private void displayElements() {
        currentZoomLevel = offlineMapView.getMapUtils().getMap().getZoomLevelDouble();

        // Reset lastZoomTimestamp if the last zoom is long ago
        if (System.currentTimeMillis() - lastZoomTimestamp
                > intervalZoomTimestamp * 2) {
            // Restarting here makes now minus lastZoomTimestamp zero, so the check below fails for
            // this call unless drawing is forced.
            lastZoomTimestamp = System.currentTimeMillis();
        }

        if ((System.currentTimeMillis() - lastZoomTimestamp > intervalZoomTimestamp)
                || forceDisplayElements) {
            try {
                // 0. Compute map scale
                displayScale();

                Logger.debug("ScaleNM: " + this.scaleNM);
                // 1. Airports
                Airports.drawAirports(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // 2. Circuits, gathering data from preferences and zoom level
                // 2.1 Set map to display
                boolean displayCircuits = true;
                boolean displayAirportMap = true;
                // Thresholds are in nautical miles of map scale: circuits are hidden above 5 and
                // airport maps above 3.
                if (this.scaleNM > 5) {
                    Logger.notice("Zoomed out the limit. Deleting ALL circuits");
                    displayCircuits = false;
                }
                if (!sharedPreferences.getBoolean("settingsAirportsCircuits", true)) {
                    Logger.notice("Choosing to not display circuits. Deleting ALL circuits");
                    displayCircuits = false;
                }

                if (!sharedPreferences.getBoolean("settingsAirportsMaps", true)) {
                    Logger.notice("Choosing to not display airport maps. Deleting ALL maps");
                    displayAirportMap = false;
                } else {
                    // getSpeed is in meters per second, so 14 is about 27 knots. Above that,
                    // airport maps are hidden.
                    if (this.scaleNM > 3 || currentLocation.getSpeed() > 14) {
                        Logger.notice("Zoomed out the limit. Deleting ALL airport maps");
                        displayAirportMap = false;
                    }
                }

                // For the values 0, 1 and 2, mapToDisplay decides which one of the two is drawn
                // when both may be, never both; when only one may be, that one is drawn. A value
                // of 0 starts with circuits and is stored as 1.
                if (displayAirportMap || displayCircuits) {
                    switch (mapToDisplay) {
                        case MAPDISPLAY_INVALID:
                            // No map chosen yet: start with the circuits
                            displayAirportMap = displayAirportMap && !displayCircuits;
                            mapToDisplay = MAPDISPLAY_CIRCUIT;
                            break;
                        case MAPDISPLAY_CIRCUIT:
                            displayAirportMap = displayAirportMap && !displayCircuits;
                            break;
                        case MAPDISPLAY_GROUND:
                            displayCircuits = displayCircuits && !displayAirportMap;
                            break;
                        default:
                            break;
                    }
                }

                // 2.2 Display or delete circuits
                Airports.drawCircuitsJPG(this, displayCircuits, offlineMapView.getMapUtils().getMap(),
                        this.scaleM, scaleWidth);
                Airports.drawCircuits(this, displayCircuits, offlineMapView.getMapUtils().getMap());

                // 3. Airport maps
                Airports.drawAirportMap(this, displayAirportMap, offlineMapView.getMapUtils().getMap());
                // The switch button only appears with airport maps enabled in settings. Otherwise
                // the choice falls back to 0, so circuits come first next time.
                if (sharedPreferences.getBoolean("settingsAirportsMaps", true)
                        && (displayAirportMap || displayCircuits)) {
                    enableSwitchMapButton();
                } else {
                    mapToDisplay = MAPDISPLAY_INVALID; // reset the map choice
                    disableSwitchMapButton();
                }

                // 4. NAVAIDs and IFR-Reporting points
                Airspaces.drawNavaids(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);
                Airspaces.drawIFRReportingPoints(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);
                Airspaces.drawBoundariesIFRReportingPoints(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // 5. ReportingPoints
                Airports.drawCompulsoryReportingPoints(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // 6. Waypoints
                Airspaces.drawWaypoints(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // 7. Airspaces (if shown in settings)
                Airspaces.drawVisibleAirspaces(this, offlineMapView.getMapUtils().getMap());

                // 8. Update airspaces
                Airspaces.updateAirspaces(this, offlineMapView.getMapUtils().getMap(),
                        offlineMapView.getMapUtils(), this.scaleNM);

                // updateLastZoomTimestamp
                lastZoomTimestamp = System.currentTimeMillis();

                // 9. NOTAM polygons
                Airspaces.updateNOTAMAreas(this, offlineMapView.getMapUtils().getMap());

                // 10. Weather
                Weather.updateWeatherSymbols(this, offlineMapView.getMapUtils().getMap());

                // 11. Route and current position
                displayRoute();
                displayRouteInfo();
                displayCurrentPositionMarker();

                // Cleared only when every step succeeded. An exception leaves it true, so the next
                // call redraws regardless of zoom timing.
                forceDisplayElements = false;

            } catch (Exception e) {
                Logger.crit(e);
            }
        }
    }

    /**
     * Sets initial zoom level to a sensible value based on the Android device's screen size
     * @param map Instance of the MapView object
     */
    private void setInitialZoom(MapView map) {
        map.getController().setZoom(7.4);

        // These are physical pixels, not dp. The three ranges cover every width, e.g. 1080 px
        // gives 10.4.
        if (deviceDimension.widthPixels <= 600) {
            map.getController().setZoom(9.4);
        } else if (deviceDimension.widthPixels > 600 && deviceDimension.widthPixels <= 1024) {
            map.getController().setZoom(10.1);
        } else if (deviceDimension.widthPixels > 1024) {
            map.getController().setZoom(10.4);
        }

        // Both remembered zoom levels start at the initial zoom, so toggling back restores it.
        lastZoomBeforeAirportMap = lastZoomBeforeCircuit = map.getZoomLevelDouble();

        Logger.debug(String.format("Current screen size: %d x %d. Setting zoom level to: %f", deviceDimension.widthPixels, deviceDimension.heightPixels, lastZoomBeforeCircuit));
    }

    /**
     * Draws the Horizontal Situation Indicator for the current route leg
     *
     * @param context Context used to load the HSI drawables
     * @param mapView Initialized map object
     */
    private void manageHSI(Context context, MapView mapView) {
        float bearing;          // Deviation of the bearing to the next point from the current track
        Matrix matrix = new Matrix();

        if (!displayHSI) {
            hsi.setVisibility(View.GONE);
            hsiButton.setVisibility(View.VISIBLE);

            return;
        } else {
            hsiButton.setVisibility(View.GONE);
            hsi.setVisibility(View.VISIBLE);
        }

        Logger.debug(String.format("currentRoutePoint: %d", currentRoutePoint));
        Logger.debug(String.format("currentRouteSize: %d", currentRoute.size()));

        // Determine the leg (previous and next point) the aircraft is currently flying
        int prevPoint, nextPoint;

        // Chooses the leg used for the deviation bar. At index 0 it is the first leg (0→1). At an
        // inner index the current point is the target, so the leg runs from the point before it.
        // At or past the last index it is the final leg. This needs at least two route points, and
        // displayRouteInfo returns before calling here when there are fewer.
        if (currentRoutePoint == 0) {
            prevPoint = 0;
            nextPoint = 1;
        } else if (currentRoutePoint < currentRoute.size() - 1) {              // Route points exist before and after the current route point
            prevPoint = currentRoutePoint - 1;
            nextPoint = currentRoutePoint;
        } else {
            prevPoint = currentRoute.size() - 2;
            nextPoint = currentRoute.size() - 1;
        }

        // headToNextPoint is updated in displayRouteInfo only after manageHSI has run there, so
        // this uses the heading from the previous update (0 on the first). With no GPS bearing the
        // track counts as 0 (north). The difference is not normalised and can range from -360 to
        // 360. Rotating by it still gives the right angle modulo 360.
        bearing = headToNextPoint - (currentLocation.hasBearing() ? Math.round(currentLocation.getBearing()) : 0);

        // Determine the offset of the aircraft from the "middle of the route" (bar)
        double currentOffset = PointReducer.orthogonalDistance(
                new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()),
                new GeoPoint(currentRoute.get(prevPoint).latitude, currentRoute.get(prevPoint).longitude),
                new GeoPoint(currentRoute.get(nextPoint).latitude, currentRoute.get(nextPoint).longitude)
        );

        // The result is scaled and then doubled and clamped below, so only its sign and relative
        // size reach the drawing. It is not the map's literal pixel distance.
        double distancePixels = 1 / (float) mapView.getProjection().metersToPixels(1 / (float) currentOffset);

        int leftOrRight = isPointLeftOrRight(
                new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()),
                new GeoPoint(currentRoute.get(prevPoint).latitude, currentRoute.get(prevPoint).longitude),
                new GeoPoint(currentRoute.get(nextPoint).latitude, currentRoute.get(nextPoint).longitude)
        );

        // leftOrRight gives the sign, so the bar shifts one way for left of track and the other
        // way for right. For example, 25 to the left becomes 50, which is then clamped to 40.
        int locationOffset = (int) Math.round(distancePixels * 2 * leftOrRight);

        // Clamps the bar to within 40 px of the centre so it stays inside the instrument however
        // far off course the aircraft is.
        if (locationOffset > 40) locationOffset = 40;
        if (locationOffset < -40) locationOffset = -40;

        Logger.debug(String.format("PREV: %d - NEXT: %d", prevPoint, nextPoint));
        Logger.debug(String.format("HEAD: %d° - TRACK: %d°", headToNextPoint, currentLocation.hasBearing() ? Math.round(currentLocation.getBearing()) : 0));
        Logger.debug(String.format("DIST: %f %s", distancePixels, leftOrRight > 0 ? "L" : "R"));

        // Both measure specs are 0 in the mode bits (UNSPECIFIED), so the view reports its natural
        // size. Bitmap.createBitmap throws if either measured dimension is 0.
        hsi.measure(1000, 0);
        int hsiWidth = hsi.getMeasuredWidth();
        int hsiHeight = hsi.getMeasuredHeight();

        // RGB_565 has no alpha channel, so the canvas must be filled first. The fill is black here
        // and is repainted white below for the bright schema.
        Bitmap bSituationDisplay = Bitmap.createBitmap(hsiWidth, hsiHeight, Bitmap.Config.RGB_565);   // Create bitmap for complete situation display
        Canvas hsiCanvas = new Canvas(bSituationDisplay);                                             // Setup situation display bitmap by creating new canvas object that will work with the bitmap and initially paint the background black
        hsiCanvas.drawColor(Color.BLACK);

        // Load drawables into bitmap objects
        Bitmap compassTracking = BitmapFactory.decodeResource(context.getResources(), R.drawable.hsi_tracking);
        Bitmap compassDistance = BitmapFactory.decodeResource(context.getResources(), R.drawable.hsi_distance);

        // Change foreground color depending on current schema
        if (sharedPreferences.getString("colorSchema", "DARK").equals("BRIGHT")) {
            hsiCompass = BitmapFactory.decodeResource(getResources(), R.drawable.compass_bright);
            hsi.setImageResource(R.drawable.compass_bright);
            hsiCanvas.drawColor(Color.WHITE);
            hsi.setBackgroundColor(getResources().getColor(R.color.colorSchemaBrightBackground));
            hsiPaintWhite.setColor(Color.BLACK);
            hsiLubberLinePaint.setColor(Color.GRAY);

            compassTracking = BitmapFactory.decodeResource(context.getResources(), R.drawable.hsi_tracking_bright);
            compassDistance = BitmapFactory.decodeResource(context.getResources(), R.drawable.hsi_distance_bright);
        } else {
            hsiCompass = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
            hsi.setImageResource(R.drawable.compass);
            hsi.setBackgroundColor(getResources().getColor(R.color.colorSchemaDarkBackground));
        }

        // Compass rose - rotation depending on bearing
        matrix.setRotate(-1 * (currentLocation.hasBearing() ? Math.round(currentLocation.getBearing()) : 0),
                hsiCompass.getWidth() / 2, hsiCompass.getHeight() / 2);
        hsiCanvas.drawBitmap(hsiCompass, matrix, hsiPaintWhite);

        // Lubber Line vertically through the center
        hsiCanvas.drawLine(hsiWidth / 2, 0, hsiWidth / 2, hsiHeight, hsiLubberLinePaint);

        // Tracking Error Indicator
        matrix.reset();
        matrix.setRotate(bearing, compassTracking.getWidth() / 2, compassTracking.getHeight() / 2);     // Apply transformations to matrix
        hsiCanvas.drawBitmap(compassTracking, matrix, hsiPaintWhite);

        // Distance Indicator
        matrix.reset();
        // Translating before rotating makes the sideways shift turn with the needle. The bar
        // therefore moves across the course line, not across the screen.
        matrix.postTranslate(locationOffset, 0);                                                        // Move center by amount of pixels (x, y)
        matrix.postRotate(bearing, compassDistance.getWidth() / 2, compassDistance.getHeight() / 2);    // Rotate object after it has been moved
        hsiCanvas.drawBitmap(compassDistance, matrix, hsiPaintWhite);

        // Display situation indicator
        hsi.setImageBitmap(bSituationDisplay);
    }

    /**
     * Helper method for manageHSI
     *
     * Determines if a specific point lies to the left or right of a line
     * @param point The point to be checked
     * @param lineStart The starting point of the line
     * @param lineEnd The end point of the line
     * @return 1 if the point is left of the line, -1 if the point is right of the line and 0 if it lies on the line
     */
    private int isPointLeftOrRight(GeoPoint point, GeoPoint lineStart, GeoPoint lineEnd) {
        // This is a planar 2D cross product with longitude as x and latitude as y. Positive means
        // left of the direction start→end. Example: start (0,0), end lat 1 lon 0 (due north),
        // point lon -1 gives (0)·… − (1)·(−1) = 1, which is left. Earth curvature is ignored.
        double sign = (lineEnd.getLongitude() - lineStart.getLongitude()) * (point.getLatitude() - lineStart.getLatitude()) - (lineEnd.getLatitude() - lineStart.getLatitude()) * (point.getLongitude() - lineStart.getLongitude());

        if(sign == 0) {
            return 0;
        } else {
            return (sign > 0) ? 1 : -1;
        }
    }

    /**
     * Manages the Route Info Block, which displays HEADING, DISTANCE, ETA and ETO
     * The block is hidden if no route is active
     */
    private void displayRouteInfo() {
        // Calculate ETA times
        float[] result = new float[3];          // Location.distanceBetween() stores distance:result[0] and degree:result[2]
        float etaEnroute = 0.0f;
        float etaDest = 0.0f;
        boolean isNightETA = false;
        TimeZone timeZone = TimeZone.getTimeZone("UTC");

        // Add correct Drawables (= background) depending on selected color schema
        int textColor = getResources().getColor(R.color.colorSchemaDarkForeground);
        int backgroundColor = getResources().getColor(R.color.colorSchemaDarkBackground);
        Drawable backgroundInfoBlocks = getDrawable(R.drawable.background_infoelement);

        if (sharedPreferences.getString("colorSchema", "DARK").equals("BRIGHT")) {
            textColor = getResources().getColor(R.color.colorSchemaBrightForeground);
            backgroundInfoBlocks = getDrawable(R.drawable.background_infoelement_bright);
            backgroundColor = getResources().getColor(R.color.colorSchemaBrightBackground);
        }

        // Do not display RIB if no route is active
        if (currentRoute.size() < 2) {
            displayHSI = false;
            hsi.setVisibility(View.GONE);
            hsiButton.setVisibility(View.GONE);

            if (routeInfoBlock.getVisibility() == View.VISIBLE) {
                routeInfoBlock.setVisibility(View.GONE);
            }

            return;
        }

        // Display compass rose if setting is enabled
        if (sharedPreferences.getBoolean("settingsAlwaysHSI", true) && !btnDisplayHSIPressed) {
            displayHSI = true;
            hsi.setVisibility(View.VISIBLE);
            hsiButton.setVisibility(View.GONE);
        }

        routeInfoWPTV.setText("");
        // The measured width limits the waypoint name length further down.
        routeInfoBlock.measure(1000, 0);
        int routeInfoBlockSize = routeInfoBlock.getMeasuredWidth();

        double lat = currentLocation.getLatitude();
        double lon = currentLocation.getLongitude();

        // Start at the first route point if no current point is known
        if (currentRoutePoint == -1) {
            currentRoutePoint = 0;
        }

        // Sum distance over all remaining waypoints and reuse result later
        float backupRouteTotalDistance = 0.0f;
        // Sums metres from the current position to the current route point, then from point to
        // point up to the destination. If currentRoutePoint is past the end, the sum stays 0.
        for (int i = currentRoutePoint; i < currentRoute.size(); i++) {         // Add distance from current position to next point
            Location.distanceBetween(lat, lon, currentRoute.get(i).latitude, currentRoute.get(i).longitude, result);

            backupRouteTotalDistance += result[0];

            lat = currentRoute.get(i).latitude;                                 // Iterate to next waypoint
            lon = currentRoute.get(i).longitude;
        }

        // Handle display of HSI
        if (nearingAirport == -1) {
            // The HSI is drawn only while no airport is being approached.
            manageHSI(appContext, offlineMapView.getMapUtils().getMap());
        } else {
            hsi.setVisibility(View.GONE);
            hsiButton.setVisibility(View.GONE);
        }

        // Determine the route point the displayed distance and heading refer to
        RoutePoint monitoredPoint;
        // A two-point route always monitors the destination, whatever currentRoutePoint is.
        // Otherwise, with 5 points, index 3 is monitored as is and index 4 or above maps to the
        // last point.
        if (currentRoute.size() == 2) {
            monitoredPoint = currentRoute.get(1);                               // Display remaining distance to destination if route consists of start point and destination
        } else if (currentRoutePoint <= currentRoute.size() - 2) {
            monitoredPoint = currentRoute.get(currentRoutePoint);               // Current route point while route points are left
        } else {
            monitoredPoint = currentRoute.get(currentRoute.size() - 1);         // Otherwise the destination
        }

        // Reuses result and overwrites the loop's last values. result[0] is in metres. result[2]
        // is the bearing at the arrival point in degrees, from -180 to 180.
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), monitoredPoint.latitude, monitoredPoint.longitude, result);

        // Get sunset and civil twilight to determine if arrival after sunset or at night
        SunriseSunset sunset = new SunriseSunset(currentRoute.get(currentRoute.size()-1).latitude, currentRoute.get(currentRoute.size()-1).longitude, new Date(), timeZone);
        SunriseSunset nightTime = new SunriseSunset(currentRoute.get(currentRoute.size()-1).latitude, currentRoute.get(currentRoute.size()-1).longitude, new Date(), timeZone, 96);

        // Compute ETA et al
        Date ETA;
        boolean isSunsetETA = false;

        // getSpeed() is in m/s, so the threshold is about 19 kt. Below it, or without a speed, no
        // times are computed. The ETE/ETA texts then keep their previous values and the ETA colour
        // falls back to normal.
        if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 10) {
            etaEnroute = (result[0] / currentLocation.getSpeed());                                                 // Estimated time enroute to nearest route point
            etaDest = (backupRouteTotalDistance / currentLocation.getSpeed());                                     // Estimated time of arrival at destination
            // This is compared with today's sunset at the destination. A null sunset, as on days
            // without one, raises no warning.
            ETA = new Date((long) (System.currentTimeMillis() + (etaDest * 1000)));             // Set estimated time of arrival at destination

            if (sunset.getSunset() != null && ETA.after(sunset.getSunset())) {
                Logger.debug("Arrival after sunset");
                isSunsetETA = true;
            }

            if (nightTime.getSunset() != null && ETA.after(nightTime.getSunset())) {
                Logger.debug("Arrival after night");
                isNightETA = true;
            }
        }

        // Display values
        if (isNightETA) {
            routeInfoETATitle.setTextColor(Color.BLACK);
            routeInfoETATV.setTextColor(Color.BLACK);
            routeInfoETATitle.setBackgroundColor(getResources().getColor(R.color.etaAfterNight));
            routeInfoETATV.setBackgroundColor(getResources().getColor(R.color.etaAfterNight));

            routeInfoETABlock.setBackground(getDrawable(R.drawable.background_infoelement_crit));
        } else if (isSunsetETA) {
            routeInfoETATitle.setTextColor(Color.BLACK);
            routeInfoETATV.setTextColor(Color.BLACK);
            routeInfoETATitle.setBackgroundColor(getResources().getColor(R.color.etaAfterSunset));
            routeInfoETATV.setBackgroundColor(getResources().getColor(R.color.etaAfterSunset));

            routeInfoETABlock.setBackground(getDrawable(R.drawable.background_infoelement_warn));
        } else {
            routeInfoETATitle.setTextColor(textColor);
            routeInfoETATV.setTextColor(textColor);
            routeInfoETATitle.setBackgroundColor(backgroundColor);
            routeInfoETATV.setBackgroundColor(backgroundColor);

            routeInfoETABlock.setBackground(backgroundInfoBlocks);
        }

        routeInfoETOBlock.setBackground(backgroundInfoBlocks);
        routeInfoHeadBlock.setBackground(backgroundInfoBlocks);
        routeInfoDistanceBlock.setBackground(backgroundInfoBlocks);

        routeInfoWPBlock.setBackground(backgroundInfoBlocks);

        // Show nautical miles or kilometers
        routeInfoDistanceTitle.setText(sharedPreferences.getBoolean("settingsUnitsDistance", true) ? R.string.nauticalMiles : R.string.kilometer);

        // Display ICAO or name of point where the airplane currently is heading to
        if (monitoredPoint.icao != null && monitoredPoint.icao.length() != 0) {
            routeInfoWPTV.setText(monitoredPoint.icao);
        } else {
            // User-created waypoints: show their name, or a default name if the name only holds the coordinates
            if (monitoredPoint.type == RoutePoint.PointType.OTHER) {
                String wpName = monitoredPoint.name;
                String latLon;

                // Rebuilds the coordinate text in the form RoutePoint uses for unnamed points. It
                // must match character for character for equals() to detect them. Latitude or
                // longitude of exactly 0 is labelled S or W.
                if (monitoredPoint.latitude > 0.0) {
                    latLon = "N " + RoutePoint.convertLocation(Location.convert(monitoredPoint.latitude, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
                } else {
                    latLon = "S " + RoutePoint.convertLocation(Location.convert(monitoredPoint.latitude * -1.0, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
                }

                if (monitoredPoint.longitude > 0.0) {
                    latLon += " E " + RoutePoint.convertLocation(Location.convert(monitoredPoint.longitude, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
                } else {
                    latLon += " W " + RoutePoint.convertLocation(Location.convert(monitoredPoint.longitude * -1.0, Location.FORMAT_SECONDS), Location.FORMAT_SECONDS);
                }

                // If name is the same as lat / lon, replace it with a default name
                if (monitoredPoint.name.equals(latLon)) {
                    wpName = getString(R.string.waypoint);
                }

                // Drops one trailing character at a time until the name fits the block's measured
                // width minus a 5 px margin.
                while (riInfoPaint.measureText(wpName) > routeInfoBlockSize - 5) {
                    wpName = wpName.substring(0, wpName.length() - 1);
                }

                routeInfoWPTV.setText(wpName);
            } else {
                // Capitalize waypoint name, substring to a maximum allowed length
                String waypointName = WordUtils.capitalize(monitoredPoint.name.toLowerCase());
                while (riInfoPaint.measureText(waypointName) > routeInfoBlockSize - 5) {
                    waypointName = waypointName.substring(0, waypointName.length() - 1);
                }

                routeInfoWPTV.setText(waypointName);
            }
        }

        // Display distance
        String routeLegDistance;
        if (sharedPreferences.getBoolean("settingsUnitsDistance", true)) {
            // There are 1852 m per nautical mile. Below 10 the value shows one decimal, otherwise
            // it is rounded, e.g. 12964 m gives "7.0" and 27780 m gives "15". String.format uses
            // the default locale, so the decimal separator may be a comma.
            routeLegDistance = result[0] / 1852 < 10 ? String.format("%.1f", result[0] / 1852) : String.format("%d", Math.round(result[0] / 1852));
        } else {
            routeLegDistance = result[0] / 1000 < 10 ? String.format("%.1f", result[0] / 1000) : String.format("%d", Math.round(result[0] / 1000));
        }

        routeInfoDistanceTV.setText(routeLegDistance);

        // Maps the bearing to 0..360 for display and for the HSI, e.g. -90 becomes 270. Rounding
        // can still yield 360.
        if (result[2] < 0) {
            result[2] += 360;
        }
        headToNextPoint = Math.round(result[2]);           // Required for manageHSI()
        routeInfoHeadTV.setText(String.format("%d°", Math.round(result[2])));

        // Display estimated times (to the next point and to the destination)
        if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 10) {
            // Both values are durations, not clock times: one to the monitored point and one to
            // the destination. For example, 100 km at 50 m/s is 2000 s, which shows as "0:33".
            String resultETETime = DurationFormatUtils.formatDuration((long)(etaEnroute * 1000), "H:mm", true);
            routeInfoETOTV.setText(resultETETime);
            String resultETETimeDest = DurationFormatUtils.formatDuration((long)(etaDest * 1000), "H:mm", true);
            routeInfoETATV.setText(resultETETimeDest);
        }

        // Show RIB
        routeInfoBlock.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the Route Settings popup menu when Route Settings button is clicked, or hides it if it is already open
     *
     * @param v The clicked view, used as anchor for the popup
     */
    public void routeSettingsMenu(View v) {
        if (currentRoute.size() < 2) {
            return;
        }

        View viewGroup;
        // The button acts as a toggle. The first press builds and shows a new popup reflecting the
        // current route state. The second dismisses it and clears the field, so the next press
        // rebuilds it.
        if (routeSettingsPopup == null) {
            Logger.debug(String.format("CURRENT: %d - SIZE: %d", currentRoutePoint, currentRoute.size()));

            // Inflate the popup menu layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout params of the inflated root are ignored. The popup
            // sizes itself through WRAP_CONTENT instead.
            viewGroup = inflater.inflate(R.layout.route_popup_menu, null);

            // Create popup window
            routeSettingsPopup = new PopupWindow(viewGroup, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView previousWPButton = viewGroup.findViewById(R.id.routePreviousWP);
            TextView nextWPButton = viewGroup.findViewById(R.id.routeNextWP);
            TextView insertWPButton = viewGroup.findViewById(R.id.routeInsertWP);
            TextView estimateButton = viewGroup.findViewById(R.id.routeEstimateTimes);

            // Enable or disable Previous WP / Next WP buttons depending on current position
            if (currentRoutePoint == 0) {
                previousWPButton.setEnabled(false);
                previousWPButton.setClickable(false);
                previousWPButton.setTextColor(Color.LTGRAY);
            } else if (currentRoutePoint < 2 && currentRoute.size() > 2) {
                previousWPButton.setEnabled(false);
                previousWPButton.setClickable(false);
                previousWPButton.setTextColor(Color.LTGRAY);
            } else if (currentRoutePoint >= currentRoute.size() - 1) {
                nextWPButton.setEnabled(false);
                nextWPButton.setClickable(false);
                nextWPButton.setTextColor(Color.LTGRAY);

                estimateButton.setEnabled(false);
                estimateButton.setClickable(false);
                estimateButton.setTextColor(Color.LTGRAY);
            }

            // Disable Estimated Time of Arrival button (without calculated speed = no ETA)
            if (!currentLocation.hasSpeed() || (currentLocation.hasSpeed() && currentLocation.getSpeed() < 10)) {
                estimateButton.setEnabled(false);
                estimateButton.setClickable(false);
                estimateButton.setTextColor(Color.LTGRAY);
            }

            routeSettingsPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            if (routeSettingsPopup.isShowing()) {
                routeSettingsPopup.dismiss();
            }

            routeSettingsPopup = null;
        }
    }

    public void onRouteSettingsItemClick (View view)
    {
        switch (view.getId())
        {
            case R.id.routeEstimateTimes:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                displayTimeEstimation();
                break;
            case R.id.routeCancel:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                break;
            case R.id.routeInsertWP:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                Logger.debug("Insert new waypoint at current position");
                // Cleared while the waypoint dialog is open and set again afterwards.
                isOnMainScreen = false;
                SearchWayPointDialog searchWayPointDialog = new SearchWayPointDialog(this);
                int add = searchWayPointDialog.showDialog ();
                if (add == 1)
                {
                    // Inserting at the current index makes the new point the next target and
                    // shifts the following points back by one.
                    currentRoute.add(currentRoutePoint, searchWayPointDialog.getSelectedPoint());
                    forceDisplayElements = true;
                    displayElements();
                }
                isOnMainScreen = true;
                break;
            case R.id.routeNextWP:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                Logger.debug("Jump to next waypoint");
                currentRoutePoint = Math.min(currentRoutePoint + 1, currentRoute.size() - 1);
                break;
            case R.id.routePreviousWP:
                routeSettingsPopup.dismiss();
                routeSettingsPopup = null;
                Logger.debug("Jump to previous waypoint");
                currentRoutePoint = Math.max(currentRoutePoint - 1, 0);
                break;
        }
        // Every click, including unknown ids, forces a full redraw of the displayed elements.
        forceDisplayElements = true;
        displayElements();
    }

    private void displayTimeEstimation ()
    {
        Logger.debug("Display time estimation");
        TimeEstimationDialog timeEstimationDialog = new TimeEstimationDialog(this, currentRoutePoint, currentRoute, currentLocation);
        timeEstimationDialog.show();
    }

    private void displayVerticalProfile ()
    {
        Bitmap gliderNoseBmp = null;
        Point pSize = new Point();
        Rect textBounds = new Rect();
        int gliderNoseX = 0, gliderNoseHeight = 0;
        float nPos = 0;
        double maxTerrainAltitude = 0;
        double meterPerPixelVertical;
        double maxAltitude;
        ArrayList<Location> elevationInAirspaces;
        double altitudeAGL = -1000;

        msgPaint.setTextSize(16*dp);
        getWindowManager().getDefaultDisplay().getSize(pSize);

        // 4 dp converted to pixels for the three glide‑path lines.
        int strokeWidth = (int) (4 * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        paint10Min.setStrokeWidth(strokeWidth);
        paint5Min.setStrokeWidth(strokeWidth);
        paint2Min.setStrokeWidth(strokeWidth);

        boolean gpsFix = false;
        // A Stratux fix counts only while its last GPS message is under 2000 ms old. Otherwise the
        // device's own fix decides.
        if (sharedPreferences.getBoolean("stratuxAsGPSSource", true) && stratuxHasGPSFix && (System.currentTimeMillis() - lastStratuxGPSMessage) < 2000)
            gpsFix = true;
        else
            gpsFix = hasGPSFix;

        // Throttles redraws. Both the shown and the hidden branch restart the interval.
        if (System.currentTimeMillis() - lastVerticalProfileTimestamp > intervalVerticalProfileTimestamp)
        {
            if (sharedPreferences.getBoolean("settingsVerticalProfile", true) && hasElevationData && gpsFix && currentLocation.hasBearing() && currentLocation.hasAltitude())
            {
                verticalProfile.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
                // The profile takes a tenth of the layout weight while shown. The map gets the
                // full weight back when the profile is hidden.
                params.weight = 0.9f;
                mapContainer.setLayoutParams(params);

                double slopeAngle = 0;
                // 13 m/s (about 25 kt) or more counts as flying. Only then are the slope, the
                // aircraft symbol and the glide paths computed.
                if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 13)
                {
                    float horizontalIntervalDistance = currentLocation.distanceTo(lastLocation);
                    double verticalIntervalDistance = currentLocation.getAltitude() - lastLocation.getAltitude();
                    // Height changes of 0.1 m or less are treated as level. Example: +5 m over 100
                    // m gives atan(0.05) ≈ 2.9°.
                    if (Math.abs(verticalIntervalDistance) > 0.1)
                    {
                        slopeAngle = Math.toDegrees(Math.atan(Math.abs(verticalIntervalDistance)/horizontalIntervalDistance));
                    }
                    if (verticalIntervalDistance < 0)
                        slopeAngle = slopeAngle * -1;

                    elevationInAirspaces = Airspaces.getElevations(this, currentLocation);
                }
                else
                    elevationInAirspaces = Airspaces.getElevations(this, currentLocation, 5000);

                // If the lookup returns null, the last good profile is reused so the panel doesn't
                // blank for one update.
                if (elevationInAirspaces == null)
                    elevationInAirspaces = previousElevationData;
                else
                    previousElevationData = elevationInAirspaces;

                // Returning here skips the timestamp update, so the next call tries again instead
                // of waiting a full interval.
                if (elevationInAirspaces == null)
                    return;

                int sw = pSize.x ;
                // 100 dp in pixels. Example: 480 dpi gives 300 px, and horizontalHeight = 300/5·4
                // = 240.
                int sh = (int) (100 * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
                int horizontalHeight = sh / 5 * 4;
                Bitmap b = Bitmap.createBitmap(sw, sh, Bitmap.Config.RGB_565);
                Canvas cv = new Canvas(b);
                cv.drawColor(getResources().getColor(R.color.verticalProfileSky));

                // Draw line to separate visually profilewindow of map
                cv.drawLine(0, 0, sw, 0, linePaint);

                // If we are flying at horizontal mode than drawing the current position and climb angle
                if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 13)
                {
                    gliderNoseBmp = BitmapFactory.decodeResource(getResources(), R.drawable.triangle);
                    gliderNoseX = gliderNoseBmp.getWidth();
                    gliderNoseHeight = gliderNoseBmp.getHeight();

                    // Horizontal length of predicted flight path is 10/15 of screenwidth
                    nPos = (sw - gliderNoseX) * 10 / 15;
                }

                // We calculate the maximum vertical scope of the vertical profile
                if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 13)
                {
                    // Aircraft altitude lies at 75% of the vertical profile height
                    maxAltitude = currentLocation.getAltitude() *100/75;
                }
                else
                {
                    // Include the highest terrain within a 5km radius plus 50 metres
                    maxAltitude = currentLocation.getAltitude() *100/75;
                    // While not flying, the top is raised to the highest terrain sample if that
                    // exceeds 4/3 of the altitude, then 50 m is added.
                    for (int i=0; i<elevationInAirspaces.size(); i++)
                        if (elevationInAirspaces.get(i).getAltitude() > maxAltitude)
                            maxAltitude = elevationInAirspaces.get(i).getAltitude();
                    maxAltitude += 50;
                }
                // Despite the name this is pixels per metre (sh / maxAltitude), and every altitude
                // is multiplied by it. Example: 300 px over 1200 m gives 0.25 px/m.
                meterPerPixelVertical = (double) sh/ maxAltitude;

                // Calculate the conversion factor for horizontal (meters to pixel)
                float meterPerPixelHorizontal = (float) (sw - gliderNoseX) / elevationInAirspaces.get(0).distanceTo(elevationInAirspaces.get(elevationInAirspaces.size()-1));

                // Display the next airspaces on our proposed route
                if (nextAirspaces != null)
                {
                    Logger.debug(String.format("Vertical profile data: sh: %d - maxAltitude: %f - meterPerPixelVertical: %f", sh, maxAltitude, meterPerPixelVertical));
                    Logger.debug(String.format("Next airspaces on direction (%d airspaces)", nextAirspaces.size()));
                    for (int i=0; i<nextAirspaces.size(); i++)
                    {
                        NextAirspace airspace = nextAirspaces.get(i);
                        Logger.debug(String.format("ID: %s - Start: %d - End: %d - Floor: %d%s - Ceiling: %d%s - Cat: %s", airspace.airspaceId, airspace.startMeter, airspace.endMeter, airspace.minAltitudeMeter, airspace.minAltitudeFromAGL?" AGL":"", airspace.maxAltitudeMeter, airspace.maxAltitudeFromAGL?" AGL":"", airspace.category));
                        // Calculate boundaries of airspace in pixel coordinates of vertical profile (topY and bottomY are inverted)
                        float airspaceLeft = airspace.startMeter * meterPerPixelHorizontal;
                        float airspaceRight = airspace.endMeter * meterPerPixelHorizontal;
                        // The ceiling is clamped to the bitmap top. The floor is not clamped, but
                        // an airspace whose floor is at or above the top is not drawn.
                        float airspaceTop = (int) (airspace.maxAltitudeMeter * meterPerPixelVertical);
                        if (airspaceTop > sh)
                            airspaceTop = sh;
                        float airspaceBottom = (int) (airspace.minAltitudeMeter * meterPerPixelVertical);

                        // If floor or ceiling are relative to ground than find nearest ground data and add its altitude
                        if (airspace.minAltitudeFromAGL || airspace.maxAltitudeFromAGL)
                        {
                            // An AGL limit is taken from the sample nearest the point reached by
                            // flying startMeter along the current bearing.
                            Location projectedLocation = LocationForecast.toDestination(currentLocation, airspace.startMeter, currentLocation.getBearing());
                            float distanceLeastAirspace = 1000000;
                            int indexLeastAirspace = -1;
                            for (int j=0; j<elevationInAirspaces.size(); j++)
                            {
                                if (elevationInAirspaces.get(j).distanceTo(projectedLocation) < distanceLeastAirspace)
                                {
                                    distanceLeastAirspace = elevationInAirspaces.get(j).distanceTo(projectedLocation);
                                    indexLeastAirspace = j;
                                }
                            }
                            if (airspace.minAltitudeFromAGL)
                                airspaceBottom = (float) (airspaceBottom + (elevationInAirspaces.get(indexLeastAirspace).getAltitude() * meterPerPixelVertical));
                            if (airspace.maxAltitudeFromAGL)
                                airspaceTop = (float) (airspaceTop + (elevationInAirspaces.get(indexLeastAirspace).getAltitude() * meterPerPixelVertical));
                        }
                        Logger.debug(String.format("airspaceBottom: %f - airspaceTop: %f - airspaceLeft: %f - airspaceRight: %f", airspaceBottom, airspaceTop, airspaceLeft, airspaceRight));
                        // Draw the airspace as a rectangle
                        if (airspaceBottom < sh)
                        {
                            Paint paint = Airspaces.getAirspacePaintFill(airspace.category);
                            Paint paintStroke = Airspaces.getAirspacePaintStroke(airspace.category);
                            // Categories without both a fill and a stroke paint are not drawn.
                            if (paint != null && paintStroke != null)
                            {
                                cv.drawRect(airspaceLeft, sh - airspaceTop, airspaceRight, sh - airspaceBottom, paint);
                                cv.drawRect(airspaceLeft, sh - airspaceTop, airspaceRight, sh - airspaceBottom, paintStroke);
                            }
                        }
                    }
                }

                // We draw the profile of terrain data above the airspace
                Path polyPath = new Path();
                polyPath.reset();
                // The polygon starts at bottom‑left, rises to the first sample's height at x = 0
                // and at the symbol's width, then follows the samples, and closes along the
                // bottom.
                polyPath.moveTo(0, sh);
                float xLinePos = gliderNoseX;

                // Draw the terrain profile
                for (int i=0; i<elevationInAirspaces.size(); i++)
                {
                    // Altitude above ground level from the first valid elevation data
                    if (altitudeAGL == -1000 && elevationInAirspaces.get(i).getAltitude() != -1000)
                    {
                        altitudeAGL = currentLocation.getAltitude() - elevationInAirspaces.get(i).getAltitude();
                    }

                    // Calculate x position of this terrain data point
                    if (i == 0)
                        xLinePos += 0;
                    else
                        xLinePos += elevationInAirspaces.get(i).distanceTo(elevationInAirspaces.get(i-1)) * meterPerPixelHorizontal;
                    // Highest terrain within the first half of the predicted flight path
                    if (xLinePos <= nPos /2 && elevationInAirspaces.get(i).getAltitude() > maxTerrainAltitude)
                        maxTerrainAltitude = elevationInAirspaces.get(i).getAltitude();

                    double yLinePos = elevationInAirspaces.get(i).getAltitude() * meterPerPixelVertical;
                    // Keep at least one pixel of terrain (to display water)
                    if (yLinePos < 1)
                        yLinePos = 1;
                    // If y position outside scope of vertical profile change it to topmost point
                    if (yLinePos > sh)
                        yLinePos = sh;

                    // Add initial two vertices when doing loop for first time
                    if (i == 0)
                    {
                        polyPath.lineTo(0, (float) (sh - yLinePos));
                        polyPath.lineTo(gliderNoseX, (float) (sh - yLinePos));
                    }

                    polyPath.lineTo(xLinePos, (float) (sh - yLinePos));
                }
                // Draw the path to the bottom-right of the bitmap
                polyPath.lineTo(sw, sh);
                // Draw the path to the bottom-left of the bitmap
                polyPath.lineTo(gliderNoseX, sh);

                // Draw the terrain data polygon
                cv.drawPath(polyPath, terrainPaint);

                // If we are counting as flying than draw current position and glide slope
                if (currentLocation.hasSpeed() && currentLocation.getSpeed() >= 13)
                {
                    if (gliderNoseBmp != null)
                    {
                        cv.drawBitmap(gliderNoseBmp, 0, sh - horizontalHeight, linePaint);
                    }
                    // The glide lines start at the vertical centre of the triangle bitmap, which
                    // sits 4/5 of the height above the bottom.
                    int triangleCenter = sh - horizontalHeight + Math.round(gliderNoseHeight / 2);

                    // Canvas y grows downward, so the negated angle makes a climb draw upward.
                    // Example: nPos 693 px at +3° gives ypath = round(693·sin(−3°)) = −36 px.
                    int ypath = (int) Math.round(nPos * Math.sin(Math.toRadians(-1 * slopeAngle)));
                    // 10 Min Gleitpfad zeichnen
                    cv.drawLine(gliderNoseX, triangleCenter, gliderNoseX + nPos, triangleCenter + ypath, paint10Min);

                    // Halving the 10‑minute length gives the 5‑minute line, and the next step's
                    // ·2/5 gives the 2‑minute line, keeping lengths at 10:5:2. Example: 693 →
                    // 346.5 → 138.6 px.
                    nPos = nPos / 2;
                    ypath = (int) Math.round(nPos * Math.sin(Math.toRadians(-1 * slopeAngle)));
                    // 5 Min Gleitpfad zeichnen
                    cv.drawLine(gliderNoseX, triangleCenter, gliderNoseX + nPos, triangleCenter + ypath, paint5Min);

                    nPos = nPos * 2 / 5;
                    ypath = (int) Math.round(nPos * Math.sin(Math.toRadians(-1 * slopeAngle)));
                    // 2 Min Gleitpfad zeichnen
                    cv.drawLine(gliderNoseX, triangleCenter, gliderNoseX + nPos, triangleCenter + ypath, paint2Min);

                    // Display terrain warning when altitude is not at least 150m above the highest terrain ahead
                    double minAltitudeNeeded = maxTerrainAltitude + 150;
                    msgPaint.setColor(Color.WHITE);
                    if (currentLocation.getAltitude() <= minAltitudeNeeded)
                    {
                        msgPaint.setColor(Color.RED);
                    }
                    String altString;
                    if (sharedPreferences.getBoolean("settingsUnitsElevation", true))
                        altString = String.format ("%d00 ft", Math.round(minAltitudeNeeded*3.28/100));
                    else
                        altString = String.format ("%d0 m", Math.round(minAltitudeNeeded/10));
                    String msgString = String.format (getString(R.string.minAltitudeNeeded), altString);
                    msgPaint.getTextBounds(msgString, 0, msgString.length(), textBounds);
                    // Messages as wide as 40% of the screen or more (432 px at 1080) switch to the
                    // short wording, so each fits in its half.
                    if (textBounds.width() >= sw / 2 - sw / 10)
                    {
                        msgString = String.format (getString(R.string.minAltitudeNeededShort), altString);
                        msgPaint.getTextBounds(msgString, 0, msgString.length(), textBounds);
                    }
                    cv.drawText(msgString, 10 * dp, sh - textBounds.height(), msgPaint);


                    // Height above ground is shown only when positive. It turns red below 150 m.
                    if (altitudeAGL > 0)
                    {
                        if (sharedPreferences.getBoolean("settingsUnitsElevation", true))
                            altString = String.format("%d ft", Math.round(altitudeAGL * 3.28));
                        else
                            altString = String.format("%d m", Math.round(altitudeAGL));
                        msgString = String.format(getString(R.string.currentAltitudeGND), altString);
                        msgPaint.setColor(Color.WHITE);
                        if (altitudeAGL < 150)
                            msgPaint.setColor(Color.RED);
                        msgPaint.getTextBounds(msgString, 0, msgString.length(), textBounds);
                        if (textBounds.width() >= sw / 2 - sw / 10)
                        {
                            msgString = String.format(getString(R.string.currentAltitudeGNDShort), altString);
                            msgPaint.getTextBounds(msgString, 0, msgString.length(), textBounds);
                        }
                        cv.drawText(msgString, sw - textBounds.width() - 10 * dp, sh - textBounds.height(), msgPaint);
                    }
                }

                // Draw and show the vertical profile bitmap
                verticalProfile.setImageBitmap(b);
                verticalProfileHeight = b.getHeight();
            }
            else
            {
                // Otherwise the vertical profile is hidden and the map takes the whole space
                verticalProfileHeight = 0;
                verticalProfile.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
                params.weight = 1.0f;
                mapContainer.setLayoutParams(params);
            }

            lastVerticalProfileTimestamp = System.currentTimeMillis();
        }
    }

    private void displayPositionInfo ()
    {
        // Without altitude, speed or bearing, the previous text stays shown. Only the heading
        // falls back to 0.
        if (currentLocation.hasAltitude())
        {
            if (sharedPreferences.getBoolean("settingsUnitsElevation", true))
                altitude = "" + Math.round(currentLocation.getAltitude() * 3.28);
            else
                altitude = "" + Math.round(currentLocation.getAltitude());
        }
        if (currentLocation.hasSpeed())
        {
            if (sharedPreferences.getBoolean("settingsUnitsSpeed", true))
                gs = "" + Math.round(currentLocation.getSpeed() * 1.94);
            else
                gs = "" + Math.round(currentLocation.getSpeed() * 3.6);
        }

        if (currentLocation.hasBearing())
        {
            track = Math.round(currentLocation.getBearing()) + " °";
            myCurrentHead = Math.round(currentLocation.getBearing());
        }
        else
            myCurrentHead = 0;

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if (sharedPreferences.getBoolean("settingsTime", true)) //Time in UTC Time
        {
            // Without the UTC setting the formatter uses the device's default time zone.
            sdf.setTimeZone (TimeZone.getTimeZone("UTC"));
        }

        String timeString = sdf.format(new Date(System.currentTimeMillis()));

        int textColor = getResources().getColor(R.color.colorSchemaDarkForeground);
        if (sharedPreferences.getString("colorSchema", "DARK").equals("BRIGHT"))
            textColor = getResources().getColor(R.color.colorSchemaBrightForeground);

        if (gpsSource == GPS_SOURCE_STRATUX)
        {
            // Without a fix, altitude is kept when the pressure sensor supplies it. Ground speed
            // and track always show "--".
            if (!stratuxHasGPSFix || stratuxNSatellites == 0)
            {
                if (usePressureSensor)
                {
                    gs = "--";
                    track = "--";
                }
                else
                {
                    altitude = "--";
                    gs = "--";
                    track = "--";
                }
                nSatTV.setTextColor(Color.RED);
            }
            else
            {
                nSatTV.setTextColor(getResources().getColor(R.color.nSatellitesStratux));
            }
        }
        else
        {
            if (!hasGPSFix || nSatellites == 0)
            {
                if (usePressureSensor)
                {
                    gs = "--";
                    track = "--";
                }
                else
                {
                    altitude = "--";
                    gs = "--";
                    track = "--";
                }
                nSatTV.setTextColor(Color.RED);
            } else
            {
                nSatTV.setTextColor(textColor);
            }
        }
        altitudeTitle.setText(sharedPreferences.getBoolean("settingsUnitsElevation", true)?R.string.altitudeFt:R.string.altitudeM);
        altitudeTV.setText(altitude);
        trackTitle.setText(R.string.track);
        trackTV.setText(track);
        gsTitle.setText(sharedPreferences.getBoolean("settingsUnitsSpeed", true)?R.string.gsKt:R.string.gsKmH);
        gsTV.setText(gs);
        nSatTitle.setText(R.string.satellitesCount);
        // The Stratux satellite count is shown only when it is the chosen source, has a fix and is
        // connected.
        if (sharedPreferences.getBoolean("stratuxAsGPSSource", true) && stratuxHasGPSFix && stratuxConnected)
            nSatTV.setText(String.valueOf(stratuxNSatellites));
        else
            nSatTV.setText(String.valueOf(nSatellites));
        timeTitle.setText(sharedPreferences.getBoolean("settingsTime", true)?R.string.timeUTC:R.string.timeLocal);
        timeTV.setText(timeString);
    }

    public boolean positionInfoMenu(View view, MotionEvent motionEvent) {
        Point size = new Point();
        final EditText barometricAltitude = new EditText(this);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        display.getSize(size);

        // Only a tap in the left fifth of the screen opens the dialog; on a 1080 px wide display
        // that is x up to 216. Every path returns false, so the event is never reported as
        // consumed.
        if ((int) motionEvent.getX() > (size.x / 5)) {
            return false;
        }

        AlertDialog.Builder alertDialogBuilderAltitude = new AlertDialog.Builder(this);
        alertDialogBuilderAltitude.setTitle(getString(R.string.setBarometricAltitudeTitle));
        barometricAltitude.setInputType(InputType.TYPE_CLASS_NUMBER);
        barometricAltitude.setText(String.valueOf((int) currentLocation.getAltitude()));
        alertDialogBuilderAltitude.setMessage(String.format(getString(R.string.setBarometricAltitudeText), "m"));
        if (sharedPreferences.getBoolean("settingsUnitsElevation", true)) {
            // The prefill is shown in feet, at 3.28 ft per meter, when feet are selected.
            barometricAltitude.setText(String.valueOf((int) Math.round(currentLocation.getAltitude() * 3.28)));
            alertDialogBuilderAltitude.setMessage(String.format(getString(R.string.setBarometricAltitudeText), "ft"));
        }
        barometricAltitude.setSelection(barometricAltitude.getText().toString().length());
        alertDialogBuilderAltitude.setView(barometricAltitude);
        // The dialog cannot be cancelled, so only its two buttons close it, and both set this flag
        // back to true.
        isOnMainScreen = false;
        alertDialogBuilderAltitude.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                final String altitudeCorrectionSetting;
                if( gpsSource == GPS_SOURCE_STRATUX ) {
                    altitudeCorrectionSetting = "stratuxAltitudeCorrection";
                } else {
                    altitudeCorrectionSetting = "altitudeCorrection";
                }
                dialog.dismiss();
                isOnMainScreen = true;
                // The stored correction is in feet, whichever unit is shown, as the altitude
                // calculation reads it. Each GPS source has its own key.
                int oldStoredAltitudeCorrection = (int) Math.round(Double.parseDouble(sharedPreferences.getString(altitudeCorrectionSetting, "0")));
                // Stored feet are converted at 0.3048 m per foot before being taken from the meter
                // altitude.
                double correctedAltitude = currentLocation.getAltitude() - Double.parseDouble(sharedPreferences.getString(altitudeCorrectionSetting, "0")) * 0.3048;
                int enteredAltitude;
                try {
                    enteredAltitude = Integer.valueOf(barometricAltitude.getText().toString());
                } catch (NumberFormatException e) {
                    // Empty or invalid input: keep the stored correction
                    return;
                }
                if (sharedPreferences.getBoolean("settingsUnitsElevation", true)) {
                    // The input is converted back to meters so the difference is taken in the same
                    // unit as the GPS altitude.
                    enteredAltitude = (int) Math.round(enteredAltitude / 3.28);
                }
                Logger.debug(String.format("Current corrected altitude: %d - GPS altitude: %d - Barometric altitude: %d",
                        (int) currentLocation.getAltitude(), (int) correctedAltitude, enteredAltitude));
                // Worked example in feet mode: GPS altitude 300 m and a stored correction of 100
                // ft give a corrected 300 - 30.48 = 269 m. Entering 1000 ft gives 305 m, so the
                // new correction is 36 m, stored as 118 ft.
                int newAltitudeCorrection = enteredAltitude - (int) correctedAltitude;
                newAltitudeCorrection = (int) Math.round(newAltitudeCorrection * 3.28);
                Logger.notice(String.format("Old altitude correction: %d - New altitude correction: %d",
                        oldStoredAltitudeCorrection, newAltitudeCorrection));
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString(altitudeCorrectionSetting, String.valueOf(newAltitudeCorrection));
                // commit writes synchronously, so the new correction is in place once the dialog
                // closes.
                sharedPreferencesEditor.commit();
                return;
            }
        });
        alertDialogBuilderAltitude.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                isOnMainScreen = true;
                return;
            }
        });
        alertDialogBuilderAltitude.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilderAltitude.create();
        alertDialog.show();
        return false;
    }


    /********************************************************************************************************************************
     *  SCALE BAR
     ********************************************************************************************************************************/
    private void displayScale() {
        String s;
        Point size = new Point();
        int barHeight;

        MapView map = offlineMapView.getMapUtils().getMap();

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        display.getSize(size);

        // On a display 1080 px wide: bar 360 x 36 px, measured span 340 px.
        barHeight = size.x / 30;
        int barWidth = size.x / 3; // One third of the display
        // The 20 px left out matches the 10 px margins where the bar is drawn.
        int width = barWidth - 20; // Measured span without the side margins

        // Distance is measured horizontally through the vertical middle of the map, from its left
        // edge.
        GeoPoint leftGeoPoint = (GeoPoint) map.getProjection().fromPixels(0, map.getHeight() / 2);
        GeoPoint rightGeoPoint = (GeoPoint) map.getProjection().fromPixels(width, map.getHeight() / 2);

        float[] distance = new float[1];
        Location.distanceBetween(leftGeoPoint.getLatitude(), leftGeoPoint.getLongitude(),
                rightGeoPoint.getLatitude(), rightGeoPoint.getLongitude(), distance);

        scaleWidth = width;
        scaleM = distance[0];
        // 1852 m per nautical mile. scaleNM also drives the size of the position icon.
        scaleNM = distance[0] / 1852;
        if (sharedPreferences.getBoolean("settingsUnitsDistance", true)) {
            if (scaleNM < 1) {
                // Below 1 NM one decimal is shown, e.g. 0.46 becomes 0.5.
                s = String.format("%.1f %s", (double) Math.round(scaleNM * 10) / 10, getResources().getString(R.string.nauticalMiles));
            } else {
                s = String.format("%d %s", Math.round(scaleNM), getResources().getString(R.string.nauticalMiles));
            }
        } else {
            if (scaleM < 1000) {
                s = String.format("%d %s", Math.round(scaleM), getResources().getString(R.string.meter));
            } else {
                s = String.format("%d %s", Math.round(scaleM / 1000), getResources().getString(R.string.kilometer));
            }
        }

        Bitmap bmpScaleBar = Bitmap.createBitmap(barWidth, barHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmpScaleBar);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        // Integer division: 36 / 4 * 3 = 27.
        paint.setTextSize(barHeight / 4 * 3);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        canvas.drawLine(10, (float) (barHeight / 4 * 3), barWidth - 10, (float) (barHeight / 4 * 3), paint);
        canvas.drawLine(10, (float) (barHeight / 4 * 3 - (barHeight / 5)), 10, (float) (barHeight / 4 * 3 + (barHeight / 5)), paint);
        canvas.drawLine(barWidth - 10, (float) (barHeight / 4 * 3 - (barHeight / 5)), barWidth - 10, (float) (barHeight / 4 * 3 + (barHeight / 5)), paint);

        canvas.drawText(s, barWidth / 2 - paint.measureText(s) / 2, (float) (barHeight / 3 * 2), paint);

        // Failures to set the bitmap are logged and otherwise ignored.
        try {
            scaleIndicator.setImageBitmap(bmpScaleBar);
        } catch(Exception e) {
            Logger.notice(e);
        }
    }
    private void displayCurrentPositionMarker() {
        // Limit how often the marker is redrawn
        if (System.currentTimeMillis() < lastDisplayPositionMarker + intervalDisplayPositionMarker) {
            return;
        }

        // Avoid crash caused by delayed getting informations e.g. getWidth()
        if (offlineMapView.getMapUtils().getMap().getWidth() == 0) {
            return;
        }

        if (offlineMapView.getMapUtils().getMap().getRepository() == null) {
            return;
        }

        lastDisplayPositionMarker = System.currentTimeMillis();

        MapView map = offlineMapView.getMapUtils().getMap();
        int defaultIconSize = 80;

        // Remove current position marker from map
        List<Overlay> overlays = offlineMapView.getMapUtils().getMap().getOverlays();
        // Walking backwards keeps removals from shifting entries not yet visited.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) instanceof Marker) {
                Marker itemBeforeRemoving = (Marker) overlays.get(i);
                if (itemBeforeRemoving.getId() != null && itemBeforeRemoving.getId().equals("MYCURRENTPOSITION")) {
                    offlineMapView.getMapUtils().getMap().getOverlays().remove(i);
                }
            }
        }

        // Without the airplane icon setting, a smaller icon is used.
        if (!sharedPreferences.getBoolean("airplaneIcon", true)) {
            defaultIconSize = 50;
        }

        currentPositionMarker = new Marker(map);
        currentPositionMarker.setPosition(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        if (currentLocation.hasBearing()) {
            // Bearing is offset by map rotation: bearing 90 on an unrotated map gives 270.
            currentPositionMarker.setRotation(360f - currentLocation.getBearing() - map.getMapOrientation());
        }
        // scaleNM from the last displayScale call sets the icon size.
        currentPositionMarker.setIcon(Airports.getIconToScale(this, DrawableCompat.wrap(getDrawable(R.drawable.airplane_marker)), scaleNM, defaultIconSize));
        currentPositionMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        // No info window opens on tap.
        currentPositionMarker.setInfoWindow(null);
        // The id lets the next call find and remove this marker.
        currentPositionMarker.setId("MYCURRENTPOSITION");
        map.getOverlays().add(currentPositionMarker);
        displayRouteLine();
        displayBearingLine();
    }

    /**
     * This assumes displayCurrentPositionMarker has already created the marker; the field is null
     * before that.
     */
    private void updateCurrentPositionMarker() {
        MapView map = offlineMapView.getMapUtils().getMap();

        currentPositionMarker.setPosition(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        if (currentLocation.hasBearing()) {
            currentPositionMarker.setRotation(360f - currentLocation.getBearing() - map.getMapOrientation());
        }
        displayRouteLine();
        displayBearingLine();
    }

    private void displayRouteLine() {
        boolean reached = false;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;

        // Remove line
        for (int i = offlineMapView.getMapUtils().getMap().getOverlays().size() - 1; i >= 0; i--) {
            if (offlineMapView.getMapUtils().getMap().getOverlays().get(i) instanceof Polyline) {
                if (((Polyline) offlineMapView.getMapUtils().getMap().getOverlays().get(i)).getId().equals("ROUTELINE")) {
                    offlineMapView.getMapUtils().getMap().getOverlays().remove(i);
                }
            }
        }

        // With fewer than two points no line is drawn and the index is left as it is.
        if (currentRoute.size() < 2) {
            return;
        }

        // -1 is accepted and treated as the first point.
        if (currentRoutePoint == -1) {
            currentRoutePoint = 0;
        }

        if (currentRoutePoint >= currentRoute.size()) {
            currentRoutePoint = currentRoute.size() - 1;
        }

        Location routePointLocation = new Location("");
        // While still at the first point, every point but the last is checked, and the route jumps
        // to the one after the first point within 1500 m. This lets the route be joined mid-way:
        // with points A, B, C, D and B within range, the target becomes C.
        if (currentRoutePoint < 1) {
            for (int i = currentRoutePoint; i < currentRoute.size() - 1; i++) {
                if (!reached) {
                    routePointLocation.setLatitude(currentRoute.get(i).latitude);
                    routePointLocation.setLongitude(currentRoute.get(i).longitude);
                    if( currentLocation.distanceTo(routePointLocation) < 1500f ) {
                        Logger.debug(String.format("Reached %s (%d), next to %s (%d) - l: %d",
                                currentRoute.get(currentRoutePoint).name, currentRoutePoint,
                                currentRoute.get(currentRoutePoint + 1).name, currentRoutePoint + 1, i));
                        currentRoutePoint = i + 1;
                        reached = true;
                    }
                }
            }
        } else if (currentRoutePoint < currentRoute.size() - 1) {
            routePointLocation.setLatitude(currentRoute.get(currentRoutePoint).latitude);
            routePointLocation.setLongitude(currentRoute.get(currentRoutePoint).longitude);
            if( currentLocation.distanceTo(routePointLocation) < 1500f ) {
                Logger.debug(String.format("Reached %s (%d), next to %s (%d)",
                        currentRoute.get(currentRoutePoint).name, currentRoutePoint,
                        currentRoute.get(currentRoutePoint + 1).name, currentRoutePoint + 1));
                currentRoutePoint += 1;
            }
        }

        RoutePoint currentRoutePointLocation = currentRoute.get(currentRoutePoint);

        Polyline line = new Polyline();
        line.addPoint(new GeoPoint(currentLocation));
        line.addPoint(new GeoPoint(currentRoutePointLocation.latitude, currentRoutePointLocation.longitude));

        line.getOutlinePaint().setStrokeWidth(getResources().getDimension(R.dimen.routeLineWidth));
        line.getOutlinePaint().setColor(getResources().getColor(R.color.routeLineColor));
        // The dash pattern is 10 px drawn, 5 px gap.
        line.getOutlinePaint().setPathEffect((new DashPathEffect(new float[]{10, 5}, 0)));
        line.setId("ROUTELINE");
        offlineMapView.getMapUtils().getMap().getOverlays().add(line);
        offlineMapView.getMapUtils().getMap().invalidate();
    }

    private void displayBearingLine() {
        MapView map = offlineMapView.getMapUtils().getMap();
        Projection projection = map.getProjection();

        List<Overlay> overlays = map.getOverlays();

        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // The width is 8 dp in pixels; at 480 dpi that is 3 * 8 = 24 px. The three paint fields
        // start as null and must be assigned before this runs.
        int width = (int) ((densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * 8);
        paint10Min.setStrokeWidth(width);
        paint5Min.setStrokeWidth(width);
        paint2Min.setStrokeWidth(width);

        // Without speed the bearing marker is removed and reset. The airspace check, auto zoom and
        // route info at the end are also skipped.
        if (!currentLocation.hasSpeed() || currentLocation.getSpeed() == 0) {
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i) instanceof Marker) {
                    Marker itemBeforeRemoving = (Marker) overlays.get(i);
                    if (itemBeforeRemoving.getId() != null && itemBeforeRemoving.getId().equals("MYBEARING")) {
                        map.getOverlays().remove(i);
                    }
                }
            }
            bearingMarker = null;
            return;
        }

        if (bearingMarker == null) {
            bearingMarker = new Marker(map);
            bearingMarker.setId("MYBEARING");
        } else {
            // The old marker is removed before being re-added, so only one bearing overlay exists.
            if (map.getOverlays().indexOf(bearingMarker) != -1) {
                map.getOverlays().remove(map.getOverlays().indexOf(bearingMarker));
            }
        }

        // Length of the line: distance covered in 10 minutes
        float heightPixel = projection.metersToPixels(currentLocation.getSpeed() * 60 * 10, currentLocation.getLatitude(), map.getZoomLevelDouble());
        // createBitmap rejects a zero height, so nothing is drawn. The old marker is already off
        // the map at this point.
        if (heightPixel < 1) {
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, (int) heightPixel, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The bitmap's top is the far end. The first half covers minutes 10 to 5, the next three
        // tenths minutes 5 to 2, and the last fifth the final 2 minutes.
        float segmentStart = 0;
        canvas.drawLine(0, 0, 0, heightPixel / 2, paint10Min);
        segmentStart = heightPixel / 2;
        canvas.drawLine(0, segmentStart, 0, (heightPixel - heightPixel / 5), paint5Min);
        segmentStart = heightPixel - (heightPixel / 5);
        canvas.drawLine(0, segmentStart, 0, heightPixel, paint2Min);

        bearingMarker.setPosition(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
        bearingMarker.setIcon(icon);
        if (currentLocation.hasBearing()) {
            bearingMarker.setRotation(360f - currentLocation.getBearing() - map.getMapOrientation());
        }
        // The bottom centre sits on the current position, so the line points ahead along the
        // rotated bearing.
        bearingMarker.setAnchor(Marker.ANCHOR_CENTER, 1.0f);
        bearingMarker.setInfoWindow(null);
        map.getOverlays().add(bearingMarker);
        checkAirspaceNextMinutes();
        if( autoZoomCircuit ) {
            scaleToCircuitIfNecessary();
            scaleToAirportMapsIfNecessary();
        }
        displayRouteInfo();
    }
    private void zoomToCircuit() {
        Location nextLocation;
        double nextZoom;
        MapView map = offlineMapView.getMapUtils().getMap();
        // 5556 m is 3 NM, and 270 puts the point due west. BoundingBox takes north, east, south,
        // west, so the current longitude serves as the east edge, which holds because the other
        // point lies west.
        nextLocation = LocationForecast.toDestination(currentLocation, 5556.0, 270.0);
        BoundingBox nextBoundingBox = new BoundingBox(currentLocation.getLatitude(), currentLocation.getLongitude(), nextLocation.getLatitude(), nextLocation.getLongitude());
        // nextZoom is only logged. The zoom actually applied comes from zoomToBoundingBox.
        nextZoom = MapView.getTileSystem().getBoundingBoxZoom(nextBoundingBox, map.getWidth() - 0, map.getHeight() - 0);
        Logger.debug(String.format("1 NEXTZOOM: %f", nextZoom));
        if (nextZoom == Double.MIN_VALUE || nextZoom > map.getMaxZoomLevel()) {
            nextZoom = map.getMaxZoomLevel();
        }
        Logger.debug(String.format("2 NEXTZOOM: %f", nextZoom));

        Logger.debug(String.format("3 NEXTZOOM: %f", Math.min(map.getMaxZoomLevel(), Math.max(nextZoom, map.getMinZoomLevel()))));

        map.zoomToBoundingBox(nextBoundingBox, false);
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the view zooms out by one level.
            map.getController().setZoom( map.getZoomLevelDouble() - 1 );
        }
        map.getController().setCenter(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        centerMap(null);
    }

    private void zoomToAirportMap(int airportId) {
        BoundingBox boundingBox = Airports.getAirportMapBoundingBox(this, airportId);
        // Null means no map for that airport, and the view is left unchanged.
        if (boundingBox != null) {
            MapView map = offlineMapView.getMapUtils().getMap();
            map.zoomToBoundingBox(boundingBox, false);
            map.getController().setCenter(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
            centerMap(null);
        }
    }

    private void scaleToAirportMapsIfNecessary() {

        // The timestamp is stamped before the setting is read, so this check is throttled even
        // while airport maps are switched off.
        if (System.currentTimeMillis() - lastCheckAirportMaps < intervalCheckAirportMaps) return;
        lastCheckAirportMaps = System.currentTimeMillis();

        if (!sharedPreferences.getBoolean("settingsAirportsMaps", true)) return;

        MapView mapView = offlineMapView.getMapUtils().getMap();

        // getSpeed is in metres per second. A fix without speed reports 0, so it is treated as
        // taxiing.
        if (currentLocation.getSpeed() > 14) { // 50km/h

            if (isInAirportMap) {
                isInAirportMap = false;
                Logger.debug("Speed greater than 50 km/h. Zooming out to prior scale");
                // -1 means no zoom was saved. Any saved value of 7 or lower is also replaced by
                // the initial zoom.
                if (lastZoomBeforeAirportMap > 7) {
                    mapView.getController().setZoom(lastZoomBeforeAirportMap);
                } else {
                    setInitialZoom(mapView);
                }
                if (centerButton.getVisibility() != View.VISIBLE) {
                    centerMap(null);
                }
                lastZoomBeforeAirportMap = -1;
                // A circuit zoom is still saved underneath the airport map, so the display falls
                // back to it instead of the default.
                if (lastZoomBeforeCircuit != -1) {
                    mapToDisplay = MAPDISPLAY_CIRCUIT;
                } else {
                    mapToDisplay = MAPDISPLAY_INVALID;
                    disableSwitchMapButton();
                }
            }
        } else {

            Logger.debug("scaleToAirportMapsIfNecessary");

            List<Overlay> overlays = mapView.getOverlays();
            boolean found = false;
            Location markerLocation = new Location("");
            int airportIdFound = -1;

            // The scan runs from the end of the overlay list and stops at the first airport marker
            // within 5 km. That marker wins even if another one is closer.
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i) instanceof Marker) {
                    Marker existingMarker = (Marker) overlays.get(i);
                    if (existingMarker.getId() != null) {
                        if (!existingMarker.getId().startsWith("AD_")) continue;
                        markerLocation.setLatitude(existingMarker.getPosition().getLatitude());
                        markerLocation.setLongitude(existingMarker.getPosition().getLongitude());
                        // Airport marker within 5 km of the current position
                        if (markerLocation.distanceTo(currentLocation) < MAX_DISTANCE_FOR_GROUND) {
                            found = true;
                            // The ID after the three-character prefix must be numeric. For
                            // example, "AD_42" gives 42; any other suffix throws
                            // NumberFormatException.
                            airportIdFound = Integer.parseInt(existingMarker.getId().substring(3));
                            break;
                        }
                    }
                }
            }

            // A marker within 5 km whose airport has no maps is handled like leaving the area.
            if (found && Airports.hasAirportMaps(this, airportIdFound)) {
                if (!isInAirportMap) {
                    Logger.debug(String.format("Position in airport (%d) area and taxing. Zooming to airport map", airportIdFound));
                    isInAirportMap = true;
                    // The zoom is saved before switching so that leaving the area can restore it.
                    lastZoomBeforeAirportMap = mapView.getZoomLevelDouble();
                    zoomToAirportMap(airportIdFound);
                    mapToDisplay = MAPDISPLAY_GROUND;
                }
            } else {
                if (isInAirportMap) {
                    isInAirportMap = false;
                    Logger.debug("Leaving airport area. Zooming out to prior scale");
                    if (lastZoomBeforeAirportMap > 7) {
                        mapView.getController().setZoom(lastZoomBeforeAirportMap);
                    } else {
                        setInitialZoom(mapView);
                    }
                    if (centerButton.getVisibility() != View.VISIBLE) {
                        centerMap(null);
                    }
                    lastZoomBeforeAirportMap = -1;
                    if (lastZoomBeforeCircuit != -1) {
                        mapToDisplay = MAPDISPLAY_CIRCUIT;
                    } else {
                        mapToDisplay = MAPDISPLAY_INVALID;
                        disableSwitchMapButton();
                    }
                    Runtime.getRuntime().gc();
                }
            }

        }
    }

    private void scaleToCircuitIfNecessary() {

        if (!sharedPreferences.getBoolean("settingsAirportsCircuits", true)) return;
        // Unlike the airport-map check, the setting is tested before the throttle, and the
        // timestamp is stamped only once the interval has passed.
        if (System.currentTimeMillis() - lastCheckCircuit < intervalCheckCircuit) return;

        // 27 m/s is about 97 km/h. The distance below is only logged, e.g. 5 minutes at 30 m/s
        // gives 60 * 5 * 30 = 9000 m.
        if (currentLocation.hasSpeed() && currentLocation.getSpeed() > 27) {
            // A non-numeric preference value throws NumberFormatException here.
            int minutes = Integer.parseInt(sharedPreferences.getString("settingsPopupDistanceToAirportMinutes", "5"));
            Logger.debug(String.format("Distance to airport must be %d meter (%d minutes)", Math.round(60 * minutes * currentLocation.getSpeed()), minutes));
        }
        lastCheckCircuit = System.currentTimeMillis();
        Logger.debug("scaleToCircuitIfNecessary");

        MapView mapView = offlineMapView.getMapUtils().getMap();

        Logger.debug(String.format("NEARING: %d (%s)", nearingAirport, nearingAirportBoundingBox == null ? "NULL" : nearingAirportBoundingBox.airport));

        // While inside an own-map box, the method always returns before the circuit query below.
        // An own map therefore takes priority over database circuits until the position leaves its
        // box.
        if (nearingAirportBoundingBox == null) {

            Logger.debug("Check own maps");

            // List order decides which own map is used when boxes overlap.
            for (int i = 0; i < ownMapsBoundaries.size(); i++) {

                OwnMapBounding oMB = ownMapsBoundaries.get(i);

                // Circuit altitude plus about 1000 ft
                int touchDownZoneAltitude = oMB.circuitAltitude + 305;

                // Altitude matters only on entry. Leaving is judged below by the bounding box
                // alone, so climbing out inside the box keeps the circuit zoom.
                if (currentLocation.getAltitude() <= touchDownZoneAltitude) {
                    if (oMB.boundingBox.contains(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                        Logger.debug(String.format("Entered field with own map (%s). Zooming to circuit", oMB.airport));
                        nearingAirportBoundingBox = oMB;
                        nearingAirport = oMB.airportID;
                        // The zoom is saved before zooming in so that leaving the box can restore
                        // it.
                        lastZoomBeforeCircuit = mapView.getZoomLevelDouble();
                        zoomToCircuit();
                        return;
                    }
                }
            }

        } else {
            if (!nearingAirportBoundingBox.boundingBox.contains(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                Logger.debug(String.format("Leaving field with own map (%s). Zooming out to prior scale", nearingAirportBoundingBox.airport));
                nearingAirport = -1;
                nearingAirportBoundingBox = null;
                nearingAirportPopupClosed = false;
                // Leaving a field resets the popup flag and forces elements to be redrawn, but
                // mapToDisplay is left unchanged.
                forceDisplayElements = true;
                if (lastZoomBeforeCircuit > 7) {
                    mapView.getController().setZoom(lastZoomBeforeCircuit);
                } else {
                    setInitialZoom(mapView);
                }
                if (centerButton.getVisibility() != View.VISIBLE) {
                    centerMap(null);
                }
                lastZoomBeforeCircuit = -1;
                return;
            }
            return;
        }

        Logger.debug(String.format("NEARING CIRCUIT: %d (%d)", nearingAirport, nearingAirportCircuit));

        if (nearingAirportCircuit == -1) {
            Logger.debug("Checking circuits boundaries");
            // This logged text mirrors the query below and has to be kept in step with it.
            Logger.debug(String.format("SELECT airports.id, airports.icao, circuits.id, circuits.altitude, circuits.altitudeUnit, circuits.bound_north, circuits.bound_west, circuits.bound_south, circuits.bound_east FROM airports JOIN circuits ON (circuits.airport = airports.id) WHERE circuits.bound_north >= %s AND circuits.bound_south <= %s AND circuits.bound_west <= %s AND circuits.bound_east >= %s ORDER BY circuits.altitude DESC", String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()), String.valueOf(currentLocation.getLongitude())));
            // Rows come highest circuit altitude first, and only that first row is tested. A
            // position above that circuit's limit enters no lower circuit that overlaps it.
            Cursor cursorCircuits = DatabasePool.getInstance().getDbAirspaces(appContext).rawQuery("SELECT airports.id, airports.icao, circuits.id, circuits.altitude, circuits.altitudeUnit, circuits.bound_north, circuits.bound_west, circuits.bound_south, circuits.bound_east FROM airports JOIN circuits ON (circuits.airport = airports.id) WHERE circuits.bound_north >= ? AND circuits.bound_south <= ? AND circuits.bound_west <= ? AND circuits.bound_east >= ? ORDER BY circuits.altitude DESC", new String[]{String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()), String.valueOf(currentLocation.getLongitude())});
            if (cursorCircuits.moveToFirst()) {
                int airportIDFound = cursorCircuits.getInt(0);
                int circuitIDFound = cursorCircuits.getInt(2);
                // Circuit altitude plus about 1000 ft
                int touchDownZoneAltitude = AirspaceInfoDialog.convertElevationMeter(cursorCircuits.getInt(3), cursorCircuits.getString(4)) + 305;
                if (currentLocation.getAltitude() <= touchDownZoneAltitude) {
                    Logger.debug(String.format("Entered field with circuit (%s). Zooming to circuit", cursorCircuits.getString(1)));
                    nearingAirportCircuit = circuitIDFound;
                    nearingAirport = airportIDFound;
                    nearingAirportCircuitBoundingBox = new BoundingBox();
                    nearingAirportCircuitBoundingBox.setLatNorth(cursorCircuits.getDouble(5));
                    nearingAirportCircuitBoundingBox.setLonWest(cursorCircuits.getDouble(6));
                    nearingAirportCircuitBoundingBox.setLatSouth(cursorCircuits.getDouble(7));
                    nearingAirportCircuitBoundingBox.setLonEast(cursorCircuits.getDouble(8));
                    lastZoomBeforeCircuit = mapView.getZoomLevelDouble();
                    zoomToCircuit();
                    // The cursor is closed on both the entering path and the fall-through path.
                    cursorCircuits.close();
                    return;
                }
            }
            cursorCircuits.close();
        } else {
            // As with own maps, only the box is rechecked here, not the altitude.
            if (!nearingAirportCircuitBoundingBox.contains(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                Logger.debug("Leaving field with circuit. Zooming out to prior scale");
                nearingAirport = -1;
                nearingAirportCircuitBoundingBox = null;
                nearingAirportCircuit = -1;
                nearingAirportPopupClosed = false;
                forceDisplayElements = true;
                if (lastZoomBeforeCircuit > 7) {
                    mapView.getController().setZoom(lastZoomBeforeCircuit);
                } else {
                    setInitialZoom(mapView);
                }
                if (centerButton.getVisibility() != View.VISIBLE) {
                    centerMap(null);
                }
                lastZoomBeforeCircuit = -1;
                return;
            }
        }

        if (nearingAirportCircuit != -1) {
        }
    }

    /**
     * check airspace
     */
    private void checkAirspaceNextMinutes() {

        GeoPoint gp;

        // visible display frame
        Rect statusBarRect = new Rect();

        // Before layout the map has width 0, and fromPixels would yield a degenerate view box;
        // nothing is checked until the map is measured.
        if (offlineMapView.getMapUtils().getMap().getWidth() == 0)
            return;

        List<GeoPoint> polyGeoPoints = new ArrayList<>();

        getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarRect);

        // get multiplier for device dpi
        float dpiMultiplier = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        MapView map = offlineMapView.getMapUtils().getMap();

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        // Topleft and bottomright position of map
        Projection pj = map.getProjection();
        GeoPoint mapTopLeft = (GeoPoint) pj.fromPixels(0, 0);
        GeoPoint mapBottomRight = (GeoPoint) pj.fromPixels(map.getWidth(),
                map.getHeight());

        // While an airport is being neared, its popup replaces the whole airspace check. It is
        // rebuilt on every call, unthrottled, and neither labels nor airspace warnings update.
        if (nearingAirport != -1) {
            AirportMainData amd = Airports.getAirportMainData(this, nearingAirport);
            if (amd != null) {

                Logger.debug("Displaying information for airport " + amd.callsign);
                View airportInfoView = inflater.inflate(R.layout.airport_info, null);

                // A popup is only created while the user has not closed it. The closed flag is
                // cleared only when no airport is being neared or its data is missing, so closing
                // it holds until the approach ends.
                if (nearingAirportPopup == null) {
                    if (!nearingAirportPopupClosed) {
                        nearingAirportPopup = new PopupWindow(airportInfoView,
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Two thirds of the visible frame width, divided first; 1080 px gives 360
                        // * 2 = 720 px.
                        nearingAirportPopup.setWidth((statusBarRect.width() / 3) * 2);
                    }
                } else {
                    nearingAirportPopup.setContentView(airportInfoView);
                }

                TextView airfieldName = airportInfoView.findViewById(R.id.callsign);
                TextView frequency = airportInfoView.findViewById(R.id.frequency);
                TextView c09 = airportInfoView.findViewById(R.id.c09);
                TextView elevation = airportInfoView.findViewById(R.id.elevation);

                RelativeLayout airportInfoLayout = airportInfoView.findViewById(R.id.airportInfoLayout);

                LinearLayout airportInfo3 = airportInfoView.findViewById(R.id.airportInfo3);
                TextView circuits = airportInfoView.findViewById(R.id.circuit);

                if (amd.callsign != null) {
                    // The greedy pattern removes everything from the first "(" to the last ")" of
                    // the lowercased callsign before each word is capitalised.
                    airfieldName.setText(WordUtils.capitalize(amd.callsign.toLowerCase().replaceAll(
                            "\\(.*\\)", "")));
                } else {
                    airfieldName.setVisibility(View.GONE);
                }

                if (amd.mainFrequency != null) {
                    frequency.setText(amd.mainFrequency.replace("MHZ", "MHz"));
                } else {
                    frequency.setVisibility(View.GONE);
                }

                c09.setText(getString(R.string.nearingAirportRWY) + " " + amd.mainRunway);
                elevation.setText(getString(R.string.nearingAirportElevation) + " " + amd.elevation);

                if (amd.circuits != null && amd.circuits.length() != 0) {
                    // Circuit text stores line breaks as the two characters backslash and n; they
                    // become the platform line separator here.
                    circuits.setText((getString(R.string.nearingAirportCircuits) + "\n" + amd.circuits).replace("\\n", System.getProperty ("line.separator")));
                } else {
                    airportInfo3.setVisibility(View.GONE);
                }

                airportInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (nearingAirportPopup != null && nearingAirportPopup.isShowing())
                            nearingAirportPopup.dismiss();
                        nearingAirportPopup = null;
                        nearingAirportPopupClosed = true;
                    }
                });

                // force height calculation
                if (amd.circuits != null && amd.circuits.length() != 0) {
                    // Both measure specs have mode UNSPECIFIED, so the height is that of the
                    // unwrapped text; 75 dp is added for the rest of the layout.
                    circuits.measure(1000, 0);
                    // After a click the popup is null and the flag is true; this guard prevents
                    // setting a height on it.
                    if (!nearingAirportPopupClosed) nearingAirportPopup.setHeight(circuits.getMeasuredHeight() + (int) (75 * dpiMultiplier));
                } else {
                    if (!nearingAirportPopupClosed) nearingAirportPopup.setHeight((int) (70 * dpiMultiplier));
                }

                if (!nearingAirportPopupClosed) {
                    // The optional airportInfo2a row needs 25 dp more height.
                    if (airportInfoView.findViewById(R.id.airportInfo2a) != null) {
                        nearingAirportPopup.setHeight(nearingAirportPopup.getHeight() + (int) (25 * dpiMultiplier));
                    }
                    // The top offset is density-scaled; at 480 dpi dpiMultiplier is 3.0, so 84 dp becomes
                    // 252 px.
                    nearingAirportPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (84 * dpiMultiplier));
                }
            } else {
                // Missing data drops the popup and clears the closed flag, as if no airport were
                // being neared.
                Logger.notice(String.format("Nearing airport ID %d, but no data about it. It should NOT happens...", nearingAirport));
                if (nearingAirportPopup != null) {
                    if (nearingAirportPopup.isShowing())
                        nearingAirportPopup.dismiss();
                    nearingAirportPopup = null;
                    nearingAirportPopupClosed = false;
                }
            }
        } else {
            // Leaving the airport area resets the closed flag, so the next approach shows the
            // popup again.
            if (nearingAirportPopup != null) {
                if (nearingAirportPopup.isShowing())
                    nearingAirportPopup.dismiss();
                nearingAirportPopup = null;
                nearingAirportPopupClosed = false;
            }

            // true if at least one of the warnings is enabled
            boolean anyWarningEnabled;

            // anyWarningEnabled is true when at least one warning is enabled. Switching a warning off
            // also removes its popup right away.
            if (!sharedPreferences.getBoolean("settingsAirspacesWarning", true)) {
                if (airspaceInfoPopup != null) {
                    if (airspaceInfoPopup.isShowing())
                        airspaceInfoPopup.dismiss();
                    airspaceInfoPopup = null;
                }
                anyWarningEnabled = false;
            } else {
                anyWarningEnabled = true;
            }
            if (!sharedPreferences.getBoolean("settingsWarningNewFIR", true)) {
                if (firInfoPopup != null && firInfoPopup.isShowing()) {
                    firInfoPopup.dismiss();
                }
                firInfoPopup = null;
            } else {
                anyWarningEnabled = true;
            }
            // Everything above this line runs on every call, so the airport popup and switching a
            // warning off take effect at once. Everything below runs at most once per
            // intervalCheckAirspace; lastCheckAirspace starts at 0, so the first call always
            // passes.
            if (System.currentTimeMillis() - lastCheckAirspace < intervalCheckAirspace) {
                return;
            }

            lastCheckAirspace = System.currentTimeMillis();

            Logger.debug( "checkAirspaceNextMinutes");
            Location nextLocation;
            Boolean show = false;
            // The short forecast is speed in m/s times 120 s, two minutes ahead; 50 m/s gives 6000
            // m. The int cast drops the fraction.
            float meterShort = currentLocation.getSpeed() * 60 * 2;
            nextLocation = LocationForecast.toDestination(currentLocation, (int) (meterShort), currentLocation.getBearing());
            GeoPoint nextLocationShort = new GeoPoint(nextLocation);

            // The long forecast is ten minutes ahead; 50 m/s gives 30000 m. CTR, TMZ, RMZ,
            // restricted, NOTAM and AirspacePolygon areas use this point, FIRs use the short one.
            float meterLong = currentLocation.getSpeed() * 60 * 10;
            nextLocation = LocationForecast.toDestination(currentLocation, (int) (meterLong), currentLocation.getBearing());
            GeoPoint nextLocationLong = new GeoPoint(nextLocation);

            GeoPoint currentLocationGP = new GeoPoint(currentLocation);

            List<Overlay> mapOverlays = map.getOverlays();
            ArrayList<String> polyIdsInView = new ArrayList<String>();
            ArrayList<String> polyIdsInFlightDirection = new ArrayList<String>();
            ArrayList<String> polyIdsToShow = new ArrayList<String>();
            for (int i = 0, size = mapOverlays.size(); i < size; i++) {
                if (mapOverlays.get(i) instanceof Polygon) {
                    Polygon polygonOverlay = (Polygon) mapOverlays.get(i);
                    BoundingBox bb = polygonOverlay.getBounds();
                    // Passes only when the polygon's bounding box overlaps the visible map. The
                    // comparisons assume west < east and north > south between the two corners
                    // read above.
                    if (bb.getLonWest() <= mapBottomRight.getLongitude() && bb.getLonEast() >= mapTopLeft.getLongitude() &&
                            bb.getLatSouth() <= mapTopLeft.getLatitude() && bb.getLatNorth() >= mapBottomRight.getLatitude()) {

                        if (polygonOverlay.getId().startsWith("CTR_") || polygonOverlay.getId().startsWith("TMZ_") ||
                                polygonOverlay.getId().startsWith("RMZ_") || polygonOverlay.getId().startsWith("RESTRICTED_") || polygonOverlay.getId().startsWith("NOTAMAREA_")) {
                            // Only vertices inside the visible map are kept, so containment is
                            // tested against the visible part of the polygon, not its full
                            // outline.
                            polyGeoPoints.clear();
                            for (int j = 0; j < polygonOverlay.getActualPoints().size(); j++) {
                                gp = polygonOverlay.getActualPoints().get(j);
                                if (gp.getLongitude() >= mapTopLeft.getLongitude() && gp.getLongitude() <= mapBottomRight.getLongitude() &&
                                        gp.getLatitude() <= mapTopLeft.getLatitude() && gp.getLatitude() >= mapBottomRight.getLatitude()) {
                                    polyGeoPoints.add(gp);
                                }
                            }

                            if (PolygonCheck.contains(polyGeoPoints, currentLocationGP)) {
                                if (!polyIdsInView.contains(polygonOverlay.getId())) {
                                    polyIdsInView.add(polygonOverlay.getId());
                                }
                            }
                            if (PolygonCheck.contains(polyGeoPoints, nextLocationLong)) {
                                if (!polyIdsInFlightDirection.contains(polygonOverlay.getId())) {
                                    polyIdsInFlightDirection.add(polygonOverlay.getId());
                                }
                            }
                        }
                    }
                    // FIRs skip the view test and use all their points. currentFISId only changes
                    // when the position lies inside a FIR, so it keeps its last value when inside
                    // none.
                    if (polygonOverlay.getId().startsWith("FIR_")) {

                        if (PolygonCheck.contains(polygonOverlay.getActualPoints(), currentLocationGP)) {
                            currentFISId = polygonOverlay.getId();
                        }

                        if (PolygonCheck.contains(polygonOverlay.getActualPoints(), currentLocationGP)) {
                            if (!polyIdsInView.contains(polygonOverlay.getId())) {
                                polyIdsInView.add(polygonOverlay.getId());
                            }
                        }

                        if (PolygonCheck.contains(polygonOverlay.getActualPoints(), nextLocationShort)) {
                            if (!polyIdsInFlightDirection.contains(polygonOverlay.getId())) {
                                polyIdsInFlightDirection.add(polygonOverlay.getId());
                            }
                        }
                    }
                } else if (mapOverlays.get(i) instanceof AirspacePolygon) {
                    polyGeoPoints.clear();
                    AirspacePolygon airspacePolygonOverlay = (AirspacePolygon) mapOverlays.get(i);

                    boolean inView = false;
                    for (int j = 0; j < airspacePolygonOverlay.getActualPoints().size(); j++) {
                        gp = airspacePolygonOverlay.getActualPoints().get(j);
                        if (gp.getLongitude() >= mapTopLeft.getLongitude() && gp.getLongitude() <= mapBottomRight.getLongitude() &&
                                gp.getLatitude() <= mapTopLeft.getLatitude() && gp.getLatitude() >= mapBottomRight.getLatitude()) {
                            polyGeoPoints.add(gp);
                            inView = true;
                        }
                    }

                    if (inView) {
                        if (PolygonCheck.contains(polyGeoPoints, currentLocationGP)) {
                            if (!polyIdsInView.contains(airspacePolygonOverlay.getId())) {
                                polyIdsInView.add(airspacePolygonOverlay.getId());
                            }
                        }

                        if (PolygonCheck.contains(polyGeoPoints, nextLocationLong)) {
                            if (!polyIdsInFlightDirection.contains(airspacePolygonOverlay.getId())) {
                                polyIdsInFlightDirection.add(airspacePolygonOverlay.getId());
                            }
                        }
                    }
                }
            }

            Logger.debug(String.format("%d airspaces in flight direction", polyIdsInFlightDirection.size()));

            // Airspaces to warn about are those the forecast point lies in but the current
            // position does not. Already being inside one gives no warning, and with speed 0 both
            // points coincide, so the list stays empty.
            for (int i = 0; i < polyIdsInFlightDirection.size(); i++) {
                if (!polyIdsInView.contains(polyIdsInFlightDirection.get(i))) {
                    if (!polyIdsToShow.contains(polyIdsInFlightDirection.get(i))) {
                        polyIdsToShow.add(polyIdsInFlightDirection.get(i));
                    }
                }
            }

            nearestAirfield = Airports.getNearestAirport(MainActivity.this, currentLocation, nearestAirfieldWhere);

            AirspaceData lastAirspaceData = Airspaces.getAirspaceInfo(this, sharedPreferences.getBoolean("settingsUnitsElevation", true), currentFISId);
            if (lastAirspaceData != null) {
                // Parenthesised parts are dropped from the callsign, and "MHZ" in the frequency is
                // shown as "MHz".
                currentFIS = String.format("%s (%s)", WordUtils.capitalize(lastAirspaceData.callsign.toLowerCase()).replaceAll("\\(.*\\)", ""), lastAirspaceData.frequency.replace("MHZ", "MHz"));
            } else {
                currentFIS = "";
            }
            currentFISElement.setText(currentFIS);


            // The direct-to buttons are only clickable while a nearest airfield is known.
            if (nearestAirfield != null) {
                nearestAirfieldElement.setText(nearestAirfield.data);
                directToNearest1.setClickable(true);
                directToNearest2.setClickable(true);
            } else {
                nearestAirfieldElement.setText("---");
                directToNearest1.setClickable(false);
                directToNearest2.setClickable(false);
            }

            ArrayList<AirspaceInfoList> airspaceInfoList = new ArrayList<AirspaceInfoList>();
            AirspaceData firData = null;
            show = false;
            // Walking the list backwards puts the popup entries in reverse discovery order. If
            // several FIRs qualify, the one found first wins, because it is assigned last.
            for (int i = polyIdsToShow.size() - 1; i >= 0; i--) {
                boolean relevant = true;

                AirspaceData as = Airspaces.getAirspaceInfo(this, sharedPreferences.getBoolean("settingsUnitsElevation", true), polyIdsToShow.get(i).toString());

                // without altitude every airspace is relevant, otherwise only those within 152 m of floor and ceiling
                if (currentLocation.hasAltitude() && (!(currentLocation.getAltitude() > as.floorMSL - 152) || !(currentLocation.getAltitude() < as.ceilingMSL + 152))) {
                    relevant = false;
                }

                // A FIR is kept for its own popup and never enters the list, but a relevant one
                // still sets show, so the airspace popup can appear with fewer rows than expected.
                if (as.category.equals("FIR")) {
                    // FIR
                    firData = as;
                } else {
                    if (relevant) {
                        airspaceInfoList.add(new AirspaceInfoList(as.category, as.name, as.ceilingStr, as.floorStr));
                    }
                }
                if (relevant) {
                    show = true;
                }
            }

            // With both warnings off, labels and nearest airfield are still updated, but no popup
            // is shown.
            if (!anyWarningEnabled)
                return;

            // A new FIR popup is only created when none exists; a visible one is dismissed before
            // its content is replaced.
            if (firData != null && sharedPreferences.getBoolean("settingsWarningNewFIR", true)) {
                View layout = inflater.inflate(R.layout.fir_info, null);
                if (firInfoPopup == null) {
                    firInfoPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    firInfoPopup.setWidth((statusBarRect.width() / 3) * 2);
                } else if (firInfoPopup != null && firInfoPopup.isShowing()) {
                    firInfoPopup.dismiss();
                    firInfoPopup.setContentView(layout);
                }

                TextView warning = layout.findViewById(R.id.warning);
                TextView authorityName = layout.findViewById(R.id.callsign);
                TextView frequency = layout.findViewById(R.id.frequency);
                RelativeLayout firInfoLayout = layout.findViewById(R.id.firInfoLayout);

                // The 2 equals the minutes of the short forecast used to detect FIR entry; keep
                // the two in step.
                warning.setText(String.format(getString(R.string.warningNewFIS), 2));
                authorityName.setText(WordUtils.capitalize(firData.callsign.toLowerCase().replaceAll("\\(.*\\)", "")));
                frequency.setText(firData.frequency.replace("MHZ", "MHz"));

                firInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (firInfoPopup != null && firInfoPopup.isShowing())
                            firInfoPopup.dismiss();
                        firInfoPopup = null;
                    }
                });
                firInfoPopup.setHeight((int) (53 * dpiMultiplier));
                firInfoPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (84 * dpiMultiplier));
            } else {
                if (firInfoPopup != null) {
                    if (firInfoPopup.isShowing())
                        firInfoPopup.dismiss();
                    firInfoPopup = null;
                }
            }

            if (show && sharedPreferences.getBoolean("settingsAirspacesWarning", true)) {
                View layout = inflater.inflate(R.layout.airspace_info, null);
                if (airspaceInfoPopup != null && airspaceInfoPopup.isShowing()) {
                    airspaceInfoPopup.dismiss();
                    airspaceInfoPopup.setContentView(layout);
                } else {
                    airspaceInfoPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    airspaceInfoPopup.setWidth((statusBarRect.width() / 3) * 2);
                }

                final ListView lv = layout.findViewById(R.id.airspaceInfo);
                final AirspaceInfoListAdapter aila = new AirspaceInfoListAdapter(MainActivity.this, airspaceInfoList);
                lv.setAdapter(aila);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (airspaceInfoPopup != null && airspaceInfoPopup.isShowing())
                            airspaceInfoPopup.dismiss();
                        airspaceInfoPopup = null;
                    }
                });
                ViewGroup.LayoutParams params = lv.getLayoutParams();
                // Height is 50 dp per row plus one divider between rows. With 3 rows, dpiMultiplier 2.0
                // and divider 2 px: 300 + 4 = 304 px.
                params.height = (int) (50 * airspaceInfoList.size() * dpiMultiplier) + (lv.getDividerHeight() * (lv.getCount() - 1));
                lv.setLayoutParams(params);

                // The popup is 6 dp taller than the list.
                airspaceInfoPopup.setHeight((int) (params.height + 6 * dpiMultiplier));
                // With the vertical profile visible, the popup is centred just above the profile,
                // or above the route info block once the route has two or more points. Otherwise
                // it sits at the bottom, raised 110 dp when a route exists.
                if (verticalProfile.getVisibility() == View.VISIBLE) {
                    if (currentRoute.size() < 2) {
                        airspaceInfoPopup.showAsDropDown(verticalProfile, (verticalProfile.getWidth() - airspaceInfoPopup.getWidth()) / 2, -verticalProfile.getHeight() - airspaceInfoPopup.getHeight());
                    } else {
                        airspaceInfoPopup.showAsDropDown(routeInfoBlock, (routeInfoBlock.getWidth() - airspaceInfoPopup.getWidth()) / 2, -routeInfoBlock.getHeight() - airspaceInfoPopup.getHeight());
                    }
                } else {
                    if (currentRoute.size() < 2) {
                        airspaceInfoPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    } else {
                        airspaceInfoPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (110 * dpiMultiplier));
                    }
                }
            } else {
                if (airspaceInfoPopup != null && airspaceInfoPopup.isShowing())
                    airspaceInfoPopup.dismiss();
                airspaceInfoPopup = null;
            }
        }
    }

    /**
     * Collects the airspaces that the projected path of the next 15 minutes crosses, with the
     * metres where each one begins and ends.
     */
    private void checkAirspacesVertical() {
        // A width of 0 means the map has not been laid out yet, so there is nothing to project
        // onto.
        if (offlineMapView.getMapUtils().getMap().getWidth() == 0) {
            return;
        }

        boolean hasFix = false;

        // Stratux counts as the fix source only while its last message is under 2000 ms old.
        // Otherwise the internal GPS fix decides.
        if (sharedPreferences.getBoolean("stratuxAsGPSSource", true) && stratuxHasGPSFix &&
                System.currentTimeMillis() - lastStratuxGPSMessage < 2000) {
            hasFix = true;
        } else {
            if (this.hasGPSFix) {
                hasFix = true;
            }
        }


        if (sharedPreferences.getBoolean("settingsVerticalProfile", true) && hasElevationData && hasFix) {
            if (currentLocation.hasBearing() && currentLocation.hasAltitude()) {
                Logger.debug("checkAirspacesVertical");
                // Pixels per dp. At 480 dpi this is 3.0.
                dp = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
                final float segmentSize = AIRSPACEVERTICALRES;    // in meter


                // distance covered in the next 15 minutes at the current speed
                float distance = currentLocation.getSpeed() * 60 * 15;

                MapView map = offlineMapView.getMapUtils().getMap();
                map.getProjection();
                GeoPoint endPoint = new GeoPoint(LocationForecast.toDestination(currentLocation, (int) distance, currentLocation.getBearing()));
                BoundingBox bb = new BoundingBox();

                // South and north, and west and east, are taken as the smaller and larger value,
                // whichever way the path points.
                if (endPoint.getLatitude() < currentLocation.getLatitude()) {
                    bb.setLatSouth(endPoint.getLatitude());
                    bb.setLatNorth(currentLocation.getLatitude());
                } else {
                    bb.setLatNorth(endPoint.getLatitude());
                    bb.setLatSouth(currentLocation.getLatitude());
                }

                if (endPoint.getLongitude() < currentLocation.getLongitude()) {
                    bb.setLonWest(endPoint.getLongitude());
                    bb.setLonEast(currentLocation.getLongitude());
                } else {
                    bb.setLonEast(endPoint.getLongitude());
                    bb.setLonWest(currentLocation.getLongitude());
                }

                Logger.debug(String.format("Check vertical between %f, %f and %f, %f", bb.getLatSouth(), bb.getLonWest(), bb.getLatNorth(), bb.getLonEast()));

                List<Overlay> overlayList = map.getOverlays();
                ArrayList<GeoPoint> checkPoints = new ArrayList<GeoPoint>();

                // Check points lie every 500 m along the bearing, from 500 m up to the full
                // distance. At 50 m/s the distance is 45000 m, giving 90 points. Below 500 m (e.g.
                // when stationary) there are none, and the list stays empty.
                for (float fDistance = segmentSize; fDistance <= distance; fDistance += segmentSize) {
                    Location point = LocationForecast.toDestination(currentLocation, (int) fDistance, currentLocation.getBearing());
                    checkPoints.add(new GeoPoint(point));
                }

                // The result is rebuilt from scratch on every run, so airspaces no longer on the
                // path disappear.
                nextAirspaces = new ArrayList<NextAirspace>();

                for (int overlayIdx = 0; overlayIdx < overlayList.size(); overlayIdx++) {
                    if (overlayList.get(overlayIdx) instanceof Polygon) {
                        Polygon poly = (Polygon) overlayList.get(overlayIdx);

                        boolean isOK = false;

                        BoundingBox pBB = poly.getBounds();

                        // the flight path box and the polygon bounds overlap if both their latitude spans and their longitude spans overlap
                        if (pBB.getLatSouth() <= bb.getLatNorth() && pBB.getLatNorth() >= bb.getLatSouth()
                                && pBB.getLonWest() <= bb.getLonEast() && pBB.getLonEast() >= bb.getLonWest()) {
                            isOK = true;
                        }

                        if (!isOK) {
                            continue;
                        }

                        if (poly.getId().startsWith("CTR_")
                                || poly.getId().startsWith("TMZ_")
                                || poly.getId().startsWith("RMZ_")
                                || poly.getId().startsWith("RESTRICTED_")
                                || poly.getId().startsWith("NRA_")
                                || poly.getId().startsWith("NOTAMAREA_")
                                || poly.getId().startsWith("AIRSPACE_")
                        ) {
                            AirspaceData airspaceData = Airspaces.getAirspaceInfo(this, false, poly.getId());
                            // Among AIRSPACE_ polygons only category E is kept. The other listed
                            // prefixes pass whatever their category.
                            if (poly.getId().startsWith("AIRSPACE_") && !(poly.getId().startsWith("AIRSPACE_") && airspaceData.category.equals("E"))) {
                                continue;
                            }


                            // Airspaces whose floor is 700 m or more above the current altitude
                            // are ignored. At 1000 m, a floor of 1700 m or higher is skipped.
                            if (airspaceData.floorMSL >= (currentLocation.getAltitude() + 700)) {
                                continue;
                            }

                            for (int i = 0; i < checkPoints.size(); i++) {
                                if (PolygonCheck.contains(poly.getActualPoints(), checkPoints.get(i))) {
                                    int newAirspace = -1;
                                    for (int j = 0; j < nextAirspaces.size(); j++) {
                                        if (nextAirspaces.get(j).airspaceId.equals(poly.getId())) {
                                            newAirspace = j;
                                        }
                                    }

                                    // The first hit sets start and end. Later hits only move the
                                    // end, so leaving an airspace and entering it again still
                                    // gives one span.
                                    if (newAirspace == -1) {
                                        NextAirspace nextAirspace = new NextAirspace();
                                        nextAirspace.airspaceId = poly.getId();
                                        // Start and end are the check point index times 500, so
                                        // the third point (i = 2) is stored as 1000 m.
                                        nextAirspace.startMeter = i * (int) segmentSize;
                                        nextAirspace.endMeter = i * (int) segmentSize;
                                        nextAirspace.minAltitudeMeter = airspaceData.floorMSL;
                                        nextAirspace.maxAltitudeMeter = airspaceData.ceilingMSL;
                                        nextAirspace.minAltitudeFromAGL = airspaceData.floorFromAGL;
                                        nextAirspace.maxAltitudeFromAGL = airspaceData.ceilingFromAGL;
                                        nextAirspace.category = airspaceData.category;
                                        nextAirspaces.add(nextAirspace);
                                    } else {
                                        NextAirspace nextAirspace = nextAirspaces.get(newAirspace);
                                        nextAirspace.endMeter = i * (int) segmentSize;

                                        nextAirspaces.set(newAirspace, nextAirspace);
                                    }
                                }
                            }
                        }
                    } else if (overlayList.get(overlayIdx) instanceof AirspacePolygon) {
                        AirspacePolygon poly = (AirspacePolygon) overlayList.get(overlayIdx);

                        boolean isOK = false;

                        BoundingBox pBB = poly.getBounds();

                        // the flight path box and the polygon bounds overlap if both their latitude spans and their longitude spans overlap
                        if (pBB.getLatSouth() <= bb.getLatNorth() && pBB.getLatNorth() >= bb.getLatSouth()
                                && pBB.getLonWest() <= bb.getLonEast() && pBB.getLonEast() >= bb.getLonWest()) {
                            isOK = true;
                        }

                        if (!isOK) {
                            continue;
                        }

                        // Unlike plain Polygons, AirspacePolygons have no prefix or category
                        // filter, and their AGL flags are not copied.
                        AirspaceData airspaceData = Airspaces.getAirspaceInfo(this, false, poly.getId());
                        Logger.debug(airspaceData.toString());

                        if (airspaceData.floorMSL >= (currentLocation.getAltitude() + 700)) {
                            continue;
                        }

                        for (int i = 0; i < checkPoints.size(); i++) {
                            if (PolygonCheck.contains(poly.getActualPoints(), checkPoints.get(i))) {
                                int newAirspace = -1;
                                for (int j = 0; j < nextAirspaces.size(); j++) {
                                    if (nextAirspaces.get(j).airspaceId.equals(poly.getId())) {
                                        newAirspace = j;
                                    }
                                }

                                if (newAirspace == -1) {
                                    NextAirspace nextAirspace = new NextAirspace();
                                    nextAirspace.airspaceId = poly.getId();

                                    nextAirspace.startMeter = i * (int) segmentSize;
                                    nextAirspace.endMeter = i * (int) segmentSize;

                                    nextAirspace.minAltitudeMeter = airspaceData.floorMSL;
                                    nextAirspace.maxAltitudeMeter = airspaceData.ceilingMSL;
                                    nextAirspace.category = airspaceData.category;
                                    nextAirspaces.add(nextAirspace);
                                } else {
                                    NextAirspace nextAirspace = nextAirspaces.get(newAirspace);
                                    nextAirspace.endMeter = i * (int) segmentSize;

                                    nextAirspaces.set(newAirspace, nextAirspace);

                                }
                            }
                        }

                    }
                }

                Logger.debug(String.format("Next vertical airspaces: %d", nextAirspaces.size()));
                for (int i = 0; i < nextAirspaces.size(); i++) {
                    Logger.debug(String.format("Next Airspace ID '%s' - Cat: '%s' - Alt: %d - %d", nextAirspaces.get(i).airspaceId, nextAirspaces.get(i).category, nextAirspaces.get(i).minAltitudeMeter, nextAirspaces.get(i).maxAltitudeMeter));
                }
            }
        }
    }

    @Override
    public void mapLoadSuccess(final MapView mapView, final MapUtils mapUtil) {
        Logger.debug("Display maps");
        // Until a fix arrives, currentLocation is 0,0.
        mapView.getController().setCenter(new GeoPoint(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()));

        mapView.setMaxZoomLevel(MAX_ZOOM);
        mapView.setMinZoomLevel(MIN_ZOOM);
        // The start zoom of 9 lies within the 7 to 16 limits. setInitialZoom may change it
        // afterwards.
        mapView.getController().setZoom(START_ZOOM);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        setInitialZoom(mapView);
        displayScale();
        Airspaces.drawVisibleAirspaces(this, offlineMapView.getMapUtils().getMap());
        Airspaces.updateNOTAMAreas(this, offlineMapView.getMapUtils().getMap());
        // Records when the NOTAM areas were last drawn.
        lastUpdateNOTAMAreas = System.currentTimeMillis();
        RotationGestureDetect myRotationGestureOverlay = new RotationGestureDetect(this, mapView);
        myRotationGestureOverlay.setEnabled(true);
        mapView.setMultiTouchControls(true);
        // The rotation overlay is added after the airspaces are drawn, so it sits above them in
        // the overlay list.
        mapView.getOverlays().add(myRotationGestureOverlay);
        mapView.invalidate();
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                // When the screen is locked, every touch is consumed so the map cannot move.
                if (screenLocked) {
                    return true;
                } else {
                    // A drag that moved the center shows the center button and forces a redraw of
                    // the elements.
                    if (m.getAction() == MotionEvent.ACTION_MOVE && !mapView.getMapCenter().equals(lastMapCenter)) {
                        centerButton.setVisibility(View.VISIBLE);
                        forceDisplayElements = true;
                        displayElements();
                    } else if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        // remember the center
                        lastMapCenter = mapView.getMapCenter();
                    } else if (m.getAction() == MotionEvent.ACTION_UP && mapView.getMapCenter().equals(lastMapCenter)) {
                        // if this has been no dragging, this might be a simple touch
                        displayPointInfo(m);
                        // A tap that did not move the map is consumed here. Returning false
                        // elsewhere lets the map pan and zoom.
                        return true;
                    }

                    return false;
                }
            }
        });

        mapView.addMapListener(new org.osmdroid.events.MapListener() {

            @Override
            public boolean onScroll(ScrollEvent arg0) {
                // Returning false leaves the event to other map listeners.
                displayElements();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent arg0) {
                displayElements();
                return false;
            }
        });

        updateScreenSubsystem();
        scheduleCheckAirspacesVertical();
    }

    @Override
    public void mapLoadFailed(String errorMsg) {
        Logger.debug("Unable to display maps: " + errorMsg);
    }

    @Override
    public void onGeoPointReceived(GeoPoint p) {
        Toast.makeText(this, p.toDoubleString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAccept() {
        if (PermissionUtils.hasPermissions(this)) {
            Logger.notice("All permission were granted. Starting app");
            init(true);
        } else {
            Logger.notice("No permission given");
            androidx.appcompat.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setTitle(getString(R.string.permissionNeededTitle));
            // The text holds a literal backslash-n, which is turned into real line breaks.
            alertDialog.setMessage(getString(R.string.permissionNeededText).replace("\\n", System.getProperty("line.separator")));
            alertDialog.setPositiveButton(getString(R.string.openAndroidSettings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            });
            // Not cancelable, so the only way on is the settings button.
            alertDialog.setCancelable(false);
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

    @Override
    public void onReject() {
        Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGpsStatusChanged(int i) {
        switch (i) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                hasGPSFix = true;
                Logger.debug("Fist GPS Fix");
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                break;

            case GpsStatus.GPS_EVENT_STARTED:
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (currentLocation != null) {
                    // The fix is held only while the last location is less than 3 s old.
                    hasGPSFix = (System.currentTimeMillis() - lastLocationTimestamp < 3000);
                }

                countGPSSatellites();

                if (!hasGPSFix) {
                    Logger.debug("Fix lost!");
                    countGPSSatellites();
                }
                break;
        }

    }

    /**
     * Counts the satellites used in the fix and refreshes the position display.
     */
    private void countGPSSatellites() {
        // During test track playback, 10 satellites and a fix are reported, so the display behaves
        // as if there were a real fix.
        if (testTrackReader != null) {
            nSatellites = 10;
            hasGPSFix = true;
        } else {
            @SuppressLint("MissingPermission") GpsStatus status = locationManager.getGpsStatus(null);
            nSatellites = 0;

            for (GpsSatellite sat : status.getSatellites()) {
                if (sat.usedInFix()) {
                    ++nSatellites;
                    // Any satellite used in a fix sets hasGPSFix again, even after the 3 s age
                    // check cleared it.
                    hasGPSFix = true;
                }
            }
        }

        displayPositionInfo();
    }

    /**
     * Nulling the stream lets onLocationChanged accept real GPS again. If a close throws, the
     * timer keeps running and debugActive stays true.
     */
    private void stopTestTrack() {

        Logger.notice("Stop sending test Track");
        try {
            testTrackReader.close();
            testTrackIS.close();
            testTrackReader = null;
            testTrackIS = null;
            testTrackTimer.cancel();
            debugActive = false;
        } catch (Exception e) {
            Logger.crit(e);
        }
    }

    /**
     * Replays testTrack.csv as fake locations, one line per second.
     */
    private void sendTestTrack() {
        Logger.notice("Start sending test Track");
        debugActive = true;
        testTrackTimer = new Timer();
        // The task runs every 1000 ms, starting immediately, on the timer thread. Locations are
        // therefore passed to the UI thread.
        testTrackTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                final Location loc = new Location("");

                try {
                    // The file is opened lazily on the first tick, and its header line is skipped.
                    if (testTrackIS == null) {
                        testTrackIS = new InputStreamReader(getAssets().open("testTrack.csv"));
                        testTrackReader = new BufferedReader(testTrackIS);

                        // skip the header line
                        testTrackReader.readLine();
                    }

                    String line = testTrackReader.readLine();

                    if (line != null) {
                        // The columns are latitude, longitude, altitude, speed and bearing. A
                        // malformed line throws, is logged, and the next line is tried a second
                        // later.
                        String parts[] = line.split(",");
                        Logger.debug("CSV: " + line);
                        loc.setLatitude(Double.valueOf(parts[0]));
                        loc.setLongitude(Double.valueOf(parts[1]));
                        loc.setAltitude(Double.valueOf(parts[2]));
                        loc.setSpeed(Float.valueOf(parts[3]));
                        loc.setBearing(Float.valueOf(parts[4]));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onNewLocation(loc);
                            }
                        });
                    } else {
                        // End of file stops playback from within the timer task itself.
                        stopTestTrack();
                    }
                } catch (Exception e) {
                    Logger.crit(e);
                }
            }
        }, 0, 1000);
    }

    /**
     * Accepts internal GPS locations only when Stratux is not the active source and the position
     * has moved far enough.
     */
    @Override
    public void onLocationChanged(Location location) {

        // While a test track stream is open, real GPS fixes are dropped.
        if (testTrackIS != null) {
            Logger.debug("Test track will be sent. Ignoring real GPS data");
        } else {

            if (location != null) {
                // The internal GPS is used unless Stratux is enabled (default true), has a fix,
                // and reported within the last 2000 ms.
                if (!(sharedPreferences.getBoolean("stratuxAsGPSSource", true) &&
                        stratuxHasGPSFix &&
                        System.currentTimeMillis() - lastStratuxGPSMessage <= 2000
                )) {
                    gpsSource = GPS_SOURCE_INTERNAL;
                    Logger.debug("Using internal GPS. Checking data");


                    // currentLocation starts at 0,0, so the first real fix is normally far enough
                    // away to be accepted.
                    long distance = (long) currentLocation.distanceTo(location);

                    // A location is only taken once it is at least gpsUpdateInterval metres from
                    // the last accepted one (default 200). The preference is stored as a string,
                    // and a non-numeric value throws NumberFormatException.
                    if (distance >= Long.parseLong(sharedPreferences.getString("gpsUpdateInterval", "200"))) {

                        onNewLocation(location);
                    }
                } else {
                    Logger.debug("Using Stratux as GPS source. Ignoring other data");
                }
            }
        }
    }

    private void onNewLocation(Location location) {
        // Below API 24 the satellite count is refreshed with each location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            countGPSSatellites();
        }

        // Stratux wins only while its use is enabled, it reports a fix and its last GPS message is
        // under 2 s old. Otherwise the internal GPS is used, so a silent Stratux falls back on its
        // own.
        boolean priorityStratux = sharedPreferences.getBoolean("stratuxAsGPSSource", true) && this.stratuxHasGPSFix && (System.currentTimeMillis() - this.lastStratuxGPSMessage < 2000);
        boolean priorityInternal = !priorityStratux;

        // Using Emulator. Speed, Altitude and FIX are faked
        if (Storage.isEmulator() && priorityInternal) {
            if (this.testTrackIS == null) {
                Logger.debug("Using Emulator. Speed, Altitude and FIX are faked");
                // An identical position is ignored completely, so nothing is updated or saved.
                if (location.getLatitude() == this.currentLocation.getLatitude() && location.getLongitude() == this.currentLocation.getLongitude()) {
                    return;
                }

                // The bearing comes from the previous fix, which is still in currentLocation here.
                location.setBearing(this.currentLocation.bearingTo(location));

                if (this.lastLocationChangeEmulator == 0) {
                    location.setSpeed(5);
                } else {
                    // timePassed is in ms and the speed is in m/s. For example, 100 m after 2000
                    // ms gives 50 m/s. A zero interval gives infinity, which the cap clips to 80.
                    float timePassed = (System.currentTimeMillis() - this.lastLocationChangeEmulator);
                    float emuSpeed = location.distanceTo(this.currentLocation) / (timePassed / 1000);
                    // max speed is 80
                    if (emuSpeed > 80) {
                        emuSpeed = 80;
                    }
                    location.setSpeed(emuSpeed);
                }
                this.lastLocationChangeEmulator = System.currentTimeMillis();
                location.setAltitude(420);
            }

            // In the emulator a fix with 7 satellites is always reported, even when a test track
            // is used.
            this.nSatellites = 7;
            this.hasGPSFix = true;
        }

        Logger.debug("onLocationChanged: " + location);

        if (location.hasSpeed()) {
            this.groundSpeed = location.getSpeed();
        } else {
            // Without a reported speed, speed is distance over the time since the last such
            // fallback. For example, 50 m in 2.5 s gives 20 m/s. The timestamp moves only in this
            // branch, so the first fallback measures from 0 and gives a speed near zero.
            this.groundSpeed = this.currentLocation.distanceTo(location) / ((System.currentTimeMillis() - this.lastLocationTimestamp) / 1000.0F);
            this.lastLocationTimestamp = System.currentTimeMillis();
        }

        if (this.gpsSource == GPS_SOURCE_INTERNAL) {
            // correct altitude
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                try {
                    double offset = this.earthGravitationalModel.heightOffset(location.getLongitude(), location.getLatitude(), location.getAltitude());
                    Logger.debug("Altitude offset: " + offset);
                    // The altitudeCorrection preference is in feet and must parse as a double. For
                    // example, 100 ft adds 30.48 m. Below API 24 the geoid offset is added too,
                    // and any failure leaves the altitude uncorrected.
                    location.setAltitude(location.getAltitude() + offset + (Double.parseDouble(this.sharedPreferences.getString("altitudeCorrection", "0")) * 0.3048));
                } catch (Exception ex) {
                    Logger.notice("Unable to calculate altitude correction");
                    Logger.notice(ex);
                }
            } else {
                location.setAltitude(location.getAltitude() + (Double.parseDouble(this.sharedPreferences.getString("altitudeCorrection", "0")) * 0.3048));
            }
        }

        float lastBearing = this.currentLocation.getBearing();
        double lastAltitude = this.currentLocation.getAltitude();
        float lastSpeed = this.currentLocation.getSpeed();

        // The order matters: the previous fix is copied into lastLocation before currentLocation
        // is overwritten, and bearing, altitude and speed were saved just above for the same
        // reason.
        this.lastLocation.set(this.currentLocation);
        this.currentLocation.set(location);

        Logger.debug("Has bearing: " + (this.currentLocation.hasBearing() ? "T" : "F"));
        Logger.debug("Bearing: " + this.currentLocation.getBearing());

        // With a fix from at least 3 satellites, a missing bearing, altitude or speed is carried
        // over from the previous fix rather than dropping to zero.
        if (this.nSatellites >= 3 && this.hasGPSFix && !this.currentLocation.hasBearing()) {
            this.currentLocation.setBearing(lastBearing);
        }

        if (this.nSatellites >= 3 && this.hasGPSFix && !this.currentLocation.hasAltitude()) {
            this.currentLocation.setAltitude(lastAltitude);
        }

        if (this.nSatellites >= 3 && this.hasGPSFix && !this.currentLocation.hasSpeed()) {
            this.currentLocation.setSpeed(lastSpeed);
        }

        // The pressure sensor altitude replaces the corrected GPS altitude before it is saved.
        if (this.usePressureSensor) {
            this.setAltitudeQNH();
        }

        this.saveLastKnownLocation(this.currentLocation);

        if (this.sharedPreferences.getString("collisionWarning", "NONE").equals("OGN")) {
            this.ognManager.setCurrentPosition(this.currentLocation);
        }
    }


    private void periodicalScreenUpdate() {
        // manages Stratux connection
        if (MainActivity.networkAvailable && this.sharedPreferences.getString("collisionWarning", "NONE").equals("STRATUX") && (System.currentTimeMillis() - this.lastPeriodicalCheckOfStratux) > 2000) {
            this.periodicalCheckOfStratux();
        }

        // update screen only if something changed
        if (this.currentLocation.getLatitude() == this.lastScreenUpdateLocation.getLatitude() &&
                this.currentLocation.getLongitude() == this.lastScreenUpdateLocation.getLongitude() &&
                this.currentLocation.getBearing() == this.lastScreenUpdateLocation.getBearing() &&
                this.currentLocation.getSpeed() == this.lastScreenUpdateLocation.getSpeed() &&
                this.currentLocation.getAltitude() == this.lastScreenUpdateLocation.getAltitude()) {
            return;
        }

        this.lastScreenUpdateLocation.setLatitude(this.currentLocation.getLatitude());
        this.lastScreenUpdateLocation.setLongitude(this.currentLocation.getLongitude());
        this.lastScreenUpdateLocation.setBearing(this.currentLocation.getBearing());
        this.lastScreenUpdateLocation.setSpeed(this.currentLocation.getSpeed());
        this.lastScreenUpdateLocation.setAltitude(this.currentLocation.getAltitude());

        // automatic start/stop of flight recording
        boolean priorityStratux = sharedPreferences.getBoolean("stratuxAsGPSSource", true) && this.stratuxHasGPSFix && (System.currentTimeMillis() - this.lastStratuxGPSMessage < 2000);

        boolean hasFix = priorityStratux || this.hasGPSFix;

        if (hasFix && this.sharedPreferences.getBoolean("automaticRecordFlight", false)) {
            // The preference is in km/h and 0.28 is about 1/3.6, giving m/s. The default of 50
            // km/h gives 14 m/s, compared with the speed from the location.
            double gsThreshold = Double.valueOf(this.sharedPreferences.getString("automaticRecordFlightGS", "50")) * 0.28;
            // start flight
            if (this.savedFlightName == 0 && this.currentLocation.getSpeed() >= gsThreshold) {
                startFlightRecording();
            }
            // end flight
            if (this.savedFlightName != 0 && this.currentLocation.getSpeed() < gsThreshold) {
                stopFlightRecording();
            }
        }

        // airborne
        if (this.groundSpeed > this.airborneSpeed * 0.28) {
            // This is cleared on every airborne update, so only a route created while on the
            // ground resets the times.
            newRouteCreated = false;

            Logger.debug(String.format("GS > %.2f km/h", this.airborneSpeed));
            // The takeoff time and airfield are taken only once, on the first crossing. They are
            // cleared only by resetAirborneLandingTimes.
            if (this.airborneTime == 0) {
                this.airborneTime = System.currentTimeMillis();
                // -1 means no airfield was found; the landing info then shows it as unknown.
                this.airborneAirfield = Airports.getAirportNearCoordinates(this, this.currentLocation, 2000);
                Logger.notice(String.format("Airborne from airfield %d", this.airborneAirfield));

                hideAirborneLandingInfo();
            }
            // landed
        } else {
            Logger.debug(String.format("GS < %.2f km/h", this.airborneSpeed));
            // If a new route was created before touch-down, the times are reset
            if (newRouteCreated) {
                newRouteCreated = false;
                Logger.notice("Starting new route. Resetting times");

                resetAirborneLandingTimes(null);
            }

            // Landing is recorded once per takeoff. A later takeoff does not overwrite either time
            // until a reset.
            if (this.airborneTime != 0 && landingTime == 0) {
                this.landingTime = System.currentTimeMillis();
                this.landingAirfield = Airports.getAirportNearCoordinates(this, this.currentLocation, 2000);
                Logger.notice(String.format("Landed on airfield %d", this.landingAirfield));

                displayAirborneLandingInfo();
            }
        }

        // The flightRecordResolution preference is in seconds. The default of 30 writes at most
        // one row every 30 s, and only when the position changed.
        if (this.savedFlightName != 0 && (System.currentTimeMillis() - this.lastSavedFlightRecord) >= (Long.valueOf(this.sharedPreferences.getString("flightRecordResolution", "30")) * 1000)) {
            Logger.debug("Saving flight record data");
            ContentValues values = new ContentValues();
            values.put("flight", this.savedFlightName);
            values.put("timestamp", System.currentTimeMillis());
            values.put("latitude", this.currentLocation.getLatitude());
            values.put("longitude", this.currentLocation.getLongitude());
            // Altitude, speed and bearing are truncated to whole numbers.
            values.put("altitude", (int) this.currentLocation.getAltitude());
            values.put("groundspeed", (int) this.currentLocation.getSpeed());
            values.put("bearing", (int) this.currentLocation.getBearing());

            this.flightRecordDB.insert("flightdata", "id", values);
            this.lastSavedFlightRecord = System.currentTimeMillis();
        }

        if (!this.hasRotated) {
            // north up or track up

            if (this.sharedPreferences.getBoolean("settingsOrientation", true)) {
                this.offlineMapView.getMapUtils().getMap().setMapOrientation(0);

                // and rotate button accordingly
                northUpButton.animate().rotation(0);
            } else {
                // Track-up turns the map against the bearing. For example, a bearing of 90 gives
                // an orientation of 270.
                this.offlineMapView.getMapUtils().getMap().setMapOrientation(360 - this.currentLocation.getBearing());

                // and rotate button accordingly
                northUpButton.animate().rotation(360 - this.currentLocation.getBearing());
            }
        }

        if (this.currentPositionMarker != null) {
            this.updateCurrentPositionMarker();
        } else {
            this.displayCurrentPositionMarker();
        }


        // Position info is redrawn at most once per intervalUpdatePositionInfo.
        if (System.currentTimeMillis() - lastUpdatePositionInfo > this.intervalUpdatePositionInfo) {
            this.lastUpdatePositionInfo = System.currentTimeMillis();
            this.displayPositionInfo();
        }

        this.displayVerticalProfile();

        // Auto display airspaces over FL100
        if (!this.sharedPreferences.getBoolean("settingsAirspacesOverFL100", false) &&
                this.sharedPreferences.getBoolean("settingsAirspacesOverFL100AutoDisplay", false)) {
            // The preference is in feet and dividing by 3.28 gives metres. Display turns on at or
            // above the altitude and off only 500 ft below it. For example, 8000 ft turns on at
            // about 2439 m and off at about 2287 m. The state is kept in between so it does not
            // flicker.
            double transitionAltitude = Double.parseDouble(this.sharedPreferences.getString("settingsAirspacesOverFL100AutoDisplayAltitude", "8000"));

            if (this.currentLocation.getAltitude() >= (transitionAltitude / 3.28)) {
                // Turn on
                if (!this.currentlyDisplayingAirspacesOverFL100) {
                    Logger.warn("Current altitude higher than transition altitude. Displaying airspaces over FL100");
                    this.currentlyDisplayingAirspacesOverFL100 = true;
                    // Redraw
                    Airspaces.drawVisibleAirspaces(this, offlineMapView.getMapUtils().getMap());
                    Airspaces.updateNOTAMAreas(this, offlineMapView.getMapUtils().getMap());

                    this.lastUpdateNOTAMAreas = System.currentTimeMillis();
                }
            } else if (this.currentLocation.getAltitude() <= ((transitionAltitude - 500.00) / 3.28)) {
                // Turn off
                if (this.currentlyDisplayingAirspacesOverFL100) {
                    Logger.warn("Current altitude lower than transition altitude. Hiding airspaces over FL100");
                    this.currentlyDisplayingAirspacesOverFL100 = false;
                    // Redraw
                    Airspaces.drawVisibleAirspaces(this, offlineMapView.getMapUtils().getMap());
                    Airspaces.updateNOTAMAreas(this, offlineMapView.getMapUtils().getMap());

                    this.lastUpdateNOTAMAreas = System.currentTimeMillis();
                }
            }
        }

        // Auto Center
        if (this.centerButton.getVisibility() == View.INVISIBLE && (System.currentTimeMillis() - this.lastCenterTimestamp) > this.intervalCenterTimestamp) {
            this.centerMap(null);
            this.lastCenterTimestamp = System.currentTimeMillis();
        }
    }


    /**
     * The View parameter allows use as a click handler; internal calls pass null.
     */
    public void resetAirborneLandingTimes(View view) {
        this.landingAirfield = -1;
        this.airborneAirfield = -1;
        this.landingTime = 0;
        this.airborneTime = 0;

        this.hideAirborneLandingInfo();
    }


    private void hideAirborneLandingInfo() {
        LinearLayout airborneLandingInfo = findViewById(R.id.airborneLandingInfo);
        airborneLandingInfo.setVisibility(View.GONE);
    }


    private void displayAirborneLandingInfo() {
        SimpleDateFormat timeFormatter = new SimpleDateFormat(this.getString(R.string.timeFormatSeconds));
        // Use UTC (zulu time) if selected
        if (sharedPreferences.getBoolean("settingsTime", true)) {
            timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        LinearLayout airborneLandingInfo = findViewById(R.id.airborneLandingInfo);
        RelativeLayout mapContainer = findViewById(R.id.mapContainer);
        TextView airborneInfoView = findViewById(R.id.airborneInfo);
        TextView landingInfoView = findViewById(R.id.landingInfo);
        TextView flightDurationView = findViewById(R.id.flightDurationInfo);

        airborneLandingInfo.setVisibility(View.VISIBLE);
        mapContainer.bringChildToFront(airborneLandingInfo);

        String airborneAirfield;
        String airborneAirfieldICAO = "";
        String landingAirfield;
        String landingAirfieldICAO = "";
        if (this.airborneAirfield != -1) {
            SQLiteDatabase airspacesDatabase = DatabasePool.getInstance().getDbAirspaces(appContext);
            Cursor cursor = airspacesDatabase.rawQuery("SELECT ICAO, name FROM airports WHERE id = ?", new String[]{String.valueOf(this.airborneAirfield)});
            cursor.moveToFirst();

            airborneAirfieldICAO = cursor.getString(0);
            airborneAirfield = cursor.getString(1);

            cursor.close();
        } else {
            airborneAirfield = this.getString(R.string.unknown);
        }
        if (this.landingAirfield != -1) {
            SQLiteDatabase airspacesDatabase = DatabasePool.getInstance().getDbAirspaces(appContext);
            Cursor cursor = airspacesDatabase.rawQuery("SELECT ICAO, name FROM airports WHERE id = ?", new String[]{String.valueOf(this.landingAirfield)});
            cursor.moveToFirst();

            landingAirfieldICAO = cursor.getString(0);
            landingAirfield = cursor.getString(1);

            cursor.close();
        } else {
            landingAirfield = this.getString(R.string.unknown);
        }

        // Cut-off airfield name
        if (airborneAirfield.length() > 15) {
            airborneAirfield = airborneAirfield.substring(0, 15) + "...";
        }
        if (landingAirfield.length() > 15) {
            landingAirfield = landingAirfield.substring(0, 15) + "...";
        }

        // A null or empty ICAO code selects the format without it.
        if (airborneAirfieldICAO == null || airborneAirfieldICAO.length() == 0) {
            airborneInfoView.setText(String.format(this.getString(R.string.airborneInfoNoICAO), airborneAirfield, timeFormatter.format(this.airborneTime)));
        } else {
            airborneInfoView.setText(String.format(this.getString(R.string.airborneInfoICAO), airborneAirfieldICAO, airborneAirfield, timeFormatter.format(this.airborneTime)));
        }

        if (landingAirfieldICAO == null || landingAirfieldICAO.length() == 0) {
            landingInfoView.setText(String.format(this.getString(R.string.landingInfoNoICAO), landingAirfield, timeFormatter.format(this.landingTime)));
        } else {
            landingInfoView.setText(String.format(this.getString(R.string.landingInfoICAO), landingAirfieldICAO, landingAirfield, timeFormatter.format(this.landingTime)));
        }

        // The duration is landing minus takeoff, with zero padding.
        String duration = DurationFormatUtils.formatDuration(this.landingTime - this.airborneTime, this.getString(R.string.flightDurationLog), true);

        flightDurationView.setText(String.format(this.getString(R.string.flightDurationInfo), duration));
    }


    @Override
    public void onProviderEnabled(String provider) {
        Logger.notice("Location provider '" + provider + "' was enabled");
    }


    @Override
    public void onProviderDisabled(String provider) {
        Logger.notice("Location provider '" + provider + "' was disabled");
    }


    // Interface NetworkStateReceiverListener

    @Override
    public void networkAvailable() {
        networkAvailable = true;

        Logger.notice("Internet connection available");

        this.manageStratuxConnection();

        if (this.isOnMainScreen && this.sharedPreferences.getBoolean("getWeatherDuringFlight", false)) {
            // LAST_WEATHER_UPDATE holds the time of the last update in seconds
            if ((System.currentTimeMillis() - (this.sharedPreferences.getLong("LAST_WEATHER_UPDATE", 0) * 1000)) > UPDATE_WEATHER_INTERVAL) {
                this.getWeather();
            } else {
                Logger.debug("Weather already actual. Not reading it...");
            }
            // Purging and the alarm run whether or not new weather was fetched.
            new Weather().purgeOldData(getApplicationContext());
            setAlarmForWeather(false);
        }
    }


    @Override
    public void networkUnavailable() {
        networkAvailable = false;

        Logger.notice("Internet connection NOT available");

        // The Stratux connection is re-evaluated on both network gain and loss.
        this.manageStratuxConnection();
    }

    /**
     * A tap while the menu popup is open only closes the popup and returns. An open route settings
     * popup is closed, and the tap is then handled as usual.
     */
    private void displayPointInfo(MotionEvent event) {
        // *** Show info about the airspaces and the nearest point at the tapped position
        if (menuPopup!=null) {
            menuPopup.dismiss();
            menuPopup=null;
            return;
        } else if (routeSettingsPopup!=null) {
            routeSettingsPopup.dismiss();
            routeSettingsPopup=null;
        }

        ArrayList<String> selectedStations=new ArrayList<>();
        MapView map = offlineMapView.getMapUtils().getMap();
        int x=(int)event.getX();
        int y=(int)event.getY();
        // Converts the tapped screen pixel into the geographic point that all the distance and
        // containment tests below use.
        IGeoPoint point= map.getProjection().fromPixels(x,y);

        Logger.debug(String.format("Tap: %f %f",point.getLatitude(),point.getLongitude()));

        // Search radius for markers, compared with osmdroid distances in metres: 5000 by default,
        // 3000 when scaleNM is below 10, 1000 when below 5.
        int radius=5000;
        if (scaleNM<5) radius=1000;
        else if (scaleNM<10) radius=3000;

        Marker m=null;
        List<Overlay> list=map.getOverlays();

        for (int index=0;index<list.size();index++) {
            if (list.get(index) instanceof Polygon) {
                Polygon pol=(Polygon) list.get(index);
                if (PolygonCheck.contains(pol.getActualPoints(), point)) {
                    // Several overlays can share an id, so each id is listed only once.
                    if (!selectedStations.contains(pol.getId())) {
                        selectedStations.add(pol.getId());
                    }
                }
            } else if (list.get(index) instanceof AirspacePolygon) {
                AirspacePolygon pol=(AirspacePolygon) list.get(index);
                if (PolygonCheck.contains(pol.getActualPoints(), point)) {
                    if (!selectedStations.contains(pol.getId())) {
                        selectedStations.add(pol.getId());
                    }
                }
            } else if (list.get(index) instanceof Marker && !(list.get(index) instanceof WeatherMarker)) {
                // Keep only the nearest marker within the radius
                if (list.get(index).getBounds().getCenterWithDateLine().distanceToAsDouble(point)<radius && (m==null || list.get(index).getBounds().getCenterWithDateLine().distanceToAsDouble(point)<m.getBounds().getCenterWithDateLine().distanceToAsDouble(point))) {
                    if (((Marker)list.get(index)).getId().contains("_") && !selectedStations.contains(((Marker)list.get(index)).getId())) {
                        m=(Marker)list.get(index);
                    }
                }
            }
        }

        // The nearest marker goes after all polygon ids.
        if (m!=null) selectedStations.add(m.getId());

        // The dialog opens only if the tap hit at least one polygon or marker.
        if (selectedStations.size()!=0) {
            AirspaceInfoDialog dialog = new AirspaceInfoDialog(this,selectedStations,offlineMapView.getMapUtils().getMap(),point);
            dialog.show();
        }
    }

    public void callbackForAirspaceDialog(boolean success) {
        // *** Redraw the map elements if the dialog reports a change
        if (success) {
            forceDisplayElements =true;
            displayElements();
        }
    }

    /**
     * Same search with both filters off.
     */
    public static ArrayList<RoutePoint> getAirportsOnRoute(long radius) {
        // *** Search for airports in a given radius around route
        return getAirportsOnRoute(radius, false, false);
    }

    /**
     * Same search with onlyNamed off.
     */
    public static ArrayList<RoutePoint> getAirportsOnRoute(long radius, boolean mandatoryReportingPointsOnly) {
        // *** Search for airports in a given radius around route
        return getAirportsOnRoute(radius, mandatoryReportingPointsOnly, false);
    }

    public static ArrayList<RoutePoint> getAirportsNearCoordinates(Location location, long radius, boolean mandatoryReportingPointsOnly) {
        // *** Search for airports around position
        ArrayList<String> alreadyExisting=new ArrayList<>();
        ArrayList<RoutePoint> airportsOnRoute=new ArrayList<>();

        // Determine search bounding box
        Location topLeft=LocationForecast.toDestination(location,(int)radius,135);
        Location bottomRight=LocationForecast.toDestination(location,(int)radius,315);
        double minLat,maxLat,minLng,maxLng;

        if (topLeft.getLatitude()>bottomRight.getLatitude()) {
            minLat=bottomRight.getLatitude();
            maxLat=topLeft.getLatitude();
        } else {
            minLat=topLeft.getLatitude();
            maxLat=bottomRight.getLatitude();
        }
        if (topLeft.getLongitude()>bottomRight.getLongitude()) {
            minLng=bottomRight.getLongitude();
            maxLng=topLeft.getLongitude();
        } else {
            minLng=topLeft.getLongitude();
            maxLng=bottomRight.getLongitude();
        }

        Logger.debug(String.format("Part-searching airports between %f,%f and %f,%f",minLat,minLng,maxLat,maxLng));

        // UNION adds airports whose compulsory reporting point lies inside the box even when the
        // airport itself is outside it, and it drops identical rows returned by both halves.
        String query="SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? UNION " +
                "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                "WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";

        if (mandatoryReportingPointsOnly) {
            query="SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? " +
                    "AND icao IS NOT NULL AND icao != '' UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
        }

        // Eight arguments: the same box twice, in the order minimum latitude, maximum latitude,
        // minimum longitude, maximum longitude, matching the placeholders of each half of the
        // query.
        Cursor dbAirports = DatabasePool.getInstance().getDbAirspaces(appContext).rawQuery(query,
                new String[] {String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLng), String.valueOf(maxLng), String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLng), String.valueOf(maxLng)});
        if (dbAirports.moveToFirst()) {
            do {
                RoutePoint rp=new RoutePoint();
                rp.dbTable="airports";
                rp.type= RoutePoint.PointType.AIRPORT;
                rp.dbID=dbAirports.getInt(0);
                rp.icao=dbAirports.getString(1);
                rp.name=dbAirports.getString(2);
                rp.pointType=dbAirports.getString(3);
                rp.latitude=dbAirports.getDouble(4);
                rp.longitude=dbAirports.getDouble(5);

                // The query already asks for a non-empty ICAO code, but rows from the
                // reporting-point half of the UNION are not filtered that way, so the length check
                // here drops them.
                if (mandatoryReportingPointsOnly) {
                    if (rp.icao != null && rp.icao.length()!=0) {
                        // ICAO codes and names share one de-duplication list, so each airport is
                        // added once even if both halves of the query return it.
                        if (!alreadyExisting.contains(rp.icao)) {
                            Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                            airportsOnRoute.add(rp);
                            alreadyExisting.add(rp.icao);
                        }
                    }
                } else {
                    if (rp.icao != null && rp.icao.length()!=0) {
                        if (!alreadyExisting.contains(rp.icao)) {
                            Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                            airportsOnRoute.add(rp);
                            alreadyExisting.add(rp.icao);
                        }
                    } else if (!alreadyExisting.contains(rp.name)) {
                        airportsOnRoute.add(rp);
                        alreadyExisting.add(rp.name);
                        Logger.debug(String.format("Found non ICAO airport '%s'", rp.name));
                    }
                }
            } while (dbAirports.moveToNext());
        }
        // An empty result still closes the cursor and returns an empty list.
        dbAirports.close();
        return airportsOnRoute;
    }

    /**
     * Uses the static appContext and currentRoute, so both must be set before any of these
     * overloads is called.
     */
    public static ArrayList<RoutePoint> getAirportsOnRoute(long radiusNM, boolean mandatoryReportingPointsOnly, boolean onlyNamed) {
        // *** Search for airports in a given radius around route
        return getAirportsOnRoute(appContext,currentRoute,radiusNM,mandatoryReportingPointsOnly,onlyNamed);
    }

    /**
     * The appContext parameter shadows the static field and is the one used for the database
     * lookup.
     */
    public static ArrayList<RoutePoint> getAirportsNearPosition(Context appContext, Location current, long radius, boolean onlyPublic) {
        // *** Search for airports around position
        ArrayList<String> alreadyExisting=new ArrayList<>();
        ArrayList<RoutePoint> airports=new ArrayList<>();

        // Determine search bounding box
        Location topLeft=LocationForecast.toDestination(current,radius,315);
        Location bottomRight=LocationForecast.toDestination(current,radius,135);

        double minLat=topLeft.getLatitude();
        double maxLat=bottomRight.getLatitude();
        double minLng=topLeft.getLongitude();
        double maxLng=bottomRight.getLongitude();

        if (topLeft.getLatitude()>bottomRight.getLatitude()) {
            minLat=bottomRight.getLatitude();
            maxLat=topLeft.getLatitude();
        }
        if (topLeft.getLongitude()>bottomRight.getLongitude()) {
            minLng=bottomRight.getLongitude();
            maxLng=topLeft.getLongitude();
        }

        Logger.debug(String.format("Searching airports between %f,%f and %f,%f",minLat,minLng,maxLat,maxLng));

        String query;
        if (onlyPublic) {
            // Logs the same query with the values filled in, for debugging only. The query
            // actually run uses bound parameters.
            Logger.debug(String.format("SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= %f AND latitude <= %f AND longitude >= %f AND longitude <= %f  AND icao IS NOT NULL AND icao != '' UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= %f AND compulsory_reporting_points.lat <= %f AND compulsory_reporting_points.lng >= %f AND compulsory_reporting_points.lng <= %f", minLat, maxLat, minLng, maxLng,minLat, maxLat, minLng, maxLng));
            query="SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? " +
                    "AND icao IS NOT NULL AND icao != '' UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
        } else {
            Logger.debug(String.format("SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= %f AND latitude <= %f AND longitude >= %f AND longitude <= %f UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= %f AND compulsory_reporting_points.lat <= %f AND compulsory_reporting_points.lng >= %f AND compulsory_reporting_points.lng <= %f",minLat, maxLat, minLng, maxLng,minLat, maxLat, minLng, maxLng));
            query="SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? UNION " +
                    "SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points ON (airports.id = compulsory_reporting_points.airport) " +
                    "WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
        }

        Cursor dbAirports = DatabasePool.getInstance().getDbAirspaces(appContext).rawQuery(query,
                new String[] {String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLng), String.valueOf(maxLng), String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLng), String.valueOf(maxLng)});

        if (dbAirports.moveToFirst()) {
            do {
                RoutePoint rp=new RoutePoint();
                rp.dbTable="airports";
                rp.type= RoutePoint.PointType.AIRPORT;
                rp.dbID=dbAirports.getInt(0);
                rp.icao=dbAirports.getString(1);
                rp.name=dbAirports.getString(2);
                rp.pointType=dbAirports.getString(3);
                rp.latitude=dbAirports.getDouble(4);
                rp.longitude=dbAirports.getDouble(5);

                // With onlyPublic set, rows without an ICAO code are dropped, including those from
                // the reporting-point half of the UNION.
                if (onlyPublic) {
                    if (rp.icao != null && rp.icao.length()!=0) {
                        if (!alreadyExisting.contains(rp.icao)) {
                            Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                            airports.add(rp);
                            alreadyExisting.add(rp.icao);
                        }
                    }
                } else {
                    if (rp.icao != null && rp.icao.length()!=0) {
                        if (!alreadyExisting.contains(rp.icao)) {
                            Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                            airports.add(rp);
                            alreadyExisting.add(rp.icao);
                        }
                    } else if (!alreadyExisting.contains(rp.name)) {
                        airports.add(rp);
                        alreadyExisting.add(rp.name);
                        Logger.debug(String.format("Found non ICAO airport '%s'", rp.name));
                    }
                }
            } while (dbAirports.moveToNext());
        }
        dbAirports.close();
        return airports;
    }



    /** bring airports on route */
    public static ArrayList<RoutePoint> getAirportsOnRoute(Context context, ArrayList<RoutePoint> routeToSave, long routeDistance, boolean getOnlyICAO, boolean showWaypointsofType_NOT_icao) {
        float[] f = new float[3];
        // The search half-width is routeDistance times √2, the half-diagonal of a square with
        // half-side routeDistance. For 10 NM (18520 m) this gives about 26191 m, truncated to an
        // int for radius.
        float distanceToCurrentPosition = (float) Math.sqrt(Math.pow(routeDistance, 2) * 2);
        Location center = new Location("");
        double radius = (int) distanceToCurrentPosition;

        Logger.debug(String.format("Searching airports on route. Distance: %d meter (%f)", routeDistance, distanceToCurrentPosition));

        // Result order follows the route: each route point comes first, then whatever the search
        // along its outgoing leg finds that is not yet listed.
        ArrayList<RoutePoint> airports = new ArrayList<>();
        double minLat, maxLat, minLon, maxLon;
        float bearing;

        // Holds the dedup keys already taken: the ICAO code when it is non-empty, otherwise the
        // name. Codes and names share one list.
        ArrayList<String> searchedAirports = new ArrayList<>();
        for (int i = 0; i < routeToSave.size(); i++) {
            if (routeToSave.get(i).type == RoutePoint.PointType.AIRPORT || routeToSave.get(i).type == RoutePoint.PointType.COMPULSORY_REPORTING_POINT) {
                String airport = "";
                if (routeToSave.get(i).type == RoutePoint.PointType.COMPULSORY_REPORTING_POINT) {
                    // A reporting point's icao is cut at the first '-' so it is keyed by its
                    // airport. For example "ABCD-X" becomes "ABCD", so the airport is listed once
                    // however many of its points are on the route.
                    if (routeToSave.get(i).icao.indexOf('-') != -1) {
                        airport = routeToSave.get(i).icao.substring(0, routeToSave.get(i).icao.indexOf('-'));
                    } else {
                        airport = routeToSave.get(i).icao;
                    }
                } else {
                    airport = routeToSave.get(i).icao;
                }
                if (getOnlyICAO) {
                    // ignore all airports without ICAO-Code
                    if (airport.length() != 0 && !searchedAirports.contains(airport)) {
                        airports.add(routeToSave.get(i));
                        searchedAirports.add(airport);
                        Logger.debug(String.format("Found '%s'", airport));
                    }
                } else {
                    // add all startpoints, destination and airports to the list
                    if (airport.length() != 0) {
                        // this airport has an ICA0-code
                        if (!searchedAirports.contains(airport)) {
                            airports.add(routeToSave.get(i));
                            searchedAirports.add(airport);
                            Logger.debug(String.format("Found '%s'", airport));
                        }
                    } else {
                        // this airport has no ICAO-code
                        if (!searchedAirports.contains(routeToSave.get(i).name)) {
                            searchedAirports.add(routeToSave.get(i).name);
                            airports.add(routeToSave.get(i));
                            Logger.debug(String.format("Adding non ICAO airport '%s' to list", routeToSave.get(i).name));
                        }
                    }
                }
            } else if ((showWaypointsofType_NOT_icao) && (routeToSave.get(i).type == RoutePoint.PointType.WAYPOINT || routeToSave.get(i).type == RoutePoint.PointType.OTHER)) {
                // check if this one is already on the list
                if (!searchedAirports.contains(routeToSave.get(i).name)) {
                    searchedAirports.add(routeToSave.get(i).name);
                    airports.add(routeToSave.get(i));
                    Logger.debug(String.format("Adding '%s' to list", routeToSave.get(i).name));
                }
            }
            if (i < routeToSave.size() - 1) {
                Logger.debug(String.format("Searching airports between %f,%f and %f,%f", routeToSave.get(i).latitude, routeToSave.get(i).longitude, routeToSave.get(i + 1).latitude, routeToSave.get(i + 1).longitude));
                float diff = 0;
                // distanceBetween fills f with the distance in metres at [0], the initial bearing
                // at [1] and the final bearing at [2].
                Location.distanceBetween(routeToSave.get(i).latitude, routeToSave.get(i).longitude, routeToSave.get(i + 1).latitude, routeToSave.get(i + 1).longitude, f);

                // get bearing and start to search for airports
                bearing = f[1];

                center.setLatitude(routeToSave.get(i).latitude);
                center.setLongitude(routeToSave.get(i).longitude);
                // Steps along the leg in routeDistance increments. The centre moves forward before
                // the first search, so the first box is centred one step past point i. Because the
                // test is diff <= leg length, the last centre can lie up to one step beyond point
                // i+1.
                while (diff <= f[0]) {
                    // determine next point in route distance
                    diff += (float) routeDistance;

                    // Calc the center for the current search
                    center = LocationForecast.toDestination(center, (int) routeDistance, bearing);

                    // calc the two edges from current point in routing distance: the north-east and
                    // south-west corners of a square of half-side routeDistance, whatever the bearing
                    Location rightEdge = LocationForecast.toDestination(center, radius, 45);
                    Location leftEdge = LocationForecast.toDestination(center, radius, 225);

                    // the left edge should have the smallest lon and lat.
                    if (rightEdge.getLatitude() > leftEdge.getLatitude()) {
                        minLat = leftEdge.getLatitude();
                        maxLat = rightEdge.getLatitude();
                    } else {
                        minLat = rightEdge.getLatitude();
                        maxLat = leftEdge.getLatitude();
                    }
                    if (rightEdge.getLongitude() > leftEdge.getLongitude()) {
                        minLon = leftEdge.getLongitude();
                        maxLon = rightEdge.getLongitude();
                    } else {
                        minLon = rightEdge.getLongitude();
                        maxLon = leftEdge.getLongitude();
                    }



                    Logger.debug(String.format("Part-searching airports between %f,%f and %f,%f", minLat, minLon, maxLat, maxLon));

                    // The %f text is only used for the debug log; the "?" version in queryPrep is
                    // what runs. Keep both in step when changing the SQL.
                    String query = "SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= %f AND latitude <= %f AND longitude >= %f AND longitude <= %f UNION SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points" + " ON (airports.id = compulsory_reporting_points.airport) WHERE compulsory_reporting_points.lat >= %f AND compulsory_reporting_points.lat <= %f AND compulsory_reporting_points.lng >= %f AND compulsory_reporting_points.lng <= %f";
                    String queryPrep = "SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ? UNION SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points" + " ON (airports.id = compulsory_reporting_points.airport) WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
                    if (getOnlyICAO) {
                        query = "SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= %f AND latitude <= %f AND longitude >= %f AND longitude <= %f " + " AND icao IS NOT NULL AND icao != ''" + " UNION SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points" + " ON (airports.id = compulsory_reporting_points.airport) WHERE compulsory_reporting_points.lat >= %f AND compulsory_reporting_points.lat <= %f AND compulsory_reporting_points.lng >= %f AND compulsory_reporting_points.lng <= %f";
                        queryPrep = "SELECT id, icao, name, type, latitude, longitude FROM airports WHERE latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ?" + " AND icao IS NOT NULL AND icao != ''" + " UNION SELECT airports.id, airports.icao, airports.name, airports.type, airports.latitude, airports.longitude FROM airports JOIN compulsory_reporting_points" + " ON (airports.id = compulsory_reporting_points.airport) WHERE compulsory_reporting_points.lat >= ? AND compulsory_reporting_points.lat <= ? AND compulsory_reporting_points.lng >= ? AND compulsory_reporting_points.lng <= ?";
                    }
                    Logger.debug(String.format(query, minLat, maxLat, minLon, maxLon, minLat, maxLat, minLon, maxLon));
                    // The arguments go in the order minLat, maxLat, minLon, maxLon, twice: first
                    // for the airports' own position, then for their compulsory reporting points.
                    // The UNION also returns an airport whose reporting point, not the airport
                    // itself, falls in the box.
                    Cursor c = DatabasePool.getInstance().getDbAirspaces(context).rawQuery(queryPrep, new String[]{String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLon), String.valueOf(maxLon), String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLon), String.valueOf(maxLon)});
                    if (c.moveToFirst()) {
                        do {
                            RoutePoint rp = new RoutePoint();
                            rp.dbTable = "airports";
                            // Every row from this query is typed AIRPORT, including those found
                            // only through a reporting point.
                            rp.type = RoutePoint.PointType.AIRPORT;
                            rp.dbID = c.getInt(0);
                            rp.icao = c.getString(1);
                            rp.name = c.getString(2);
                            rp.pointType = c.getString(3);
                            rp.latitude = c.getDouble(4);
                            rp.longitude = c.getDouble(5);
                            if (getOnlyICAO) {
                                // ignore all airports without ICAO-Code
                                if (rp.icao != null && rp.icao.length() != 0 && !searchedAirports.contains(rp.icao)) {
                                    Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                                    airports.add(rp);
                                    searchedAirports.add(rp.icao);
                                }
                            } else {
                                // add all startpoints, destination and airports to the list
                                if (rp.icao != null && rp.icao.length() != 0) {
                                    // this airport has an ICA0-code
                                    if (!searchedAirports.contains(rp.icao)) {
                                        Logger.debug(String.format("Found %s (%s)", rp.icao, rp.name));
                                        airports.add(rp);
                                        searchedAirports.add(rp.icao);
                                    }
                                } else {
                                    // this airport has no ICAO-code
                                    if (!searchedAirports.contains(rp.name)) {
                                        airports.add(rp);
                                        searchedAirports.add(rp.name);
                                        Logger.debug(String.format("Found non ICAO airport '%s'", rp.name));
                                    }
                                }
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
        }
        return airports;
    }

    public static boolean prepareItemsForNOTAMsAroundCurrentPosition(Context context, Location lastLocation, long searchRadius) {
        // Returns false only when no position is known. Matches are merged into airfieldsForNOTAMs
        // without duplicates and without clearing it.
        if (lastLocation != null) {
            Logger.warn(String.format("Search all airports in a radius von %d meter from current position (%f - %f)", searchRadius, lastLocation.getLatitude(), lastLocation.getLongitude()));

            ArrayList<RoutePoint> airportsToDownload = getAirportsNearPosition(context, lastLocation, searchRadius, true);

            Logger.debug(String.format("Found %d airports in a radius of %d from current position", airportsToDownload.size(), searchRadius));
            for (int i = 0; i < airportsToDownload.size(); i++) {
                RoutePoint rp = airportsToDownload.get(i);
                if (rp.type == RoutePoint.PointType.AIRPORT && rp.icao != null && rp.icao.length() != 0) {
                    if (!airfieldsForNOTAMs.contains(rp.icao)) {
                        Logger.debug(String.format("Adding airfield '%s' to the list", rp.icao));
                        airfieldsForNOTAMs.add(rp.icao);
                    }
                }
            }
            return true;
        } else {
            Logger.notice("No know last location");
            return false;
        }
    }

    public static boolean prepareItemsForNOTAMsForAllRoutes(Context context) {
        Logger.warn("Search all airports on all saved routes");
        // Starts a new airfield list; prepareItemsForNOTAMsAroundCurrentPosition only appends to
        // it, so this has to run first.
        airfieldsForNOTAMs = new ArrayList<>();

        File dir = new File(routeDir);
        int routesProcessed = 0;
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                // collect the airports of all saved routes
                for (int j = 0; j < files.length; j++) {
                    for (int i = 0; i < RoutePlanningActivity.allowedExtensions.length; i++) {
                        if (files[j].getName().endsWith("." + RoutePlanningActivity.allowedExtensions[i])) {
                            try {
                                Logger.debug("Found " + files[j].getName());
                                ArrayList<RoutePoint> allPointsOnRoute = RoutePlanningActivity.loadSavedRoute(context, files[j].getName());
                                Logger.debug("Searching airports on the route");
                                // 10 * 1852 m is 10 NM between search boxes. Only airports with an
                                // ICAO code are kept, and waypoints are skipped.
                                ArrayList<RoutePoint> airportsOnRoute = MainActivity.getAirportsOnRoute(context, allPointsOnRoute, AIRPORTS_ON_ROUTE, true, false);
                                Logger.debug(String.format("Found %d airports on route '%s'", airportsOnRoute.size(), files[j].getName()));
                                for (int k = 0; k < airportsOnRoute.size(); k++) {
                                    RoutePoint rp = airportsOnRoute.get(k);
                                    if (rp.type == RoutePoint.PointType.AIRPORT && rp.icao != null && rp.icao.length() != 0) {
                                        if (!airfieldsForNOTAMs.contains(rp.icao)) {
                                            Logger.debug(String.format("Adding airfield '%s' to the list", rp.icao));
                                            airfieldsForNOTAMs.add(rp.icao);
                                        }
                                    }
                                }
                                Logger.debug("Route added");
                                routesProcessed++;
                            } catch (Exception e) {
                                Logger.notice(String.format("Unable to get all airports of route '%s'",files[j].getName()));
                                Logger.notice(e);
                            }
                        }
                    }

                }
            }
        }
        Logger.warn(String.format("Found %d airports in %d routes", airfieldsForNOTAMs.size(), routesProcessed));
        return true;
    }

    public static boolean retrieveNOTAMsForAllRoutes(final Context context) {
        final boolean[] ret = {true};
        try {
            // The work runs on its own thread, but join makes the call synchronous: the caller
            // blocks until every batch is stored or an exception ends the run. ret is a
            // one-element array so the inner class can report failure.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    AirspacesDBHelper airspace = new AirspacesDBHelper(context);
                    ArrayList<String> currentBatch = new ArrayList<>();
                    SQLiteDatabase writableNOTAM = null;
                    Logger.warn("Retrieving NOTAMs");
                    try {
                        NOTAMReader reader = new NOTAMReader();

                        // The token is fetched once, before any batch request is made.
                        reader.getARToken(context);
                        reader.createRestrictedAreaPerNOTAM(context);

                        writableNOTAM = airspace.getWritableDatabase();

                        currentBatch.clear();
                        // Walks the list from the end and removes each airfield it puts in the
                        // batch, so after a full run airfieldsForNOTAMs is drained. Counting down
                        // keeps the indices still to be visited valid after each remove.
                        for(int i = airfieldsForNOTAMs.size()-1;i >= 0 ;i--) {

                            if (!currentBatch.contains(airfieldsForNOTAMs.get(i))) {
                                currentBatch.add(airfieldsForNOTAMs.get(i));
                                airfieldsForNOTAMs.remove(i);
                            }
                            // Batches hold at most 10 airfields; the last partial batch is sent
                            // when i reaches 0. For 23 distinct airfields the server gets three
                            // requests of 10, 10 and 3. An empty list sends no request at all.
                            if (currentBatch.size() % 10 ==0 || i==0) {
                                Logger.warn(String.format("Retrieving NOTAMs for %d airfield", currentBatch.size()));
                                JSONObject rows = reader.getDataFromAutoRouter(context, currentBatch);

                                JSONArray row = rows.getJSONArray("rows");

                                Logger.warn(String.format("Got %d rows", row.length()));

                                // Each batch is written in its own transaction, so batches already
                                // committed stay in place if a later one fails.
                                writableNOTAM.beginTransaction();
                                for (int j = 0; j < row.length(); j++) {
                                    JSONObject oneNOTAM = row.getJSONObject(j);
                                    Logger.debug("NOTAM for " + oneNOTAM.getJSONArray("itema").getString(0));

                                    ContentValues values = new ContentValues();
                                    values.put("airport", oneNOTAM.getJSONArray("itema").getString(0));
                                    // timestamp is the local time of download in milliseconds, not
                                    // a value from the server.
                                    values.put("timestamp", System.currentTimeMillis());
                                    values.put("startvalidity", String.valueOf(oneNOTAM.getInt("startvalidity")));
                                    values.put("endvalidity", String.valueOf(oneNOTAM.getInt("endvalidity")));
                                    values.put("modified", String.valueOf(oneNOTAM.getInt("modified")));
                                    values.put("lat", String.valueOf(oneNOTAM.getInt("lat")));
                                    values.put("lon", String.valueOf(oneNOTAM.getInt("lon")));
                                    values.put("fir", oneNOTAM.getString("fir").trim());
                                    values.put("code23", oneNOTAM.getString("code23").trim());
                                    values.put("code45", oneNOTAM.getString("code45").trim());
                                    values.put("traffic", oneNOTAM.getString("traffic").trim());
                                    values.put("purpose", oneNOTAM.getString("purpose").trim());
                                    values.put("scope", oneNOTAM.getString("scope").trim());
                                    values.put("lower", oneNOTAM.getString("lower"));
                                    values.put("upper", oneNOTAM.getString("upper"));
                                    values.put("itema", oneNOTAM.getJSONArray("itema").getString(0));
                                    values.put("iteme", oneNOTAM.getString("iteme"));
                                    values.put("nof", oneNOTAM.getString("nof"));
                                    values.put("series", oneNOTAM.getString("series"));
                                    values.put("number", oneNOTAM.getString("number"));
                                    values.put("year", oneNOTAM.getString("year"));
                                    values.put("type", oneNOTAM.getString("type"));
                                    // The referred* columns are only filled when referredseries is
                                    // present and non-empty; otherwise they are left out of the
                                    // insert.
                                    if (!oneNOTAM.isNull("referredseries") && oneNOTAM.getString("referredseries").length() != 0) {
                                        values.put("referredseries", oneNOTAM.getString("referredseries"));
                                        values.put("referrednumber", oneNOTAM.getString("referrednumber"));
                                        values.put("referredyear", oneNOTAM.getString("referredyear"));
                                    }

                                    long nid = writableNOTAM.insert("notams", "id", values);
                                    // A failed insert is only logged; the rest of the batch is
                                    // still committed.
                                    if (nid==-1) {
                                        Logger.notice(String.format("Unable to save NOTAM for %s", values.get("airport")));
                                    }

                                }

                                writableNOTAM.setTransactionSuccessful();
                                writableNOTAM.endTransaction();
                                currentBatch.clear();
                            }
                        }
                        writableNOTAM.close();
                        Logger.warn("All NOTAMs saved");

                    } catch (Exception e) {
                        Logger.crit("Unable to read NOTAMs");
                        Logger.crit(e);
                        ret[0] = false;
                        // A batch that failed midway is rolled back, and the database is closed.
                        if (writableNOTAM != null) {
                            if (writableNOTAM.inTransaction()) writableNOTAM.endTransaction();
                            writableNOTAM.close();
                        }
                    }


                }
            });
            t.start();
            t.join();
        } catch (Exception e) {
            Logger.notice(e);
            Logger.notice("Unable to get NOTAMs from server");
            ret[0] = false;
        }
        return ret[0];
    }

    /**
     * Same blocking thread-and-join pattern as retrieveNOTAMsForAllRoutes; returns false if the
     * download throws.
     */
    public static boolean retrieveNOTAMsForAllCountries(Context context) {
        final boolean[] ret = {true};
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {


                    Logger.warn("Retrieving NOTAMs for all installed countries");
                    try {
                        NOTAMReader reader = new NOTAMReader();

                        reader.getDataFromFAARalvavo(context);

                        Logger.warn("All NOTAMs saved");

                    } catch (Exception e) {
                        Logger.crit("Unable to read NOTAMs");
                        Logger.crit(e);
                        ret[0] = false;
                    }


                }
            });
            t.start();
            t.join();
        } catch (Exception e) {
            Logger.notice(e);
            Logger.notice("Unable to get NOTAMs from server");
            ret[0] = false;
        }
        return ret[0];
    }





    /**
     * Converts an NMEA ddmm.mmmm or dddmm.mmmm field to decimal degrees. "4807.038" gives 48 +
     * 7.038/60 = 48.1173; "01131.000" gives 11 + 31/60 = 11.5167. The input needs a '.' and no
     * sign is applied, so the result is never negative; the hemisphere must be applied by the
     * caller.
     */
    private double decodeNMEAGPSCoordinate(String s) {
        String[] parts = s.split("\\.");
        double whole, fraction;
        // Four digits before the point mean two degree digits (latitude); any other length is
        // taken as three (longitude).
        if (parts[0].length() == 4) {
            // latitude
            whole = Double.parseDouble(parts[0].substring(0, 2));
            fraction = Double.parseDouble(parts[0].substring(2));
        } else {
            // longitude
            whole = Double.parseDouble(parts[0].substring(0, 3));
            fraction = Double.parseDouble(parts[0].substring(3));
        }
        // Dividing by 10^length keeps leading zeros: "038" becomes 0.038, not 0.38.
        double decDivisor = Math.pow(10, parts[1].length());
        double decPart = Double.parseDouble(parts[1]) / decDivisor;
        fraction += decPart;
        fraction = fraction / 60;
        whole = whole + fraction;
        return whole;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}


    /**
     * Rotation overlay that ignores all touches while the screen is locked. It snaps back to the
     * earlier orientation when a two-finger gesture turns the map by less than 10°.
     */
    class RotationGestureDetect extends RotationGestureOverlay {
        private float lastAngle = 0;

        public RotationGestureDetect(Context ctx, MapView osmMap) {
            super(ctx, osmMap);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            if (!screenLocked) {
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    // The orientation is saved when the second finger goes down, so the snap-back
                    // compares against the angle at the start of the gesture.
                    lastAngle = mapView.getMapOrientation();
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    // restore the previous orientation when the rotation was less than 10°
                    if (Math.abs(mapView.getMapOrientation() - lastAngle) < MIN_ROTATION_ANGLE) {
                        mapView.setMapOrientation(lastAngle);
                    }
                }
                return super.onTouchEvent(event, mapView);
            } else {
                // Returning false without calling super means no rotation starts while locked.
                return false;
            }
        }

        @Override
        public void onRotate(float degrees) {
            super.onRotate(degrees);
            // Rotation changes screen positions, so the north-up button and every overlay that
            // draws at screen positions are updated on each step.
            hasRotated = true;
            northUpButton.animate().rotation(offlineMapView.getMapUtils().getMap().getMapOrientation());
            // redraw users
            displayStratuxObjects();
            Weather.updateWeatherSymbols(appContext, offlineMapView.getMapUtils().getMap());
            displayCurrentPositionMarker();
        }
    }
}
