package de.ralvavo.simplevfr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import org.robolectric.RuntimeEnvironment;
import de.ralvavo.simplevfr.standin.Backend;
import de.ralvavo.simplevfr.standin.OgnServer;
import de.ralvavo.simplevfr.standin.StratuxDevice;
import de.ralvavo.simplevfr.standin.WeatherServices;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/** Sets the app up as a device would have it: emulator Build fields, stand-ins, permissions, a network. */
public final class AppHarness {
    private AppHarness() {}

    public static Application device() {
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:15/test-keys");
        Backend.start();
        WeatherServices.start();
        OgnServer.start();
        StratuxDevice.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("192.168.10.20/24"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        // The host binds BackgroundService as Android would: the service's own binder is handed to bindService.
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                service.onBind(new Intent(app, BackgroundService.class)));
        return app;
    }

    public static ActivityController<MainActivity> startMain() {
        device();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }
}
