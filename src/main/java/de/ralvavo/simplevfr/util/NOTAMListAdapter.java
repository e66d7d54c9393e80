/*
 * Binds RoutePoints to rows of the list_airport_info layout. Each row gets a title built from the
 * point's ICAO code and name in partName, and its NOTAM text, or the notamNone string, in
 * partInfo.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ralvavo.simplevfr.R;

import java.util.ArrayList;

/**
 * One row per RoutePoint: "ICAO (name)" (or the name; an area's location) and its NOTAM text.
 */
public class NOTAMListAdapter extends ArrayAdapter<RoutePoint> {
    public NOTAMListAdapter(Context context, ArrayList<RoutePoint> items) {
        // Resource 0 is passed because getView inflates its own layout instead of using the
        // ArrayAdapter default.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoutePoint item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_airport_info, parent, false);
        }
        TextView title = convertView.findViewById(R.id.partName);
        TextView value = convertView.findViewById(R.id.partInfo);

        // For an area the icao field alone is the title. Otherwise a code "EDDF" with name
        // "Frankfurt" gives "EDDF (Frankfurt)", and a null or empty code leaves only the name.
        if (item.type == RoutePoint.PointType.AREA)
            title.setText(item.icao);
        else if (item.icao != null && item.icao.length() != 0)
            title.setText(item.icao + " (" + item.name + ")");
        else
            title.setText(item.name);
        if (item.notam != null && item.notam.length() != 0)
            value.setText(item.notam);
        else
            value.setText(R.string.notamNone);
        return convertView;
    }
}
