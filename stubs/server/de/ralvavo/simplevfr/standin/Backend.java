// Stand-in for the app's own backend (atlas of map packages and their files, NOTAMs, weather, flight
// viewer upload, news), reached through the ...Emulator URL strings on localhost:18080. It answers from
// the text data in stubs/data (backend_atlas.csv, region_<key>.sql, region_<key>_elevations.csv,
// notams.csv, weather.csv, news.csv) and builds the served map files into target/backend.
package de.ralvavo.simplevfr.standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.sqlite.JDBC;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    public static final int PORT = 18080;
    /** Provider name of the tiles in the basic map archives (osmdroid's default tile source). */
    public static final String TILE_PROVIDER = "Mapnik";
    static final File DATA = new File("stubs/data");
    public static final File OUT = new File("target/backend");
    static final String[] NOTAM_COLUMNS = ("id,series,number,year,type,fir,code23,code45,traffic,purpose,scope,lower,upper,"
            + "deglon,deglat,lon,lat,radius,nelon,nelat,swlon,swlat,startvalidity,endvalidity,modified,text,icaoLocation,is_fir_notam,nof").split(",");
    static final Map<String, String> INTENSITY = Map.of("FEW", " -", "MIDDLE", " ", "HEAVY", " +", "THUNDERSTORM", " TS");
    static final Map<String, String> flights = new ConcurrentHashMap<>();
    static final AtomicInteger flightIds = new AtomicInteger();

    /**
     * Serves PORT with daemon threads and builds the map files. Once per JVM: Robolectric loads
     * this class in several class loaders, so a system property marks the port as served.
     */
    public static synchronized void start() {
        if (StratuxDevice.serve("simplevfr.backend", PORT, Backend::handle)) {
            try {
                build();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in on http://localhost:" + PORT + "/atlas.json");
        Thread.currentThread().join();
    }

    // ---- map files ----

    static void build() throws Exception {
        OUT.mkdirs();
        long newest = Arrays.stream(DATA.listFiles()).mapToLong(File::lastModified).max().orElse(0);
        for (String[] row : csv("backend_atlas.csv", ";")) {
            File f = new File(OUT, row[2]);
            if (row[2].isEmpty() || f.lastModified() > newest) {
                continue;
            }
            File db = new File(OUT, row[1] + ".db");
            if (row[0].equals("airspaces")) {
                buildRegion(row[1], db);
                Files.write(f.toPath(), zip(db.getName(), Files.readAllBytes(db.toPath())));
            } else if (row[0].equals("basicmap")) {
                buildTiles(db, f);
            }
        }
    }

    static void buildRegion(String region, File db) throws Exception {
        db.delete();
        try (Connection c = open(db); Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            for (String sql : read("region_" + region + ".sql").split(";\\s*\n")) {
                if (!sql.isBlank()) {
                    st.executeUpdate(sql);
                }
            }
            for (String table : new String[]{"airspaces", "circuits"}) {
                List<String[]> shapes = new ArrayList<>();
                try (ResultSet rs = st.executeQuery("SELECT id, lat, lng FROM " + table)) {
                    while (rs.next()) {
                        shapes.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
                    }
                }
                PreparedStatement up = c.prepareStatement("UPDATE " + table + " SET bound_north = ?, bound_west = ?, bound_south = ?, bound_east = ? WHERE id = ?");
                for (String[] s : shapes) {
                    DoubleSummaryStatistics lat = stats(s[1]), lng = stats(s[2]);
                    up.setDouble(1, lat.getMax());
                    up.setDouble(2, lng.getMin());
                    up.setDouble(3, lat.getMin());
                    up.setDouble(4, lng.getMax());
                    up.setString(5, s[0]);
                    up.executeUpdate();
                }
            }
            List<String[]> grid = csv("region_" + region + "_elevations.csv", ",");
            PreparedStatement ins = c.prepareStatement("INSERT INTO elevations(country, elevation, lat, lng) VALUES (?, ?, ?, ?)");
            for (int i = 1; i < grid.size(); i++) {
                for (int j = 1; j < grid.get(i).length; j++) {
                    ins.setString(1, region);
                    ins.setInt(2, Integer.parseInt(grid.get(i)[j]));
                    ins.setDouble(3, Double.parseDouble(grid.get(i)[0]));
                    ins.setDouble(4, Double.parseDouble(grid.get(0)[j]));
                    ins.executeUpdate();
                }
            }
            c.commit();
        }
    }

    /** osmdroid SQLite archive: tiles(key, provider, tile), key = (((z << z) + x) << z) + y. */
    static void buildTiles(File regionDb, File out) throws Exception {
        double[] box = new double[4];
        try (Connection c = open(regionDb); ResultSet rs = c.createStatement().executeQuery(
                "SELECT MAX(bound_north), MIN(bound_west), MIN(bound_south), MAX(bound_east) FROM airspaces")) {
            rs.next();
            for (int i = 0; i < 4; i++) {
                box[i] = rs.getDouble(i + 1);
            }
        }
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 256; y++) {
                // Every tile at every zoom level gets this same plain image with a darker top and
                // left edge. Real tiles of the provider named in TILE_PROVIDER show map content;
                // this image shows only the tile grid.
                image.setRGB(x, y, x == 0 || y == 0 ? 0xB4C8A0 : 0xE6F0DA);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        out.delete();
        try (Connection c = open(out)) {
            c.setAutoCommit(false);
            c.createStatement().executeUpdate("CREATE TABLE tiles (key INTEGER PRIMARY KEY, provider TEXT, tile BLOB)");
            PreparedStatement ins = c.prepareStatement("INSERT INTO tiles VALUES (?, ?, ?)");
            for (int z = 7; z <= 12; z++) {
                double n = 1 << z;
                for (long x = (long) ((box[1] + 180) / 360 * n); x <= (long) ((box[3] + 180) / 360 * n); x++) {
                    for (long y = tileY(box[0], n); y <= tileY(box[2], n); y++) {
                        ins.setLong(1, ((((long) z << z) + x) << z) + y);
                        ins.setString(2, TILE_PROVIDER);
                        ins.setBytes(3, png.toByteArray());
                        ins.executeUpdate();
                    }
                }
            }
            c.commit();
        }
    }

    static long tileY(double lat, double n) {
        double r = Math.toRadians(lat);
        return (long) ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
    }

    // ---- answers ----

    static String atlas(String base) throws IOException {
        List<String[]> rows = csv("backend_atlas.csv", ";");
        String[] head = rows.get(0);
        StringBuilder json = new StringBuilder();
        for (String[] region : rows) {
            if (!region[0].equals("region")) {
                continue;
            }
            String extra = "";
            List<String> basic = new ArrayList<>();
            for (String[] row : rows) {
                if (!row[1].equals(region[1]) || row[2].isEmpty()) {
                    continue;
                }
                File f = new File(OUT, row[2]);
                String entry = "{\"names\":" + names(head, row) + ",\"filesize\":" + f.length() + ",\"filename\":" + q(row[2])
                        + ",\"URL\":" + q(base + "/maps/" + row[2]) + ",\"lastchanges\":" + f.lastModified() / 1000 + "}";
                if (row[0].equals("airspaces")) {
                    extra = ",\"airspaces\":{\"names\":" + names(head, row) + ",\"filename\":" + q(row[2].replace(".dbzip", ".db"))
                            + "},\"airspaceszip\":" + entry;
                } else {
                    basic.add(q(row[2].substring(0, row[2].lastIndexOf('.'))) + ":" + entry);
                }
            }
            json.append(json.length() == 0 ? "{" : ",").append(q(region[1])).append(":{\"names\":").append(names(head, region))
                    .append(",\"completeness\":").append(region[3]).append(",\"basicmaps\":{").append(String.join(",", basic))
                    .append("}").append(extra).append("}");
        }
        return json.length() == 0 ? "{}" : json + "}";
    }

    static String names(String[] head, String[] row) {
        List<String> n = new ArrayList<>();
        for (int i = 4; i < head.length; i++) {
            n.add(q(head[i]) + ":" + q(row[i]));
        }
        return "{" + String.join(",", n) + "}";
    }

    /** One NOTAM in the column order of NOTAM_COLUMNS, with validity times relative to now. */
    static Object[] notam(String[] n, long now) {
        double lat = Double.parseDouble(n[14]), lon = Double.parseDouble(n[15]), r = Double.parseDouble(n[16]) / 60;
        double rLon = r / Math.cos(Math.toRadians(lat));
        long start = now / 3600 * 3600 + Long.parseLong(n[18]) * 3600;
        return new Object[]{Integer.valueOf(n[0]), n[3], Integer.valueOf(n[4]), ZonedDateTime.now(ZoneOffset.UTC).getYear() % 100, n[5],
                n[6], n[7], n[8], n[9], n[10], n[11], Integer.valueOf(n[12]), Integer.valueOf(n[13]), n[15], n[14],
                Math.round(lon / 90 * (1 << 30)), Math.round(lat / 90 * (1 << 30)), Integer.valueOf(n[16]),
                fmt(lon + rLon), fmt(lat + r), fmt(lon - rLon), fmt(lat - r),
                start, now / 3600 * 3600 + Long.parseLong(n[19]) * 3600, start - 3600, n[20], n[2], Integer.valueOf(n[17]), n[21]};
    }

    static byte[] notamsZip(Set<String> regions, long now) throws Exception {
        File f = File.createTempFile("notams", ".db");
        try (Connection c = open(f)) {
            c.createStatement().executeUpdate("CREATE TABLE notams(" + String.join(", ", NOTAM_COLUMNS) + ")");
            PreparedStatement ins = c.prepareStatement("INSERT INTO notams VALUES (?" + ", ?".repeat(NOTAM_COLUMNS.length - 1) + ")");
            for (String[] n : csv("notams.csv", ";")) {
                if (regions.contains(n[1])) {
                    Object[] v = notam(n, now);
                    for (int i = 0; i < v.length; i++) {
                        ins.setObject(i + 1, v[i]);
                    }
                    ins.executeUpdate();
                }
            }
        }
        return zipAndDelete(f, "notams.db");
    }

    static String notamLocations(Set<String> locations, long now) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String[] n : csv("notams.csv", ";")) {
            if (locations.contains(n[2])) {
                Object[] v = notam(n, now);
                StringBuilder row = new StringBuilder("{");
                for (int i = 0; i < 25; i++) {
                    row.append(q(NOTAM_COLUMNS[i])).append(":").append(v[i] instanceof String ? q((String) v[i]) : v[i]).append(",");
                }
                rows.add(row + "\"itema\":[" + q(n[2]) + "],\"iteme\":" + q(n[20]) + ",\"nof\":" + q(n[21]) + "}");
            }
        }
        return "{\"total\":" + rows.size() + ",\"rows\":[" + String.join(",", rows) + "]}";
    }

    static byte[] weatherZip(Set<String> countries, long since, long now) throws Exception {
        File f = File.createTempFile("weather", ".db");
        int count = 0;
        try (Connection c = open(f)) {
            c.createStatement().executeUpdate("CREATE TABLE weather(id TEXT PRIMARY KEY, latitude REAL, longitude REAL, country TEXT, "
                    + "report_time INTEGER, wind_direction INTEGER, wind_speed INTEGER, visibility INTEGER, ceiling INTEGER, rain TEXT, "
                    + "snow TEXT, fog INTEGER, clouds TEXT, qnh INTEGER, temperature INTEGER, dew_point INTEGER, gafor_code TEXT, report TEXT)");
            PreparedStatement ins = c.prepareStatement("INSERT INTO weather VALUES (?" + ", ?".repeat(17) + ")");
            for (String[] w : csv("weather.csv", ";")) {
                long time = (now / 60 - Long.parseLong(w[4])) * 60;
                if (!countries.contains(w[1]) || time <= since) {
                    continue;
                }
                String[] v = {w[0], w[2], w[3], w[1], String.valueOf(time), w[5], w[6], w[7], w[8], w[9], w[10], w[11], w[12],
                        w[13], w[14], w[15], w[16], report(w, time)};
                for (int i = 0; i < v.length; i++) {
                    ins.setString(i + 1, v[i].isEmpty() ? null : v[i]);
                }
                ins.executeUpdate();
                count++;
            }
        }
        if (count == 0) {
            // no new rows: an empty file, which Weather takes as "no new data"
            f.delete();
            return zip("weather.db", new byte[0]);
        }
        return zipAndDelete(f, "weather.db");
    }

    /** METAR-like report text computed from a weather row; GAFOR rows give "GAFOR<n> <code>". */
    static String report(String[] w, long time) {
        if (!w[16].isEmpty()) {
            return w[0] + " " + w[16];
        }
        ZonedDateTime t = Instant.ofEpochSecond(time).atZone(ZoneOffset.UTC);
        return w[0] + String.format(Locale.ROOT, " %1$td%1$tH%1$tMZ", t)
                + (w[5].isEmpty() ? "" : String.format(Locale.ROOT, " %03d%02dKT", Integer.parseInt(w[5]), Integer.parseInt(w[6])))
                + " " + String.format(Locale.ROOT, "%04d", Integer.parseInt(w[7]))
                + (INTENSITY.containsKey(w[9]) ? INTENSITY.get(w[9]) + "RA" : "")
                + (INTENSITY.containsKey(w[10]) ? INTENSITY.get(w[10]) + "SN" : "")
                + (w[11].equals("1") ? " FG" : "")
                + (w[12].equals("CLR") ? " NSC" : " " + w[12] + String.format(Locale.ROOT, "%03d", Integer.parseInt(w[8]) / 100))
                + String.format(Locale.ROOT, " %02d/%02d Q%s", Integer.parseInt(w[14]), Integer.parseInt(w[15]), w[13]);
    }

    /** Keeps the multipart part "flight" and returns the viewer URL for it, or null without one. */
    static String upload(Map<String, String> headers, byte[] body, String base) {
        String type = headers.getOrDefault("content-type", "");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int i = part.indexOf("\r\n\r\n");
            if (i > 0 && part.substring(0, i).contains("name=\"flight\"")) {
                String id = String.valueOf(flightIds.incrementAndGet());
                // The part body is turned back into its raw bytes and decoded as UTF-8, whatever
                // charset the part declares. The CRLF before the next boundary is cut off by
                // lastIndexOf.
                flights.put(id, new String(part.substring(i + 4, part.lastIndexOf("\r\n")).getBytes(ISO_8859_1), UTF_8));
                return base + "/flightviewer/view/" + id;
            }
        }
        return null;
    }

    static String viewer(String json) {
        String name = html(jsonString(json, "name")), remark = html(jsonString(json, "remark"));
        StringBuilder rows = new StringBuilder();
        int fixes = 0;
        Matcher m = Pattern.compile("\\{[^{}]*\"timestamp\"[^{}]*\\}").matcher(json);
        while (m.find()) {
            String p = m.group();
            fixes++;
            rows.append(String.format(Locale.ROOT, "<tr><td>%s</td><td>%.5f</td><td>%.5f</td><td>%.0f</td><td>%.0f</td><td>%.0f</td></tr>\n",
                    Instant.ofEpochMilli((long) number(p, "timestamp")), number(p, "latitude"), number(p, "longitude"),
                    number(p, "altitude"), number(p, "groundspeed"), number(p, "bearing")));
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name + "</h1><p>"
                + remark + "</p><p>" + fixes + " fixes</p>\n<table><tr><th>Time (UTC)</th><th>Latitude</th><th>Longitude</th>"
                + "<th>Altitude</th><th>Ground speed</th><th>Bearing</th></tr>\n" + rows + "</table></body></html>";
    }

    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return "";
        }
        String s = m.group(1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && ++i < s.length()) {
                c = s.charAt(i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    static double number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    // ---- HTTP (a plain socket server: the app's NOTAM and weather URLs carry raw quotes, which
    // com.sun.net.httpserver rejects with 400) ----

    static void handle(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int i = l.indexOf(':');
                // A repeated header keeps only its last value, whereas HTTP lets repeated fields
                // combine into one list. A header line without a colon makes substring throw, and
                // the outer catch then closes the socket without sending any response.
                headers.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
            }
            byte[] body = headers.containsKey("content-length") ? in.readNBytes(Integer.parseInt(headers.get("content-length")))
                    : "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? chunked(in) : new byte[0];
            String target = request[1], path = target.split("\\?")[0];
            Map<String, String> query = new HashMap<>();
            if (target.contains("?")) {
                for (String kv : target.substring(target.indexOf('?') + 1).split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        // Keys are not percent-decoded, and a repeated key keeps its last value.
                        // Values go through URLDecoder, which also turns '+' into a space, as in
                        // form encoding.
                        query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
                    }
                }
            }
            String base = "http://" + headers.getOrDefault("host", "localhost:" + PORT);
            long now = System.currentTimeMillis() / 1000;
            int code = 200;
            String type = "application/json";
            byte[] out;
            try {
                String name = path.startsWith("/maps/") ? path.substring(6) : "";
                if (path.equals("/atlas.json")) {
                    out = atlas(base).getBytes(UTF_8);
                } else if (name.matches("[\\w.-]+") && new File(OUT, name).isFile()) {
                    type = "application/octet-stream";
                    out = Files.readAllBytes(new File(OUT, name).toPath());
                } else if (path.equals("/notams")) {
                    type = "application/zip";
                    out = notamsZip(list(query.get("regions")), now);
                } else if (path.equals("/notams/locations")) {
                    out = notamLocations(list(query.get("locations")), now).getBytes(UTF_8);
                } else if (path.equals("/weather")) {
                    type = "application/zip";
                    out = weatherZip(list(query.get("countries")), Long.parseLong(query.getOrDefault("since", "0")), now);
                } else if (path.equals("/news.json")) {
                    out = news().getBytes(UTF_8);
                } else if (path.equals("/flightviewer/upload") && request[0].equals("POST")) {
                    String url = upload(headers, body, base);
                    type = "text/plain";
                    code = url == null ? 400 : 200;
                    out = (url == null ? "No multipart part named flight" : url + "\n").getBytes(UTF_8);
                } else if (path.startsWith("/flightviewer/view/") && flights.containsKey(path.substring(19))) {
                    type = "text/html; charset=utf-8";
                    out = viewer(flights.get(path.substring(19))).getBytes(UTF_8);
                } else {
                    code = 404;
                    type = "text/plain";
                    out = ("Not found: " + path).getBytes(UTF_8);
                }
            } catch (Exception e) {
                code = 500;
                type = "text/plain";
                out = e.toString().getBytes(UTF_8);
            }
            OutputStream o = socket.getOutputStream();
            // Every status other than 200 gets the reason phrase Error. Each connection serves one
            // request, and Connection: close tells the client not to send another on it, unlike
            // the persistent default of HTTP/1.1.
            o.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                    + out.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            o.write(out);
            o.flush();
        } catch (Exception e) {
            // client gone or unreadable request: nothing to answer
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n = Integer.parseInt(line(in).split(";")[0].trim(), 16); n > 0; n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
            b.write(in.readNBytes(n));
            line(in);
        }
        // Only the single line after the zero-size chunk is read, so any trailer fields after it
        // stay unread. The socket is closed after the answer in any case.
        line(in);
        return b.toByteArray();
    }

    /** The newest row of news.csv: its date (UTC midnight, in seconds), app version and text. */
    static String news() throws IOException {
        String[] n = null;
        for (String[] r : csv("news.csv", ";")) {
            if (n == null || r[0].compareTo(n[0]) > 0) {
                n = r;
            }
        }
        return "{\"date\":" + LocalDate.parse(n[0]).toEpochSecond(LocalTime.MIN, ZoneOffset.UTC) + ",\"version\":" + q(n[1])
                + ",\"text\":" + q(n[2].replace("\\n", "\n")) + "}";
    }

    // ---- helpers ----

    /** Values of a list parameter such as "DE","PL" (quotes optional). */
    static Set<String> list(String value) {
        Set<String> s = new HashSet<>();
        for (String v : value == null ? new String[0] : value.replace("\"", "").split(",")) {
            if (!v.isBlank()) {
                s.add(v.trim());
            }
        }
        return s;
    }

    static List<String[]> csv(String name, String separator) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String l : Files.readAllLines(new File(DATA, name).toPath(), UTF_8)) {
            if (!l.isBlank() && !l.startsWith("#")) {
                rows.add(l.split(separator, -1));
            }
        }
        return rows;
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), UTF_8);
    }

    static Connection open(File f) throws SQLException {
        return new JDBC().connect("jdbc:sqlite:" + f.getPath(), new Properties());
    }

    static byte[] zip(String entry, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(data);
        }
        return b.toByteArray();
    }

    static byte[] zipAndDelete(File f, String entry) throws IOException {
        byte[] z = zip(entry, Files.readAllBytes(f.toPath()));
        f.delete();
        return z;
    }

    static DoubleSummaryStatistics stats(String list) {
        return Arrays.stream(list.split(",")).mapToDouble(Double::parseDouble).summaryStatistics();
    }

    static String fmt(double d) {
        return String.format(Locale.ROOT, "%.4f", d);
    }

    static String q(String s) {
        // Only backslash, double quote and newline are escaped. Tab, carriage return and other
        // control characters below U+0020 stay raw, which JSON does not allow inside strings, so a
        // strict parser rejects such text.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
