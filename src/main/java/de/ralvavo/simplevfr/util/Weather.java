/*
 * Keeps weather reports for map use: it downloads them from a weather server, copies them into the
 * weather table of the airspaces database, draws them as map markers and deletes old rows.
 * updateWeatherSymbols reads rows inside the visible map area, widened by one degree, and replaces
 * earlier weather markers with wind, rain, snow, fog and GAFOR icons. getDataFromRalvavo builds a
 * country list from the map files, fetches a zipped SQLite file newer than the stored
 * LAST_WEATHER_UPDATE time, and merges its rows by id in one transaction. purgeOldData removes
 * rows whose report_time is more than two hours old. All three methods share the weather table;
 * report_time and the stored update time are both in epoch seconds.
 */
package de.ralvavo.simplevfr.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;
import de.ralvavo.simplevfr.draw.WeatherMarker;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Weather information handler
 */
public class Weather {

    /**
     * Update weather symbols on the map
     *
     * @param context     context
     * @param mMapView    the main map view
     */
    public static void updateWeatherSymbols(Context context, MapView mMapView) {

        // A width of 0 means the view has no size yet, so the pixel corners below would not span a
        // screen. The method then returns and leaves any existing markers in place.
        if (mMapView.getWidth() == 0 || mMapView.getRepository() == null) {
            return;
        }

        Logger.notice("Drawing weather symbols");

        // Get display corners
        Projection pj = mMapView.getProjection();
        // Pixel (0,0) is the top-left corner and (width, height) is the bottom-right. The SQL
        // below takes the first as the northern and western bound and the second as the southern
        // and eastern bound.
        GeoPoint leftUpper = (GeoPoint) pj.fromPixels(0, 0);
        GeoPoint rightLower = (GeoPoint) pj.fromPixels(mMapView.getWidth(), mMapView.getHeight());

        // Extend bounding box to support loading icons we see but their geo reference is not visible
        leftUpper.setLatitude(leftUpper.getLatitude() + 1);
        // Widens the box by one degree on every side. For example, a view from 50/8 to 49/9
        // becomes 51/7 to 48/10, so the query covers latitudes 48..51 and longitudes 7..10.
        leftUpper.setLongitude(leftUpper.getLongitude() - 1);
        rightLower.setLatitude(rightLower.getLatitude() - 1);
        rightLower.setLongitude(rightLower.getLongitude() + 1);

        Logger.notice(String.format("Updating weather symbols between %f, %f and %f, %f",
                leftUpper.getLatitude(), leftUpper.getLongitude(),
                rightLower.getLatitude(), rightLower.getLongitude()));

        // Delete all former weather markers
        List<Overlay> mOverlays = mMapView.getOverlays();
        // Walks the list backwards so that removing index t does not shift the entries still to be
        // visited. Only WeatherMarkers with a non-null id are removed; others stay on the map.
        for (int t = mOverlays.size() - 1; t >= 0; t--) {
            if (mOverlays.get(t) instanceof WeatherMarker) {
                if (((WeatherMarker) mOverlays.get(t)).getId() != null) {
                    mMapView.getOverlays().remove(t);
                }
            }
        }

        // Load weather data
        int weatherIconsLoaded = 0;
        // Selected column positions used below: 0 id, 1 latitude, 2 longitude, 3 report_time, 4
        // wind_direction, 5 wind_speed, 6 rain, 7 snow, 8 fog, 9 gafor_code. The bounds are
        // written into the SQL text as decimal strings.
        String sql = String.format("SELECT id, latitude, longitude, report_time," +
                        " wind_direction, wind_speed, rain, snow, fog," +
                        " gafor_code" +
                        " FROM weather" +
                        " WHERE " +
                        "   latitude <= %s AND latitude >= %s AND" +
                        "   longitude >= %s AND longitude <= %s",
                String.valueOf(leftUpper.getLatitude()),
                String.valueOf(rightLower.getLatitude()),
                String.valueOf(leftUpper.getLongitude()),
                String.valueOf(rightLower.getLongitude())
        );
        Logger.debug(sql);
        SQLiteDatabase db = DatabasePool.getInstance().getDbAirspaces(context);
        Cursor cursor = db.rawQuery(sql, null);
        // An empty result skips the loop, so no markers are added and the count stays 0.
        if (cursor.moveToFirst()) {
            do {

                // Icon var
                Drawable drawable;

                // Show wind icon
                if (!cursor.isNull(4)) {
                    // A wind icon is drawn only when the direction is present. The speed is sorted
                    // into steps of five, for example 9 falls in the >7..12 branch and gets
                    // weather_wind10. Speeds of 2 or less get no icon, 47 is caught by the 45
                    // branch, and anything above gets weather_wind50.
                    drawable = null;
                    if (cursor.getInt(5) <= 2) { /* No icon */ }
                    else if (cursor.getInt(5) > 2 &&  cursor.getInt(5) <= 7) drawable = context.getDrawable(R.drawable.weather_wind5);
                    else if (cursor.getInt(5) > 7 &&  cursor.getInt(5) <= 12) drawable = context.getDrawable(R.drawable.weather_wind10);
                    else if (cursor.getInt(5) > 12 && cursor.getInt(5) <= 17) drawable = context.getDrawable(R.drawable.weather_wind15);
                    else if (cursor.getInt(5) > 17 && cursor.getInt(5) <= 22) drawable = context.getDrawable(R.drawable.weather_wind20);
                    else if (cursor.getInt(5) > 22 && cursor.getInt(5) <= 27) drawable = context.getDrawable(R.drawable.weather_wind25);
                    else if (cursor.getInt(5) > 27 && cursor.getInt(5) <= 32) drawable = context.getDrawable(R.drawable.weather_wind30);
                    else if (cursor.getInt(5) > 32 && cursor.getInt(5) <= 37) drawable = context.getDrawable(R.drawable.weather_wind35);
                    else if (cursor.getInt(5) > 37 && cursor.getInt(5) <= 42) drawable = context.getDrawable(R.drawable.weather_wind40);
                    else if (cursor.getInt(5) > 42 && cursor.getInt(5) <= 47) drawable = context.getDrawable(R.drawable.weather_wind45);
                    else if (cursor.getInt(5) >= 47) drawable = context.getDrawable(R.drawable.weather_wind50);

                    // Add weather marker
                    if (drawable != null) {
                        // draw wind on map
                        WeatherMarker mMarker = new WeatherMarker(mMapView);
                        mMarker.setInfoWindow(null);
                        // Each icon kind passes its own extra pair to WeatherMarker: wind (30,
                        // 15), rain and snow (40, -30), fog (-20, -30), GAFOR (-35, -40).
                        mMarker.setPosition(new GeoPoint(cursor.getDouble(1), cursor.getDouble(2)), 30, 15);
                        mMarker.setAnchor(1.0f, 1.0f);
                        mMarker.setIcon(drawable);
                        // The "WEATHER_..." id built from the row id is non-null, which lets the
                        // removal loop above clear this marker on the next call.
                        mMarker.setId("WEATHER_WIND_" + cursor.getString(0));
                        // Rotation is 360 minus the map orientation minus (direction - 90). For
                        // example, orientation 0 and direction 270 give 360 - 0 - 180 = 180, and
                        // direction 90 gives 360.
                        mMarker.setRotation(360 - mMapView.getMapOrientation()-(cursor.getInt(4) - 90));
                        mMapView.getOverlayManager().add(mMarker);
                    }
                }

                // Show rain icon
                if (!cursor.isNull(6)) {
                    drawable = null;
                    // Only the four exact strings FEW, MIDDLE, HEAVY and THUNDERSTORM pick an
                    // icon. Any other non-null value leaves drawable null, so no rain marker is
                    // added.
                    if (cursor.getString(6).equals("FEW")) drawable = context.getDrawable(R.drawable.weather_rain_few);
                    else if (cursor.getString(6).equals("MIDDLE")) drawable = context.getDrawable(R.drawable.weather_rain_middle);
                    else if (cursor.getString(6).equals("HEAVY")) drawable = context.getDrawable(R.drawable.weather_rain_heavy);
                    else if (cursor.getString(6).equals("THUNDERSTORM")) drawable = context.getDrawable(R.drawable.weather_rain_thunderstorm);

                    if (drawable != null) {
                        // draw rain on map
                        WeatherMarker mMarker = new WeatherMarker(mMapView);
                        mMarker.setPosition(new GeoPoint(cursor.getDouble(1), cursor.getDouble(2)), 40, -30);
                        mMarker.setAnchor(0.5f, 0.5f);
                        mMarker.setIcon(drawable);
                        mMarker.setInfoWindow(null);
                        mMarker.setId("WEATHER_RAIN_" + cursor.getString(0));
                        mMapView.getOverlayManager().add(mMarker);
                    }
                }

                // Show snow icon
                if (!cursor.isNull(7)) {
                    // Same four-level string scale as rain, mapped to the snow icons. Unknown
                    // values add no marker.
                    drawable = null;
                    if (cursor.getString(7).equals("FEW")) drawable = context.getDrawable(R.drawable.weather_snow_few);
                    else if (cursor.getString(7).equals("MIDDLE")) drawable = context.getDrawable(R.drawable.weather_snow_middle);
                    else if (cursor.getString(7).equals("HEAVY")) drawable = context.getDrawable(R.drawable.weather_snow_heavy);
                    else if (cursor.getString(7).equals("THUNDERSTORM")) drawable = context.getDrawable(R.drawable.weather_snow_thunderstorm);

                    if (drawable != null) {
                        // draw snow on map
                        WeatherMarker mMarker = new WeatherMarker(mMapView);
                        mMarker.setPosition(new GeoPoint(cursor.getDouble(1), cursor.getDouble(2)), 40, -30);
                        mMarker.setAnchor(0.5f, 0.5f);
                        mMarker.setIcon(drawable);
                        mMarker.setInfoWindow(null);
                        mMarker.setId("WEATHER_SNOW_" + cursor.getString(0));
                        mMapView.getOverlayManager().add(mMarker);
                    }
                }

                // Show fog icon
                if (cursor.getInt(8) != 0) {
                    // draw fog on map
                    WeatherMarker mMarker = new WeatherMarker(mMapView);
                    // Fog is a flag: any non-zero value adds the fixed fog icon.
                    mMarker.setPosition(new GeoPoint(cursor.getDouble(1), cursor.getDouble(2)), -20, -30);
                    mMarker.setAnchor(0.5f, 0.5f);
                    mMarker.setIcon(context.getDrawable(R.drawable.weather_fog));
                    mMarker.setInfoWindow(null);
                    mMarker.setId("WEATHER_FOG_" + cursor.getString(0));
                    mMapView.getOverlayManager().add(mMarker);
                }

                // Show GAFOR
                if (!cursor.isNull(9)) {
                    // The GAFOR badge is drawn into a square bitmap 25 dp wide, scaled by
                    // MainActivity.dp. For example, a dp of 2 gives a 50×50 pixel bitmap.
                    Bitmap bitmap = Bitmap.createBitmap(Math.round(MainActivity.dp * 25), Math.round(MainActivity.dp * 25), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    // Codes X, M, D and O each pick their own color resource. Every other code
                    // string falls through to gaforC.
                    int color = (cursor.getString(9).equals("X")
                            ? R.color.gaforX
                            : (cursor.getString(9).equals("M")
                                    ? R.color.gaforM
                                    : (cursor.getString(9).equals("D")
                                            ? R.color.gaforD
                                            : (cursor.getString(9).equals("O")
                                                    ? R.color.gaforO
                                                    : R.color.gaforC
                                            )
                                    )
                            )
                    );
                    // The whole square is first filled black and then overdrawn from 1 dp to 24 dp
                    // in the code color, which leaves a 1 dp black frame.
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(0, 0, MainActivity.dp * 25, MainActivity.dp * 25, paint);
                    paint.setColor(context.getResources().getColor(color));
                    canvas.drawRect(1 * MainActivity.dp, 1 * MainActivity.dp, 24 * MainActivity.dp, 24 * MainActivity.dp, paint);
                    paint.setColor(Color.BLACK);
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    paint.setTextSize(12 * MainActivity.dp);
                    // The code string itself is drawn at x = 8 dp with its baseline at y = 17 dp
                    // inside the badge.
                    canvas.drawText(cursor.getString(9), 8 * MainActivity.dp, 17 * MainActivity.dp, paint);
                    WeatherMarker mMarker = new WeatherMarker(mMapView);
                    mMarker.setPosition(new GeoPoint(cursor.getDouble(1), cursor.getDouble(2)), -35, -40);
                    // Anchor (0, 1) puts the bitmap's bottom-left corner at the marker position.
                    mMarker.setAnchor(0, 1);
                    mMarker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
                    mMarker.setInfoWindow(null);
                    mMarker.setId("WEATHER_GAFOR_" + cursor.getString(0));
                    mMapView.getOverlayManager().add(mMarker);
                }

                // Counts rows, not markers, so a row that produced no icon still adds one to the
                // logged total.
                ++weatherIconsLoaded;
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Information
        Logger.notice(String.format("Displayed %d weather data", weatherIconsLoaded));
    }

    /**
     * Get weather information from the weather server and store it in the airspaces database
     *
     * @param context               context
     * @return                      true if new weather data was stored
     * @throws Exception            if something goes wrong
     * @throws JSONException        on wrong data response
     * @throws InterruptedException on interruption
     */
    public boolean getDataFromRalvavo(Context context)
            throws Exception, JSONException, InterruptedException {

        // Last update of weather data
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The time of the last stored update in epoch seconds, or 0 if none was saved. It is
        // passed to the server in the URL below.
        long lastUpdate = preferences.getLong("LAST_WEATHER_UPDATE", 0);

        // Get list of available databases
        HashMap<String, String> params = new HashMap<>();
        // Sent with the request as a parameter to RemoteFile.loadFileFromURL.
        params.put("Device", MainActivity.deviceUUID);

        String countries = "";
        int countriesCount = 0;

        File directory = new File(MainActivity.mapDir);
        if (directory.exists() && directory.isDirectory()) {

            File [] files = directory.listFiles();
            if (files != null) {
                for (int t = 0; t < files.length; t++) {
                    // Each map file ending in .db or .dbzip adds its name up to the first dot, in
                    // quotes and comma-separated. For example, de.db and at.dbzip give "de","at"
                    // with a count of 2, and a.b.db gives just "a".
                    if (files[t].getName().endsWith(".db") || files[t].getName().endsWith(".dbzip")) {
                        String name = files[t].getName().substring(0, files[t].getName().indexOf("."));
                        if (countries.length() != 0) {
                            countries += ",";
                        }
                        countries += "\"" + name + "\"";
                        countriesCount++;
                    }
                }
            }
        }

        Logger.warn(String.format("Retrieving weather for %d countries", countriesCount));

        // Download data
        String url = context.getString(R.string.weatherRalvavoURL);
        // On an emulator a separate URL template is used. Both templates are filled in the same
        // way below.
        if (Storage.isEmulator()) {
            url = context.getString(R.string.weatherRalvavoURLEmulator);
        }
        // The template is filled in order with the quoted country list, the format SQLITEZIP and
        // the last update time.
        url = String.format(url, countries, "SQLITEZIP", lastUpdate);
        if (!RemoteFile.loadFileFromURL(
                context,
                url,
                params,
                MainActivity.dataDir + "/weatherTMP.db.zip",
                null,
                null,
                0,
                20000)) {

            // A failed download throws before the zip or the temporary database is touched, so the
            // database and preferences stay unchanged.
            throw new Exception("Unable to get weather data");
        }

        // Unzip data file
        Logger.debug("Got weather data. Extracting them...");
        if (!ZipUtils.openZIPDB(
                MainActivity.dataDir + "/weatherTMP.db.zip",
                MainActivity.dataDir + "/weatherTMP.db")) {

            throw new Exception("Unable to extract weather data");
        }

        // Save data
        AirspacesDBHelper dbFullHelper = new AirspacesDBHelper(context);
        // The transaction on the airspaces database is opened before the extracted file is
        // checked, so both branches below end it.
        SQLiteDatabase dbFull = dbFullHelper.getWritableDatabase();
        dbFull.beginTransaction();

        boolean weatherDataUpdated = false;
        File weatherData = new File(MainActivity.dataDir + "/weatherTMP.db");
        // An empty extracted file means the server had nothing new. Preferences stay unchanged and
        // the method returns false.
        if (weatherData.length() > 0) {
            // Open database
            WeatherDBHelper dbTmpHelper = new WeatherDBHelper(
                    context,
                    MainActivity.dataDir + "/weatherTMP.db");
            SQLiteDatabase dbTmp = dbTmpHelper.getReadableDatabase();

            // Get all data in file
            Cursor cursor = dbTmp.rawQuery(
                    "SELECT " +
                    "                 id, latitude, longitude, country, report_time, wind_direction, wind_speed, " +
                    "                 visibility, ceiling, rain, snow, fog, clouds, qnh, temperature, dew_point, gafor_code," +
                    "                 report " +
                    "             FROM weather",
                    null
            );
            int count = 0;
            if (cursor.moveToFirst()) {
                do {
                    count++;
                    ContentValues values = new ContentValues();

                    values.put("id",                cursor.getString(0));
                    // Nullable columns are copied as null rather than as a default number.
                    // Latitude and longitude pass through float here.
                    values.put("latitude",          cursor.isNull(1) ? null : cursor.getFloat(1));
                    values.put("longitude",         cursor.isNull(2) ? null : cursor.getFloat(2));
                    values.put("country",           cursor.getString(3));
                    values.put("report_time",       cursor.getInt(4));
                    values.put("wind_direction",    cursor.isNull(5) ? null : cursor.getInt(5));
                    values.put("wind_speed",        cursor.isNull(6) ? null : cursor.getInt(6));
                    values.put("visibility",        cursor.isNull(7) ? null : cursor.getInt(7));
                    values.put("ceiling",           cursor.isNull(8) ? null : cursor.getInt(8));
                    values.put("rain",              cursor.isNull(9) ? null : cursor.getString(9));
                    values.put("snow",              cursor.isNull(10) ? null : cursor.getString(10));
                    values.put("fog",               cursor.getInt(11));
                    values.put("clouds",            cursor.isNull(12) ? null : cursor.getString(12));
                    values.put("qnh",               cursor.isNull(13) ? null : cursor.getInt(13));
                    values.put("temperature",       cursor.isNull(14) ? null : cursor.getInt(14));
                    values.put("dew_point",         cursor.isNull(15) ? null : cursor.getInt(15));
                    values.put("gafor_code",        cursor.isNull(16) ? null : cursor.getString(16));
                    values.put("report",            cursor.getString(17));

                    // CONFLICT_REPLACE makes a row with an existing id overwrite the stored one. A
                    // failed insert returns -1, is logged, and the loop goes on with the next row.
                    if (dbFull.insertWithOnConflict("weather", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                        Logger.notice(String.format("Unable to save weather with ID %s", cursor.getString(0)));
                        Logger.notice(values.toString());
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbTmp.close();
            Logger.debug(String.format("Read %d weather information", count));

            // Save last update check
            SharedPreferences.Editor editor = preferences.edit();
            // Stores the current time in epoch seconds, which becomes lastUpdate on the next call.
            // This is committed to preferences before the database transaction ends.
            editor.putLong("LAST_WEATHER_UPDATE", (System.currentTimeMillis() / 1000L));
            editor.commit();
            weatherDataUpdated = true;
        } else {
            Logger.debug("No new weather data");
        }

        // Delete temp file
        new File(MainActivity.dataDir + "/weatherTMP.db").delete();
        new File(MainActivity.dataDir + "/weatherTMP.db.zip").delete();

        // Close database
        dbFull.setTransactionSuccessful();
        dbFull.endTransaction();
        dbFull.close();

        // True only when a non-empty file was read, even if it held no rows.
        return weatherDataUpdated;
    }

    /**
     * Delete weather data being older than two hours
     *
     * @param context               context
     */
    public void purgeOldData(Context context) {
        Logger.notice("Deleting old weather data");

        AirspacesDBHelper dbFullHelper = new AirspacesDBHelper(context);
        SQLiteDatabase dbFull = dbFullHelper.getWritableDatabase();
        dbFull.beginTransaction();
        // The cutoff is the current epoch seconds minus 7200. For example, at 1,000,000 every row
        // with report_time below 992,800 is deleted.
        dbFull.delete(
                "weather",
                "report_time < ?",
                new String[] { String.valueOf((System.currentTimeMillis() / 1000L) - (2 * 60 * 60)) }
        );
        dbFull.setTransactionSuccessful();
        dbFull.endTransaction();
        dbFull.close();
    }
}
