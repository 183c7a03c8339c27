package com.mivolix.android.transitcheck.nfc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.android.safefleet.R;

import app.database.Staff;

import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder>
        implements View.OnClickListener
{
    private final List<Staff> users;
    private final ActivityNFCMain activity;
    private int selectedPosition = -1;

    static class UserViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView descriptionView;
        final LinearLayout expandArea;
        final Button startButton;
        final ImageView dropdownIcon;

        UserViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.tv_new_form_title);
            descriptionView = v.findViewById(R.id.tv_new_form_description);
            expandArea = v.findViewById(R.id.ll_module_expand_area);
            startButton = v.findViewById(R.id.btn_start_new_form);
            dropdownIcon = v.findViewById(R.id.iv_dropdown);
        }
    }

    UserListAdapter(ActivityNFCMain activity, List<Staff> userList)
    {
        this.activity = activity;
        users = userList;
    }

    private void toggleExpanded(boolean expanded, UserListAdapter.UserViewHolder holder, View view)
    {
        selectedPosition = expanded ? -1 : holder.getAdapterPosition();
        notifyDataSetChanged();
    }

    private void openWriteForm(int pos, View view)
    {
        activity.userValidator = users.get(pos);
        WriteCardFragment writeCardFragment = new WriteCardFragment();
        activity.showFragment(writeCardFragment);
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, int position)
    {
        String nameString = users.get(position).getFirstName().toUpperCase(Locale.US) + " " +
                users.get(position).getLastName().toUpperCase(Locale.US);
        holder.nameView.setText(nameString);
        String statusString = "STAFF STATUS: " + users.get(position).getStatusAbbr();
        String staffIdDisplay = statusString + "\nSTAFF ID: " + users.get(position).getId();
        holder.descriptionView.setText(staffIdDisplay);
        // Get the state
        final boolean expanded = position == selectedPosition;
        holder.expandArea.setVisibility(expanded ? View.VISIBLE : View.GONE);
        holder.dropdownIcon.setVisibility(expanded ? View.GONE : View.VISIBLE);

        holder.itemView.setActivated(expanded);
        holder.itemView.setOnClickListener(view -> toggleExpanded(expanded, holder,  view));
        holder.startButton.setOnClickListener(view -> openWriteForm(position, view));
    }

    // Create new views (invoked by the layout manager)
    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nfc_user_card_view,
                parent, false);
        return new UserViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onClick(View view) {
        UserViewHolder holder = (UserViewHolder) view.getTag();
        // Check for an expanded view, collapse if you find one
        if (selectedPosition >= 0) {
            int prev = selectedPosition;
            notifyItemChanged(prev);
        }
        // Set the current position to "selected"
        selectedPosition = holder.getAdapterPosition();
        notifyItemChanged(selectedPosition);
    }
}
