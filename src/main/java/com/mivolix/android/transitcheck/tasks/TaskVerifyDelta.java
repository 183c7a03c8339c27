/*
 * Pulls every server-side change made since the last delta time and applies it to the local staff,
 * vehicle, inspection template, template image and form data, falling back to scheduling full
 * reload tasks when that is not enough. runNetworkTask drives the whole run. It fetches one delta
 * document, reads the server's row counts into fields, and checks the failed-delta table to see
 * which categories are over their retry limit. It then hands each array to a load method, which
 * fetches per-item JSON through the update methods and records or clears failed-delta rows. The
 * row-count fields must be set before any load or changed check runs, and the processed counters
 * they bump feed buildSummary at the end.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.inspection.DbVersion;
import com.mivolix.android.transitcheck.inspection.TemplateAltImageStore;
import com.mivolix.android.transitcheck.inspection.TemplateFlags;
import com.mivolix.android.transitcheck.inspection.TemplateImage;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.support.ImageManager;
import com.mivolix.android.transitcheck.support.TemplatePictureFile;
import com.mivolix.core.db.room.FailedDeltaDao;
import com.mivolix.core.db.room.TimeProcessed;

import app.cache.delta.DeltaHelper;
import app.cache.delta.DeltaRepository;
import app.core.TransitCheckApplication;
import app.data.forms.FormTemplate;
import app.database.Staff;
import app.forms.actions.FormActions;
import app.scheduler.TaskScheduler;
import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;
import app.util.RefreshThrottle;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be run once per instance. The processed counters and row-count fields are never reset,
 * so they describe only the run that follows construction.
 */
public class TaskVerifyDelta extends NetworkTask {

    // Processing fields
    private static final String logTag = TaskVerifyDelta.class.getSimpleName();
    /**
     * Bumped once per entry that was actually updated or deleted, or skipped because its category
     * is over the limit. buildSummary compares each counter with its array length to decide
     * whether to store a new DbVersion row.
     */
    private int processedVehicles = 0;
    private int processedStaff = 0;
    private int processedTemplates = 0;

    // Delta updates
    private final Context context;
    /**
     * Lower bound of the change window sent to the server. It comes from the last stored delta
     * time, or from the fallbacks chosen in the constructor.
     */
    private Long deltaSince;
    /**
     * Taken before the fetch and saved as the next delta time. Anything changed on the server
     * while this run is working is then requested again next time instead of being skipped.
     */
    private final long syncStartMillis;

    // Failed delta records
    private final FailedDeltaDao database3 = TransitCheckApplication.getInstance().getAppDatabase().getFailedDeltaDao();

    // Row counts reported by the server
    private int staffRowCount;
    /**
     * Each row count is -1 when the server omits it. runNetworkTask's count-only checks skip a -1
     * count, but the checks at the end of the load methods compare it anyway.
     */
    private int vehiclesRowCount;
    private int templatesRowCount;

    /**
     * Read from the same delta response as the counts above, in runNetworkTask.
     */
    private int formsRowCount;
    private int imagesRowCount;

    /**
     * The store used here is inherited from NetworkTask and must already be usable during
     * construction.
     */
    public TaskVerifyDelta(Bundle args) {
        super(args, 23);
        this.context = AppReve.getInstance2().getApplicationContext();
        this.deltaSince = store.getLastDeltaTime();
        this.syncStartMillis = System.currentTimeMillis();

        // A negative stored delta time means none was recorded. The window then starts at the last
        // sync time, or at a fixed default timestamp when that is not positive either.
        if (this.deltaSince < 0) {
            Long updateTime = store.getSyncTime();
            if (updateTime <= 0) {
                updateTime = DateUtils.parseDefault("20180101000001");
            }
            deltaSince = updateTime;
        }
    }

    /**
     * Compares the server's form count with the local FormTemplate count.
     */
    private boolean formsChanged() {
        int formCount = FormTemplate.getRowCount();
        return formsRowCount != formCount;
    }

    /**
     * Updated forms each queue their own rebuild task, and deleted forms are removed locally. A
     * failed delete sends state 1, and an exception while reading an entry sends state 2. The try
     * sits inside the loop, so one bad entry does not stop the rest. Forms do not touch any
     * processed counter.
     */
    private void loadForms(JSONArray arrForms) {
        for (int f = 0; f < arrForms.length(); f++) {
            try {
                JSONObject form = arrForms.optJSONObject(f);
                int fId = form.optInt("FORM_TEMPLATE_ID", -1);
                String action = form.optString("ACTION");
                // String.matches needs the whole string to match, and these literals hold no regex
                // metacharacters, so each test is an exact equality check.
                boolean isDeleted = action.matches("DELETE");
                boolean isUpdated = action.matches("UPDATE");

                // A missing FORM_TEMPLATE_ID gives -1 and the entry is skipped without logging.
                if (fId > 0) {
                    if (isUpdated) {
                        queueFormsRebuild(fId);
                    }
                    if (isDeleted) {
                        boolean deleteForm = FormTemplate.deleteFormTemplate(
                                TransitCheckApplication.getInstance().getMainDatabase(), fId);
                        if (!deleteForm) {
                            sendFormsCommand(1);
                        }
                    }
                }
            } catch (Exception ex) {
                sendFormsCommand(2);
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(logTag + " TVD loadForms", ex.getMessage());
            }
        }

        // Check if forms count changes and send a command process
        if (formsChanged()) {
            sendFormsCommand(0);
        }
    }

    /**
     * State tells the call site apart: 0 for a count mismatch, 1 for a failed delete, 2 for an
     * exception, 3 for over the limit. A server count of exactly 0 wipes every local form; any
     * other value, -1 included, asks for a rebuild instead.
     */
    private void sendFormsCommand(int state) {
        String msg = com.mivolix.android.transitcheck.support.DeltaHelper.describeFailure(4, state);
        // Log the failure description
        Logger.logWarning(logTag + " TVD", msg);

        if (formsRowCount == 0) {
            FormActions.deleteAllForms();
        } else {
            FormActions.requestRebuild();
        }
    }

    /**
     * Compares the server's staff count with the local Staff table count.
     */
    private boolean staffChanged() {
        int staffCount = Staff.getRowCount();
        return staffRowCount != staffCount;
    }

    /**
     * Update failures are not sent on at once. They become failed-delta rows of type 1, which
     * count toward the retry limit on later runs. A failed delete schedules the staff reload with
     * state 1 straight away.
     */
    private void loadStaff(JSONArray arrStaff) {
        for (int s = 0; s < arrStaff.length(); s++) {
            try {
                JSONObject staff = arrStaff.optJSONObject(s);
                // A missing STAFF_ID gives -1. updateStaff then skips the fetch and returns false,
                // so an UPDATE entry without an id records a failed delta for id -1.
                Integer sId = staff.optInt("STAFF_ID", -1);
                String action = staff.optString("ACTION");
                boolean isDeleted = action.matches("DELETE");
                boolean isUpdated = action.matches("UPDATE");

                // If updated load the staff member, else if deleted delete
                if (isUpdated) {
                    boolean updateStaff = updateStaff(sId);
                    if (!updateStaff) {
                        // The second argument is the parent template id used for alternate images.
                        // It is -1 for every category that has no parent.
                        DeltaHelper.recordFailedDelta(sId, -1, 1, true);
                    } else {
                        processedStaff++;
                    }
                }

                if (isDeleted) {
                    boolean deleteStaff = com.mivolix.android.transitcheck.support.DeltaHelper.deleteStaff(sId);
                    if (!deleteStaff) {
                        sendStaffCommand(1);
                    } else {
                        processedStaff++;
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(logTag + " TVD loadStaff", ex.getMessage());
                // Logged before the command is sent, which is the opposite order to loadForms.
                // Either way the loop moves on to the next entry.
                sendStaffCommand(2);
            }
        }

        // Check if staff count changes and send a command process
        if (staffChanged()) {
            sendStaffCommand(0);
        }
    }

    /**
     * Compares the server's vehicle count with the local Vehicle table count.
     */
    private boolean vehiclesChanged() {
        int vehiclesCount = Vehicle.getRowCount();
        return vehiclesRowCount != vehiclesCount;
    }

    /**
     * Follows the same pattern as loadStaff but uses failed-delta type 0, and a failed delete
     * schedules the vehicles task.
     */
    private void loadVehicles(JSONArray arrVehicles) {
        for (int v = 0; v < arrVehicles.length(); v++) {
            try {
                JSONObject vehicle = arrVehicles.optJSONObject(v);
                // A missing VEHICLE_ID gives -1, which updateVehicle turns into false and a
                // failed-delta row for id -1.
                Integer vId = vehicle.optInt("VEHICLE_ID", -1);
                String action = vehicle.optString("ACTION");
                boolean isDeleted = action.matches("DELETE");
                boolean isUpdated = action.matches("UPDATE");

                // If updated load the vehicle, else if deleted delete
                if (isUpdated) {
                    boolean isUpdatedV = updateVehicle(vId);
                    if (!isUpdatedV) {
                        DeltaHelper.recordFailedDelta(vId, -1, 0, true);
                    } else {
                        processedVehicles++;
                    }
                }

                if (isDeleted) {
                    boolean deleteVehicle = com.mivolix.android.transitcheck.support.DeltaHelper.deleteVehicle(vId, true);
                    if (!deleteVehicle) {
                        sendVehiclesCommand(1);
                    } else {
                        processedVehicles++;
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(logTag + " TVD loadVehicles", ex.getMessage());
                sendVehiclesCommand(2);
            }
        }

        // Check if vehicle count changes and send a command process
        if (vehiclesChanged()) {
            sendVehiclesCommand(0);
        }
    }

    /**
     * Compares the server's template count with the local TemplateStore count.
     */
    private boolean templatesChanged() {
        int amount = TemplateStore.getRowCount();
        return (templatesRowCount != amount);
    }

    /**
     * Returns true only when RefreshThrottle reports the data as stale and there is also a count
     * mismatch. The mismatch can be in the database or in the number of entries in the template
     * picture directory. For example, with 120 server images, 120 rows and 118 files, rwStatus
     * turns true, but a non-stale throttle still makes the result false.
     */
    private boolean imagesChanged() {
        Integer imagesCount = TemplateImage.getRowCount();
        boolean tmStatus = RefreshThrottle.isStale(3);
        boolean rwStatus = (imagesRowCount != imagesCount);
        // The file count is checked only when the database count already matches the server.
        if (!rwStatus) {
            try {
                File f = TemplatePictureFile.templateDirectory();
                if (f.exists()) {
                    File[] list = f.listFiles();
                    if (list != null) {
                        if (list.length != imagesRowCount) {
                            rwStatus = true;
                        }
                    } else {
                        rwStatus = true;
                    }
                } else {
                    // A missing directory, or any exception while checking it, also counts as
                    // changed, so images get reloaded.
                    rwStatus = true;
                }
            } catch (Exception e) {
                Logger.logInfo(logTag + " TVD", e.getMessage());
                rwStatus = true;
            }
        }
        return tmStatus && rwStatus;
    }

    /**
     * One array mixes two kinds of entries. An image entry has IMAGE_ID > 0 and no template id; a
     * template entry has INSPECTION_TEMPLATE_ID > 0 and no image id. Entries that have both ids,
     * or neither, are ignored. When a flag is false because the category is over the limit, image
     * entries are skipped. Template entries are counted as processed without being touched, so
     * buildSummary can still match its totals.
     */
    private void loadTemplatesAndImages(boolean okToProcessTemplate, boolean okToProcessImage, JSONArray arrItems) {
        for (int m = 0; m < arrItems.length(); m++) {
            try {
                JSONObject item = arrItems.optJSONObject(m);
                int tId = item.optInt("INSPECTION_TEMPLATE_ID", -1);
                // optLong falls back to -1 when the key is missing, so the sign tests below also
                // work as presence tests.
                Long imageId = item.optLong("IMAGE_ID", -1);
                JSONArray altImages = item.optJSONArray("VEHICLES_WITH_ALT_IMAGES");
                String action = item.optString("ACTION");
                boolean isDeleted = action.matches("DELETE");
                boolean isUpdated = action.matches("UPDATE");

                if (imageId > 0 && tId < 0) {
                    if (okToProcessImage && isUpdated) {
                        boolean isUpdatedI = updateImage(imageId);
                        if (!isUpdatedI) {
                            // A failed image fetch becomes failed-delta type 3. Successful image
                            // updates are not counted anywhere.
                            DeltaHelper.recordFailedDelta(imageId.intValue(), -1, 3, true);
                        }
                    }
                    if (okToProcessImage && isDeleted) {
                        boolean deleteImage = ImageManager.deleteImage(imageId);
                        if (!deleteImage) {
                            sendImagesCommand(1);
                        }
                    }
                }

                if (tId > 0 && imageId < 0) {
                    if (okToProcessTemplate && isUpdated) {
                        boolean isUpdatedT = updateTemplate(tId, altImages);
                        // updateTemplate processes alternate images only after the template itself
                        // is stored. On a template failure each listed vehicle is recorded here as
                        // a type 5 failure tied to this template. A template with no alternate
                        // images is recorded as type 2.
                        if (!isUpdatedT) {
                            if (altImages != null && altImages.length() > 0) {
                                for (int ai = 0; ai < altImages.length(); ai++) {
                                    JSONObject aimg = altImages.optJSONObject(ai);
                                    if (aimg != null) {
                                        int vId = aimg.optInt("VEHICLE_ID", -1);
                                        // Vehicle ids of 0 or below are dropped on this path,
                                        // while processAltImages accepts 0.
                                        if (vId > 0) {
                                            DeltaHelper.recordFailedDelta(vId, tId, 5, true);
                                        }
                                    }
                                }
                            } else {
                                DeltaHelper.recordFailedDelta(tId, -1, 2, true);
                            }
                        } else {
                            processedTemplates++;
                        }
                    } else if (isUpdated) {
                        processedTemplates++;
                    }
                    if (okToProcessTemplate && isDeleted) {
                        boolean deleteTemplate = deleteTemplate(tId);
                        // Both the flag delete and the row delete are tried. A failure in either
                        // one schedules the template reload with state 1.
                        if (!deleteTemplate) {
                            sendTemplatesCommand(2, 1);
                        } else {
                            processedTemplates++;
                        }
                    } else if (isDeleted) {
                        processedTemplates++;
                    }
                }
            } catch (Exception ex) {
                // One exception sends both the image and the template fallbacks with state 2,
                // because the failing entry could be of either kind.
                sendImagesCommand(2);
                sendTemplatesCommand(2, 2);
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(logTag + " TVD loadTemplatesAndImages", ex.getMessage());
            }
        }

        // Check if amounts changes and send a command process
        if (imagesChanged()) {
            sendImagesCommand(0);
        }
        if (templatesChanged()) {
            sendTemplatesCommand(2, 0);
        }
    }

    /**
     * Reads only the first entry of the ERRORS array. The result is an empty string when there is
     * no ERRORS array or its first element is not an object, and a fixed fallback text when
     * MSG_DESC is missing.
     */
    private String errorMessageOf(JSONObject json) {
        String errorMessage = "";
        if (json != null) {
            JSONArray error = json.optJSONArray("ERRORS");
            if (error != null) {
                JSONObject obj = error.optJSONObject(0);
                if (obj != null) {
                    errorMessage = obj.optString("MSG_DESC", "PARSE ERROR - UNKNOWN ERROR ");
                }
            }
        }
        return errorMessage;
    }

    /**
     * Fetches one inspection template by id. A valid body must contain INSPECTION_FLAGS. Only when
     * TemplateStore.fromJson succeeds are the alternate images processed and the type 2 failure
     * row for this id removed. A null fetch result returns false without logging here.
     */
    private boolean updateTemplate(Integer id, JSONArray vehiclesWithAltImages) {
        String message;
        boolean status = false;
        Context context = AppReve.getInstance2().getApplicationContext();
        String url = store.getBaseUrl() + context.getString(R.string.URL_INSPECTION_TEMPLATE) + id.toString();
        JSONObject json = this.fetchJson(url);
        if (json != null) {
            if (json.has("ERRORS")) {
                message = errorMessageOf(json);
                Logger.logWarning(logTag + " TVD updateTemplate " + url, message);
            } else if (json.has("INSPECTION_FLAGS")) {
                TemplateStore template = new TemplateStore(database);
                status = template.fromJson(json);
                if (status) {
                    processAltImages(id, vehiclesWithAltImages);
                } else {
                    message = "Error loading template with url: " + url;
                    Logger.logWarning(logTag + " TVD updateTemplate", message);
                }
            } else {
                message = "Invalid json returned by updateTemplate: " + json.toString();
                Logger.logWarning(logTag + " TVD", message);
            }
        }
        if (status) {
            DeltaHelper.removeSuccessfulDelta(id, -1, 2);
        }
        return status;
    }

    /**
     * A negative id skips the request entirely, leaving json null, so the null branch logs and
     * false is returned. A usable body needs RESULTS, and success clears the type 1 failure row.
     */
    private boolean updateStaff(Integer userId) {
        boolean status = false;
        String url = "";
        String message;
        String base = store.getBaseUrl();
        String staffUrl = this.context.getString(R.string.URL_STAFFINFO);
        JSONObject json = null;

        if (userId.intValue() >= 0) {
            url = base + staffUrl + userId.toString();
            json = this.fetchJson(url);
        }

        if (json != null) {
            if (json.has("ERRORS")) {
                message = errorMessageOf(json);
                Logger.logWarning(logTag + " TVD updateStaff" + url, message);
            } else if (json.has("RESULTS")) {
                // The delta helper writes the staff record from the fetched body; the third
                // argument is passed as null.
                status = com.mivolix.android.transitcheck.support.DeltaHelper.applyStaffDelta(userId, json, null);
            } else {
                message = "Invalid json returned by updateStaff: " + json.toString();
                Logger.logWarning(logTag + " TVD updateStaff", message);
            }
        } else {
            Logger.logWarning(logTag + " TVD", "null object returned by updateStaff in TaskVerifyDelta");
        }
        if (status) {
            DeltaHelper.removeSuccessfulDelta(userId, -1, 1);
        }
        return status;
    }

    /**
     * A negative id returns false without any request or log. The body must contain
     * INSPECTION_TEMPLATES, and the Vehicle built from it must store successfully before the type
     * 0 failure row is cleared.
     */
    private boolean updateVehicle(Integer vehicleId) {
        boolean status = false;
        if (vehicleId.intValue() >= 0) {
            String url = store.getBaseUrl() + this.context.getString(R.string.URL_VEHICLEINFO) + vehicleId.toString();
            JSONObject json = this.fetchJson(url);
            String message;
            if (json != null) {
                if (json.has("ERRORS")) {
                    message = errorMessageOf(json);
                    Logger.logWarning(logTag + " TVD updateVehicle " + url, message);
                } else if (!json.has("INSPECTION_TEMPLATES")) {
                    message = "Invalid json returned by updateStaff: " + json.toString();
                    Logger.logWarning(logTag + " TVD", message);
                } else if (new Vehicle(database, json).store()) {
                    status = true;
                } else {
                    message = "Unable to store vehicle with json: " + json.toString();
                    Logger.logWarning(logTag + " TVD updateVehicle", message);
                }
            } else {
                Logger.logWarning(logTag + " TVD", "null object returned by updateVehicle in TaskVerifyDelta");
            }
        }
        if (status) {
            DeltaHelper.removeSuccessfulDelta(vehicleId, -1, 0);
        }
        return status;
    }

    /**
     * Success means only that image metadata came back without ERRORS and a save was queued. The
     * file itself is saved later by ImageManager. A missing filename is passed as an empty string
     * and a missing size as -1.
     */
    private boolean updateImage(Long id) {
        boolean status = false;
        if (id > 0) {
            Context context = AppReve.getInstance2().getApplicationContext();
            String url = store.getBaseUrl() +
                    context.getString(R.string.URL_IMAGEINFO) + id.toString();
            JSONObject json = this.fetchJson(url);
            String message;
            if (json != null) {
                if (!json.has("ERRORS")) {
                    String imageName = json.optString("IMAGE_FILENAME", "");
                    long imageSize = json.optLong("IMAGE_URL_TABLET_BYTES", -1L);
                    status = true;
                    ImageManager.queueImageSave(id, imageSize, imageName);
                } else {
                    message = errorMessageOf(json);
                    Logger.logWarning(logTag + " TVD updateImage", message);
                }
            } else {
                message = "null json returned by updateImage";
                Logger.logWarning(logTag + " TVD", message);
            }
        } else {
            Logger.logWarning(logTag + " TVD", "Invalid image id provided to do an update: " + id);
        }
        return status;
    }

    /**
     * For each listed vehicle, fetches the template's alternate images at the template URL
     * followed by "/" and the vehicle id. It replaces any stored rows for that template and
     * vehicle pair, then records or clears a type 5 failure for that pair. getJSONObject throws on
     * a non-object entry, and because the catch is outside the loop the remaining vehicles are
     * skipped.
     */
    private void processAltImages(Integer templateId, JSONArray vehiclesWithAltImages) {
        String url;
        String base = store.getBaseUrl();
        String templateUrl = this.context.getString(R.string.URL_INSPECTION_TEMPLATE);

        if (vehiclesWithAltImages != null && vehiclesWithAltImages.length() > 0) {
            JSONObject json;
            try {
                for (int i = 0; i < vehiclesWithAltImages.length(); i++) {
                    JSONObject obj = vehiclesWithAltImages.getJSONObject(i);
                    Integer vId = obj.optInt("VEHICLE_ID", -1);
                    boolean resultA = false;
                    if (vId.intValue() > -1) {
                        url = base + templateUrl + templateId.toString() + "/" + vId;
                        json = this.fetchJson(url);
                        // A null fetch leaves resultA false, so the pair is recorded as a failure
                        // without a separate log line.
                        if (json != null) {
                            TemplateAltImageStore altImagesStore = new TemplateAltImageStore(database);
                            boolean existsA = TemplateAltImageStore.exists(database, vId, templateId);
                            // Existing rows are deleted first so old and new images for the same
                            // pair are not mixed. A failed delete is only logged, and the new rows
                            // are still stored.
                            if (existsA) {
                                boolean delovA = TemplateAltImageStore.deleteByTemplateAndVehicle(templateId, vId);
                                if (!delovA) {
                                    Logger.logWarning(logTag + " TVD", "Unable to delete alt temp image");
                                }
                            }
                            resultA = altImagesStore.fromJson(json, vId);
                            if (!resultA) {
                                Logger.logWarning(logTag + " TVD", "Unable to store alt images template");
                            }
                        }

                        if (!resultA) {
                            DeltaHelper.recordFailedDelta(vId, templateId, 5, true);
                        } else {
                            DeltaHelper.removeSuccessfulDelta(vId, templateId, 5);
                        }
                    }
                }
            } catch (JSONException ex) {
                Logger.logWarning(logTag + " TVD processAltImages", ex.getMessage());
            }
        }
    }

    /**
     * Flags are deleted before the template row, and both deletes are always attempted. The result
     * is false if either one fails. Every call logs at error level, even when both deletes
     * succeed.
     */
    private boolean deleteTemplate(Integer id) {
        boolean status = true;
        String message = "DELETING TEMPLATE WITH ID: " + id.toString();
        Logger.logError(logTag + " TVD", message);
        if (!TemplateFlags.deleteByTemplateId(id)) {
            status = false;
            Logger.logWarning(logTag + " TVD", "Unable to delete Template Flags with ID: " + id);
        }

        if (!TemplateStore.deleteById(id)) {
            status = false;
            Logger.logWarning(logTag + " TVD", "Unable to delete Template with ID: " + id);
        }

        return status;
    }

    /**
     * A server image count of exactly 0 clears the local image table directly instead of
     * scheduling work. Any other count, -1 included, schedules an immediate task from TaskFactory
     * in TRANSIT_CHECK mode.
     */
    private void sendImagesCommand(int state) {
        String msg = com.mivolix.android.transitcheck.support.DeltaHelper.describeFailure(3, state);
        // Log the failure description
        Logger.logWarning(logTag + " TVD", msg);
        if (imagesRowCount == 0) {
            TemplateImage.clearAll(AppReve.getInstance2().getDatabase());
        } else {
            TaskScheduler scheduler = AppReve.getInstance2().getAppSession();
            Bundle args = new Bundle();
            scheduler.scheduleImmediate(TaskFactory.createTask(27, args), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }
    }

    /**
     * Type only changes the logged description: 2 for templates and 5 for alternate images, as in
     * runNetworkTask. Both schedule the same task.
     */
    private void sendTemplatesCommand(int type, int state) {
        String msg = com.mivolix.android.transitcheck.support.DeltaHelper.describeFailure(type, state);
        // Log the failure description
        Logger.logWarning(logTag + " TVD", msg);

        TaskScheduler scheduler = AppReve.getInstance2().getAppSession();
        Bundle args = new Bundle();
        scheduler.scheduleImmediate(TaskFactory.createTask(15, args), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    /**
     * Every state, including 0, schedules the vehicles task.
     */
    private void sendVehiclesCommand(int state) {
        // The description uses type 0, the vehicles code listed in runNetworkTask.
        String msg = com.mivolix.android.transitcheck.support.DeltaHelper.describeFailure(0, state);
        // Log the failure description
        Logger.logWarning(logTag + " TVD", msg);
        TaskScheduler scheduler = AppReve.getInstance2().getAppSession();
        Bundle args = new Bundle();
        scheduler.scheduleImmediate(TaskFactory.createTask(29, args), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    /**
     * Every state schedules the same staff task; the description uses type 1.
     */
    private void sendStaffCommand(int state) {
        String msg = com.mivolix.android.transitcheck.support.DeltaHelper.describeFailure(1, state);
        // Log the failure description
        Logger.logWarning(logTag + " TVD", msg);

        TaskScheduler scheduler = AppReve.getInstance2().getAppSession();
        Bundle args = new Bundle();
        scheduler.scheduleImmediate(TaskFactory.createTask(30, args), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    /**
     * Builds one rebuild task per updated form. The task comes from the separate
     * app.update.task.TaskFactory and runs in TRANSIT_FORMS mode. The form id travels in the
     * bundle under TEMPLATE_ID, with REBUILD_VC set.
     */
    private void queueFormsRebuild(int formTemplateId) {
        Bundle data = new Bundle();
        data.putBoolean("REBUILD_VC", true);
        data.putInt("TEMPLATE_ID", formTemplateId);

        TaskScheduler scheduler = TransitCheckApplication.getInstance().getAppSession();
        scheduler.scheduleImmediate(app.update.task.TaskFactory.createTask(101, data),
                TaskScheduler.ScheduleMode.TRANSIT_FORMS);
    }

    @Override
    public void runNetworkTask() {
        // The window start is sent in yyyyMMddHHmmss form at the end of the delta URL.
        String url = this.store.getBaseUrl() +
                this.context.getString(R.string.URL_DELTA) +
                DateUtils.format(deltaSince, "yyyyMMddHHmmss");
        JSONObject json = this.fetchJson(url);

        if (json != null) {
            // On a server error nothing is applied and the delta time is not moved, so the next
            // run asks for the same window again.
            if (json.has("ERRORS")) {
                String message = errorMessageOf(json);
                Logger.logWarning(logTag + " TVD runPortalCommand", "RECEIVED ERRORS: " + message);
            } else {
                // maxErrors marks a category as over the limit. Templates and alternate images
                // also get a hard reset at three above it. For example, with the default 10, 13
                // template failures clear the type 2 rows and zero the counter, so templates are
                // processed normally. With 11 failures the category is only over the limit.
                int maxErrors = json.optInt("MAXDBDERRORS", 10);
                int appMaxErrors = maxErrors + 3;
                // Failed delta counts by type: 1 staff, 0 vehicles, 2 templates, 3 images, 4 forms, 5 alt images
                int staOverLimit = this.database3.executeRaw(DeltaRepository.buildMaxFailedAttemptsQuery(1));
                int vehOverLimit = this.database3.executeRaw(DeltaRepository.buildMaxFailedAttemptsQuery(0));
                int temOverLimit = this.database3.executeRaw(DeltaRepository.buildMaxFailedAttemptsQuery(2));
                int imgOverLimit = this.database3.executeRaw(DeltaRepository.buildMaxFailedAttemptsQuery(3));
                int frmOverLimit = this.database3.executeRaw(DeltaRepository.buildMaxFailedAttemptsQuery(4));
                int altTemOvLimit = this.database3.executeRaw(DeltaRepository.buildMaxFailedAttemptsQuery(5));
                // Check of template and alt template reset
                if (temOverLimit >= appMaxErrors) {
                    Logger.logInfo(logTag + " TVD", "Resetting failed template delta counter due to limit");
                    // Zeroing the local counter as well as the rows keeps tmpOvLimit false for the
                    // rest of this run.
                    DeltaHelper.deleteSuccessfulDeltas(2);
                    temOverLimit = 0;
                }
                if (altTemOvLimit >= appMaxErrors) {
                    Logger.logInfo(logTag + " TVD", "Resetting failed alt_img delta counter due to limit");
                    DeltaHelper.deleteSuccessfulDeltas(5);
                    altTemOvLimit = 0;
                }

                // These flags are computed after the resets, so a category that was just reset is
                // treated as under the limit.
                boolean staOvLimit = staOverLimit >= maxErrors;
                boolean vehOvLimit = vehOverLimit >= maxErrors;
                boolean tmpOvLimit = temOverLimit >= maxErrors;
                boolean imgOvLimit = imgOverLimit >= maxErrors;
                boolean frmOvLimit = frmOverLimit >= maxErrors;
                boolean altOvLimit = altTemOvLimit >= maxErrors;

                // Retrieve row counts reported by the server
                this.staffRowCount = json.optInt("STAFF_ROW_COUNT", -1);
                this.vehiclesRowCount = json.optInt("VEHICLES_ROW_COUNT", -1);
                this.templatesRowCount = json.optInt("TEMPLATES_ROW_COUNT", -1);
                this.imagesRowCount = json.optInt("IMAGES_ROW_COUNT", -1);
                this.formsRowCount = json.optInt("FORMS_ROW_COUNT", -1);

                // Retrieve object arrays
                JSONArray arrStaff = json.optJSONArray("STAFF");
                JSONArray arrVehicles = json.optJSONArray("VEHICLES");
                JSONArray arrTemplates = json.optJSONArray("INSPTEMPLATES");
                JSONArray arrForms = json.optJSONArray("FORMS");

                // Let's check on failed deltas
                DeltaHelper helper = new DeltaHelper(this.database3);
                // Called before any array is applied, so it sees the failed-delta table as it
                // stood at the start of the run.
                helper.checkOnFailedDeltas(arrStaff, arrVehicles, arrTemplates, arrForms);

                // Process staff delta update information
                if (staOvLimit) {
                    sendStaffCommand(3);
                } else if (arrStaff != null && arrStaff.length() > 0) {
                    loadStaff(arrStaff);
                } else if (this.staffRowCount > -1 && staffChanged()) {
                    sendStaffCommand(0);
                }
                // Process vehicles delta update information
                if (vehOvLimit) {
                    sendVehiclesCommand(3);
                } else if (arrVehicles != null && arrVehicles.length() > 0) {
                    loadVehicles(arrVehicles);
                } else if (this.vehiclesRowCount > -1 && vehiclesChanged()) {
                    // Run vehicles task command if some change
                    sendVehiclesCommand(0);
                }

                // Process templates and image delta update information
                boolean ovTemplate;
                boolean ovImage;
                boolean ovAltImage = altOvLimit;
                // Templates and alternate images share one processing flag, so either one being
                // over the limit stops template changes from being applied.
                if (tmpOvLimit || ovAltImage) {
                    ovTemplate = false;
                    if (tmpOvLimit) {
                        sendTemplatesCommand(2, 3);
                    }
                    if (ovAltImage) {
                        sendTemplatesCommand(5, 3);
                    }
                } else {
                    ovTemplate = true;
                }

                // Process image delta update information
                if (imgOvLimit) {
                    ovImage = false;
                    sendImagesCommand(3);
                } else {
                    ovImage = true;
                }

                // With no template or image entries, the count checks run only when the server
                // reported both counts, and each fallback only when its category is under the
                // limit.
                if (arrTemplates != null && arrTemplates.length() > 0) {
                    loadTemplatesAndImages(ovTemplate, ovImage, arrTemplates);
                } else if (this.templatesRowCount > -1 && this.imagesRowCount > -1) {
                    if (imagesChanged()) {
                        if (ovImage) {
                            sendImagesCommand(0);
                        }
                    }
                    if (templatesChanged()) {
                        if (ovTemplate) {
                            sendTemplatesCommand(2, 0);
                        }
                    }
                }
                // Process form delta update information
                if (frmOvLimit) {
                    sendFormsCommand(3);
                } else if (arrForms != null && arrForms.length() > 0) {
                    loadForms(arrForms);
                } else if (this.formsRowCount > -1 && formsChanged()) {
                    sendFormsCommand(0);
                }

                // Update time of last delta update
                boolean updOver = this.store.setLastDeltaTime(syncStartMillis);
                if (!updOver) {
                    Logger.logWarning(logTag + " TVD", "Unable to update last delta update time");
                }

                // Store current successful processed time
                TimeProcessed processed = new TimeProcessed();
                processed.setType(5);
                processed.setTime(System.currentTimeMillis());
                TransitCheckApplication.getInstance().getAppDatabase().getTimeProcessedDao().insert(processed);

                String outMessage = this.buildSummary(arrStaff, arrVehicles, arrTemplates, arrForms);
                Logger.logInfo(logTag + " TVD", outMessage);
            }
        } else {
            Logger.logWarning(logTag + " TVD", "null json returned for runPortalCommand TaskVerifyDelta");
        }

        // Whenever the task carries a positive queue id, that command entry is closed through
        // failCommand after every run, including successful ones.
        if (this.queueId != null && this.queueId > 0) {
            CommandScheduler.failCommand(queueId, 2, "");
        }
    }

    /**
     * Builds the one-line "Processed (done/total) Category | ..." log text and stores a DbVersion
     * row for each category whose entries were all processed. For example, 5 staff entries with 4
     * processed gives "Processed (4/5) Staff | " and no staff version row.
     */
    private String buildSummary(JSONArray arrStaff, JSONArray arrVehicles,
                                JSONArray arrTemplates, JSONArray arrForms) {
        // Build a delta process summary
        String message = "";
        boolean updOver;
        DbVersion version;
        int templateCount = 0;
        if (arrStaff != null && arrStaff.length() > 0) {
            message += "Processed (" + this.processedStaff + "/" + arrStaff.length()
                    + ") Staff | ";
            if (arrStaff.length() == this.processedStaff) {
                // The version row records the current local row count, not the server's count.
                version = new DbVersion(this.database, "STAFF",
                        DateUtils.now(), Staff.getRowCount());
                updOver = version.storeRow();
                if (!updOver) {
                    Logger.logFatal(logTag + " TVD Staff", "Unable to update db version");
                }
            }
        } else {
            message += "Processed (N/A) Staff | ";
        }

        if (arrVehicles != null && arrVehicles.length() > 0) {
            message += "Processed (" + this.processedVehicles + "/" + arrVehicles.length()
                    + ") Vehicles | ";
            if (arrVehicles.length() == this.processedVehicles) {
                version = new DbVersion(this.database, "VEHICLES",
                        DateUtils.now(), Vehicle.getRowCount());
                updOver = version.storeRow();
                if (!updOver) {
                    Logger.logFatal(logTag + " TVD Vehicles", "Unable to update db version");
                }
            }
        } else {
            message += "Processed (N/A) Vehicles | ";
        }

        int imagesCount = 0;
        if (arrTemplates != null && arrTemplates.length() > 0) {
            JSONObject objItem;
            try {
                // The tally is rebuilt from the array because loadTemplatesAndImages counts
                // processed templates but not images.
                for (int t = 0; t < arrTemplates.length(); t++) {
                    objItem = arrTemplates.getJSONObject(t);
                    if (objItem != null) {
                        // This counts key presence only, so an entry with an IMAGE_ID of -1, or
                        // with both keys, is also counted here.
                        if (objItem.has("IMAGE_ID")) {
                            imagesCount++;
                        }
                        if (objItem.has("INSPECTION_TEMPLATE_ID")) {
                            templateCount++;
                        }
                    }
                }
            } catch (JSONException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(logTag + " TVD getOverallMessage", ex.getMessage());
            } finally {
                // Inside finally, so the totals are still written after a JSONException. They then
                // cover only the entries read before it.
                if (templateCount > 0) {
                    message += "Processed (" + this.processedTemplates + "/" + templateCount
                            + ") Templates | ";
                } else {
                    message += "Processed (N/A) Templates | ";
                }
                if (imagesCount > 0) {
                    message += "Processed (" + imagesCount + ") Images | ";
                } else {
                    message += "Processed (N/A) Images | ";
                }
                // An array holding only image entries leaves both values at 0, so a template
                // version row is still stored.
                if (templateCount == this.processedTemplates) {
                    version = new DbVersion(this.database, "TP_INSPECTION_TEMPLATES",
                            DateUtils.now(), TemplateStore.getRowCount());
                    updOver = version.storeRow();
                    if (!updOver) {
                        Logger.logFatal(logTag + " TVD Templates", "Unable to update db version");
                    }
                }
            }

        } else {
            message += "Processed (N/A) Templates | ";
            message += "Processed (N/A) Images | ";
        }

        if (arrForms != null && arrForms.length() > 0) {
            // Forms have no processed counter, so only the array length is reported.
            message += "Processed (" + arrForms.length() + ") Forms";
        } else {
            message += "Processed (N/A) Forms";
        }

        return message;
    }

}
