/*
 * Writes log records as LogEntry rows in the application's temporary database, each with a
 * priority, tag, message, stack trace text and timestamp. Error, debug, info and warning use
 * priorities 1, 2, 3 and 4, and a record is dropped when its priority is below the configured
 * current log level. Fatal uses 5 and skips that check. Every path ends in sendLogEntry, and both
 * it and the level check return early when a JUnit class is on the call stack, so nothing is
 * stored during tests.
 */
package app.util;

import java.util.Arrays;
import java.util.List;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.database.LogEntry;

public class Logger {

    /**
     * Returns true as soon as any frame on the current thread's stack belongs to a class under
     * org.junit., which is how test runs are recognised.
     */
    public static boolean isRunningUnderTest()
    {
        List<StackTraceElement> elements = Arrays.asList(Thread.currentThread().getStackTrace());
        for (StackTraceElement el : elements) {
            if (el.getClassName().startsWith("org.junit."))
            {
                return true;
            }
        }
        return false;
    }

    private static void sendLogEntry(int priority, String tag, String message, String stacktrace, Long timestamp) {

        if (isRunningUnderTest())
        {
            return;
        }
        // The constructed object is not kept; the record goes only to the LogEntry constructor,
        // along with the temp database.
        new LogEntry(TransitCheckApplication.getInstance().getTempDatabase(), priority, tag, message, stacktrace, timestamp);
    }

    private static boolean isLogLevelEnabled(int logLevel)
    {
        if (isRunningUnderTest())
        {
            return false;
        }
        //Don't log on test
        ConfigStore config = new ConfigStore();
        // Higher priorities pass more easily. With a configured level of 3, error (1) and debug
        // (2) are dropped, while info (3) and warning (4) pass.
        return logLevel >= config.getCurrentLogLevel();
    }

    public static void logStoreResult(String tag, Boolean success, Integer databaseId)
    {
        // A null id is logged as -1, and success must be non-null because the if unboxes it.
        // Successes go out at error priority and failures at warning priority, with the id folded
        // into the tag; for example, tag Trip and id 7 give the tag "Trip store 7".
        int id = databaseId != null ? databaseId : -1;
        if(success) {
            logError( tag + " store " + id, success.toString());
        }
        else {
            logWarning(tag + " store "+ id, success.toString());
        }
    }

    public static void logStoreResultText(String tag, Boolean success, String databaseId)
    {
        // Unlike logStoreResult, the tag stays as given and the id goes into the message, with a
        // null or empty id shown as INVALID.
        String id = databaseId != null && !databaseId.isEmpty() ? databaseId : "INVALID";
        if(success) {
            logError( tag , " store " + id + ": " + success.toString());
        }
        else {
            logWarning(tag , " store "+ id + ": "+ success.toString());
        }
    }

    public static String formatStackTrace( StackTraceElement[] trace)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < trace.length; i++)
        {
            // Frames are joined with " | ", and only the first frame has a colon after "Line".
            if (i > 0)
            {
                sb.append(" | ");
                sb.append(trace[i].getMethodName());
                sb.append(" in ");
                sb.append(trace[i].getClassName());
                sb.append(" in ");
                sb.append(trace[i].getFileName());
                sb.append(" at Line ");
                sb.append(trace[i].getLineNumber());
            }
            else{
                sb.append(trace[i].getMethodName());
                sb.append(" in ");
                sb.append(trace[i].getClassName());
                sb.append(" in ");
                sb.append(trace[i].getFileName());
                sb.append(" at Line: ");
                sb.append(trace[i].getLineNumber());
            }
        }

        return sb.toString();
    }

    public static void logError(String tag, String description)
    {
        logErrorDetail(tag, description, "");
    }

    public static void logErrorDetail(String tag, String description, String detail)
    {
        if ( ! isLogLevelEnabled(1))
        {
            return;
        }
        if (tag == null || tag.isEmpty())
        {
            return;
        }
        String stackTrace = "";
        if (description == null || description.isEmpty())
        {
            description = "UNKNOWN ERROR; CHECK STACK TRACE";
        }

        // The stored message is tag, " | ", description, for example "Sync | timeout", and the
        // stack trace field is empty.
        detail = tag + " | " +  description;
        sendLogEntry(1, tag, detail, stackTrace, System.currentTimeMillis());
    }

    public static void logWarning(String tag, String description)
    {
        logWarningDetail(tag, description, "");
    }

    public static void logWarningDetail(String tag, String description, String detail)
    {
        if ( ! isLogLevelEnabled(4))
        {
            return;
        }

        if (tag == null || tag.isEmpty())
        {
            return;
        }
        String stackTrace = "";

        if (description == null || description.isEmpty())
        {
            description = "UNKNOWN ERROR; CHECK STACK TRACE";
        }

        detail = tag + " | " +  description;
        sendLogEntry(4, tag, detail, stackTrace, System.currentTimeMillis());
    }

    public static void logFatal(String tag, String description)
    {
        String stackTrace = formatStackTrace(Thread.currentThread().getStackTrace());
        logFatalDetail(tag, description, stackTrace);
    }

    public static void logFatalDetail(String tag, String description, String detail)
    {
        if (tag == null || tag.isEmpty())
        {
            return;

        }

        // Unlike the other levels, an empty description drops the record instead of being replaced
        // by a placeholder, and no log-level check is made.
        if (description == null || description.isEmpty())
        {
            return;
        }

        // a given detail is replaced by the current stack trace
        if (detail != null && !detail.isEmpty()) {
            // A null or empty detail is stored as is, so a direct call with "" records no trace.
            detail = formatStackTrace(Thread.currentThread().getStackTrace());
        }
        sendLogEntry(5, tag,  tag + " | " + description, detail, System.currentTimeMillis());
    }

    public static void logDebug(String tag, String description)
    {
        logDebugDetail(tag, description, "");
    }

    public static void logDebugDetail(String tag, String description, String detail)
    {
        if ( ! isLogLevelEnabled(2))
        {
            return;
        }

        if (tag == null || tag.isEmpty())
        {
            return;
        }

        // Debug and info share this shape: a missing description becomes the placeholder, and the
        // stored trace is always empty, whatever detail is passed.
        description = (description == null || description.isEmpty()) ? "UNKNOWN ERROR; CHECK STACK TRACE" : description;
        sendLogEntry(2, tag,   tag + " | " + description, "", System.currentTimeMillis());
    }

    public static void logInfo(String tag, String description)
    {
        logInfoDetail(tag, description, "");
    }

    public static void logInfoDetail(String tag, String description, String detail)
    {
        if ( ! isLogLevelEnabled(3))
        {
            return;
        }
        if (tag == null || tag.isEmpty())
        {
            return;
        }

        description = (description == null || description.isEmpty()) ? "UNKNOWN ERROR; CHECK STACK TRACE" : description;
        sendLogEntry(3, tag , tag + " | " + description, "", System.currentTimeMillis());
    }
}
