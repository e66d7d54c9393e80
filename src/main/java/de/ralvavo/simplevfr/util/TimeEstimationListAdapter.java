package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ralvavo.simplevfr.R;

import java.util.ArrayList;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Adapter for the estimation lists
 */
public class TimeEstimationListAdapter extends ArrayAdapter<TimeEstimation> {

    private Context parentContext;

    public TimeEstimationListAdapter(Context context, ArrayList<TimeEstimation> items) {
        super(context, 0, items);
        parentContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        TimeEstimation item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_timeestimation, parent, false);
        }

        // Lookup view for data population
        TextView tvName = convertView.findViewById(R.id.pointName);
        TextView tvTime = convertView.findViewById(R.id.pointTime);

        tvName.setText(item.name);
        // time is in seconds, so it is multiplied into milliseconds. "H:mm" drops leftover
        // seconds, so 3900 s shows as "1:05".
        tvTime.setText(DurationFormatUtils.formatDuration(item.time*1000, "H:mm", true));

        // Return the completed view to render on screen
        return convertView;
    }
}
