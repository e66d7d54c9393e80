/*
 * Lists downloadable maps in groups, lets the user install, update or delete them, and reports to
 * the caller whether anything changed. On creation, loadEntries pulls the group and map data from
 * MapManager through numbered setData calls into the fields, and the adapter is then built on
 * those objects. A child click turns the group and child position into one index in the flat file
 * lists and runs MapManager.installMap on a worker thread. updateAllMaps runs
 * MapManager.updateMaps on a worker thread in the same way. Both post view changes back through
 * runOnUiThread, keyed on numeric progress codes. The shared hasMapChanges flag, set by install,
 * update and delete, picks the result code when the screen closes by back or up.
 */
package de.ralvavo.simplevfr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.simplevfr.util.CallBack;
import de.ralvavo.simplevfr.util.ExceptionHandler;
import de.ralvavo.simplevfr.util.ExpandableListAdapterMaps;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.MapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManageMapsActivity extends AppCompatActivity implements ExpandableListView.OnChildClickListener {

    /**
     * Group titles. Each one is the key into every per-group map below, and its position is the
     * group position the list reports.
     */
    private List<String> listDataHeader;
    /**
     * Child entries per group. onChildClick sums these child counts to turn a group and child
     * position into a flat index.
     */
    private HashMap<String, List<String>> listDataMaps;
    /**
     * Installed flag per child, parallel to the child lists. A successful install sets it to true,
     * so a later click on that child is ignored unless an update is flagged.
     */
    private HashMap<String, List<Boolean>> listDataExists;
    /**
     * One Integer per group, filled by setData code 13 and handed to the adapter.
     */
    private HashMap<String, Integer> listDataCompleteness;

    private ExpandableListView maps;

    /**
     * Size texts per child are passed to the adapter. listDataLengths holds numeric lengths that
     * go only to MapManager.updateMaps.
     */
    private HashMap<String, List<String>> listDataSizes;
    private HashMap<String, List<Long>> listDataLengths;

    /**
     * Read only when the screen closes: true returns RESULT_FIRST_USER, false returns
     * RESULT_CANCELED. It is set once a delete is confirmed, an install starts, or an update-all
     * run reaches progress code 2, not on success, so a failed attempt still reports a change.
     */
    private boolean hasMapChanges = false;

    /**
     * Found from the activity layout in onCreate and again in updateAllMaps, whose callbacks write
     * to them. deleteMap and the download runnable use locals of the same names taken from a row,
     * and these locals shadow the fields.
     */
    private ProgressBar progressBar;
    private TextView mapName;
    private TextView mapInstallInfo;

    /**
     * Update-available flag per child. It is cleared on a successful install and also passed to
     * MapManager.updateMaps along with the URL, file and length maps.
     */
    private HashMap<String, List<Boolean>> listDataUpdates;

    /**
     * File names and download URLs per child, keyed by group and used by the adapter and by
     * updateMaps. onChildClick instead reads the flat lists below.
     */
    private HashMap<String, List<String>> listDataFiles;
    private HashMap<String, List<String>> listDataURLs;

    private ExpandableListAdapterMaps listAdapter;

    /**
     * Flat lists over all children of all groups in group order. onChildClick indexes them with
     * the summed offset, so their order must match listDataHeader and listDataMaps exactly.
     */
    private List<String> filesURL;
    private List<String> filesName;
    private List<Long> filesLength;
    private List<Long> filesLastchange;
    /**
     * Panel shown in place of the list while all updates run.
     */
    private LinearLayout updateAll;

    /**
     * Shown only when loadMapData reports success code 1. Any child click that passes the network
     * check hides it, and it is disabled once an update-all run starts.
     */
    private Button updateAllMapsBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_maps);
        // Process-wide default handler, so it also receives uncaught exceptions from the download
        // and update threads started below.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(ManageMapsActivity.this));

        final ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        updateAllMapsBtn = findViewById(R.id.updateAllBtn);
        updateAll = findViewById(R.id.updateAll);
        mapName = findViewById(R.id.mapName);
        mapInstallInfo = findViewById(R.id.mapInstallInfo);

        progressBar = findViewById(R.id.progressBar);
        maps = findViewById(R.id.maps);

        // Must run before the adapter is built, because the setData callbacks are what fill the
        // fields passed to it. Any field that is not delivered stays null.
        loadEntries();

        listAdapter = new ExpandableListAdapterMaps(this, listDataHeader, listDataMaps, listDataFiles, listDataSizes, listDataExists, listDataUpdates, listDataCompleteness);

        maps.setAdapter(listAdapter);
        maps.setOnChildClickListener(this);

        // Enabled from the start, so the back gesture always goes through here and ends with the
        // same choice of result code as the up button.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent returnIntent = new Intent();
                Logger.debug("Closing manage maps activity");
                setResult(hasMapChanges ? RESULT_FIRST_USER : RESULT_CANCELED, returnIntent);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; the up arrow is handled through android.R.id.home
        // below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent returnIntent = new Intent();

        switch (item.getItemId()) {

            // The action bar up arrow enabled in onCreate.
            case android.R.id.home:
                Logger.debug("Closing manage maps activity");
                setResult(hasMapChanges ? RESULT_FIRST_USER : RESULT_CANCELED, returnIntent);
                finish();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /* Delete selected map */
    public void deleteMap(final View view) {
        // The clicked view's grandparent is the row layout, whose mapName and mapCountry texts
        // fill the confirmation message. This local mapName shadows the field.
        ViewGroup layout = ((ViewGroup) view.getParent().getParent());
        final TextView mapName = layout.findViewById(R.id.mapName);
        final TextView mapCountry = layout.findViewById(R.id.mapCountry);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirmDeleteOfMapTitle));
        builder.setMessage(String.format(getString(R.string.confirmDeleteOfMap),mapName.getText().toString(),mapCountry.getText().toString()));
        // The cancel listener is empty, so cancelling only closes the dialog.
        builder.setNegativeButton(getString(R.string.cancelButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setPositiveButton(getString(R.string.okButton),
                new DialogInterface.OnClickListener() {
                    TextView installInfo;
                    ImageView mapDelete;

                    public void onClick(DialogInterface dialog, int id) {
                        // Set as soon as the user confirms, before MapManager reports whether the
                        // delete worked.
                        hasMapChanges = true;

                        // The tag carries a five-character prefix before the file name, like the
                        // "FILE_" tag set after an install, so "FILE_abc" yields "abc".
                        final String filename = ((String) view.getTag()).substring(5);
                        MapManager.deleteMap(view.getContext(), filename, new CallBack() {
                            @Override
                            public void onSuccess(Context context, int progressCount, String info) {
                                // Looks the row's views up again by the tags written in
                                // onChildClick, then hides the install text and the delete icon.
                                // The list flags are left as they were.
                                installInfo = view.getRootView().findViewWithTag("INFO_" + filename);
                                mapDelete = view.getRootView().findViewWithTag("FILE_" + filename);
                                installInfo.setVisibility(View.GONE);
                                mapDelete.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Context context, int progressCount, String info) {
                                // Only a toast is shown; the row stays as it was.
                                Toast.makeText(context, context.getString(R.string.errorUnableToDelete),
                                        Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void progress(Context context, int progressCount, String info) {

                            }

                            @Override
                            public void setData(int what, Object obj) {

                            }
                        });

                    }
                });
        // Tapping outside the dialog or pressing back closes it just like cancel.
        builder.setCancelable(true);
        builder.create().show();
    }

    public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {

        final boolean[] downloadOK = {true};

        // Without a network nothing happens and the click is left unconsumed.
        if (!MainActivity.networkAvailable) {
            return false;
        }

        // Created on the UI thread, so it is bound to the main looper. It is handed to MapManager
        // from the worker thread started below.
        final Handler progressBarHandler = new Handler();

        // Scan previous menu items completely to find out which child is clicked
        int offset = 0;
        // For example, with groups of 3 and 2 children and a click on group 2, child 1, the offset
        // is 3 + 2 = 5, so index 6 is read from the flat lists.
        for (int i = 0; i < groupPosition; i++) {
            offset += listDataMaps.get(listDataHeader.get(i)).size();
        }

        // All three values come from the same flat index. The size is the expected length handed
        // to installMap.
        final String url = filesURL.get(offset + childPosition);
        final String filename = filesName.get(offset + childPosition);
        final long size = filesLength.get(offset + childPosition);

        // Remove update button
        updateAllMapsBtn.setVisibility(View.GONE);

        // Both flags come from the per-group maps rather than the flat lists. An installed map
        // with no update is left alone, though the update-all button above has already been
        // hidden.
        boolean installed = listDataExists.get(listDataHeader.get(groupPosition)).get(childPosition);
        boolean updateAvailable = listDataUpdates.get(listDataHeader.get(groupPosition)).get(childPosition);

        if (installed && !updateAvailable) {
            return false;
        }

        try {
            // The install runs on a new thread started below. Its error and progress callbacks
            // post their view changes back with runOnUiThread.
            final Runnable downloader = new Runnable() {
                @Override
                public void run() {

                    // Get position of displayed group to capture the group title
                    long listPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                    // Converts the group to its flat position among the expanded rows, then
                    // subtracts the first visible one to get the child index in the list view. For
                    // example, flat position 7 with first visible position 4 gives child 3.
                    int position = parent.getFlatListPosition(listPosition);
                    int start = parent.getFirstVisiblePosition();
                    // The group header may be scrolled out of view
                    final View groupView = parent.getChildAt(position - start);
                    final TextView groupInfo = groupView != null ? (TextView) groupView.findViewById(R.id.lblListHeader) : null;

                    // Row views are taken from the clicked child view v rather than looked up by
                    // tag. The local progressBar shadows the field.
                    final ProgressBar progressBar = v.findViewById(R.id.progressBar);
                    final TextView installInfo = v.findViewById(R.id.mapInstallInfo);
                    final ImageView mapDelete = v.findViewById(R.id.mapDelete);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });

                    progressBar.setMax(100);
                    progressBar.setProgress(0);
                    updateInstallInfo(installInfo, getString(R.string.mapInstalling));

                    // Flag for change in map list
                    hasMapChanges = true;

                    // Passes the row's progress bar and the UI-thread handler to MapManager
                    // together with the expected size.
                    MapManager.installMap(getApplicationContext(), url, filename, progressBar, progressBarHandler, size, new CallBack() {
                        // Only the flags change here; progress codes 101 and 102 redraw the row as
                        // installed.
                        @Override
                        public void onSuccess(Context context, int progressCount, String info) {
                            // Mark the updateAvailable flag in the listDataUpdates to false so that the update becomes inactive
                            listDataUpdates.get(listDataHeader.get(groupPosition)).set(childPosition, false);

                            // Mark the map as installed in listDataExists
                            listDataExists.get(listDataHeader.get(groupPosition)).set(childPosition, true);
                        }

                        @Override
                        public void onError(Context context, int progressCount, String info) {
                            downloadOK[0] = false;
                            // Removes the bar and shows MapManager's message in bold in place of
                            // the install text.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setIndeterminate(false);
                                    progressBar.setVisibility(View.GONE);
                                    installInfo.setText(info);
                                    installInfo.setTypeface(null, Typeface.BOLD);
                                }
                            });
                        }

                        // Codes 101 and 102 mark stages of completion, and codes 1 to 9 carry a
                        // text shown as is. Any other count is ignored by this callback.
                        @Override
                        public void progress(Context context, int progressCount, String info) {
                            // Update maplist when download is completed
                            if (progressCount == 101) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        installInfo.setVisibility(View.VISIBLE);

                                        // Files ending in .db or .dbzip need a further step after
                                        // the download: the bar turns indeterminate with a
                                        // preparing text, and the final installed state waits for
                                        // code 102. Any other file is finished at 101.
                                        if (!filename.endsWith(".db") && !filename.endsWith(".dbzip")) {
                                            progressBar.setIndeterminate(false);
                                            progressBar.setVisibility(View.GONE);
                                            installInfo.setText(getString(R.string.mapInstalled));
                                            installInfo.setTextColor(Color.GRAY);
                                            // deleteMap later looks up these INFO_ and FILE_ tags
                                            // with findViewWithTag and strips the prefix to
                                            // recover the file name.
                                            installInfo.setTag("INFO_" + filename);
                                            // Null when the group header was scrolled out of view;
                                            // in that case its color is left unchanged.
                                            if (groupInfo != null) {
                                                groupInfo.setTextColor(Color.BLACK);
                                            }
                                            mapDelete.setVisibility(View.VISIBLE);
                                            mapDelete.setTag("FILE_" + filename);
                                        } else {
                                            progressBar.setIndeterminate(true);
                                            installInfo.setText(getString(R.string.mapInstallingPrepare));
                                        }
                                    }
                                });
                            } else if (progressCount == 102) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setIndeterminate(false);
                                        progressBar.setVisibility(View.GONE);
                                        installInfo.setText(getString(R.string.mapInstalled));
                                        installInfo.setTextColor(Color.GRAY);
                                        installInfo.setTag("INFO_" + filename);
                                        if (groupInfo != null) {
                                            groupInfo.setTextColor(Color.BLACK);
                                        }
                                        mapDelete.setVisibility(View.VISIBLE);
                                        mapDelete.setTag("FILE_" + filename);
                                    }
                                });
                            } else if (progressCount > 0 && progressCount < 10) {
                                // Goes through updateInstallInfo, which posts the text change to
                                // the UI thread.
                                updateInstallInfo(installInfo, info);
                            }
                        }

                        @Override
                        public void setData(int what, Object obj) {

                        }
                    });
                }
            };

            // Only failures while building or starting the thread reach the catch below. An
            // exception inside run() is not caught here and goes to the uncaught handler set in
            // onCreate.
            final Thread t = new Thread(downloader);
            t.start();

        } catch (Exception e) {
            Logger.notice(e);
            downloadOK[0] = false;
            Logger.debug("Unable to download " + filename);

            // Shows a bold red not-installed text on the clicked row.
            final ProgressBar progressBar = v.findViewById(R.id.progressBar);
            final TextView installInfo = v.findViewById(R.id.mapInstallInfo);
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
            installInfo.setTextColor(Color.RED);
            installInfo.setVisibility(View.VISIBLE);
            installInfo.setText(getString(R.string.mapNotInstalled));
            installInfo.setTypeface(null, Typeface.BOLD);
        }

        // Always false, so the click is never reported as consumed, whether or not a download
        // started.
        return false;
    }

    /**
     * Posts the text change to the UI thread, so callers on worker threads can use it. The text
     * appears after any UI work already queued.
     */
    public void updateInstallInfo(final TextView installInfo, final String updateText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                installInfo.setText(updateText);
            }
        });
    }

    /* Update all maps from current list */
    public void updateAllMaps(View view) {
        Logger.debug("Install all available map updates");

        // Swaps the list for the progress panel before the worker starts.
        updateAll.setVisibility(View.VISIBLE);
        maps.setVisibility(View.GONE);
        // Reassigns the fields the update callbacks write to. findViewById returns the first view
        // with that id in the activity's view tree.
        mapName = findViewById(R.id.mapName);
        mapInstallInfo = findViewById(R.id.mapInstallInfo);
        progressBar = findViewById(R.id.progressBar);

        final Handler progressBarHandler = new Handler();
        // Disabled and grayed so a second run cannot be started; nothing in this class enables it
        // again.
        updateAllMapsBtn.setEnabled(false);
        updateAllMapsBtn.setTextColor(Color.GRAY);

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Receives the per-group names, update flags, URLs, files and lengths rather than
                // the flat lists used by onChildClick.
                MapManager.updateMaps(getApplicationContext(), progressBar, progressBarHandler, listDataMaps, listDataUpdates, listDataURLs, listDataFiles, listDataLengths, new CallBack() {
                    @Override
                    public void onSuccess(Context context, int progressCount, String info) {
                        // On success the panel drops the bar and detail line and leaves
                        // MapManager's final text in the name line.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                mapInstallInfo.setVisibility(View.GONE);
                                mapName.setText(info);
                            }
                        });
                    }

                    @Override
                    public void onError(Context context, int progressCount, String info) {
                        // Code 1 shows the error in the progress panel. Code 2 shows it there in
                        // red, as the clicked button holds no mapInstallInfo.
                        if (progressCount == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setIndeterminate(false);
                                    progressBar.setVisibility(View.GONE);
                                    mapInstallInfo.setText(info);
                                    mapInstallInfo.setTypeface(null, Typeface.BOLD);
                                }
                            });
                        }
                        if (progressCount == 2) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setIndeterminate(false);
                                    progressBar.setVisibility(View.GONE);
                                    mapInstallInfo.setTextColor(Color.RED);
                                    mapInstallInfo.setVisibility(View.VISIBLE);
                                    mapInstallInfo.setText(info);
                                    mapInstallInfo.setTypeface(null, Typeface.BOLD);
                                }
                            });
                        }
                    }

                    @Override
                    public void progress(Context context, int progressCount, String info) {
                        // Code 1 names the map now being processed and 2 starts a fresh download
                        // bar and counts as a change. Code 3 switches to an indeterminate bar, 4
                        // only updates the detail text, and 5 shows the vacuuming step. Other
                        // codes do nothing.
                        switch (progressCount) {
                            case 1:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapName.setText(info);
                                        mapName.setTextColor(Color.BLACK);
                                    }
                                });
                                break;
                            case 2:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setMax(100);
                                        progressBar.setProgress(0);
                                        progressBar.setIndeterminate(false);
                                        mapInstallInfo.setText(info);
                                        mapInstallInfo.setTextColor(Color.BLACK);
                                    }
                                });
                                // Flag for change in map list
                                hasMapChanges = true;
                                break;
                            case 3:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setIndeterminate(true);
                                        mapInstallInfo.setText(info);
                                    }
                                });
                                break;
                            case 4:
                                updateInstallInfo(mapInstallInfo, info);
                                break;
                            case 5:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.debug("Vacuuming database");
                                        progressBar.setIndeterminate(true);
                                        progressBar.setVisibility(View.VISIBLE);
                                        // Clears the detail line with a single space while the
                                        // name line shows the vacuuming text.
                                        mapInstallInfo.setText(" ");
                                        mapName.setText(getString(R.string.vacuuming));
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void setData(int what, Object obj) {

                    }
                });
            }
        });
        t.start();
    }

    private void loadEntries() {
        try {
            // Results arrive through setData with codes 1 to 13, each assigning one field; codes
            // outside that range are ignored.
            MapManager.loadMapData(this, new CallBack() {
                @Override
                public void onSuccess(Context context, int i, String s) {
                    // Success code 1 shows the update-all button, and any other code hides it.
                    if (i == 1) {
                        updateAllMapsBtn.setVisibility(View.VISIBLE);
                    } else {
                        updateAllMapsBtn.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(Context context, int i, String s) {
                    // A non-cancelable dialog whose OK button only closes it. The screen stays
                    // open with whatever data was delivered.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.errUnableToDownload));
                    builder.setPositiveButton(getString(R.string.okButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.setCancelable(false);
                    builder.create().show();
                }

                @Override
                public void progress(Context context, int progressCount, String info) {

                }

                @Override
                public void setData(int what, Object obj) {
                    // These casts check only the outer collection type at runtime. Element types
                    // are not checked, so a wrong element type fails only where the data is later
                    // used.
                    switch (what) {
                        case 1:
                            listDataHeader = (ArrayList<String>) obj;
                            break;
                        case 2:
                            listDataMaps = (HashMap<String, List<String>>) obj;
                            break;
                        case 3:
                            listDataFiles = (HashMap<String, List<String>>) obj;
                            break;
                        case 4:
                            listDataURLs = (HashMap<String, List<String>>) obj;
                            break;
                        case 5:
                            listDataSizes = (HashMap<String, List<String>>) obj;
                            break;
                        case 6:
                            listDataLengths = (HashMap<String, List<Long>>) obj;
                            break;
                        case 7:
                            listDataExists = (HashMap<String, List<Boolean>>) obj;
                            break;
                        case 8:
                            listDataUpdates = (HashMap<String, List<Boolean>>) obj;
                            break;
                        // Codes 9 to 11 fill the flat lists that onChildClick indexes, and code 12
                        // fills filesLastchange.
                        case 9:
                            filesURL = (ArrayList<String>) obj;
                            break;
                        case 10:
                            filesName = (ArrayList<String>) obj;
                            break;
                        case 11:
                            filesLength = (ArrayList<Long>) obj;
                            break;
                        case 12:
                            filesLastchange = (ArrayList<Long>) obj;
                            break;
                        case 13:
                            listDataCompleteness = (HashMap<String, Integer>) obj;
                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (Exception e) {
            // Any exception from loadMapData is only logged, leaving fields that were not yet
            // assigned null for the adapter built next.
            Logger.notice(e);
        }
    }
}
