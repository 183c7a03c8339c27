/*
 * Sends a body string to a server path filled from three Bundle values and returns the JSON reply,
 * along with the body, to a callback, posting progress events on the default EventBus. The
 * constructor reads an entity id, an entry id, a name and the body, and interpolates the first
 * three into a path template. runNetworkTask calls fetchUpdate, which posts the body to the base
 * URL plus that path. setCallback must precede the run, because the callback is called in both
 * outcomes without a null check.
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

public class PlaceholderUpdateTask extends NetworkTask
{
    private static final String TAG = PlaceholderUpdateTask.class.getSimpleName();
    private final Context context;
    private String name, url, body;
    private NamedResultCallback callback;

    PlaceholderUpdateTask(Bundle args)
    {
        // 104 is this class's type code in TaskFactory.
        super(args, 104);
        context = TransitCheckApplication.getInstance().getApplicationContext();
        if (args == null)
        {
            throw new MissingBundleException(context.getString(R.string.errorMissingBundle));
        }
        String entityId = args.getString(context.getString(R.string.placeholderUpdateEntityIdKey), "");
        String entryId = args.getString(context.getString(R.string.placeholderUpdateEntryIdKey), "");
        this.name = args.getString(context.getString(R.string.placeholderUpdateNameKey), "");
        this.body = args.getString(context.getString(R.string.placeholderUpdateBodyKey), "");

            // Interpolate
        this.url = context.getString(R.string.placeholderUpdatePathTemplate)
            .replace(context.getString(R.string.firstPathToken), entityId)
            .replace(context.getString(R.string.secondPathToken), entryId)
            .replace(context.getString(R.string.thirdPathToken), name)
        ;
    }

    class MissingBundleException extends RuntimeException
    {
        MissingBundleException(String message)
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
                context.getString(R.string.placeholderUpdateFetching)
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
                    context.getString(R.string.placeholderUpdateReceived)
                )
            );
            // The original body goes back as the third argument in both branches, next to status 1
            // here and to 0 with a null result below.
            callback.onResult(response, 1, body);
        }
        else
        {
            EventBus.getDefault().post(
                new UpdateEvent(
                    "UPDATE_ERROR",
                    context.getString(R.string.placeholderUpdateFetchFailed)
                )
            );
            Logger.logWarning(TAG, context.getString(R.string.placeholderUpdateFetchFailed));
            callback.onResult(null, 0, body);
        }
    }

    public String getName()
    {
        return name;
    }

    public interface NamedResultCallback
    {
        void onResult(JSONObject result, Integer status, String message);
    }

    public void setCallback(NamedResultCallback callback)
    {
        this.callback = callback;
    }
}
