package de.ralvavo.simplevfr.draw;

import android.content.Context;
import android.graphics.Point;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;

public class WeatherMarker extends Marker {
    private MapView mapView;

    public WeatherMarker(final MapView mapView)
    {
        super(mapView);
        this.mapView=mapView;
    }

    public WeatherMarker(MapView mapView, final Context context) {
        super(mapView,context);
        this.mapView=mapView;
    }

    /**
     * Set the marker position, shifted by a pixel offset
     * @param gp The new position
     * @param dx Horizontal offset in pixels
     * @param dy Vertical offset in pixels
     */
    public void setPosition(GeoPoint gp,int dx,int dy) {
        // The offset is applied in screen pixels at the current projection. The same dx/dy
        // therefore moves the marker a different geographic distance at each zoom level.
        Projection projection = mapView.getProjection();
        Point point=new Point();
        projection.toPixels(gp,point);
        point.x=point.x+dx;
        point.y=point.y+dy;
        // Writes the shifted point straight into the marker's own position.
        projection.fromPixels(point.x,point.y,mPosition);
        // Reopening the info window makes it follow the new position.
        if (isInfoWindowShown()) {
            closeInfoWindow();
            showInfoWindow();
        }
        // Zero-size bounds placed at the new position.
        mBounds = new BoundingBox(mPosition.getLatitude(), mPosition.getLongitude()
                ,mPosition.getLatitude(),mPosition.getLongitude());
    }
}
