// Stand-in for de.ralvavo.myofflinemap.Views.PermissionActivity (the maker's map library), written from its callers.
// Asks for PermissionUtils' permissions; onAccept when they are granted, onReject when refused.
package de.ralvavo.myofflinemap.Views;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Utils.PermissionUtils;

public class PermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PermissionUtils.hasPermissions(this))
            report(true);
        else
            ActivityCompat.requestPermissions(this, PermissionUtils.getPermissions(), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        report(PermissionUtils.hasPermissions(this));
    }

    private void report(boolean granted) {
        PermissionResultListener.PermissionListener l = PermissionResultListener.getInstance().getListener();
        if (l != null) {
            if (granted) l.onAccept();
            else l.onReject();
        }
        finish();
    }
}
