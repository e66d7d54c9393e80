package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import de.ralvavo.simplevfr.R;

/**
 * The news of this app version, shown once per version (the last shown version is kept in the
 * preferences).
 */
public class NewsDialog {
    private static final String VERSION = "1.1-20240906";
    private static final String PREF_SHOWN_VERSION = "NEWS_SHOWN_VERSION";

    private final Context context;
    private final SharedPreferences prefs;

    public NewsDialog(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** True when the news of this version have not been shown yet. */
    public boolean checkNews() {
        return !VERSION.equals(prefs.getString(PREF_SHOWN_VERSION, null));
    }

    public void show() {
        prefs.edit().putString(PREF_SHOWN_VERSION, VERSION).apply();
        new AlertDialog.Builder(context)
                .setTitle(String.format(context.getString(R.string.newsTitle), VERSION))
                .setMessage(context.getString(R.string.newsText))
                .setPositiveButton(context.getString(android.R.string.ok), null)
                .show();
    }
}
