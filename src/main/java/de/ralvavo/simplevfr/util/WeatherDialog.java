/*
 * Shows a dialog listing weather for the airports along the route, or for one point and the
 * airports near it, gathered on a background task. The constructor builds the views and starts
 * WeatherAsync, whose doInBackground runs getWeather. getWeather downloads the ban.aero lines,
 * builds the airports list, inserts nearby automatic stations, then fills each RoutePoint from
 * ban.aero, NOAA METAR/TAF files and, when an API key is set, OpenWeatherMap. Later sources only
 * fill points that earlier ones left without a METAR or automatic report. onPostExecute then shows
 * either the list or the error text, and showDialog blocks in a nested message loop until
 * endDialog ends it.
 */
package de.ralvavo.simplevfr.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;
import de.ralvavo.simplevfr.util.RoutePoint.PointType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WeatherDialog extends Dialog implements View.OnClickListener {
	private SharedPreferences sharedPreferences;

	private MainActivity mainActivity;

	private Context parentContext;

	/**
	 * Filled by getWeather on the background task and read by onPostExecute; stays null until
	 * getWeather assigns it.
	 */
	private ArrayList<RoutePoint> airports = null;

	private RoutePoint point;

	/**
	 * Created in showDialog and used by endDialog, so showDialog has to run before endDialog.
	 */
	private Handler mHandler;

	/**
	 * Returned by showDialog and set by endDialog; the cancel button sets 0.
	 */
	private int dialogResult;

	private ListView weather;

	private TextView errors;

	private TextView wait;

	private TextView title;

	private Button cancelButton;

	/**
	 * Pixels per density-independent pixel, used to pad the measured list height.
	 */
	private float dp;

	/**
	 * Raw semicolon-separated ban.aero lines: as read by readBanAero and getWeather, field 0 is
	 * the station id, 1 the report type, 2 the day of month, 3 the HHmm time, 4 and 5 latitude and
	 * longitude, 6 the name and 7 the report text.
	 */
	private ArrayList<String> banAeroReports;

	public WeatherDialog(Context context, RoutePoint pt) {
		super(context);

		// Sets the handler for uncaught exceptions on every thread of the process, not only for
		// this dialog.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));

		if (context instanceof MainActivity) {
			mainActivity = (MainActivity) context;
		} else {
			// Falls back to the static MainActivity instance when the context is something else;
			// mainActivity is only used for the list adapter.
			mainActivity = MainActivity.self;
		}

		parentContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weather_popup);

		weather = findViewById(R.id.airports);
		errors = findViewById(R.id.error);
		wait = findViewById(R.id.gettingWeather);
		title = findViewById(R.id.title);

		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(parentContext);

		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		// densityDpi divided by the default 160 dpi, so a 480 dpi screen gives 3.0.
		dp = parentContext.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		point = pt;
		if (pt != null)
			title.setText(R.string.weatherTitleSinglePoint);

		// The task starts here, so the download runs while the dialog is being built, before it is
		// shown.
		WeatherAsync wa = new WeatherAsync();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Logger.debug("NEW executor");
			// From Honeycomb on, execute runs tasks one after another, so the thread pool lets
			// this task run beside other AsyncTasks.
			wa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			Logger.debug("OLD executor");
			wa.execute((Void[]) null);
		}
	}

	public WeatherDialog(Context context) {
		this(context, null);
	}

	/**
	 * Reads the whole response, one trimmed line per report. The list is created before any
	 * network call, so after a failure it is empty or holds the lines read so far, and the later
	 * loops just find fewer reports.
	 */
	private void getBanAeroData() {
		try {
			banAeroReports = new ArrayList<String>();
			Logger.debug("Getting weather data from ban.aero");
			URL banAero = new URL(parentContext.getString(R.string.weatherBanAero));
			InputStream banAeroInputStream = banAero.openConnection().getInputStream();
			BufferedReader banAeroDataInputStreamReader = new BufferedReader(new InputStreamReader(banAeroInputStream));
			String zeile;
			while ((zeile = banAeroDataInputStreamReader.readLine()) != null) {
				banAeroReports.add(zeile.trim());
			}
			banAeroDataInputStreamReader.close();
			banAeroInputStream.close();
		} catch (Exception e) {
			Logger.notice(e);
		}
	}
	
	/**
	 * For each airport, scans every ban.aero line whose station id equals the icao or whose name
	 * field equals the name, and accepts it if fresh enough. A later accepted line of the same
	 * type overwrites an earlier one. QNH comes from the METAR if present, otherwise from the
	 * automatic report.
	 */
	private void readBanAero() {
		TimeZone tzUTC = TimeZone.getTimeZone("UTC");
		SimpleDateFormat formatter = new SimpleDateFormat("HHmm");
		Pattern QNH = Pattern.compile("QNH\\ (\\d{3,4})");
		Pattern Q = Pattern.compile("Q(\\d{3,4})");
		Calendar now = Calendar.getInstance(tzUTC);
		formatter.setTimeZone(tzUTC);
		// Current UTC time as HHmm, compared with field 3 of each report.
		String nowUTC = formatter.format(now.getTime());	
		
		for (int j=0; j<airports.size(); ++j) {
			RoutePoint airport = airports.get(j);
			for (int i=0; i<banAeroReports.size(); ++i) {
				String[] fields = banAeroReports.get(i).split(";");
				if (fields[0].equals(airport.icao) || fields[6].equals(airport.name)) {
					// Zeitdifferenz Berechnen
					int timeDifference = (Integer.parseInt(nowUTC.substring(0, 2)) - Integer.parseInt(fields[3].substring(0, 2))) * 60 
							+ Integer.parseInt(nowUTC.substring(2)) - Integer.parseInt(fields[3].substring(2));
					// 35 Minuten Timeout fuer automatische Durchsagen
					int timeLimit = 35;
					// timeDifference is in minutes: at 14:05 UTC a 13:40 report gives (14-13)*60 +
					// 5 - 40 = 25. TAFs (type T) stay valid for 360 minutes.
					if (fields[1].equals("T")) {
						timeLimit = 360;
					}
					// Daten aktuell?
					if ((Integer.parseInt(fields[2]) == now.get(Calendar.DAY_OF_MONTH) && timeDifference < timeLimit)
							|| (timeDifference < 0 && timeDifference + 1440 < timeLimit)) {
						// Accepted when field 2 is today's UTC day of month and the age is under
						// the limit, or when the report is from before midnight: at 00:10 a 23:50
						// report gives -1420, plus 1440 is 20, under 35. The second case does not
						// check the day.
						if (airport.icao != null)
							Logger.debug(String.format("Found valid weather data (%s) for %s (%s)", fields[1], airport.icao, airport.name));
						else
							Logger.debug(String.format("Found valid weather data (%s) for %s", fields[1], airport.name));
						// Set on every accepted line, so the type of the last accepted line
						// decides which QNH pattern is used below.
						airport.autoReportType = fields[1];
						if (fields[1].equals("M"))	// METAR
							airport.metar = String.format("%s %s%sZ %s", fields[0], fields[2], fields[3], fields[7]);
						else if (fields[1].equals("T")) // TAF
							airport.taf = String.format("%s %s%sZ %s", fields[0], fields[2], fields[3], fields[7]);
						else	// sonstiger automatischer Report
							airport.autoReport = String.format("%s %s%sZ %s", fields[0], fields[2], fields[3], fields[7]);
						String rawReport = null;
						if (airport.autoReport != null && airport.autoReport.length() != 0)
							rawReport = airport.autoReport;
						if (airport.metar != null && airport.metar.length() != 0)
							rawReport = airport.metar;
						if (rawReport != null  && rawReport.length() != 0) {
							// QNH im Report ermitteln
							Matcher weatherQMatcher = null;
							// Type S lines are matched with the Q pattern, e.g. Q1013, all others
							// with the QNH pattern, e.g. QNH 1013.
							if (airport.autoReportType.equals("S"))
								weatherQMatcher = Q.matcher(rawReport);
							else
								weatherQMatcher = QNH.matcher(rawReport);
							if (weatherQMatcher.find()) {
								airport.qnh = Float.valueOf(weatherQMatcher.group(1));
								Logger.debug(String.format("QNH from ban.aero: %f", airport.qnh));
							}
						}
					} else {
						Logger.debug(String.format("Too old weather data for %s (%s)", airport.name, fields[3]));
					}
				}
			}
		}
	}

	/**
	 * Queries OpenWeatherMap once per point that still has neither METAR nor automatic report,
	 * formats the response into weatherOWM and takes its pressure as qnh. Any failure for a point,
	 * network or JSON, stores the error text for that point and the loop goes on with the next
	 * one.
	 */
	private void readOpenWeatherMap() {
		JSONObject jsonOWM;
		Calendar wetterZeit = Calendar.getInstance();
		for (int i = 0; i < airports.size(); i++) {
			RoutePoint aProtPunkt = airports.get(i);
			if ((aProtPunkt.metar == null || aProtPunkt.metar.length() == 0)
					&& (aProtPunkt.autoReport == null || aProtPunkt.autoReport
							.length() == 0))
				try {
					Logger.debug(String.format("Getting OpenWeatherData for '%s'", aProtPunkt.name));
					// The URL resource is a format string filled with latitude, longitude, the
					// stored API key and the device language.
					URL openWeatherMapURL = new URL(String.format(parentContext
							.getString(R.string.openWeatherMapURL),
							aProtPunkt.latitude, aProtPunkt.longitude,
							sharedPreferences.getString(
									"openWeatherMapAPIKey", ""),
									Locale.getDefault().getLanguage()));
					URLConnection openWeatherMapConnection = openWeatherMapURL.openConnection();
					InputStream openWeatherMapInputStream = openWeatherMapConnection.getInputStream();
					BufferedReader openWeatherMapDataInputStreamReader = new BufferedReader(
							new InputStreamReader(openWeatherMapInputStream));
					String rawOWMData = "";
					String zeile;
					while ((zeile = openWeatherMapDataInputStreamReader.readLine()) != null) {
						rawOWMData += zeile.trim();
					}
					openWeatherMapDataInputStreamReader.close();
					openWeatherMapInputStream.close();

					Logger.debug("Got data. Parsing them");

					jsonOWM = new JSONObject(rawOWMData);
					long dateOWM = jsonOWM.getLong("dt");
					// dt is in seconds since the epoch; wetterZeit uses the default time zone, so
					// the hour and minute shown are local time.
					wetterZeit.setTimeInMillis(dateOWM * 1000);
					JSONObject owmMain = jsonOWM.getJSONObject("main");
					JSONObject owmWeather = jsonOWM.getJSONArray("weather")
							.getJSONObject(0);
					JSONObject owmClouds = jsonOWM.getJSONObject("clouds");
					JSONObject owmWind = jsonOWM.getJSONObject("wind");

					// Windinfo
					String windinfo;
					// Speeds in m/s are scaled by 1.94384 and floored, so 5.7 gives 11. Without deg
					// the wind is variable. A gust takes precedence over calm, and a scaled speed of
					// 0 reports calm.
					if (!owmWind.has("deg")) {
						// Keine Windrichtung
						windinfo = String.format(
								parentContext.getString(R.string.owmWindVariable),
								(int) Math.floor(owmWind.getDouble("speed") * 1.94384));
					} else if (owmWind.has("gust")) {
						// Boeen
						windinfo = String.format(
								parentContext.getString(R.string.owmWindGust),
								owmWind.getInt("deg"),
								(int) Math.floor(owmWind.getDouble("speed") * 1.94384),
								(int) Math.floor(owmWind.getDouble("gust") * 1.94384));
					} else if ((int) Math.floor(owmWind.getDouble("speed") * 1.94384) == 0) {
						// Windstille
						windinfo = parentContext.getString(R.string.owmWindCalm);
					} else {
						// Richtung und Geschwindigkeit
						windinfo = String.format(
								parentContext.getString(R.string.owmWind),
								owmWind.getInt("deg"),
								(int) Math.floor(owmWind.getDouble("speed") * 1.94384));
					}
					// pressure is read as an int, so any fraction is dropped.
					aProtPunkt.qnh = owmMain.getInt("pressure");
					Logger.debug(String.format("QNH from OWM: %f", aProtPunkt.qnh));
					// Age in minutes is now minus dt; dew point is approximated as temp minus (100
					// - humidity) / 5 in integer arithmetic, so 20 degrees at 70 % gives 14;
					// visibility is integer-divided by 1000, so 9999 m shows 9.
					aProtPunkt.weatherOWM = String
							.format(parentContext.getString(R.string.owmString),
									jsonOWM.getString("name"),
									wetterZeit.get(Calendar.HOUR_OF_DAY),
									wetterZeit.get(Calendar.MINUTE),
									((System.currentTimeMillis() / 1000 - dateOWM) / 60),
									owmMain.getInt("pressure"),
									owmMain.getInt("temp"),
									owmMain.getInt("temp")
											- ((100 - owmMain.getInt("humidity")) / 5),
									jsonOWM.getInt("visibility") / 1000,
									owmClouds.getInt("all"),
									owmWeather.getString("description"),
									windinfo);
				} catch (Exception e) {
					aProtPunkt.weatherOWM = parentContext
							.getString(R.string.errorWeather);
					Logger.notice(e);
				}
		}
	}

	/**
	 * Downloads the NOAA station list, the METAR cycle for the current UTC hour and the TAF cycle
	 * for the current six-hour block. Points without METAR or automatic report then get a METAR
	 * and TAF, first by id and then, for airports, from the nearest station within 20 km. An
	 * IOException at any step keeps whatever maps were filled so far.
	 */
	private void readMETARTAF() {
		Calendar now = Calendar.getInstance();
		// Setting the zone makes the HOUR_OF_DAY reads below return UTC hours.
		now.setTimeZone(TimeZone.getTimeZone("UTC"));

		Pattern Q = Pattern.compile("Q(\\d{3,4})");
		Location pointLocation = new Location("network");
		HashMap<String, Location> airportLocations = new HashMap<String, Location>();
		HashMap<String, String> metars = new HashMap<String, String>();
		HashMap<String, String> tafs = new HashMap<String, String>();
		HashMap<String, String> stationNames = new HashMap<String, String>();

		Logger.debug("Getting METAR and TAF from NOAA");
		
		InputStream NOAAStationInputStream = null;
		InputStream NOAAInputStream = null;
		BufferedReader NOAADataInputStreamReader = null;
		String zeile;
		try {
			URL NOAA_STATIONURL = new URL(
					parentContext.getString(R.string.NOAA_STATIONLIST));
			NOAAStationInputStream = NOAA_STATIONURL.openConnection()
					.getInputStream();
			BufferedReader NOAAStationStreamReader = new BufferedReader(
					new InputStreamReader(NOAAStationInputStream));
			while ((zeile = NOAAStationStreamReader.readLine()) != null) {
				// Empty lines and lines of exactly 16 characters are skipped; the same length
				// filter is applied to all three downloads.
				if (!zeile.isEmpty() && zeile.length() != 16) {
					Location stationLocation = new Location("network");
					String[] felder = zeile.split(";");
					int col_lat = 6;
					if (felder[col_lat].length() <= 3) {
						col_lat++;
					}
					// Positions look like "52-31N". The hemisphere letter is cut, and "52-31"
					// becomes 52 + 31/60 = 52.5167, which is negated for S or W. If field 6 has at
					// most three characters, the position starts one field later.
					String[] posSplit = felder[col_lat].substring(0, felder[col_lat].length() - 1).split("-");

					// Koordinaten umrechnen
					stationLocation.setLatitude(
						Double.parseDouble(posSplit[0])
						+ Double.parseDouble(posSplit[1]) / 60);
					if (felder[col_lat].endsWith("S")) {
						stationLocation.setLatitude(stationLocation.getLatitude() * -1);	// ggf. korrigieren
					}
					posSplit = felder[col_lat + 1].substring(0,
							felder[col_lat + 1].length() - 1).split("-");
					stationLocation.setLongitude(
						Double.parseDouble(posSplit[0])
						+ Double.parseDouble(posSplit[1]) / 60);
					if (felder[col_lat + 1].endsWith("W")) {
						stationLocation.setLongitude(stationLocation.getLongitude() * -1); // ggf. korrigieren
					}
					
					// Field 0 keys both maps and is matched against METAR keys later; field 3 is
					// the name shown for nearby-station METARs.
					airportLocations.put(felder[0], stationLocation);
					stationNames.put(felder[0], felder[3]);
				}
			}
			NOAAStationStreamReader.close();
			NOAAStationInputStream.close();
			
			// The cycle URL is a format string filled with the UTC hour.
			NOAAInputStream = new URL(String.format(
					parentContext.getString(R.string.NOAA_CYCLES),
					now.get(Calendar.HOUR_OF_DAY))).openConnection().getInputStream();
			NOAADataInputStreamReader = new BufferedReader(new InputStreamReader(NOAAInputStream));
							
			while ((zeile = NOAADataInputStreamReader.readLine()) != null) {
				if (!zeile.isEmpty() && zeile.length() != 16) {
					// Keyed by the first four characters of the line; a later line with the same
					// key replaces an earlier one.
					metars.put(zeile.substring(0, 4), zeile);
				}
			}
			NOAADataInputStreamReader.close();
			NOAAInputStream.close();

			// Alle 6 Stunden updaten
			URL tafCycle;
			int updateFrequency = 6;
			String nextCycle = "";
			int currentHour = now.get(Calendar.HOUR_OF_DAY);
			// Hours 18 to 23 keep this default; the branches pick 00 for hours 0-5, 06 for 6-11
			// and 12 for 12-17, so 14 UTC reads the 12 file.
			tafCycle = new URL(parentContext.getString(R.string.NOAA_TAFCYCLE_18));
			if (currentHour >= 0 && currentHour < updateFrequency) {
				tafCycle = new URL(parentContext.getString(R.string.NOAA_TAFCYCLE_00));
			} else if (currentHour >= updateFrequency && currentHour < updateFrequency * 2) {
				tafCycle = new URL(parentContext.getString(R.string.NOAA_TAFCYCLE_06));				
			} else if (currentHour >= updateFrequency * 2 && currentHour < updateFrequency * 3) {
				tafCycle = new URL(parentContext.getString(R.string.NOAA_TAFCYCLE_12));				
			}

			NOAAInputStream = tafCycle.openConnection().getInputStream();
			NOAADataInputStreamReader = new BufferedReader(new InputStreamReader(NOAAInputStream));
			
			// Da es in dem Cycle Files Zeilenumbrueche gibt, erstmal nur die Zeilen einlesen und sammeln
			while ((zeile = NOAADataInputStreamReader.readLine()) != null) {
				zeile = zeile.trim();
				if (zeile.length() != 16)
				{
					if (!zeile.isEmpty()) {
						// Lines are joined without a separator; a blank line ends the record,
						// which is stored under characters 4 to 8 with its first four characters
						// dropped. A record not followed by a blank line is not stored.
						nextCycle += zeile;
					} else {
						if (!nextCycle.isEmpty()) {
							tafs.put(nextCycle.substring(4, 8), nextCycle.substring(4));
							nextCycle = "";
						}
					}
				}
			}
			NOAADataInputStreamReader.close();
			NOAAInputStream.close();

		} catch (IOException e) {
			Logger.warn(e);
		}

		// TAFs are not checked here, so an empty TAF map still lets METARs be assigned.
		if (airportLocations.size() == 0 || metars.size() == 0) {
			Logger.warn("Unable to get data from NOAA");
			return;
		}
		
		for (int i = 0; i < airports.size(); i++) {
			RoutePoint aProtPunkt = airports.get(i);
			if (((aProtPunkt.metar == null) || (aProtPunkt.metar.length() == 0))
					&& ((aProtPunkt.autoReport == null) || (aProtPunkt.autoReport.length() == 0))) {
				Logger.debug(String.format("Searching METAR/TAF for %s/%s", aProtPunkt.icao, aProtPunkt.name));

				String metarName = null;
				// Airports look up their icao directly; compulsory reporting points use the part
				// before the first '-', so "ABCD-1" looks up "ABCD". Other point types get nothing
				// in this pass.
				if (aProtPunkt.type == PointType.AIRPORT) {
					// Wenn das ein ICAO-Flughafen ist, alles einfach
					if (metars.containsKey(aProtPunkt.icao)) {
						aProtPunkt.metar = metars.get(aProtPunkt.icao);
					}
					if (tafs.containsKey(aProtPunkt.icao)) {
						aProtPunkt.taf = tafs.get(aProtPunkt.icao);
					}
				} else if (aProtPunkt.type == PointType.COMPULSORY_REPORTING_POINT) {
					if (aProtPunkt.icao.indexOf('-') != -1) {
						metarName = aProtPunkt.icao.substring(0, aProtPunkt.icao.indexOf('-'));
					} else {
						metarName = aProtPunkt.icao;
					}
					if (metars.containsKey(metarName)) {
						aProtPunkt.metar = metars.get(metarName);
					}
					if (tafs.containsKey(metarName)) {
						aProtPunkt.taf = tafs.get(metarName);
					}
				}
			}
			// QNH im METAR ermitteln
			if (aProtPunkt.metar != null && aProtPunkt.metar.length() != 0) {
				// Runs for every point with a METAR, including ones filled by ban.aero, so a QNH
				// found here replaces an earlier one.
				Matcher weatherQMatcher = Q.matcher(aProtPunkt.metar);
				if (weatherQMatcher.find()) {
					aProtPunkt.qnh = Float.valueOf(weatherQMatcher
							.group(1));
					Logger.debug(String.format("QNH from METAR: %f", aProtPunkt.qnh));
				}
			}
		}
		// Reset for each airport below; 100000 m is just a start value above the 20 km radius.
		float metarDist = 100000;
		for (int i = 0; i < airports.size(); i++) {
			RoutePoint aProtPunkt = airports.get(i);
			if (((aProtPunkt.metar == null) || (aProtPunkt.metar.length() == 0))
					&& ((aProtPunkt.autoReport == null) || (aProtPunkt.autoReport.length() == 0))	) {
				Logger.debug(String.format("Searching METAR/TAF for airport near %s/%s", aProtPunkt.icao, aProtPunkt.name));
				if ((aProtPunkt.type == PointType.AIRPORT)
						&& ((aProtPunkt.metar == null) || (aProtPunkt.metar.length() == 0))) {
					pointLocation.setLatitude(aProtPunkt.latitude);
					pointLocation.setLongitude(aProtPunkt.longitude);
					metarDist = 100000;
					// A station qualifies when it is within 20000 m and has a non-empty METAR;
					// each closer one replaces the previous pick, so the nearest wins. The text
					// names the station and its distance rounded to whole kilometres, so 12400 m
					// shows 12.
					for (Map.Entry<String, Location> airportEntry : airportLocations.entrySet()) {
						Location stationLocation = airportEntry.getValue();
						zeile = metars.get(airportEntry.getKey());
						if (stationLocation.distanceTo(pointLocation) < 20000
								&& (zeile != null && zeile.length() != 0)
								&& stationLocation.distanceTo(pointLocation) < metarDist) {
							metarDist = stationLocation.distanceTo(pointLocation);
							aProtPunkt.metar = String.format(
									parentContext.getString(R.string.metarAuto),
									stationNames.get(airportEntry.getKey()),
									Math.round(stationLocation.distanceTo(pointLocation) / 1000),
									zeile);
						}
					}
					// QNH im METAR ermitteln
					if (aProtPunkt.metar != null && aProtPunkt.metar.length() != 0) {
						Matcher weatherQMatcher = Q.matcher(aProtPunkt.metar);
						if (weatherQMatcher.find()) {
							aProtPunkt.qnh = Float.valueOf(weatherQMatcher
									.group(1));
							Logger.debug(String.format("QNH from METAR: %f",aProtPunkt.qnh));
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the airports list and fills it in a fixed order: ban.aero is downloaded first because
	 * its lines supply the automatic stations inserted into the list, and readBanAero runs before
	 * readMETARTAF and readOpenWeatherMap because those skip points that already have a METAR or
	 * automatic report.
	 */
	private void getWeather() {
		Location pointLocation = new Location("");
		Location airportLocation = new Location("");
		
		// First read data from ban.aero
		getBanAeroData();
		
		// Without a point, the airports on the route are used; with one, the point comes first,
		// followed by airports within 20000 m of it, with duplicate dbIDs left out.
		if (point == null) // Airportdaten ermitteln
			airports = MainActivity.getAirportsOnRoute(10000, false, true);
		else // POI Daten ermitteln
		{
			pointLocation.setLatitude(point.latitude);
			pointLocation.setLongitude(point.longitude);

			ArrayList<RoutePoint> airports_tmp = MainActivity
					.getAirportsNearCoordinates(pointLocation, 20000, false);

			airports = new ArrayList<RoutePoint>();
			ArrayList<Integer> airports_db = new ArrayList<Integer>();

			airports.add(point);
			airports_db.add(point.dbID);

			for (int i = 0; i < airports_tmp.size(); i++) {
				if (!airports_db.contains(airports_tmp.get(i).dbID)) {
					airports.add(airports_tmp.get(i));
					airports_db.add(airports_tmp.get(i).dbID);
				}
			}
		}

		// For each entry, every type S ban.aero station within 20000 m is inserted right after it
		// unless an AUTOSTATION with that id is already in the list. Inserted entries are visited
		// by later iterations too, and several stations found for one entry end up in reverse feed
		// order because each goes to i+1.
		for (int i = 0; i < airports.size(); i++) {
			pointLocation.setLatitude(airports.get(i).latitude);
			pointLocation.setLongitude(airports.get(i).longitude);
			for (int j=0; j<banAeroReports.size(); ++j) {
				String[] data;
				boolean skip = false;
				data = banAeroReports.get(j).split(";");
				airportLocation.setLatitude(Float.valueOf(data[4]));
				airportLocation.setLongitude(Float.valueOf(data[5]));
				for (int k=0; k<airports.size(); ++k) {
					if (airports.get(k).type == PointType.AUTOSTATION && airports.get(k).icao.equals(data[0])) {
						skip = true;
					}
				}
				if (!skip && data[1].equals("S") && airportLocation.distanceTo(pointLocation) < 20000) {
					Logger.debug(String.format("Found automatical station %s (%s)", data[0], data[6]));
					RoutePoint wp = new RoutePoint();
					wp.latitude = airportLocation.getLatitude();
					wp.longitude = airportLocation.getLongitude();
					wp.name = data[6];
					wp.icao = data[0];
					wp.type = PointType.AUTOSTATION;
					airports.add(i+1, wp);
				}
			}
		}			

		// Daten vom ban.aero auslesen, sofern sie noch aktuell sind
		readBanAero();
		
		// Now download from NOAA directly
		readMETARTAF();

		// OpenWeatherMap nur abfragen, wenn ein API-Key gesetzt ist
		if (sharedPreferences.getString("openWeatherMapAPIKey", "").length() != 0) {
			readOpenWeatherMap();
		}
		Logger.notice("Got weather");
	}

	/**
	 * Dismisses the dialog, stores the result, then posts a message whose handler throws; that
	 * unwinds the nested loop in showDialog and lets it return the result.
	 */
	public void endDialog(int result) {
		dismiss();
		dialogResult = result;
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}

	/**
	 * Blocks the caller by running a message loop inside this call: Looper.loop keeps dispatching
	 * other messages until the handler throws, the RuntimeException is caught here and
	 * dialogResult is returned. The Handler binds to the calling thread's looper, so this has to
	 * be called on a looper thread.
	 */
	public int showDialog() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				throw new RuntimeException();
			}
		};

		super.show();

		try {
			Looper.getMainLooper();
			Looper.loop();
		} catch (RuntimeException e2) {
		}

		return dialogResult;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel: {
			endDialog(0);
			break;
		}
		default:
			Logger.notice("Unknown action clicked");
			break;
		}

	}

	/**
	 * Runs getWeather off the UI thread and switches the views afterwards; any exception from
	 * getWeather, including parse errors in the ban.aero and NOAA data, only sets hasError.
	 */
	class WeatherAsync extends AsyncTask<Void, Integer, String> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
		 */
		private boolean hasError = false;

		@Override
		protected String doInBackground(Void... params) {
			try {
				getWeather();
			} catch (Exception e) {
				hasError = true;
				Logger.notice(e);
			}
			return "PostExecute";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On error, the list and the wait text are hidden and the error text is shown;
			// otherwise the list gets an adapter over airports.
			if (hasError) {
				weather.setVisibility(View.GONE);
				wait.setVisibility(View.GONE);
				errors.setVisibility(View.VISIBLE);
			} else {
				WeatherListAdapter adapter = new WeatherListAdapter(mainActivity, airports);
				weather.setAdapter(adapter);
				ViewGroup.LayoutParams params = weather.getLayoutParams();
				// The height becomes the sum of all measured item heights, so it is tall enough
				// for every entry, plus 20 dp of padding, which is 60 px at a dp of 3.0.
				params.height = 0;
				// Wir wissen nicht, wie hoch die Listen sind,
				// nutzen Adapter um die Hoehe eines Eintrags zu ermitteln
				for (int i = 0; i < airports.size(); i++) {
					View listItem = adapter.getView(i, null, weather);
					listItem.measure(1000, View.MeasureSpec.UNSPECIFIED);
					params.height += listItem.getMeasuredHeight();
				}
				params.height += (int) (dp * 20);
				weather.setLayoutParams(params);
				weather.setVisibility(View.VISIBLE);
				wait.setVisibility(View.GONE);
			}
		}
	}
}
