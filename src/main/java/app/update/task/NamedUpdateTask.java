/*
 * Sends a body string to a server path built from a name and returns the JSON reply to a callback,
 * posting progress events on the default EventBus. The constructor reads the name and body from
 * the Bundle and substitutes the name into a path template. runNetworkTask calls fetchUpdate,
 * which posts the body through postFileForJson to the base URL plus that path. setCallback must be
 * called before the task runs, since both outcomes invoke the callback without a null check.
 */
package app.update.task;

import android.content.Context;
import android.os.Bundle;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import com.mivolix.android.safefleet.R;
import app.task.NetworkTask;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NamedUpdateTask extends NetworkTask
{
    private static final String TAG = NamedUpdateTask.class.getSimpleName();
    private final Context context;
    private String name, url, body;
    private ResultCallback callback;

    NamedUpdateTask(Bundle args)
    {
        // 105 matches this class's case in TaskFactory.
        super(args, 105);
        context = TransitCheckApplication.getInstance().getApplicationContext();
        if (args == null)
        {
            throw new MissingBundleException(context.getString(R.string.errorMissingBundle));
        }
        name = args.getString(
            context.getString(R.string.namedUpdateNameKey),
            ""
        );
        body = args.getString(
                context.getString(R.string.namedUpdateBodyKey),
                ""
        );
        // String.replace swaps every occurrence of the token; with no name in the Bundle, the
        // token is replaced by an empty string and so simply removed.
        url = context.getString(R.string.namedUpdatePathTemplate)
            .replace(context.getString(R.string.firstPathToken), name);
    }

    private class MissingBundleException extends RuntimeException
    {
        private MissingBundleException(String message)
        {
            super(message);
        }
    }

    public static class UpdateEvent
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
                context.getString(R.string.namedUpdateFetching)
            )
        );
        ConfigStore config = new ConfigStore();
        return postFileForJson(
                config.getBaseUrl() + url,
                body
        );
    }

    @Override
    public void runNetworkTask()
    {
        JSONObject response = fetchUpdate();
        if (null != response)
        {
            EventBus.getDefault().post(
                new UpdateEvent(
                    "UPDATE_UPDATE",
                    context.getString(R.string.namedUpdateReceived)
                )
            );
            // Status 1 marks a received response; the failure branch passes null and 0.
            callback.onResult(response, 1);
        }
        else
        {
            EventBus.getDefault().post(
                new UpdateEvent(
                    "UPDATE_ERROR",
                    context.getString(R.string.namedUpdateFetchFailed)
                )
            );
            Logger.logWarning(TAG, context.getString(R.string.namedUpdateFetchFailed));
            callback.onResult(null, 0);
        }
    }

    /**
     * Returns the name read from the Bundle, or an empty string when it was absent.
     */
    public String getName()
    {
        return name;
    }

    public interface ResultCallback
    {
        void onResult(JSONObject result, Integer status);
    }

    public void setCallback(ResultCallback callback)
    {
        this.callback =callback;
    }
}
