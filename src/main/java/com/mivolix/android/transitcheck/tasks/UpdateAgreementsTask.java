/*
 * Downloads the staff-agreement list from the portal and stores it in the backup database.
 * runNetworkTask posts a progress event and fetchAgreements reads the STAFF_AGREEMENTS array.
 * processAgreements stores a StaffAgreementInfo row for each entry and, when that succeeds, calls
 * storeAgreement, which fetches and saves the agreement text if StaffAgreement.needsUpdate says
 * so. A completion or error event follows, depending on whether the array was obtained.
 */
package com.mivolix.android.transitcheck.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.StaffAgreement;
import com.mivolix.android.transitcheck.inspection.StaffAgreementInfo;

import app.task.NetworkTask;
import app.util.Logger;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateAgreementsTask extends NetworkTask {
    private static final String TAG = UpdateAgreementsTask.class.getSimpleName();
    /**
     * Bound to the backup database in the constructor; every row read or written in this class
     * goes through it.
     */
    private final SQLiteDatabase database;

    public UpdateAgreementsTask(Bundle data) {
        super(data, 31);
        this.database = AppReve.getInstance2().getBackupDatabase();
    }

    private void storeAgreement(JSONObject staffAgreement) {
        String url = staffAgreement.optString("AGREEMENT_URL_TEXT", "");
        Locale us = Locale.US;
        // Keys are upper-cased with Locale.US so the lookup key is the same under any device
        // locale; agreement_id becomes AGREEMENT_ID. A missing id or type code yields -1 and ends
        // the method.
        int agreementTypeCode = staffAgreement.optInt("agreement_type_code".toUpperCase(us), -1);
        int agreementId = staffAgreement.optInt("agreement_id".toUpperCase(us), -1);

        if (url == null || agreementTypeCode == -1 || agreementId == -1)
            return;

        // if this agreement already exists then move on.
        if (!StaffAgreement.needsUpdate(database, agreementId, agreementTypeCode))
            return;

        // resolve the place holder with the agreement type code
        url = url.replace(AppReve.getInstance2().getString(R.string.URL_SUB1), "" + agreementTypeCode);

        // The text is fetched only after the placeholder is replaced; with type code 7, the
        // URL_SUB1 token becomes 7. A null result is logged and nothing is stored.
        String rawText = fetchString(url);

        if (rawText != null) {
            // housekeeping
            rawText = stripHtml(rawText);

            try {
                    StaffAgreement entry = new StaffAgreement(this.database);
                    entry.setAgreementId(agreementId);
                    entry.setAgreementTypeCode(agreementTypeCode);
                    entry.setAgreementText(rawText);

                    if (!entry.store())
                        Logger.logWarning(TAG + " checkForAgreementText", "Unable to store staff agreement with uri: " + url);
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
        } else {
            Logger.logWarning(TAG, "Received null staff agreement from web service");
        }
    }

    /**
     * Removes <br />, <p>, </p> and the curly-quote entities. Turns &quot; and &#39; into plain
     * quotes and &nbsp; into a space. Other markup passes through unchanged.
     */
    private String stripHtml(String rawText) {
        String replacement = rawText.replaceAll("<br />", "");
        replacement = replacement.replaceAll("<p>", "");
        replacement = replacement.replaceAll("&quot;", "\"");
        replacement = replacement.replaceAll("</p>", "");
        replacement = replacement.replaceAll("&#39;", "'");
        replacement = replacement.replaceAll("&ldquo;", "");
        replacement = replacement.replaceAll("&rdquo;", "");
        replacement = replacement.replaceAll("&nbsp;", " ");
        return replacement;
    }

    private JSONArray fetchAgreements() {
        JSONArray agreementsInfo = null;

        String agreementsPath = AppReve.getInstance2().getApplicationContext().getString(R.string.URL_ALLAGREEMENTSINFO);

        try {
            String staffInfoUrl = store.getBaseUrl() + agreementsPath;
            JSONObject json = this.fetchJson(staffInfoUrl);

            if (json == null) {
                Logger.logWarning(TAG + " TaskGetAllAgreements", "null json object returned for TaskUpdateAllStaff");
                return null;
            }

            // Null when the key is absent or not an array, which runNetworkTask treats as an
            // error. A fetch exception is recorded and also leads to null.
            agreementsInfo = json.optJSONArray("STAFF_AGREEMENTS");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TaskGetAllAgreements", e.getMessage());
        }

        return agreementsInfo;
    }

    private void processAgreements(JSONArray agreements) {
        for(int i = 0; i < agreements.length(); i++) {
            try {
                JSONObject staffAgreements = agreements.getJSONObject(i);
                // Old rows are cleared only when the staff id differs from the previous entry's,
                // so entries are expected to be grouped by staff. Ids 5, 5, 8 clear 5 at index 0
                // and 8 at index 2. A later, separate run of 5 would clear it again, dropping the
                // rows stored during its first run.
                int staffId = staffAgreements.optInt("staff_id".toUpperCase(Locale.US), -1);

                // clear any old agreement records of this staff user, at the user's first entry.
                if (staffId != -1 && (i == 0 || agreements.getJSONObject(i - 1).optInt("STAFF_ID", -1) != staffId))
                    StaffAgreementInfo.clearUser(database, staffId);

                // do database query and enter values into tables.
                StaffAgreementInfo agreementInfo = new StaffAgreementInfo(database, staffAgreements);
                // Agreement text is fetched only for entries whose info row was stored. A failure
                // or exception affects that entry alone and the loop continues.
                if (agreementInfo.store()) {
                    storeAgreement(staffAgreements);
                } else {
                    Logger.logFatal(TAG, "Unable to store staff_agreements_info for user: " + staffId);
                }
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void runNetworkTask() {
        EventBus.getDefault().post(new AgreementStatusEvent("STAFF_UPDATE_PROGRESS", "Loading All Staff from portal."));

        JSONArray allAgreements = this.fetchAgreements();
        if (allAgreements != null) {
            this.processAgreements(allAgreements);
            EventBus.getDefault().post(new AgreementStatusEvent("STAFF_UPDATE_COMPLETE", "Loading All Staff is complete."));
        } else {
            EventBus.getDefault().post(new AgreementStatusEvent("STAFF_UPDATE_ERROR", "Loading All Staff is complete with error."));
        }
    }

    class AgreementStatusEvent {
        AgreementStatusEvent(String status, String msg) {
        }
    }
}
