// Stand-in for de.ralvavo.myofflinemap.Utils.PermissionUtils (the maker's map library), written from its callers.
package de.ralvavo.myofflinemap.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {
    /** Permissions the app needs: fine location, and storage up to API 28. */
    public static String[] getPermissions() {
        ArrayList<String> p = new ArrayList<>();
        p.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            p.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return p.toArray(new String[0]);
    }

    public static boolean hasPermissions(Context c) {
        for (String p : getPermissions())
            if (ContextCompat.checkSelfPermission(c, p) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }
}
