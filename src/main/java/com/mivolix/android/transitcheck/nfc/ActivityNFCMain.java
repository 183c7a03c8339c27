/*
 * Hosts the card screens, swapping between a read fragment, a user info fragment and a user list
 * fragment. Tag text delivered by the base activity's NFC callbacks becomes either a matched staff
 * user or an error. Results and errors go to whichever fragment registered itself through
 * setResultListener, which ReadFragment does when its view is created. The inherited writeMode
 * flag decides whether the next tapped tag is read or written.
 */
package com.mivolix.android.transitcheck.nfc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.core.ui.e.OptionDialog;

import app.database.Staff;
import app.util.Logger;
import app.util.PrefsStore;
import app.util.XorCipher;

import org.json.JSONObject;

public class ActivityNFCMain extends NfcBaseActivity
{

    //region Private Variables

    private static final String logTag2 = ActivityNFCMain.class.getSimpleName();

    /**
     * Set by a fragment through setResultListener. onNfcError, onNfcWrite and the invalid-JSON
     * branch of onNfcRead all call it, so a listener must be registered before a tag is handled.
     */
    private ResultListener resultListener = null;

    private Button readButton = null;
    private Button writeButton = null;

    /**
     * Created in onCreate against the backup database and reused on every read to look up the
     * card's user. getUserValidator hands it to the fragments.
     */
    Staff userValidator = null;
    /**
     * Rebuilt on every onResume from the stored last user id.
     */
    Staff lastUserValidator = null;

    private ReadFragment readFragment = null;
    private UserInfoFragment writeFragment = null;
    private UserListFragment eraseFragment = null;

    /**
     * Remembers the shown fragment so showFragment can skip replacing it with another of the same
     * kind.
     */
    private Fragment currentFragment = null;

    String writeDate = null;
    String setBy = null;

    //endregion

    //region Click Events

    private final View.OnClickListener onReadClickListener = v -> onReadClick(v);

    private void onReadClick(View v) {
        // Clearing writeMode makes the next tag that arrives through onNewIntent be read instead
        // of written.
        writeMode = false;
        showFragment(readFragment);
    }

    private final View.OnClickListener onWriteClickListener = v -> onWriteClick(v);

    private void onWriteClick(View v) {
        // The Write button shows the user list fragment.
        showFragment(eraseFragment);

    }

    private final View.OnClickListener onEraseClickListener = v -> onEraseClick(v);

    private void onEraseClick(View v) {
        // The Erase button closes the activity.
        this.finish();
    }

    //endregion


    //region NFC Events

    @Override
    public void onNfcError(String message)
    {
        if(message != null) {
            Log.d(logTag2, message);
        }

        // Forwards the error text as the result and a fixed label as the title.
        resultListener.onResult(message, "onNFCError");
    }

    @Override
    public void onNfcRead(String message)
    {
        // A null message means readTag rejected the card and already reported why through
        // onNfcError, so nothing more happens.
        if(message != null) {
            Log.d(logTag2, message);

            JSONObject reader = null;
            try {
                reader = new JSONObject(message);
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag2, e.getMessage());
                // Leaving reader null routes this case to the INVALID TAG result below.
                reader = null;
            }

            if(reader != null) {
                // Keys are looked up in their encrypted form, so they must match how the card's
                // JSON was built. Missing keys fall back to the given defaults.
                String userId = reader.optString(XorCipher.encryptWithDefaultKey("USER"), "");
                String tag = reader.optString(XorCipher.encryptWithDefaultKey("TAG"), "");
                writeDate = reader.optString(XorCipher.encryptWithDefaultKey("WR_DATE"), null);
                setBy = reader.optString(XorCipher.encryptWithDefaultKey("SET_BY"), "");
                // The SET_BY value itself is stored encrypted and is decoded here with
                // decryptWithOldKey.
                setBy = XorCipher.decryptWithOldKey(setBy);


                if(tag != null) {
                    // A non-empty user id that loads a staff record opens the user info screen. An
                    // empty id or an unknown user shows a buttonless error dialog instead.
                    if(!userId.isEmpty() && userValidator.loadById(Integer.parseInt(userId))) {
                        showFragment(writeFragment);
                    }
                    else {
                        final OptionDialog dialog = new OptionDialog(null, this, "ERROR", "Card is invalid.  Please rewrite the card.", -1);
                        dialog.setHasButtons(false);
                        dialog.show();
                    }

                }
            }
            else {
                // The card content is not valid JSON
                resultListener.onResult("INVALID TAG", message);
            }


        }
    }

    @Override
    public void onNfcWrite(String message)
    {
        if(message != null) {
            Log.d(logTag2, message);
        }

        // Both successful and failed writes reach the listener under the "onNFCWriteResult" title.
        resultListener.onResult(message, "onNFCWriteResult");
    }

    //endregion

    //region Public Methods

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);

        // All three fragments are created once and reused by showFragment, so their instances
        // persist across screen switches.
        readFragment = new ReadFragment();
        writeFragment = new UserInfoFragment();
        eraseFragment = new UserListFragment();

        // Showing the read fragment first lets it register as the result listener once its view is
        // built.
        showFragment(readFragment);

        userValidator = new Staff(AppReve.getInstance().getBackupDatabase());

        readButton = (Button)findViewById(R.id.b_NFC_Read);
        writeButton = (Button)findViewById(R.id.b_NFC_Write);
        Button eraseButton = (Button)findViewById(R.id.b_NFC_Erase);

        readButton.setOnClickListener(onReadClickListener);
        writeButton.setOnClickListener(onWriteClickListener);
        eraseButton.setOnClickListener(onEraseClickListener);
    }

    @Override
    protected void onResume()
    {
        // super.onResume also turns on foreground NFC dispatch in the base class.
        super.onResume();

        // -1 is the default when nothing is stored. The validator is passed to updateTitle
        // whatever loadById returns.
        Integer lastUserId = PrefsStore.getInt2("LAST_USER_ID", -1);

        lastUserValidator = new Staff(AppReve.getInstance().getBackupDatabase());
        lastUserValidator.loadById(lastUserId);

        updateTitle(null, lastUserValidator, null);
    }

    public void showFragment(Fragment newFragment)
    {
        // Replacement only happens when nothing is shown yet or the new fragment is a different
        // kind from the current one. Asking for the read screen while it is already showing does
        // nothing.
        if(currentFragment == null
                || (currentFragment instanceof WriteCardFragment && !(newFragment instanceof WriteCardFragment))
                || (currentFragment instanceof ReadFragment && !(newFragment instanceof ReadFragment))
                || (currentFragment instanceof UserInfoFragment && !(newFragment instanceof UserInfoFragment))
                || (currentFragment instanceof UserListFragment && !(newFragment instanceof UserListFragment))
        ) {
            try {
                // currentFragment is set before the commit, so if commit throws it already points
                // at the new fragment.
                currentFragment = newFragment;

                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.nfc_activity_content, newFragment);
                fragmentTransaction.commit();
            }
            catch (IllegalStateException e) {
                // Committing after the activity has saved its state throws IllegalStateException;
                // it is recorded and logged rather than crashing the screen.
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag2, e.getMessage());
            }

        }

    }

    public Staff getUserValidator() {
        return userValidator;
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void updateButtons(int state) {
        // State 0, used by ReadFragment, dims and disables Read while Write stays active. States 1
        // and 3 enable both buttons, and 2 disables Write. Any other value leaves both buttons as
        // they are.
        switch(state) {
            case 0:
                readButton.setAlpha(0.5f);
                readButton.setClickable(false);
                writeButton.setAlpha(1.0f);
                writeButton.setClickable(true);
                break;
            case 3:
            case 1: // Ready to read/write
                readButton.setAlpha(1.0f);
                readButton.setClickable(true);
                writeButton.setAlpha(1.0f);
                writeButton.setClickable(true);
                break;
            case 2: // Ready to read tag only
                readButton.setAlpha(1.0f);
                readButton.setClickable(true);
                writeButton.setAlpha(0.5f);
                writeButton.setClickable(false);
                break;
        }
    }

    //endregion

    //region Interfaces

    public interface  ResultListener
    {
        /**
         * title carries a short label such as "onNFCError", or the raw card text when the tag is
         * not valid JSON.
         */
        void onResult(String message, String title);
    }

    //endregion
}
