package de.ralvavo.simplevfr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.util.LocationForecast;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.OGNManager;
import de.ralvavo.simplevfr.util.Storage;
import de.ralvavo.simplevfr.util.StratuxObject;
import de.ralvavo.simplevfr.util.Weather;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.zenratix.network.asyncsocket.AsyncConnection;
import net.zenratix.network.asyncsocket.ConnectionHandler;

/**
 * Screen that tracks other aircraft from either OGN or a Stratux. The "collisionWarning"
 * preference ("OGN", "STRATUX" or "NONE") picks which one, and a single stratuxConnection, icon
 * and object map serve both.
 */
public class MainActivity extends AppCompatActivity implements MapListener, GeoPointListener, PermissionResultListener.PermissionListener, LocationListener, GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {
	private static int GPS_SOURCE_STRATUX = 2;

	private static long UPDATE_WEATHER_INTERVAL = 3600000 / 6; // alle 10 Minuten

	public SharedPreferences sharedPreferences;
	public MyOfflineMapView offlineMapView;

	private OGNManager ognManager;

	private int gpsSource;

	private boolean stratuxConnected = false;
	private boolean stratuxWaitForConnecting = false;

	private ImageView stratuxIcon;

	private boolean stratuxHasGPSFix = false;
	private AsyncConnection stratuxConnection = null;
	private boolean hasStratuxGPGGA; // ob wir derzeit gerade von Stratux eine Info haben aus $GPGGA
	private boolean hasStratuxGPRMC; // ob wir derzeit gerade von Stratux eine Info haben aus $GPRMC (Speed und Heading)
	private long lastStratuxGPSMessage; // Zeitpunkt der letzten vollstaendigen GPS-Position vom Stratux
	private Location stratuxPosition = new Location("");
	private int stratuxNSatellites;
	private HashMap<String, StratuxObject> stratuxObjects;
	private long lastDisplayStratuxObjects = 0;
	private long lastPeriodicalCheckOfStratux = 0;
	private boolean collisionDanger = false;
	private AlarmManager alarmManager;
	private PendingIntent getWeatherIntent;
	private PendingIntent manageStratuxIntent;
	private PendingIntent reconnectStratuxIntent;
	public Location currentLocation = new Location("");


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
							stratuxPosition.setLatitude(decodeNMEAGPSCoordinate(t[2])); // Breitengrad
							stratuxPosition.setLongitude(decodeNMEAGPSCoordinate(t[4])); // Längengrad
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
						if (t.length > 11 && t[6].length()!=0 && t[0].length()!=0 && t[2].length()!=0 && t[4].length()!=0 && t[5].length()!=0 && t[11].length()!=0) {

							Location sO;
							double n;
							double e;
							StratuxObject so;
							double distance; // Entfernung zum Objekt in Metern

							// Without an east-west offset this Location keeps its default
							// coordinates. The north-south offset is then used as the distance and
							// stored as the object's radius.
							sO = new Location(""); // Position des anderen Flugzeugs
							n = Double.valueOf(t[2]);

							if (t[3].length()!=0) {
								// mit Ost-West-Abstand: Position ausgehend vom eigenen Standort berechnen (erst Nord/Süd, dann Ost/West)
								e = Double.valueOf(t[3]);
								// Moves |n| m north or south, then |e| m east or west. For
								// example, n = -300 and e = 400 goes 300 m at 180°, then 400 m at
								// 90°, about 500 m from here.
								sO = LocationForecast.toDestination(currentLocation, Math.abs(n), (n > 0 ? 0.0 : 180.0));
								sO = LocationForecast.toDestination(sO, Math.abs(e), (e > 0 ? 90.0 : 270.0));
							}
							// A known object keeps its radius, id and idType. aircraftType is
							// refreshed on every report.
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
								distance = currentLocation.distanceTo(sO); // Distanz vom eigenen Standort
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
								so.location = sO;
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







	/**
	 * Timestamp of the last sign of life, shared by both modes: PFLAU in STRATUX mode, login or
	 * keepalive lines in OGN mode.
	 */
	private long lastPFLAU = 0;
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
}
