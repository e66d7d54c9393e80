/*
 * Search dialog that looks up route points as the user types and blocks its caller until a point
 * is picked or the search is cancelled. showDialog shows the dialog and runs a nested message loop
 * on the calling thread. endDialog stores the result and posts the message whose handler throws to
 * end that loop; the cancel button and a picked point both reach it. onTextChanged refills the
 * list and resizes it to fit the rows found.
 */
package de.ralvavo.simplevfr.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import de.ralvavo.simplevfr.R;

import java.util.ArrayList;

public class SearchWayPointDialog extends Dialog
		implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	/**
	 * showDialog returns one of these values; only the RESULT_OK paths set selectedPoint before
	 * ending.
	 */
	private static final int RESULT_CANCEL = 0;
	private static final int RESULT_OK = 1;

	private Context parentContext;
	private Handler mHandler;
	private int dialogResult;

	private EditText searchTerm;
	private ListView points;
	private Button cancelButton;

	// Route points found by the current search
	private ArrayList<RoutePoint> itemsFound = null;

	private RoutePoint selectedPoint;

	public RoutePoint getSelectedPoint() {
		return this.selectedPoint;
	}

	public SearchWayPointDialog(Context context) {
		super(context);
		
		// Replaces the default uncaught-exception handler for every thread in the process, not
		// just for this dialog.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));
		
		this.parentContext = context;

		// Window features must be requested before content is set, so this has to come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_popup);

		searchTerm = findViewById(R.id.searchTerm);
		points  = findViewById(R.id.points);
		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		searchTerm.addTextChangedListener(this);
		searchTerm.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) parentContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so the focused search field can be typed into at once.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void endDialog(int dialogResult) {
		// Hide soft keyboard
		InputMethodManager imm = (InputMethodManager) parentContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchTerm.getWindowToken(), 0);

		dismiss();
		// The result is stored before the message is posted, so showDialog can read it once its
		// loop exits.
		this.dialogResult = dialogResult;

		// mHandler is only assigned in showDialog, so endDialog must run after the dialog was
		// shown that way.
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}

	public int showDialog() {
		// The handler breaks out of the nested message loop below when the dialog ends
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				throw new RuntimeException();
			}
		};

		super.show();
		try {
			Looper.getMainLooper();
			// Blocks here while dispatching UI events until the handler's exception escapes; the
			// empty catch swallows it and control falls through to return the stored result.
			Looper.loop();
		} catch (RuntimeException e2) {
		}
		return dialogResult;
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		// Some button was clicked.
		// Checks which one was clicked and perform the corresponding action
		if (id == R.id.cancel) {
			endDialog(RESULT_CANCEL);
		} else {
			Logger.notice("Unknown action clicked");
		}

	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
								  int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// A search runs only from three characters on; shorter text shows an empty list but leaves
		// itemsFound as it was.
		if (s.length() > 2) {
			itemsFound = Airports.searchRoutePoints(getContext(), s.toString());
			Logger.debug(String.format("Found %d points", itemsFound.size()));
			ArrayAdapter<RoutePoint> adapter = new RoutePointListAdapter(getContext(), itemsFound,false,this);
			points.setAdapter(adapter);
			points.measure(1000,View.MeasureSpec.UNSPECIFIED);
			int height = points.getMeasuredHeight();
			ViewGroup.LayoutParams parms = points.getLayoutParams();

			if (points.getCount() < 3) {
				// Height is rows times the measured height plus one divider between each pair of
				// rows: 4 rows of 48 px with 2 px dividers give 4*48 + 3*2 = 198 px.
				parms.height = (itemsFound.size()*height+points.getDividerHeight()*(points.getCount()-1));
			}
			else {
				parms.height = (itemsFound.size()*height+points.getDividerHeight()*(points.getCount()-1));
			}
			points.setLayoutParams(parms);

		} else {
			ArrayAdapter<RoutePoint> adapter = new RoutePointListAdapter(getContext(), new ArrayList<RoutePoint>(), false, this);
			points.setAdapter(adapter);
		}

	}

	public void onClick(RoutePoint item) {
		this.selectedPoint = item;
		endDialog(RESULT_OK);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes itemsFound, the list behind the adapter from the last search of three
		// or more characters.
		this.selectedPoint = itemsFound.get(position);
		endDialog(RESULT_OK);
	}
}
