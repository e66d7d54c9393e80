/*
 * Binds each RoutePoint of a route list to a row view showing its icon, name and today's sunrise
 * and sunset, plus a NOTAM toggle for airports with saved NOTAMs. When displayRouteInfo is true
 * and the list holds more than one point, rows also get delete, move and add-intermediate buttons
 * that call back into RoutePlanningActivity with the row position, and each row after the first
 * shows distance and heading from the previous point. Row clicks go to searchWayPointDialog when
 * one was given. The settingsTime and settingsUnitsDistance preferences choose UTC or local time
 * and nautical miles or kilometres.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.R;
import de.ralvavo.simplevfr.RoutePlanningActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.osmand.SunriseSunset;

public class RoutePointListAdapter extends ArrayAdapter<RoutePoint> {
    /**
     * Same list handed to the superclass; its size decides whether edit controls appear and which
     * row is last.
     */
    private ArrayList<RoutePoint> items;
    private SharedPreferences sharedPreferences;
    private Context parentContext;
    /**
     * When true, enables edit buttons, airport extra info and leg distance and heading; the edit
     * callbacks then require parentContext to be a RoutePlanningActivity, since it is cast on each
     * click.
     */
    private boolean displayRouteInfo;
    /**
     * May be null, in which case row clicks do nothing.
     */
    private SearchWayPointDialog searchWayPointDialog;

    public RoutePointListAdapter(Context context, ArrayList<RoutePoint> items, boolean displayRouteInfo, SearchWayPointDialog searchWayPointDialog) {
        super(context, 0, items);
        this.parentContext = context;
        this.searchWayPointDialog = searchWayPointDialog;
        this.displayRouteInfo = displayRouteInfo;
        this.items = items;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final RoutePoint item = getItem(position);
        // Filled by Location.distanceBetween: index 0 is the distance in metres, index 1 the
        // initial bearing in degrees.
        float result[] = new float[2];
        TimeZone tzUTC = TimeZone.getTimeZone("UTC");
        // Formats in the device default zone unless the settingsTime preference (default true)
        // switches it to UTC below.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        View v;

        // A recycled convertView keeps whatever visibility the previous binding left, so the
        // visibility of the optional controls is set on every path below.
        if (convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.list_route_point, parent, false);
        } else {
            v = convertView;
        }

        // If we should display results in UTC, use it.
        if (sharedPreferences.getBoolean("settingsTime", true)) {
            sdf.setTimeZone(tzUTC);
        }

        // Lookup view for data population
        ImageView type = v.findViewById(R.id.itemIcon);
        final TextView name = v.findViewById(R.id.itemName);
        TextView sr = v.findViewById(R.id.sr);
        TextView ss = v.findViewById(R.id.ss);
        Button addIntermediate = v.findViewById(R.id.addIntermediate);
        ImageButton airportNOTAMBtn = v.findViewById(R.id.airportNOTAMBtn);
        final TextView airportNOTAMs = v.findViewById(R.id.airportNOTAMs);
        ImageButton airportExtraInfoBtn = v.findViewById(R.id.airportExtraInfoBtn);
        final ListView airportExtraInfo = v.findViewById(R.id.airportExtraInfo);
        ImageButton deletePoint = v.findViewById(R.id.deletePoint);
        ImageButton movePointUp = v.findViewById(R.id.movePointUp);
        ImageButton movePointDown = v.findViewById(R.id.movePointDown);

        // Populate the data into the template view using the data object
        name.setText(item.name);
        // setTextSize(float) uses sp, so OTHER points show a 14 sp name.
        if (item.type == RoutePoint.PointType.OTHER) {
            name.setTextSize(14);
        }

        LinearLayout routeInformation = v.findViewById(R.id.routeInfo);
        TextView routeDistance = v.findViewById(R.id.distance);
        TextView routeHeading = v.findViewById(R.id.heading);

        // The listener captures this row's item, so a click reports the point last bound to the
        // row.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // this will be called when a list item is clicked
                if (searchWayPointDialog != null) {
                    searchWayPointDialog.onClick(item);
                }
            }
        });

// Handle airport NOTAMs
        if (item.type == RoutePoint.PointType.AIRPORT && item.icao != null && item.icao.length() != 0) {
            // Only airports with a non-empty ICAO code are looked up; a null result hides the
            // NOTAM button.
            String notam = Airports.getSavedNOTAMs(parentContext, item.icao);
            if (notam != null) {
                airportNOTAMs.setText(notam);
                airportNOTAMBtn.setVisibility(View.VISIBLE);

                // Toggles the NOTAM text; it starts hidden because the reset further down sets it
                // to GONE on each binding.
                airportNOTAMBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (airportNOTAMs.getVisibility() == View.VISIBLE) {
                            airportNOTAMs.setVisibility(View.GONE);

                        } else {
                            airportNOTAMs.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                airportNOTAMBtn.setVisibility(View.GONE);
            }
        } else {
            airportNOTAMBtn.setVisibility(View.GONE);
        }


        // Sun times for the current date; the output zone of sdf decides whether they read as UTC
        // or device-local time, and only the UTC case gets the " UTC" suffix.
        SunriseSunset srss = new SunriseSunset(item.latitude, item.longitude, new Date(), tzUTC);
        if (sharedPreferences.getBoolean("settingsTime", true)) {
            // A null sunrise or sunset from the library is shown as "--".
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
        }

        // Handle extra info from Airports
        if (displayRouteInfo && items.size() > 1) {
            // Only the listener is set here; whether the extra info button is visible is decided
            // in the AIRPORT case below.
            airportExtraInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (airportExtraInfo.getVisibility() == View.VISIBLE) {
                        airportExtraInfo.setVisibility(View.GONE);

                    } else {
                        airportExtraInfo.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Delete, move and add callbacks receive the row position as their only argument.
            deletePoint.setVisibility(View.VISIBLE);
            deletePoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete this point.
                    ((RoutePlanningActivity) parentContext).deleteWaypoint(position);
                }
            });

            // The first row has no move-up and the last row has no move-down or add-intermediate;
            // with three points, row 0 gets down and add, row 1 gets all three, row 2 only up.
            if (position > 0) {
                movePointUp.setVisibility(View.VISIBLE);
                movePointUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Move this point up.
                        ((RoutePlanningActivity) parentContext).moveUpWaypoint(position);
                    }
                });
            } else {
                movePointUp.setVisibility(View.GONE);
            }

            if (position < items.size() - 1) {
                addIntermediate.setVisibility(View.VISIBLE);
                addIntermediate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Add an intermediate point.
                        ((RoutePlanningActivity) parentContext).addIntermediate(position);
                    }
                });
                movePointDown.setVisibility(View.VISIBLE);
                movePointDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Move this point down.
                        ((RoutePlanningActivity) parentContext).moveDownWaypoint(position);
                    }
                });
            } else {
                addIntermediate.setVisibility(View.GONE);
                movePointDown.setVisibility(View.GONE);
            }
        } else {
            // Without route info or with a single point, all edit and extra info controls are
            // hidden.
            airportExtraInfoBtn.setVisibility(View.GONE);
            airportExtraInfo.setVisibility(View.GONE);
            deletePoint.setVisibility(View.GONE);
            movePointUp.setVisibility(View.GONE);
            movePointDown.setVisibility(View.GONE);
            addIntermediate.setVisibility(View.GONE);
        }

        // Leg information runs from the previous point to this one, so row 0 never shows it.
        if (displayRouteInfo && position > 0) {
            RoutePoint previousPoint = getItem(position - 1);
            Location.distanceBetween(previousPoint.latitude, previousPoint.longitude, item.latitude, item.longitude, result);
            if (sharedPreferences.getBoolean("settingsUnitsDistance", true)) {
                // Distance is truncated to whole units: 10000 m shows as 5 NM (1852 m each) or 10
                // Km.
                routeDistance.setText(String.format("%d NM", (int) (result[0] / 1852)));
            } else {
                routeDistance.setText(String.format("%d Km", (int) (result[0] / 1000)));
            }
            // Bearings come in as -180 to 180; negatives are shifted into 0 to 360, so -90 shows
            // as 270°.
            if (result[1] < 0) {
                routeHeading.setText(String.format("%d°", (int) (result[1] + 360)));
            } else {
                routeHeading.setText(String.format("%d°", (int) result[1]));
            }
            routeInformation.setVisibility(View.VISIBLE);

        } else {
            routeInformation.setVisibility(View.GONE);
        }

        // Set icon according to point type
        // And reset all info elements to GONE
        airportExtraInfoBtn.setVisibility(View.GONE);
        // These resets run after the route-info branch above, so the extra info button and list
        // start hidden on every binding and only the AIRPORT case may show the button again.
        airportExtraInfo.setVisibility(View.GONE);
        airportNOTAMs.setVisibility(View.GONE);
        // AUTOSTATION and AREA have no case, so their icon stays as the inflated or recycled view
        // had it.
        switch (item.type) {
            case AIRPORT:
                // Extra info needs route mode and an entry for the airport's dbID; getExtraInfo
                // fills the ListView, which stays hidden until the button toggles it.
                if (displayRouteInfo && Airports.hasExtraInfo(getContext(), item.dbID)) {
                    // Show extra info button
                    airportExtraInfoBtn.setVisibility(View.VISIBLE);
                    // Insert airport extra info in ListView
                    Airports.getExtraInfo(getContext(), item.dbID, airportExtraInfo);
                }

                // Checks run in order, so a pointType containing both HELI and CLOSED gets the
                // heli icon; GLIDING and LIGHT_AIRCRAFT must match exactly, and anything else gets
                // the default airport icon.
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
                // Airports show as ICAO code followed by the name in parentheses, replacing the
                // plain name set earlier.
                name.setText(item.icao + " (" + item.name + ")");
                break;
            case NAVAID:
                type.setImageResource(R.drawable.vor);
                break;

            case COMPULSORY_REPORTING_POINT:
                type.setImageResource(R.drawable.compulsoryreportingpoint);
                // Compulsory reporting points show the ICAO field, a space, then the name.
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
