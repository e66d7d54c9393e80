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
import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import de.ralvavo.simplevfr.util.DatabasePool;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;
import static org.junit.Assert.assertTrue;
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

    /** The activities of the test that runs; at the next device start their timers stop, as a process's end stops them. */
    private static final List<Activity> running = new ArrayList<>();

    public static Application device() {
        for (Activity a : running) {
            for (Field f : a.getClass().getDeclaredFields()) {
                if (f.getType() == Timer.class && ReflectionHelpers.getField(a, f.getName()) != null) {
                    ((Timer) ReflectionHelpers.getField(a, f.getName())).cancel();
                }
            }
        }
        running.clear();
        // The app's database pool and FileProvider's roots are static; each test's device starts without them.
        // Earlier tests' activity timers reopen the pool at MainActivity.dataDir, so it points here first.
        MainActivity.dataDir = Environment.getExternalStorageDirectory() + "/SimpleVFR/data/";
        new File(MainActivity.dataDir).mkdirs();
        DatabasePool.getInstance().closeDatabaseConnection();
        // An open that failed (the previous test's folder is gone) leaves the pool without a database and closed to reopening.
        ReflectionHelpers.setStaticField(DatabasePool.class, "dbHelper", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // So are androidx.startup's and WorkManager's; the process start runs the manifest's startup provider.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "de.ralvavo.simplevfr.androidx-startup");
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:15/test-keys");
        Backend.start();
        WeatherServices.start();
        OgnServer.start();
        StratuxDevice.start();
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { running.add(a); }
            public void onActivityDestroyed(Activity a) { running.remove(a); }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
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

    /**
     * Clicks v, which opens one of the app's modal dialogs, and runs user on it once shown. The dialog
     * ends its nested Looper.loop() by throwing from a message, which ends the loop on a device;
     * Robolectric parks the main thread instead, so a watcher lets the parked loop return.
     */
    public static Dialog modal(View v, Consumer<Dialog> user) {
        assertTrue(v.isEnabled());
        Dialog[] shown = new Dialog[1];
        Throwable[] failed = new Throwable[1];
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                shown[0] = ShadowDialog.getLatestDialog();
                user.accept(shown[0]);
            } catch (Throwable t) {
                failed[0] = t;
                throw t;
            }
        });
        Object svc = ReflectionHelpers.getField(Shadow.extract(Looper.getMainLooper()), "looperControlService");
        Object lock = ReflectionHelpers.getField(svc, "lock");
        Object state = ReflectionHelpers.getField(svc, "state");
        BlockingQueue<Object> queue = ReflectionHelpers.getField(svc, "controlQueue");
        Thread watcher = new Thread(() -> {
            while (!Thread.interrupted()) {
                synchronized (lock) {
                    if (ReflectionHelpers.getField(svc, "state").toString().equals("CRASHED")) {
                        ReflectionHelpers.setField(svc, "state", state);
                        queue.add(ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(svc.getClass().getClassLoader(),
                                svc.getClass().getName() + "$EmptyCancelableFuture")));
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        watcher.start();
        try {
            v.performClick();
        } finally {
            watcher.interrupt();
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
        return shown[0];
    }

    /** The button showing text on a screen. */
    public static Button button(Activity a, String text) {
        return find((ViewGroup) a.getWindow().getDecorView(), text);
    }

    private static Button find(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
            Button b = v instanceof ViewGroup ? find((ViewGroup) v, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** The text of the TextView id below v. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Lets the main looper run until done holds, for at most 30 s of the app's background work. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int t = 0; t < 600 && !done.getAsBoolean(); t++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
