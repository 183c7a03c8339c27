package com.mivolix.android.transitcheck.nfc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.core.ui.e.OptionDialog;

import app.database.Staff;
import app.util.Logger;
import app.util.XorCipher;

import java.util.Locale;

public class WriteCardFragment extends Fragment implements ActivityNFCMain.ResultListener
{
    private static final String TAG = WriteCardFragment.class.getSimpleName();
    private ActivityNFCMain activity = null;
    private TextView statusTextView = null;
    private ImageView statusImageView = null;

    public WriteCardFragment()
    {
        //self construct fragment only
    }

    @Override
    public void onResult(String message, @SuppressWarnings("unused") String id) {
        int tintColorId;
        int drawableId;

        if (message.contains("SUCCESSFUL"))
        {
            message = message  + "\nFOR " + activity.userValidator.getFirstName().toUpperCase(Locale.US)
                    + " "  + activity.userValidator.getLastName().toUpperCase(Locale.US);

            statusTextView.setText(message);
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
            drawableId = R.drawable.ic_insp_passed;
            tintColorId = R.color.green;
        }
        else
        {
            statusTextView.setText(message);
            statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.yellow));
            drawableId = R.drawable.ic_insp_warning;
            tintColorId = R.color.yellow;
        }
        statusImageView.setImageResource(drawableId);
        statusImageView.setColorFilter(ContextCompat.getColor(getActivity(), tintColorId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ll_nfc_write, container, false);
        activity = (ActivityNFCMain) getActivity();
        activity.setResultListener(this);
        activity.writeMode = true;
        statusImageView = view.findViewById(R.id.imageView2);
        statusTextView = view.findViewById(R.id.tv_NFC_write_status);

        try
        {
            Staff user = activity.userValidator;
            if (user != null)
            {
                String password = user.getPassword();
                String pin = user.getPin();

                if (password == null) {
                    activity.writePayload.put(XorCipher.encryptWithDefaultKey("PASS"),
                            XorCipher.encryptWithDefaultKey(""));
                } else {
                    activity.writePayload.put(XorCipher.encryptWithDefaultKey("PASS"),
                            XorCipher.encryptWithDefaultKey(activity.userValidator.getPassword()));
                }

                if (pin == null) {
                    activity.writePayload.put(XorCipher.encryptWithDefaultKey("PIN"),
                            XorCipher.encryptWithDefaultKey(""));
                } else {
                    activity.writePayload.put(XorCipher.encryptWithDefaultKey("PIN"),
                            XorCipher.encryptWithDefaultKey(activity.userValidator.getPin()));
                }

                activity.writePayload.put(XorCipher.encryptWithDefaultKey("USER"),
                        activity.userValidator.getId());
                activity.writePayload.put(XorCipher.encryptWithDefaultKey("WR_DATE"),
                        System.currentTimeMillis());
                String setBy = activity.lastUserValidator.getFirstName() + " "
                        + activity.lastUserValidator.getLastName();
                activity.writePayload.put(XorCipher.encryptWithDefaultKey("SET_BY"),
                        XorCipher.encryptWithDefaultKey(setBy));
            }
            else
            {
                OptionDialog errorDialog = new OptionDialog(null,  activity,
                        "ERROR", "Invalid Staff Member", -1);
                errorDialog.setHasButtons(false);
                errorDialog.show();
            }
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }

        String message = getString(R.string.place_nfc_card_write) + "\nFOR "
                + activity.userValidator.getFirstName().toUpperCase(Locale.US) + " "
                +  activity.userValidator.getLastName().toUpperCase(Locale.US);
        statusTextView.setText(message);

        activity.updateButtons(3);

        return view;
    }
}
