/*
 * Draws one text label at a fixed map point, rotated by a set angle and smaller at lower zoom. Its
 * text size is the label's font size times a factor picked from MainActivity's zoom level on every
 * draw. Callers can set and read back an id and a vertical offset.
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

public class AirportMapLabel extends Overlay {
    private int fontSize;
    private float angle;
    private GeoPoint position;
    private String info;
    private MapView mapView;
    private int textColor;
    private String id="";
    /**
     * Pixels by which the text baseline is raised above the anchor point; it is not scaled by zoom
     * or density.
     */
    private float offset=0;

    public AirportMapLabel(final MapView mapView, final String info, int fontSize, GeoPoint position, float angle) {

        this.fontSize=fontSize;
        this.angle=angle;
        this.textColor = Color.BLACK;

        this.mapView=mapView;
        this.info=info;
        this.position=position;
    }

    public void setTextColor(int textColor) {
        this.textColor =textColor;
    }

    public void setId(String id) {
        this.id=id;
    }

    public String getId() {
        return id;
    }

    public void setOffset(float offset)
    {
        this.offset=offset;
    }

    public float getOffset()
    {
        return offset;
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        Point posInfo=new Point();
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        float factor;

        // Each lower zoom band gives a smaller factor: at zoom 12 the factor is 0.15, so a font
        // size of 40 gives a text size of 6 times MainActivity.dp.
        if (MainActivity.currentZoomLevel>=15.0) {
            factor=0.7f;
        }
        else if (MainActivity.currentZoomLevel>=13.0 && MainActivity.currentZoomLevel<15.0)
        {
            factor=0.3f;
        }
        else if (MainActivity.currentZoomLevel>=11.0 && MainActivity.currentZoomLevel<13.0)
        {
            factor=0.15f;
        }
        else if (MainActivity.currentZoomLevel>=9.0 && MainActivity.currentZoomLevel<11.0)
        {
            factor=0.1f;
        }
        else if (MainActivity.currentZoomLevel>=7.0 && MainActivity.currentZoomLevel<9.0)
        {
            factor=0.05f;
        }
        else
        {
            factor=0.02f;
        }

        projection.toPixels(position,posInfo);
        mPaint.setTextSize(factor*fontSize*MainActivity.dp);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
        mPaint.setColor(textColor);
        // Rotating about the anchor pixel turns the label around its own point, and the opposite
        // rotation afterwards undoes it on the shared canvas for whatever is drawn next.
        canvas.rotate(angle,posInfo.x,posInfo.y);
        canvas.drawText(info,posInfo.x-mPaint.measureText(info)/2,posInfo.y-offset,mPaint);
        canvas.rotate(-1*angle,posInfo.x,posInfo.y);
    }
}
