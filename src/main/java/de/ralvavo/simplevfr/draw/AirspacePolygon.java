package de.ralvavo.simplevfr.draw;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.PolyOverlayWithIW;

import java.util.List;

/**
 * Airspace outline drawn as a thin border line (border paint) with a wide translucent band along
 * the inside of it (outline paint). Not an osmdroid Polygon: it has no fill and takes no taps.
 */
public class AirspacePolygon extends PolyOverlayWithIW {
    private final Paint borderPaint = new Paint();
    private final Point pixel = new Point();

    public AirspacePolygon() {
        super(null, true, true);
        float density = Resources.getSystem().getDisplayMetrics().density;
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setAntiAlias(true);
        // Stroked on the edge and clipped to the inside, so the visible band is 8 dp wide.
        mOutlinePaint.setStrokeWidth(16 * density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(2 * density);
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    @Override
    public void draw(Canvas canvas, Projection pj) {
        List<GeoPoint> points = getActualPoints();
        if (points.size() < 3) return;
        mPath.rewind();
        for (int i = 0; i < points.size(); i++) {
            pj.toPixels(points.get(i), pixel);
            if (i == 0) mPath.moveTo(pixel.x, pixel.y);
            else mPath.lineTo(pixel.x, pixel.y);
        }
        mPath.close();
        canvas.save();
        canvas.clipPath(mPath);
        canvas.drawPath(mPath, mOutlinePaint);
        canvas.restore();
        canvas.drawPath(mPath, borderPaint);
    }

    @Override
    protected boolean click(MapView mapView, GeoPoint eventPos) {
        return false;
    }
}
