/*
 * Acknowledges one stored command to the server. The constructor loads the Command for the
 * bundle's "queue_id" from the app database. runNetworkTask posts the command's queue id, state
 * and message to the commands-update endpoint. For each result entry the server returns, a command
 * in state 2 or 3 is passed to CommandScheduler.failCommand with code 9. Server errors and
 * exceptions are only logged, and no event is posted.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.inspection.Command;

import app.task.NetworkTask;
import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandAcknowledgeTask extends NetworkTask {

    private static final String TAG = CommandAcknowledgeTask.class.getSimpleName();
    private Command command = null;
    /**
     * Snapshot of the command state taken in the constructor and returned by getState; it stays -1
     * when no command was loaded. runNetworkTask calls command.getState() again rather than using
     * this field.
     */
    private int state = -1;

    public CommandAcknowledgeTask(Bundle bundle) {

        super(bundle, 20);

        // A non-positive id, including the -1 default for a missing key, leaves command null.
        // runNetworkTask then only logs a warning.
        Long queueId = bundle.getLong("queue_id", -1);

        try {

            if (queueId > 0) {
                this.command = new Command(AppReve.getInstance2().getDatabase(), queueId);
                this.state = this.command.getState();
            }

        } catch (Command.CommandNotFoundException e) {
            // A queue id with no stored command also leaves command null. The task still runs but
            // sends nothing.
            Logger.logInfo(TAG, "Trying to ACK Command that does not exist in db");
        }

    }

    @Override
    public void runNetworkTask() {

        AppReve app = AppReve.getInstance2();
        Context appContext = app.getApplicationContext();
        String baseUrl;
        String endpoint;
        String allUrl;

        try {

            baseUrl = this.store.getApiUrl();
            endpoint = appContext.getString(R.string.URL_UPDCOMMANDS);

            if (this.command != null) {

                allUrl = baseUrl + endpoint;

                // The body is COMMANDS, an array with one object of QUEUE_ID, ACK_FLG and MESSAGE,
                // plus ENTITY_ID and DEVICE_ID from the store. The command state is sent as
                // ACK_FLG.
                JSONObject cmd = new JSONObject();
                JSONObject obj = new JSONObject();
                JSONArray arr = new JSONArray();

                cmd.put("QUEUE_ID", this.command.getQueueId());
                cmd.put("ACK_FLG", this.command.getState());
                cmd.put("MESSAGE", this.command.getMessage());
                arr.put(cmd);
                obj.put("COMMANDS", arr);
                obj.put("ENTITY_ID", this.store.getEntityId());
                obj.put("DEVICE_ID", this.store.getDeviceId());

                JSONObject json = this.postJson(allUrl, obj.toString());

                if (json != null) {

                    JSONArray errors = json.optJSONArray("ERRORS");
                    JSONArray results = json.optJSONArray("RESULTS");

                    if (results != null) {

                        // failCommand runs once per non-null result entry, so a reply with two
                        // entries calls it twice for the same command.
                        for (int x = 0; x < results.length(); x++) {

                            JSONObject j = results.optJSONObject(x);

                            if (j != null) {

                                if (this.command.getState() == 3 || this.command.getState() == 2) {
                                    CommandScheduler.failCommand(command.getCommandId(), 9, "");
                                }
                            }
                        }

                    } else {
                        Logger.logWarning(TAG, "results JsonObject is null");
                    }

                    if (errors != null) {

                        // Only the first error's MSG_DESC is logged. An empty ERRORS array makes
                        // getJSONObject throw, and the outer catch logs that.
                        String message = errors.getJSONObject(0).optString("MSG_DESC", "");

                        Logger.logWarning(TAG, message);
                    } else {
                        Logger.logDebug(TAG, "No errors for: " + this.command.getCommandId() + " State: " + this.command.getState());
                    }

                } else {
                    Logger.logWarning(TAG, " TaskCommandAck returned null object");
                }
            } else {
                Logger.logWarning(TAG, "Command is null, unable to runPortalCommand()");
            }

        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " TaskCommandAck", ex.getMessage());

        }
    }
    public int getState() {
        return this.state;
    }
}
