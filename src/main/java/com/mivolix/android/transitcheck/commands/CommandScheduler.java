/*
 * Turns stored commands into scheduled tasks. processPendingCommands first clears completed
 * commands and then loads the rest. Commands in state 0 or 1 go through dispatchByNoun, which
 * checks the verb and adjective pair for the noun. validateAndExecute then works out a delay and
 * executeCommand builds and schedules the task for that noun. createCommand stores a new command
 * in state 0, and failCommand records a failure state. Both, like commands in state 2 or 3,
 * schedule a type-20 task carrying the command id.
 */
package com.mivolix.android.transitcheck.commands;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Command;
import com.mivolix.android.transitcheck.services.TaskFactory;

import app.scheduler.TaskScheduler;
import app.task.Task;
import app.util.DateUtils;
import app.util.Logger;
import app.util.XorCipher;

/**
 * Stores commands, checks their verb and adjective against the noun
 * and schedules the task that carries each command out.
 */
public class CommandScheduler {

    private static final String LOG_TAG = "a";

    public static void processPendingCommands() {

        // Clearing runs before the load, so whatever clearCompleted removes is never in
        // commandList.
        Command.clearCompleted();

        // A null or empty result skips the loop, so nothing is scheduled.
        Command[] commandList = Command.loadCommands(null);

        if (commandList != null && commandList.length > 0) {

            for(Command command :  commandList){
                // states 0 and 1 are dispatched by noun, states 2 and 3 are queued again
                if(command.getState() == 0 || command.getState() == 1) {
                    dispatchByNoun(command);
                } else if(command.getState() == 2 || command.getState() == 3) {
                    // These commands are not checked again; only the type-20 task is rescheduled
                    // for their id. Commands in any other state are skipped.
                    enqueueCommandTask(command.getCommandId());
                }
            }
        }
    }

    /**
     * Returns whole seconds from now until a yyyyMMddHHmmss date, so a past date gives a negative
     * number. Any parse or arithmetic exception returns -999 instead.
     */
    private static int secondsUntil(String date)  {
        int seconds = 0;
        try {
            Long parsedDate = DateUtils.parseDate(date, "yyyyMMddHHmmss");
            Long currentDate  = System.currentTimeMillis();

            // Integer division truncates toward zero: a date 90,500 ms ahead gives 90, and one 500
            // ms in the past gives 0.
            seconds = (int) ((parsedDate - currentDate) / 1000);
        } catch (Exception pe) {
            FirebaseCrashlytics.getInstance().recordException(pe);
            Logger.logFatal(LOG_TAG, "Unable to parse seconds out date");
            // -999 marks a date that could not be parsed
            seconds = -999;
        }

        return seconds;
    }

    /**
     * Both codes must match. On a mismatch the command is failed with status 3, which reschedules
     * its type-20 task through failCommand when the store update succeeds.
     */
    private static boolean isValidVerbAdjective(int expectedVerb, int expectedAdjective, Command command) {

        //if it's not the right verb and adjective, then fail the command

        boolean result = false;

        if(command.getVerbCode() == expectedVerb && command.getAdjCode() == expectedAdjective) {
            result = true;
        } else {
            Logger.logWarning(LOG_TAG, "Invalid Verb or Adjective for command: " + command.getJson());
            failCommand(command.getCommandId(), 3, "Invalid Verb or Adjective");
        }

        return result;
    }

    /**
     * Returns null when any code is -1, value is empty or the insert fails. The arguments must not
     * be null, since the check unboxes the codes and calls isEmpty on value.
     */
    public static Command createCommand(Long queueId, Integer nounCode, Integer verbCode,
                                        Integer adjective, String value, String rawData) {


        Command command = null;

        if(queueId != -1 && nounCode != -1 && verbCode != -1 && adjective != -1 && !value.isEmpty()) {

            command = new Command(AppReve.getInstance().getBackupDatabase());

            command.setQueueId(queueId);
            // State 0 is one of the states that processPendingCommands dispatches by noun.
            command.setState(0);
            command.setVerbCode(verbCode);
            command.setNounCode(nounCode);
            command.setAdjCode(adjective);
            command.setValue(value);
            command.setJson(rawData);
            command.setMessage("");

            long commandId = command.insert();

            // Only a non-negative id from insert counts as stored; otherwise the method returns
            // null.
            if(commandId > -1) {
                command.setCommandId(commandId);
                enqueueCommandTask(commandId);
            } else {
                Logger.logWarning(LOG_TAG + " Command Util", "Unable to store command with queue id " + queueId);
                command = null;
            }

        } else {
            Logger.logWarning(LOG_TAG, "Unable to create new command due to invalid parameters: " + rawData);
        }

        return command;
    }

    /**
     * Nouns 2 and 15 choose the expected pair by verb. With any other verb, neither branch runs,
     * and the command is neither executed nor failed here.
     */
    public static void dispatchByNoun(Command command) {

        int nounCode = command.getNounCode();
        int verbCode = command.getVerbCode();

        // each noun expects its own verb and adjective pair
        switch (nounCode) {

            case 1:
                validateAndExecute(7, 7, command);
                break;
            case 2:
                if(verbCode == 6) {
                    validateAndExecute(6, 7, command);
                }
                else if(verbCode == 5) {
                    validateAndExecute(5, 7, command);
                }
                break;
            case 9:
                validateAndExecute(2, 1, command);
                break;
            case 10:
            case 11:
            case 12:
                validateAndExecute(1, 7, command);
                break;
            case 14:
                validateAndExecute(7, 7, command);
                break;
            case 15:
                if(verbCode == 3) {
                    // Adjective 8 is not 7, so validateAndExecute computes no delay and noun 15
                    // with verb 3 runs immediately.
                    validateAndExecute(3, 8, command);
                }
                else if(verbCode == 4) {
                    validateAndExecute(4, 7, command);
                }
                break;
            case 16:
                validateAndExecute(2, 2, command);
                break;
            case 17:
                validateAndExecute(2, 10, command);
                break;
            case 18:
            case 22:
                validateAndExecute(1, 7, command);
                break;
            case 19:
                validateAndExecute(2, 11, command);
                break;
            case 20:
                validateAndExecute(2, 12, command);
                break;
            case 21:
                validateAndExecute(8, 7, command);
                break;
            default:
                Logger.logWarning(LOG_TAG, "Invalid command noun provided for portal id: " + command.getQueueId());
                // Unknown nouns get status 3, the same status used for a bad verb, adjective or
                // time.
                failCommand(command.getCommandId(), 3, "Unknown command noun");
        }
    }

    /**
     * Nouns 10, 11, 12, 18 and 22 map to their own task types. Every other handled noun builds
     * type 99 and differs only by START_REASON, which depends on noun and, for nouns 2 and 15, on
     * verb.
     */
    private static void executeCommand(Command command, int seconds) {

        Bundle bundle = new Bundle();
        // The key is queue_id, but the value stored under it is the command id.
        bundle.putLong("queue_id", command.getCommandId());

        Task task = null;

        switch(command.getNounCode()) {

            case 1:
                bundle.putInt("START_REASON", 3);
                task = TaskFactory.createTask(99, bundle);
                break;
            case 2:
                if(command.getVerbCode() == 6) {
                    bundle.putInt("START_REASON", 2);
                    task = TaskFactory.createTask(99, bundle);
                } else if(command.getVerbCode() == 5) {
                    bundle.putInt("START_REASON", 4);
                    task = TaskFactory.createTask(99, bundle);
                }
                break;
            case 9:
                bundle.putInt("START_REASON", 10);
                task = TaskFactory.createTask(99, bundle);
                break;
            case 10:
                task = TaskFactory.createTask(15, bundle);
                break;
            case 11:
                task = TaskFactory.createTask(29, bundle);
                break;
            case 12:
                task = TaskFactory.createTask(30, bundle);
                break;
            case 14:
                bundle.putInt("START_REASON", 7);
                task = TaskFactory.createTask(99, bundle);
                break;
            case 15:
                if(command.getVerbCode() == 3) {
                    bundle.putInt("START_REASON", 9);
                    task = TaskFactory.createTask(99, bundle);
                } else if(command.getVerbCode() == 4) {
                    bundle.putInt("START_REASON", 8);
                    task = TaskFactory.createTask(99, bundle);
                }
                break;
            case 16:
                bundle.putInt("START_REASON", 11);
                task = TaskFactory.createTask(99, bundle);
                break;
            case 17:
                bundle.putInt("START_REASON", 12);
                task = TaskFactory.createTask(99, bundle);
                break;
            case 18:
                task = TaskFactory.createTask(23, bundle);
                break;
            case 19:
                bundle.putInt("START_REASON", 13);
                task = TaskFactory.createTask(99, bundle);
                break;
            case 20:
                bundle.putInt("START_REASON", 14);
                task = TaskFactory.createTask(99, bundle);
                break;
            case 21:
                bundle.putInt("START_REASON", 16);
                task = TaskFactory.createTask(99, bundle);
                break;
            case 22:
                task = TaskFactory.createTask(27, bundle);
                break;
            default:
                Logger.logWarning(LOG_TAG, "processNoun is not configured: " + command.getNounCode());
                break;
        }

        if(task != null){

            TaskScheduler taskScheduler = AppReve.getInstance().getAppSession();

            // A zero delay, used for adjectives other than 7, runs immediately, and so does a
            // negative one such as -30 for a time already passed.
            if(seconds > 0) {
                taskScheduler.scheduleDelayed(task, seconds, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
            } else {
                taskScheduler.scheduleImmediate(task, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
            }

        } else {
            // Reached for nouns this switch does not map, and for nouns 2 or 15 with a verb other
            // than their listed ones.
            Logger.logWarning(LOG_TAG, "Unable to create task to execute command: " + XorCipher.decrypt(command.getJson()));
        }
    }

    /**
     * seconds stays 0 unless the adjective is 7. Only the -999 marker from secondsUntil fails the
     * command; any other negative value still executes.
     */
    private static void validateAndExecute(int verb, int adjective, Command command) {

        if(isValidVerbAdjective(verb, adjective, command)) {

            int seconds = 0;
            // adjective 7 means the value holds the time at which to run
            if(command.getAdjCode() == 7) {
                seconds = secondsUntil(command.getValue());
            }

            if(seconds != -999) {
                executeCommand(command, seconds);
            } else {
                failCommand(command.getCommandId(), 3, "Invalid ATTIME value");
            }
        }
    }

    /**
     * Despite the parameter name, every caller passes a command id, and it is stored under
     * queue_id.
     */
    private static void enqueueCommandTask(Long queueId) {

        Bundle bundle = new Bundle();
        bundle.putLong("queue_id", queueId);
        TaskScheduler taskScheduler = AppReve.getInstance().getAppSession();
        taskScheduler.scheduleImmediate(TaskFactory.createTask(20, bundle), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    /**
     * A null message is stored as an empty string.
     */
    public static void failCommand(Long commandId, int status, String message) {

        if(message == null) {
            message = "";
        }

        // The task is rescheduled only when the store reports success and status is below 9. For
        // example, status 3 triggers a reschedule, while 9 or higher does not.
        if((Command.updateCommandState(AppReve.getInstance().getBackupDatabase(),commandId, status, message)) && (status < 9)) {
            enqueueCommandTask(commandId);
        }
    }

}
