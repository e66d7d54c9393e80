/*
 * Checks PolygonCheck.contains with a one-degree square: its centre lies inside, a point half a
 * degree north lies outside, and a two-vertex list does not contain even a point on its own edge.
 */
package de.ralvavo.simplevfr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.ralvavo.simplevfr.draw.PolygonCheck;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/** Airspace hit test: a tap inside an airspace polygon selects it, one outside does not. */
@RunWith(RobolectricTestRunner.class)
public class PolygonCheckTest {
    private final List<GeoPoint> square = Arrays.asList(new GeoPoint(51.0, 13.0), new GeoPoint(51.0, 14.0),
            new GeoPoint(52.0, 14.0), new GeoPoint(52.0, 13.0));

    @Test
    public void pointInsideAndOutsideAirspace() {
        assertTrue(PolygonCheck.contains(square, new GeoPoint(51.5, 13.5)));
        assertFalse(PolygonCheck.contains(square, new GeoPoint(52.5, 13.5)));
        // Two vertices enclose no area, so even the midpoint of that edge is outside.
        assertFalse(PolygonCheck.contains(square.subList(0, 2), new GeoPoint(51.0, 13.5)));
    }
}
