/*
 * Maps an integer type code to a new task built from a Bundle, returning null when no task can be
 * made.
 */
package app.update.task;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.task.Marker;
import app.task.Task;
import app.util.Logger;

public class TaskFactory extends Marker
{
    private static final String TAG = "b";

    public static Task createTask(Integer taskType, Bundle args)
    {
        Task task = null;
        try
        {
            // Unboxing a null taskType throws inside the try, so it is logged like a constructor
            // failure, such as the exception each update task throws for a null Bundle.
            switch(taskType)
            {
                case 100:
                    task = new ConfigSyncTask(args);
                    break;

                case 101:
                    task = new TemplateUpdateTask(args);
                    break;

                case 102:
                    task = new SimpleUpdateTask(args);
                    break;

                case 103:
                    task = new CallbackUpdateTask(args);
                    break;

                case 104:
                    task = new PlaceholderUpdateTask(args);
                    break;

                case 105:
                    task = new NamedUpdateTask(args);
                    break;
            }
        }
        catch(Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
        // Any code outside 100 to 105, or a caught exception, leaves task null, and the caller
        // receives null after this log.
        if (task == null)
        {
            Logger.logFatal(TAG, "Unable to generate task with taskType: " + taskType + " containing bundle: " + args);
        }

        return task;
    }
}
