/*
 * Background job that checks for map updates and, when some are found, downloads them while
 * holding a partial wake lock. doWork calls MapManager.loadMapData, whose callback hands over the
 * map tables through setData by numeric index and then reports success or error. On success it
 * calls doUpdates, which passes five of the stored tables to MapManager.updateMaps on a new
 * thread. Both outcomes end in a notification that opens ManageMapsActivity. doWork reports
 * success to WorkManager in every case, even when the check throws.
 */
package de.ralvavo.simplevfr.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.ralvavo.simplevfr.ManageMapsActivity;
import de.ralvavo.simplevfr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpdateWorker extends Worker {

    private boolean hasUpdates = false;
    /**
     * The constructor's context, used in doUpdates to reach the power service.
     */
    private Context context;
    /**
     * These fields are filled only by the check callback's setData, indexes 1 to 12 in declaration
     * order; doUpdates reads them as they stand when onSuccess fires, so the tables must arrive
     * before it.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataMaps;
    private HashMap<String, List<String>> listDataFiles;
    private HashMap<String, List<String>> listDataURLs;
    private HashMap<String, List<String>> listDataSizes;
    private HashMap<String, List<Long>> listDataLengths;
    private HashMap<String, List<Boolean>> listDataExists;
    private HashMap<String, List<Boolean>> listDataUpdates;
    private List<String> filesURL;
    private List<String> filesName;
    private List<Long> filesLength;
    private List<Long> filesLastchange;

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {

        Logger.debug("Starting worker job");

        try {
            MapManager.loadMapData(getApplicationContext(), new CallBack() {
                @Override
                public void onSuccess(Context context, int phase, String message) {

                    // Phase 1 means that updates are available
                    doUpdates((phase == 1));
                }

                @Override
                public void onError(Context context, int phase, String errorMessage) {

                    // No wake lock is held at this point, since doUpdates is not reached.
                    Logger.notice("Erroring during check for new maps' updates");
                    Notification.displayNotification(context,
                            context.getString(R.string.autoUpdateMapsErrorTitle),
                            context.getString(R.string.autoUpdateMapsErrorCantCheck),
                            ManageMapsActivity.class);
                }

                @Override
                public void progress(Context context, int phase, String message) {
                }

                @Override
                public void setData(int dataIndex, Object data) {

                    // The casts check only the outer ArrayList or HashMap type, not the element
                    // types; an index outside 1 to 12 is ignored.
                    switch (dataIndex) {
                        case 1:
                            listDataHeader = (ArrayList<String>) data;
                            break;
                        case 2:
                            listDataMaps = (HashMap<String, List<String>>) data;
                            break;
                        case 3:
                            listDataFiles = (HashMap<String, List<String>>) data;
                            break;
                        case 4:
                            listDataURLs = (HashMap<String, List<String>>) data;
                            break;
                        case 5:
                            listDataSizes = (HashMap<String, List<String>>) data;
                            break;
                        case 6:
                            listDataLengths = (HashMap<String, List<Long>>) data;
                            break;
                        case 7:
                            listDataExists = (HashMap<String, List<Boolean>>) data;
                            break;
                        case 8:
                            listDataUpdates = (HashMap<String, List<Boolean>>) data;
                            break;
                        case 9:
                            filesURL = (ArrayList<String>) data;
                            break;
                        case 10:
                            filesName = (ArrayList<String>) data;
                            break;
                        case 11:
                            filesLength = (ArrayList<Long>) data;
                            break;
                        case 12:
                            filesLastchange = (ArrayList<Long>) data;
                            break;
                    }
                }
                    });
            }
            catch (Exception e) {

                // Exceptions from the check are only logged; the job still reports success below.
                Logger.notice(e);
            }

        // Success tells WorkManager the job is finished, so WorkManager does not retry a failed
        // check.
        return Result.success();
    }

    private void doUpdates(boolean updatesAvailable) {

        // A one-element array lets the anonymous callback change the count, since captured locals
        // must be effectively final.
        final int[] nMapsUpdated = {0};

        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off while the maps download.
        final PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SimpleVFR::UpdateMaps");
        // onError comes once per failed map, so a second release must not throw
        wakeLock.setReferenceCounted(false);
        Logger.notice("Acquiring wake lock");
        // Acquired without a timeout. The update callback's onSuccess and onError below release
        // it, or the branch without updates at once.
        wakeLock.acquire();

        final Intent notificationIntent = new Intent(getApplicationContext(), ManageMapsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        if (updatesAvailable) {
            Logger.notice("Updating maps");
            // updateMaps runs on its own thread, so doUpdates and the onSuccess that called it
            // return at once while the wake lock stays held.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Of the tables from the check, only the maps, updates, URLs, files and
                    // lengths are passed on.
                    MapManager.updateMaps(getApplicationContext(), null, null, listDataMaps, listDataUpdates, listDataURLs, listDataFiles, listDataLengths, new CallBack() {
                        @Override
                        public void onSuccess(Context context, int phase, String message) {

                            // The count is the last value setData delivered, or 0 if none came.
                            Logger.notice(String.format("%d maps correctly updated", nMapsUpdated[0]));
                            Notification.displayNotification(context,
                                    context.getString(R.string.autoUpdateMapsNotificationTitle),
                                    String.format(context.getString(R.string.autoUpdateMapsNotificationText), nMapsUpdated[0]),
                                    ManageMapsActivity.class);
                            Logger.notice("Releasing wake lock");
                            wakeLock.release();
                        }

                        @Override
                        public void onError(Context context, int phase, String errorMessage) {

                            Logger.warn("Error updating the maps");
                            Notification.displayNotification(context,
                                    context.getString(R.string.autoUpdateMapsErrorTitle),
                                    context.getString(R.string.autoUpdateMapsErrorUpdate),
                                    ManageMapsActivity.class);
                            Logger.notice("Releasing wake lock");
                            wakeLock.release();
                        }

                        @Override
                        public void progress(Context context, int phase, String message) {
                        }

                        @Override
                        public void setData(int dataIndex, Object data) {
                            // Every setData call is read here as the updated-map count, whatever
                            // its index, and each call overwrites the last.
                            nMapsUpdated[0] = (Integer)data;
                        }
                    });
                }
            }).start();
        }
        else {
            Logger.debug("No updates for maps");
            // There is nothing to download, so the lock is released at once.
            wakeLock.release();
        }
    }
}
