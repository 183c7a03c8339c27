/*
 * Posts a stored string to the server and hands the JSON reply to an optional callback, reporting
 * progress on the default EventBus. The constructor reads the body string and a record id from the
 * Bundle. runNetworkTask calls fetchUpdate, which posts a fetching event and sends the body to the
 * base URL plus a fixed path. It then posts a received or error event. If a callback was set
 * through setCallback before the task runs, it gets the response with status 1, or null with
 * status 0.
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

public class CallbackUpdateTask extends NetworkTask
{
    private static final String TAG = CallbackUpdateTask.class.getSimpleName();
    private final Context context;
    private String value;
    private int recordId;
    private ResultCallback callback;

    CallbackUpdateTask(Bundle args)
    {
        // 103 is the type code TaskFactory maps to this class.
        super(args, 103);
        context = TransitCheckApplication.getInstance().getApplicationContext();
        // The context is fetched first so the missing-Bundle message can be built from resources;
        // a null Bundle aborts construction, and TaskFactory catches the exception.
        if (args == null)
        {
            throw new MissingBundleException(context.getString(R.string.errorMissingBundle));
        }
        this.value = args.getString(
            context.getString(R.string.callbackUpdateValueKey),
            ""
        );
        // A missing key leaves -1, which getRecordId returns as the string "-1".
        recordId = args.getInt(context.getString(R.string.callbackUpdateRecordIdKey), -1);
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
                context.getString(R.string.callbackUpdateFetching)
            )
        );
        ConfigStore config = new ConfigStore();
        return postJson(
            config.getBaseUrl()
                + context.getString(R.string.callbackUpdatePath),
            value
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
                    context.getString(R.string.callbackUpdateReceived)
                )
            );
            // The callback is optional here; with none set, the result is only announced through
            // events.
            if (null != callback)
            {
                callback.onResult2(response, 1);
            }
        }
        else
        {
            EventBus.getDefault().post(new UpdateEvent("UPDATE_ERROR", context.getString(R.string.callbackUpdateFetchFailed)));
            Logger.logWarning(TAG, context.getString(R.string.callbackUpdateFetchFailed));
            if (null != callback)
            {
                callback.onResult2(null, 0);
            }
        }
    }

    public String getRecordId()
    {
        return String.valueOf(recordId);
    }

    public interface ResultCallback
    {
        void onResult2(JSONObject result, Integer status);
    }

    public void setCallback(ResultCallback callback)
    {
        this.callback = callback;
    }
}
