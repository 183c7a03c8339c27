/*
 * Formats and parses dates for display and storage, with yyyyMMddHHmmss as the stored text form,
 * and works out a time-zone offset from a location. format, formatMillis and now use Android's
 * DateFormat. toDisplay, parseDate and formatWith use SimpleDateFormat with Locale.US, so the
 * digits stay ASCII. Parse failures are absorbed: toDisplay returns an empty string and parseDate
 * returns -1.
 */
package app.util;

import android.location.Location;
import android.text.format.DateFormat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date utilities
 *
 */
public class DateUtils {

    private static final String TAG = "e";

    /**
     * Returns the formatted date value based on the specified time and
     * date format.
     *
     * @param date   The time in milliseconds.
     * @param format The conversion format in {@code String}
     * @return The formatted date in {@code String} value.
     */
    public static String format(Long date, String format) {
        // Formats in the device's default time zone; date is unboxed, so a null value throws
        // NullPointerException.
        CharSequence dateStr = DateFormat.format(format, date);

        return dateStr.toString();
    }


    public static String formatMillis(String millis, String format) {
        // Long.parseLong throws NumberFormatException for text that is not a plain decimal number,
        // and nothing here catches it.
        CharSequence dateStr = DateFormat.format(format, Long.parseLong(millis));

        return dateStr.toString();
    }


    /**
     * Format a yyyyMMddHHmmss date text for display.
     * @param insptime  date text
     * @return          formatted text, or empty when it can't be parsed
     */
    public static String toDisplay(String insptime) {
        // Reads the 14-digit year, month, day, hour, minute, second form and re-renders it as
        // MM/dd/yyyy HH:mm:ss, both in the default time zone.
        SimpleDateFormat dbFmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date parsedDate;
        String displayDate;
        try {
            parsedDate = dbFmt.parse(insptime);
            displayDate = DateUtils.format(parsedDate.getTime(),"MM/dd/yyyy HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
            displayDate = "";
        }

        return displayDate;
    }


    public static Long parseDefault(String instime) {
        return DateUtils.parseDate(instime, "yyyyMMddHHmmss");
    }

    /**
     * Returns epoch milliseconds read in the default time zone, or -1 on any failure, which
     * callers must treat as the failure marker.
     */
    public static Long parseDate(String instime, String dateFmt) {
        SimpleDateFormat instimeFormat = new SimpleDateFormat(dateFmt, Locale.US);
        Date parsed;
        try {
            parsed = instimeFormat.parse(instime);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
            // Null marks the failure so the return below maps it to -1.
            parsed = null;
        }
        return (parsed != null)
                ? parsed.getTime()
                : -1;
    }

    /**
     * Current time in the stored yyyyMMddHHmmss form, which parseDefault can read back.
     */
    public static String now() {
        return format(System.currentTimeMillis(), "yyyyMMddHHmmss");
    }


    public static String formatWith(long millis, String format) {
        // Locale.US keeps digits and month names independent of the device locale; the time zone
        // is still the default one.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        sdf.format(cal.getTime());
        return sdf.format(cal.getTime());
    }


    public static String getReportHistoryDate(Long d) {
        // Produces month/day with a 12-hour clock and AM/PM marker; a null d fails on unboxing
        // inside the try and is rethrown as RuntimeException.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd h:mm a", Locale.US);
        Date nd = null;
        try {
            nd = new Date(d);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse date in getReportHistoryDateFormat: ", e);
        }
        return dateFormat.format(nd);
    }


    /**
     * Returns how many milliseconds the location's zone is ahead of the device's zone, or 0 when
     * there is no location or the zone lookup throws.
     */
    public static long getTimeZoneOffset(Location mLastLocation, final Long serverTime) {
        final long timeZoneOffset;
        long calculatedTZO = 0;

        if (mLastLocation != null) {
            try {
                TimeZone gtz =
                        TimeZone.getTimeZone(GeoTimeZones.getTimeZoneId(mLastLocation.getLatitude(),
                                mLastLocation.getLongitude()));
                TimeZone ltz = TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID());
                // Each zone's full DST saving is added whether or not DST is in effect now; for
                // example, a location zone at +2h raw with 1h DST against a device at +1h with
                // none gives 2h − 1h + 1h − 0 = 7,200,000 ms.
                calculatedTZO = gtz.getRawOffset() - ltz.getRawOffset() + gtz.getDSTSavings() - ltz.getDSTSavings();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                return 0;
            }
        }
        timeZoneOffset = calculatedTZO;
        return timeZoneOffset;
    }

}
