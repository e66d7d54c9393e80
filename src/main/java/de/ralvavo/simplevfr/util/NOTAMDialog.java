/*
 * Shows NOTAMs in a modal dialog for one of three targets: a single route point, the airports on
 * the current route, or one point plus a list of stored area NOTAM ids. The constructor picks the
 * mode from its arguments and starts a NOTAMAsync task. Its background step, getNOTAMs, first
 * reads rows saved in the local database and falls back to the backend through NOTAMReader when
 * none were found. It then turns every row into formatted text appended to the matching RoutePoint
 * in itemsFound, which onPostExecute hands to a NOTAMListAdapter before sizing the list to its
 * content. showDialog blocks its caller by running a nested looper until endDialog posts a message
 * whose handler throws, so endDialog needs showDialog to have run first.
 */
package de.ralvavo.simplevfr.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;
import de.ralvavo.simplevfr.util.RoutePoint.PointType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the cancel and refresh buttons; itemsFound is rebuilt on the
 * background thread and read on the UI thread after the run finishes.
 */
public class NOTAMDialog extends Dialog implements View.OnClickListener {

	/**
	 * Points shown in the list; getNOTAMs replaces the whole list on each run and onPostExecute
	 * filters it, so it stays null until a first run has reached getNOTAMs.
	 */
	private ArrayList<RoutePoint> itemsFound = null;
	private ListView notams;
	private Context parentContext;
	/**
	 * Value returned by showDialog; endDialog sets it just before the waiting loop is released.
	 */
	private int dialogResult;
	/**
	 * Created in showDialog on the calling thread's looper; its only message ends the nested loop
	 * by throwing.
	 */
	private Handler mHandler;
	private TextView wait, errors, title;
	private Button cancelButton, refreshButton;
	/**
	 * Ids of notamAreas rows; when non-empty the dialog is in area mode, and each id also becomes
	 * an AREA point named AREA_<id> for matching.
	 */
	private ArrayList<String> notamForArea;
	/**
	 * Pixels per density-independent pixel, e.g. 2.0 on a 320 dpi screen (320 / 160).
	 */
	private float dp;
	private SharedPreferences sharedPreferences;
	/**
	 * Point for single-airport mode, null in route mode; the refresh handler reassigns it to each
	 * listed item in turn.
	 */
	private RoutePoint point;

	public NOTAMDialog(Context context) {
		this(context,null);
	}
	
	public NOTAMDialog(Context context, RoutePoint point) {
		this(context,point,null);
	}
	
	/**
	 * The other constructors pass null for the arguments they lack; the view lookups assume the
	 * notam_popup layout provides every id used here.
	 */
	public NOTAMDialog(Context context, RoutePoint point, ArrayList<String> notamForArea) {
		super(context);
		
		// Installs the handler process-wide, for every thread, not only for this dialog.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));
		
		this.notamForArea = notamForArea;
		
		parentContext = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.notam_popup);
		
		// Init Views
		notams = findViewById(R.id.airports);
		errors = findViewById(R.id.error);
		wait = findViewById(R.id.gettingNOTAMs);
		title = findViewById(R.id.title);
		
		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		// Back key and a touch outside cancel the dialog like the cancel button.
		setOnCancelListener(dialog -> endDialog(0));
		
		refreshButton = findViewById(R.id.refresh);
		refreshButton.setOnClickListener(this);
		
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		dp = parentContext.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(parentContext);
		
		this.point = point;
		// Area mode takes precedence even when a point is also given; refresh stays visible only
		// for a single airport, so a forced reload is offered only there.
		if (notamForArea != null && notamForArea.size() != 0) { // AREA QUERY
			title.setText(R.string.notamTitleArea);
			refreshButton.setVisibility(View.GONE);
		} else if (this.point != null) { // SINGLE AIRPORT
			title.setText(R.string.notamTitleSinglePoint);
		} else { // AIRPORTS ON ROUTE
			refreshButton.setVisibility(View.GONE);
		}
		
		NOTAMAsync getNOTAMThread = new NOTAMAsync();
	    // On API 11 and later the task goes to the thread pool, so it does not queue behind other
	    // AsyncTasks on the serial executor.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	Logger.debug("NEW executor");
	    	getNOTAMThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	    } else {
	    	Logger.debug("OLD executor");
	    	getNOTAMThread.execute();
	    }
	}
	
	/**
	 * Runs getNOTAMs off the UI thread and updates the views when it completes; the returned
	 * string carries no information.
	 */
	class NOTAMAsync extends AsyncTask<Void, Integer, String>{
		private boolean hasError = false;
		/**
		 * Set by the refresh button before execute; true skips the saved-NOTAM lookup for the
		 * single point, so the backend is queried instead.
		 */
		public boolean force = false;
				
		@Override
		protected String doInBackground(Void... arg0) {
			try {
				// Any exception, including a failed backend read, ends the run here and makes
				// onPostExecute show the error text instead of the list.
				getNOTAMs(force);
			} catch (Exception e){
				hasError = true;
				Logger.notice(e);
			}
			return "PostExecute";
		}
		
		@Override
        protected void onPostExecute(String result) {
          super.onPostExecute(result);
        		  
	      if (hasError){
	    	  notams.setVisibility(View.GONE);
	    	  wait.setVisibility(View.GONE);
	      	  errors.setVisibility(View.VISIBLE);
	      } else {
		      // Walks backwards so that removing an entry does not shift the indices still to be
		      // visited; only airports, compulsory reporting points and areas stay.
		      for (int i=itemsFound.size()-1; i>=0;i--){
		      		if (itemsFound.get(i).type != PointType.AIRPORT && itemsFound.get(i).type != PointType.COMPULSORY_REPORTING_POINT && itemsFound.get(i).type != PointType.AREA){
		      			Logger.warn(String.format("Removing invalid point %s", itemsFound.get(i).name));
		      			itemsFound.remove(i);
		      		}
		      }
		      
		      NOTAMListAdapter adapter = new NOTAMListAdapter(parentContext,itemsFound);
		      notams.setAdapter(adapter);
		      
		      // Calculate dynamic height
		      ViewGroup.LayoutParams params = notams.getLayoutParams();
		      // The height becomes the sum of the measured row heights, so the list shows every
		      // entry at full length while the window wraps its content.
		      params.height = 0;
		      View item;
		      for (int i=0;i<itemsFound.size();i++){
		    	  Logger.debug(itemsFound.get(i).toString());
		    	  item = adapter.getView( i, null, notams );
		    	  // Each row is built a second time by the adapter just to be measured, with
		    	  // unlimited height.
		    	  item.measure(1000, View.MeasureSpec.UNSPECIFIED);
		    	  params.height += item.getMeasuredHeight();
		      }
		      // Extra padding of 20 dp, e.g. 40 px at density 2.0.
		      params.height += 20*dp;
		      notams.setLayoutParams(params);
	    	    
		      notams.setVisibility(View.VISIBLE);
		      wait.setVisibility(View.GONE);
		  }
	    }
	}
	
	/**
	 * Steps in order: area rows from notamAreas, saved rows for the single point, the route or
	 * single-point list, the backend when no saved row was found, then parsing of the area JSON
	 * and the airport JSON. Each database read is shaped like a backend row, so one parse path
	 * handles saved and fetched data alike.
	 */
	private void getNOTAMs(boolean force) throws Exception {
		AirspacesDBHelper dh = new AirspacesDBHelper(MainActivity.appContext);
		// json holds airport rows and notamsArea holds area rows, both as {"total": n, "rows":
		// [...]}; they start empty so the parse steps can test for "rows".
		JSONObject json = new JSONObject(), notamsArea = new JSONObject();
		// B) and C) times are printed in UTC as year, month, day, hour and minute; format2 keeps
		// the device time zone for CREATED.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		SimpleDateFormat format2 = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		boolean done = false;
		
		NOTAMReader reader = new NOTAMReader();
		
		String jsonArea = "";
		if (notamForArea != null && notamForArea.size() != 0){
			Logger.notice("Getting NOTAM for area");
			SQLiteDatabase conn;
			conn = dh.getReadableDatabase();
			
			// Joins the ids with commas for the IN clause, e.g. ["12","40"] gives "12,40".
			String ids = "";
			for (int k=0; k<notamForArea.size();k++){
				if (ids.length()!=0)
					ids += ",";
				ids += notamForArea.get(k);
			}
			
			Cursor result = conn.rawQuery(String.format("SELECT startvalidity, endvalidity, modified, " + 
												 "fir, code23, code45, traffic, purpose, scope, " +
												 "lower, upper, itema, iteme, nof, series, number, " +
												 "year, type, referredseries, referrednumber, referredyear, id " +
												 "FROM notamAreas WHERE id IN (%s)",ids), null);
			// When there are no rows, jsonArea stays empty and done is left unchanged.
			if (result.moveToFirst()){
				notamsArea.put("total", result.getCount());
				JSONArray temprows = new JSONArray();
				int k = 0;
				do {
					JSONObject singleRow = new JSONObject();
					
					singleRow.put("startvalidity", result.getString(0));
					singleRow.put("endvalidity", result.getString(1));
					// Area rows carry no position, so their Q) line later ends in 0000N0000E.
					singleRow.put("lat", 0);
					singleRow.put("lon", 0);
					singleRow.put("modified", result.getString(2));
					singleRow.put("fir", result.getString(3));
					singleRow.put("code23", result.getString(4));
					singleRow.put("code45", result.getString(5));
					singleRow.put("traffic", result.getString(6));
					singleRow.put("purpose", result.getString(7));
					singleRow.put("scope", result.getString(8));
					// Stored limits are divided by 100 with integer division, e.g. 4550 gives 45,
					// printed later as 045.
					singleRow.put("lower", result.getInt(9) / 100);
					singleRow.put("upper", result.getInt(10) / 100);
					JSONArray temp = new JSONArray();
					temp.put(0,result.getString(11));
					singleRow.put("itema", temp);
					singleRow.put("iteme", result.getString(12));
					singleRow.put("nof", result.getString(13));
					singleRow.put("series", result.getString(14));
					singleRow.put("number", result.getString(15));
					singleRow.put("year", result.getString(16));
					singleRow.put("type", result.getString(17));
					singleRow.put("referredseries", result.getString(18));
					singleRow.put("referrednumber", result.getString(19));
					singleRow.put("referredyear", result.getString(20));
					singleRow.put("id", result.getInt(21));
					
					temprows.put(k++, singleRow);
				} while (result.moveToNext());
				
				notamsArea.put("rows", temprows);
				// The area JSON reaches the parser only through this string, which is parsed again
				// after the backend step.
				jsonArea = notamsArea.toString();
				Logger.notice(String.format("Got %d NOTAMs", k));
				// Any area hit sets done, which also suppresses the backend query for the single
				// point further down.
				done = true;
			}
			
			result.close();
			conn.close();
		}
		
		// Check if here are NOTAMs saved in local DB
		String jsonString = "";
		// Skipped for a forced refresh or for a point without an ICAO code.
		if (point != null && point.icao != null && force == false) { // Check if has ICAO
			Logger.notice("Checking if airport has saved NOTAMs");
			SQLiteDatabase conn;
			conn = dh.getReadableDatabase();
			// Only rows whose timestamp is no older than one day before now count as saved; older
			// rows are ignored.
			Cursor c = conn.rawQuery("SELECT startvalidity, endvalidity, lat, lon, modified, fir, code23, " +
					 "code45, traffic, purpose, scope, lower, upper, itema, iteme, nof, series, number, " +
					 "year, type, referredseries, referrednumber, referredyear FROM notams WHERE airport = ? AND timestamp >= ?",
					 	new String[]{point.icao, String.valueOf(System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS)});
			
			if (c.moveToFirst()){
				Logger.notice(String.format("Airport '%s' has %d saved NOTAMs", point.icao, c.getCount()));
				jsonString = "";
				json = new JSONObject();
				json.put("total", c.getCount());
				JSONArray temprows = new JSONArray();
				int k = 0;
				do {
					JSONObject singleRow = new JSONObject();
					singleRow.put("startvalidity", c.getString(0));
					singleRow.put("endvalidity", c.getString(1));
					// Degrees stored as doubles are scaled to integers the way backend rows carry
					// them, e.g. 45.5 gives round(45.5 × 1073741824 / 90) = 542836144, which the
					// parser turns back into 45.5.
					singleRow.put("lat", Math.round(c.getDouble(2) * 0x40000000 / 90));
					singleRow.put("lon", Math.round(c.getDouble(3) * 0x40000000 / 90));
					singleRow.put("modified", c.getString(4));
					singleRow.put("fir", c.getString(5));
					singleRow.put("code23", c.getString(6));
					singleRow.put("code45", c.getString(7));
					singleRow.put("traffic", c.getString(8));
					singleRow.put("purpose", c.getString(9));
					singleRow.put("scope", c.getString(10));
					singleRow.put("lower", c.getInt(11) / 100);
					singleRow.put("upper", c.getInt(12) / 100);
					JSONArray temp = new JSONArray();
					temp.put(0,c.getString(13));
					singleRow.put("itema", temp);
					singleRow.put("iteme", c.getString(14));
					singleRow.put("nof", c.getString(15));
					singleRow.put("series", c.getString(16));
					singleRow.put("number", c.getString(17));
					singleRow.put("year", c.getString(18));
					singleRow.put("type", c.getString(19));
					singleRow.put("referredseries", c.getString(20));
					singleRow.put("referrednumber", c.getString(21));
					singleRow.put("referredyear", c.getString(22));
					
					temprows.put(k++, singleRow);
				} while (c.moveToNext());
				
				json.put("rows", temprows);
				jsonString = json.toString();
				done = true;
				Logger.notice(String.format("Got %d NOTAMs", k));
			}
			c.close();
			conn.close();
		}
		
		// Route mode: the list comes from MainActivity.getAirportsOnRoute, and saved rows for all
		// route airports are gathered into one array.
		if (this.point == null){ // Get NOTAM for whole route
			Logger.notice("Getting airports on route");
			// Copies of the route's points, since the NOTAMs are written into the listed points.
			itemsFound = new ArrayList<RoutePoint>();
			for (RoutePoint r : MainActivity.getAirportsOnRoute(10000, true)) {
				RoutePoint p = new RoutePoint();
				p.name = r.name;
				p.icao = r.icao;
				p.type = r.type;
				itemsFound.add(p);
			}
			
			// Check if here are NOTAMs saved in local DB
			SQLiteDatabase conn;
			conn = dh.getReadableDatabase();
			json = new JSONObject();
			json.put("total", 0);
			JSONArray temprows = new JSONArray();
			int k = 0;
			// ICAO codes of route airports without saved rows; points with a null or empty code
			// are left out of it.
			ArrayList<String> missing = new ArrayList<String>();
			for (int i=0;i<itemsFound.size();i++){
				Logger.notice(String.format("Checking if route airports %s has saved NOTAMs", itemsFound.get(i).icao));
				Cursor c = conn.rawQuery("SELECT startvalidity, endvalidity, lat, lon, modified, fir, code23, " +
						 "code45, traffic, purpose, scope, lower, upper, itema, iteme, nof, series, number, " +
						 "year, type, referredseries, referrednumber, referredyear FROM notams WHERE airport = ? AND timestamp >= ?",
						 	new String[]{itemsFound.get(i).icao, String.valueOf(System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS)});
				
				if (c.moveToFirst()){
					Logger.notice(String.format("Airport '%s' has %d saved NOTAMs", itemsFound.get(i).icao, c.getCount()));
					do {
						JSONObject singleRow = new JSONObject();
						singleRow.put("startvalidity", c.getString(0));
						singleRow.put("endvalidity", c.getString(1));
						singleRow.put("lat", Math.round(c.getDouble(2) * 0x40000000 / 90));
						singleRow.put("lon", Math.round(c.getDouble(3) * 0x40000000 / 90));
						singleRow.put("modified", c.getString(4));
						singleRow.put("fir", c.getString(5));
						singleRow.put("code23", c.getString(6));
						singleRow.put("code45", c.getString(7));
						singleRow.put("traffic", c.getString(8));
						singleRow.put("purpose", c.getString(9));
						singleRow.put("scope", c.getString(10));
						singleRow.put("lower", c.getInt(11) / 100);
						singleRow.put("upper", c.getInt(12) / 100);
						JSONArray temp = new JSONArray();
						temp.put(0,c.getString(13));
						singleRow.put("itema", temp);
						singleRow.put("iteme", c.getString(14));
						singleRow.put("nof", c.getString(15));
						singleRow.put("series", c.getString(16));
						singleRow.put("number", c.getString(17));
						singleRow.put("year", c.getString(18));
						singleRow.put("type", c.getString(19));
						singleRow.put("referredseries", c.getString(20));
						singleRow.put("referrednumber", c.getString(21));
						singleRow.put("referredyear", c.getString(22));
						
						temprows.put(k++, singleRow);
					} while (c.moveToNext());
					Logger.notice(String.format("Got %d NOTAMs", k));
					done = true;
				} else if (itemsFound.get(i).icao != null && itemsFound.get(i).icao.length() != 0) {
					missing.add(itemsFound.get(i).icao);
				}
				c.close();
			}
			// When other route airports had saved NOTAMs, those without are read from the backend.
			// Without network the saved NOTAMs are still shown.
			if (done && missing.size() != 0) {
				try {
					JSONArray fetched = reader.getDataFromFAARalvavoByLocations(parentContext, missing).getJSONArray("rows");
					for (int i=0; i<fetched.length(); i++)
						temprows.put(k++, fetched.get(i));
				} catch (Exception e) {
					Logger.notice(e);
				}
			}
			// total is set from the final array length, so it also counts rows fetched for missing
			// airports.
			json.put("total", temprows.length());
			json.put("rows", temprows);
			Logger.notice(String.format("Got %d NOTAMs for the whole route", temprows.length()));
			jsonString = json.toString();
			conn.close();
		} else { // NOTAM request from an airport of the list
			// Single mode: the point itself, followed by one AREA placeholder per area id, whose
			// icao AREA_<id> is what the area parser matches.
			itemsFound = new ArrayList<RoutePoint>();
			itemsFound.add(this.point);
			
			// Add points for area NOTAMs
			if (notamForArea != null){
				for (int i=0;i<notamForArea.size();i++){
					RoutePoint p = new RoutePoint();
					p.type = PointType.AREA;
					p.icao = String.format("AREA_%s",notamForArea.get(i));
					itemsFound.add(p);
				}
			}
		}
		
		// The backend is queried for every point only when no DB lookup produced rows. In that
		// case notamsArea stays empty, so only json is parsed below.
		if (done == false) { // No NOTAM found in local DB
			Logger.notice("No saved NOTAMs, reading from Backend");
			
			ArrayList<String> locations = new ArrayList<String>();
			// Points without an ICAO code, such as the AREA placeholders, are not sent to the
			// backend.
			for (int k=0; k<itemsFound.size(); k++){
				RoutePoint p = itemsFound.get(k);
				if (p.icao == null || p.icao.length() == 0)
					continue; // Skip points without ICAO identifier
				else
					locations.add(p.icao);
			}
			// The backend answer replaces json entirely and is parsed like saved rows.
			json = reader.getDataFromFAARalvavoByLocations(parentContext, locations);
		} else { // NOTAM already in DB
			// An empty string means that source had no saved rows; json and notamsArea then keep
			// their values.
			if (jsonString.length() != 0){
				json = new JSONObject(jsonString);
				Logger.notice(String.format("Read saved %d NOTAMs", json.getInt("total")));
			}
			
			if (jsonArea.length() != 0){
				notamsArea = new JSONObject(jsonArea);
				Logger.notice(String.format("Read saved %d AREA NOTAMs", notamsArea.getInt("total")));
			}
		}
		
		Logger.debug("Parsing NOTAMs");
			
		// Area rows are present only when they came from the database; the backend path never
		// fills notamsArea.
		if (notamsArea.has("rows")) {
			Logger.debug("Parsing Area NOTAMs");
			JSONArray temp = notamsArea.getJSONArray("rows");
			
			String jsonRow = "";
			JSONObject notamAreaRow = new JSONObject();
					
			for (int rowIndex = 0; rowIndex < temp.length(); rowIndex++) {
				notamAreaRow = temp.getJSONObject(rowIndex);
				Logger.debug(String.format("AREA NOTAM for %s - ID: %d", notamAreaRow.getJSONArray("itema").getString(0), notamAreaRow.getInt("id")));

				// Times are seconds since the epoch, multiplied to milliseconds for Date.
				Date startDate = new Date(notamAreaRow.getLong("startvalidity") * 1000);
				Date endDate  = new Date(notamAreaRow.getLong("endvalidity") *1000);
				Date modified = new Date(notamAreaRow.getLong("modified")*1000);
				
				// Reverses the integer scaling applied when the row was read.
				double lat = notamAreaRow.getInt("lat") * 90.0 / 0x40000000;
				double lon = notamAreaRow.getInt("lon") * 90.0 / 0x40000000;

				double latDegrees = Math.floor(lat) ; 
				double lonDegrees = Math.floor(lon) ; 
				// Turns the fraction of a degree into whole minutes, e.g. 45.5 gives 45 degrees
				// and 30 minutes, printed as 4530N.
				double latMinutes = Math.round((lat - latDegrees) * 60);
				double lonMinutes = Math.round((lon - lonDegrees) * 60);

				// Q) line: FIR, the two code parts joined, traffic, purpose, scope, lower and
				// upper limit as three digits, then the position as degrees and minutes with
				// hemisphere letters.
				jsonRow = String.format("Q) %s/%s%s/%s/%s / %s /%03d/%03d/%02d%02d%s%02d%02d%s\n",
											notamAreaRow.getString("fir").trim(), notamAreaRow.getString("code23").trim(),
											notamAreaRow.getString("code45").trim(), notamAreaRow.getString("traffic").trim(),
											notamAreaRow.getString("purpose").trim(), notamAreaRow.getString("scope").trim(),
											notamAreaRow.getInt("lower"), notamAreaRow.getInt("upper"),
											(int)Math.abs(latDegrees),(int)latMinutes,(lat>=0? "N":"S"),(int)Math.abs(lonDegrees),(int)lonMinutes,(lon>=0? "E":"W"));
				jsonRow += String.format("A) %s ", notamAreaRow.getJSONArray("itema").getString(0)); 
				jsonRow += String.format("B) %s ", format.format(startDate));
				jsonRow += String.format("C) %s\n", format.format(endDate));
				jsonRow += String.format("E) %s\n", notamAreaRow.getString("iteme"));
				jsonRow += String.format("CREATED: %s\n", format2.format(modified));
				jsonRow += String.format("SOURCE: %s\n", notamAreaRow.getString("nof"));
				
				// Heading from series, number padded to four digits, year and type, e.g. A, 7, 99
				// and N give A0007/99 NOTAMN.
				String nType = String.format("%s%04d/%d NOTAM%s", notamAreaRow.getString("series"), notamAreaRow.getInt("number"), notamAreaRow.getInt("year"), notamAreaRow.getString("type"));
				// The referenced NOTAM is appended only when referredseries is neither JSON null
				// nor empty.
				if (notamAreaRow.isNull("referredseries") == false && notamAreaRow.getString("referredseries").length() != 0) { // Append the referred NOTAM
					nType += String.format(" %s%04d/%d", notamAreaRow.getString("referredseries"), notamAreaRow.getInt("referrednumber"), notamAreaRow.getInt("referredyear"));
				}
				
				// Attach the NOTAM to the matching area point
				for (int i=0; i<itemsFound.size(); i++){
					RoutePoint p = itemsFound.get(i);
					// Matches the placeholder built for this row's id; on a match the placeholder
					// takes the A) location as its icao, so the list shows it under that code.
					if (p.type == PointType.AREA && p.icao.equals(String.format("AREA_%s", notamAreaRow.getInt("id")))){
						p.icao = notamAreaRow.getJSONArray("itema").getString(0);
						
						// Several NOTAMs for one point are concatenated; since each block ends in
						// a newline, this extra newline leaves a blank line between them.
						if (p.notam != null && p.notam.length()!=0)
							p.notam += "\n";
						else
							p.notam = "";
						
						p.notam += String.format("%s\n%s", nType, jsonRow);
						p.type = PointType.AREA;
						itemsFound.set(i, p);
					}
				}
			}
		}
		
		// json may come from the database or the backend; rows are matched to points by comparing
		// the first A) location with the point's ICAO code.
		if (json.has("rows")){
			JSONArray temp = json.getJSONArray("rows");
			Logger.debug("Parsing Airfield NOTAMs");
			
			String jsonRow = "";
			JSONObject notamRow = new JSONObject();
					
			for (int rowIndex = 0; rowIndex < temp.length(); rowIndex++) {
				notamRow = temp.getJSONObject(rowIndex);
				Logger.debug("NOTAM for " + notamRow.getJSONArray("itema").getString(0));
				
				Date startDate = new Date(notamRow.getLong("startvalidity") * 1000);
				Date endDate  = new Date(notamRow.getLong("endvalidity") *1000);
				Date modified = new Date(notamRow.getLong("modified") *1000);
				
				double lat = notamRow.getInt("lat") * 90.0 / 0x40000000;
				double lon = notamRow.getInt("lon") * 90.0 / 0x40000000;

				double latDegrees = Math.floor(lat) ; 
				double lonDegrees = Math.floor(lon) ; 
				double latMinutes = Math.round((lat - latDegrees) * 60);
				double lonMinutes = Math.round((lon - lonDegrees) * 60);

				jsonRow = String.format("Q) %s/%s%s/%s/%s / %s /%03d/%03d/%02d%02d%s%02d%02d%s\n",
											notamRow.getString("fir").trim(), notamRow.getString("code23").trim(),
											notamRow.getString("code45").trim(), notamRow.getString("traffic").trim(),
											notamRow.getString("purpose").trim(), notamRow.getString("scope").trim(),
											notamRow.getInt("lower"), notamRow.getInt("upper"),
											(int)Math.abs(latDegrees),(int)latMinutes,(lat>=0? "N":"S"),(int)Math.abs(lonDegrees),(int)lonMinutes,(lon>=0? "E":"W"));
				jsonRow += String.format("A) %s ", notamRow.getJSONArray("itema").getString(0)); 
				jsonRow += String.format("B) %s ", format.format(startDate));
				jsonRow += String.format("C) %s\n", format.format(endDate));
				jsonRow += String.format("E) %s\n", notamRow.getString("iteme"));
				jsonRow += String.format("CREATED: %s\n", format2.format(modified));
				jsonRow += String.format("SOURCE: %s\n", notamRow.getString("nof"));
				
				String nType = String.format("%s%04d/%d NOTAM%s", notamRow.getString("series"), notamRow.getInt("number"), notamRow.getInt("year"), notamRow.getString("type"));
				if (notamRow.isNull("referredseries") == false && notamRow.getString("referredseries").length() != 0) { // Append the referred NOTAM
					nType += String.format(" %s%04d/%d", notamRow.getString("referredseries"), notamRow.getInt("referrednumber"), notamRow.getInt("referredyear"));
				}
				
				// Attach the NOTAM to the matching airport
				for (int i=0; i<itemsFound.size(); i++){
					RoutePoint p = itemsFound.get(i);
					// Every point with that code receives the row, so a code listed twice gets the
					// NOTAM twice.
					if (p.icao.equals(notamRow.getJSONArray("itema").get(0))){
						if (p.notam != null && p.notam.length()!=0)
							p.notam += "\n";
						else
							p.notam = "";
						
						p.notam += String.format("%s\n%s", nType, jsonRow);
						// The point's name is overwritten with the joined code parts of the last
						// NOTAM attached to it.
						p.name = notamRow.getString("code23").trim()+notamRow.getString("code45").trim();
						itemsFound.set(i, p);
					}
				}
			}
		}
	}
	
	/**
	 * Creates the handler on the calling thread's looper and then runs the static Looper.loop,
	 * which processes that same thread's queue; the call blocks, yet queued events keep being
	 * handled until endDialog posts its message.
	 */
	public int showDialog() {
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // The exception unwinds out of the nested loop and is caught below, which is how
                // the wait ends.
                throw new RuntimeException();
            }
        };

        // show dialog
        super.show();

        // loop till a runtime exception is triggered.
        try {
            Looper.getMainLooper().loop();
        } catch(RuntimeException e2) {}

        return dialogResult;
	}
	
	/**
	 * Precondition: showDialog has created mHandler. The dialog is dismissed before the message is
	 * posted, so the nested loop exits only after the dialog is gone.
	 */
	public void endDialog(final int result) {
		dismiss();
        // Set before the message is sent so that showDialog returns the new value when its loop
        // exits.
        dialogResult = result;
        Message m = mHandler.obtainMessage();
        mHandler.sendMessage(m);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.cancel:
			endDialog(0);
			break;
		case R.id.refresh:
			// Clears the old text so the reloaded NOTAMs are not appended to it; point is left
			// holding the last listed item.
			for (int i=0; i<itemsFound.size(); i++){
				point = itemsFound.get(i);
				point.notam = "";
				itemsFound.set(i, point);
			}
			NOTAMAsync getNOTAMThread = new NOTAMAsync();
			// Makes getNOTAMs bypass the saved rows for the single point.
			getNOTAMThread.force = true;
		    // Runs on the default serial executor, unlike the first run started in the
		    // constructor.
		    getNOTAMThread.execute();
			break;
		default:
			Logger.notice("Unknown action clicked");
			break;
		}
	}
}
