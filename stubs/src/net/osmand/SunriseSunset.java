// Replacement for net.osmand.SunriseSunset (OsmAnd), handing on to commons-suncalc.
// zenith 90.833 = visual sunrise/sunset (default), 96 = civil twilight.
package net.osmand;

import org.shredzone.commons.suncalc.SunTimes;

import java.util.Date;
import java.util.TimeZone;

public class SunriseSunset {
    private final Date sunrise, sunset;

    public SunriseSunset(double lat, double lon, Date date, TimeZone tz) {
        this(lat, lon, date, tz, 90.833);
    }

    /** Rise and set on the calendar day of date in tz; null when the sun does not rise or set that day. */
    public SunriseSunset(double lat, double lon, Date date, TimeZone tz, double zenith) {
        SunTimes t = SunTimes.compute().timezone(tz).on(date).midnight().at(lat, lon)
                .twilight(90 - zenith).oneDay().execute();
        sunrise = t.getRise() == null ? null : Date.from(t.getRise().toInstant());
        sunset = t.getSet() == null ? null : Date.from(t.getSet().toInstant());
    }

    public Date getSunrise() {
        return sunrise;
    }

    public Date getSunset() {
        return sunset;
    }
}
