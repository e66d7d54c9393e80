package de.ralvavo.simplevfr.draw;

import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class PolygonCheck {
    /**
     * True when q lies within the latitude/longitude bounding box of p and r. Used only after
     * orientation() has found the three points collinear, where the box test is enough to place q
     * on segment p-r.
     */
    private static boolean onSegment(IGeoPoint p, IGeoPoint q, IGeoPoint r) {
        return q.getLatitude() <= Math.max(p.getLatitude(), r.getLatitude()) &&
                q.getLatitude() >= Math.min(p.getLatitude(), r.getLatitude()) &&
                q.getLongitude() <= Math.max(p.getLongitude(), r.getLongitude()) &&
                q.getLongitude() >= Math.min(p.getLongitude(), r.getLongitude());
    }

    /**
     * Sign of the cross product, with longitude as x and latitude as y. Returns 0 for collinear
     * points, 1 when val is positive and 2 when it is negative.
     */
    private static int orientation(IGeoPoint p, IGeoPoint q, IGeoPoint r) {
        final double val = (((q.getLongitude() - p.getLongitude()) * (r.getLatitude() - q.getLatitude())) -
                ((q.getLatitude() - p.getLatitude()) * (r.getLongitude() - q.getLongitude())));
        if (val == 0) return 0;
        return (val > 0) ? 1 : 2;
    }

    /**
     * Segments p1-q1 and p2-q2 intersect when each one's endpoints lie on opposite sides of the
     * other. The four collinear checks below catch touching or overlapping segments that the
     * general test misses.
     */
    private static boolean doIntersect(IGeoPoint p1, IGeoPoint q1, IGeoPoint p2, IGeoPoint q2) {
        final int o1 = orientation(p1, q1, p2);
        final int o2 = orientation(p1, q1, q2);
        final int o3 = orientation(p2, q2, p1);
        final int o4 = orientation(p2, q2, q1);

        if (o1 != o2 && o3 != o4) return true;

        if (o1 == 0 && onSegment(p1, p2, q1)) return true;

        if (o2 == 0 && onSegment(p1, q2, q1)) return true;

        if (o3 == 0 && onSegment(p2, p1, q2)) return true;

        return o4 == 0 && onSegment(p2, q1, q2);
    }

    public static boolean contains(List<GeoPoint> points, IGeoPoint p) {
        final int polySize = points.size();
        // Fewer than three vertices enclose no area, so such a list never contains a point.
        if (polySize < 3) return false;

        // Return true if the point p lies inside the polygon[] with n vertices
        // Create a point for line segment from p to the equator (latitude 0)
        final GeoPoint extreme = new GeoPoint(0.0, p.getLongitude());

        // Count intersections of the above line with sides of polygon
        int count = 0, i = 0;

        do {
            // The modulo makes the last pass test the closing edge from the final vertex back to
            // vertex 0. The do-while then stops once i wraps to 0.
            final int next = (i + 1) % polySize;
            // Check if the line segment from 'p' to 'extreme' intersects
            // with the line segment from 'polygon[i]' to 'polygon[next]'
            if (doIntersect(points.get(i), points.get(next), p, extreme)) {
                // If the point 'p' is colinear with line segment 'i-next',
                // then check if it lies on segment. If it lies, return true,
                // otherwise false
                if (orientation(points.get(i), p, points.get(next)) == 0)
                    return onSegment(points.get(i), p, points.get(next));

                count++;
            }

            i = next;
        } while (i != 0);

        // Return true if count is odd, false otherwise
        return (count % 2 == 1);
    }
}
