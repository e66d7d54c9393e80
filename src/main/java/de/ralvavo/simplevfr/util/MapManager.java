/*
 * Builds the downloadable map catalogue from a remote atlas JSON, and downloads, installs or
 * deletes map files in the map directory, reporting every outcome through a CallBack instead of
 * return values. loadMapData fetches atlas.json, parses it into parallel per-region lists keyed by
 * each region's localized name, and flags files whose server timestamp is newer than the local
 * copy. updateMaps takes those same lists and reinstalls each flagged entry. Files ending in .db
 * or .dbzip carry airspace data, so installing also passes them to Airspaces.loadAirspaces, and
 * deleting also removes that country's rows. Every file name goes through mapFile, which refuses
 * names that resolve outside the map directory.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.ProgressBar;

import de.ralvavo.simplevfr.MainActivity;
import de.ralvavo.simplevfr.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MapManager {

    /**
     * Loads map data from internet.
     * <p>
     * Callback.onSuccess
     * <ul>
     * <li>code == 1; There are newer entries available. Local maps need updating</li>
     * <li>code == 2; No updates available</li>
     * </ul>
     * <p>
     * Callback.onError
     * <ul>
     * <li>code == 1; Error in updating atlas</li>
     * </ul>
     * <p>
     * Callback.setData
     * <ul>
     * <li>index == 1; List<String> mapNames;</li>
     * <li>index == 2; HashMap<String, List<String>> namesByRegion;</li>
     * <li>index == 3; HashMap<String, List<String>> fileNameByRegion;</li>
     * <li>index == 4; HashMap<String, List<String>> urlByRegion;</li>
     * <li>index == 5; HashMap<String, List<String>> sizeByRegion;</li>
     * <li>index == 6; HashMap<String, List<Long>> sizeInBytesByRegion;</li>
     * <li>index == 7; HashMap<String, List<Boolean>> isInstalledByRegion;</li>
     * <li>index == 8; HashMap<String, List<Boolean>> hasLatestChangesByRegion;</li>
     * </ul>
     */
    public static void loadMapData(Context context, CallBack callback) throws Exception {
        // Set once any installed file is older than its server entry, or a plain .db airspace file
        // lacks its .dbzip; it decides between onSuccess code 1 and 2.
        boolean needsUpdate = false;
        // One-element array so the download thread below can write the result, since a captured
        // local must be effectively final.
        final boolean[] success = new boolean[]{false};

        // Localized name of the region being parsed; it is the key for every per-region map filled
        // below.
        String currentName = "";

        List<String> mapNames = new ArrayList<>();
        HashMap<String, List<String>> names = new HashMap<>();
        HashMap<String, List<String>> fileNameByRegion = new HashMap<>();
        HashMap<String, List<String>> urlsByRegion = new HashMap<>();
        HashMap<String, List<String>> sizeByRegion = new HashMap<>();
        HashMap<String, List<Long>> sizeInBytesByRegion = new HashMap<>();
        HashMap<String, List<Boolean>> isInstalledByRegion = new HashMap<>();
        HashMap<String, List<Boolean>> hasLatestChangesByRegion = new HashMap<>();
        // Completeness is kept per region name and handed out as setData index 13, beyond the
        // indices listed above.
        HashMap<String, Integer> completenessByRegion = new HashMap<>();

        // Flat lists over all regions in parse order, one entry per file; the same position in
        // each list describes the same file.
        List<String> allUrls = new ArrayList<>();
        List<String> allFileNames = new ArrayList<>();
        List<Long> allSize = new ArrayList<>();
        List<Long> allLastChanges = new ArrayList<>();

        // The device UUID fills the format placeholder of the URL resource; emulators use a
        // separate URL resource.
        String mapsJSONURL = String.format(context.getString(R.string.mapsJSONURL), MainActivity.deviceUUID);
        if (Storage.isEmulator()) {
            mapsJSONURL = String.format(context.getString(R.string.mapsJSONURLEmulator), MainActivity.deviceUUID);
        }

        //
        // Load data from Internet
        //
        if (NetworkStateReceiver.isOnline(500)) {
            String finalMapJsonURL = mapsJSONURL;
            // The download runs on its own thread and join() blocks until it ends, so success[0]
            // holds the result before it is read.
            Thread t1 = new Thread(new Runnable() {
                public void run() {
                    success[0] = RemoteFile.loadFileFromURL(context, finalMapJsonURL, MainActivity.dataDir + "/atlas.json", null, null, 0, 2000);
                }
            });
            t1.start();
            t1.join();
        } else {
            // Offline, the atlas.json left by an earlier download is parsed instead; if none
            // exists, the FileReader below throws and the exception leaves this method.
            success[0] = true; // without network we are successful
        }
        if (success[0]) {
            // Parse result for fetching data
            Logger.debug("Reading " + MainActivity.dataDir + "/atlas.json");
            BufferedReader atlasFile = new BufferedReader(new FileReader(MainActivity.dataDir + "/atlas.json"));
            String jsonString = "";
            // Lines are joined without separators, which the JSON parser accepts because line
            // breaks are only whitespace between tokens.
            while (atlasFile.ready()) {
                jsonString += atlasFile.readLine();
            }
            atlasFile.close();

            Logger.debug("Using language '" + Locale.getDefault().getCountry() + "'");
            JSONObject jsonRoot = new JSONObject(jsonString);
            Iterator<?> regions = jsonRoot.keys();
            while (regions.hasNext()) {
                // Each top-level key is one region; names, completeness and basicmaps are required
                // and throw JSONException when missing, while airspaces and airspaceszip are
                // optional.
                String region = (String) regions.next();
                Logger.debug("Parsing '" + region + "'");
                JSONObject regionObject = jsonRoot.getJSONObject(region);
                JSONObject regionNames = regionObject.getJSONObject("names");
                int completeness = regionObject.getInt("completeness");
                JSONObject basicMaps = regionObject.getJSONObject("basicmaps");
                JSONObject airspaces = null;
                JSONObject airspacesZip = null;
                if (regionObject.has("airspaces")) {
                    airspaces = regionObject.getJSONObject("airspaces");
                }
                if (regionObject.has("airspaceszip")) {
                    airspacesZip = regionObject.getJSONObject("airspaceszip");
                }

                // Localized names fall back to the "Default" entry
                String country = regionNames.has(Locale.getDefault().getCountry()) ? Locale.getDefault().getCountry() : "Default";
                // The region's name for the device country code, e.g. "DE", or its "Default" entry
                // when that code is absent; the same key picks each map's name below.
                currentName = regionNames.getString(country);
                mapNames.add(currentName);

                // Parallel lists for this region: index j in each list refers to the same file,
                // which updateMaps relies on.
                List<String> curNames = new ArrayList<>();
                List<String> curFileNames = new ArrayList<>();
                List<String> curUrls = new ArrayList<>();
                List<String> curSize = new ArrayList<>();
                List<Long> curSizeInBytes = new ArrayList<>();
                List<Boolean> curIsInstalled = new ArrayList<>();
                List<Boolean> curHasLatestChanges = new ArrayList<>();

                //
                // Add data to arrays
                //
                if (airspaces != null) {
                    // When present, the airspace entry always takes index 0; its display name
                    // comes from airspaces, but size, file name, URL and timestamp come from
                    // airspaceszip.
                    curNames.add(airspaces.getJSONObject("names").getString(country));
                    // The human-readable size goes through getInt, while the byte list keeps the
                    // full long value.
                    curSize.add(convertSizeInHuman(airspacesZip.getInt("filesize")));
                    curSizeInBytes.add(airspacesZip.getLong("filesize"));
                    curFileNames.add(airspacesZip.getString("filename"));
                    curUrls.add(airspacesZip.getString("URL"));

                    allUrls.add(airspacesZip.getString("URL"));
                    allFileNames.add(airspacesZip.getString("filename"));
                    allLastChanges.add(airspacesZip.getLong("lastchanges"));
                    allSize.add(airspacesZip.getLong("filesize"));

                    // Installed state is checked on the .dbzip named in airspaceszip; airspaces
                    // names the plain file an older install may have left.
                    File installedAirspaces = new File(MainActivity.mapDir + "/" + airspacesZip.getString("filename"));
                    File userAirspaces = new File(MainActivity.mapDir + "/" + airspaces.getString("filename"));
                    // A plain file without its .dbzip counts as installed and outdated, so an
                    // update replaces it with the .dbzip.
                    if (userAirspaces.exists() && !installedAirspaces.exists()) {
                        // There is no .dbzip file to read (existing map is a .db, not .dbzip file)
                        curIsInstalled.add(true);
                        curHasLatestChanges.add(true);
                        needsUpdate = true;
                    } else if (!installedAirspaces.exists() || !installedAirspaces.isFile()) {
                        curIsInstalled.add(false);
                        curHasLatestChanges.add(false);
                    } else {
                        curIsInstalled.add(true);
                        // lastchanges is in seconds and lastModified in milliseconds, hence the
                        // division; e.g. lastchanges 1700000100 against a file modified at
                        // 1700000000000 ms gives 1700000100 > 1700000000, so the file is flagged.
                        if (airspacesZip.getLong("lastchanges") > installedAirspaces.lastModified() / 1000) {
                            curHasLatestChanges.add(true);
                            needsUpdate = true;
                        } else {
                            curHasLatestChanges.add(false);
                        }
                    }
                }

                // Basic maps follow the airspace entry, in the order the JSON object yields its
                // keys.
                Iterator<String> mapKeys = basicMaps.keys();
                while (mapKeys.hasNext()) {
                    JSONObject currentMap = basicMaps.getJSONObject(mapKeys.next());
                    curNames.add(currentMap.getJSONObject("names").getString(country));
                    curSize.add(convertSizeInHuman(currentMap.getInt("filesize")));
                    curSizeInBytes.add(currentMap.getLong("filesize"));
                    curFileNames.add(currentMap.getString("filename"));
                    curUrls.add(currentMap.getString("URL"));

                    allUrls.add(currentMap.getString("URL"));
                    allFileNames.add(currentMap.getString("filename"));
                    allSize.add(currentMap.getLong("filesize"));
                    allLastChanges.add(currentMap.getLong("lastchanges"));

                    // A missing file, or a directory of that name, counts as not installed and
                    // never as outdated.
                    File map = new File(MainActivity.mapDir + "/" + currentMap.getString("filename"));
                    if (map.exists() && map.isFile()) {
                        curIsInstalled.add(true);
                        if (currentMap.getLong("lastchanges") > map.lastModified() / 1000) {
                            curHasLatestChanges.add(true);
                            needsUpdate = true;
                        } else {
                            curHasLatestChanges.add(false);
                        }
                    } else {
                        curIsInstalled.add(false);
                        curHasLatestChanges.add(false);
                    }
                }

                // If two regions share a localized name, the later region's lists replace the
                // earlier ones under that key, while mapNames holds the name twice.
                completenessByRegion.put(currentName, completeness);
                names.put(currentName, curNames);
                fileNameByRegion.put(currentName, curFileNames);
                urlsByRegion.put(currentName, curUrls);
                sizeByRegion.put(currentName, curSize);
                sizeInBytesByRegion.put(currentName, curSizeInBytes);
                isInstalledByRegion.put(currentName, curIsInstalled);
                hasLatestChangesByRegion.put(currentName, curHasLatestChanges);
            }
        } else {
            // After this error the caller still receives the empty collections below and an
            // onSuccess with code 2.
            callback.onError(context, 1, context.getString(R.string.errUnableToDownload));
        }

        //
        // assign results
        //
        callback.setData(1, mapNames);
        callback.setData(2, names);
        callback.setData(3, fileNameByRegion);
        callback.setData(4, urlsByRegion);
        callback.setData(5, sizeByRegion);
        callback.setData(6, sizeInBytesByRegion);
        callback.setData(7, isInstalledByRegion);
        callback.setData(8, hasLatestChangesByRegion);
        callback.setData(9, allUrls);
        callback.setData(10, allFileNames);
        callback.setData(11, allSize);
        callback.setData(12, allLastChanges);
        callback.setData(13, completenessByRegion);

        callback.onSuccess(context, needsUpdate ? 1 : 2, "");
    }

    /**
     * Converts size in bytes to human readable string
     */
    public static String convertSizeInHuman(int size) {
        // Sizes below 1024 are shown in whole bytes, e.g. 512 gives "512 B"; larger ones get one
        // decimal in K, M, G, T, P or E bytes.
        long bytes = size;
        long absBytes = (bytes == Long.MIN_VALUE) ? Long.MAX_VALUE : Math.abs(size);
        if (absBytes < 1024) {
            return bytes + " B";
        }
        long value = absBytes;
        // The iterator starts on 'K', and each loop pass moves it one unit up.
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        // Each threshold sits just under the next power of 1024, so a value that would print as
        // 1024.0 moves up a unit: shifted by 40 it is 1048524, so 1536 stays in K and prints "1.5
        // KB", while 2000000 passes it, shifts to 1953 and prints "1.9 MB".
        for (int i = 40; i >= 0 && absBytes > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        // Reapplies the sign, so negative sizes print with a minus sign.
        value *= Long.signum(bytes);
        // The format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %cB", value / 1024.0, ci.current());
    }

    /**
     * deletes a map
     *
     * @param context
     * @param map
     */
    public static void deleteMap(Context context, String map, CallBack callback) {
        String country = null;
        // Only .db and .dbzip names carry airspace data; other maps just lose their file.
        AirspacesDBHelper dbHelper = new AirspacesDBHelper(context);
        if (map.endsWith(".db") || map.endsWith(".dbzip")) {
            // Delete only entries from the map
            country = map.substring(0, map.indexOf('.'));
            Logger.debug("Deleting airspace '" + map + "' (" + country + ")");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Set before beginTransaction, since Android rejects changing foreign key enforcement
            // while a transaction is open.
            db.setForeignKeyConstraintsEnabled(true);
            // All six deletes commit together; setTransactionSuccessful must come before
            // endTransaction, or the rows stay.
            db.beginTransaction();
            String where = "country = ?";
            db.delete("airports", where, new String[]{country});
            db.delete("airspaces", where, new String[]{country});
            db.delete("navaids", where, new String[]{country});
            db.delete("firs", where, new String[]{country});
            db.delete("reporting_points", where, new String[]{country});
            db.delete("elevations", where, new String[]{country});
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } else {
            Logger.debug("Deleting map '" + map + "'");
        }

        // A mapFile rejection or a delete failure is only logged; the callback below reports
        // success either way.
        try {
            mapFile(map).delete();
            if (map.endsWith(".dbzip")) {
                // Also removes the unpacked .db with the same base name, e.g. "DE.db" for
                // "DE.dbzip".
                mapFile(map.replaceAll(".dbzip", ".db")).delete();
            }
        } catch (IOException e) {
            Logger.notice(e);
        }

        callback.onSuccess(context, 0, "OK");
    }

    /**
     * Installs a map.
     * <p>
     * Callback.onError
     * <ul>
     * <li>code == 1; Not installed</li>
     * </ul>
     * <p>
     * Callback.onSuccess
     * <ul>
     * <li>code == 0; Installed</li>
     * </ul>
     * <p>
     * Callback.progress
     * <ul>
     * <li>code == 101; Prepare database</li>
     * <li>code == 102; Install to database</li>
     * </ul>
     */
    public static void installMap(Context context, String url, String file, ProgressBar progressBar, Handler h, long filesize, CallBack callback) {

        //
        // Download
        //
        File mapToInstall = null;
        // The download goes to a temp file first, so a failed download never touches the file in
        // the map directory.
        try {
            mapToInstall = File.createTempFile("dwnMap", null);
        } catch (IOException e) {
            Logger.notice(e);
            callback.onError(context, 1, context.getString(R.string.errUnableToDownload));
            return;
        }

        // A false result skips the copy and reports onError code 1.
        if (RemoteFile.loadFileFromURL(context, url, mapToInstall.getAbsolutePath(), progressBar, h, filesize, 2000)) {
            try {
                File target = mapFile(file);
                // Copies the temp file onto the target, which mapFile has confirmed lies in the
                // map directory; an existing file of that name is overwritten.
                FileInputStream inStream = new FileInputStream(mapToInstall);
                FileOutputStream outStream = new FileOutputStream(target);
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
                inStream.close();
                outStream.close();

                // Progress 101 is sent for every file type; 102 only follows for airspace files.
                callback.progress(context, 101, "PREPARE");
                if (file.endsWith(".db") || file.endsWith(".dbzip")) {
                    //
                    // Remove the unzipped database replaced by the .dbzip
                    //
                    if (file.endsWith(".dbzip")) {
                        // The old unpacked .db is removed before the new .dbzip is loaded.
                        mapFile(file.replaceAll(".dbzip", ".db")).delete();
                    }

                    //
                    // Add airspaces to its own database
                    //
                    Airspaces.loadAirspaces(context, MainActivity.mapDir + "/" + file, callback);

                    // loadAirspaces above receives the caller's own callback, so whatever it
                    // reports reaches the caller directly, before this progress and the final
                    // onSuccess.
                    callback.progress(context, 102, "INSTALL");
                }

                callback.onSuccess(context, 0, "INSTALLED");
            } catch (Exception e) {
                Logger.debug("Unable to copy " + mapToInstall.getAbsolutePath() + " to " + file);
                // Any exception from copying or loading, including a mapFile rejection, ends here
                // with code 1.
                callback.onError(context, 1, context.getString(R.string.mapNotInstalled));
            }
        } else {
            Logger.debug("Unable to download " + file);
            callback.onError(context, 1, context.getString(R.string.mapNotInstalled));
        }
        // The temp file is removed after both success and failure; only a failed createTempFile
        // returns before this.
        mapToInstall.delete();
    }

    /**
     * Updates maps
     * <p>
     * Callback.onSuccess
     * <ul>
     * <li>code == 0; All maps updated</li>
     * </ul>
     * <p>
     * Callback.onError
     * <ul>
     * <li>code == 1; Unable to download</li>
     * </ul>
     * <p>
     * Callback.progress
     * <ul>
     * <li>code == 1; Is maps is getting installed (title)</li>
     * <li>code == 2; Maps is downloading (title)</li>
     * <li>code == 3; Installing (prepare) (title)</li>
     * <li>code == 4; Progress within the installing process</li>
     * <li>code == 5; Cleanup database (vacuum, ...)</li>
     * </ul>
     * <p>
     * Callback.setData
     * <ul>
     * <li>index == 1; Number of maps processed so far</li>
     * </ul>
     */
    public static void updateMaps(Context context, ProgressBar progressBar, Handler h, HashMap<String, List<String>> names, HashMap<String, List<Boolean>> isUpdateable,
                                  HashMap<String, List<String>> urlsByRegion, HashMap<String, List<String>> fileNameByRegion, HashMap<String, List<Long>> sizeInBytesByRegion, CallBack callback) {
        // Reused for each entry's temp file; the outer catch deletes it if it still exists.
        File mapToInstall = null;
        String region = "";
        // Cleared by any failed entry; onSuccess is sent only if it stays true.
        boolean success = true;
        // Counts attempted entries, including failed ones.
        int i = 0;
        // The other maps must use the same region keys and index order as isUpdateable, as
        // loadMapData produces them; a region missing from them makes get(region) return null, and
        // the loop throws.
        for (Map.Entry<String, List<Boolean>> entry : isUpdateable.entrySet()) {
            region = entry.getKey();
            List<Boolean> value = entry.getValue();
            for (int j = 0; j < value.size(); j++) {
                // Only true entries are processed, e.g. [false, true] for a region updates just
                // its second file.
                if (value.get(j)) {
                    String url = urlsByRegion.get(region).get(j);
                    String file = fileNameByRegion.get(region).get(j);
                    long filesize = sizeInBytesByRegion.get(region).get(j);

                    Logger.notice(String.format("Update %s (%s) (%d Bytes)", url, file, filesize));

                    // "%s: Updating (locale region specific)
                    callback.progress(context, 1, String.format(context.getString(R.string.mapUpdating), region, names.get(region).get(j)));
                    try {
                        // Each entry gets a fresh temp file, which is then copied over the
                        // installed file as in installMap.
                        mapToInstall = File.createTempFile("dwnMap", null);

                        // "Installing ..."
                        callback.progress(context, 2, context.getString(R.string.mapInstalling));
                        if (RemoteFile.loadFileFromURL(context, url, mapToInstall.getAbsolutePath(), progressBar, h, filesize, 2000)) {
                            try {
                                File target = mapFile(file);
                                FileInputStream inStream = new FileInputStream(mapToInstall);
                                FileOutputStream outStream = new FileOutputStream(target);
                                FileChannel inChannel = inStream.getChannel();
                                FileChannel outChannel = outStream.getChannel();
                                inChannel.transferTo(0, inChannel.size(), outChannel);
                                inStream.close();
                                outStream.close();

                                if (file.endsWith(".db") || file.endsWith(".dbzip")) {
                                    //
                                    // Load dbzip in sqlite
                                    //
                                    callback.progress(context, 3, context.getString(R.string.mapInstallingPrepare));
                                    if (file.endsWith(".dbzip")) {
                                        mapFile(file.replaceAll(".dbzip", ".db")).delete();
                                    }
                                    // Only progress is passed on from loadAirspaces, as code 4.
                                    // Its onSuccess and onError are not passed on and do not
                                    // change success.
                                    Airspaces.loadAirspaces(context, MainActivity.mapDir + "/" + file, new CallBack() {
                                        public void onSuccess(Context context, int code, String msg) {
                                        }

                                        public void onError(Context context, int code, String msg) {
                                        }

                                        public void progress(Context context, int code, String msg) {
                                            // Progress from loadAirspaces is forwarded under code
                                            // 4 with its own message.
                                            callback.progress(context, 4, msg);
                                        }

                                        public void setData(int code, Object data) {
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                success = false;
                                Logger.debug("Unable to copy " + mapToInstall.getAbsolutePath() + " to " + file);
                                callback.onError(context, 1, context.getString(R.string.mapNotInstalled));
                            }
                        } else {
                            success = false;
                            Logger.debug("Unable to download " + file);
                            callback.onError(context, 1, context.getString(R.string.mapNotInstalled));
                        }
                        mapToInstall.delete();
                    } catch (Exception e) {
                        Logger.notice(e);
                        success = false;
                        Logger.debug("Unable to download " + file);
                        // Code 2 marks a failure outside the download and copy steps, such as
                        // createTempFile; those steps report code 1.
                        callback.onError(context, 2, context.getString(R.string.mapNotInstalled));
                        if (mapToInstall != null && mapToInstall.exists()) {
                            mapToInstall.delete();
                        }
                    }
                    // Sent after every processed entry, including failed ones, e.g. 1, 2, 3 for
                    // three flagged files.
                    callback.setData(1, ++i);
                }
            }
        }

        // "Vacuum database"
        callback.progress(context, 5, "VACUUM");
        // Vacuum runs even when no entry was flagged or some entries failed.
        DatabasePool.getInstance().vacuumAirspaces();

        // On failure no final callback follows, because the caller has already received onError
        // for each failed entry.
        if (success) {
            Logger.debug("All maps updated");
            callback.onSuccess(context, 0, context.getString(R.string.mapUpdatingComplete));
        }
    }

    /**
     * Builds the map-directory path for a name and throws IOException when its canonical path,
     * with ".." and symbolic links resolved, does not start with the directory's canonical path
     * plus a separator, e.g. for "../x.db".
     */
    private static File mapFile(String name) throws IOException {
        String basePath = new File(MainActivity.mapDir + "/").getCanonicalPath();
        // The trailing separator stops a sibling directory whose name merely begins with the map
        // directory's name from matching.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File target = new File(MainActivity.mapDir + "/" + name);
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Map file outside map directory: " + name);
        }
        return target;
    }

    /**
     * Runs loadMapData synchronously and returns true only when it reports code 1; a download
     * error, an exception or an up-to-date catalogue all give false.
     */
    public static boolean checkNewEntries(Context context) {
        // Array so the anonymous callback can set the result.
        final boolean[] hasNewEntries = new boolean[]{false};

        try {
            loadMapData(context, new CallBack() {
                @Override
                public void onSuccess(Context context, int code, String msg) {
                    hasNewEntries[0] = (code == 1);
                }

                @Override
                public void onError(Context context, int code, String msg) {
                    Logger.warn(msg);
                }

                @Override
                public void progress(Context context, int code, String msg) {

                }

                @Override
                public void setData(int code, Object data) {

                }
            });
        } catch (Exception e) {
            Logger.notice(e);
        }
        return hasNewEntries[0];
    }

}
