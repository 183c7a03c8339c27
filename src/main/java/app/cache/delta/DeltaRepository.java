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
            // attempts is reset to 0 for every known type, so reapplying a state restarts
            // the retry count.
            case 0:
                request.type = 0;
                request.attempts = 0;
                request.staffId = -1;
                request.vehicleId = vehicleNotVisibleSinceTs;
                request.templateId = -1;
                request.imageId = -1;
                break;
            case 1:
                request.type = 1;
                request.attempts = 0;
                request.staffId = vehicleNotVisibleSinceTs;
                request.vehicleId = -1;
                request.templateId = -1;
                request.imageId = -1;
                break;
            case 2:
                request.type = 2;
                request.attempts = 0;
                request.staffId = -1;
                request.vehicleId = -1;
                request.templateId = vehicleNotVisibleSinceTs;
                request.imageId = -1;
                break;
            case 3:
                request.type = 3;
                request.attempts = 0;
                request.staffId = -1;
                request.vehicleId = -1;
                request.templateId = -1;
                request.imageId = vehicleNotVisibleSinceTs;
                break;
            // Returns instead of breaking, because the shared reset below would overwrite the
            // formTemplateId set here.
            case 4:
                request.type = 4;
                request.attempts = 0;
                request.staffId = -1;
                request.vehicleId = -1;
                request.templateId = -1;
                request.imageId = -1;
                request.formTemplateId = vehicleNotVisibleSinceTs;
                return;
            // The only type that uses connectionRequiredSinceTs: vehicleId and templateId are both filled,
            // e.g. (10, 20) gives vehicleId=10, templateId=20.
            case 5:
                request.type = 5;
                request.attempts = 0;
                request.staffId = -1;
                request.vehicleId = vehicleNotVisibleSinceTs;
                request.templateId = connectionRequiredSinceTs;
                request.imageId = -1;
                break;
            default:
                return;
        }
        // Runs for types 0, 1, 2, 3 and 5 only; type 4 and unknown types return before reaching
        // it.
        request.formTemplateId = -1;
    }

    /**
     * The type is bound as a parameter rather than concatenated. The alias names the result column
     * failed_attempts. When no row has that type, SQL max() yields NULL, not 0.
     */
    public static SimpleSQLiteQuery buildMaxFailedAttemptsQuery(int type) {
        return new SimpleSQLiteQuery("SELECT max(failed_attempts) as failed_attempts FROM failedDeltas WHERE type=?", new Object[]{Integer.valueOf(type)});
    }
}
