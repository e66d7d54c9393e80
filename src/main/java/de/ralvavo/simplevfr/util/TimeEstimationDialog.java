/*
 * Dialog that lists the estimated elapsed time to each remaining route point from the current
 * location, assuming the current ground speed holds. All the work happens once in the constructor
 * through doEstimation, which fills the list and sizes it to its rows; the cancel button only
 * closes the dialog.
 */
package de.ralvavo.simplevfr.util;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import de.ralvavo.simplevfr.R;

import java.util.ArrayList;

public class TimeEstimationDialog extends Dialog
		implements View.OnClickListener {

	private Context parentContext;

	private ListView estimations;
	private Button cancelButton;
	private ArrayList<RoutePoint> currentRoute;
	/**
	 * Index of the first route point to estimate; the points before it are skipped.
	 */
	private int currentRoutePoint;
	private Location currentLocation;


	public TimeEstimationDialog(Context context, int currentRoutePoint, ArrayList<RoutePoint> currentRoutePoints, Location currentLocation) {
		super(context);

		this.parentContext = context;
		this.currentRoute = currentRoutePoints;
		this.currentRoutePoint = currentRoutePoint;
		this.currentLocation = currentLocation;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timeestimation_popup);

		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		estimations  = findViewById(R.id.pointTimes);

		// Runs after the list view has been looked up and the location stored, since it reads
		// both.
		doEstimation();
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void doEstimation() {

		// distanceBetween writes the distance in meters to results[0], the only slot read below.
		float[] results = new float[3];
		DisplayMetrics dm = parentContext.getResources().getDisplayMetrics();
		float dpi = dm.densityDpi;
		
		ArrayList<TimeEstimation> estimations = new ArrayList<>();
		double currentLatitude, currentLongitude;

		currentLatitude = currentLocation.getLatitude();
		currentLongitude = currentLocation.getLongitude();

		// Calculate time per point
		int elapsedSeconds = 0;
		// Starts at currentRoutePoint. Each leg is measured from the previous point, the first one
		// from the current location, and times add up at the current ground speed. Legs of 9000 m
		// and 6000 m at 50 m/s give 180 s and 300 s. Without ground speed no time can be estimated,
		// so the list stays empty.
		for (int i = currentRoutePoint; currentLocation.getSpeed() > 0 && i<currentRoute.size(); i++) {

			RoutePoint point = currentRoute.get(i);

			Location.distanceBetween(currentLatitude, currentLongitude,
					point.latitude, point.longitude, results);

			// Each leg is rounded to whole seconds before it is added: 100 m at 40 m/s adds 3 s,
			// not 2.5.
			elapsedSeconds += Math.round(results[0] / currentLocation.getSpeed());
			currentLatitude = point.latitude;
			currentLongitude = point.longitude;
			// A point whose icao is null shows its name alone; otherwise the icao follows in
			// parentheses.
			if (point.icao == null)
				estimations.add(new TimeEstimation(point.name, elapsedSeconds));
			else
				estimations.add(new TimeEstimation(String.format("%s (%s)", point.name, point.icao), elapsedSeconds));
		}

		TimeEstimationListAdapter adapter = new TimeEstimationListAdapter(getContext(), estimations);
		this.estimations.setAdapter(adapter);

		ViewGroup.LayoutParams itemsParms = this.estimations.getLayoutParams();

		// Each row gets 35 dp, converted through dpi/160: three rows at 320 dpi give 3*35*2 = 210
		// px, plus two dividers.
		itemsParms.height = (int)(estimations.size()*35*(dpi/DisplayMetrics.DENSITY_DEFAULT)) + this.estimations.getDividerHeight()*(this.estimations.getCount()-1);

		this.estimations.setLayoutParams(itemsParms);
	}

	
	@Override
	public void onClick(View v) {
		// The cancel button is the only view given this listener, so any click closes the dialog.
		dismiss();
	}	
}
