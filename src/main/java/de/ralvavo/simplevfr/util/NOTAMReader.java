/*
 * Fetches NOTAMs from two remote sources and stores them in the local airspaces database. For the
 * AutoRouter service, getARToken obtains or reuses a bearer token held in MainActivity.arToken and
 * in shared preferences. getDataFromAutoRouter and createRestrictedAreaPerNOTAM send that token as
 * an Authorization header, so getARToken must run first. For the FAARalvavo server, requests carry
 * MainActivity.deviceUUID; one method refreshes named locations from JSON, the other downloads a
 * zipped SQLite file for every installed map region. getDataFromFAARalvavo and
 * createRestrictedAreaPerNOTAM store circles (and, in the former, polygons) as comma-separated
 * coordinate lists in notamAreas, and getDataFromFAARalvavo puts NOTAMs without such a shape in
 * notams.
 */
package de.ralvavo.simplevfr.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class NOTAMReader {
	
	public NOTAMReader() {}
	
	/**
	 * Either leaves a usable token in MainActivity.arToken and arTokenExpire (epoch milliseconds)
	 * or throws. A cached preference token is loaded first and dropped once its expiry has passed.
	 * Without a valid one it logs in and persists the new token only after the version endpoint
	 * reports auth as true; otherwise it re-checks the cached token against that same endpoint.
	 */
	public void getARToken(Context contextAR) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(contextAR.getString(R.string.dateTimeFormat));
		SharedPreferences prefAR = PreferenceManager
				.getDefaultSharedPreferences(contextAR);
		// Both keys are written together below, so an expiry exists whenever a token does; the 0
		// default would count as expired.
		if( prefAR.contains("CACHE_ARTOKEN")) {
			MainActivity.arToken = prefAR.getString("CACHE_ARTOKEN", null);
			MainActivity.arTokenExpire = prefAR.getLong("CACHE_ARTOKENEXPIRE", 0);
			if( MainActivity.arTokenExpire > System.currentTimeMillis()) {
				Logger.warn("Using cached AutoRouter Token");
			} else {
				Logger.warn(String.format("Cached AutoRouter Token expired at %s",
					sdf.format(MainActivity.arTokenExpire)));
				MainActivity.arToken = null;
				MainActivity.arTokenExpire = 0;
			}
		}
		// Also true when nothing was cached. loginToAutoRouter either returns true or throws, so
		// the access check below runs whenever it returns.
		if( MainActivity.arToken == null || MainActivity.arTokenExpire < System.currentTimeMillis()) {
			if( loginToAutoRouter(contextAR,
					prefAR.getString("autorouterLogin", ""),
					prefAR.getString("autorouterPassword", ""))) {
				Logger.debug(String.format("Checking access to AutoRouter"));
				HashMap<String, String> headers = new HashMap<String, String>();

				headers.put("Content-Type", "application/json");
				headers.put("Authorization", String.format("Bearer %s", MainActivity.arToken));

				// Retrieve data from URL
				String json = RemoteFile.loadStringFromURL(contextAR,
						contextAR.getString(R.string.versionAutoRouterURL), headers, 60000);
				JSONObject versionAR = new JSONObject(json);
				// JSONObject.getString turns a boolean true into "true", so a JSON boolean or
				// string both pass; a missing auth key throws JSONException.
				if( versionAR.getString("auth").equals("true")) {
					SharedPreferences.Editor e = prefAR.edit();
					e.putString("CACHE_ARTOKEN", MainActivity.arToken);
					e.putLong("CACHE_ARTOKENEXPIRE", MainActivity.arTokenExpire);
					// commit writes synchronously, so the token is stored before the method
					// returns.
					e.commit();
				} else {
					// Clearing before throwing keeps a rejected token from being reused in memory
					// by later calls.
					MainActivity.arToken = null;
					MainActivity.arTokenExpire = 0;
					Logger.crit(String.format("Unable to check Token in AutoRouter"));
					throw new Exception("Unable to login");
				}
			}
		} else {
			// Login using cached token
			Logger.debug("Checking AutoRouter Token");
			HashMap<String, String> headers = new HashMap<String, String>();

			headers.put("Content-Type", "application/json");
			headers.put("Authorization", String.format("Bearer %s", MainActivity.arToken));

			// Retrieve data from URL
			String json = RemoteFile.loadStringFromURL(contextAR,
					contextAR.getString(R.string.versionAutoRouterURL), headers, 60000);
			JSONObject versionAR = new JSONObject(json);
			// A cached token is only checked here, not written again; a rejection clears it in
			// memory, while the preference entry stays until it expires.
			if( versionAR.getString("auth").equals("true")) {
				// Ok
			} else {
				MainActivity.arToken = null;
				MainActivity.arTokenExpire = 0;
				Logger.crit(String.format("AutoRouter Token invalid"));
				throw new Exception("Unable to login");
			}
		}
		Logger.debug(String.format("Using AutoRouter Token valid until %s",
				sdf.format(MainActivity.arTokenExpire)));
	}
	
	/**
	 * Posts a client-credentials form with the login as client_id and the password as
	 * client_secret. expires_in is read as seconds, so 3600 gives an expiry of now plus 3,600,000
	 * ms. A reply without access_token throws, so the method only ever returns true.
	 */
	private boolean loginToAutoRouter(Context contextParam, String loginAutorouter, String passwordAutorouter) throws Exception {
		// Authenticate against AutoRouter

		boolean loginSuccessful;
		SimpleDateFormat sdf = new SimpleDateFormat(contextParam.getString(R.string.dateTimeFormat));
		// URL encoding keeps characters such as & or = in the credentials from splitting the form
		// fields.
		String post = String.format("grant_type=client_credentials&client_id=%s&client_secret=%s",
				URLEncoder.encode(loginAutorouter, "UTF-8"),
				URLEncoder.encode(passwordAutorouter, "UTF-8"));
		Logger.debug(String.format("Login on Autorouter as '%s'", loginAutorouter));
		String json = RemoteFile.loadStringFromURLWithPostData(contextParam,
				contextParam.getString(R.string.notamAutoRouterLoginURL),
				post, 10000);
		loginSuccessful = true;
		JSONObject tokenAR = new JSONObject(json);
		if( tokenAR.has("access_token")) {
			MainActivity.arToken = tokenAR.getString("access_token");
			MainActivity.arTokenExpire = tokenAR.getLong("expires_in") * 1000L + System.currentTimeMillis();
			Logger.debug(String.format("Bearer valid until %s",
				sdf.format(MainActivity.arTokenExpire)));
		} else {
			throw new Exception("Unable to login");
		}
		return loginSuccessful;
	}

	/**
	 * Sends the current token, so callers must have run getARToken first. The FIR list becomes
	 * quoted, comma-separated items: EDMM and LOVV give "EDMM","LOVV", and an empty list gives an
	 * empty string. The URL template also receives the current time in epoch seconds. The whole
	 * parsed reply is returned; its total field is read here, so a reply without it throws
	 * JSONException.
	 */
	public JSONObject getDataFromAutoRouter(Context context, ArrayList<String> firs) throws JSONException, InterruptedException {
		// Retrieve NOTAM data for selected FIRs and parse JSON returned data
		int i;

		HashMap<String, String> headers = new HashMap<String, String>();

		headers.put("Content-Type", "application/json");
		headers.put("Authorization", String.format("Bearer %s", MainActivity.arToken));

		Logger.debug("Using AutoRouter Token");

		String firQueryList = "";

		for( i = 0; i < firs.size(); i++) {
			if( firQueryList.length() != 0 ) {
				firQueryList += ",";
			}
			firQueryList += "\"" + firs.get(i) + "\"";
		}

		// Retrieve data from URL
		String json = RemoteFile.loadStringFromURL(context,
				String.format(context.getString(R.string.notamAutoRouterURL),
						firQueryList,
						System.currentTimeMillis() / 1000 ), headers, 60000);

		Logger.debug("Decoding JSON");
		JSONObject locations = new JSONObject(json);

		Logger.debug(String.format("Read %d NOTAMs", locations.getInt("total")));

		System.gc();
		return locations;
	}

	public static final int MAX_AIRFIELD_PER_QUERY = 10;
	
	/**
	 * Refreshes the notams table for the given locations, using the emulator URL when
	 * Storage.isEmulator() is true. The old rows of those airports are deleted and the reply rows
	 * inserted inside one transaction, so readers see the swap only at endTransaction.
	 */
	public JSONObject getDataFromFAARalvavoByLocations(Context context, ArrayList<String> locations) throws Exception, JSONException, InterruptedException {
		// Retrieve NOTAMs for the given locations and save them in the local database

		SQLiteDatabase db = null;
		int i;

		HashMap<String, String> headers = new HashMap<String, String>();

		headers.put("Device", MainActivity.deviceUUID);

		String locationQueryList = "";

		for( i = 0; i < locations.size(); i++) {
			if( locationQueryList.length() != 0 ) {
				locationQueryList += ",";
			}
			locationQueryList += "\"" + locations.get(i) + "\"";
		}
		String serverURL = String.format(context.getString(R.string.notamFAARalvavoLocationsURL), locationQueryList);
		if( Storage.isEmulator()) {
			serverURL = String.format(context.getString(R.string.notamFAARalvavoLocationsURLEmulator), locationQueryList);
		}
		// Retrieve data from URL
		String json = RemoteFile.loadStringFromURL(context,
				serverURL,
				headers, 60000);

		Logger.debug("Decoding JSON");
		JSONObject notamsReply = new JSONObject(json);


		AirspacesDBHelper helper = new AirspacesDBHelper(context);
		db = helper.getWritableDatabase();
		
		db.beginTransaction();
		
		// Save NOTAMs
		int j;
		// Deletes by the requested names only; a reply row whose first itema matches none of them
		// is inserted without any older copy being removed.
		for( j = 0; j < locations.size(); j++) {
			db.delete("notams", "airport = ?",
				new String[] { locations.get(j) });
		}

		JSONArray rows = notamsReply.getJSONArray("rows");
		for (i = 0; i < rows.length(); i++) {
			long newRowId = -1;
			JSONObject row = rows.getJSONObject(i);

			ContentValues values = new ContentValues();
			values.put("id", row.getInt("id"));
			// Only the first entry of itema is kept, both as airport and as itema.
			values.put("airport", row.getJSONArray("itema").getString(0));
			values.put("timestamp", System.currentTimeMillis());
			values.put("startvalidity", String.valueOf(row.getInt("startvalidity")));
			values.put("endvalidity", String.valueOf(row.getInt("endvalidity")));
			values.put("lat", row.getString("deglat"));
			values.put("lon", row.getString("deglon"));
			values.put("modified", String.valueOf(row.getInt("modified")));
			values.put("fir", row.getString("fir").trim());
			values.put("code23", row.getString("code23").trim());
			values.put("code45", row.getString("code45").trim());
			values.put("traffic", row.getString("traffic").trim());
			values.put("purpose", row.getString("purpose").trim());
			values.put("scope", row.getString("scope").trim());
			// lower and upper are multiplied by 100, e.g. 45 is stored as "4500".
			values.put("lower", String.valueOf(row.getInt("lower") * 100));
			values.put("upper", String.valueOf(row.getInt("upper") * 100));
			values.put("itema", row.getJSONArray("itema").getString(0));
			values.put("iteme", row.getString("iteme"));
			values.put("nof", row.getString("nof").trim());
			values.put("series", row.getString("series"));
			values.put("number", row.getString("number"));
			values.put("year", row.getString("year"));
			values.put("type", row.getString("type"));

			// Check if the NOTAM is already present
			String query = "SELECT COUNT(*) FROM notams WHERE series = ? AND number = ? AND year = ?";
			// The count runs inside the open transaction, so it also sees rows inserted earlier in
			// this loop, and a NOTAM repeated in the reply is stored once.
			Cursor countCursor = db.rawQuery(query, new String[] { row.getString("series"), row.getString("number"), row.getString("year") });
			boolean recordExists = countCursor.moveToFirst() && countCursor.getInt(0) != 0;
			countCursor.close();
			if(recordExists) {
				Logger.warn(String.format("NOTAM %d already present (%s%s/%s)",
						row.getInt("id"),
						row.getString("series"), row.getString("number"), row.getString("year")));
			} else {
				newRowId = db.insert("notams", null, values);
				
				// A failed insert aborts the whole refresh with an exception instead of skipping
				// the row.
				if (newRowId == -1) {
					Logger.notice(String.format("Unable to save NOTAM with ID %s", row.getInt("id")));
					Logger.notice(values.toString());
					throw new Exception("ERROR");
				}
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();

		Logger.debug(String.format("Read %d NOTAMs", notamsReply.getInt("total")));

		System.gc();
		return notamsReply;
	}

	/**
	 * Replaces both NOTAM tables with a zipped SQLite file covering all installed regions. Region
	 * keys come from the map file names. The file is downloaded and extracted into
	 * MainActivity.dataDir, and each row is classified as a circle, a polygon or plain before
	 * insertion. Temporary files are deleted before the commit.
	 */
	public void getDataFromFAARalvavo(Context context) throws Exception, JSONException, InterruptedException {
		// Retrieve NOTAMs for the installed countries
		// Parse NOTAMs and save data in the local database

		SQLiteDatabase sdb = null;
		SQLiteDatabase ndb = null;
		int i;

		// Matches coordinate pairs such as 483015N0121530E; groups 3 and 4 hold the latitude and
		// longitude of a pair.
		String latLonRegexPattern = "(((\\d+[NS])(\\d+[EW]))+)";
		Pattern latLonPattern = Pattern.compile(latLonRegexPattern, Pattern.MULTILINE);

		HashMap<String, String> headers = new HashMap<String, String>();

		headers.put("Device", MainActivity.deviceUUID);

		String locationQueryList = "";

		File dir = new File(MainActivity.mapDir);
		int installedCountries = 0;
		if(dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if(files != null) {
				for(i = 0; i < files.length; i++) {
					if (files[i].getName().endsWith(".db") || files[i].getName().endsWith(".dbzip")) {
						// The key is the name up to its first dot, e.g. XY.dbzip gives XY; a
						// region present as both .db and .dbzip adds its key twice.
						String airportKey = files[i].getName().substring(0, files[i].getName().indexOf("."));
						if( locationQueryList.length() != 0 ) {
							locationQueryList += ",";
						}
						locationQueryList += "\"" + airportKey + "\"";
						installedCountries++;
					}
				}
			}
		}
		Logger.warn(String.format("Retrieving NOTAMs for %d countries", installedCountries));

		String serverURL = String.format(context.getString(R.string.notamFAARalvavoURL), locationQueryList, "SQLITEZIP");
		if( Storage.isEmulator()) {
			serverURL = String.format(context.getString(R.string.notamFAARalvavoURLEmulator), locationQueryList, "SQLITEZIP");
		}
		// Retrieve data from URL
		if(!RemoteFile.loadFileFromURL(context, serverURL, headers,
				MainActivity.dataDir + "/notamsTMP.db.zip",
				null, null,0, 2000)) {
			throw new Exception("Unable to get NOTAMs");
		}
		Logger.debug("Got NOTAM data. Extracting them...");
		// Unpacks to notamsTMP.db, which NOTAMsDBHelper opens below.
		if(!ZipUtils.openZIPDB(MainActivity.dataDir + "/notamsTMP.db.zip",
				MainActivity.dataDir + "/notamsTMP.db")) {
			throw new Exception("Unable to extract NOTAMs data");
		}
		// Open local DB for airspaces info
		AirspacesDBHelper helper = new AirspacesDBHelper(context);
		sdb = helper.getWritableDatabase();
		
		sdb.beginTransaction();
		// Both tables are emptied inside the transaction, so the old data stays visible to other
		// readers until the commit.
		sdb.delete("notamAreas", null, null);
		sdb.delete("notams", "", null);

		NOTAMsDBHelper nhelper = new NOTAMsDBHelper(context, MainActivity.dataDir + "/notamsTMP.db");
		ndb = nhelper.getReadableDatabase();
		Cursor nCursor = null;

		// The loop reads columns by position, so this order matters: 13 is deglon, 14 deglat, 17
		// radius, 25 text, 26 icaoLocation, 27 is_fir_notam and 28 nof.
		String query = "SELECT " +
				"id, series, number, year, type, fir, code23, code45, traffic, purpose, scope, " +
				"lower, upper, deglon, deglat, lon, lat, radius, nelon, nelat, swlon, swlat, " +
				"startvalidity, endvalidity, modified, text, icaoLocation, is_fir_notam, nof " +
				"FROM notams\n";
		nCursor = ndb.rawQuery(query, null);
		if(nCursor.moveToFirst()) {
			long newRowId = -1;

			do {
				boolean isCentered;
				boolean isArea;
				String lats, lons;
				// The bounds are widened by each polygon or circle point below; for plain NOTAMs
				// they keep these start values and are not stored.
				double minLat = 90.0, maxLat = 0.0;
				double minLon = 180.0, maxLon = 0.0;
				double currentLat, currentLon;
				String latLonPart;

				// For plain NOTAMs, lats and lons keep the deglat and deglon strings and end up in
				// the lat and lon columns.
				lats = nCursor.getString(14);
				lons = nCursor.getString(13);
				isArea = false;

				// A circle is assumed when column 27 is 1 and the text mentions CENTERED, or TEMPO
				// together with AREA, or when column 27 is 0 and the text mentions both CENTERED
				// and RADIUS.
				isCentered = nCursor.getInt(27) == 1 && nCursor.getString(25).contains("CENTERED");
				isCentered |= nCursor.getInt(27) == 0 && nCursor.getString(25).contains("CENTERED") && nCursor.getString(25).contains("RADIUS");
				isCentered |= nCursor.getInt(27) == 1 && nCursor.getString(25).contains("TEMPO") && nCursor.getString(25).contains("AREA");
				// Text with FOLLOW or FLW plus AREA but no RADIUS is read as a polygon, which
				// overrides the circle flag.
				if(nCursor.getString(25).contains("FOLLOW") || nCursor.getString(25).contains("FLW")) {
					if(nCursor.getString(25).contains("AREA")) {
						if (!nCursor.getString(25).contains("RADIUS")) {
							// Polygon given by a list of coordinates
							isCentered = false;
							// Line breaks, each with one following space, are removed first so
							// that a coordinate wrapped across lines, e.g. "4830" then "15N",
							// joins into 483015N.
							Matcher m = latLonPattern.matcher(nCursor.getString(25).replaceAll("\\n ", "").replaceAll("\\n", ""));

							lats = "";
							lons = "";
							while (m.find()) {
								latLonPart = m.group(3);
								// DDMM[SS] latitude: 483015N gives 48 + 30/60 + 15/3600 =
								// 48.504167, a five-character 4830N skips the seconds and gives
								// 48.5, and S makes the value negative.
								currentLat = Double.parseDouble(latLonPart.substring(0, 2)) + Double.parseDouble(latLonPart.substring(2, 4)) / 60.0;
								if (latLonPart.length() > 6) {
									currentLat += Double.parseDouble(latLonPart.substring(4, 6)) / 3600.0;
									if (latLonPart.substring(6).equals("S")) {
										currentLat *= -1.0;
									}
								} else {
									if (latLonPart.substring(4).equals("S")) {
										currentLat *= -1.0;
									}
								}
								latLonPart = m.group(4);
								// DDDMM[SS] longitude: 0121530E gives 12 + 15/60 + 30/3600 =
								// 12.258333, 01215E gives 12.25, and W makes the value negative.
								currentLon = Double.parseDouble(latLonPart.substring(0, 3)) + Double.parseDouble(latLonPart.substring(3, 5)) / 60.0;
								if (latLonPart.length() > 7) {
									currentLon += Double.parseDouble(latLonPart.substring(5, 7)) / 3600.0;
									if (latLonPart.substring(7).equals("W")) {
										currentLon *= -1.0;
									}
								} else {
									if (latLonPart.substring(5).equals("W")) {
										currentLon *= -1.0;
									}
								}

								// Locale.US keeps a dot as the decimal separator because the comma
								// separates list items; the leading comma of the first item is cut
								// off after the loop.
								lats += String.format(Locale.US, ",%f", currentLat);
								lons += String.format(Locale.US, ",%f", currentLon);

								if (currentLat > maxLat) {
									maxLat = currentLat;
								}
								if (currentLat < minLat) {
									minLat = currentLat;
								}
								if (currentLon > maxLon) {
									maxLon = currentLon;
								}
								if (currentLon < minLon) {
									minLon = currentLon;
								}
							}
							// At least one pair must have matched; otherwise isArea stays false
							// and the row is handled as a plain NOTAM.
							if (lats.length() > 1) {
								lats = lats.substring(1);
								lons = lons.substring(1);
								isArea = true;
							}
						}
					}
				}

				double lat = nCursor.getDouble(14);
				double lon = nCursor.getDouble(13);
				// Longitudes of 180 or more are mapped by (lon - 180) × -1, e.g. 190 becomes -10.
				if( lon >= 180 ) {
					lon = (lon - 180) * -1;
				}
				if(isCentered) {
					// The radius column is treated as nautical miles and converted to metres, e.g.
					// 5 becomes 9260.
					double radius = nCursor.getDouble(17);
					radius *= 1852;

					GeoPoint pivotPoint = new GeoPoint(lat, lon);
					
					double angle = 0.0;
					GeoPoint pointCircle;

					lons = "";
					lats = "";
					// Builds 360 points, one per degree of bearing from 0 to 359;
					// GeoPoint.destinationPoint takes metres and degrees, and the first point is
					// not repeated at the end.
					while(angle < 360) {
						pointCircle = pivotPoint.destinationPoint(radius, angle);
						lats += String.format(Locale.US, ",%f", pointCircle.getLatitude());
						lons += String.format(Locale.US, ",%f", pointCircle.getLongitude());

						if (pointCircle.getLatitude() > maxLat) {
							maxLat = pointCircle.getLatitude();
						}
						if (pointCircle.getLatitude() < minLat) {
							minLat = pointCircle.getLatitude();
						}
						if (pointCircle.getLongitude() > maxLon) {
							maxLon = pointCircle.getLongitude();
						}
						if (pointCircle.getLongitude() < minLon) {
							minLon = pointCircle.getLongitude();
						}

						angle += 1.0;
					}
					lats = lats.substring(1);
					lons = lons.substring(1);
				}
				
				
				ContentValues values = new ContentValues();
				
				// Write data in DB
				values.put("id", nCursor.getInt(0));
				values.put("series", nCursor.getString(1));
				values.put("number", nCursor.getString(2));
				values.put("year", nCursor.getString(3));
				values.put("type", nCursor.getString(4));
				values.put("fir", nCursor.getString(5));
				values.put("nof", nCursor.getString(28));
				values.put("code23", nCursor.getString(6));
				values.put("code45", nCursor.getString(7));
				values.put("traffic", nCursor.getString(8));
				values.put("purpose", nCursor.getString(9));
				values.put("scope", nCursor.getString(10));
				values.put("lower", String.valueOf(nCursor.getInt(11) * 100));
				values.put("upper", String.valueOf(nCursor.getInt(12) * 100));
				values.put("startvalidity", nCursor.getString(22));
				values.put("endvalidity", nCursor.getString(23));
				values.put("modified", nCursor.getString(24));
				values.put("itema", nCursor.getString(26));
				values.put("iteme", nCursor.getString(25));
				
				// Check if the NOTAM is already present
				query = "SELECT COUNT(*) FROM notamAreas WHERE series = ? AND number = ? AND year = ?";
				Cursor countCursor = sdb.rawQuery(query, new String[] { nCursor.getString(1), nCursor.getString(2), nCursor.getString(3) });
				boolean recordExists = countCursor.moveToFirst() && countCursor.getInt(0) != 0;
				countCursor.close();
				if(recordExists) {
					Logger.warn(String.format("AREA NOTAM %d already present (%s%s/%s)",
							nCursor.getInt(0),
							nCursor.getString(1), nCursor.getString(2), nCursor.getString(3)));
				} else {
					newRowId = -1;
					// Shaped NOTAMs keep deglat and deglon, after the longitude mapping, as their
					// centre, together with the bounding box and point lists; a failed insert here
					// is only logged.
					if (isCentered || isArea) {
						values.put("centerlat", lat);
						values.put("centerlon", lon);
						values.put("bound_north", maxLat);
						values.put("bound_west", minLon);
						values.put("bound_south", minLat);
						values.put("bound_east", maxLon);
						values.put("lats", lats);
						values.put("lons", lons);
						newRowId = sdb.insert("notamAreas", null, values);
						if (newRowId == -1) {
							Logger.notice(String.format("Unable to save NOTAM/Area with ID %d", nCursor.getInt(0)));
						}
					} else {

						// Unlike notamAreas above, a failed insert into notams aborts the whole
						// refresh with an exception.
						values.put("lat", lats);
						values.put("lon", lons);
						values.put("airport", nCursor.getString(26));

						values.put("timestamp", System.currentTimeMillis());
						newRowId = sdb.insert("notams", null, values);

						if (newRowId == -1) {
							Logger.notice(String.format("Unable to save NOTAM with ID %d", nCursor.getInt(0)));
							Logger.notice(values.toString());
							throw new Exception("ERROR");
						}
					}
				}
			} while(nCursor.moveToNext());
		}
		nCursor.close();
		ndb.close();

		(new File(MainActivity.dataDir + "/notamsTMP.db")).delete();
		(new File(MainActivity.dataDir + "/notamsTMP.db.zip")).delete();

		sdb.setTransactionSuccessful();
		sdb.endTransaction();
		sdb.close();
	}

	/**
	 * Rebuilds notamAreas with a circle for every CENTERED NOTAM that the AutoRouter service
	 * returns for the FIRs of all installed map regions. Each FIR is fetched with its own call,
	 * which needs the token from getARToken. All rows are collected before the table is cleared.
	 */
	public void createRestrictedAreaPerNOTAM(Context context) throws JSONException, InterruptedException {
		JSONArray allFirRows = new JSONArray();
		ArrayList<String> validFIRList = new ArrayList<>();
		// Expects text like "5NM RADIUS CENTERED ON 483015N 0121530E" followed by a space, comma
		// or dot. The seconds may be left out, as in "4830N 01215E".
		String radiusRegexPattern = ".*\\ +([\\d\\w]+)\\ +RADIUS\\ +CENTERED\\ +ON\\ +(\\d+[NS])\\ +(\\d+[EW])[\\.,\\ ]+";
		Pattern radiusPattern = Pattern.compile(radiusRegexPattern);
		
		AirspacesDBHelper helper = new AirspacesDBHelper(context);
		
		// Compile here the list of FIR of selected maps
		File dir = new File(MainActivity.mapDir);
		if(dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			int i, j;
			if(files != null) {
				for(i = 0; i < files.length; i++) {
					if (files[i].getName().endsWith(".db") || files[i].getName().endsWith(".dbzip")) {
						String airportKey = files[i].getName().substring(0, files[i].getName().indexOf("."));
						Logger.debug(String.format("Found installed region '%s'\n", airportKey));
						// Needs a string-array resource named FIRS_<key>; getIdentifier returns 0
						// when none exists, and getStringArray then throws
						// Resources.NotFoundException.
						int idFIRList = context.getResources().getIdentifier("FIRS_" + airportKey, "array", context.getPackageName());
						String[] regionFIRs = context.getResources().getStringArray(idFIRList);
						for(j = 0; j < regionFIRs.length; j++) {
							Logger.debug(String.format("Adding FIR '%s'\n", regionFIRs[j]));
							validFIRList.add(regionFIRs[j]);
						}
 					}
				}
			}
		}

		for( int fi = 0; fi < validFIRList.size(); fi++) {
			// Retrieve data for the FIR, contained into the big json
			JSONObject notamData = getDataFromAutoRouter(context, new ArrayList<String>(Collections.singletonList(validFIRList.get(fi))));

			JSONArray rowsAR = notamData.getJSONArray("rows");
			Logger.warn(String.format("Got %d rows", rowsAR.length()));
			for (int i = 0; i < rowsAR.length(); i++) {
				allFirRows.put(rowsAR.get(i));
			}
		}


		Logger.warn(String.format("Got %d NOTAMs", allFirRows.length()));


		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		// The table is cleared only after every FIR was fetched, so a failed request leaves the
		// old areas in place.
		db.delete("notamAreas", null, null);

		for (int i = 0; i < allFirRows.length(); i++) {
			long newRowId = -1;

			JSONObject row = allFirRows.getJSONObject(i);
			GeoPoint pivotPoint;
			String text = row.getString("iteme");
			// Only rows whose item E mentions CENTERED become circles; all others are skipped.
			if(text.contains("CENTERED")) {
				double center_lat, center_lon;
				long lowerAlt = row.getInt("lower");
				long upperAlt = row.getInt("upper");
				// Raw lat and lon are scaled so that 2^30 maps to 90 degrees, e.g. 536870912 gives
				// 45.0.
				center_lat = row.getDouble("lat") * 90 / (1024 * 1024 * 1024);
				center_lon = row.getDouble("lon") * 90 / (1024 * 1024 * 1024);

				double radius_m = row.getDouble("radius");
				Logger.debug(String.format("TEXT: [%s] - lower: %d - upper: %d", text.replaceAll("\\n", " "), lowerAlt, upperAlt));
				// Any zero counts as missing, so a centre lying exactly on the equator or the zero
				// meridian also falls back to text parsing.
				if(center_lat == 0.0D || center_lon == 0.0D || radius_m == 0.0D) {
					// Center or radius missing: parse them from the NOTAM text
					Matcher m = radiusPattern.matcher(text.replaceAll("\\n", " "));
					if(m.find()) {
						// Parse radius, center_lat and center_lon
						String radius = m.group(1);
						// 5NM becomes 5 × 1852 = 9260 m; any other token loses its last character
						// and the rest is taken as metres, e.g. 500M gives 500.
						if(radius.endsWith("NM")) {
							radius_m = Double.parseDouble(radius.substring(0, radius.length() - 2));
							radius_m *= 1852;
						} else {
							radius_m = Double.parseDouble(radius.substring(0, radius.length() - 1));
						}
						radius = m.group(2);
						// Same DDMM[SS] rule as the polygon parser: 483015N gives 48.504167 and
						// 4830N gives 48.5.
						center_lat = Double.parseDouble(radius.substring(0, 2)) + Double.parseDouble(radius.substring(2, 4)) / 60.0 + (radius.length() > 6 ? Double.parseDouble(radius.substring(4, 6)) / 3600.0 : 0);
						if (radius.endsWith("S")) {
							center_lat *= -1.0;
						}
						radius = m.group(3);
						center_lon = Double.parseDouble(radius.substring(0, 3)) + Double.parseDouble(radius.substring(3, 5)) / 60.0 + (radius.length() > 7 ? Double.parseDouble(radius.substring(5, 7)) / 3600.0 : 0);
						if (radius.endsWith("W")) {
							center_lon *= -1.0;
						}
						Logger.debug(String.format("Radius: [%s / %f] - Lat: [%s / %f] - Lng: [%s / %f]",
								m.group(1),
								radius_m,
								m.group(2),
								center_lat,
								m.group(3),
								center_lon));
					} else {
						// Without a match the row's values are kept as they stand, and the circle
						// is still built from them.
						Logger.notice("Unable to parse NOTAM");
					}
				} else {
					// Radius is given in NM
					radius_m *= 1852;
				}
				pivotPoint = new GeoPoint(center_lat, center_lon);
				Logger.debug(String.format("GEO: %f - %f", pivotPoint.getLatitude(), pivotPoint.getLongitude()));
				Logger.debug(String.format("Radius: [%f] - Lat: [%f] - Lng: [%f]",
						radius_m,
						center_lat,
						center_lon));
				double angle = 0.0;
				GeoPoint pointCircle;

				String lats = "";
				String lons = "";
				// 360 points at one-degree bearing steps; unlike getDataFromFAARalvavo, no
				// bounding box or centre is stored.
				while(angle < 360) {
					pointCircle = pivotPoint.destinationPoint(radius_m, angle);
					lats += String.format(Locale.US, ",%f", pointCircle.getLatitude());
					lons += String.format(Locale.US, ",%f", pointCircle.getLongitude());

					angle += 1.0;
				}

				lats = lats.substring(1);
				lons = lons.substring(1);
				ContentValues values = new ContentValues();
				values.put("startvalidity", String.valueOf(row.getInt("startvalidity")));
				values.put("endvalidity", String.valueOf(row.getInt("endvalidity")));
				values.put("modified", String.valueOf(row.getInt("modified")));
				values.put("lats", lats);
				values.put("lons", lons);
				values.put("fir", row.getString("fir").trim());
				values.put("code23", row.getString("code23").trim());
				values.put("code45", row.getString("code45").trim());
				values.put("traffic", row.getString("traffic").trim());
				values.put("purpose", row.getString("purpose").trim());
				values.put("scope", row.getString("scope").trim());
				// Altitudes are multiplied by 100, e.g. 95 is stored as "9500".
				values.put("lower", String.valueOf(lowerAlt * 100));
				values.put("upper", String.valueOf(upperAlt * 100));
				values.put("itema", row.getJSONArray("itema").getString(0));
				values.put("iteme", row.getString("iteme"));
				values.put("nof", row.getString("nof"));
				values.put("series", row.getString("series"));
				values.put("number", row.getString("number"));
				values.put("year", row.getString("year"));
				values.put("type", row.getString("type"));
				// The referred fields are copied only when referredseries is present, not JSON
				// null and not empty.
				if(!row.isNull("referredseries") && row.getString("referredseries").length() != 0) {
					values.put("referredseries", row.getString("referredseries"));
					values.put("referrednumber", row.getString("referrednumber"));
					values.put("referredyear", row.getString("referredyear"));
				}
				newRowId = db.insert("notamAreas", "id", values);
				// A failed insert is only logged, so the remaining rows are still written.
				if (newRowId == -1) {
					Logger.notice(String.format("Unable to save NOTAM/Area with ID %s", row.getInt("id")));
				}
			}
		}
		// Commits the delete and all inserts together.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
