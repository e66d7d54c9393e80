// Plain stand-in for com.barbeaudev.geotools...EarthGravitationalModel (geoid model). The app uses it only
// below API 24; this stand-in reads nothing and always returns a geoid offset of 0.
package com.barbeaudev.geotools.referencing.operation.transform;

import java.io.IOException;
import java.io.InputStream;

public class EarthGravitationalModel {
    public void load(InputStream in, String name) throws IOException {
        in.close();
    }

    public double heightOffset(double lon, double lat, double alt) {
        return 0;
    }
}
