package de.ralvavo.simplevfr.util;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;

import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;

import java.util.Calendar;

/**
 * Creates a dialog showing sunrise and sunset times for all points of the current route.
 * The user can select the day for which the times have to be calculated.
 */
public class SRSSDialog extends Dialog implements View.OnClickListener {
    private Context parentContext;
    private Handler mHandler;
    private int dialogResult;
    private ListView times;
    private DatePicker dateForRoute;
    private Button cancelButton;
    private float dp;
    private int curYear;
    private int curMonth;
    private int curDay;

    public SRSSDialog(Context context) {
        super(context);

        // Replaces the process-wide default handler each time a dialog is built.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));

        final Calendar cal = Calendar.getInstance();

        this.parentContext = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.srss_popup);

        times = this.findViewById(R.id.airports);
        dateForRoute = this.findViewById(R.id.dateToCalculate);
        cancelButton = this.findViewById(R.id.cancel);

        cancelButton.setOnClickListener(this);
        // Back key and a touch outside cancel the dialog like the cancel button.
        setOnCancelListener(dialog -> endDialog(0));
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Device independent pixel
        dp = parentContext.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // The month is 0-based, as in Calendar, and is passed through unchanged.
        dateForRoute.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                displayTimes(year, month, dayOfMonth);
            }
        });

        new SRSSAsync().execute();

    }

    private void displayTimes(int year, int month, int day) {
        curYear = year;
        curMonth = month;
        curDay = day;

        Calendar cal = Calendar.getInstance();

        // Only the date is set; the time of day stays that of now.
        cal.set(year, month, day);

        // Create the adapter for the route points
        SRSSListAdapter adapter = new SRSSListAdapter(this.getContext(), MainActivity.currentRoute, cal.getTime());
        // Attach the adapter to a ListView
        times.setAdapter(adapter);
    }

    /**
     * showDialog must have run first, because mHandler is created there.
     */
    public void endDialog(int returnValue) {
        this.dismiss();
        dialogResult = returnValue;
        Message m = mHandler.obtainMessage();
        mHandler.sendMessage(m);
    }

    /**
     * Blocks the caller by running Looper.loop() until endDialog posts a message. That message's
     * handler throws, and the catch ends the loop so dialogResult can be returned.
     */
    public int showDialog() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }
        };
        super.show();
        try {
            Looper.getMainLooper();
            Looper.loop();
        } catch (RuntimeException e2) {
        }
        return dialogResult;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Cancel, go back to Main screen
                endDialog(0);
                break;

            default:
                Logger.notice("Unknown action clicked");
                break;
        }
    }

    class SRSSAsync extends AsyncTask<Void, Integer, String> {
        private boolean hasError = false;

        @Override
        protected String doInBackground(Void... params) {

            Calendar cal = Calendar.getInstance();
            // Sets curYear, curMonth and curDay, which onPostExecute reads; the list itself is
            // set there, on the UI thread.
            curYear = cal.get(Calendar.YEAR);
            curMonth = cal.get(Calendar.MONTH);
            curDay = cal.get(Calendar.DAY_OF_MONTH);

            return "PostExecute";

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Calendar cal = Calendar.getInstance();
            cal.set(curYear, curMonth, curDay);

            SRSSListAdapter adapter = new SRSSListAdapter(parentContext, MainActivity.currentRoute, cal.getTime());
            // Attach the adapter to a ListView
            times.setAdapter(adapter);

            // Set the height as the sum of the heights of the elements
            ViewGroup.LayoutParams params = times.getLayoutParams();
            // The list height is the sum of the row heights plus 20 dp. For example, three 150 px
            // rows and dp 3 give 450 + 60 = 510 px.
            params.height = 0;

            for (int i = 0; i < MainActivity.currentRoute.size(); i++) {
                View item = adapter.getView(i, null, times);
                item.measure(1000, View.MeasureSpec.UNSPECIFIED);
                params.height += item.getMeasuredHeight();
            }
            params.height += dp * 20;  // Add 20 device independent pixels
            times.setLayoutParams(params);
        }

    }
}
