package de.ralvavo.simplevfr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 9: the route on the main screen, set by Direct to from the menu, and its route info block. */
@RunWith(RobolectricTestRunner.class)
public class RouteInfoTest {
    /** Also the slip: the menu and the start point's name gave degrees:minutes text to a degrees:minutes:seconds parser and crashed. */
    @Test
    public void directToFromMenuFillsRouteInfoBlock() throws Exception {
        MapLayersTest.installRegion();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapLayersTest.settle();
        fix(main, 51.23);
        fix(main, 51.25);
        find((ViewGroup) main.getWindow().getDecorView(), "Menu").performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Position:\nN 51° 15' 0\"\nE 13° 30' 0\"", text(menu, R.id.currentPosition));
        AppHarness.modal(menu.findViewById(R.id.directTo), d -> {
            ((EditText) d.findViewById(R.id.searchTerm)).setText("EDAK");
            ListView l = d.findViewById(R.id.points);
            l.getAdapter().getView(0, null, l).performClick();
        });
        assertEquals("N 51° 15' 0\" E 13° 30' 0\"", MainActivity.currentRoute.get(0).name);
        // The start point lies behind (passed within 1500 m); EDAK is 5.74 km ahead at 80 m/s, the emulator's cap.
        fix(main, 51.27);
        assertEquals(View.VISIBLE, main.findViewById(R.id.routeInfo).getVisibility());
        assertEquals("EDAK 3.1 NM 42° 0:01 0:01", String.join(" ", text(main, R.id.routeInfoWP), text(main, R.id.routeInfoDistance),
                text(main, R.id.routeInfoDistanceTitle), text(main, R.id.routeInfoHead), text(main, R.id.routeInfoETO), text(main, R.id.routeInfoETA)));
    }

    /** A GPS fix on longitude 13.5; the emulator path sets the speed from the distance since the last fix. */
    private static void fix(MainActivity a, double lat) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(13.5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static Button find(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
            Button b = v instanceof ViewGroup ? find((ViewGroup) v, text) : null;
            if (b != null) return b;
        }
        return null;
    }
}
