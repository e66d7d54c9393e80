// Stand-in for the OGN APRS server (aprs.glidernet.org:14580, stubs/hosts points the name here).
// Answers the login with "# logresp <call> verified|unverified", sends an aprsc keepalive every 20 s and,
// once a position beacon came, every 2 s APRS position lines of the aircraft in stubs/data/ogn_aircraft.csv
// within the login's m/<km> filter: circles flown from the clock, and rows without a centre on a course
// that crosses the own track (from the beacon, dead-reckoned) 6 s ahead.
package de.ralvavo.simplevfr.standin;

import static de.ralvavo.simplevfr.standin.StratuxDevice.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OgnServer {
    static final Pattern LOGIN = Pattern.compile("^user (\\S+) pass (-?\\d+)"), FILTER = Pattern.compile("filter .*\\bm/(\\d+)"),
            BEACON = Pattern.compile(":/\\d{6}h(\\d{2})(\\d{2}\\.\\d{2})([NS]).(\\d{3})(\\d{2}\\.\\d{2})([EW]).(\\d{3})/(\\d{3})/A=(-?\\d+)");

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static void start() {
        serve("standin.ogn", 14580, OgnServer::client);
    }

    /** APRS-IS passcode of a callsign (without SSID). */
    static String passcode(String call) {
        int hash = 0x73e2;
        for (int i = 0; i < call.length(); i++) hash ^= call.charAt(i) << (i % 2 == 0 ? 8 : 0);
        return String.valueOf(hash & 0x7fff);
    }

    static void client(Socket s) throws Exception {
        Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        // radius km (0 until a login with filter), own beacon {lat, lon, course, speed m/s, alt ft, time s}
        double[] radius = {0}, own = new double[6];
        send(out, "# aprsc 2.1.14-g5e22885");
        daemon(() -> {
            for (long tick = 1; ; tick++) {
                Thread.sleep(1000);
                ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
                if (tick % 20 == 0)
                    send(out, "# aprsc 2.1.14-g5e22885 " + now.format(DateTimeFormatter.ofPattern("d MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH))
                            + " GLIDERN1 " + s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort());
                if (tick % 2 == 0 && own[5] > 0 && radius[0] > 0) aircraft(out, now, own.clone(), radius[0]);
            }
        });
        for (String l; (l = in.readLine()) != null; ) {
            Matcher m = LOGIN.matcher(l), b = BEACON.matcher(l), f = FILTER.matcher(l);
            if (m.find()) {
                String call = m.group(1).replaceAll("-.*", "").toUpperCase();
                radius[0] = f.find() ? d(f.group(1)) : 0;
                send(out, "# logresp " + call + (passcode(call).equals(m.group(2)) ? " verified" : " unverified") + ", server GLIDERN1");
            } else if (b.find()) {
                double lat = d(b.group(1)) + d(b.group(2)) / 60, lon = d(b.group(4)) + d(b.group(5)) / 60;
                double[] v = {b.group(3).equals("S") ? -lat : lat, b.group(6).equals("W") ? -lon : lon, d(b.group(7)), d(b.group(8)) * KT, d(b.group(9)), Instant.now().toEpochMilli() / 1000.0};
                System.arraycopy(v, 0, own, 0, 6);
            }
        }
    }

    static void send(Writer out, String line) throws Exception {
        synchronized (out) {
            out.write(line + "\r\n");
            out.flush();
        }
    }

    /** APRS ddmm.mm with hemisphere, and the !Wxy! extra digit of minutes. */
    static String aprs(double v, String digits, String hemi) {
        long total = Math.round(Math.abs(v) * 60000);
        return String.format("%0" + digits + "d%02d.%02d%c", total / 60000, total % 60000 / 1000, total % 1000 / 10, hemi.charAt(v < 0 ? 1 : 0));
    }

    static long extra(double v) { return Math.round(Math.abs(v) * 60000) % 10; }

    static void aircraft(Writer out, ZonedDateTime now, double[] own, double radiusKm) throws Exception {
        double t = now.toInstant().toEpochMilli() / 1000.0;
        double[] me = move(own[0], own[1], own[3] * (t - own[5]), own[2]);
        for (String[] r : csv("ogn_aircraft.csv")) {
            double[] p;
            double alt = d(r[8]), rot = 0;
            if (r[3].isEmpty()) {
                // crossing course; not near north/south, where osmdroid's SegmentIntersection misses crossings
                double v = Math.abs(d(r[6])) * KT, h = own[2] + (Math.abs(Math.sin(Math.toRadians(own[2] + 90))) < 0.5 ? 45 : 90);
                double[] c = own[3] < 1 ? move(me[0], me[1], -300, h) : move(me[0], me[1], own[3] * 6, own[2]);
                if (own[3] >= 1) c = move(c[0], c[1], -v * 6, h);
                p = new double[] {c[0], c[1], norm(h), v};
                alt += own[4];
            } else {
                p = circle(r, t);
                rot = Math.toDegrees(d(r[6]) * KT / d(r[5])) / 3;
            }
            double[] ne = offset(me, p);
            if (Math.hypot(ne[0], ne[1]) > radiusKm * 1000) continue;
            int type = Integer.parseInt(r[1], 16) & 3;
            send(out, String.format(Locale.ROOT, "%s%s>APRS,qAS,%s:/%sh%s/%s'%03d/%03d/A=%06d !W%d%d! id%s%s %+04dfpm %+.1frot FL%06.2f 12.0dB 0e +0.5kHz gps2x3",
                    new String[] {"RND", "ICA", "FLR", "OGN"}[type], r[0], r[2], now.format(DateTimeFormatter.ofPattern("HHmmss")),
                    aprs(p[0], "2", "NS"), aprs(p[1], "3", "EW"), Math.round(p[2]) % 360, Math.round(p[3] / KT), Math.round(alt),
                    extra(p[0]), extra(p[1]), r[1], r[0], Integer.parseInt(r[9]), rot, alt / 100));
        }
    }
}
