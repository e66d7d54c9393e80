package de.ralvavo.simplevfr;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import de.ralvavo.myofflinemap.Interfaces.GeoPointListener;
import de.ralvavo.myofflinemap.Interfaces.MapListener;
import de.ralvavo.myofflinemap.Interfaces.PermissionResultListener;
import de.ralvavo.myofflinemap.Views.MyOfflineMapView;
import de.ralvavo.simplevfr.draw.AirspacePolygon;
import de.ralvavo.simplevfr.draw.PolygonCheck;
import de.ralvavo.simplevfr.util.AirportMainData;
import de.ralvavo.simplevfr.util.Airports;
import de.ralvavo.simplevfr.util.AirspaceData;
import de.ralvavo.simplevfr.util.AirspaceInfoList;
import de.ralvavo.simplevfr.util.AirspaceInfoListAdapter;
import de.ralvavo.simplevfr.util.Airspaces;
import de.ralvavo.simplevfr.util.LocationForecast;
import de.ralvavo.simplevfr.util.Logger;
import de.ralvavo.simplevfr.util.NearestAirport;
import de.ralvavo.simplevfr.util.NetworkStateReceiver;
import de.ralvavo.simplevfr.util.RoutePoint;
import java.util.ArrayList;
import java.util.List;
import net.zenratix.network.asyncsocket.ConnectionHandler;

import org.apache.commons.lang3.text.WordUtils;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;

public class MainActivity extends AppCompatActivity implements
        MapListener, GeoPointListener,
        PermissionResultListener.PermissionListener, LocationListener,
        GpsStatus.Listener, NetworkStateReceiver.NetworkStateReceiverListener, ConnectionHandler, SensorEventListener {

    public static ArrayList<RoutePoint> currentRoute;

    /**
     * Time in ms of the last throttled airspace pass.
     */
    private long lastCheckAirspace = 0;

    private long intervalCheckAirspace;
    private String nearestAirfieldWhere;
    private String currentFIS;
    private String currentFISId;

    private LinearLayout routeInfoBlock;
    private LinearLayout directToNearest1;
    private LinearLayout directToNearest2;

    private PopupWindow airspaceInfoPopup = null;
    private PopupWindow firInfoPopup = null;
    private PopupWindow nearingAirportPopup = null;
    /**
     * True once the user taps the airport popup; stops it from being recreated during the same
     * approach.
     */
    private boolean nearingAirportPopupClosed = false;

    private ImageView verticalProfile;

    /**
     * -1 means no airport is being neared.
     */
    private int nearingAirport = -1;

    private NearestAirport nearestAirfield = null;

    private TextView nearestAirfieldElement;
    private TextView currentFISElement;

    public MyOfflineMapView offlineMapView;

    public Location currentLocation = new Location("");
    public SharedPreferences sharedPreferences;

    /**
     * check airspace
     */
    private void checkAirspaceNextMinutes() {

        GeoPoint gp;

        // visible display frame
        Rect statusBarRect = new Rect();

        // Before layout the map has width 0, and fromPixels would yield a degenerate view box;
        // nothing is checked until the map is measured.
        if (offlineMapView.getMapUtils().getMap().getWidth() == 0)
            return;

        List<GeoPoint> polyGeoPoints = new ArrayList<>();

        getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarRect);

        // get multiplier for device dpi
        float mult3 = getResources().getDisplayMetrics().densityDpi / 160f;

        MapView map = offlineMapView.getMapUtils().getMap();

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        // Topleft and bottomright position of map
        Projection pj = map.getProjection();
        GeoPoint mapTopLeft = (GeoPoint) pj.fromPixels(0, 0);
        GeoPoint mapBottomRight = (GeoPoint) pj.fromPixels(map.getWidth(),
                map.getHeight());

        // While an airport is being neared, its popup replaces the whole airspace check. It is
        // rebuilt on every call, unthrottled, and neither labels nor airspace warnings update.
        if (nearingAirport != -1) {
            AirportMainData amd = Airports.getAirportMainData(this, nearingAirport);
            if (amd != null) {

                Logger.debug("Displaying information for airport " + amd.callsign);
                View layout2 = inflater.inflate(R.layout.airport_info, null);

                // A popup is only created while the user has not closed it. The closed flag is
                // cleared only when no airport is being neared or its data is missing, so closing
                // it holds until the approach ends.
                if (nearingAirportPopup == null) {
                    if (!nearingAirportPopupClosed) {
                        nearingAirportPopup = new PopupWindow(layout2,
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Two thirds of the visible frame width, divided first; 1080 px gives 360
                        // * 2 = 720 px.
                        nearingAirportPopup.setWidth((statusBarRect.width() / 3) * 2);
                    }
                } else {
                    nearingAirportPopup.setContentView(layout2);
                }

                TextView airfieldName = (TextView) layout2.findViewById(R.id.callsign);
                TextView frequency = (TextView) layout2.findViewById(R.id.frequency);
                TextView c09 = (TextView) layout2.findViewById(R.id.c09);
                TextView elevation = (TextView) layout2.findViewById(R.id.elevation);

                RelativeLayout airportInfoLayout = (RelativeLayout) layout2.findViewById(R.id.airportInfoLayout);

                LinearLayout airportInfo3 = (LinearLayout) layout2.findViewById(R.id.airportInfo3);
                TextView circuits = (TextView) layout2.findViewById(R.id.circuit);

                if (amd.callsign != null) {
                    // The greedy pattern removes everything from the first "(" to the last ")" of
                    // the lowercased callsign before each word is capitalised.
                    airfieldName.setText(WordUtils.capitalize(amd.callsign.toLowerCase().replaceAll(
                            "\\(.*\\)", "")));
                } else {
                    airfieldName.setVisibility(View.GONE);
                }

                if (amd.mainFrequency != null) {
                    frequency.setText(amd.mainFrequency.replace("MHZ", "MHz"));
                } else {
                    frequency.setVisibility(View.GONE);
                }

                c09.setText(getString(R.string.nearingAirportRWY) + " " + amd.mainRunway);
                elevation.setText(getString(R.string.nearingAirportElevation) + " " + amd.elevation);

                if (amd.circuits != null && amd.circuits.length() != 0) {
                    // Circuit text stores line breaks as the two characters backslash and n; they
                    // become the platform line separator here.
                    circuits.setText((getString(R.string.nearingAirportCircuits) + "\n" + amd.circuits).replace("\\n", System.getProperty ("line.separator")));
                } else {
                    airportInfo3.setVisibility(View.GONE);
                }

                airportInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (nearingAirportPopup != null && nearingAirportPopup.isShowing())
                            nearingAirportPopup.dismiss();
                        nearingAirportPopup = null;
                        nearingAirportPopupClosed = true;
                    }
                });

                // force height calculation
                if (amd.circuits != null && amd.circuits.length() != 0) {
                    // Both measure specs have mode UNSPECIFIED, so the height is that of the
                    // unwrapped text; 75 dp is added for the rest of the layout.
                    circuits.measure(1000, 0);
                    // After a click the popup is null and the flag is true; this guard prevents
                    // setting a height on it.
                    if (!nearingAirportPopupClosed) nearingAirportPopup.setHeight(circuits.getMeasuredHeight() + (int) (75 * mult3));
                } else {
                    if (!nearingAirportPopupClosed) nearingAirportPopup.setHeight((int) (70 * mult3));
                }

                if (!nearingAirportPopupClosed) {
                    // The optional airportInfo2a row needs 25 dp more height.
                    if (layout2.findViewById(R.id.airportInfo2a) != null) {
                        nearingAirportPopup.setHeight(nearingAirportPopup.getHeight() + (int) (25 * mult3));
                    }
                    // The top offset is density-scaled; at 480 dpi mult3 is 3.0, so 84 dp becomes
                    // 252 px.
                    nearingAirportPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (84 * mult3));
                }
            } else {
                // Missing data drops the popup and clears the closed flag, as if no airport were
                // being neared.
                Logger.notice(String.format("Nearing airport ID %d, but no data about it. It should NOT happens...", nearingAirport));
                if (nearingAirportPopup != null) {
                    if (nearingAirportPopup.isShowing())
                        nearingAirportPopup.dismiss();
                    nearingAirportPopup = null;
                    nearingAirportPopupClosed = false;
                }
            }
        } else {
            // Leaving the airport area resets the closed flag, so the next approach shows the
            // popup again.
            if (nearingAirportPopup != null) {
                if (nearingAirportPopup.isShowing())
                    nearingAirportPopup.dismiss();
                nearingAirportPopup = null;
                nearingAirportPopupClosed = false;
            }

            // true if at least one of the warnings is enabled
            boolean notSkyDemo;

            // notSkyDemo is true when at least one warning is enabled. Switching a warning off
            // also removes its popup right away.
            if (!sharedPreferences.getBoolean("settingsAirspacesWarning", true)) {
                if (airspaceInfoPopup != null) {
                    if (airspaceInfoPopup.isShowing())
                        airspaceInfoPopup.dismiss();
                    airspaceInfoPopup = null;
                }
                notSkyDemo = false;
            } else {
                notSkyDemo = true;
            }
            if (!sharedPreferences.getBoolean("settingsWarningNewFIR", true)) {
                if (firInfoPopup != null && firInfoPopup.isShowing()) {
                    firInfoPopup.dismiss();
                }
                firInfoPopup = null;
            } else {
                notSkyDemo = true;
            }
            // Everything above this line runs on every call, so the airport popup and switching a
            // warning off take effect at once. Everything below runs at most once per
            // intervalCheckAirspace; lastCheckAirspace starts at 0, so the first call always
            // passes.
            if (System.currentTimeMillis() - lastCheckAirspace < intervalCheckAirspace) {
                return;
            }

            lastCheckAirspace = System.currentTimeMillis();

            Logger.debug( "checkAirspaceNextMinutes");
            Location nextLocation;
            Boolean show = false;
            // The short forecast is speed in m/s times 120 s, two minutes ahead; 50 m/s gives 6000
            // m. The int cast drops the fraction.
            float meterShort = currentLocation.getSpeed() * 60 * 2;
            nextLocation = LocationForecast.toDestination(currentLocation, (int) (meterShort), currentLocation.getBearing());
            GeoPoint nextLocationShort = new GeoPoint(nextLocation);

            // The long forecast is ten minutes ahead; 50 m/s gives 30000 m. CTR, TMZ, RMZ,
            // restricted, NOTAM and AirspacePolygon areas use this point, FIRs use the short one.
            float meterLong = currentLocation.getSpeed() * 60 * 10;
            nextLocation = LocationForecast.toDestination(currentLocation, (int) (meterLong), currentLocation.getBearing());
            GeoPoint nextLocationLong = new GeoPoint(nextLocation);

            GeoPoint currentLocationGP = new GeoPoint(currentLocation);

            List<Overlay> mapOverlays = map.getOverlays();
            ArrayList<String> polyIdsInView = new ArrayList<String>();
            ArrayList<String> polyIdsInFlightDirection = new ArrayList<String>();
            ArrayList<String> polyIdsToShow = new ArrayList<String>();
            for (int i1 = 0, size = mapOverlays.size(); i1 < size; i1++) {
                if (mapOverlays.get(i1) instanceof Polygon) {
                    Polygon polygonOverlay = (Polygon) mapOverlays.get(i1);
                    BoundingBox bb = polygonOverlay.getBounds();
                    // Passes only when at least one corner of the polygon's bounding box lies
                    // inside the visible map. The comparisons assume west < east and north > south
                    // between the two corners read above.
                    if (((bb.getLonWest() >= mapTopLeft.getLongitude() && bb.getLonWest() <= mapBottomRight.getLongitude()) ||
                            (bb.getLonEast() >= mapTopLeft.getLongitude() && bb.getLonEast() <= mapBottomRight.getLongitude())) && ((bb.getLatNorth() <= mapTopLeft.getLatitude() && bb.getLatNorth() >= mapBottomRight.getLatitude()) ||
                            (bb.getLatSouth() <= mapTopLeft.getLatitude() && bb.getLatSouth() >= mapBottomRight.getLatitude()))) {

                        if (polygonOverlay.getId().startsWith("CTR_") || polygonOverlay.getId().startsWith("TMZ_") ||
                                polygonOverlay.getId().startsWith("RMZ_") || polygonOverlay.getId().startsWith("RESTRICTED_") || polygonOverlay.getId().startsWith("NOTAMAREA_")) {
                            // Only vertices inside the visible map are kept, so containment is
                            // tested against the visible part of the polygon, not its full
                            // outline.
                            polyGeoPoints.clear();
                            for (int j = 0; j < polygonOverlay.getActualPoints().size(); j++) {
                                gp = polygonOverlay.getActualPoints().get(j);
                                if (gp.getLongitude() >= mapTopLeft.getLongitude() && gp.getLongitude() <= mapBottomRight.getLongitude() &&
                                        gp.getLatitude() <= mapTopLeft.getLatitude() && gp.getLatitude() >= mapBottomRight.getLatitude()) {
                                    polyGeoPoints.add(gp);
                                }
                            }

                            if (PolygonCheck.contains(polyGeoPoints, currentLocationGP)) {
                                if (!polyIdsInView.contains(polygonOverlay.getId())) {
                                    polyIdsInView.add(polygonOverlay.getId());
                                }
                            }
                            if (PolygonCheck.contains(polyGeoPoints, nextLocationLong)) {
                                if (!polyIdsInFlightDirection.contains(polygonOverlay.getId())) {
                                    polyIdsInFlightDirection.add(polygonOverlay.getId());
                                }
                            }
                        }
                    }
                    // FIRs skip the view test and use all their points. currentFISId only changes
                    // when the position lies inside a FIR, so it keeps its last value when inside
                    // none.
                    if (polygonOverlay.getId().startsWith("FIR_")) {

                        if (PolygonCheck.contains(polygonOverlay.getActualPoints(), currentLocationGP)) {
                            currentFISId = polygonOverlay.getId();
                        }

                        if (PolygonCheck.contains(polygonOverlay.getActualPoints(), currentLocationGP)) {
                            if (!polyIdsInView.contains(polygonOverlay.getId())) {
                                polyIdsInView.add(polygonOverlay.getId());
                            }
                        }

                        if (PolygonCheck.contains(polygonOverlay.getActualPoints(), nextLocationShort)) {
                            if (!polyIdsInFlightDirection.contains(polygonOverlay.getId())) {
                                polyIdsInFlightDirection.add(polygonOverlay.getId());
                            }
                        }
                    }
                } else if (mapOverlays.get(i1) instanceof AirspacePolygon) {
                    polyGeoPoints.clear();
                    AirspacePolygon airspacePolygonOverlay = (AirspacePolygon) mapOverlays.get(i1);

                    boolean inView = false;
                    for (int j = 0; j < airspacePolygonOverlay.getActualPoints().size(); j++) {
                        gp = airspacePolygonOverlay.getActualPoints().get(j);
                        if (gp.getLongitude() >= mapTopLeft.getLongitude() && gp.getLongitude() <= mapBottomRight.getLongitude() &&
                                gp.getLatitude() <= mapTopLeft.getLatitude() && gp.getLatitude() >= mapBottomRight.getLatitude()) {
                            polyGeoPoints.add(gp);
                            inView = true;
                        }
                    }

                    if (inView) {
                        if (PolygonCheck.contains(polyGeoPoints, currentLocationGP)) {
                            if (!polyIdsInView.contains(airspacePolygonOverlay.getId())) {
                                polyIdsInView.add(airspacePolygonOverlay.getId());
                            }
                        }

                        if (PolygonCheck.contains(polyGeoPoints, nextLocationLong)) {
                            if (!polyIdsInFlightDirection.contains(airspacePolygonOverlay.getId())) {
                                polyIdsInFlightDirection.add(airspacePolygonOverlay.getId());
                            }
                        }
                    }
                }
            }

            Logger.debug(String.format("%d airspaces in flight direction", polyIdsInFlightDirection.size()));

            // Airspaces to warn about are those the forecast point lies in but the current
            // position does not. Already being inside one gives no warning, and with speed 0 both
            // points coincide, so the list stays empty.
            for (int i = 0; i < polyIdsInFlightDirection.size(); i++) {
                if (!polyIdsInView.contains(polyIdsInFlightDirection.get(i))) {
                    if (!polyIdsToShow.contains(polyIdsInFlightDirection.get(i))) {
                        polyIdsToShow.add(polyIdsInFlightDirection.get(i));
                    }
                }
            }

            nearestAirfield = Airports.getNearestAirport(MainActivity.this, currentLocation, nearestAirfieldWhere);

            AirspaceData lastAirspaceData = Airspaces.getAirspaceInfo(this, sharedPreferences.getBoolean("settingsUnitsElevation", true), currentFISId);
            if (lastAirspaceData != null) {
                // Parenthesised parts are dropped from the callsign, and "MHZ" in the frequency is
                // shown as "MHz".
                currentFIS = String.format("%s (%s)", WordUtils.capitalize(lastAirspaceData.callsign.toLowerCase()).replaceAll("\\(.*\\)", ""), lastAirspaceData.frequency.replace("MHZ", "MHz"));
            } else {
                currentFIS = "";
            }
            currentFISElement.setText(currentFIS);


            // The direct-to buttons are only clickable while a nearest airfield is known.
            if (nearestAirfield != null) {
                nearestAirfieldElement.setText(nearestAirfield.data);
                directToNearest1.setClickable(true);
                directToNearest2.setClickable(true);
            } else {
                nearestAirfieldElement.setText("---");
                directToNearest1.setClickable(false);
                directToNearest2.setClickable(false);
            }

            ArrayList<AirspaceInfoList> airspaceInfoList = new ArrayList<AirspaceInfoList>();
            AirspaceData firData = null;
            show = false;
            // Walking the list backwards puts the popup entries in reverse discovery order. If
            // several FIRs qualify, the one found first wins, because it is assigned last.
            for (int i = polyIdsToShow.size() - 1; i >= 0; i--) {
                boolean relevant = true;

                AirspaceData as = Airspaces.getAirspaceInfo(this, sharedPreferences.getBoolean("settingsUnitsElevation", true), polyIdsToShow.get(i).toString());

                // without altitude every airspace is relevant, otherwise only those within 152 m of floor and ceiling
                if (currentLocation.hasAltitude() && (!(currentLocation.getAltitude() > as.floorMSL - 152) || !(currentLocation.getAltitude() < as.ceilingMSL + 152))) {
                    relevant = false;
                }

                // A FIR is kept for its own popup and never enters the list, but a relevant one
                // still sets show, so the airspace popup can appear with fewer rows than expected.
                if (as.category.equals("FIR")) {
                    // FIR
                    firData = as;
                } else {
                    if (relevant) {
                        airspaceInfoList.add(new AirspaceInfoList(as.category, ((AirspaceData) as).name, (as).ceilingStr, (as).floorStr));
                    }
                }
                if (relevant) {
                    show = true;
                }
            }

            // With both warnings off, labels and nearest airfield are still updated, but no popup
            // is shown.
            if (!notSkyDemo)
                return;

            // A new FIR popup is only created when none exists; a visible one is dismissed before
            // its content is replaced.
            if (firData != null && sharedPreferences.getBoolean("settingsWarningNewFIR", true)) {
                View layout = inflater.inflate(R.layout.fir_info, null);
                if (firInfoPopup == null) {
                    firInfoPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    firInfoPopup.setWidth((statusBarRect.width() / 3) * 2);
                } else if (firInfoPopup != null && firInfoPopup.isShowing()) {
                    firInfoPopup.dismiss();
                    firInfoPopup.setContentView(layout);
                }

                TextView warning = (TextView) layout.findViewById(R.id.warning);
                TextView authorityName = (TextView) layout.findViewById(R.id.callsign);
                TextView frequency = (TextView) layout.findViewById(R.id.frequency);
                RelativeLayout firInfoLayout = (RelativeLayout) layout.findViewById(R.id.firInfoLayout);

                // The 2 equals the minutes of the short forecast used to detect FIR entry; keep
                // the two in step.
                warning.setText(String.format(getString(R.string.warningNewFIS), 2));
                authorityName.setText(WordUtils.capitalize(firData.callsign.toLowerCase().replaceAll("\\(.*\\)", "")));
                frequency.setText(firData.frequency.replace("MHZ", "MHz"));

                firInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (firInfoPopup != null && firInfoPopup.isShowing())
                            firInfoPopup.dismiss();
                        firInfoPopup = null;
                    }
                });
                firInfoPopup.setHeight((int) (53 * mult3));
                firInfoPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (84 * mult3));
            } else {
                if (firInfoPopup != null) {
                    if (firInfoPopup.isShowing())
                        firInfoPopup.dismiss();
                    firInfoPopup = null;
                }
            }

            if (show && sharedPreferences.getBoolean("settingsAirspacesWarning", true)) {
                View layout = inflater.inflate(R.layout.airspace_info, null);
                if (airspaceInfoPopup != null && airspaceInfoPopup.isShowing()) {
                    airspaceInfoPopup.dismiss();
                    airspaceInfoPopup.setContentView(layout);
                } else {
                    airspaceInfoPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    airspaceInfoPopup.setWidth((statusBarRect.width() / 3) * 2);
                }

                final ListView lv = (ListView) layout.findViewById(R.id.airspaceInfo);
                final AirspaceInfoListAdapter aila = new AirspaceInfoListAdapter(MainActivity.this, airspaceInfoList);
                lv.setAdapter(aila);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (airspaceInfoPopup != null && airspaceInfoPopup.isShowing())
                            airspaceInfoPopup.dismiss();
                        airspaceInfoPopup = null;
                    }
                });
                ViewGroup.LayoutParams params = lv.getLayoutParams();
                // Height is 50 dp per row plus one divider between rows. With 3 rows, mult3 2.0
                // and divider 2 px: 300 + 4 = 304 px.
                params.height = (int) (50 * airspaceInfoList.size() * mult3) + (lv.getDividerHeight() * (lv.getCount() - 1));
                lv.setLayoutParams(params);

                // The popup is 6 dp taller than the list.
                airspaceInfoPopup.setHeight((int) (params.height + 6 * mult3));
                // With the vertical profile visible, the popup is centred just above the profile,
                // or above the route info block once the route has two or more points. Otherwise
                // it sits at the bottom, raised 110 dp when a route exists.
                if (verticalProfile.getVisibility() == View.VISIBLE) {
                    if (currentRoute.size() < 2) {
                        airspaceInfoPopup.showAsDropDown(verticalProfile, (verticalProfile.getWidth() - airspaceInfoPopup.getWidth()) / 2, -verticalProfile.getHeight() - airspaceInfoPopup.getHeight());
                    } else {
                        airspaceInfoPopup.showAsDropDown(routeInfoBlock, (routeInfoBlock.getWidth() - airspaceInfoPopup.getWidth()) / 2, -routeInfoBlock.getHeight() - airspaceInfoPopup.getHeight());
                    }
                } else {
                    if (currentRoute.size() < 2) {
                        airspaceInfoPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    } else {
                        airspaceInfoPopup.showAtLocation(offlineMapView.getMapUtils().getMap(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (110 * mult3));
                    }
                }
            } else {
                if (airspaceInfoPopup != null && airspaceInfoPopup.isShowing())
                    airspaceInfoPopup.dismiss();
                airspaceInfoPopup = null;
            }
        }
    }
}
