/*
 * Handles uncaught exceptions by writing a crash log and handing it to ErrorActivity.
 * uncaughtException renders the stack trace once, logs it, then writes a file in
 * MainActivity.logDir holding the writeSummary report followed by that trace. writeSummary
 * collects state mostly from MainActivity's static and instance fields: GPS status, position, map
 * zoom, screen size, network address, airspace DB format, installed map files, settings with
 * credentials masked, device data and sensors. After the file is written, or its writing fails,
 * ErrorActivity is started with the log path and name and the process exits.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.ErrorActivity;
import de.ralvavo.simplevfr.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Holds the context it was built with; that context serves both as the MainActivity lookup and as
 * the launcher of ErrorActivity.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    public ExceptionHandler(Context context) {
        this.context = context;}

    /**
     * The state comes from MainActivity: the context itself, or MainActivity.self when another
     * activity installed the handler. Its currentLocation is read without a null check.
     */
    public static void writeSummary(BufferedWriter out, Context context) throws IOException {
        // get needed data
        String minInfo = "SimpleVFR ver. 1.1-20240906";
        String hasFix = "F";
        int nSatellites;
        // Formats the modification times of the listed map files.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z");
        int airdbVersion = AirspacesDBHelper.DATABASE_VERSION;
        Map<String, ?> settingsList;
        StringBuilder mapList = new StringBuilder();

        MainActivity mainActivity = context instanceof MainActivity ? (MainActivity) context : MainActivity.self;

        Location currLocation = mainActivity.currentLocation;
        MyOfflineMapView map = mainActivity.offlineMapView;
        boolean hasGPSFix = mainActivity.hasGPSFix;
        nSatellites = mainActivity.nSatellites;
        settingsList = mainActivity.sharedPreferences.getAll();

        // write summary

        // Minimal info
        out.write(String.format("%s\n", minInfo));
        // Has GPS fix?
        if (hasGPSFix) {
            hasFix = "T";
        }
        // hasFix is "T" only when MainActivity reports a fix, otherwise stays "F".
        out.write(String.format("GPS fix: %s\nSatellites: %d\n", hasFix, nSatellites));
        // Current location
        out.write(String.format("Current location:\nLat: %f°\nLng: %f°\nAltitude: %.2f mt\nSpeed: %.2f m/s\nBearing: %d°\n", currLocation.getLatitude(), currLocation.getLongitude(), currLocation.getAltitude(), currLocation.getSpeed(), (int) currLocation.getBearing()));
        // zoom level
        if ((map != null) && (map.getMapUtils() != null) && (map.getMapUtils().getMap() != null)) {
            out.write(String.format("Zoom level: %f\n", map.getMapUtils().getMap().getZoomLevelDouble()));
        } else {
            out.write("Map not already initialized\n");
        }
        // screen dimensions
        out.write(String.format("Current screen size: %d x %d\nDensity DPI: %f\n", MainActivity.deviceDimension.widthPixels, MainActivity.deviceDimension.heightPixels, MainActivity.dp));
        // ip address
        if (MainActivity.networkAvailable) {
            out.write(String.format("Current IP: %s\n", NetworkStateReceiver.getWifiIP(context).toString()));
        } else {
            out.write("No network connection\n");
        }
        // airspace database version
        out.write(String.format("Airspace DB format: %d\n", airdbVersion));
        // Installed maps
        out.write("Installed maps:\n");
        File mapFolder = new File(MainActivity.mapDir);
        if (mapFolder.exists() && mapFolder.isDirectory()) {
            File[] filesList = mapFolder.listFiles();
            if (filesList != null) {
                for (int i = 0; i < filesList.length; i++) {
                    // Only .sqlite, .db and .dbzip files count as maps; other files in the folder
                    // are ignored.
                    if (filesList[i].getName().endsWith(".sqlite") || filesList[i].getName().endsWith(".db") || filesList[i].getName().endsWith(".dbzip")) {
                        Date lastModified = new Date(filesList[i].lastModified());
                        mapList.append(String.format("- %s (%s)\n", filesList[i].getName(), fmt.format(lastModified)));
                    }
                }
            }
            // Written only when the folder exists, so a missing folder leaves the heading with
            // nothing under it.
            out.write(mapList.toString());
        }
        // Shared preferences in use
        out.write("Settings:\n");
        // Keys starting with CACHE_ are skipped; the listed credential keys show stars when set to
        // a non-empty value and "null" when null or empty, so the log tells whether they are set
        // without revealing them.
        for (Map.Entry<String,?> entry : settingsList.entrySet()) {
            // avoid cached entries because too long
            if (entry.getKey().startsWith("CACHE_")) {
                continue;
            }

            // mask these sensitive data
            if (entry.getKey().equals("openWeatherMapAPIKey") || entry.getKey().equals("dwdLogin") || entry.getKey().equals("dwdPassword") || entry.getKey().equals("autorouterLogin") || entry.getKey().equals("autorouterPassword")) {
                if ((entry.getValue() != null) && entry.getValue().toString().length() > 0) {
                    out.write(String.format("- %s: ********\n", entry.getKey()));
                } else {
                    out.write(String.format("- %s: null\n", entry.getKey()));
                }
            } else {
                out.write(String.format("- %s: %s\n", entry.getKey(), entry.getValue().toString()));
            }

        }
        // device information
        out.write("Device information:\n");
        DeviceName.init(context);
        DeviceName.DeviceInfo deviceInformation = DeviceName.getDeviceInfo(context);
        out.write(String.format("- Device name: %s\n", deviceInformation.getName()));
        out.write(String.format("- Manufacturer: %s\n", deviceInformation.manufacturer));
        out.write(String.format("- Market name: %s\n", deviceInformation.marketName));
        out.write(String.format("- Model: %s\n", deviceInformation.model));
        out.write(String.format("- Code name: %s\n", deviceInformation.codename));
        out.write(String.format("- Android version: %s\n", Build.VERSION.RELEASE));
        out.write(String.format("- SDK version: %s\n", Build.VERSION.SDK_INT));
        // sensors list
        out.write("Available sensors:\n");
        for (Sensor sensor : MainActivity.sensorList) {
            out.write(String.format("Sensor %s: %s (%s) Ver %d\n", sensor.getStringType(), sensor.getName(), sensor.getVendor(), sensor.getVersion()));
        }
        // The separator closes the summary so the stack trace written after it stands apart.
        out.write("-------------------------\n\n");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Names look like error_yyyyMMdd-HHmmss.log, so two crashes in the same second share a
        // name and the second FileWriter truncates the first file.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();

        File logParentFolder = new File(MainActivity.logDir);
        // If mkdirs fails, FileWriter throws IOException, which is only logged; ErrorActivity is
        // still started with the path.
        if (!logParentFolder.exists()) {
            Logger.notice(("No directory " + MainActivity.logDir + ". Creating it..."));
            logParentFolder.mkdirs();
        }

        String filename = String.format("error_%s.log", dateFormat.format(date));
        String logFilePath = String.format("%s/%s", MainActivity.logDir, filename);

        Logger.notice("UNCAUGHT EXCEPTION:");
        // The trace is rendered once and reused for both logcat and the file.
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        Logger.notice(sw.toString());

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(logFilePath));
            writeSummary(out, context);
            out.write(sw.toString());
            out.close();

        } catch (IOException exc) {
            Logger.notice(exc);
        }
        
        // ErrorActivity receives the file through the "logpath" and "filename" extras.
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("logpath", logFilePath);
        intent.putExtra("filename", filename);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        // Ends the process right after requesting the launch, instead of passing the exception on
        // to another handler.
        System.exit(0);
    }
}
