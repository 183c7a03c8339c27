/*
 * Opens an image's EXIF data and, when the image lacks a GPS latitude or longitude, writes the
 * given location into it. Coordinates go in as degree/minute/second rationals with hemisphere
 * references, together with the current time and date stamps and the altitude, and are then saved
 * to the file. toDms shares one static StringBuilder across calls and guards it with a lock on the
 * class. A missing file or a null location leaves the image untouched, and I/O failures are
 * recorded and logged instead of thrown.
 */
package app.util;

import android.location.Location;

import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;

/**
 * Writes the device location into an image's EXIF GPS tags when it has none.
 */
public class ExifGpsWriter {

    private static final String TAG = "j";


    /**
     * Reused by toDms to avoid allocation; it is only touched while holding the class lock, since
     * calls may come from several threads.
     */
    private static final StringBuilder buffer = new StringBuilder(20);
    /**
     * Converts the absolute coordinate to deg/1,min/1,sec/1000, since the sign goes into the
     * separate Ref tag; fractions are truncated, not rounded, to thousandths of a second. For
     * example 10.5 gives minutes 630 − 600 = 30 and seconds 0, so 10/1,30/1,0/1000.
     */
    private static String toDms(double val) {
        synchronized(ExifGpsWriter.class) {
            double coord = Math.abs(val);
            int deg = (int) coord;
            double minutes = (coord * 60.0) - (deg * 60.0);
            int min = (int) minutes;
            int sec = (int)((minutes * 60.0 - min * 60.0) * 1000.0);

            buffer.setLength(0);
            return buffer.append(deg).append("/1,")        // degrees
                    .append(min).append("/1,")        // minutes
                    .append(sec).append("/1000").toString();  // seconds
        }
    }

    private static String getExifTag(ExifInterface ai, String key) {
        return ai.getAttribute(key);
    }

    /**
     * Zero counts as north.
     */
    private static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }


    /**
     * Zero counts as east.
     */
    private static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }


    public static void writeLocationToExif(String inputFile, Location location) {
        try {
            File fp = new File(inputFile);
            // A missing file is a silent no-op.
            if (!fp.exists()) {
                return;
            }

            ExifInterface ai = new ExifInterface(inputFile);
            String lat = getExifTag(ai, ExifInterface.TAG_GPS_LATITUDE);
            String lon = getExifTag(ai,ExifInterface.TAG_GPS_LONGITUDE);

            StringBuilder sb = new StringBuilder();
            sb.append("Date & Time: " + getExifTag(ai,ExifInterface.TAG_DATETIME) + "\n\n");
            sb.append("Flash: " + getExifTag(ai,ExifInterface.TAG_FLASH) + "\n");
            sb.append("Focal Length: " + getExifTag(ai,ExifInterface.TAG_FOCAL_LENGTH) + "\n\n");
            sb.append("GPS Tag Flash: " + getExifTag(ai,ExifInterface.TAG_FLASH) + "\n");
            sb.append("GPS Latitude: " + getExifTag(ai,ExifInterface.TAG_GPS_LATITUDE) + "\n");
            sb.append("GPS Latitude Ref: " + getExifTag(ai, ExifInterface.TAG_GPS_LATITUDE_REF) + "\n");
            sb.append("GPS Longitude: " + getExifTag(ai, ExifInterface.TAG_GPS_LONGITUDE) + "\n");
            sb.append("GPS Longitude Ref: " + getExifTag(ai,ExifInterface.TAG_GPS_LONGITUDE_REF) + "\n");
            sb.append("GPS Processing Method: " + getExifTag(ai,ExifInterface.TAG_GPS_PROCESSING_METHOD) + "\n");
            sb.append("GPS Time stamp: " + getExifTag(ai,ExifInterface.TAG_GPS_TIMESTAMP) + "\n\n");
            sb.append("GPS Date stamp: " + getExifTag(ai, ExifInterface.TAG_GPS_DATESTAMP) + "\n\n");
            sb.append("Image Length: " + getExifTag(ai, ExifInterface.TAG_IMAGE_LENGTH) + "\n");
            sb.append("Image Width: " + getExifTag(ai, ExifInterface.TAG_IMAGE_WIDTH) + "\n\n");
            sb.append("Camera Make: " + getExifTag(ai, ExifInterface.TAG_MAKE) + "\n");
            sb.append("Camera Model: " + getExifTag(ai, ExifInterface.TAG_MODEL) + "\n");
            sb.append("Camera Orientation: " + getExifTag(ai, ExifInterface.TAG_ORIENTATION) + "\n");
            sb.append("Camera White Balance: " + getExifTag(ai, ExifInterface.TAG_WHITE_BALANCE) + "\n");

            // Existing coordinates are never overwritten: tags are written only when latitude or
            // longitude is absent and a location was supplied.
            if (lat == null || lon == null) {
                if (location != null) {
                    // Both stamps come from the device clock in its default time zone at write
                    // time, not from the location fix.
                    String gpsTimeStamp = DateUtils.format(System.currentTimeMillis(), "HH:mm:ss");
                    String gpsDateStamp = DateUtils.format(System.currentTimeMillis(), "yyyy:MM:dd");
                    // Altitude is stored in hundredths of a metre over 100, e.g. 12.5 m gives
                    // 1250/100; taking the absolute value drops the sign.
                    String gpsAlt = Math.round(Math.abs(location.getAltitude()) * 100) + "/100";

                    ai.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(location.getLatitude()));
                    ai.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef(location.getLatitude()));
                    ai.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(location.getLongitude()));
                    ai.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef(location.getLongitude()));
                    ai.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTimeStamp);
                    ai.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDateStamp);
                    ai.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, gpsAlt);

                    // Persist the GPS coordinates
                    ai.saveAttributes();
                }
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, "Unable to process exif image data");
        }
    }

}
