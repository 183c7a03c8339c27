/*
 * Turns fixed event names into Firebase Analytics bundles and sends them, with one Analytics event
 * name per category. It also records user and entity context for Analytics and Crashlytics. Each
 * log method fills a Bundle from a switch over the names it knows. An unknown name leaves the
 * bundle empty, and nothing is sent. Each send gets the Analytics instance from the application
 * singleton's context, so that object must already exist. The context setters read entity fields
 * from a new ConfigStore and use an empty string when they are null.
 */
package app.util;

import android.os.Bundle;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Firebase analytics events
 */
public class AnalyticsEvents {

    /**
     * "Inspection Events" category
     */
    public static void logInspectionEvent(String eventName) {
        // Each known name is echoed as ITEM_NAME with a category of inspection_menu for menu taps
        // or inspection_action for flow steps; for example timer yields name timer with category
        // inspection_menu.
        Bundle bundle = new Bundle();

        // A null eventName throws NullPointerException here, since a switch on a String calls
        // hashCode on it.
        switch (eventName) {
            case "item_info":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "item_info");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_menu");
                break;
            case "take_video":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "take_video");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_menu");
                break;
            case "take_picture":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "take_picture");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_menu");
                break;
            case "timer":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "timer");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_menu");
                break;
            case "inspection_terminated":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "inspection_terminated");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_action");
                break;
            case "odo_needs_to_be_verified":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "odo_needs_to_be_verified");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_action");
                break;
            case "comment":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "comment");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_menu");
                break;
            case "prev_maintenance_for_item":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "prev_maintenance_for_item");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_menu");
                break;
            case "flash_light":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "flash_light");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_menu");
                break;
            case "back_one_item":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "back_one_item");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_action");
                break;
            case "inspection_ended":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "inspection_ended");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspection_action");
                break;
            // Unknown names put nothing in the bundle, which the emptiness check below turns into
            // a silent no-op.
            default:
                break;
        }

        // Only names matched above reach analytics, all under the single event name inspection.
        if (!bundle.isEmpty()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TransitCheckApplication.getInstance().getApplicationContext());
            firebaseAnalytics.logEvent("inspection", bundle);
        }
    }


    /**
     * "Lock Events" category
     */
    public static void logTransitLockEvent(String eventName) {
        // The category follows the action, not the outcome: lock_success and lock_failure both go
        // under lock, and the two unlock names go under unlock.
        Bundle bundle = new Bundle();

        switch (eventName) {
            case "lock_failure":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "lock_failure");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "lock");
                break;
            case "unlock_success":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "unlock_success");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "unlock");
                break;
            case "unlock_failure":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "unlock_failure");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "unlock");
                break;
            case "lock_success":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "lock_success");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "lock");
                break;
            default:
                break;
        }

        // An unmatched name leaves the bundle empty, so nothing is logged for it.
        if (!bundle.isEmpty()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TransitCheckApplication.getInstance().getApplicationContext());
            firebaseAnalytics.logEvent("transit_lock", bundle);
        }
    }


    /**
     * "Vehicle Selection" category
     */
    public static void logVehicleSelection(String eventName) {
        // Only ITEM_NAME is set, with no category; the vehicle_selection event name alone groups
        // these.
        Bundle bundle = new Bundle();

        switch (eventName) {
            case "first_time_vehicle_selected":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "first_time_vehicle_selected");
                break;
            case "new_vehicle_selected":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "new_vehicle_selected");
                break;
            default:
                break;
        }

        if (!bundle.isEmpty()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TransitCheckApplication.getInstance().getApplicationContext());
            firebaseAnalytics.logEvent("vehicle_selection", bundle);
        }
    }


    /**
     * "Login" category
     */
    public static void logLoginEvent(String eventName) {
        // Login entries carry the METHOD parameter instead of ITEM_NAME, and there is no category.
        Bundle bundle = new Bundle();

        switch (eventName) {
            case "login_manual":
                bundle.putString(FirebaseAnalytics.Param.METHOD, "login_manual");
                break;
            case "login_syncromatics":
                bundle.putString(FirebaseAnalytics.Param.METHOD, "login_syncromatics");
                break;
            default:
                break;
        }

        // As in the other methods, an unmatched name sends nothing.
        if (!bundle.isEmpty()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TransitCheckApplication.getInstance().getApplicationContext());
            firebaseAnalytics.logEvent("login", bundle);
        }
    }


    /**
     * "Drawer Menu" category
     */
    public static void logDrawerMenuEvent(String eventName) {
        // Inspection-history entries use category inspections, device and sync entries use tools,
        // and help uses its own help category.
        Bundle bundle = new Bundle();

        switch (eventName) {
            case "display_latest_inspection":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "display_latest_inspection");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspections");
                break;
            case "inspection_history":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "inspection_history");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspections");
                break;
            case "email_prev_inspection":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "email_prev_inspection");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "inspections");
                break;
            case "device_status":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "device_status");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tools");
                break;
            case "init_device":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "init_device");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tools");
                break;
            case "sync_data":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "sync_data");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tools");
                break;
            case "help":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "help");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "help");
                break;
            default:
                break;
        }

        // Sent under drawer_menu only when one of the seven names matched.
        if (!bundle.isEmpty()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TransitCheckApplication.getInstance().getApplicationContext());
            firebaseAnalytics.logEvent("drawer_menu", bundle);
        }
    }


    /**
     * "System" category
     */
    public static void logSystemEvent(String eventName) {
        // Both update-decline names share the application category; any other name sends nothing.
        Bundle bundle = new Bundle();

        switch (eventName) {
            case "app_update_sys_popup_declined":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "app_update_sys_popup_declined");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "application");
                break;
            case "app_update_popup_declined":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "app_update_popup_declined");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "application");
                break;
            default:
                break;
        }

        if (!bundle.isEmpty()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TransitCheckApplication.getInstance().getApplicationContext());
            firebaseAnalytics.logEvent("system", bundle);
        }
    }


    /**
     * "Inspections Selection" category
     */
    public static void logTemplateSelection(String eventName) {
        // Inspection template choices carry only ITEM_NAME; an unrecognised template name is
        // dropped without logging.
        Bundle bundle = new Bundle();

        switch (eventName) {
            case "regular_inspection":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "regular_inspection");
                break;
            case "repair_only_inspection":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "repair_only_inspection");
                break;
            case "fuel_inspection":
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "fuel_inspection");
                break;
            default:
                break;
        }

        if (!bundle.isEmpty()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TransitCheckApplication.getInstance().getApplicationContext());
            firebaseAnalytics.logEvent("template_selection", bundle);
        }
    }


    /**
     * Sets the analytics entity property and user id
     *
     * @param userid the user id
     */
    public static void setEntity(String userid) {
        // A new ConfigStore is created for this read; a null entity becomes an empty string, so
        // the entity user property is always written.
        String getEntity = new ConfigStore().getEntity();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TransitCheckApplication.getInstance().getApplicationContext());
        firebaseAnalytics.setUserProperty("entity",  getEntity != null ? getEntity : "");
        // userid is passed through as given, with no null substitution.
        firebaseAnalytics.setUserId(userid);
    }


    /**
     * Responsible for letting Crashlytics know who made the crash
     *
     * @param userId     user id
     * @param firstName  user first name
     * @param lastName   user last name
     */
    public static void recordUserCrashContext(String userId, String firstName, String lastName) {
        // Two separate ConfigStore instances supply the entity and its description; each null is
        // replaced with an empty string before it becomes a custom key.
        String getEntity = new ConfigStore().getEntity();
        String getEntityDesc = new ConfigStore().getEntityDesc();

        FirebaseCrashlytics.getInstance().setCustomKey("entity", getEntity != null ? getEntity : "");
        FirebaseCrashlytics.getInstance().setCustomKey("entity_name", getEntityDesc != null ? getEntityDesc : "");
        // User values go in as given, while the two device keys come from DeviceInfo, which falls
        // back to N/A when an identifier can't be read.
        FirebaseCrashlytics.getInstance().setCustomKey("user_id", userId);
        FirebaseCrashlytics.getInstance().setCustomKey("user_first_name", firstName);
        FirebaseCrashlytics.getInstance().setCustomKey("user_last_name", lastName);
        FirebaseCrashlytics.getInstance().setCustomKey("android_id", DeviceInfo.getAndroidId());
        FirebaseCrashlytics.getInstance().setCustomKey("serial_no", DeviceInfo.getSerialNumber());
        // Also tags crash reports with the user id itself, besides the custom key.
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

}
