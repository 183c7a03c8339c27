/*
 * Read screen. Once its view exists, it registers itself as the activity's result listener and
 * disables the Read button. It then shows each NFC result and its title in two text views.
 */
package com.mivolix.android.transitcheck.nfc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;

import app.util.Logger;

public class ReadFragment extends Fragment implements ActivityNFCMain.ResultListener
{
    //region Private Variables

    private static final String logTag = ReadFragment.class.getSimpleName();

    private TextView debugView = null;
    private TextView resultView = null;

    //endregion

    //region Public Virtual Methods

    @Override
    public void onResult(String result, String title) {
        try {
            // Called from the activity's NFC callbacks. If the views are not bound yet, the
            // exception is recorded and logged instead of thrown.
            resultView.setText(result);
            debugView.setText(title);
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag, e.getMessage());
        }
    }

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ll_nfc_read, container, false);

        // Assumes the host is ActivityNFCMain; any other host fails this cast.
        ActivityNFCMain parent = (ActivityNFCMain)getActivity();

        parent.setResultListener(this);

        resultView = (TextView)rootView.findViewById(R.id.tv_NFC_Result);

        debugView = (TextView)rootView.findViewById(R.id.tv_Debug);
        // State 0 dims Read and keeps Write available while this screen is shown.
        parent.updateButtons(0);

        return rootView;
    }
}
