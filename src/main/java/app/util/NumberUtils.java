/*
 * Classifies strings as integer, decimal or fraction with anchored regular expressions, and turns
 * a simple fraction such as "3/4" into 0.75.
 */
package app.util;

import java.util.regex.Pattern;

public class NumberUtils {
    public static double parseFraction(String fraction)
    {
        if (isFraction(fraction)) {
            String[] numbers = fraction.split("/");
            Double first = Double.valueOf(numbers[0]);
            Double second = Double.valueOf(numbers[1]);
            return first / second;
        }
        // Anything not matching isFraction, such as "1.5/2", gives 0.0. A zero denominator, as in
        // "1/0", gives infinity from the double division.
        return 0.0;
    }
    public static boolean isDecimal(String value)
    {
        boolean pointStart = Pattern.matches("^[+-]?[.][0-9]+$", value);
        if (pointStart) {
            return true;
        }

        // Digits are required on both sides here, so "5." is neither decimal nor integer, while
        // ".5" passes the first pattern.
        boolean pointInFront = Pattern.matches("^[+-]?[0-9]+[.][0-9]+$", value);
        if (pointInFront) {
            return true;
        }
        return false;
    }

    public static boolean isNumeric(String value) {

        return isDecimal(value)  || isInteger(value);
    }

    public static boolean isFraction(String value) {

        return Pattern.matches("^[+-]?[0-9]+[/][0-9]+", value);
    }

    public static boolean isInteger(String value) {
        return Pattern.matches("^[+-]?[0-9]+", value);
    }

    public static boolean isUnsignedInteger(String value) {
        return Pattern.matches("^[+]?[0-9]+", value);
    }

    public static boolean isParsableInteger(String value)
    {
        boolean result = NumberUtils.isInteger(value);
        if (result) {
            try {
                // The pattern accepts any number of digits, so this parse rejects values outside
                // the int range, such as "2147483648".
                Integer.valueOf(value);
            } catch (NumberFormatException exp) {
                result = false;
            }
        }
        return result;
    }
}
