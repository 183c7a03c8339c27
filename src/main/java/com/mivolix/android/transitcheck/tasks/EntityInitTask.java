/*
 * Runs the device's first-time setup on a background thread. It fetches the entity configuration
 * for the init key, stores the returned URLs, IDs and options in ConfigStore, then registers the
 * device and, on success, queues follow-up tasks and downloads the logos. run drives these steps
 * in order. initEntity must succeed before registerDevice, because registerDevice builds its URL
 * from the base URL that initEntity saves. Progress and failures are broadcast as TokenPair events
 * on the default EventBus, and statusMessage carries failure text from the helpers back to run. A
 * ConfigStore flag makes run return at once when that flag is already set.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.tokens.TokenPair;

import app.database.ConfigStore;
import app.forms.actions.FormActions;
import net.jalvovia.HttpRequests;
import app.scheduler.TaskScheduler;
import app.task.Task;
import app.util.DeviceInfo;
import app.util.IvCipher;
import app.util.LogoLoader;
import app.util.Logger;
import app.util.DeviceInfo2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Thread so the network calls run off the caller's thread; it must be launched with
 * start(), because calling run() directly executes the whole setup on the calling thread.
 */
public class EntityInitTask extends Thread
{
    private static final String TAG = EntityInitTask.class.getSimpleName();
    /**
     * Init key given by the caller: appended to the init URL, substituted into the
     * device-registration URL and saved as the init key in run.
     */
    private final String entityKey;
    /**
     * Assigned in registerDevice and then passed to the registration POST and the logo downloads
     * in run; initEntity runs before that assignment, so the init request receives whatever the
     * field holds at that point.
     */
    private IvCipher requestCallback;
    private final Context appContext;
    private final ConfigStore settings;
    /**
     * Failure text set by initEntity or registerDevice; run appends it to the INIT_FAILED event
     * only when initEntity returns false.
     */
    private String statusMessage;

    public EntityInitTask(String initKey) {
        this.entityKey = initKey;
        this.appContext = (AppReve.getInstance().getApplicationContext());
        // One ConfigStore instance is used for every read and write in this class, so values saved
        // by initEntity are read back by registerDevice and run.
        this.settings = new ConfigStore();
    }

    /**
     * Returns true only when the response holds a RESULTS array whose first element is an object;
     * the URL is URL_INIT with the key appended directly, e.g. key ABC123 is added with no
     * separator. A missing RESULTS array is treated as a server error payload, while request or
     * parse exceptions are logged, reported to Crashlytics and return false.
     */
    private boolean initEntity()
    {
        String url = appContext.getString(R.string.URL_INIT) + entityKey;
        String serverResponse;
        try
        {
            // Any exception from the request ends init with false; statusMessage is not changed on
            // this path.
            serverResponse = HttpRequests.getString(url, requestCallback, settings);
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
            return false;
        }

        if (serverResponse != null && !serverResponse.isEmpty())
        {
            try
            {
                // Text that is not valid JSON throws here and lands in the catch below, so
                // parseErrorObject is only reached with text that already parsed as an object.
                JSONObject json = new JSONObject(serverResponse);
                JSONArray results = json.optJSONArray("RESULTS");
                if(results != null)
                {
                    // Only the first result is used; any further entries are ignored.
                    JSONObject initItem = results.optJSONObject(0);
                    if(initItem != null)
                    {
                        // Missing keys fall back to 0 or an empty string, and the saves below skip
                        // those fallbacks, so a field absent from the response is not written by
                        // this call.
                        int entityId = initItem.optInt("ENTITY_ID", 0);
                        String entKey =  initItem.optString("ENTITY_KEY_PLAIN", "");
                        String primaryUrl =  initItem.optString("PRIMARY_URL", "");
                        String secondaryUrl =  initItem.optString("LOGO_URL", "");
                        String primaryLogoUrl =  initItem.optString("PRIMARY_LOGO_URL", "");
                        String tertiaryUrl = initItem.optString("TERTIARY_URL", "");
                        String helpFile = initItem.optString("HELP_FILE_URL", "");
                        JSONArray initOptions =  initItem.optJSONArray("OPTIONS");

                        EventBus.getDefault().post(new TokenPair("INIT_PROGRESS", "Saving group settings"));
                        if(!primaryUrl.isEmpty()) settings.setBaseUrl(primaryUrl);
                        if(entityId > 0) settings.setEntity(Integer.toString(entityId));
                        // String.matches must match the whole value, so only a value exactly equal
                        // to LOGO_NOT_DEFINED is treated as the no-logo placeholder and skipped.
                        if(!secondaryUrl.isEmpty() && !secondaryUrl.matches("LOGO_NOT_DEFINED")) settings.setSecondaryLogoUrl(secondaryUrl);
                        if(!tertiaryUrl.isEmpty()) settings.setCommandUrl(tertiaryUrl);
                        if(!entKey.isEmpty()) settings.setEntityKey(entKey);
                        if(!primaryLogoUrl.isEmpty() && !primaryLogoUrl.matches("LOGO_NOT_DEFINED")) settings.setPrimaryLogoUrl(primaryLogoUrl);

                        saveOptions(initOptions);

                        // The help file is fetched by a separately scheduled task that receives
                        // the URL under the URL key; it is queued before INIT_COMPLETE is posted.
                        if(!helpFile.isEmpty())
                        {
                            Bundle myTaskData = new Bundle();
                            myTaskData.putString("URL", helpFile);
                            TaskScheduler appSession = AppReve.getInstance().getAppSession();
                            Task helpFileTask = TaskFactory.createTask(5, myTaskData);
                            appSession.scheduleImmediate(helpFileTask, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                        }

                        // Let anyone listening know that we are good to go
                        EventBus.getDefault().post(new TokenPair("INIT_COMPLETE", "Entity Initialized"));
                        return true;
                    }
                    else
                    {
                        // A RESULTS array whose first element is missing or not an object is
                        // reported as a plain progress event, not as INIT_PROGRESS_FAILED.
                        statusMessage = "NO DATA RETURNED FROM SERVER";
                        EventBus.getDefault().post(new TokenPair("INIT_PROGRESS", statusMessage));
                    }
                }
                else
                {
                    // Without RESULTS the reply is read as an error payload: the first ERRORS
                    // entry's MSG_DESC becomes the message, with a generic text when the entry or
                    // the field is absent.
                    JSONObject errorObj = parseErrorObject(serverResponse);
                    if(errorObj != null)
                    {
                        statusMessage = errorObj.optString("MSG_DESC", "Unknown error returned from server.");
                    }
                    else
                    {
                        statusMessage = "Unknown error returned from server.";
                    }

                    EventBus.getDefault().post(new TokenPair("INIT_PROGRESS_FAILED", statusMessage));
                }
            }
            catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, ex.getMessage());
                // The exception message becomes the status, so run's event reads INIT CALL FAILED:
                // followed by it; a null message is concatenated as the text null.
                statusMessage = ex.getMessage();
                EventBus.getDefault().post(new TokenPair("INIT_PROGRESS", ex.getMessage()));
            }
        }
        else
        {
            statusMessage = "Server sent null or an empty data object back to tablet.";
            EventBus.getDefault().post(new TokenPair("INIT_PROGRESS", statusMessage));
        }

        return false;
    }

    /**
     * Posts the device description to the registration endpoint and saves the returned device ID
     * and entity label. It must run after initEntity, because the URL starts with the base URL
     * initEntity stored. Returns true only when RESULTS has an object as its first element; error
     * payloads, empty responses and exceptions set statusMessage, post an event and return false.
     */
    private boolean registerDevice()
    {
        String serverResponse = null;
        TokenPair tp;
        // The URL_SUB1 token inside URL_INITDEVICE is replaced by the init key and the stored base
        // URL is prefixed; e.g. if the token is SUB, a template register/SUB becomes base +
        // register/K for key K.
        String url = settings.getBaseUrl() + appContext.getString(R.string.URL_INITDEVICE).replace(appContext.getString(R.string.URL_SUB1), entityKey);
        try
        {
            JSONObject deviceInitData = new JSONObject();

            String appVersion = DeviceInfo.getAppVersion();
            String softwareVersion = DeviceInfo.getOsVersion();
            String osVendor = Build.MANUFACTURER;
            String hardwareVersion = Build.MODEL;
            int screenSize = appContext.getResources().getConfiguration().smallestScreenWidthDp;
            // Upper-casing with Locale.US keeps the text independent of the device language; e.g.
            // vendor acme and model tab-8 give ACME | TAB-8.
            String deviceDesc = osVendor.toUpperCase(Locale.US) + " | " + hardwareVersion.toUpperCase(Locale.US);
            String androidId = DeviceInfo.getAndroidId();
            String deviceLockID = DeviceInfo.getSerialNumber();

            EventBus.getDefault().post(new TokenPair("INIT_PROGRESS", "Device Object created"));

            // Create the JSON object that describes the device
            deviceInitData.put("META_DATA", deviceDesc);
            deviceInitData.put("DEVICE_SERIAL_NO", deviceLockID);
            deviceInitData.put("DEVICE_ANDROID_ID", androidId);
            deviceInitData.put("DEVICE_OS_VERSION", softwareVersion);
            deviceInitData.put("DEVICE_SOFTWARE_VERSION", appVersion);
            deviceInitData.put("DEVICE_MIN_WIDTH", screenSize);

            EventBus.getDefault().post(new TokenPair("INIT_PROGRESS", "Requesting Device Registration"));

            // Post the device data as a URL-encoded form field and get back the response
            requestCallback = new IvCipher();
            // If encoding fails the body stays empty and the POST is still sent.
            String tmpStr = "";
            try
            { tmpStr = "json=" + URLEncoder.encode(deviceInitData.toString(), "UTF-8"); }
            catch (UnsupportedEncodingException uee)
            {
                FirebaseCrashlytics.getInstance().recordException(uee);
                Logger.logFatal(TAG, "Unable to encode payload" + uee.getMessage());
            }

            serverResponse = HttpRequests.postForm(url, requestCallback, settings, tmpStr);

        }
        catch (Exception ex)
        {
            // Any failure building or posting the payload leaves serverResponse null, which sends
            // control to the empty-response branch below; that branch then overwrites this
            // statusMessage.
            Logger.logFatal(TAG, ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
            statusMessage = "EXCEPTION REGISTERING TABLET: " + ex.getMessage();
            EventBus.getDefault().post(new TokenPair("INIT_PROGRESS", ex.getMessage()));
            serverResponse = null;
        }

        // Requesting the server to register the device returned a non empty response
        if (serverResponse != null && !serverResponse.isEmpty())
        {
            try
            {
                JSONObject json = new JSONObject(serverResponse);
                JSONArray results = json.optJSONArray("RESULTS");
                if(results != null)
                {
                    JSONObject initItem = results.optJSONObject(0);
                    if(initItem != null)
                    {
                        // DEVICE_ID defaults to -1 and only positive IDs are saved, so a missing
                        // or zero ID still lets the method return true.
                        int deviceId = initItem.optInt("DEVICE_ID", -1);
                        // optString returns the default only when the key is missing; a present
                        // but empty value reaches the else branch below and gets the second
                        // fallback label.
                        String entAbbr =  initItem.optString("ENTITY_ABBR", "Transit Check"); // get back the entAbbr

                        // Save the deviceId
                        if(deviceId > 0) settings.setDevice(Integer.toString(deviceId));

                        if(entAbbr != null && !entAbbr.isEmpty())
                        {
                            settings.setEntityDesc(entAbbr);
                        }
                        else
                        {
                            settings.setEntityDesc("TransitCheck - Example Corp");
                        }

                        return true;
                    }
                }
                else
                {
                    // Same error-payload handling as initEntity; run reports only a fixed DEVICE
                    // REGISTRATION FAILED text, so this message reaches listeners only through
                    // this event.
                    JSONObject errorObj = parseErrorObject(serverResponse);
                    if(errorObj != null)
                    {
                        statusMessage = errorObj.optString("MSG_DESC", "Unknown error returned from server.");
                    }
                    else
                    {
                        statusMessage = "Unknown error returned from server.";
                    }

                    EventBus.getDefault().post(new TokenPair("INIT_PROGRESS_FAILED", statusMessage));
                }
            }
            catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, ex.getMessage());
                statusMessage = "EXCEPTION GATHER TABLET DATA: " + ex.getMessage();
                tp = new TokenPair("INIT_PROGRESS", ex.getMessage());
                EventBus.getDefault().post(tp);
            }
        }
        else
        {
            statusMessage = "Server sent null or an empty data object back to tablet.";
            tp = new TokenPair("INIT_PROGRESS", "Server sent null or an empty data object back to tablet.");
            EventBus.getDefault().post(tp);
        }

        return false;
    }

    /**
     * Re-parses the raw response and returns the first object in its ERRORS array, or null when
     * the array is missing, empty or starts with a non-object, or when the text is not valid JSON,
     * which is also logged and reported.
     */
    @Nullable
    private JSONObject parseErrorObject(String json)
    {
        JSONObject errorObj = null;
        // try to parse the first entry of the error node returned by the server
        try
        {
            JSONObject receivedObj = new JSONObject(json);
            JSONArray errorArray = receivedObj.optJSONArray("ERRORS");
            if(errorArray != null)
            {
                errorObj = errorArray.optJSONObject(0);
            }
        }
        catch (JSONException jsonException)
        {
            FirebaseCrashlytics.getInstance().recordException(jsonException);
            Logger.logFatal(TAG, jsonException.getMessage());
        }

        return errorObj;
    }

    /**
     * Stores only the LONGPOLLING and TABLETTIMEOUT options and ignores any other OPTION_ABBR;
     * matches compares the whole name, so LONGPOLLING_V2 does not count. Missing OPTION_VALUE
     * falls back to 1 and 15, and entries that are not JSON objects are logged and skipped.
     */
    private void saveOptions(@NonNull JSONArray options)
    {
        EventBus.getDefault().post(new TokenPair("INIT_PROGRESS", "Saving Entity Options."));

        for (int i = 0; i < options.length(); i++)
        {
            JSONObject object = options.optJSONObject(i);
            if (object != null)
            {
                String optionName = object.optString("OPTION_ABBR", "");
                if (optionName.matches("LONGPOLLING"))
                {
                    String defaultVal = object.optString("OPTION_VALUE", "1"); //Default to 1 if not found.
                    settings.setOption("LONGPOLLING", defaultVal);
                }
                // Not an else-if, so each entry is tested against both names; one string cannot
                // equal both, so at most one save happens per entry.
                if (optionName.matches("TABLETTIMEOUT"))
                {
                    String defaultVal = object.optString("OPTION_VALUE", "15");
                    settings.setOption("TABLETTIMEOUT", defaultVal);
                }
            }
            else Logger.logWarning(TAG, "Options array is null");

        }
    }

    /**
     * Saves the installed package's versionCode through setPreviousVersion; if the package manager
     * cannot find this package, -1 is stored instead so the setting is still written.
     */
    private void saveAppVersion()
    {
        try
        {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            int version = pInfo.versionCode;
            settings.setPreviousVersion(version);
        }
        catch (PackageManager.NameNotFoundException nnfEx)
        {
            FirebaseCrashlytics.getInstance().recordException(nnfEx);
            Logger.logFatal(TAG, nnfEx.getMessage());
            settings.setPreviousVersion(-1);
        }
    }

    /**
     * Checks the running flag, clears settings, saves the key, checks connectivity, then calls
     * initEntity and registerDevice and, on success, queues the follow-up work. Each failure after
     * the flag check posts INIT_FAILED with a reason; the early return for a set flag posts
     * nothing.
     */
    public void run()
    {
        // If the initRunning flag is true then an init operation is already running.
        if(settings.getInitRunning()) return;

        settings.setInitRunning(true);
        // clear() runs before the init key is saved, so the key written for this run is not
        // removed by it.
        settings.clear();

        // Save the init key
        settings.setInitKey(entityKey);

        // Determine if we have a data connection
        int conn = DeviceInfo2.getConnectionType();
        // A connection type of 0 is treated as offline, as the event text states, and no network
        // call is made.
        if(conn == 0)
        {
            EventBus.getDefault().post(new TokenPair("INIT_FAILED", "No data or WiFi connection"));
        }
        else
        {
            // A false result leaves the reason in statusMessage, which the else branch below
            // appends to its event.
            if(initEntity())
            {
                EventBus.getDefault().post(new TokenPair("INIT_PROGRESS", "Registering Device"));
                // registerDevice depends on the base URL saved by initEntity; the requestCallback
                // it creates is reused by the logo downloads below.
                if(registerDevice())
                {
                    Bundle myTaskData = new Bundle();
                    ArrayList<String> urlList = new ArrayList<>();

                    urlList.add("mde_inspection_types");
                    urlList.add("md_insp_item_photo");
                    urlList.add("md_device_flags");
                    urlList.add("md_staff_flags");
                    urlList.add("md_command_nouns");
                    urlList.add("md_command_verbs");
                    urlList.add("md_command_adj");

                    myTaskData.putStringArrayList("URL_LIST", urlList);

                    // Schedule the next task
                    TaskScheduler appSession = AppReve.getInstance().getAppSession();
                    // The numbers given to TaskFactory.createTask select which task is built;
                    // tasks are queued with scheduleImmediate in the order 38, 30, 29, 15, and the
                    // logo downloads run on this thread between the first and the rest.
                    Task nextTask = TaskFactory.createTask(38, myTaskData);
                    appSession.scheduleImmediate(nextTask, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                    // Get the directory to store the logo files
                    File logoDirectory = LogoLoader.getLogoDirectory();

                    // A failed mkdirs is only logged; the downloads below are still attempted.
                    if(!logoDirectory.exists())
                    {
                        if(!logoDirectory.mkdirs())
                        {
                            Logger.logFatal(TAG, "Unable to create directory to store logo images");
                        }
                    }

                    File primaryLogoFile = LogoLoader.getLogoFile("primary_logo.png");
                    // Downloads run synchronously on this thread, using the logo URLs initEntity
                    // stored and the requestCallback created in registerDevice.
                    HttpRequests.downloadFile(settings.getPrimaryLogoUrl(), requestCallback, settings, primaryLogoFile);

                    File secondaryLogoFile = LogoLoader.getLogoFile("secondary_logo.png");
                    HttpRequests.downloadFile(settings.getSecondaryLogoUrl(), requestCallback, settings, secondaryLogoFile);

                    //Queue up the follow-up tasks
                    appSession = AppReve.getInstance().getAppSession();
                    nextTask = TaskFactory.createTask(30, new Bundle());
                    appSession.scheduleImmediate(nextTask, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                    appSession = AppReve.getInstance().getAppSession();
                    nextTask = TaskFactory.createTask(29, new Bundle());
                    appSession.scheduleImmediate(nextTask, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                    appSession = AppReve.getInstance().getAppSession();
                    nextTask = TaskFactory.createTask(15, new Bundle());
                    appSession.scheduleImmediate(nextTask, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                    FormActions.requestRebuild();

                    // Setup is marked complete and the running flag cleared only after every step
                    // above has run; last-init and last-delta times come from two separate clock
                    // reads.
                    settings.setSetupComplete(true);
                    settings.setInitRunning(false);
                    settings.setLastInit(System.currentTimeMillis());
                    settings.setLastDeltaTs(System.currentTimeMillis());
                    saveAppVersion();
                }
                else
                {
                    // Registration failures send a fixed message; the statusMessage set by
                    // registerDevice is not included.
                    EventBus.getDefault().post(new TokenPair("INIT_FAILED", "DEVICE REGISTRATION FAILED"));
                }
            }
            else
            {
                EventBus.getDefault().post(new TokenPair("INIT_FAILED", "INIT CALL FAILED: " + statusMessage));
            }
        }
    }
}
