package de.ralvavo.simplevfr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.barbeaudev.geotools.referencing.operation.transform.EarthGravitationalModel;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.FlightRecordDBHelper;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NearestAirport;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.NextAirspace;
import de.ralvavo.simplevfr.util.OGNManager;
import de.ralvavo.simplevfr.util.OwnMapBounding;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.StratuxObject;
import de.ralvavo.simplevfr.util.Weather;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import net.zenratix.network.asyncsocket.AsyncConnection;
import net.zenratix.network.asyncsocket.ConnectionHandler;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.overlay.Marker;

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
    private int heatToNextPoint;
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
    private int nearingAirport=-1;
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
    private boolean collisionDanger=false;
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


}
