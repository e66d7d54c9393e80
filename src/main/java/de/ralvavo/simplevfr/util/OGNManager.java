/*
 * Speaks the line protocol of the Open Glider Network's APRS server. login sends the
 * user/pass/filter line, setCurrentPosition sends throttled own-position reports, and
 * decodeMessage turns incoming position lines into StratuxObject traffic entries. login must run
 * first, because it stores the callsign and AsyncConnection that the other two calls read;
 * lastPositionReport is the shared state that spaces reports at least SENDPOSITION apart. Incoming
 * lines are matched against the status pattern, then the position pattern, and a position's
 * comment is matched again against the aircraft beacon pattern for id, type, flight level and
 * climb rate. Each write runs on a short-lived thread that the caller joins, so the call blocks
 * until the write returns.
 */
package de.ralvavo.simplevfr.util;

import android.location.Location;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import net.zenratix.network.asyncsocket.AsyncConnection;

import org.osmdroid.util.SegmentIntersection;

public class OGNManager {

    //From OGN
    //APRS Location
    //ICA020539>APRS,qAS,LFMH:/071000h4711.10N/00927.46EX141536/181/A=001352 !W46! id0720539E +218fpm gps10x23 FL013.91 A3:KME05 !W59! +0.0dB 0e -15.4kHz +Ci23.7 (78C001.36mW/+0.00C) 1EST03WE22MG95/0WE29MG85/0WE30MG60/1WE33MG44/ISN11 ACC6.8m/11.9mps// s6.05 hFE hdA gF5m gb7r gg1min gs12ft,19.1kt,245.2Hz,4.21deg/s hp4.3 hg12ft,19.3kt,252.4Hz,3.57deg/s hv,y1.0,g0.1,a0.0m,pA1015.17hPa,a53.9dB a2p0.0dB! id012A92 -914fpm +0.7rot FL014.26 BL29.5-17.2 +34.5dBm,16.3dB,1e +5.8kHz gps58x59 +13.8dBm hear0F36 hear160F!

    private static String PATTERN_AIRCRAFT_BEACON = "id(?<details>\\w{2})(?<id>\\w{6}?)\\s?(?:(?<climbRate>[+-]\\d+?)fpm\\s?)?(?:(?<turnRate>[+-][\\d.]+?)rot\\s?)?(?:FL(?<flightLevel>[\\d.]+)\\s?)?(?:(?<signalQuality>[\\d.]+?)dB\\s?)?(?:(?<errors>\\d+)e\\s?)?(?:(?<frequencyOffset>[+-][\\d.]+?)kHz\\s?)?(?:gps(?<gpsAccuracy>\\d+x\\d+)\\s?)?(?:s(?<flarmSoftwareVersion>[\\d.]+)\\s?)?(?:h(?<flarmHardwareVersion>[\\dA-F]{2})\\s?)?(?:r(?<flarmId>[\\dA-F]+)\\s?)?(?:(?<signalPower>[+-][\\d.]+)dBm\\s?)?(?:(?<proximity>(hear[\\dA-F]{4}\\s?)+))?";

    //>APRS,qAS,ID011C51:/070947h4700.59N/00931.25EX179/200/A=001152 !W95! id211C51FF +180fpm gps16x26 FL011.48 A3:OV457G2 021p92r11X TPPM29 !W44! +0.3dB 0e -29.3kHz +37.0dBm/+7.0dB/+0.8dB/[2] +16.9dBm hear7ACB hear7F1F hear8B4A

    //...:/<hms>h<lat><NS><symbol><lng><EW><symbol><course>/<speed>/A=<altitude> ??? comment?
    private static String PATTERN_APRS_POSITION = "^(?<callsign>.+?)>(?<dstcall>[A-Z0-9]+),((?<relay>[A-Za-z0-9]+)\\*)?.*,(?<receiver>.+?):/(?<time>\\d{6})+h(?<latitude>\\d{4}\\.\\d{2})(?<latitudeSign>N|S)(?<symboltable>.)(?<longitude>\\d{5}\\.\\d{2})(?<longitudeSign>E|W)(?<symbol>.)(?<courseExtension>(?<course>\\d{3})/(?<groundSpeed>\\d{3}))?/A=(?<altitude>\\d{6})(?<posExtension>\\s!W((?<latitudeEnhancement>\\d)(?<longitudeEnhancement>\\d))!)?(?:\\s(?<comment>.*))?$";
    //>APRS,qAS,ID011C51:>070853h ^^^^ RF:+34.8dB@143km[2317]/+44.7dB@244km[10510]/+37.8dB@362km[1938/7484]
    private static String PATTERN_APRS_STATUS = "(?<callsign>.+?)>(?<dstcall>[A-Z0-9]+),.+,(?<receiver>.+?):>(?<time>\\d{6})+h\\s(?<comment>.*)$";
    //CPU:1.9 RAM:2.2/7.3MB NTP:3.2ms/0.1ppm +55.3C 0/0Acfts[1h] RF:+54-4.1ppm/+0.42dB/+13.4dB@10km[8087]/+19.2dB@10km[18078/23272]
    private static String PATTERN_RECEIVER_BEACON = "(?:v(?<version>\\d+\\.\\d+\\.\\d+)(?:\\.(?<platform>.+?))?\\s)?CPU:(?<cpuLoad>[\\d.]+)\\sRAM:(?<ramFree>[\\d.]+)/(?<ramTotal>[\\d.]+)MB\\sNTP:(?<ntpOffset>[\\d.]+)ms/(?<ntpCorrection>[+-][\\d.]+)ppm\\s(?:(?<voltage>[\\d.]+)V\\s)?(?:(?<amperage>[\\d.]+)A\\s)?(?:(?<cpuTemperature>[+-][\\d.]+)C\\s*)?(?:(?<visibleSenders>\\d+)/(?<senders>\\d+)Acfts\\[1h\\]\\s*)?(?:RF:(?:(?<rfCorrectionManual>[+-][\\d]+)(?<rfCorrectionAutomatic>[+-][\\d.]+)ppm/)?(?<signalQuality>[+-][\\d.]+)dB(?:/(?<sendersSignalQuality>[+-][\\d.]+)dB@10km\\[(?<sendersMessages>\\d+)\\])?(?:/(?<goodSendersSignalQuality>[+-][\\d.]+)dB@10km\\[(?<goodSenders>\\d+)/(?<goodAndBadSenders>\\d+)\\])?)?";

    /**
     * Patterns are compiled once per class and shared by all instances. They come from the
     * named-regexp library, so group("name") works on these matchers; MULTILINE lets ^ and $
     * anchor at line breaks as well as at the ends of the input.
     */
    private static Pattern aprsPositionPattern = Pattern.compile(PATTERN_APRS_POSITION, java.util.regex.Pattern.MULTILINE);
    private static Pattern aprsStatusPattern = Pattern.compile(PATTERN_APRS_STATUS, java.util.regex.Pattern.MULTILINE);
    /**
     * Compiled without flags, and used only with matches(), so the whole comment text must fit the
     * beacon pattern.
     */
    private static Pattern ognAircraftPattern = Pattern.compile(PATTERN_AIRCRAFT_BEACON);
    private static Pattern ognReceiverPattern = Pattern.compile(PATTERN_RECEIVER_BEACON);

    /**
     * Address-type codes, in the range of the two low bits of the details byte that decodeMessage
     * stores in idType; -1 lies outside what those bits can hold.
     */
    private static int ADDRESSTYPE_UNRECOGNIZED = -1;
    private static int ADDRESSTYPE_RANDOM = 0;
    private static int ADDRESSTYPE_ICAO = 1;
    private static int ADDRESSTYPE_FLARM = 2;
    private static int ADDRESSTYPE_OGN = 3;

    /**
     * Aircraft-type codes held in bits 2 to 6 of the details byte. decodeMessage compares against
     * STATIC_OBJECT to drop ground objects and passes any other value on as a decimal string.
     */
    private static int AIRCRAFTTYPE_UNKNOWN = 0;
    private static int AIRCRAFTTYPE_GLIDER = 1;
    private static int AIRCRAFTTYPE_TOW_PLANE = 2;
    private static int AIRCRAFTTYPE_HELICOPTER_ROTORCRAFT = 3;
    private static int AIRCRAFTTYPE_PARACHUTE = 4;
    private static int AIRCRAFTTYPE_DROP_PLANE = 5;
    private static int AIRCRAFTTYPE_HANG_GLIDER = 6;
    private static int AIRCRAFTTYPE_PARA_GLIDER = 7;
    private static int AIRCRAFTTYPE_POWERED_AIRCRAFT = 8;
    private static int AIRCRAFTTYPE_JET_AIRCRAFT = 9;
    private static int AIRCRAFTTYPE_UFO = 10;
    private static int AIRCRAFTTYPE_BALLOON = 11;
    private static int AIRCRAFTTYPE_AIRSHIP = 12;
    private static int AIRCRAFTTYPE_UAV = 13;
    private static int AIRCRAFTTYPE_STATIC_OBJECT = 15;


    /**
     * Minimum gap in milliseconds between two position reports sent by setCurrentPosition.
     */
    private static long SENDPOSITION = 5000;
    /**
     * Callsigns are cut to this many characters, after the '-' suffix is removed, before they are
     * used for login and the passcode.
     */
    private static int MAXLENCALLSIGN = 9;

    /**
     * Set by login; read by getRealCallsign and used verbatim as the sender in each position
     * report.
     */
    private String callsign = null;
    private AsyncConnection connection = null;
    /**
     * Epoch milliseconds of the last report sent; login resets it to 0, so the first
     * setCurrentPosition after login is never throttled.
     */
    private long lastPositionReport;

    /**
     * Builds the numeric passcode sent with login. The suffix after '-' is dropped, the rest is
     * cut to MAXLENCALLSIGN and upper-cased, then characters are taken in pairs: the first is
     * XORed in shifted left by 8, the second unshifted, starting from a fixed seed. Example:
     * "ab-1" becomes "AB"; 0x73e2 ^ 0x4100 ^ 0x42 = 0x32a0, returned as "12960". With an odd
     * length, the last character pairs with '\0', which leaves the hash unchanged.
     */
    private String generatePassword(String c) {
        if (c.contains("-")) {
            c = c.substring(0, c.indexOf('-'));
        }
        String upperCall;
        if (c.length() > MAXLENCALLSIGN) {
            upperCall = c.substring(0, MAXLENCALLSIGN).toUpperCase();
        } else {
            upperCall = c.toUpperCase();
        }
        long hash = 0x73e2; // Initial value
        for (int i = 0; i < upperCall.length(); i += 2) {
            char ci = upperCall.charAt(i);
            char ci2 = '\0';
            if (i < upperCall.length() - 1) {
                ci2 = upperCall.charAt(i + 1);
            }
            hash ^= ci << 8; // Even chars is high part of a byte
            if (i < upperCall.length()) {
                hash ^= ci2; // Odd chars is low part of a byte
            }
        }
        Logger.notice(String.format("Password for callsign '%s' generated", c));
        return Long.toString(hash);
    }

    /**
     * Requires login to have set callsign. It also writes the suffix-stripped form back into the
     * field, so later position reports use the shortened sender; truncation and upper-casing
     * affect only the returned value.
     */
    public String getRealCallsign() {
        if (this.callsign.contains("-")) {
            this.callsign = this.callsign.substring(0, this.callsign.indexOf('-'));
        }
        if (this.callsign.length() > MAXLENCALLSIGN) {
            return this.callsign.substring(0, MAXLENCALLSIGN).toUpperCase();
        } else {
            return this.callsign.toUpperCase();
        }
    }


    /**
     * Stores the connection and callsign and resets throttling, then writes one login line. The
     * passcode is computed from the raw callsign, since generatePassword strips and truncates by
     * itself. A write or thread failure is only logged; the caller gets no signal.
     */
    public void login(AsyncConnection connection, String callsign, String radius) {
        // Login in Glidernet approaching server

        String password = generatePassword(callsign);

        this.callsign = callsign;
        this.connection = connection;
        this.lastPositionReport = 0L;

        // Same suffix stripping and truncation as getRealCallsign, done on the local copy so the
        // stored callsign keeps its suffix.
        if (callsign.contains("-")) {
            callsign = callsign.substring(0, callsign.indexOf('-'));
        }
        final String realcall = (callsign.length() > MAXLENCALLSIGN) ? callsign.substring(0, MAXLENCALLSIGN).toUpperCase() : callsign.toUpperCase();

        try {
            Thread thr = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (connection != null) {
                            // The radius string is appended as given after "m/", so the caller
                            // must supply it in the form the server's filter expects.
                            connection.write(String.format("user %s pass %s vers SimpleVFR %s filter m/%s", realcall, password, "1.1-20240906", radius));
                        }
                    } catch (Exception e) {
                        Logger.notice(e);
                    }
                }
            });
            thr.start();
            // join makes login block until the login line has been written, so a position report
            // sent right after it cannot overtake it.
            thr.join();
        } catch (Exception e) {
            Logger.notice(e);
            Logger.notice("Unable to log into OGN");
        }


    }

    /**
     * Sends at most one report per SENDPOSITION milliseconds and silently drops calls in between.
     * Coordinates become APRS degrees and decimal minutes, e.g. latitude 47.185 gives 47 degrees,
     * 0.185 * 60 = 11.1 minutes, so "4711.10N". A value of exactly 0 gets "S" or "W" because only
     * values above 0 count as north or east.
     */
    public void setCurrentPosition(Location loc) {

        final TimeZone utcZone = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");

        if ((System.currentTimeMillis() - lastPositionReport) < SENDPOSITION) {
            return;
        }

        // The timestamp is taken before the message is built and sent, so a failed write still
        // holds back the next attempt for the full interval.
        lastPositionReport = System.currentTimeMillis();
        Calendar calndr = Calendar.getInstance();
        formatter.setTimeZone(utcZone);

        long degrees = (long) Math.floor(Math.abs(loc.getLatitude()));
        double minutes = ((Math.abs(loc.getLatitude()) - degrees) * 60.0);
        // Rounded to hundredths first, so 5.9996 minutes gives 06.00, not 05.100.
        long minutes_i = Math.round(minutes * 100) / 100;
        long fracMinutes = Math.round(minutes * 100) % 100;
        // Latitude uses two degree digits and longitude three, as APRS positions require.
        String strLat = String.format("%02d%02d.%02d%s", degrees, minutes_i, fracMinutes, (loc.getLatitude() > 0) ? "N" : "S");

        degrees = (long) Math.floor(Math.abs(loc.getLongitude()));
        minutes = ((Math.abs(loc.getLongitude()) - degrees) * 60.0);
        minutes_i = Math.round(minutes * 100) / 100;
        fracMinutes = Math.round(minutes * 100) % 100;
        String strLong = String.format("%03d%02d.%02d%s", degrees, minutes_i, fracMinutes, (loc.getLongitude() > 0) ? "E" : "W");

        // Speed is converted from m/s to knots (10 m/s gives 19) and altitude from metres to feet
        // (500 m gives 1640, zero-padded to six digits). Course is the rounded bearing.
        final String msg = String.format("%s>SimpleVFR:/%sh%s/%s'%03d/%03d/A=%06d !W66!",
                callsign, // Callsign
                formatter.format(calndr.getTime()), // Time of update
                strLat, // latitude
                strLong, // longitude
                Math.round(loc.getBearing()), // course
                Math.round(loc.getSpeed() * 1.94384), // speed [knots]
                Math.round(loc.getAltitude() * 3.28) // altitude [ft]
        );

        Logger.debug("Sending position to OGN");
        Logger.debug(msg);

        try {
            Thread thr = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (connection != null) {
                            connection.write(msg);
                        }
                    } catch (Exception e) {
                        Logger.notice(e);
                    }
                }
            });
            thr.start();
            thr.join();
        } catch (Exception e) {
            Logger.notice(e);
            Logger.notice("Unable to send position to OGN");
        }
    }

    /**
     * Rounds to one decimal after converting. Example: 1000 ft / 3.2808 = 304.80..., which gives
     * 304.8.
     */
    private static float feetsToMetres(float feets) {
        float metres = feets / (float) 3.2808;
        metres = (float) (Math.round(metres * 10) / (double) 10);
        return metres;
    }

    /**
     * Only traffic within 100 m of altitude counts. Both tracks are projected speed * delay metres
     * along their bearings, and a collision is reported when the two segments from now to then
     * cross. With delay 0 each segment collapses to the current position.
     */
    private boolean collisionPossible(Location ownloc, Location otherloc, int delay) {

        // Compute if flight path will intersect in next n seconds, within vertical 100m space.
        if (Math.abs(ownloc.getAltitude() - otherloc.getAltitude()) < 100) {
            Location ownlocf = LocationForecast.toDestination(ownloc, ownloc.getSpeed() * delay, ownloc.getBearing());
            Location otherlocf = LocationForecast.toDestination(otherloc, otherloc.getSpeed() * delay, otherloc.getBearing());

            return SegmentIntersection.intersection(ownloc.getLongitude(), ownloc.getLatitude(), ownlocf.getLongitude(), ownlocf.getLatitude(),
                    otherloc.getLongitude(), otherloc.getLatitude(), otherlocf.getLongitude(), otherlocf.getLatitude(), null);
        }
        return false;
    }

    /**
     * Returns null for status lines, receiver beacons, positions without an aircraft comment,
     * ignored ids, static objects and aircraft outside maxdifference. ignorelist is a
     * comma-separated list of six-character ids compared exactly, and ownloc supplies the
     * reference for relative height and alarm level.
     */
    public StratuxObject decodeMessage(Location ownloc, String str, double maxdifference, String ignorelist) {
        Matcher matchStatus, matchPosition, matchAircraftDetails;
        StratuxObject tmpobj = null;
        boolean isIgnored = false;

        matchStatus = aprsStatusPattern.matcher(str);
        matchPosition = aprsPositionPattern.matcher(str);

        // Split before matching, so ignorelist must be non-null even for status lines.
        String[] ignoredIds = ignorelist.split(",");

        // Status lines are tried first; a line that matches the status pattern is never parsed as
        // a position.
        if (matchStatus.matches()) {
            String comment = matchStatus.group("comment");
            matchAircraftDetails = ognReceiverPattern.matcher(comment);
            if (matchAircraftDetails.matches()) {
                Logger.debug("Ignoring report of ground station, since not interesting");
            }
        }else if(matchPosition.matches()){
            String comment = matchPosition.group("comment");
            if (comment != null) {
                matchAircraftDetails = ognAircraftPattern.matcher(comment);
                if (matchAircraftDetails.matches()) {
                    //Check if we should ignore this one
                    for (int ignId = 0; ignId < ignoredIds.length; ignId++) {
                        // Compared with equals, so case and surrounding spaces must match the id
                        // in the beacon.
                        if (matchAircraftDetails.group("id").equals(ignoredIds[ignId])) {
                            isIgnored = true;
                        }
                    }
                    if (isIgnored) {
                        Logger.debug(String.format("Ignoring object: '%s' since this is in the ignore list", matchAircraftDetails.group("id")));
                    } else {
                        // The details field is one hex byte. Example: "07" from "id0720539E" is
                        // 0b00000111, giving aircraft type (0x04 >>> 2) = 1 and address type 3.
                        int detailBits = (Integer.parseInt(matchAircraftDetails.group("details"), 16));
                        int tmpAircraftType = (detailBits & 0b01111100) >>> 2;
                        if (tmpAircraftType == AIRCRAFTTYPE_STATIC_OBJECT) {
                            // Ignore ground stations
                            Logger.debug(String.format("Ground station received: '%s'. Ignoring it", matchAircraftDetails.group("id")));
                        }else{
                            tmpobj = new StratuxObject();
                            //Let's get some coordinates. this is aprs format (hhmm.mmX)
                            float lat = Float.parseFloat(matchPosition.group("latitude")) / 100;
                            float latfloor = (float) Math.floor(lat);
                            float latmins = lat - latfloor;
                            float latitude = latfloor + (latmins * 100) / 60;
                            if (matchPosition.group("latitudeSign").equals("S")) {
                                latitude *= -1;
                            }

                            float lon = Float.parseFloat(matchPosition.group("longitude")) / 100;
                            float lonfloor = (float) Math.floor(lon);
                            float lonmins = lon - lonfloor;
                            float longitude = lonfloor + (lonmins * 100) / 60;
                            if (matchPosition.group("longitudeSign").equals("W")) {
                                longitude *= -1;
                            }

                            // Empty provider name; the Location only carries the decoded values.
                            Location tmploc = new Location("");

                            tmploc.setLatitude(latitude);
                            tmploc.setLongitude(longitude);

                            // Obtain altitude in feet: from the flight level if present, else from the APRS position.
                            if (matchAircraftDetails.group("flightLevel") == null) {
                                tmploc.setAltitude(feetsToMetres(Float.parseFloat(matchPosition.group("altitude"))));
                            } else {
                                // The flight level is in hundreds of feet: FL013.91 gives 1391 ft,
                                // stored as 424.0 m.
                                tmploc.setAltitude(feetsToMetres(Float.parseFloat(matchAircraftDetails.group("flightLevel")) * 100));
                            }

                            // Obtain speed if available
                            if (matchPosition.group("groundSpeed") != null) {
                                // Knots to m/s; 100 kt gives 51.4 m/s. Speed and bearing are left
                                // unset when the line has no course/speed extension, so the
                                // collision projection then uses the Location defaults.
                                tmploc.setSpeed(Float.valueOf(matchPosition.group("groundSpeed")) * (float) 0.514);
                            }

                            // And bearing too!
                            if (matchPosition.group("course") != null) {
                                tmploc.setBearing(Float.valueOf(matchPosition.group("course")));
                            }

                            tmpobj.location = tmploc;

                            // Positive when the other aircraft is above own position, in metres.
                            tmpobj.relativeVertical = tmpobj.location.getAltitude() - ownloc.getAltitude(); // Let's do easy stuff
                            tmpobj.idType = detailBits & 0b00000011;
                            tmpobj.aircraftType = String.valueOf(tmpAircraftType);
                            // Level 3 means the current positions already coincide within 100 m of
                            // altitude; 2 and 1 mean tracks crossing within 9 or 13 seconds.
                            tmpobj.alarmLevel = 0;
                            // The shortest look-ahead is tried first, so the closest crossing
                            // sets the highest level.
                            if(collisionPossible(ownloc, tmploc, 0)){
                                tmpobj.alarmLevel = 3;
                            }else if(collisionPossible(ownloc, tmploc, 9)){
                                tmpobj.alarmLevel = 2;
                            }else if(collisionPossible(ownloc, tmploc, 13)){
                                tmpobj.alarmLevel = 1;
                            }
                            tmpobj.lastSeen = System.currentTimeMillis();
                            tmpobj.id = matchAircraftDetails.group("id"); //OGN Identifier, not against ICAO codes
                            // Feet per minute to metres per second: +218 fpm gives 66.4 m per
                            // minute, about 1.11 m/s. A missing climb rate gives 0.
                            tmpobj.climbRate = (matchAircraftDetails.group("climbRate") == null ? 0 : feetsToMetres(Float.parseFloat(matchAircraftDetails.group("climbRate"))) / 60); //Climb rate

                            // This filter runs after the object is fully built, so discarded
                            // aircraft still pass through parsing and the collision checks.
                            if (Math.abs(ownloc.getAltitude() - tmploc.getAltitude()) > maxdifference) {
                                Logger.debug(String.format("Ignoring aircraft: '%s' - Position: %f - %f - %.0f. Altitude difference greater than setted", tmpobj.id, tmpobj.location.getLatitude(), tmpobj.location.getLongitude(), tmpobj.location.getAltitude()));
                                tmpobj = null;
                            } else {
                                Logger.debug(String.format("Aircraft position beacon: '%s' - Position: %f - %f - %.0f", tmpobj.id, tmpobj.location.getLatitude(), tmpobj.location.getLongitude(), tmpobj.location.getAltitude()));
                            }
                        }
                    }
                }
                // Runs for every position comment, including ones just decoded as aircraft; it
                // only logs and never changes the returned object.
                matchAircraftDetails = ognReceiverPattern.matcher(comment);
                if (matchAircraftDetails.matches()) {
                    Logger.debug("Ignoring report of ground station, since not interesting");
                }
            } else {
                Logger.debug("Ignoring report of ground station, since not interesting");
            }
        }
        return tmpobj;
    }
}
