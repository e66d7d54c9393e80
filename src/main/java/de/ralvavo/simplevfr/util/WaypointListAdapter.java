/*
 * List adapter that shows each Waypoint as its name, its coordinates in degrees, minutes and
 * seconds with hemisphere letters, and a delete button. Deleting is handed to
 * ManageWaypointsActivity.deleteWaypoint through the context, so the adapter must be built with
 * that activity as its context.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvavo.simplevfr.ManageWaypointsActivity;
import de.ralvavo.simplevfr.R;

import java.util.ArrayList;

public class WaypointListAdapter extends ArrayAdapter<Waypoint> {

    /**
     * The same list that is handed to the ArrayAdapter superclass.
     */
    private ArrayList<Waypoint> items;
    private Context parentContext;

    public WaypointListAdapter(Context context, ArrayList<Waypoint> items) {
        super(context, 0, items);
        this.parentContext = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final Waypoint item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_waypoint, parent, false);
        }

        // Lookup view for data population
        TextView txtName = convertView.findViewById(R.id.itemName);
        TextView txtCoordinates = convertView.findViewById(R.id.itemCoordinates);
        ImageButton delete = convertView.findViewById(R.id.deletePoint);

        // Populate the data into the template view using the data object
        txtName.setText(item.name);

        // The hemisphere letter comes from the sign and only the magnitude is converted: latitude
        // -33.5 becomes "S " plus 33 degrees 30 minutes 0 seconds in RoutePoint's format. Exactly
        // 0 takes the S or W branch.
        txtCoordinates.setText(String.format("%s %s",
                (item.latitude > 0 ? "N " + RoutePoint.convertLocation(android.location.Location.convert(item.latitude,android.location.Location.FORMAT_SECONDS), android.location.Location.FORMAT_SECONDS) : "S " + RoutePoint.convertLocation(android.location.Location.convert(-1*item.latitude, android.location.Location.FORMAT_SECONDS), android.location.Location.FORMAT_SECONDS)),
                (item.longitude > 0 ? "E " + RoutePoint.convertLocation(android.location.Location.convert(item.longitude, android.location.Location.FORMAT_SECONDS), android.location.Location.FORMAT_SECONDS) : "W " + RoutePoint.convertLocation(android.location.Location.convert(-1*item.longitude, android.location.Location.FORMAT_SECONDS), android.location.Location.FORMAT_SECONDS))));

        // A new listener is set on every call, so a recycled row deletes the waypoint it now
        // shows, not the one it held before.
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ManageWaypointsActivity)parentContext).deleteWaypoint(item);
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }
}
