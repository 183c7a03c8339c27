package com.mivolix.android.transitcheck.utils;

import java.util.Random;

public class RandomUtil {
    // Returns a value in [0, end), or in [0, start) when end <= start
    public static Integer randomBetween(int start, int end) {
        Random random = new Random();
        int range = end - start;
        if(range <= 0) {
            range = 0;
        }
        // nextInt throws when its bound is not positive, for example start 0 and end 0. Example:
        // start 1, end 10 gives 0 to 9.
        return random.nextInt(range + start);
    }
}
