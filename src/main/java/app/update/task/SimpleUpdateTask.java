package app.update.task;

import android.content.Context;
import android.os.Bundle;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.res.StringResIds;
import app.sync.TemplateUpdateResponseHandler;
import app.task.NetworkTask;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Task type 102. It fetches from a fixed path with no parameters and passes the reply to
 * TemplateUpdateResponseHandler. Unlike TemplateUpdateTask, it records no delta on either outcome.
 */
public class SimpleUpdateTask extends NetworkTask
{
    private static final String TAG = SimpleUpdateTask.class.getSimpleName();
    private final Context context;

    SimpleUpdateTask(Bundle args)
    {
        super(args, 102);
        context = TransitCheckApplication.getInstance().getApplicationContext();
        // The bundle is never read, but a null one still fails construction. TaskFactory then
        // returns null for this type.
        if (args == null)
        {
            throw new MissingBundleException(context.getString(StringResIds.errorMissingBundle));
        }
    }

    private class MissingBundleException extends RuntimeException
    {
        private MissingBundleException(String message)
        {
            super(message);
        }
    }

    public class UpdateEvent
    {
        private final String message, type;
        public UpdateEvent(String type, String message)
        {
            this.message = message;
            this.type = type;
        }

        public String getMessage()
        {
            return message;
        }

        public String getType()
        {
            return type;
        }
    }

    private JSONObject fetchUpdate()
    {
        EventBus.getDefault().post(
            new UpdateEvent(
                "UPDATE_UPDATE",
                context.getString(StringResIds.simpleUpdateFetching)
            )
        );
        ConfigStore config = new ConfigStore();
        // The URL is fixed: the base URL followed by the update path, with nothing appended.
        return fetchJson(
            config.getBaseUrl()
                + context.getString(StringResIds.simpleUpdatePath)
        );
    }

    @Override
    public void runNetworkTask()
    {
        JSONObject response = fetchUpdate();
        if (null != response)
        {
            EventBus.getDefault().post(new UpdateEvent("UPDATE_UPDATE", context.getString(StringResIds.simpleUpdateReceived)));
            TemplateUpdateResponseHandler responseHandler = new TemplateUpdateResponseHandler(response);
            // The outcome is reported only through EventBus events and a warning log. Nothing is
            // handed back to a caller.
            if (responseHandler.process())
            {
                EventBus.getDefault().post(new UpdateEvent("UPDATE_COMPLETE", context.getString(StringResIds.simpleUpdateComplete)));
            }
            else
            {
                EventBus.getDefault().post(new UpdateEvent("UPDATE_ERROR", context.getString(StringResIds.simpleUpdateProcessFailed)));
                Logger.logWarning(TAG, context.getString(StringResIds.simpleUpdateProcessFailed));
            }
        }
        else
        {
            EventBus.getDefault().post(new UpdateEvent("UPDATE_ERROR", context.getString(StringResIds.simpleUpdateFetchFailed)));
            Logger.logWarning(TAG, context.getString(StringResIds.simpleUpdateFetchFailed));
        }
    }
}
