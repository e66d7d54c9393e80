/*
 * Binds each route point to a row showing, for one fixed date, sunrise and sunset plus a second
 * pair of times from a SunriseSunset built with an extra 96d argument, placed in the dayStart and
 * nightStart fields. SRSSDialog creates it with MainActivity.currentRoute and the picked date and
 * attaches it to its ListView. The settingsTime preference selects UTC or device-local time for
 * both calculation and formatting, and icons and airport names follow the same rules as the route
 * list rows.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.osmand.SunriseSunset;

public class SRSSListAdapter extends ArrayAdapter<RoutePoint> {
    private ArrayList<RoutePoint> items;
    private SharedPreferences sharedPreferences;
    /**
     * The one day for which every row's times are calculated.
     */
    private Date dateForRoute;
    private Context parentContext;

    public SRSSListAdapter(Context context, ArrayList<RoutePoint> items, Date dateForRoute) {
        super(context, 0, items);
        this.parentContext = context;
        this.items = items;
        this.dateForRoute = dateForRoute;
        // Preferences are read on each getView call, so a changed setting shows once rows are
        // rebound.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final RoutePoint item = getItem(position);
        // Get the time format UTC or local time
        TimeZone tzUTC = TimeZone.getTimeZone("UTC");
        // Device default zone, used for both calculation and formatting when settingsTime is
        // false.
        TimeZone tzLocal = TimeZone.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        View v;
        // If we should display results in UTC, apply it.
        if (sharedPreferences.getBoolean("settingsTime", true)) {
            sdf.setTimeZone(tzUTC);
        }

        if (convertView == null) {
            // Recycled rows are reused as they are; all four time fields below are overwritten on
            // each binding.
            v = LayoutInflater.from(getContext()).inflate(R.layout.list_srss, parent, false);
        } else {
            v = convertView;
        }

        // Lookup view for data population
        ImageView type = v.findViewById(R.id.itemIcon);
        TextView name = v.findViewById(R.id.itemName);
        TextView ds = v.findViewById(R.id.dayStart);
        TextView sr = v.findViewById(R.id.sr);
        TextView ns = v.findViewById(R.id.nightStart);
        TextView ss = v.findViewById(R.id.ss);

        // Populate the data into the template view using the data object
        name.setText(item.name);

        SunriseSunset srss;
        SunriseSunset twilight;
        // Unlike the route list, the calculation zone here follows settingsTime too, matching the
        // formatter's zone.
        srss = new SunriseSunset(item.latitude, item.longitude, dateForRoute, sharedPreferences.getBoolean("settingsTime", true) ? tzUTC : tzLocal);
        // The twilight instance differs only by the 96d argument; its sunrise fills dayStart and
        // its sunset nightStart.
        twilight = new SunriseSunset(item.latitude, item.longitude, dateForRoute, sharedPreferences.getBoolean("settingsTime", true) ? tzUTC : tzLocal, 96d);
        // Each of the four times shows "--" when the library returns null, and only the UTC
        // setting appends " UTC", so one time reads "05:42 UTC" in one mode and "05:42" in the
        // other.
        if (sharedPreferences.getBoolean("settingsTime", true)) {
            if (srss.getSunrise() != null) {
                sr.setText(String.format("%s UTC", sdf.format(srss.getSunrise())));
            } else {
                sr.setText("--");
            }
            if (srss.getSunset() != null) {
                ss.setText(String.format("%s UTC", sdf.format(srss.getSunset())));
            } else {
                ss.setText("--");
            }
            if (twilight.getSunrise() != null) {
                ds.setText(String.format("%s UTC", sdf.format(twilight.getSunrise())));
            } else {
                ds.setText("--");
            }
            if (twilight.getSunset() != null) {
                ns.setText(String.format("%s UTC", sdf.format(twilight.getSunset())));
            } else {
                ns.setText("--");
            }
        } else {
            if (srss.getSunrise() != null) {
                sr.setText(sdf.format(srss.getSunrise()));
            } else {
                sr.setText("--");
            }
            if (srss.getSunset() != null) {
                ss.setText(sdf.format(srss.getSunset()));
            } else {
                ss.setText("--");
            }
            if (twilight.getSunrise() != null) {
                ds.setText(sdf.format(twilight.getSunrise()));
            } else {
                ds.setText("--");
            }
            if (twilight.getSunset() != null) {
                ns.setText(sdf.format(twilight.getSunset()));
            } else {
                ns.setText("--");
            }
        }

        // Icon choice is the same ordered pointType check as in RoutePointListAdapter: HELI, then
        // WATER, then CLOSED, then exact GLIDING or LIGHT_AIRCRAFT, else the default; AUTOSTATION
        // and AREA keep the existing icon.
        switch (item.type) {
            case AIRPORT:
                if (item.pointType.contains("HELI")) {
                    type.setImageResource(R.drawable.heli);
                } else if (item.pointType.contains("WATER")) {
                    type.setImageResource(R.drawable.water);
                } else if (item.pointType.contains("CLOSED")) {
                    type.setImageResource(R.drawable.closed);
                } else if (item.pointType.equals("GLIDING") || item.pointType.equals("LIGHT_AIRCRAFT")) {
                    type.setImageResource(R.drawable.ulfield);
                } else {
                    type.setImageResource(R.drawable.c09);
                }
                // Airport rows replace the plain name with "ICAO (name)"; compulsory reporting
                // points below use "ICAO name".
                name.setText(item.icao + " (" + item.name + ")");
                break;
            case NAVAID:
                type.setImageResource(R.drawable.vor);
                break;

            case COMPULSORY_REPORTING_POINT:
                type.setImageResource(R.drawable.compulsoryreportingpoint);
                name.setText(String.format("%s %s", item.icao, item.name));
                break;

            case REPORTING_POINT:
                type.setImageResource(R.drawable.reportingpoint);
                break;

            case IFR_REPORTING_POINT:
                type.setImageResource(R.drawable.ifr_reportingpoint);
                break;

            case WAYPOINT:
                type.setImageResource(R.drawable.waypoint);
                break;

            case OTHER:
                type.setImageResource(R.drawable.otherpoint);
                break;
        }
        // Return the completed view to render on screen
        return v;
    }
}
