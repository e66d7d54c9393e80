/*
 * Draws a text label centred on a fixed map point for an airspace, growing with zoom through a
 * factor read from MainActivity on every draw. The same factor scales both the text size and the
 * vertical shift from the point. Callers can set color, id, offset, floor and ceiling.
 */
package de.ralvavo.simplevfr.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import de.ralvavo.simplevfr.MainActivity;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class AirspaceInfo extends Overlay {
    private MapView mapView;
    private GeoPoint position;
    private String info;
    /**
     * The baseline is shifted by 5 minus this offset, so the default of 30 puts the text 25 scaled
     * units below the anchor.
     */
    private int offset=30;
    private int textColor;
    private String id="";
    private String ceiling=null;
    private String floor=null;

    public AirspaceInfo(final MapView mapView, final String info, GeoPoint position) {
        this.textColor = Color.BLACK;

        this.mapView=mapView;
        this.info=info;
        this.position=position;
    }

    public void setOffset(int offset)
    {
        this.offset=offset;
    }

    public void setTextColor(int textColor) {
        this.textColor =textColor;
    }

    public void setCeiling(String ceiling) {
        this.ceiling=ceiling;
    }

    public void setFloor(String floor) {
        this.floor=floor;
    }

    public void setVisible(boolean visible)
    {
    }

    public void setId(String id)
    {
        this.id=id;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public void draw(Canvas canvas, Projection projection)
    {
        Point posInfo=new Point();
        Paint mPaint = new Paint();

        float factor=1.0f;
        // Zoom from 10 up to 11, below 10, or 17 and above keeps factor 1.0; zoom 12.5 gives 1.6,
        // so the text size is 17.6 times MainActivity.dp.
        if (!(MainActivity.currentZoomLevel>=10.0 && MainActivity.currentZoomLevel<11.0))
            if (MainActivity.currentZoomLevel>=11.0 && MainActivity.currentZoomLevel<12.0)
                factor=1.3f;
            else if (MainActivity.currentZoomLevel>=12.0 && MainActivity.currentZoomLevel<13.0)
                factor=1.6f;
            else if (MainActivity.currentZoomLevel>=13.0 && MainActivity.currentZoomLevel<14.0)
                factor=2.0f;
            else if (MainActivity.currentZoomLevel>=14.0 && MainActivity.currentZoomLevel<15.0)
                factor=2.3f;
            else if (MainActivity.currentZoomLevel>=15.0 && MainActivity.currentZoomLevel<16.0)
                factor=2.6f;
            else if (MainActivity.currentZoomLevel>=16.0 && MainActivity.currentZoomLevel<17.0)
                factor=3.0f;

        projection.toPixels(position,posInfo);
        mPaint.setTextSize(11.0f*factor*MainActivity.dp);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
        mPaint.setColor(textColor);
        // Subtracting half the measured width centres the text on the point; with offset 30 and
        // factor 1.6 the baseline sits 40 times MainActivity.dp below it.
        canvas.drawText(info,posInfo.x-mPaint.measureText(info)/2,
                posInfo.y-(5-offset)*factor*MainActivity.dp,mPaint);
    }
}
