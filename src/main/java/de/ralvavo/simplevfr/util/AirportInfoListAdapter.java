/*
 * Binds each InfoList item to a row from list_airport_info, reusing a recycled row view when the
 * list supplies one and inflating a new one otherwise.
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

public class AirportInfoListAdapter extends ArrayAdapter<InfoList> {
    public AirportInfoListAdapter(Context context, ArrayList<InfoList> infoLists) {
        super(context, 0, infoLists);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoList infoList = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_airport_info, parent, false);
        }

        TextView title = convertView.findViewById(R.id.partName);
        TextView value = convertView.findViewById(R.id.partInfo);

        // A link value of -1 leaves the value view's auto-link mask as it is; any other value
        // becomes the mask before the text is set, so links are detected in it.
        if (infoList.link != -1) value.setAutoLinkMask(infoList.link);
        title.setText(infoList.title);
        value.setText(infoList.value);

        return convertView;
    }
}
