/*
 * Walks a staff user through pending agreements and queues accepted ones for upload.
 * hasAcceptedAgreements asks StaffAgreementInfo which agreements still await acceptance and, if
 * the first one is unacknowledged, shows a MessageDialog with its text, then returns false. The
 * dialog's listener is this presenter: onConfirm writes the acknowledgement with the current time
 * and then calls AgreementCallback.onAgreementHandled, while onCancel does nothing. Each call
 * shows at most one dialog. syncAgreement and the static syncAllAgreements look up agreement
 * records still to be sent and start one StaffAgreementsUpdateThread per staff id.
 */
package com.mivolix.android.transitcheck.support;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.dialogs.MessageDialog;
import com.mivolix.android.transitcheck.inspection.StaffAgreement;
import com.mivolix.android.transitcheck.inspection.StaffAgreementInfo;
import com.mivolix.android.transitcheck.tasks.StaffAgreementsUpdateThread;

import app.util.Logger;

import java.util.HashSet;
import java.util.List;

public class AgreementPresenter implements MessageDialog.DialogListener  {

    private static final String TAG = "k";
    private final AgreementCallback callback;
    private final Activity activity;
    private final SQLiteDatabase database;
    /**
     * Staff user whose agreements are read, acknowledged and synced; used for every database call
     * in the instance methods.
     */
    private final Integer userId;

    public interface AgreementCallback {
        void onAgreementHandled();
    }

    public AgreementPresenter(
        AgreementCallback callback,
        Activity activity,
        SQLiteDatabase database,
        Integer userId
    ) {
        this.callback = callback;
        this.activity = activity;
        this.database = database;
        this.userId = userId;
    }

    /**
     * Runs without an instance and reads the backup database from AppReve, so it covers every
     * staff id that has records to send, not just one user.
     */
    public static void syncAllAgreements() {
        SQLiteDatabase db = AppReve
            .getInstance2().getBackupDatabase();
        List<Integer> staffIds =
            StaffAgreementInfo.getUserStaffAgreementsNeedToSend(
                AppReve.getInstance2().getBackupDatabase()
            );
        if (staffIds != null) {
            // Deduplicates ids in place through a HashSet so a staff id listed twice starts only
            // one thread; for example [5, 5, 7] becomes {5, 7}. The resulting order follows
            // HashSet iteration, and the step relies on the returned list accepting clear and
            // addAll.
            HashSet<Integer> unique = new HashSet<>(staffIds);
            staffIds.clear();
            staffIds.addAll(unique);
            for (Integer sid : staffIds) {
                StaffAgreementInfo[] pending =
                    StaffAgreementInfo.getStaffAgreementsToSend(db, sid);
                if (pending != null) {
                    // A null array from the query means nothing is pending for that id, so no
                    // thread is started for it.
                    new StaffAgreementsUpdateThread(sid, pending).start();
                }
            }
        }
    }

    /**
     * Maps type codes 1 to 4 to stored agreements; any other code leaves agreement null and yields
     * the fallback message instead of failing. The stored text keeps line breaks as the two
     * characters backslash and n, which the replace turns into real newlines.
     */
    private String loadAgreementText(Integer agreementType) {
        StaffAgreement agreement = null;
        switch (agreementType) {
            case 1:
                agreement = StaffAgreement
                    .getAgreement(database, 1);
                break;
            case 2:
                agreement = StaffAgreement
                    .getAgreement(database, 2);
                break;
            case 3:
                agreement = StaffAgreement
                    .getAgreement(database, 3);
                break;
            case 4:
                agreement = StaffAgreement
                    .getAgreement(database, 4);
                break;
        }
        if (agreement != null) {
            return agreement.getAgreementText()
                .replace("\\n", "\n");
        } else {
            return "Problem with loading agreement. Please notify manager.";
        }
    }

    /**
     * Builds an ACCEPT/CANCEL dialog with this presenter as its listener and passes the agreement
     * type code along with the title and text.
     */
    private void showAgreement(String title, String content, int type) {
        MessageDialog dialog = new MessageDialog(
            this, activity, title, content, type,
            "ACCEPT", "CANCEL"
        );
        dialog.setShowCancel(Boolean.TRUE);
        dialog.show();
    }

    /**
     * The show methods fix the code table used throughout the class: 1 End User License Agreement,
     * 2 Terms Of Use, 3 Terms Of Service, 4 Privacy Policy. onConfirm and hasAcceptedAgreements
     * switch on the same codes, so they must stay in step.
     */
    private void showEula() {
        showAgreement(
            "End User License Agreement",
            loadAgreementText(
                1),
            1
        );
    }

    private void showPrivacyPolicy() {
        showAgreement(
            "Privacy Policy",
            loadAgreementText(
                4),
            4
        );
    }

    private void showTermsOfService() {
        showAgreement(
            "Terms Of Service",
            loadAgreementText(
                3),
            3
        );
    }

    private void showTermsOfUse() {
        showAgreement(
            "Terms Of Use",
            loadAgreementText(
                2),
            2
        );
    }

    @Override
    public void onConfirm(Integer agreementType) {
        // Wall-clock milliseconds at the moment of acceptance, stored with the acknowledgement.
        long timestamp = System.currentTimeMillis();
        try {
            // Each case passes the same trailing arguments and differs only in the type code; a
            // code outside 1 to 4 writes nothing. The write is inside the try, so a null type
            // (which fails when unboxed) or a database error is only recorded and logged.
            switch (agreementType) {
                case 1:
                    StaffAgreementInfo.updateAcknowledgement(
                        database, userId,
                        1,
                        1, timestamp, 1
                    );
                    break;
                case 2:
                    StaffAgreementInfo.updateAcknowledgement(
                        database, userId,
                        2,
                        1, timestamp, 1
                    );
                    break;
                case 3:
                    StaffAgreementInfo.updateAcknowledgement(
                        database, userId,
                        3,
                        1, timestamp, 1
                    );
                    break;
                case 4:
                    StaffAgreementInfo.updateAcknowledgement(
                        database, userId,
                        4,
                        1, timestamp, 1
                    );
                    break;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
        }
        // Runs after the try, so the callback fires even when the acknowledgement could not be
        // stored.
        callback.onAgreementHandled();
    }

    /**
     * Cancelling writes no acknowledgement and does not call the callback, so the flow stays on
     * the unaccepted agreement.
     */
    @Override
    public void onCancel() {
    }

    /**
     * Does the same as one loop step of syncAllAgreements, but for this presenter's database and
     * user.
     */
    public void syncAgreement() {
        StaffAgreementInfo[] pending =
            StaffAgreementInfo.getStaffAgreementsToSend(
                database, userId);
        if (pending != null) {
            new StaffAgreementsUpdateThread(
                userId, pending
            ).start();
        }
    }

    /**
     * Returns true when nothing awaits acceptance (null), when the first entry's type code is
     * outside 1 to 4, or when that entry is already acknowledged. Example: if the first entry has
     * type 3 and acknowledged 0, it shows Terms Of Service and returns false. Index 0 is read
     * without a length check, so a non-null result must hold at least one entry.
     */
    public boolean hasAcceptedAgreements() {
        StaffAgreementInfo[] ungraded =
            StaffAgreementInfo.getStaffAgreementsToAccept(
                database, userId);
        if (ungraded != null) {
            switch (ungraded[0].getAgreementTypeCode()) {
                case 1:
                    if (ungraded[0].getAgreementAcknowledged() == 0) {
                        showEula();
                        return false;
                    }
                    break;
                case 2:
                    if (ungraded[0].getAgreementAcknowledged() == 0) {
                        showTermsOfUse();
                        return false;
                    }
                    break;
                case 3:
                    if (ungraded[0].getAgreementAcknowledged() == 0) {
                        showTermsOfService();
                        return false;
                    }
                    break;
                case 4:
                    if (ungraded[0].getAgreementAcknowledged() == 0) {
                        showPrivacyPolicy();
                        return false;
                    }
                    break;
            }
        } return true;
    }

}
