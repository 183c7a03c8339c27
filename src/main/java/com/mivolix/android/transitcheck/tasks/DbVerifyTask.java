/*
 * Fetches the portal's table version list and compares each eligible table's local row count and
 * timestamp with the reported values. Tables that differ get reload tasks scheduled.
 * runNetworkTask() drives the flow: loadVersionInfo() supplies the VERSIONS array, isVerifiable()
 * filters names, and hasRowCount() and isUpToDate() test them. Mismatched names collect in a map
 * that is then turned into scheduled tasks. Every run ends by inserting a TimeProcessed row of
 * type 4 with the current time, whether or not the server answered or anything was scheduled.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.InspectionTypeDao;
import com.mivolix.android.transitcheck.inspection.TemplateImage;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.DbVersion;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.core.db.room.TimeProcessed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.TransitCheckApplication;
import app.database.Staff;
import app.scheduler.TaskScheduler;
import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;
import app.util.RefreshThrottle;

/**
 * Compares local tables with the versions reported by the portal and schedules reloads for outdated tables.
 */
public class DbVerifyTask extends NetworkTask {
    private static final String TAG = DbVerifyTask.class.getSimpleName();

    public DbVerifyTask(Bundle bundle) {
        super(bundle, 17);
    }

    /**
     * Picks the local row count by table name and compares it with the portal's count. matches()
     * takes a regular expression, so these literal names act as whole-string equality. An unknown
     * name yields -1, which never equals count because the caller only passes counts above zero.
     */
    private boolean hasRowCount(String table, int count) {
        return (table.matches("STAFF") ? Staff.getRowCount()
                : table.matches("VEHICLES") ? Vehicle.getRowCount()
                : table.matches("TP_INSPECTION_TEMPLATES") ? TemplateStore.getRowCount()
                : table.matches("TP_IMAGES") ? TemplateImage.getRowCount()
                : table.matches(DbVersion.INSPECTION_TYPES_TABLE) ? InspectionTypeDao.getRowCount() : -1) == count;
    }

    /**
     * Only names passing this filter can reach the reload map, so it decides which tables are ever
     * checked.
     */
    private boolean isVerifiable(String table) {
        return table.matches("TP_IMAGES") || table.matches(DbVersion.INSPECTION_TYPES_TABLE);
    }

    /**
     * Both stamps are parsed with pattern yyyyMMddHHmmss and compared as numbers, so equal stamps
     * and a newer local stamp both count as up to date.
     */
    private boolean isUpToDate(String localDate, String serverDate) {
        return DateUtils.parseDate(localDate, "yyyyMMddHHmmss") >= DateUtils.parseDate(serverDate, "yyyyMMddHHmmss");
    }

    /**
     * Returns the non-empty VERSIONS array, or null when the fetch throws, the response is null,
     * the array is missing or empty, or reading it fails. Every case except a null response is
     * logged.
     */
    private JSONArray loadVersionInfo() {
        Context applicationContext = AppReve.getInstance().getApplicationContext();
        String url = store.getBaseUrl() + applicationContext.getString(R.string.URL_GETVERSIONS);
        JSONArray array = null;
        JSONObject object;
        try {
            object = fetchJson(url);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG + " loadVersionInfo()", e.getMessage());
            return null;
        }
        if (object != null) {
            try {
                JSONArray versions = object.optJSONArray("VERSIONS");
                if (versions != null && versions.length() > 0) {
                    array = versions;
                } else {
                    Logger.logWarning(TAG + " TaskVerifyDb",
                            "Unable to retrieve versions, getting an error: " + object.toString());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logError(TAG + " TaskVerifyDb", e.getMessage());
            }
        }
        return array;
    }

    @Override
    public void runNetworkTask() {
        JSONArray array = loadVersionInfo();
        // Used as a set of table names: storing the name as both key and value keeps a single
        // entry even if the portal lists a table twice.
        HashMap map = new HashMap<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    Locale locale = Locale.US;
                    // The keys are looked up as OBJECT_NAME, OBJECT_DATE and OBJECT_COUNT. The
                    // name is upper-cased, so later comparisons with upper-case table names hold
                    // whatever casing the portal sends.
                    String name = object.optString("object_name".toUpperCase(locale), "").toUpperCase(locale);
                    if (!name.isEmpty()) {
                        String date = object.optString("object_date".toUpperCase(locale), "");
                        int count = object.optInt("object_count".toUpperCase(locale), -1);
                        DbVersion version = DbVersion.getByObjectName(database, name);
                        // An entry is checked only when a local DbVersion row exists, the name
                        // passes isVerifiable(), and the portal sent a date and a count above
                        // zero; every other entry is skipped without logging.
                        if (version != null && isVerifiable(name) && !date.isEmpty() && count > 0) {
                            boolean countMatches = hasRowCount(name, count);
                            boolean upToDate = isUpToDate(version.getObjectDate(), date);
                            // A table needs reloading if either its row count or its version date
                            // disagrees, and each reason is logged separately.
                            if (!countMatches || !upToDate) {
                                if (!countMatches) {
                                    Logger.logWarning(TAG + " TVDb",
                                            "Invalid row count -- " + name + " T: " + version.getObjectCount() + " P: " + count);
                                }
                                if (!upToDate) {
                                    Logger.logWarning(TAG + " TVDb",
                                            "Does not have latest version -- " + name + " T: " + version.getObjectDate() + " P: " + date);
                                }
                                map.put(name, name);
                            }
                        }
                    }
                }
            }
        } else {
            Logger.logInfo(TAG + " TaskVerifyDb", "Null response from server");
        }
        ArrayList<String> list = new ArrayList<>();
        if (map.size() > 0) {
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) ((Map.Entry) iterator.next()).getKey();
                if (key != null) {
                    TaskScheduler scheduler;
                    Integer taskType;
                    Bundle bundle;
                    // Each named table gets its own task type scheduled in TRANSIT_CHECK mode;
                    // names containing MD are instead batched into one list task further down.
                    if (key.equals("STAFF")) {
                        Logger.logInfo(TAG + " TVDb", "Get all staff");
                        scheduler = AppReve.getInstance().getTaskScheduler();
                        taskType = 30;
                        bundle = new Bundle();
                        scheduler.schedule(TaskFactory.create(taskType, bundle),
                                TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                    } else if (key.equals("VEHICLES")) {
                        Logger.logInfo(TAG + " TVDb", "Get all vehicles");
                        scheduler = AppReve.getInstance().getTaskScheduler();
                        taskType = 29;
                        bundle = new Bundle();
                        scheduler.schedule(TaskFactory.create(taskType, bundle),
                                TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                    } else if (key.equals("TP_INSPECTION_TEMPLATES")) {
                        Logger.logInfo(TAG + " TVDb", "Get all templates");
                        scheduler = AppReve.getInstance().getTaskScheduler();
                        taskType = 15;
                        bundle = new Bundle();
                        scheduler.schedule(TaskFactory.create(taskType, bundle),
                                TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                    } else if (!key.equals("TP_IMAGES")) {
                        if (key.contains("MD")) {
                            Logger.logInfo(TAG + " TVDb", "Get table " + key);
                            list.add(key.toLowerCase(Locale.US));
                        }
                    } else if (RefreshThrottle.isStale(3)) {
                        Logger.logInfo(TAG + " TVDb", "Get all images");
                        scheduler = AppReve.getInstance().getTaskScheduler();
                        taskType = 27;
                        bundle = new Bundle();
                        scheduler.schedule(TaskFactory.create(taskType, bundle),
                                TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                    }
                }
                // Removing each entry once handled leaves the map empty when the loop ends.
                iterator.remove();
            }
        }
        // All collected MD names go into one task 38 under URL_LIST.
        if (list.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("URL_LIST", list);
            AppReve.getInstance().getTaskScheduler()
                    .schedule(TaskFactory.create(38, bundle), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }
        TimeProcessed syncHistory = new TimeProcessed();
        syncHistory.setType(4);
        syncHistory.setTime(System.currentTimeMillis());
        TransitCheckApplication.getInstance().getAppDatabase().getTimeProcessedDao().insert(syncHistory);
    }
}
