package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import de.ralvavo.simplevfr.MainActivity;

import java.io.File;
import java.util.ArrayList;

public class Storage {

    /**
     * Root of the shared storage, or with sdCard the root of a removable volume if there is one
     * (else the same as the shared storage). No trailing "/".
     */
    public static String getStoragePath(Context context, boolean sdCard) {
        if (sdCard) {
            File[] dirs = context.getExternalFilesDirs(null);
            for (int i = 1; i < dirs.length; i++) {
                if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) {
                    String path = dirs[i].getAbsolutePath();
                    int idx = path.indexOf("/Android/data/");
                    if (idx > 0) return path.substring(0, idx);
                }
            }
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Typical emulator signs in the Build fields. */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || "sdk".equals(Build.PRODUCT)
                || "sdk_gphone_x86".equals(Build.PRODUCT);
    }

    /** File names of the installed airspace map files (".db") in the map directory. */
    public static ArrayList<String> getInstalledMaps() {
        ArrayList<String> maps = new ArrayList<>();
        File[] files = new File(MainActivity.mapDir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".db")) maps.add(f.getName());
            }
        }
        return maps;
    }
}
