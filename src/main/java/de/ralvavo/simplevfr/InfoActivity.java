/*
 * Fills the version view from the appVersion format string with a fixed version string. Literal
 * "\n" sequences in that resource are replaced by real line breaks.
 */
package de.ralvavo.simplevfr;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen: app name, version and a short text.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView version = findViewById(R.id.infoVersion);
        version.setText(String.format(getString(R.string.appVersion), "1.1-20240906").replace("\\n", System.getProperty("line.separator")));
    }
}
