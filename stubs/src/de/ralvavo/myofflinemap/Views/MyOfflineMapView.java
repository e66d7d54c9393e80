// Stand-in for de.ralvavo.myofflinemap.Views.MyOfflineMapView (the maker's map library), written from its callers.
// Holds an osmdroid MapView showing the .sqlite tile archives of the map directory, offline only.
// A long press on the map is passed on as a GeoPoint.
package de.ralvavo.myofflinemap.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Utils.MapUtils;

public class MyOfflineMapView extends FrameLayout {
    private MapListener mapListener;
    private GeoPointListener geoPointListener;
    private String mapDirectory;
    private double minZoom = 0, maxZoom = 18;
    private MapUtils mapUtils;

    public MyOfflineMapView(Context context) {
        this(context, null);
    }

    public MyOfflineMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(MapListener mapListener, GeoPointListener geoPointListener) {
        this.mapListener = mapListener;
        this.geoPointListener = geoPointListener;
        Context c = getContext();
        IConfigurationProvider conf = Configuration.getInstance();
        conf.setUserAgentValue(c.getPackageName());
        conf.setOsmdroidBasePath(new File(c.getFilesDir(), "osmdroid"));
        conf.setOsmdroidTileCache(new File(c.getCacheDir(), "osmdroid"));
    }

    public void setMapDirectory(String dir) {
        mapDirectory = dir;
    }

    public void setZoomFactor(double min, double max) {
        minZoom = min;
        maxZoom = max;
    }

    public MapUtils getMapUtils() {
        return mapUtils;
    }

    /**
     * (Re)builds the map from the .sqlite archives in the map directory. Without a readable archive
     * the map stays empty (no tiles) and mapLoadFailed is called; otherwise mapLoadSuccess once the
     * map has its size: before this returns when the view already has one.
     */
    public void loadMaps() {
        ArrayList<File> files = new ArrayList<>();
        File[] list = mapDirectory == null ? null : new File(mapDirectory).listFiles();
        if (list != null) {
            Arrays.sort(list);
            for (File f : list)
                if (f.isFile() && f.getName().endsWith(".sqlite")) files.add(f);
        }
        if (mapUtils != null) {
            removeView(mapUtils.getMap());
            mapUtils.getMap().onDetach();
        }
        SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(getContext());
        IArchiveFile[] archives = new IArchiveFile[0];
        MapTileProviderArray provider;
        if (files.isEmpty()) {
            provider = new MapTileProviderArray(FileBasedTileSource.getSource("none"), receiver, new MapTileModuleProviderBase[0]);
        } else {
            provider = new OfflineTileProvider(receiver, files.toArray(new File[0]));
            archives = ((OfflineTileProvider) provider).getArchives();
        }
        MapView map = new MapView(getContext(), provider);
        map.setUseDataConnection(false);
        map.setMinZoomLevel(minZoom);
        map.setMaxZoomLevel(maxZoom);
        map.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                if (geoPointListener != null) geoPointListener.onGeoPointReceived(p);
                return geoPointListener != null;
            }
        }));
        for (IArchiveFile a : archives) a.setIgnoreTileSource(true);
        if (archives.length > 0) {
            Set<String> sources = archives[0].getTileSources();
            if (!sources.isEmpty())
                map.setTileSource(FileBasedTileSource.getSource(sources.iterator().next()));
        }
        addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mapUtils = new MapUtils(map);
        if (mapListener == null) return;
        if (archives.length == 0)
            mapListener.mapLoadFailed(files.isEmpty() ? "No map files in " + mapDirectory : "Unable to read map files");
        else if (getWidth() > 0 && getHeight() > 0) {
            // a reload: the new map takes the view's size at once, so the caller can draw on it when this returns
            map.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            map.layout(0, 0, getWidth(), getHeight());
            mapListener.mapLoadSuccess(map, mapUtils);
        } else
            map.addOnFirstLayoutListener((v, l, t, r, b) -> mapListener.mapLoadSuccess(map, mapUtils));
    }
}
