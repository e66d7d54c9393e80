/*
 * Shows a crash log: the "filename" extra goes into the title view, and the file at the "logpath"
 * extra is read line by line into the log view. The Close button ends the screen.
 */
package de.ralvavo.simplevfr;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shown after a crash: the name and text of the error log written by ExceptionHandler (extras
 * "logpath" and "filename").
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        ((TextView) findViewById(R.id.errorFile)).setText(getIntent().getStringExtra("filename"));

        StringBuilder log = new StringBuilder();
        // With no "logpath" extra the log view stays empty. If reading fails, the exception
        // message is shown instead, after any lines already read.
        String path = getIntent().getStringExtra("logpath");
        if (path != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line;
                while ((line = reader.readLine()) != null) log.append(line).append('\n');
            } catch (IOException e) {
                log.append(e.getMessage());
            }
        }
        ((TextView) findViewById(R.id.errorLog)).setText(log);

        findViewById(R.id.errorClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
