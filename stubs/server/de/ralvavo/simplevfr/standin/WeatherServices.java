// Stand-in for the weather services WeatherDialog reads: NOAA's station list and METAR/TAF cycle files
// (tgftp.nws.noaa.gov), ban.aero's metar.txt (www.ban.aero), OpenWeatherMap's current weather
// (api.openweathermap.org), plus the online probe (connectivitycheck.gstatic.com, always 204).
// One HTTP server on loopback port 80 (stubs/hosts points the names here), dispatching by Host header and
// path; reports are built from stubs/data/weather_stations.csv with times from the clock.
package de.ralvavo.simplevfr.standin;

import static de.ralvavo.simplevfr.standin.StratuxDevice.KT;
import static de.ralvavo.simplevfr.standin.StratuxDevice.csv;
import static de.ralvavo.simplevfr.standin.StratuxDevice.d;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServices {
    static final Pattern CYCLE = Pattern.compile("/data/(observations/metar|forecasts/taf)/cycles/([01]\\d|2[0-3])Z\\.TXT");
    static final List<String> COVERS = Arrays.asList("NSC", "FEW", "SCT", "BKN", "OVC");
    static final String[] EN = {"clear sky", "few clouds", "scattered clouds", "broken clouds", "overcast clouds"},
            DE = {"Klarer Himmel", "Ein paar Wolken", "M\\u00e4\\u00dfig bew\\u00f6lkt", "\\u00dcberwiegend bew\\u00f6lkt", "Bedeckt"};
    static final int[] CLOUDINESS = {0, 20, 40, 75, 100};

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.weather") != null) return;
            System.setProperty("standin.weather", "80");
            // started from a daemon thread, so the server's dispatcher thread is a daemon too
            FutureTask<Void> f = new FutureTask<>(() -> {
                try {
                    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
                    s.createContext("/", WeatherServices::handle);
                    s.start();
                } catch (BindException e) { /* port already served */ }
                return null;
            });
            Thread t = new Thread(f);
            t.setDaemon(true);
            t.start();
            try { f.get(); } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    static void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(), path = x.getRequestURI().getPath();
        String body = "Not Found", type = "text/plain";
        int code = 200;
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        Matcher m = CYCLE.matcher(path);
        boolean noaa = host.equals("tgftp.nws.noaa.gov");
        if (host.equals("connectivitycheck.gstatic.com")) {
            code = 204;
        } else if (noaa && path.equals("/data/nsd_cccc.txt")) {
            body = stationList();
        } else if (noaa && m.matches()) {
            body = m.group(1).startsWith("obs") ? metars(now, Integer.parseInt(m.group(2))) : tafs(now, Integer.parseInt(m.group(2)));
        } else if (host.equals("www.ban.aero") && path.equals("/metar.txt")) {
            body = banAero(now);
        } else if (host.equals("api.openweathermap.org") && path.equals("/data/2.5/weather")) {
            type = "application/json; charset=utf-8";
            Map<String, String> q = new HashMap<>();
            if (x.getRequestURI().getRawQuery() != null)
                for (String kv : x.getRequestURI().getRawQuery().split("&"))
                    if (kv.indexOf('=') > 0) q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
            // Any non-empty appid is accepted in this stub. The real OpenWeatherMap service also
            // answers 401 for a key it does not know.
            if (q.getOrDefault("appid", "").isEmpty()) {
                code = 401;
                body = "{\"cod\":401, \"message\": \"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.\"}";
            } else {
                try {
                    // Only lat and lon locate a station here. A request that gives just a city
                    // name or id has no lat, so d(null) throws and it gets 400, whereas the real
                    // service answers it. The units parameter is ignored: temperature is always
                    // the CSV value in degrees Celsius, whereas the real service answers in Kelvin
                    // when units is absent.
                    body = owm(d(q.get("lat")), d(q.get("lon")), q.get("lang"), now);
                } catch (RuntimeException e) {
                    code = 400;
                    body = "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}";
                }
            }
        } else {
            code = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        if (code != 204) x.getResponseBody().write(bytes);
        x.close();
    }

    static int i(String s) { return Integer.parseInt(s); }

    static String fmt(ZonedDateTime z, String pattern) { return z.format(DateTimeFormatter.ofPattern(pattern)); }

    static String temp(String v) { return (i(v) < 0 ? "M" : "") + String.format("%02d", Math.abs(i(v))); }

    static String wind(String[] s) { return String.format("%03d%02d%sKT", i(s[8]), i(s[9]), i(s[10]) > 0 ? "G" + s[10] : ""); }

    static String weather(String[] s) {
        if (s[12].equals("CAVOK")) return wind(s) + " CAVOK";
        return wind(s) + " " + (i(s[11]) >= 10000 ? "9999" : String.format("%04d", i(s[11]))) + " " + (s[12].equals("NSC") ? "NSC" : String.format("%s%03d", s[12], i(s[13]) / 100));
    }

    static String metar(String[] s) { return weather(s) + " " + temp(s[14]) + "/" + temp(s[15]) + " Q" + s[16] + " NOSIG"; }

    /** Latest half-hourly METAR slot (hh:20, hh:50) not after t. */
    static ZonedDateTime metarTime(ZonedDateTime t) {
        int m = t.getMinute();
        return t.truncatedTo(ChronoUnit.HOURS).plusMinutes(m >= 50 ? 50 : m >= 20 ? 20 : -10);
    }

    static String validity(ZonedDateTime from, int hours) {
        ZonedDateTime to = from.plusHours(hours);
        return fmt(from, "ddHH") + "/" + (to.getHour() == 0 ? fmt(to.minusDays(1), "dd") + "24" : fmt(to, "ddHH"));
    }

    /** TAF after its issue time: validity from the next full hour, weather, and a TEMPO group if the row has one. */
    static String taf(String[] s, ZonedDateTime issue, String sep) {
        ZonedDateTime from = issue.plusHours(1);
        return validity(from, i(s[17])) + " " + weather(s) + (s[18].isEmpty() ? "" : sep + "TEMPO " + validity(from.plusHours(6), 6) + " " + s[18]);
    }

    static String dm(double v, String digits, String hemi) {
        long minutes = Math.round(Math.abs(v) * 60);
        return String.format("%0" + digits + "d-%02d%c", minutes / 60, minutes % 60, hemi.charAt(v < 0 ? 1 : 0));
    }

    static String stationList() throws IOException {
        StringBuilder b = new StringBuilder();
        for (String[] s : csv("weather_stations.csv"))
            if (s[7].contains("N")) {
                // Every station is listed with country Germany and WMO region 6, and the same
                // position and elevation fill both the station and upper-air fields. The real list
                // covers stations worldwide with their own values.
                String pos = dm(d(s[4]), "2", "NS") + ";" + dm(d(s[5]), "3", "EW");
                b.append(String.join(";", s[0], s[1].substring(0, 2), s[1].substring(2), s[2], "", "Germany", "6", pos, pos, s[6], s[6], "P")).append('\n');
            }
        return b.toString();
    }

    /** Cycle file of hour h: reports of the cycle's latest slot up to now (cycle h runs to hh:44). */
    static String metars(ZonedDateTime now, int h) throws IOException {
        ZonedDateTime end = now.truncatedTo(ChronoUnit.DAYS).withHour(h).plusMinutes(44);
        if (h > now.getHour()) end = end.minusDays(1);
        ZonedDateTime t = metarTime(end.isAfter(now) ? now : end);
        StringBuilder b = new StringBuilder();
        for (String[] s : csv("weather_stations.csv"))
            if (s[7].contains("N"))
                b.append(fmt(t, "yyyy/MM/dd HH:mm")).append('\n').append(s[0]).append(' ').append(fmt(t, "ddHHmm")).append("Z ").append(metar(s)).append("\n\n");
        return b.toString();
    }

    /** TAF cycle file of hour h: TAFs issued an hour before it, valid from it. */
    static String tafs(ZonedDateTime now, int h) throws IOException {
        ZonedDateTime issue = now.truncatedTo(ChronoUnit.DAYS).withHour(h).minusHours(1);
        if (issue.isAfter(now)) issue = issue.minusDays(1);
        StringBuilder b = new StringBuilder();
        for (String[] s : csv("weather_stations.csv"))
            if (s[7].contains("N") && i(s[17]) > 0)
                b.append(fmt(issue, "yyyy/MM/dd HH:mm")).append("\nTAF ").append(s[0]).append(' ').append(fmt(issue, "ddHHmm")).append("Z ").append(taf(s, issue, "\n      ")).append("\n\n");
        return b.toString();
    }

    static String ban(String[] s, String type, ZonedDateTime t, String report) {
        return String.join(";", s[0], type, fmt(t, "dd"), fmt(t, "HHmm"), s[4], s[5], s[2], report) + "\n";
    }

    /** ban.aero: METARs and TAFs (B), automatic stations every 10 min (S), airfield reports every 30 min (R). */
    static String banAero(ZonedDateTime now) throws IOException {
        ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS), issue = hour.minusHours(((now.getHour() - 5) % 6 + 6) % 6);
        StringBuilder b = new StringBuilder();
        for (String[] s : csv("weather_stations.csv")) {
            if (s[7].contains("B")) b.append(ban(s, "M", metarTime(now), metar(s)));
            if (s[7].contains("B") && i(s[17]) > 0) b.append(ban(s, "T", issue, taf(s, issue, " ")));
            if (s[7].contains("S")) b.append(ban(s, "S", hour.plusMinutes(now.getMinute() / 10 * 10), "AUTO " + wind(s) + " " + temp(s[14]) + "/" + temp(s[15]) + " Q" + s[16]));
            if (s[7].contains("R")) b.append(ban(s, "R", hour.plusMinutes(now.getMinute() / 30 * 30), String.format("WIND %03d/%02dKT QNH %s", i(s[8]), i(s[9]), s[16])));
        }
        return b.toString();
    }

    /** OpenWeatherMap current weather of the station nearest to lat/lon. */
    static String owm(double lat, double lon, String lang, ZonedDateTime now) throws IOException {
        String[] s = null;
        double best = Double.MAX_VALUE;
        for (String[] r : csv("weather_stations.csv")) {
            double dist = Math.hypot(d(r[4]) - lat, (d(r[5]) - lon) * Math.cos(Math.toRadians(lat)));
            if (dist < best) { best = dist; s = r; }
        }
        int c = Math.max(0, COVERS.indexOf(s[12]));
        double t = d(s[14]), dew = d(s[15]), gust = d(s[10]) * KT;
        long humidity = Math.round(100 * Math.exp(17.625 * dew / (243.04 + dew) - 17.625 * t / (243.04 + t)));
        // Only lang "de" yields German descriptions. Any other value, or none, gives English,
        // whereas the real service translates into many languages. Country is always DE and
        // timezone is always Berlin's current offset, whichever station is nearest, unlike the
        // real per-location values.
        return String.format(Locale.ROOT, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"0%dd\"}],"
                        + "\"base\":\"stations\",\"main\":{\"temp\":%.2f,\"pressure\":%s,\"humidity\":%d},\"visibility\":%d,\"wind\":{\"speed\":%.2f,\"deg\":%s%s},"
                        + "\"clouds\":{\"all\":%d},\"dt\":%d,\"sys\":{\"country\":\"DE\"},\"timezone\":%d,\"name\":\"%s\",\"cod\":200}",
                lon, lat, 800 + c, c == 0 ? "Clear" : "Clouds", ("de".equals(lang) ? DE : EN)[c], Math.min(c + 1, 4), t, s[16], humidity,
                Math.min(i(s[11]), 10000), d(s[9]) * KT, s[8], gust > 0 ? String.format(Locale.ROOT, ",\"gust\":%.2f", gust) : "", CLOUDINESS[c],
                now.toEpochSecond() / 600 * 600, ZoneId.of("Europe/Berlin").getRules().getOffset(now.toInstant()).getTotalSeconds(), s[3]);
    }
}
