package de.ralvavo.simplevfr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.AirspaceInfoDialog;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.DatabasePool;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.RoutePoint;
import de.ralvavo.simplevfr.util.SearchWayPointDialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.zenratix.network.asyncsocket.AsyncConnection;
import net.zenratix.network.asyncsocket.ConnectionHandler;

public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener,
											PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener,
											NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {
	
	// Global variables
	public static ArrayList<RoutePoint> currentRoute;
	/**
	 * Index into currentRoute of the current point; Direct to resets it to 0.
	 */
	public static int currentRoutePoint;
	public static boolean newRouteCreated = false;
	public static boolean copyDataResult;
	public static boolean networkAvailable;
	public static Context appContext;
	private String mainDirPosition = "intern";
	private boolean forceDisplayElements = true;
	public Location currentLocation = new Location("");
	/**
	 * Stays 0 until a position has been shown; the menu uses 0 to hide the position line.
	 */
	private long lastUpdatePositionInfo = 0;
	private PopupWindow menuPopup = null;
	public MyOfflineMapView offlineMapView;
	private boolean stratuxConnected = false;
	private AlarmManager alarmManager;
	private PendingIntent reconnectStratuxIntent;
	private PendingIntent manageStratuxIntent;
	private AsyncConnection stratuxConnection = null;
	private ImageView stratuxIcon;
	private long lastPFLAU = 0;
	public SharedPreferences sharedPreferences;
	public boolean hasElevationData = false;
	private float airborneSpeed;
	private boolean isConnectedToService = false;
	private BackgroundService backgroundService;
	private boolean isOnMainScreen = true;
	private boolean autoZoomCircuit;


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
			TextView connParam = popupView.findViewById(R.id.appVersion);
			// String resources hold a literal backslash-n; it is replaced by the platform line
			// separator.
			connParam.setText(String.format(getString(R.string.appVersion), "1.1-20240906").replace("\\n", System.getProperty("line.separator")));

			TextView currentPosition = popupView.findViewById(R.id.currentPosition);
			TextView savedNOTAMsTimestamp = popupView.findViewById(R.id.savedNOTAMsTimestamp);
			ImageView separator = popupView.findViewById(R.id.separator2);

			// A zero timestamp means no position has been shown yet, so the position line and its
			// separator are hidden.
			if (lastUpdatePositionInfo != 0) {
				// The hemisphere letter carries the sign, so negative values are negated before
				// formatting; exactly 0 falls to the S (and W) branch.
				String lat = (currentLocation.getLatitude() > 0) ? "N " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude(), Location.FORMAT_MINUTES), Location.FORMAT_MINUTES) : "S " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude() * -1, Location.FORMAT_MINUTES), Location.FORMAT_MINUTES);
				String lon = (currentLocation.getLongitude() > 0) ? "E " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude(), Location.FORMAT_MINUTES), Location.FORMAT_MINUTES) : "W " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude() * -1, Location.FORMAT_MINUTES), Location.FORMAT_MINUTES);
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
				startActivityForResult(manageFlights, 3);
				break;
		
			case R.id.manageWaypoints:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Manage waypoints");
				Intent manageWayPoints = new Intent(MainActivity.this, ManageWaypointsActivity.class);
				manageWayPoints.putExtra("currentLocation", currentLocation);
				startActivityForResult(manageWayPoints, 1);
				break;				

			case R.id.routePlanning:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Manage routes");
				Intent manageRoutes = new Intent(MainActivity.this, RoutePlanningActivity.class);
				startActivityForResult(manageRoutes, 2);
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
								   (currentLocation.getLatitude() > 0) ? "N " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude(), Location.FORMAT_MINUTES), Location.FORMAT_MINUTES) : "S " + RoutePoint.convertLocation(Location.convert(currentLocation.getLatitude() * -1, Location.FORMAT_MINUTES), Location.FORMAT_MINUTES)
								 , (currentLocation.getLongitude() > 0) ? "E " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude(), Location.FORMAT_MINUTES), Location.FORMAT_MINUTES) : "W " + RoutePoint.convertLocation(Location.convert(currentLocation.getLongitude() * -1, Location.FORMAT_MINUTES), Location.FORMAT_MINUTES));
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
				startActivityForResult(manageMaps, 0);
				break;
				
			case R.id.settings:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("Settings");
				Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
				settings.putExtra("currentLocation", currentLocation);
				startActivityForResult(settings, 4);
				break;
				
			case R.id.info:
				menuPopup.dismiss();
				menuPopup = null;
				Logger.debug("About App");
				Intent info = new Intent(MainActivity.this, InfoActivity.class);
				startActivityForResult(info, 5);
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
		
			case 0 :
				// Controllo se ci sono novita' nella selezione carte e/o airspaces
				if (resultCode == 1) {
					Logger.debug("New maps and/or airspaces. Reloading map");
					offlineMapView.loadMaps();
					forceDisplayElements = true;
					Airspaces.drawVisibleAirspaces(MainActivity.this, offlineMapView.getMapUtils().getMap(), true);
					displayElements();
					offlineMapView.getMapUtils().getMap().invalidate();
					Airspaces.calculareElevationRasterWidth(MainActivity.this);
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

			case 1:
				Logger.debug("Back from waypoints management");
				forceDisplayElements = true;
				displayElements();
			   	break;
			   	
			case 2:
				Logger.debug("Back from route planning");
				forceDisplayElements = true;
				displayElements();
				break;
				
			case 3:
				break;
				
			// Code 4 is used by both Settings and Backup, so a Backup result of 1 also runs this
			// reload.
			case 4:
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
			
			case 5:
				Logger.debug("Back from info windows");
				break;
			
			case 6:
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

}
