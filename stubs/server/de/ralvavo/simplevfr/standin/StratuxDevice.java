// Stand-in for a Stratux traffic receiver (a device; the app's stratuxIP/stratuxPort settings point at it).
// TCP port 2000 (-Dstandin.stratux.port) on loopback; every second it sends each client $GPRMC and $GPGGA
// of a simulated flight and $PFLAU/$PFLAA of simulated traffic, all computed from the clock and
// stubs/data/stratux_traffic.csv (first row OWN: own circle; then traffic circles).
package de.ralvavo.simplevfr.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every second this stub rereads stratux_traffic.csv, so edits to the circles take effect on the
 * next burst without a restart.
 */
public class StratuxDevice {
    static final double METRES_PER_DEGREE = 111320, KT = 0.514444;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static void start() {
        serve("standin.stratux", Integer.getInteger("standin.stratux.port", 2000), StratuxDevice::client);
    }

    interface Task { void run() throws Exception; }

    interface Client { void run(Socket s) throws Exception; }

    /**
     * Accepts clients on loopback in daemon threads, once per JVM; a port already bound counts as served.
     * True when this call bound the port.
     */
    static boolean serve(String key, int port, Client client) {
        synchronized (System.getProperties()) {
            if (System.getProperty(key) != null) return false;
            System.setProperty(key, String.valueOf(port));
            ServerSocket server;
            try {
                server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                return false;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            daemon(() -> {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> {
                        try (Socket c = s) { client.run(c); }
                    });
                }
            });
            return true;
        }
    }

    static void daemon(Task r) {
        Thread t = new Thread(() -> {
            try { r.run(); } catch (Exception e) { /* client gone */ }
        });
        t.setDaemon(true);
        t.start();
    }

    static List<String[]> csv(String name) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs/data", name));
        List<String[]> rows = new ArrayList<>();
        for (String l : lines.subList(1, lines.size()))
            if (!l.isEmpty()) rows.add(l.split(";", -1));
        return rows;
    }

    static double d(String s) { return Double.parseDouble(s); }

    /** Point dist metres from lat/lon at bearing deg (flat earth, fine for a few ten km). */
    static double[] move(double lat, double lon, double dist, double deg) {
        double b = Math.toRadians(deg);
        return new double[] {lat + dist * Math.cos(b) / METRES_PER_DEGREE, lon + dist * Math.sin(b) / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat)))};
    }

    /** Metres north and east from a to b. */
    static double[] offset(double[] a, double[] b) {
        return new double[] {(b[0] - a[0]) * METRES_PER_DEGREE, (b[1] - a[1]) * METRES_PER_DEGREE * Math.cos(Math.toRadians(a[0]))};
    }

    static double norm(double deg) { return ((deg % 360) + 360) % 360; }

    /** {lat, lon, track, speed m/s} at time t on a circle (radius m, speed kt, negative: counter-clockwise). */
    static double[] circle(double lat, double lon, double radius, double speedKt, double phase, double t) {
        double v = speedKt * KT, a = phase + (radius > 0 ? Math.toDegrees(v / radius * t) : 0);
        double[] p = move(lat, lon, radius, a);
        return new double[] {p[0], p[1], norm(a + (v < 0 ? -90 : 90)), Math.abs(v)};
    }

    static double[] circle(String[] r, double t) {
        return circle(d(r[3]), d(r[4]), d(r[5]), d(r[6]), d(r[7]), t);
    }

    static String nmea(String s) {
        int c = 0;
        for (char ch : s.toCharArray()) c ^= ch;
        return String.format("$%s*%02X\r\n", s, c);
    }

    static String coord(double v, String digits, String hemi) {
        long total = Math.round(Math.abs(v) * 6000000);
        return String.format(Locale.ROOT, "%0" + digits + "d%08.5f,%c", total / 6000000, (total % 6000000) / 100000.0, hemi.charAt(v < 0 ? 1 : 0));
    }

    static void client(Socket s) throws Exception {
        OutputStream out = s.getOutputStream();
        while (true) {
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            double t = now.toInstant().toEpochMilli() / 1000.0;
            List<String[]> rows = csv("stratux_traffic.csv");
            String[] ownRow = rows.remove(0);
            double[] own = circle(ownRow, t);
            double alt = d(ownRow[8]);
            String hms = now.format(DateTimeFormatter.ofPattern("HHmmss.SS")), pos = coord(own[0], "2", "NS") + "," + coord(own[1], "3", "EW");
            StringBuilder b = new StringBuilder();
            b.append(nmea(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%.1f,%.1f,%s,,,A", hms, pos, own[3] / KT, own[2], now.format(DateTimeFormatter.ofPattern("ddMMyy")))));
            // Fix quality, satellite count, HDOP and geoid separation are fixed at 1, 09, 0.9 and
            // 44.0 m in this stub. The altitude is the CSV's constant value, whereas a real GPS
            // reports all of these as measured.
            b.append(nmea(String.format(Locale.ROOT, "GPGGA,%s,%s,1,09,0.9,%.1f,M,44.0,M,,", hms, pos, alt)));
            StringBuilder traffic = new StringBuilder();
            // The transmit, GPS and power status fields of PFLAU are fixed at 1, 2 and 1 in this
            // stub, whereas a real receiver reports its actual state there.
            String pflau = String.format("PFLAU,%d,1,2,1,0,,0,,,", rows.size());
            int worst = 0;
            double worstDist = 0;
            for (String[] r : rows) {
                double[] p = circle(r, t), ne = offset(own, p);
                double dist = Math.hypot(ne[0], ne[1]), dz = d(r[8]) - alt;
                boolean dir = r[9].equals("Y");
                int level = !dir || Math.abs(dz) >= 150 ? 0 : dist < 300 ? 3 : dist < 600 ? 2 : dist < 1000 ? 1 : 0;
                // Both PFLAA forms send a climb rate of 0.0 for every target in this stub, whereas
                // a real receiver sends each target's measured vertical speed.
                if (dir)
                    traffic.append(nmea(String.format(Locale.ROOT, "PFLAA,%d,%d,%d,%d,%s,%s,%d,,%d,0.0,%s", level, Math.round(ne[0]), Math.round(ne[1]), Math.round(dz), r[1], r[0], Math.round(p[2]) % 360, Math.round(p[3]), r[2])));
                else
                    traffic.append(nmea(String.format(Locale.ROOT, "PFLAA,0,%d,,%d,%s,%s,,,,0.0,%s", Math.round(dist), Math.round(dz), r[1], r[0], r[2])));
                if (level > worst || level > 0 && level == worst && dist < worstDist) {
                    worst = level;
                    worstDist = dist;
                    long rel = Math.round(norm(Math.toDegrees(Math.atan2(ne[1], ne[0])) - own[2] + 180) - 180);
                    pflau = String.format("PFLAU,%d,1,2,1,%d,%d,2,%d,%d,%s", rows.size(), level, rel, Math.round(dz), Math.round(dist), r[0]);
                }
            }
            b.append(nmea(pflau)).append(traffic);
            out.write(b.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(1000 - Instant.now().toEpochMilli() % 1000);
        }
    }
}
