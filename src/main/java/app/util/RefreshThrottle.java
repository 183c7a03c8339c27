/*
 * Decides whether a sync of a given numbered type is due. It looks up the last processed time for
 * that type through the Room DAO and compares how much time has passed with a fixed interval for
 * that type. The DAO is fetched lazily from the application's database and cached in a static
 * field. Unknown types are never stale, and a missing DAO makes every type stale.
 */
package app.util;

import com.mivolix.core.db.room.TimeProcessed;
import com.mivolix.core.db.room.TimeProcessedDao;

import app.core.TransitCheckApplication;

public class RefreshThrottle {
    /**
     * Cached across calls once obtained. It stays null, and is fetched again on the next call, if
     * the database returns none.
     */
    private static TimeProcessedDao syncTimeDao;

    // True when the interval for the given sync type has passed since its last recorded time
    public static boolean isStale(int type) {
        if (syncTimeDao == null) {
            syncTimeDao = TransitCheckApplication.getInstance().getAppDatabase().timeProcessedDao();
        }
        if (syncTimeDao == null) {
            // With no DAO to read from, every type is treated as due, so callers sync instead of
            // skipping.
            return true;
        }
        // Stays at -1 when no row exists for the type. For example, with now = 1000000, the
        // elapsed time is 1000001, which exceeds even the shortest interval, so a type that has
        // never run is always stale.
        long lastTime = -1;
        Long now = Long.valueOf(System.currentTimeMillis());
        TimeProcessed timeProcessed;
        switch (type) {
            case 1:
                timeProcessed = syncTimeDao.findByType(1);
                break;
            case 2:
                timeProcessed = syncTimeDao.findByType(2);
                break;
            case 3:
                timeProcessed = syncTimeDao.findByType(3);
                break;
            case 4:
                timeProcessed = syncTimeDao.findByType(4);
                break;
            case 5:
                timeProcessed = syncTimeDao.findByType(5);
                break;
            case 6:
                timeProcessed = syncTimeDao.findByType(6);
                break;
            case 7:
                timeProcessed = syncTimeDao.findByType(7);
                break;
            case 8:
                timeProcessed = syncTimeDao.findByType(8);
                break;
            default:
                timeProcessed = null;
                break;
        }
        if (timeProcessed != null) {
            lastTime = timeProcessed.time.longValue();
        }
        // The intervals in milliseconds are: types 1, 2 and 6 wait 86400000 (24 hours), types 3
        // and 8 wait 900000 (15 minutes), type 4 waits 10800000 (3 hours), type 5 waits 3600000 (1
        // hour), and type 7 waits 60000 (1 minute). The comparison is strict, so exactly reaching
        // an interval is not yet stale.
        switch (type) {
            case 1:
            case 2:
            case 6:
                return Boolean.valueOf(now.longValue() - lastTime > 86400000);
            case 3:
            case 8:
                return Boolean.valueOf(now.longValue() - lastTime > 900000);
            case 4:
                return Boolean.valueOf(now.longValue() - lastTime > 10800000);
            case 5:
                return Boolean.valueOf(now.longValue() - lastTime > 3600000);
            case 7:
                return Boolean.valueOf(now.longValue() - lastTime > 60000);
            default:
                // Types outside 1 to 8 are looked up as null above and are never reported as
                // stale.
                return Boolean.valueOf(false);
        }
    }
}
