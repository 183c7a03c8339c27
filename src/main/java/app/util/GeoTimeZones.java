package app.util;

import java.util.TimeZone;

/** Time zone id for a position: the device's zone when the position lies within its band, else the nautical zone of the longitude. */
final class GeoTimeZones {
    static String getTimeZoneId(double latitude, double longitude) {
        TimeZone local = TimeZone.getDefault();
        double hours = longitude / 15.0;
        if (Math.abs(local.getRawOffset() / 3600000.0 - hours) <= 2.0) {
            return local.getID();
        }
        long zone = Math.round(hours);
        return zone == 0 ? "Etc/GMT" : "Etc/GMT" + (zone > 0 ? "-" : "+") + Math.abs(zone);
    }
}
