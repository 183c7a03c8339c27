package com.mivolix.android.transitcheck.nfc;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

import app.database.Staff;

@SuppressWarnings("CanBeFinal")
public class UserInfoFragment extends Fragment
{
    public UserInfoFragment()
    {
        super();
    }

    private String formatTimestamp(String timestamp)
    {
        return  DateFormat.format("MM/dd/yyyy HH:mm:ss",
                Long.parseLong(timestamp)).toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ll_nfc_user, container, false);

        ActivityNFCMain activityNFCMain = (ActivityNFCMain) getActivity();
        Staff user = activityNFCMain.getUserValidator();


        TextView nameTextView = view.findViewById(R.id.tv_nfc_user_name);
        TextView writeDateTextView = view.findViewById(R.id.tv_nfc_written_date);
        TextView setByTextView = view.findViewById(R.id.tv_nfc_written_by);

        nameTextView.setText(user.getFirstName() + " " + user.getLastName());

        if (activityNFCMain.writeDate != null)
        {
            String dateWritten = "DATE WRITTEN: " + formatTimestamp(activityNFCMain.writeDate);
            writeDateTextView.setText(dateWritten);
        }
        else
        {
            writeDateTextView.setText("");
        }

        String setBy = "WRITTEN BY: " + activityNFCMain.setBy;

        if (activityNFCMain.setBy != null)
        {
            setByTextView.setText(setBy);
        }
        else
        {
            setByTextView.setText("");
        }

        activityNFCMain.updateButtons(1);

        return view;
    }
}
