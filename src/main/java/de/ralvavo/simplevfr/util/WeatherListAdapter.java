/*
 * Renders each RoutePoint of a route as one row of a weather list. A row shows whichever of the
 * auto report, weatherOWM, metar and taf texts the point carries, and hides the empty sections.
 * Because the list recycles rows, getView sets the visibility of every report section on each
 * call. When a pressure sensor exists and barometric altitude is enabled in the default shared
 * preferences, the row's QNH links are shown. Tapping one hands the point's qnh through useQNH to
 * the owning MainActivity.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;

import java.util.ArrayList;

public class WeatherListAdapter extends ArrayAdapter<RoutePoint> {
	private MainActivity mainActivity;
	private Context parentContext;
	
	private ArrayList<RoutePoint> items;
	
	public WeatherListAdapter(Context context, ArrayList<RoutePoint> items) {
		super(context, 0, items);
		// The context must be a MainActivity or this cast throws ClassCastException; the cast
		// reference is what useQNH sends pressure values to.
		mainActivity = (MainActivity) context;
		parentContext = context;
		this.items = items;
	}

	/**
	 * Logs the chosen pressure and passes it unchanged to MainActivity.setQNH; the row click
	 * listeners in getView are its callers.
	 */
	public void useQNH(float qnh) {
		Logger.debug(String.format("USE QNH: %f",qnh));
		mainActivity.setQNH(qnh);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		final RoutePoint item = getItem(position);    
		View rowView = convertView;
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentContext);
		
		// Check if an existing view is being reused, otherwise inflate the view
		if(rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// attachToRoot is false because the list attaches the returned row itself; passing
			// parent still lets the layout parameters of the row resolve.
			rowView = inflater.inflate(R.layout.list_weather, parent, false);
		}
		
		ImageView itemIcon = rowView.findViewById(R.id.itemIcon);
		TextView weatherOWM = rowView.findViewById(R.id.weatherOWM);
		TextView metar = rowView.findViewById(R.id.metar);
		TextView taf = rowView.findViewById(R.id.taf);
		TextView noData = rowView.findViewById(R.id.noData);
		TextView itemName = rowView.findViewById(R.id.itemName);
		TextView autoReportTitle = rowView.findViewById(R.id.autoReportTitle);
		TextView autoReport = rowView.findViewById(R.id.autoReport);

		LinearLayout owmContainer = rowView.findViewById(R.id.owmContainer);
		LinearLayout metarContainer = rowView.findViewById(R.id.metarContainer);
		LinearLayout tafContainer = rowView.findViewById(R.id.tafContainer);
		LinearLayout autoReportContainer = rowView.findViewById(R.id.autoReportContainer);
		
		TextView useOwmQNH = rowView.findViewById(R.id.useOwmQNH);
		TextView useMetarQNH = rowView.findViewById(R.id.useMetarQNH);
		TextView useAutoQNH = rowView.findViewById(R.id.useAutoQNH);
		
		itemName.setText(item.name);

		// The QNH links are made visible only when the device has a pressure sensor and the
		// useBarometerAltitude preference, which defaults to false, is on.
		if ((MainActivity.pressureSensor != null)&&(prefs.getBoolean("useBarometerAltitude", false))) {
			useOwmQNH.setVisibility(View.VISIBLE);
			useMetarQNH.setVisibility(View.VISIBLE);
			useAutoQNH.setVisibility(View.VISIBLE);
		}
		
		// A new listener is set on every bind and captures this row's item, so a recycled view
		// sends the qnh of the point now shown, not of the point it showed before.
		useOwmQNH.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					useQNH(item.qnh);
				}
		});

		useMetarQNH.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					useQNH(item.qnh);
				}
		});

		useAutoQNH.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					useQNH(item.qnh);
				}
		});

		// A section is shown only for a non-null, non-empty text; the else branch hides it again
		// so a recycled row does not keep the section of its previous item.
		if ((item.autoReport != null)&&(item.autoReport.length() != 0)) {
            autoReportContainer.setVisibility(View.VISIBLE);
            // Each two-character sequence of backslash and n in the stored text becomes the
            // platform line separator, so a text holding one such pair is displayed on two lines.
            String parsedData = item.autoReport.replace("\\n", System.getProperty("line.separator"));
            autoReport.setText(parsedData);
            // The one-letter report type picks the title string; codes other than S, R, M and T
            // set no title here.
            if (item.autoReportType.equals("S")) {
            	autoReportTitle.setText(getContext().getString(R.string.autoReportTypeS));
            } else if (item.autoReportType.equals("R")) {
            	autoReportTitle.setText(getContext().getString(R.string.autoReportTypeR));
            } else if (item.autoReportType.equals("M")) {
            	autoReportTitle.setText(getContext().getString(R.string.autoReportTypeM));
            } else if (item.autoReportType.equals("T")) {
            	autoReportTitle.setText(getContext().getString(R.string.autoReportTypeT));
            }
	    } else {
			autoReportContainer.setVisibility(View.GONE);
	    }
		if ((item.weatherOWM != null)&&(item.weatherOWM.length() != 0)) {
            owmContainer.setVisibility(View.VISIBLE);
            String parsedData = item.weatherOWM.replace("\\n", System.getProperty("line.separator"));
            weatherOWM.setText(parsedData);
	    } else {
			owmContainer.setVisibility(View.GONE);
	    }
		if ((item.metar != null)&&(item.metar.length() != 0)) {
            metarContainer.setVisibility(View.VISIBLE);
            String parsedData = item.metar.replace("\\n", System.getProperty("line.separator"));
            metar.setText(parsedData);
	    } else {
			metarContainer.setVisibility(View.GONE);
	    }
		if ((item.taf != null)&&(item.taf.length() != 0)) {
            tafContainer.setVisibility(View.VISIBLE);
            String parsedData = item.taf.replace("\\n", System.getProperty("line.separator"));
            taf.setText(parsedData);
	    } else {
			tafContainer.setVisibility(View.GONE);
	    }

		// The no-data message appears only when all four texts are null or empty, which is exactly
		// when none of the four sections above was shown.
		if (((item.weatherOWM == null )||(item.weatherOWM.length() == 0)) &&
			((item.autoReport == null )||(item.autoReport.length() == 0)) &&
			((item.metar == null )||(item.metar.length() == 0)) &&
			((item.taf == null )||(item.taf.length() == 0))) {
			noData.setVisibility(View.VISIBLE);
	    } else {
			noData.setVisibility(View.GONE);
	    }
		
		// The point type picks the icon, and each case rewrites the name set earlier; for an
		// airport with icao ABCD and name Town the row reads "ABCD (Town)".
		switch (item.type) {
			case AIRPORT:
				// Checks run in order, so a pointType containing both HELI and CLOSED gets the
				// heli icon; GLIDING and LIGHT_AIRCRAFT must match exactly, while the first three
				// need only occur as substrings.
				if (item.pointType.contains("HELI")) {
					itemIcon.setImageResource(R.drawable.heli);
				} else if (item.pointType.contains("WATER")) {
					itemIcon.setImageResource(R.drawable.water);
				} else if (item.pointType.contains("CLOSED")) {
					itemIcon.setImageResource(R.drawable.closed);
				} else if ((item.pointType.equals("GLIDING")) || ((item.pointType.equals("LIGHT_AIRCRAFT")))) {
					itemIcon.setImageResource(R.drawable.ulfield);					
				} else {
					itemIcon.setImageResource(R.drawable.c09);
				}
				itemName.setText(item.icao + " (" + item.name + ")");
				break;
			case WAYPOINT:
				itemIcon.setImageResource(R.drawable.waypoint);
				itemName.setText(item.name);
				break;
			case OTHER:
				itemIcon.setImageResource(R.drawable.otherpoint);
				itemName.setText(item.name);
				break;
			case AUTOSTATION:
				itemIcon.setImageResource(R.drawable.autoweatherstation);
				itemName.setText(item.name);
				break;
		}
		return rowView;
	}

}
