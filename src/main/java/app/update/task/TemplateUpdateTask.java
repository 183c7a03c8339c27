/*
 * Downloads one template by id, hands it to TemplateResponseHandler, and records the outcome
 * through DeltaHelper, reporting progress on the default EventBus. The constructor reads the
 * template id from the Bundle. runNetworkTask calls fetchUpdate, which requests the base URL plus
 * a path ending in that id. Success posts a complete event, removes the delta for the id and
 * returns early. A failed process or a null reply posts an error event, logs a warning and falls
 * through to recordFailedDelta.
 */
package app.update.task;

import android.content.Context;
import android.os.Bundle;

import app.core.TransitCheckApplication;
import app.cache.delta.DeltaHelper;
import app.database.ConfigStore;
import com.mivolix.android.safefleet.R;
import app.sync.TemplateResponseHandler;
import app.task.NetworkTask;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TemplateUpdateTask extends NetworkTask
{
    private static final String TAG = TemplateUpdateTask.class.getSimpleName();
    private final Context context;
    private Integer templateId;

    TemplateUpdateTask(Bundle args)
    {
        // 101 is this class's type code in TaskFactory.
        super(args, 101);
        context = TransitCheckApplication.getInstance().getApplicationContext();
        if (args == null)
        {
            throw new MissingBundleException(context.getString(R.string.errorMissingBundle));
        }
        // getInt returns a primitive, so templateId always holds a value, -1 when the key is
        // absent; fetchUpdate then requests a path ending in -1.
        templateId = args.getInt("TEMPLATE_ID", -1);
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
        private UpdateEvent(String type, String message)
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
                new UpdateEvent("UPDATE_UPDATE", context.getString(R.string.templateUpdateFetching) + templateId.toString())
        );
        ConfigStore config = new ConfigStore();
        return fetchJson(
            config.getBaseUrl()
                + context.getString(R.string.templateUpdatePath)
                + templateId.toString()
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
                    context.getString(R.string.templateUpdateReceived) + templateId.toString()
                )
            );
            TemplateResponseHandler templateResponseHandler = new TemplateResponseHandler(response);
            if (templateResponseHandler.process())
            {
                EventBus.getDefault().post(new UpdateEvent("UPDATE_COMPLETE", context.getString(R.string.templateUpdateComplete) + templateId.toString()));
                DeltaHelper.removeSuccessfulDelta(
                    templateId,
                    -1,
                    4
                );
                // Returning here skips recordFailedDelta, which both failure branches reach after
                // their if/else.
                return;
            }
            else
            {
                EventBus.getDefault().post(new UpdateEvent("UPDATE_ERROR", context.getString(R.string.templateUpdateProcessFailed) + templateId.toString()));
                Logger.logWarning(TAG, context.getString(R.string.templateUpdateProcessFailed) + templateId.toString());
            }
        }
        else
        {
            // Unlike the other messages, the fetch-failed text carries no template id.
            EventBus.getDefault().post(new UpdateEvent("UPDATE_ERROR", context.getString(R.string.templateUpdateFetchFailed)));
            Logger.logWarning(TAG, context.getString(R.string.templateUpdateFetchFailed));
        }

        DeltaHelper.recordFailedDelta(
            templateId,
            -1,
            4,
            true
        );
    }

    /**
     * Returns the id as text, "-1" when the Bundle had none.
     */
    public String getTemplateId()
    {
        return String.valueOf(templateId);
    }
}
