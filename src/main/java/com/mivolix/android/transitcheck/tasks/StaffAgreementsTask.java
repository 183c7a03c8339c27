/*
 * Downloads a staff member's agreement records and stores them in the backup SQLite database, then
 * fetches and stores the text of each agreement that needs updating. runNetworkTask builds the
 * request from the base URL and a resource template, with the staff id put in place of the macro
 * tag. It classifies the response as RESULTS or ERRORS. For RESULTS it hands the whole response to
 * saveResults, then walks the same array again for text downloads. The database field is set in
 * runNetworkTask and read by saveResults, so saveResults has to run after it is assigned.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.StaffAgreement;
import com.mivolix.android.transitcheck.inspection.StaffAgreementInfo;
import com.mivolix.android.transitcheck.tokens.TokenTemplate;
import com.mivolix.android.transitcheck.tokens.TokenTriple;

import app.database.ConfigStore;
import app.task.NetworkTask;
import app.util.Logger;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task that downloads the agreements of a staff member.
 */
public class StaffAgreementsTask extends NetworkTask {
    private static final String TAG = StaffAgreementsTask.class.getSimpleName();
    /**
     * -1 when the bundle lacks the key; runNetworkTask then makes no request and posts no event.
     */
    private final Integer staffId;
    private SQLiteDatabase database = null;

    public StaffAgreementsTask(Bundle bundle)
    {
        super(bundle, 35);
        // runNetworkTask reads the base URL from this instance before it assigns yet another fresh
        // ConfigStore.
        this.store = new ConfigStore();
        // Upper-casing with Locale.US always yields STAFF_ID, whatever the device locale; under a
        // Turkish locale the i would otherwise change.
        this.staffId = bundle.getInt("staff_id".toUpperCase(Locale.US), -1);
    }

    /**
     * Removes html tags and entities that are present within the agreement data.
     *
     * @param staffHtml - HTML data of the agreement.
     * @return - String version of the provided data stripped of the tags and html entities
     */
    private String cleanHtml(String staffHtml)
    {
        // Replacements run in order and each pattern is a regex, but none of these contain
        // metacharacters, so each matches literally. Curly quote entities are dropped instead of
        // converted and &nbsp; becomes a space, so "<p>Say &ldquo;hi&rdquo;</p>" becomes "Say hi".
        return staffHtml.replaceAll("<br />", "")
                .replaceAll("<p>", "")
                .replaceAll("&quot;", "\"")
                .replaceAll("</p>", "")
                .replaceAll("&#39;", "'")
                .replaceAll("&ldquo;", "")
                .replaceAll("&rdquo;", "")
                .replaceAll("&nbsp;", " ");
    }

    /**
     * Processes the passed JSON response looking for sections related to the agreements data.
     *
     * @param json - Complete JSON response from the "getStaffAgreements" resource.
     * @return - Boolean pass or fail.
     */
    private boolean saveResults(JSONObject json)
    {
        JSONArray agreements;
        if (json == null) {
            return false;
        } else {
            boolean results = true;

            try {
                // getJSONArray throws instead of returning null, so a missing or non-array RESULTS
                // goes to the outer catch, which logs but leaves results true.
                if ((agreements = json.getJSONArray("RESULTS")) != null) {
                    // The first entry's staff id decides whose stored agreements are cleared
                    // before the new ones are written; an empty array throws here, so nothing is
                    // cleared or stored and true is returned.
                    JSONObject first = agreements.getJSONObject(0);
                    int staffId = first.optInt("staff_id".toUpperCase(Locale.US), -1);

                    // When the first entry carries no staff id, no rows are cleared before
                    // storing.
                    if (staffId != -1) {
                        StaffAgreementInfo.clearUser(this.database, staffId);
                    }

                    for(int i = 0; i < agreements.length(); ++i) {
                        JSONObject agreement = agreements.getJSONObject(i);

                        // Each agreement is stored on its own, so one bad record turns the result
                        // to false without stopping the rest.
                        try {
                            StaffAgreementInfo agreementInfo = new StaffAgreementInfo(this.database, agreement);
                            agreementInfo.store();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Logger.logFatal(TAG, e.getMessage());
                            results = false;
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }

            return results;
        }
    }

    /**
     * Downloads the agreements of the staff member, stores them locally and posts the
     * result of the queue.
     */
    @Override
    public void runNetworkTask()
    {
        Context context = AppReve.getInstance2().getApplicationContext();
        String sUrl = this.store.getBaseUrl();
        // Placeholder text inside resource URLs; it is replaced by the staff id in the list URL
        // and by the agreement type code in each text URL.
        String macroTag = context.getString(R.string.URL_SUB1);

        try {
            store = new ConfigStore();
            this.database = AppReve.getInstance2().getBackupDatabase();

            // Only a non-negative staff id leads to a request; with -1 the method ends without
            // posting any event.
            if (this.staffId > -1) {
                String url = sUrl + context.getString(R.string.URL_GETSTAFFAGREEMENTS).replace(macroTag, this.staffId.toString());
                JSONObject jsonObject = this.fetchJson(url);
                if (jsonObject != null) {
                    String responseState = "INVALID STATE";
                    JSONArray dataArray;
                    // RESULTS wins when both arrays are present; ERRORS is checked only when
                    // RESULTS is absent.
                    if ((dataArray = jsonObject.optJSONArray("RESULTS")) != null) {
                        responseState = "RESULTS";
                    } else if ((dataArray = jsonObject.optJSONArray("ERRORS")) != null) {
                        responseState = "ERRORS";
                    }

                    // With neither array present, a queue failure is posted for this staff id and
                    // nothing else happens.
                    if (dataArray == null) {
                        EventBus.getDefault().post(new TokenTemplate("STAFF_AGREEMENTS", "QUEUE_FAILED", this.staffId.toString()));
                    } else {
                        byte stateIndex = -1;
                        // Each case label is compared by hash code and then confirmed with equals,
                        // since different strings can share a hash; stateIndex becomes 0 for
                        // RESULTS, 1 for ERRORS and stays -1 otherwise.
                        switch(responseState.hashCode()) {
                            case 1815529430:
                                if (responseState.equals("RESULTS")) {
                                    stateIndex = 0;
                                }
                                break;
                            case 2053661547:
                                if (responseState.equals("ERRORS")) {
                                    stateIndex = 1;
                                }
                        }

                        int i;
                        JSONObject object;
                        int codeValue;
                        String agreementData;
                        switch(stateIndex) {
                            case 0:
                                // The queue event is posted after the records are saved but before
                                // any agreement text is fetched, so listeners hear of completion
                                // while this task is still downloading texts.
                                if (this.saveResults(jsonObject)) {
                                    EventBus.getDefault().post(new TokenTemplate("STAFF_AGREEMENTS", "QUEUE_COMPLETE", this.staffId.toString()));
                                } else {
                                    EventBus.getDefault().post(new TokenTemplate("STAFF_AGREEMENTS", "QUEUE_FAILED", this.staffId.toString()));
                                }

                                for(i = 0; i < dataArray.length(); ++i) {
                                    object = dataArray.getJSONObject(i);
                                    // The text URL comes from the record itself, and its macro tag
                                    // is replaced by the type code, not the staff id.
                                    agreementData = object.optString("AGREEMENT_URL_TEXT", "");

                                    codeValue = object.optInt("agreement_type_code".toUpperCase(Locale.US), -1);
                                    int agreementId = object.optInt("agreement_id".toUpperCase(Locale.US), -1);

                                    // Text is fetched only when both the type code and agreement
                                    // id are present and needsUpdate reports the stored copy of
                                    // that pair as out of date.
                                    if (agreementData != null && codeValue != -1 && agreementId != -1 && StaffAgreement.needsUpdate(this.database, agreementId, codeValue)) {
                                        // codeValue + "" gives the decimal text of the code, so
                                        // type code 3 turns the tag into "3".
                                        String agreementHtml = this.fetchString(agreementData.replace(macroTag, codeValue + ""));
                                        agreementHtml = this.cleanHtml(agreementHtml);

                                        // A storage failure is logged and the loop moves on to the
                                        // next agreement; the queue event already posted is not
                                        // changed.
                                        try {
                                            StaffAgreement agreement = new StaffAgreement(this.database);
                                            agreement.setAgreementId(agreementId);
                                            agreement.setAgreementTypeCode(codeValue);
                                            agreement.setAgreementText(agreementHtml);
                                            agreement.store();
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            Logger.logFatal(TAG, e.getMessage());
                                        }
                                    }
                                }
                                break;
                            case 1:
                                // Error entries are only logged according to MSG_CODE; an ERRORS
                                // response posts no queue event at all.
                                for(i = 0; i < dataArray.length(); ++i) {
                                    try {
                                        object = dataArray.getJSONObject(i);
                                        // getInt throws when MSG_CODE is missing or not numeric,
                                        // and the per-entry catch logs that before going on.
                                        codeValue = object.getInt("MSG_CODE");
                                        switch(codeValue) {
                                            case -2:
                                                Log.d(TAG, "STAFF NOT FOUND");
                                                break;
                                            case -1:
                                                Log.d(TAG, "UNABLE TO PARSE INBOUND  DATA");
                                                break;
                                            default:
                                                Log.d(TAG, "MESSAGE CODE NOT RECOGNIZED");
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        Logger.logFatal(TAG, e.getMessage());
                                    }
                                }
                                break;
                            default:
                                Log.d(TAG, "RESPONSE STATE NOT RECOGNIZED");
                        }
                    }
                } else {
                    EventBus.getDefault().post(new TokenTriple("STAFF_AGREEMENT_NOT_FOUND"));
                }
            }
        } catch (Exception e) {
            // Anything thrown outside the inner handlers ends the task here without an event, for
            // example a non-object entry reached by getJSONObject in the RESULTS text loop.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    /**
     * Returns the staff id of this task.
     *
     * @return - Staff Id received in the Bundle of the task.
     */
    public long getStaffId()
    {
        // The Integer field is unboxed and widened to long.
        return this.staffId;
    }
}
