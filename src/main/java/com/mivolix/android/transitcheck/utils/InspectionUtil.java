/*
 * Builds an inspection's items from its template. loadTemplate reads the backup database and takes
 * the item JSON from the vehicle's alternate template when one exists for the assigned id,
 * otherwise from the base template. A non-empty item array goes to importItems, which starts a
 * BluetoothReadThread and creates an InspectionItem for each JSON object, optionally forcing
 * photos on up to two random items. The template id is recorded on the inspection only when
 * importItems finishes without an exception. Helpers also build option radio buttons and show the
 * no-template dialog.
 */
package com.mivolix.android.transitcheck.utils;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.InspectionItem;
import com.mivolix.android.transitcheck.inspection.TemplateAltImageStore;
import com.mivolix.android.transitcheck.inspection.TemplateFlags;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.tasks.BluetoothReadThread;
import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;

import app.util.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class InspectionUtil {
    private static final String TAG = "j";

    public static CustomRadioButton createButton(View.OnClickListener listener, Context context, String optionText, int index) {
        CustomRadioButton btn = new CustomRadioButton(context, true);
        btn.setOnClickListener(listener);
        btn.setText(optionText);
        // The option index is stored as the view tag, so a shared click listener can read it back
        // from the clicked view.
        btn.setTag(index);

        return btn;
    }

    private static boolean importItems(SQLiteDatabase db, boolean forcePhoto, TemplateStore template, Inspection inspection, JSONArray items) {
        boolean success = true;

        // Each index comes from RandomUtil as a value in 0..length-1, and the two may be equal, so
        // one or two items are picked. With 10 items, each index falls in 0–9.
        int randIndex1 = RandomUtil.randomBetween(1, items.length());
        int randIndex2 = RandomUtil.randomBetween(1, items.length());

        BluetoothReadThread btReadThread;
        // The thread gets a flag saying whether the template carries GETDRVOBD, and it is started
        // before any item is created.
        if (TemplateFlags.hasFlag(db, template.getTemplateId(), "GETDRVOBD")) {
            btReadThread = new BluetoothReadThread(inspection.getRowId(), true);
        }
        else {
            btReadThread = new BluetoothReadThread(inspection.getRowId(), false);
        }
        btReadThread.start();

        try {
            for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                JSONObject itemInfo = items.optJSONObject(itemIndex);
                if (itemInfo != null) {
                    // The keys are upper-cased, so the JSON must use ITEM_ID and INSPECTION_ORDER;
                    // a missing key gives -1.
                    int itemId = itemInfo.optInt("item_id".toUpperCase(Locale.US), -1);
                    int inspectionOrder = itemInfo.optInt("inspection_order".toUpperCase(Locale.US), -1);

                    if (forcePhoto) {
                        String photoAbbr = itemInfo.optString("ITEM_PHOTO_ABBR", "ALWAYS");
                        // Only a picked item whose photo setting is something other than exactly
                        // NEVER or ALWAYS is switched to ALWAYS, and the change is written into
                        // itemInfo before the item is built. A missing setting defaults to ALWAYS
                        // and is left as it is.
                        if ((randIndex1 == itemIndex) || (randIndex2 == itemIndex)) {
                            if (!photoAbbr.matches("NEVER") && !photoAbbr.matches("ALWAYS")) {
                                photoAbbr = "ALWAYS";
                                itemInfo.put("ITEM_PHOTO_ABBR", photoAbbr);
                            }
                        }
                    }
                    new InspectionItem(db, inspection.getRowId(), itemId, inspectionOrder, itemInfo);
                }
            }
        }
        catch (Exception e) {
            // An exception ends the loop: items already created stay, later ones are skipped, and
            // the user sees an error toast.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG, e.getMessage());
            ToastHelper.showError("ERROR LOADING ITEM: " + e.getMessage());
            success = false;
        }

        return success;
    }

    public static boolean loadTemplate(Boolean forcePhoto, Inspection inspection, TemplateStore template, Vehicle vehicle, Integer assignedTemplate) {
        boolean loadedTemplate = false;
        String currentTemplate = "";

        // Get the backup database for loading the items
        SQLiteDatabase db = AppReve.getInstance2().getBackupDatabase();

        // When an alternate exists, its JSON supplies the items, but the base template is loaded
        // too, so template.getTemplateId() is valid for the flag check and for setTemplateUsed. If
        // the alternate fails to load, nothing is imported.
        boolean containsAlt = TemplateAltImageStore.exists(db, vehicle.getVehicleId(), assignedTemplate);
        TemplateAltImageStore altTemplate = new TemplateAltImageStore(db);
        if (containsAlt) {
            if (altTemplate.loadTemplate(assignedTemplate,vehicle.getVehicleId())) {
                currentTemplate = altTemplate.getInspection();

                // If there is an alt template, the base template is loaded as well
                template.loadTemplate(assignedTemplate);
            }
        }
        else {
            if (template.loadTemplate(assignedTemplate)) {
                currentTemplate = template.getInspection();
            }
        }

        // An empty string, an empty array or unparsable JSON leaves loadedTemplate false. A parse
        // error is recorded and logged but shows no toast.
        if (!currentTemplate.isEmpty()) {
            try {
                JSONArray templateItems = new JSONArray(currentTemplate);
                if (templateItems.length() > 0) {
                    if(importItems(db, forcePhoto, template, inspection, templateItems)) {
                        loadedTemplate = true;
                    }
                }
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logError(TAG, e.getMessage());
            }
        }

        if (loadedTemplate) {
            inspection.setTemplateUsed(template.getTemplateId());
        }

        return loadedTemplate;
    }

    public static void showNoTemplateDialog(Activity context) {
        OptionDialog noTemplateOptions = new OptionDialog(null, context, "NO TEMPLATE ASSIGNED", "This vehicle has no inspection template assigned. You cannot do an inspection on this vehicle until this is resolved on the portal.\n\nSee Management for more information.", -1);
        noTemplateOptions.setHasButtons(false);
        noTemplateOptions.show();
    }
}
