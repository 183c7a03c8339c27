package app.res.ids;

import java.util.Random;

/**
 * Ids made on the tablet: random ids of a given number of digits (pictures, signatures, modules),
 * and form ids from the clock, in seconds so that they fit an int.
 */
public class IdGenerator {
    private static final Random random = new Random();
    private static long lastFormId;

    public static Long generate(int digits) {
        long low = (long) Math.pow(10, digits - 1);
        return low + (long) (random.nextDouble() * (low * 10 - low));
    }

    public static Long generateId(int digits) {
        return generate(digits);
    }

    public static synchronized Long generate() {
        lastFormId = Math.max(lastFormId + 1, System.currentTimeMillis() / 1000L);
        return lastFormId;
    }
}
