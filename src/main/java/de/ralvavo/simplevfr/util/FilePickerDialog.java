/*
 * Shows a dialog with a searchable list of files from one folder and reports which was picked. The
 * constructor builds the UI and reads the folder once into allFiles. Each change of the search
 * text rebuilds the list through displayFiles, which keeps availableFiles in step with the shown
 * rows so a tapped position maps to the full file name even when extensions are hidden. showDialog
 * runs a nested message loop on the calling thread that endDialog breaks out of by posting to
 * mHandler.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.ralvavo.simplevfr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * File picker for startDir. It only lists names ending in "." plus one of the allowed extensions.
 * showDialog blocks until a file is chosen (returns 1) or the dialog is cancelled (returns 0), by
 * its cancel button, the back key or a touch outside it.
 */
public class FilePickerDialog extends Dialog {
    private ListView fileList;
    private Button cancelBtn;
    private String selectedFile;

    /**
     * Every matching file name from startDir, read once in the constructor and sorted if
     * requested.
     */
    private ArrayList<String> allFiles = new ArrayList<>();
    /**
     * Full file names in the same order as the rows of the current adapter.
     */
    private ArrayList<String> availableFiles = new ArrayList<>();

    private EditText searchText;

    private Context parentContext;

    private String startDir;
    private String[] allowedExtensions;
    private boolean hideExtension;
    private boolean sortFiles;

    private Handler mHandler;
    /**
     * Set by endDialog before it posts its message, so showDialog returns the final value.
     */
    private int dialogResult;

    public FilePickerDialog(Context context, String _startDir, String _title, String[] _allowedExtensions, boolean _hideExtension, boolean _sortFiles) {
        super(context);
        this.startDir = _startDir;
        this.hideExtension = _hideExtension;
        this.sortFiles = _sortFiles;
        this.allowedExtensions = _allowedExtensions;
        this.parentContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_picker);

        TextView title = findViewById(R.id.title);
        title.setText(_title);

        // get search text
        searchText = findViewById(R.id.search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.debug(String.format("Search: '%s'", s));
                // Each edit refilters against the new text.
                displayFiles(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });

        // get show files for selection
        fileList = findViewById(R.id.fileList);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the full name, so a row shown without its extension still yields the
                // real file name.
                selectedFile = availableFiles.get(position);
                Logger.debug("Choosed " + selectedFile + " (" + position + " - " + id + ")");
                endDialog(1);
            }
        });

        // get cancel button
        cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDialog(0);
            }
        });
        // Back key and a touch outside cancel the dialog like the cancel button.
        setOnCancelListener(dialog -> endDialog(0));
        selectedFile = null;

        // set dialog view
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // A null filter shows all loaded files.
        loadFileList();
        displayFiles(null);
        searchText.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void loadFileList() {
        File mPath = new File(startDir);
        if (mPath.exists() && mPath.isDirectory()) {
            File[] filesList = mPath.listFiles();
            if (filesList != null) {
                for (int i = 0; i < filesList.length; i++) {
                    for (int j = 0; j < allowedExtensions.length; j++) {
                        // A name is added once per extension it ends with; with extensions "gz"
                        // and "tar.gz", "x.tar.gz" is listed twice.
                        if (filesList[i].getName().endsWith("." + allowedExtensions[j])) {
                            Logger.debug("Found " + filesList[i].getName());
                            allFiles.add(filesList[i].getName());
                        }
                    }
                }
            }
        }

        // sorting files
        if (sortFiles) {
            Logger.debug("Sorting files");
            // Sorting ignores case, so "b.db" comes after "A.db".
            Collections.sort(allFiles, String.CASE_INSENSITIVE_ORDER);
        }
     }

    private void displayFiles(String srcText) {
        Logger.debug("Preparing adapter");
        availableFiles.clear();
        ArrayAdapter<String> fileListAdapter = new ArrayAdapter<>(parentContext, android.R.layout.simple_list_item_1, android.R.id.text1);
        for (int i = 0; i < allFiles.size(); i++) {
            boolean take = true;
            // A null srcText keeps every file, and so does an empty string, which
            // containsIgnoreCase finds in any name.
            if ((srcText != null) && (!StringUtils.containsIgnoreCase(allFiles.get(i), srcText))) {
                take = false;
            }

            if (take) {
                if (hideExtension) {
                    String fileWithoutExtension = allFiles.get(i);
                    for (int j = 0; j < allowedExtensions.length; j++) {
                        // replace removes every occurrence, not just the ending: with extension
                        // "db", "map.db" becomes "map" but "my.dbmap.db" becomes "mymap".
                        fileWithoutExtension = fileWithoutExtension.replace("." + allowedExtensions[j], "");
                    }
                    fileListAdapter.add(fileWithoutExtension);
                } else {
                    fileListAdapter.add(allFiles.get(i));
                }
                availableFiles.add(allFiles.get(i));
            }
        }
        // A new adapter is set on each call rather than updating the old one.
        fileList.setAdapter(fileListAdapter);
    }

    public String getSelectedFile() {
        return selectedFile;
    }

    public void endDialog(int res)
    {
        dismiss();
        dialogResult = res;
        // mHandler is created in showDialog, so showDialog must run before anything can call
        // endDialog.
        Message m = mHandler.obtainMessage();
        mHandler.sendMessage(m);
    }

    public int showDialog()
    {
        // The handler binds to the calling thread's looper and throws when it gets the message
        // posted by endDialog, unwinding the nested Looper.loop below.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };
        super.show();
        // Looper.loop runs a nested event loop on the calling thread, so the UI stays responsive
        // until the handler's exception ends it and is caught here.
        try{Looper.getMainLooper();Looper.loop();}catch(RuntimeException e2){}
        return dialogResult;
    }

}
