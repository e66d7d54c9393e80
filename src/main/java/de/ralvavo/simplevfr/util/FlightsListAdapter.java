/*
 * Binds each Flight in the list to a row of the list_flight layout, showing its timestamps,
 * duration and start and end airfields as text. The boolean given at construction picks UTC or the
 * device time zone for every timestamp on a row. The four row buttons pass that row's Flight back
 * to the hosting ManageFlightsActivity, which does the editing, deleting, sending or viewing.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvavo.simplevfr.ManageFlightsActivity;
import de.ralvavo.simplevfr.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class FlightsListAdapter extends ArrayAdapter<Flight> {
    private Context parentContext;
    private ArrayList<Flight> items;
    private boolean utcOrLocal;

    /**
     * utcOrLocal true shows times in UTC and false in the default time zone. context must be a
     * ManageFlightsActivity, because every row button casts it to that type when clicked.
     */
    public FlightsListAdapter(Context context, ArrayList<Flight> items, boolean utcOrLocal) {
        super(context, 0, items);
        this.parentContext = context;
        this.items = items;
        this.utcOrLocal = utcOrLocal;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Flight item = getItem(i);
        // A recycled row is reused as it is, so every text and listener below is set again on each
        // call and never shows the previous flight.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_flight, viewGroup,
                    false);
        }

        // The pattern comes from a string resource, and a new formatter is built for each row. It
        // uses the default time zone unless UTC is set below.
        SimpleDateFormat df = new SimpleDateFormat(getContext().getString(R.string.dateTimeFormat));
        if ( utcOrLocal ) {
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        TextView name = view.findViewById(R.id.itemName);
        TextView description = view.findViewById(R.id.itemDescription);
        TextView start = view.findViewById(R.id.itemStart);
        TextView end = view.findViewById(R.id.itemEnd);
        TextView placeStart = view.findViewById(R.id.itemStartAirport);
        TextView placeEnd = view.findViewById(R.id.itemEndAirport);
        TextView duration = view.findViewById(R.id.itemDuration);

        ImageButton edit = view.findViewById(R.id.editFlight);
        ImageButton delete = view.findViewById(R.id.deleteFlight);
        ImageButton send = view.findViewById(R.id.sendFlight);
        ImageButton viewButton = view.findViewById(R.id.viewFlight);

        // name must hold a decimal epoch-millisecond value, because it is parsed with Long.valueOf
        // and then formatted as a date like start and end.
        name.setText(df.format(Long.valueOf(item.name)));
        description.setText(item.description);
        start.setText(df.format(new Date(item.start)));
        end.setText(df.format(new Date(item.end)));

        long duration_time = item.end - item.start;

        // Flights longer than ten minutes (600000 ms) leave out seconds, while 570000 ms (9 min 30
        // s) still uses the pattern with seconds. The true flag pads fields with zeros.
        if ( duration_time > 1000*60*10 ) {
            duration.setText(DurationFormatUtils.formatDuration(duration_time, getContext().getString(R.string.flightDurationWithoutSeconds), true));
        } else {
            duration.setText(DurationFormatUtils.formatDuration(duration_time, getContext().getString(R.string.flightDurationWithSeconds), true));
        }

        // -1 marks an unset airfield and shows "???". An empty ICAO code shows the name alone,
        // otherwise the row shows "Name (CODE)". The end airfield below follows the same rules.
        if ( item.startAirfield != -1 ) {
            if ( item.startAirfieldICAO.length() != 0 ) {
                placeStart.setText(String.format("%s (%s)", item.startAirfieldName, item.startAirfieldICAO));
            } else {
                placeStart.setText(item.startAirfieldName);
            }
        } else {
            placeStart.setText("???");
        }

        if ( item.endAirfield != -1 ) {
            if ( item.endAirfieldICAO.length() != 0 ) {
                placeEnd.setText(String.format("%s (%s)", item.endAirfieldName, item.endAirfieldICAO));
            } else {
                placeEnd.setText(item.endAirfieldName);
            }
        } else {
            placeEnd.setText("???");
        }

        // item is final, so each listener keeps the flight of the row it was bound for.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ManageFlightsActivity)parentContext).editFlight(item);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ManageFlightsActivity)parentContext).deleteFlight(item);
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ManageFlightsActivity)parentContext).sendFlight(item);
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ManageFlightsActivity)parentContext).viewFlight(item);
            }
        });

        return view;
    }
}
