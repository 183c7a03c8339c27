/*
 * Repair-only take on the template picker: it lists just the inspection types and templates of the
 * host's vehicle that have maintenance items, using unflagged rows only. Building the type list
 * fills repairCategories and templateItems, and onClick and the sub-list then reuse them, so the
 * type list must be built first. A tap either opens the sub-list for a type with more than one
 * template or goes straight to startRepairInspection, with no same-type warning. That method loads
 * the template into the host's draft inspection and opens ActivityInspection with repair items
 * shown. It also sets SAFE_FLEET_REPAIR from the template's ISSFQATEMPL flag. The fragment
 * registers itself as the host's repairListener so the host can call onBackFromSubList.
 */
package com.mivolix.android.transitcheck.activities.templates;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityInspection;
import com.mivolix.android.transitcheck.activities.ActivityVehicleTemplate;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.InspectionTypeDao;
import com.mivolix.android.transitcheck.inspection.StaffFlags;
import com.mivolix.android.transitcheck.inspection.TemplateFlags;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.VehicleInspectionType;
import com.mivolix.android.transitcheck.inspection.VehicleMaintenanceItems;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton;
import com.mivolix.android.transitcheck.utils.InspectionUtil;
import com.mivolix.core.ui.EmptyView;
import com.mivolix.core.ui.ToastHelper;

import app.database.Staff;
import app.util.AnalyticsEvents;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public class RepairTemplatesFragment extends Fragment implements View.OnClickListener, ActivityVehicleTemplate.TemplateListener {
    private static final String TAG = RepairTemplatesFragment.class.getSimpleName();
    private RadioGroup radioGroup;
    /**
     * True while the templates of one type are shown; button tags are template ids in that state
     * and type codes otherwise.
     */
    public boolean subListOpen = false;
    private LinearLayout itemsLayout;
    private int pendingGroupId = -1;
    private SQLiteDatabase database;
    /**
     * Maintenance items of the vehicle, filled when the type list is built and read again by the
     * sub-list filter.
     */
    private ArrayList<VehicleMaintenanceItems> repairCategories;
    private int selectedTemplateId = -1;
    private Vehicle assetInfo = null;
    /**
     * At most one row per type code, limited to templates with maintenance items; onClick counts
     * matches in it.
     */
    private ArrayList<VehicleInspectionType> templateItems;
    private TemplateStore templateLookup = null;
    private Inspection inspectionDraft = null;
    private Boolean randomPhotoEnabled = false;

    private ArrayList<TemplateStore> buildTemplateList(ArrayList<VehicleInspectionType> items) {
        ArrayList<TemplateStore> list = new ArrayList<>();
        for (VehicleInspectionType item : items) {
            TemplateStore store = new TemplateStore(database);
            if (store.loadTemplate(item.getInspectionTemplateId())) {
                list.add(store);
            }
        }
        Collections.sort(list, (left, right) -> left.getName().compareTo(right.getName()));
        return list;
    }

    /**
     * Loads one type record per row's type code; since templateItems holds one row per code, no
     * type appears twice.
     */
    private ArrayList<InspectionTypeDao> buildGroupList(ArrayList<VehicleInspectionType> items) {
        ArrayList<InspectionTypeDao> list = new ArrayList<>();
        for (VehicleInspectionType item : items) {
            InspectionTypeDao dao = new InspectionTypeDao(database);
            if (dao.loadType(item.getInspectionTypeCode())) {
                list.add(dao);
            }
        }
        Collections.sort(list, (left, right) -> left.getTypeName().compareTo(right.getTypeName()));
        return list;
    }

    private void refreshList() {
        boolean showGroups;
        int parentId;
        if (subListOpen) {
            showGroups = false;
            parentId = pendingGroupId;
        } else {
            showGroups = true;
            parentId = -1;
        }
        showTemplates(showGroups, parentId);
    }

    /**
     * If the template fails to load, only an error toast is shown.
     */
    private void startRepairInspection() {
        if (InspectionUtil.loadTemplate(randomPhotoEnabled, inspectionDraft, templateLookup, assetInfo, selectedTemplateId)) {
            AnalyticsEvents.logTemplateSelection("repair_only_inspection");

            inspectionDraft.startInspection();
            // Only a flag value of exactly 1 marks the repair; 0 or any other value passes false.
            boolean safeFleetRepair =
                    TemplateFlags.getFlagValue(database, selectedTemplateId, "ISSFQATEMPL") == 1;

            Intent intent = new Intent(getActivity(), ActivityInspection.class);
            intent.putExtra("SHOW_REPAIR_ITEMS", true);
            intent.putExtra("SAFE_FLEET_REPAIR", safeFleetRepair);
            intent.putExtra("INSPECTION", inspectionDraft.getRowId());
            startActivity(intent);
        } else {
            ToastHelper.showError("UNABLE TO LOAD TEMPLATE");
        }
    }

    /**
     * Unlike the regular picker, a tap goes straight to the inspection with no check against the
     * last inspection type.
     */
    private void handleTemplateClick(View view) {
        try {
            CustomRadioButton button = (CustomRadioButton) view;
            int typeCode;
            if (subListOpen) {
                typeCode = pendingGroupId;
                selectedTemplateId = (Integer) button.getTag();
            } else {
                typeCode = (Integer) button.getTag();
            }
            inspectionDraft.setType(typeCode);
            startRepairInspection();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
            ToastHelper.showError("LOADING TEMPLATE EXCEPTION: " + e.getMessage());
        }
    }

    private void showTemplates(boolean showGroups, int parentId) {
        // Needs itemsLayout, which onCreateView sets only when the vehicle has maintenance items.
        radioGroup = itemsLayout.findViewById(R.id.radioGroup);
        radioGroup.removeAllViews();
        radioGroup.setEnabled(true);

        try {
            if (showGroups) {
                Integer[] unflaggedCodes =
                        VehicleInspectionType.getUnflaggedCodes(database, assetInfo.getVehicleId());
                // The type list is built only when the vehicle has unflagged type codes; otherwise
                // the no-template dialog is shown.
                if (unflaggedCodes != null) {
                    repairCategories =
                            VehicleMaintenanceItems.getMaintenanceItemsForVehicle(database, assetInfo.getVehicleId());
                    VehicleInspectionType[] assetTypeRows =
                            VehicleInspectionType.getRowsByVehicle(database, assetInfo.getVehicleId());

                    // Templates of this vehicle that have repair items
                    ArrayList<VehicleInspectionType> intersection = new ArrayList<>();
                    // Example: maintenance items for template ids 10 and 12 and vehicle rows for
                    // 10, 11 and 12 keep rows 10 and 12; the break adds at most one row per
                    // maintenance item.
                    for (VehicleMaintenanceItems maintItem : repairCategories) {
                        for (VehicleInspectionType assetTypeRow : assetTypeRows) {
                            if (maintItem.getInspTemplateId().equals(assetTypeRow.getInspectionTemplateId())) {
                                intersection.add(assetTypeRow);
                                break;
                            }
                        }
                    }

                    // One entry per inspection type code
                    templateItems = new ArrayList<>();
                    // Example: kept rows (code 3, template 10), (code 3, template 12) and (code 4,
                    // template 20) with unflagged codes {3} leave only (code 3, template 10); rows
                    // whose code is not unflagged are dropped.
                    for (VehicleInspectionType vit : intersection) {
                        for (Integer x : unflaggedCodes) {
                            if (x.equals(vit.getInspectionTypeCode()) && !templateItems.contains(vit)) {
                                boolean exists = false;
                                for (VehicleInspectionType t : templateItems) {
                                    if (t.getInspectionTypeCode().equals(vit.getInspectionTypeCode())) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    templateItems.add(vit);
                                }
                                break;
                            }
                        }
                    }

                    for (InspectionTypeDao dao : buildGroupList(templateItems)) {
                        radioGroup.addView(InspectionUtil.createButton(
                                this,
                                getContext(),
                                dao.getTypeName().toUpperCase(Locale.US),
                                dao.getTypeCode()
                        ));
                    }
                } else {
                    InspectionUtil.showNoTemplateDialog(getActivity());
                }
            } else {
                // The sub-list takes every unflagged row of the open type code and keeps those
                // whose template has a maintenance item; the contains check stops a row being
                // added twice.
                VehicleInspectionType[] allRowsForCode =
                        VehicleInspectionType.getUnflaggedRowsByVehicleAndCode(database, assetInfo.getVehicleId(), parentId);
                if (allRowsForCode != null) {
                    ArrayList<VehicleInspectionType> filteredList = new ArrayList<>();
                    for (VehicleInspectionType row : allRowsForCode) {
                        for (VehicleMaintenanceItems maint : repairCategories) {
                            if (maint.getInspTemplateId().equals(row.getInspectionTemplateId())
                                    && !filteredList.contains(row)) {
                                filteredList.add(row);
                                break;
                            }
                        }
                    }

                    for (TemplateStore template : buildTemplateList(filteredList)) {
                        radioGroup.addView(InspectionUtil.createButton(
                                this,
                                getContext(),
                                template.getName().toUpperCase(Locale.US),
                                template.getTemplateId()
                        ));
                    }
                } else {
                    // A null row array shows the no-template dialog, and the group stays empty.
                    InspectionUtil.showNoTemplateDialog(getActivity());
                }
            }
        } catch (Exception e) {
            // A failure part way leaves the buttons added so far and is only logged.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    @Override
    public void onBackFromSubList() {
        if (subListOpen) {
            subListOpen = false;
            showTemplates(true, -1);
        }
    }

    @Override
    public void onClick(View view) {
        if (!subListOpen) {
            int typeCode = (Integer) view.getTag();
            int matchCount = 0;

            for (VehicleInspectionType vit : templateItems) {
                if (vit.getInspectionTypeCode().equals(typeCode)) {
                    matchCount++;
                }
            }

            // The vehicle-wide count includes templates without repair items. For example, code 3
            // with templates 10, 11 and 12, where only 10 and 12 have items, counts 3, so the
            // sub-list opens and shows 10 and 12.
            if (matchCount > 1
                    || VehicleInspectionType.countByVehicleAndCode(database, assetInfo.getVehicleId(), typeCode) > 1) {
                pendingGroupId = typeCode;
                showTemplates(false, typeCode);
                subListOpen = true;
                return;
            }

            // With one row for the code, that row's template is taken directly and the tap carries
            // on to handleTemplateClick.
            selectedTemplateId = VehicleInspectionType.getTemplate(database, assetInfo.getVehicleId(), typeCode);
        }
        handleTemplateClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host is cast to ActivityVehicleTemplate without a check, so this fragment needs that
        // activity.
        View rootView = inflater.inflate(R.layout.fragment_repair_items_templates, container, false);
        radioGroup = rootView.findViewById(R.id.radioGroup);

        ((ActivityVehicleTemplate) Objects.requireNonNull(getActivity())).repairListener = this;

        database = AppReve.getInstance().getDatabase();
        Staff currentUser = ((ActivityVehicleTemplate) getActivity()).getStaff();
        templateLookup = new TemplateStore(database);
        assetInfo = ((ActivityVehicleTemplate) getActivity()).getVehicle();
        inspectionDraft = ((ActivityVehicleTemplate) getActivity()).getInspection();
        randomPhotoEnabled = StaffFlags.hasFlag(
                database,
                currentUser.getId(),
                "RANDPHOTO"
        );

        // A vehicle with no maintenance item rows gets the empty view, and itemsLayout is left
        // unset.
        if (VehicleMaintenanceItems.getItemRowCount(database, assetInfo.getVehicleId()) <= 0) {
            ((ScrollView) rootView.findViewById(R.id.rl_item)).setVisibility(View.GONE);
            EmptyView empty = rootView.findViewById(R.id.ev_empty_view);
            empty.setEmptyIconDrawable(R.drawable.ic_maintenance_icon);
            empty.setEmptyViewMode(EmptyView.Mode.MENU);
            empty.setEmptyText("NO REPAIRS AVAILABLE FOR THIS ASSET");
            empty.setVisibility(View.VISIBLE);
        } else {
            try {
                itemsLayout = rootView.findViewById(R.id.ll_fragment_repair_only_templates);
                // The item layout is inflated into itemsLayout for showTemplates to search; focus
                // moves there and the soft keyboard is hidden.
                getLayoutInflater().inflate(R.layout.ll_layout_insp_item, itemsLayout);
                itemsLayout.requestFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(itemsLayout.getWindowToken(), 0);
                }
            } catch (Exception e) {
                // A failure here is only logged, and refreshList still runs.
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
            refreshList();
        }

        return rootView;
    }
}
