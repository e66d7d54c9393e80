/*
 * Fetches a JSON news object from the backend on a worker thread, using the emulator URL when
 * Storage.isEmulator matches. show() displays the news and stores its date, so checkNews reports
 * the same news as new only until it has been shown. checkNews must return true before show is
 * called, since show reads the news it parsed.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.json.JSONObject;

import de.ralvavo.simplevfr.R;

/**
 * The news of the app's backend ({"date": seconds, "version", "text"}), shown once (the date of
 * the last shown news is kept in the preferences).
 */
public class NewsDialog {
    private static final String PREF_SHOWN_DATE = "NEWS_SHOWN_DATE";

    private final Context context;
    private final SharedPreferences prefs;
    private JSONObject news;

    public NewsDialog(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** True when the backend's news are newer than the last shown. */
    public boolean checkNews() {
        String newsURL = context.getString(R.string.newsURL);
        if (Storage.isEmulator()) {
            newsURL = context.getString(R.string.newsURLEmulator);
        }
        final String url = newsURL;
        // A one-element array lets the worker thread hand its result back through a final
        // reference.
        final String[] answer = {null};
        Thread t = new Thread(new Runnable() {
            public void run() {
                answer[0] = RemoteFile.loadStringFromURL(context, url, 2000);
            }
        });
        t.start();
        try {
            // join waits without a limit. A null or malformed answer makes the JSONObject
            // constructor throw, and the catch treats that as no news.
            t.join();
            news = new JSONObject(answer[0]);
        } catch (Exception e) {
            Logger.notice("No news from the backend");
            return false;
        }
        // With nothing stored the default is 0, so any positive date counts as new the first time.
        return news.optLong("date") > prefs.getLong(PREF_SHOWN_DATE, 0);
    }

    public void show() {
        prefs.edit().putLong(PREF_SHOWN_DATE, news.optLong("date")).apply();
        new AlertDialog.Builder(context)
                .setTitle(String.format(context.getString(R.string.newsTitle), news.optString("version")))
                .setMessage(news.optString("text"))
                .setPositiveButton(context.getString(android.R.string.ok), null)
                .show();
    }
}
