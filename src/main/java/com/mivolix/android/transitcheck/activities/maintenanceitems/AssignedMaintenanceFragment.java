/*
 * Shows the maintenance items in the sent portal state for the vehicle chosen in the host
 * ActivityVehicleMaintenanceItems, newest item first, under a header naming the vehicle.
 * onCreateView inflates the layout, sets up the empty state and logo, loads the items once and
 * attaches a MaintenanceAdapter. After that, the host reaches refreshList through onRefresh, which
 * reloads from the database, rebuilds the header and attaches a new adapter. refreshList and
 * updateDescription use rootView, emptyView and recyclerView, which only onCreateView sets, so
 * onCreateView must have run before any refresh.
 */
package com.mivolix.android.transitcheck.activities.maintenanceitems;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityVehicleMaintenanceItems;
import com.mivolix.android.transitcheck.adapters.MaintenanceAdapter;
import com.mivolix.android.transitcheck.inspection.VehicleMaintenanceItems;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.core.ui.EmptyRecyclerView;
import com.mivolix.core.ui.EmptyView;

import app.util.DateUtils;
import app.util.LogoLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public class AssignedMaintenanceFragment extends Fragment implements ActivityVehicleMaintenanceItems.RefreshListener{

    private View rootView;
    private EmptyRecyclerView recyclerView;
    private MaintenanceAdapter adapter;
    /**
     * Replaced as a whole by loadItems, not updated in place, so each adapter holds the list
     * object that was current when it was built.
     */
    private ArrayList<VehicleMaintenanceItems> items;
    private EmptyView emptyView;

    /**
     * The query depends on the host's three ids. A positive vehicle id with a negative item id
     * loads every sent item of that vehicle. Positive vehicle, item and location ids load one
     * item's records at that location. Example: vehicleId 12, itemId -1 takes the first branch.
     * vehicleId 12, itemId 5, locationId 0 matches neither, and neither does an item id of 0, so
     * items keeps its previous list, which is still re-sorted. After sorting, index 0 holds the
     * newest item timestamp.
     */
    private void loadItems(){
        Integer vehicleId = ((ActivityVehicleMaintenanceItems) Objects.requireNonNull(getActivity())).getVehicleId();
        Integer itemId = ((ActivityVehicleMaintenanceItems) getActivity()).getItemId();
        Integer locationId = ((ActivityVehicleMaintenanceItems) getActivity()).getLocationId();
        if (vehicleId > 0 && itemId < 0)
            items = VehicleMaintenanceItems.getMaintenanceItemsByVehiclePortalState(AppReve.getInstance().getDatabase(), vehicleId, VehicleMaintenanceItems.PORTAL_STATE_SENT);
        else if (itemId > 0 && vehicleId > 0 && locationId > 0)
            items = VehicleMaintenanceItems.getIndividualMaintenanceItemsByPortalStateAndLocation(AppReve.getInstance().getDatabase(), vehicleId, itemId, VehicleMaintenanceItems.PORTAL_STATE_SENT, locationId);
        // Sort descending by item timestamp
        Collections.sort(items, (maintenanceItems, t1) -> t1.getItemTimestamp().compareTo(maintenanceItems.getItemTimestamp()));
    }

    /**
     * Runs the full reload for onRefresh: load, rewrite the header (hiding it when empty), then
     * attach a fresh adapter. showEmptyIcon and the text reset undo a progress or no-network state
     * set in onCreateView, but the icon drawable is not reset, so a wifi-off icon stays.
     */
    private void refreshList(){
        loadItems();
        updateDescription();
        adapter = new MaintenanceAdapter(getActivity(), items);
        emptyView.showEmptyIcon();
        emptyView.setEmptyText("NO ASSIGNED\nMAINTENANCE ITEMS AVAILABLE");
        // notifyDataSetChanged runs on the new adapter before it is attached.
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the header from items.get(0), which after the sort in loadItems is the item with the
     * newest item timestamp. It looks up that item's vehicle and shows that item's last-update
     * time after AS OF. Example: year 2019, make bus, model x1, asset a7 gives the title line,
     * then "2019 BUS X1 (A7)", then " AS OF " and the date.
     */
    private void updateDescription(){
        TextView descriptionView = rootView.findViewById(R.id.tv_maintenance_items_description);
        String description = "";
        if (items.size() > 0) {
            Vehicle vehicle = new Vehicle(AppReve.getInstance().getDatabase());
            vehicle.loadById(items.get(0).getVehicleId());
            description = "ASSIGNED MAINTENANCE ITEMS FOR\n";
            // If the vehicle lookup leaves its id at zero or below, this part is empty and AS OF
            // follows the title line directly. Otherwise the trailing newline here puts AS OF on a
            // line of its own.
            description += (vehicle.getVehicleId() > 0 ? vehicle.getModelYear() + " " + vehicle.getMakeName() + " " + vehicle.getModelName() + " (" + vehicle.getAssetNumber() + ")\n" : "").toUpperCase(Locale.US);
            description += " AS OF " + DateUtils.toDisplay(items.get(0).getLastUpdateTs());
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        } else {
            // GONE rather than INVISIBLE, so the hidden header takes no space above the list.
            descriptionView.setVisibility(View.GONE);
        }
    }

    /**
     * Called through the RefreshListener interface. The whole reload, including the database
     * reads, runs synchronously on the calling thread.
     */
    @Override
    public void onRefresh() {
        refreshList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The next line stores this fragment in the host's assignedListener
        // field.
        rootView = inflater.inflate(R.layout.fragment_maintenance_items, container, false);
        ((ActivityVehicleMaintenanceItems) Objects.requireNonNull(getActivity())).assignedListener = this;

        // These are the empty-state defaults. The unlinked and loading checks at the end of this
        // method may replace the text and icon.
        emptyView = rootView.findViewById(R.id.ev_empty_view);
        emptyView.setEmptyText("NO ASSIGNED\nMAINTENANCE ITEMS AVAILABLE");
        emptyView.setEmptyIconDrawable(R.drawable.ic_maintenance_icon);
        emptyView.setEmptyViewMode(EmptyView.Mode.MENU);

        FrameLayout fl = rootView.findViewById(R.id.fl_recycler);
        ImageView logoView = fl.findViewById(R.id.iv_logo_1);

        // Tries the secondary logo from LogoLoader first. Only when that file is absent does it
        // fall back to logo_icon_icon.png in the app's external files directory. A file that
        // exists but fails to decode leaves the image view as inflated, without trying the
        // fallback.
        File logoFile = LogoLoader.getLogoFile("secondary_logo.png");
        if (logoFile.exists()) {
            Bitmap bmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            if (bmap != null) {
                logoView.setImageBitmap(bmap);
            }
        } else {
            File defaultLogoFile = new File(getActivity().getExternalFilesDir(null), "logo_icon_icon.png");
            Bitmap bmap = BitmapFactory.decodeFile(defaultLogoFile.getAbsolutePath());
            if (bmap != null) {
                logoView.setImageBitmap(bmap);
            }
        }

        // A grid with a span count of 1 lays items out as a single vertical list. setHasFixedSize
        // tells RecyclerView that adapter changes do not change its own size.
        recyclerView = rootView.findViewById(R.id.rv_recycler_view);
        recyclerView.setEmptyView(fl,emptyView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager lm = new GridLayoutManager(getActivity(),1);
        recyclerView.setLayoutManager(lm);
        ImageView devLogo =  rootView.findViewById(R.id.iv_logo_1);

        // Starts from an empty list so the sort in loadItems has a list when neither query branch
        // runs. The header is only built when items exist, so an empty list at creation leaves the
        // header as the layout defines it.
        items = new ArrayList<>();
        loadItems();
        if (items.size() > 0) {
            updateDescription();
        }
        adapter = new MaintenanceAdapter(getActivity(), items);
        LinearLayout descriptionLayout = rootView.findViewById(R.id.ll_to_hide_maint);
        recyclerView.setUpHideableScrolling(descriptionLayout);
        recyclerView.setAdapter(adapter);

        // The no-network state takes precedence over loading when both hold. Both only change the
        // empty view, which refreshList later resets.
        if (((ActivityVehicleMaintenanceItems) getActivity()).isVehicleUnlinked()) {
            emptyView.setEmptyText("NO NETWORK AVAILABLE\nTO UPDATE MAINTENANCE ITEMS");
            emptyView.setEmptyIconDrawable(R.drawable.ic_wifi_off);
        } else if (((ActivityVehicleMaintenanceItems) getActivity()).isLoading()) {
            emptyView.setEmptyText("UPDATING MAINTENANCE ITEMS");
            emptyView.showProgress();
        }

        return rootView;
    }

}
