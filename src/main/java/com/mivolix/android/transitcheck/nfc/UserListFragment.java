package com.mivolix.android.transitcheck.nfc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;

import app.database.Staff;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("CanBeFinal")
public class UserListFragment extends Fragment
{
    public UserListFragment()
    {
        //self construct fragment only
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ll_nfc_users_rv, container, false);

        ActivityNFCMain activityNFCMain = (ActivityNFCMain) getActivity();
        List<Staff> users = Staff.getAll(AppReve.getInstance().getBackupDatabase());
        Collections.sort(users, (user1, user2) -> user2.getLastName().compareTo(user1.getLastName()));
        RecyclerView recyclerView = view.findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activityNFCMain);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        UserListAdapter mAdapter = new UserListAdapter(activityNFCMain, users);
        recyclerView.setAdapter(mAdapter);

        activityNFCMain.updateButtons(2);

        return view;
    }
}
