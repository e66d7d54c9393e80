/*
 * Map overlay that draws a small label below one tracked object's position. The label shows its
 * vertical offset and ground speed, or, once its data is stale, a no-signal text with the seconds
 * since it was last seen. The background color follows the object's alarm level. Text size and
 * spacing are scaled on every draw call from MainActivity's zoom level and screen density. The
 * constructor's two flags choose the units.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class StratuxObjectInfo extends Overlay {

    private Context context;
    private String id;
    private GeoPoint position;
    private int textColor;
    private int bkgColor;
    private MapView mapView;
    /**
     * Distance in dp, before zoom scaling, from the point down to the label; with the default 30
     * and times at 1, the two baselines fall 25 dp and 35 dp below the point.
     */
    private int offset;
    StratuxObject object;
    /**
     * True shows speed in knots, false in km/h.
     */
    private boolean ktOrKmh;
    /**
     * True shows the vertical offset in feet, false in meters.
     */
    private boolean ftOrM;
    /**
     * Compared with equals in draw, so it must not be null.
     */
    private String collisionWarnerType;

    public StratuxObjectInfo(Context context, MapView mapView, StratuxObject object, GeoPoint position, boolean ktOrKmh, boolean ftOrM, String collisionWarnerType) {

        this.context = context;
        offset = 30;
        id = "";
        this.object = object;
        textColor = Color.BLACK;
        bkgColor = Color.LTGRAY;
        this.mapView = mapView;
        this.position = position;
        this.ktOrKmh = ktOrKmh;
        this.ftOrM = ftOrM;
        this.collisionWarnerType = collisionWarnerType;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {

        Paint.FontMetrics font_metrics = new Paint.FontMetrics();
        Point position_screen_pixels = new Point();
        Paint pText = new Paint();
        Paint pBkg = new Paint();
        double speed;
        float times = 1;

        String vertical;
        String speedStr;

        if (ktOrKmh) {
            // Location speed is in m/s; 10 m/s gives 19.4, shown as 19 kt.
            speed = Math.round(object.location.getSpeed() * 1.94);
            speedStr = String.format("%d %s", Math.round(speed), "kt");
        } else {
            // 10 m/s gives 36 km/h.
            speed = Math.round((object.location.getSpeed() * 3.6));
            speedStr = String.format("%d %s", Math.round(speed), "km/h");
        }

        if (ftOrM) {
            // 150 m gives 492.1 ft, shown as +492 ft; the sign is chosen apart from the rounded
            // magnitude, so zero prints as +0.
            double vert = object.relativeVertical / 0.3048D;
            vertical = String.format("%s%d ft", vert < 0 ? "-" : "+", Math.round(Math.abs(vert)));
        }
        else {
            vertical = String.format("%s%d m", object.relativeVertical < 0 ? "-" : "+", Math.round(Math.abs(object.relativeVertical)));
        }

        // Zoom below 10 or from 17 up keeps times at 1; each whole level in between raises it, so
        // zoom 12.5 gives 1.9 and the 11 dp text becomes 20.9 dp.
        if (MainActivity.currentZoomLevel >= 10 && MainActivity.currentZoomLevel < 11)
            times = 1.3F;
        else if (MainActivity.currentZoomLevel >= 11 && MainActivity.currentZoomLevel < 12)
            times = 1.6F;
        else if (MainActivity.currentZoomLevel >= 12 && MainActivity.currentZoomLevel < 13)
            times = 1.9F;
        else if (MainActivity.currentZoomLevel >= 13 && MainActivity.currentZoomLevel < 14)
            times = 2.3F;
        else if (MainActivity.currentZoomLevel >= 14 && MainActivity.currentZoomLevel < 15)
            times = 2.6F;
        else if (MainActivity.currentZoomLevel >= 15 && MainActivity.currentZoomLevel < 16)
            times = 2.9F;
        else if (MainActivity.currentZoomLevel >= 16 && MainActivity.currentZoomLevel < 17)
            times = 3.3F;

        projection.toPixels(position, position_screen_pixels);
        pText.setTextSize(11 * times * MainActivity.dp);
        Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        pText.setTypeface(tf);
        pText.getFontMetrics(font_metrics);
        pText.setColor(textColor);
        pBkg.setColor(bkgColor);

        // Levels 1 to 3 take their colors from resources; 0 and any other value keep the light
        // gray set just above.
        switch (object.alarmLevel) {
            case 0:
                pBkg.setColor(bkgColor);
                break;
            case 1:
                pBkg.setColor(context.getResources().getColor(R.color.stratuxObjectAlarm1));
                break;
            case 2:
                pBkg.setColor(context.getResources().getColor(R.color.stratuxObjectAlarm2));
                break;
            case 3:
                pBkg.setColor(context.getResources().getColor(R.color.stratuxObjectAlarm3));
                break;
        }

        pBkg.setStyle(Paint.Style.FILL);
        // The box is as wide as the vertical text at the 11 dp scale and runs from the top of the
        // first line to the bottom of the second; the font metrics are read before the stale
        // branch enlarges the text.
        canvas.drawRect(position_screen_pixels.x - pText.measureText(vertical)/2, position_screen_pixels.y - ((5-offset)*times*MainActivity.dp) + font_metrics.top,
                position_screen_pixels.x + pText.measureText(vertical)/2, position_screen_pixels.y - ((-5-offset)*times*MainActivity.dp) + font_metrics.bottom, pBkg);

        // If information was last seen longer than 2 seconds ago (Stratux) or 22 seconds ago (otherwise) warn the user
        int timeout;
        if (collisionWarnerType.equals("STRATUX"))
            timeout = 2000;
        else
            timeout = 22000;

        // With STRATUX, an object last seen 3500 ms ago exceeds 2000 ms and shows as stale with "3
        // s", since the integer division truncates.
        if (System.currentTimeMillis() >  object.lastSeen + timeout) {
            pText.setTextSize(13 * times * MainActivity.dp);
            String secondLine = String.format("%d s", (System.currentTimeMillis() - object.lastSeen)/1000);
            canvas.drawText(context.getString(R.string.stratuxNoSignal),
                    position_screen_pixels.x - pText.measureText(vertical) /2, position_screen_pixels.y - ((5-offset)*times*MainActivity.dp), pText);
            canvas.drawText(secondLine,
                    position_screen_pixels.x - pText.measureText(secondLine) /2, position_screen_pixels.y - ((-5-offset)*times*MainActivity.dp), pText);
        }
        else {
            canvas.drawText(vertical,
                    position_screen_pixels.x - pText.measureText(vertical)/2, position_screen_pixels.y - ((5-offset)*times*MainActivity.dp), pText);
            canvas.drawText(speedStr,
                    position_screen_pixels.x - pText.measureText(speedStr)/2, position_screen_pixels.y - ((-5-offset)*times*MainActivity.dp), pText);
        }
    }
}
