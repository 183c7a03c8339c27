/*
 * Downloads a JSON document from a fixed server path and hands it to
 * TemplateUpdateResponseHandler, reporting each stage on the default EventBus. The constructor
 * only checks that a Bundle was given. runNetworkTask calls fetchUpdate, which posts a fetching
 * event and issues a fetchJson request to the base URL plus the path. A reply leads to a received
 * event, then to a complete event if processing succeeds. A failed process or a null reply each
 * post an error event and log a warning.
 */
package app.update.task;

import android.content.Context;
import android.os.Bundle;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import com.mivolix.android.safefleet.R;
import app.sync.TemplateUpdateResponseHandler;
import app.task.NetworkTask;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SimpleUpdateTask extends NetworkTask
{
    private static final String TAG = SimpleUpdateTask.class.getSimpleName();
    private final Context context;

    SimpleUpdateTask(Bundle args)
    {
        // 102 is the type code TaskFactory uses for this class.
        super(args, 102);
        context = TransitCheckApplication.getInstance().getApplicationContext();
        if (args == null)
        {
            throw new MissingBundleException(context.getString(R.string.errorMissingBundle));
        }
    }

    private class MissingBundleException extends RuntimeException
    {
        private MissingBundleException(String message)
        {
            super(message);
        }
    }

    /**
     * Unlike the event classes of the callback, named and placeholder tasks, this one is an inner
     * class, so each instance is tied to the task that created it.
     */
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
                context.getString(R.string.simpleUpdateFetching)
            )
        );
        ConfigStore config = new ConfigStore();
        return fetchJson(
            config.getBaseUrl()
                + context.getString(R.string.simpleUpdatePath)
        );
    }

    @Override
    public void runNetworkTask()
    {
        JSONObject response = fetchUpdate();
        if (null != response)
        {
            EventBus.getDefault().post(new UpdateEvent("UPDATE_UPDATE", context.getString(R.string.simpleUpdateReceived)));
            TemplateUpdateResponseHandler responseHandler = new TemplateUpdateResponseHandler(response);
            // process() returning false separates a reply that could not be handled from a failed
            // download, each with its own message.
            if (responseHandler.process())
            {
                EventBus.getDefault().post(new UpdateEvent("UPDATE_COMPLETE", context.getString(R.string.simpleUpdateComplete)));
            }
            else
            {
                EventBus.getDefault().post(new UpdateEvent("UPDATE_ERROR", context.getString(R.string.simpleUpdateProcessFailed)));
                Logger.logWarning(TAG, context.getString(R.string.simpleUpdateProcessFailed));
            }
        }
        else
        {
            EventBus.getDefault().post(new UpdateEvent("UPDATE_ERROR", context.getString(R.string.simpleUpdateFetchFailed)));
            Logger.logWarning(TAG, context.getString(R.string.simpleUpdateFetchFailed));
        }
    }
}
