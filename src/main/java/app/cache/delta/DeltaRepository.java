package app.cache.delta;

import androidx.sqlite.db.SimpleSQLiteQuery;

import com.mivolix.core.db.room.DeltaRequest;

/**
 * Maps a request type to the single column that carries its value. Every other id column is -1, so
 * a reader can tell the types apart by which column is set.
 */
public class DeltaRepository {
    // Resets the request for the given type: only the columns used by that type keep a value, the others become -1.
    // Unknown types leave the request untouched.
    public static void applyState(DeltaRequest request, int vehicleNotVisibleSinceTs, int connectionRequiredSinceTs, int transitLockStatus) {
        switch (transitLockStatus) {
            // failedAttempts is reset to 0 for every known type, so reapplying a state restarts
            // the retry count.
            case 0:
                request.type = 0;
                request.failedAttempts = 0;
                request.entityId = -1;
                request.fromId = vehicleNotVisibleSinceTs;
                request.toId = -1;
                request.targetId = -1;
                break;
            case 1:
                request.type = 1;
                request.failedAttempts = 0;
                request.entityId = vehicleNotVisibleSinceTs;
                request.fromId = -1;
                request.toId = -1;
                request.targetId = -1;
                break;
            case 2:
                request.type = 2;
                request.failedAttempts = 0;
                request.entityId = -1;
                request.fromId = -1;
                request.toId = vehicleNotVisibleSinceTs;
                request.targetId = -1;
                break;
            case 3:
                request.type = 3;
                request.failedAttempts = 0;
                request.entityId = -1;
                request.fromId = -1;
                request.toId = -1;
                request.targetId = vehicleNotVisibleSinceTs;
                break;
            // Returns instead of breaking, because the shared reset below would overwrite the
            // referenceId set here.
            case 4:
                request.type = 4;
                request.failedAttempts = 0;
                request.entityId = -1;
                request.fromId = -1;
                request.toId = -1;
                request.targetId = -1;
                request.referenceId = vehicleNotVisibleSinceTs;
                return;
            // The only type that uses connectionRequiredSinceTs: fromId and toId are both filled,
            // e.g. (10, 20) gives fromId=10, toId=20.
            case 5:
                request.type = 5;
                request.failedAttempts = 0;
                request.entityId = -1;
                request.fromId = vehicleNotVisibleSinceTs;
                request.toId = connectionRequiredSinceTs;
                request.targetId = -1;
                break;
            default:
                return;
        }
        // Runs for types 0, 1, 2, 3 and 5 only; type 4 and unknown types return before reaching
        // it.
        request.referenceId = -1;
    }

    /**
     * The type is bound as a parameter rather than concatenated. The alias names the result column
     * failed_attempts. When no row has that type, SQL max() yields NULL, not 0.
     */
    public static SimpleSQLiteQuery buildMaxFailedAttemptsQuery(int type) {
        return new SimpleSQLiteQuery("SELECT max(failed_attempts) as failed_attempts FROM failedDeltas WHERE type=?", new Object[]{Integer.valueOf(type)});
    }
}
