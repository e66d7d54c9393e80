/*
 * Binds each AirspaceInfoList item to a row from list_airspace_info, filling its info, floor and
 * ceiling text views and choosing an icon from the item's id. A recycled row view is reused when
 * the list passes one; otherwise a new row is inflated with the parent for layout parameters but
 * not attached to it.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralvavo.simplevfr.R;

import java.util.ArrayList;

public class AirspaceInfoListAdapter extends ArrayAdapter<AirspaceInfoList> {
    public AirspaceInfoListAdapter(Context context, ArrayList<AirspaceInfoList> airspaceInfoLists) {
        super(context, 0, airspaceInfoLists);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item's id must be non-null, since equals is called on it below.
        AirspaceInfoList airspaceInfoList = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_airspace_info, parent, false);
        }

        ImageView icon = convertView.findViewById(R.id.partId);
        TextView info = convertView.findViewById(R.id.partInfo);
        TextView floor = convertView.findViewById(R.id.floor);
        TextView ceiling = convertView.findViewById(R.id.ceiling);

        info.setText(airspaceInfoList.info);
        floor.setText(airspaceInfoList.floor);
        ceiling.setText(airspaceInfoList.ceiling);

        // The id is compared exactly and case-sensitively with each type in turn, and the first
        // match picks the drawable; NOTAMAREA, for example, shows notamrestricted.
        if (airspaceInfoList.id.equals("A"))
        {
            icon.setImageResource(R.drawable.airspacea);
        }
        else if (airspaceInfoList.id.equals("B"))
        {
            icon.setImageResource(R.drawable.airspaceb);
        }
        else if (airspaceInfoList.id.equals("C"))
        {
            icon.setImageResource(R.drawable.airspacec);
        }
        else if (airspaceInfoList.id.equals("D"))
        {
            icon.setImageResource(R.drawable.airspaced);
        }
        else if (airspaceInfoList.id.equals("E"))
        {
            icon.setImageResource(R.drawable.airspacee);
        }
        else if (airspaceInfoList.id.equals("CTR"))
        {
            icon.setImageResource(R.drawable.airspacectr);
        }
        else if (airspaceInfoList.id.equals("TMZ"))
        {
            icon.setImageResource(R.drawable.airspacetmz);
        }
        else if (airspaceInfoList.id.equals("RMZ"))
        {
            icon.setImageResource(R.drawable.airspacermz);
        }
        else if (airspaceInfoList.id.equals("NRA"))
        {
            icon.setImageResource(R.drawable.airspacenra);
        }
        else if (airspaceInfoList.id.equals("DANGER"))
        {
            icon.setImageResource(R.drawable.airspacedanger);
        }
        else if (airspaceInfoList.id.equals("RESTRICTED"))
        {
            icon.setImageResource(R.drawable.airspacerestricted);
        }
        else if (airspaceInfoList.id.equals("NOTAMAREA"))
        {
            icon.setImageResource(R.drawable.notamrestricted);
        }
        else if (airspaceInfoList.id.equals("PROHIBITED"))
        {
            icon.setImageResource(R.drawable.airspaceprohibited);
        }
        else if (airspaceInfoList.id.equals("SUA"))
        {
            icon.setImageResource(R.drawable.airspacesua);
        }

        // An id matching none of the listed types sets no image, so the icon view keeps whatever
        // it already showed.
        return convertView;
    }
}
