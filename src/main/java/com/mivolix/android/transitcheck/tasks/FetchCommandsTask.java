/*
 * Polls the portal's get-commands endpoint and turns each returned JSON entry into a Command.
 * runNetworkTask builds the URL from the store's portal URL, fetches JSON and passes the COMMANDS
 * array to processCommands. processCommands creates each command through
 * CommandScheduler.createCommand and then dispatches it by noun. Any exception during the run is
 * recorded to Crashlytics and logged with its stack trace.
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
import app.task.Task;
import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetch any outstanding commands from the commands manifest on the portal.
 */
public class FetchCommandsTask extends NetworkTask {
    private static final String TAG = FetchCommandsTask.class.getSimpleName();

    /**
     * Fetch command list and process them.
     */
    public FetchCommandsTask(Bundle bundle) {
        super(bundle, 19);
    }

    /**
     * Entries are handled independently. A non-object entry, or one that createCommand rejects, is
     * logged and skipped, and the loop carries on.
     */
    private void processCommands(JSONArray commands) {
        for(int i = 0; i < commands.length(); i++) {
            JSONObject commandItem = commands.optJSONObject(i);
            if (commandItem == null) {
                Logger.logWarning(TAG, "Received invalid json command object");
                continue;
            }

            Logger.logDebug(TAG + " processingCommand: ", commandItem.toString());

            // Missing numeric fields default to -1 and a missing VALUE defaults to the empty
            // string. The full JSON text of the entry is kept as the rationale.
            long queueId = commandItem.optLong("COMMAND_QUEUE_ID", -1L);
            int noun = commandItem.optInt("NOUN_CODE", -1);
            int verb = commandItem.optInt("VERB_CODE", -1);
            int adj = commandItem.optInt("ADJ_CODE", -1);
            String value = commandItem.optString("VALUE", "");
            String rationale = commandItem.toString();

            Command command = CommandScheduler.createCommand(queueId, noun, verb, adj, value, rationale);
            if (command == null) {
                Logger.logWarning(TAG, "Unable to store and process new command request: " + commandItem.toString());
                continue;
            }

            CommandScheduler.dispatchByNoun(command);
        }
    }

    @Override
    public void runNetworkTask() {
        try {
            final Context context = AppReve.getInstance2().getApplicationContext();
            String commandUrl = store.getPortalUrl();
            String urlSuffix = store.getUrlSuffix();
            // Called before the URL check, so it runs even when the task then returns for lack of
            // a URL.
            rebuildEncryptor();

            if (commandUrl == null || commandUrl.isEmpty()) {
                Logger.logWarning(TAG, "Command URL is not defined. Cannot ack commands from the Command Portal.");
                return;
            }

            // Joins base and path with exactly one slash. A base ending in / gets the path
            // appended directly; otherwise a / is inserted. urlSuffix always goes last.
            if (commandUrl.endsWith("/"))
                commandUrl += context.getString(R.string.URL_GETCOMMANDS) + urlSuffix;
            else
                commandUrl += "/" + context.getString(R.string.URL_GETCOMMANDS) + urlSuffix;

            JSONObject response = this.fetchJson(commandUrl);

            if (response == null) {
                Logger.logWarning(TAG, "null json returned for " + commandUrl);
                return;
            }

            Logger.logError(TAG, response.toString());

            JSONArray commands = response.optJSONArray("COMMANDS");
            // A missing or empty COMMANDS array ends the run without calling processCommands.
            if (commands == null || commands.length() == 0) {
                Logger.logDebug(TAG, "No Commands to process");
                return;
            }

            processCommands(commands);

        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail(TAG, e.getMessage(), Task.stackTraceToString(e.getStackTrace()));
        }
    }
}
