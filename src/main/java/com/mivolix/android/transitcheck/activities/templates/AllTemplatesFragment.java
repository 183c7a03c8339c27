/*
 * Lists the inspection templates of the vehicle held by the host ActivityVehicleTemplate as radio
 * buttons, first as inspection type groups and then, for a type with more than one template, as
 * the templates inside that type. onCreateView takes the database, vehicle, draft inspection and
 * staff RANDPHOTO flag from the host, then shows an empty view or builds the list through
 * refreshList. A tap goes through onClick, which either opens the sub-list or resolves the single
 * template id. It then goes to handleTemplateClick, which may show a same-type warning dialog
 * before startInspection loads the template into the draft and opens ActivityInspection. The
 * host's fuelMode picks flagged rows over unflagged ones in every query, and subListOpen with
 * pendingGroupId records which level is on screen.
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
import android.widget.RadioButton;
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
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleInspectionType;
import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton;
import com.mivolix.android.transitcheck.utils.InspectionUtil;
import com.mivolix.core.ui.EmptyView;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;

import app.database.ConfigStore;
import app.database.Staff;
import app.util.AnalyticsEvents;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public class AllTemplatesFragment extends Fragment implements View.OnClickListener, OptionDialog.OptionListener, ActivityVehicleTemplate.TemplateListener {
    private static final String TAG = AllTemplatesFragment.class.getSimpleName();
    private RadioGroup radioGroup;
    /**
     * True while the templates of one type are shown in place of the type list; onClick and
     * handleTemplateClick read button tags as template ids in that state and as type codes
     * otherwise.
     */
    public boolean subListOpen = false;
    private LinearLayout itemsLayout;
    /**
     * Type code whose templates the sub-list shows; -1 until a group with several templates is
     * tapped.
     */
    private int pendingGroupId = -1;
    private SQLiteDatabase database;
    private View rootView;
    /**
     * Set by onClick for a type with one template, or by handleTemplateClick from a sub-list
     * button tag, and read by startInspection and the SUPPRESS flag lookup.
     */
    private int selectedTemplateId = -1;
    private Vehicle assetInfo = null;
    private TemplateStore templateLookup = null;
    private Inspection inspectionDraft = null;
    private Boolean randomPhotoEnabled = false;

    /**
     * Loads one TemplateStore per row, drops any that fail to load, and sorts by name with
     * String.compareTo, so the order is case-sensitive.
     */
    private ArrayList<TemplateStore> buildTemplateList(VehicleInspectionType[] items) {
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
     * Same as buildTemplateList, but loads inspection type records by code and sorts them by type
     * name.
     */
    private ArrayList<InspectionTypeDao> buildGroupList(Integer[] integers) {
        ArrayList<InspectionTypeDao> list = new ArrayList<>();
        for (Integer integer : integers) {
            InspectionTypeDao dao = new InspectionTypeDao(database);
            if (dao.loadType(integer)) {
                list.add(dao);
            }
        }
        Collections.sort(list, (left, right) -> left.getTypeName().compareTo(right.getTypeName()));
        return list;
    }

    /**
     * Maps the current level to showTemplates arguments: the group list uses parent -1, and the
     * sub-list uses pendingGroupId.
     */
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
     * On a failed template load only an error toast is shown and no activity starts.
     */
    private void startInspection() {
        if (InspectionUtil.loadTemplate(randomPhotoEnabled, inspectionDraft, templateLookup, assetInfo, selectedTemplateId)) {
            // The analytics label follows the host's fuelMode, so fuel and regular picks are
            // counted apart.
            String mode = getActivity() instanceof ActivityVehicleTemplate
                    && ((ActivityVehicleTemplate) getActivity()).fuelMode
                    ? "fuel_inspection"
                    : "regular_inspection";
            AnalyticsEvents.logTemplateSelection(mode);

            inspectionDraft.startInspection();

            // Regular inspections never show repair items and are never marked as a repair of the
            // other kind, so both flags are false here.
            Intent intent = new Intent(getActivity(), ActivityInspection.class);
            intent.putExtra("SHOW_REPAIR_ITEMS", false);
            intent.putExtra("SAFE_FLEET_REPAIR", false);
            intent.putExtra("INSPECTION", inspectionDraft.getRowId());
            startActivity(intent);
        } else {
            ToastHelper.showError("UNABLE TO LOAD TEMPLATE");
        }
    }

    /**
     * The last inspection type and vehicle come from ConfigStore, and the warning only applies
     * when both match this tap.
     */
    private void handleTemplateClick(View view) {
        try {
            ConfigStore prefs = new ConfigStore();
            Integer previousType = prefs.getLastInspType();

            CustomRadioButton button = (CustomRadioButton) view;
            int typeCode;
            // In the sub-list the tag is a template id and the type is the open group; at the top
            // level the tag is the type code and onClick has already set selectedTemplateId.
            if (subListOpen) {
                typeCode = pendingGroupId;
                selectedTemplateId = (Integer) button.getTag();
            } else {
                typeCode = (Integer) button.getTag();
            }

            inspectionDraft.setType(typeCode);
            // A nonzero SUPPRESS flag on the chosen template turns the warning off.
            boolean suppressWarning = TemplateFlags.getFlagValue(database, selectedTemplateId, "SUPPRESS") != 0;

            // Warn when the last inspection on this vehicle used the same inspection type
            if (!suppressWarning && previousType != null && previousType == typeCode
                    && prefs.getLastInspVehicle().intValue() == inspectionDraft.getVehicleId().intValue()) {
                // Dialog id 1 ties this dialog to onConfirmed and onCancelled; for example, a last
                // type of 3 on this vehicle and a tap on type 3 shows it, and the inspection
                // starts only after CONTINUE.
                OptionDialog dialog = new OptionDialog(
                        this,
                        getActivity(),
                        "SAME TEMPLATE USED",
                        "WARNING: This inspection and the previous inspection performed on this asset are of the same inspection type. Be sure this follows proper work flow for this asset.",
                        1,
                        "CONTINUE",
                        "CANCEL"
                );
                dialog.setHasButtons(true);
                dialog.show();
            } else {
                startInspection();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
            ToastHelper.showError("LOADING TEMPLATE EXCEPTION: " + e.getMessage());
        }
    }

    /**
     * Needs itemsLayout, which onCreateView sets only on the branch that builds the list; the
     * group is cleared first so a level switch replaces the buttons and does not append to them.
     */
    private void showTemplates(boolean showGroups, int parentId) {
        radioGroup = itemsLayout.findViewById(R.id.radioGroup);
        radioGroup.removeAllViews();
        radioGroup.setEnabled(true);

        try {
            if (showGroups) {
                Integer[] integers;
                if (getActivity() instanceof ActivityVehicleTemplate
                        && ((ActivityVehicleTemplate) getActivity()).fuelMode) {
                    integers = VehicleInspectionType.getFlaggedCodes(database, assetInfo.getVehicleId());
                } else {
                    integers = VehicleInspectionType.getUnflaggedCodes(database, assetInfo.getVehicleId());
                }

                // A null code array means the vehicle has no types for this mode, so the
                // no-template dialog is shown and the group stays empty.
                if (integers != null) {
                    for (InspectionTypeDao dao : buildGroupList(integers)) {
                        // Group buttons carry the type code as their tag and use this fragment as
                        // the click listener, which routes them back into onClick.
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
                VehicleInspectionType[] templates;
                if (getActivity() instanceof ActivityVehicleTemplate
                        && ((ActivityVehicleTemplate) getActivity()).fuelMode) {
                    templates = VehicleInspectionType.getFlaggedRowsByVehicleAndCode(
                            database,
                            assetInfo.getVehicleId(),
                            parentId
                    );
                } else {
                    templates = VehicleInspectionType.getUnflaggedRowsByVehicleAndCode(
                            database,
                            assetInfo.getVehicleId(),
                            parentId
                    );
                }

                if (templates != null) {
                    for (TemplateStore template : buildTemplateList(templates)) {
                        // Sub-list buttons carry the template id as their tag, which
                        // handleTemplateClick reads while subListOpen is true.
                        radioGroup.addView(InspectionUtil.createButton(
                                this,
                                getContext(),
                                template.getName().toUpperCase(Locale.US),
                                template.getTemplateId()
                        ));
                    }
                } else {
                    InspectionUtil.showNoTemplateDialog(getActivity());
                }
            }
        } catch (Exception e) {
            // A failure part way leaves the buttons added so far on screen and is only logged.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    @Override
    public void onConfirmed(Integer dialogId) {
        // CONTINUE on the same-type warning starts the inspection with the type and template
        // already set by handleTemplateClick.
        if (dialogId == 1) {
            startInspection();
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
    public void onCancelled(Integer dialogId) {
        // CANCEL clears every button in the group so the tapped choice does not stay checked; each
        // child is cast to RadioButton.
        if (dialogId == 1) {
            RadioGroup group = rootView.findViewById(R.id.radioGroup);
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                RadioButton child = (RadioButton) group.getChildAt(i);
                if (child != null) {
                    child.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Example: type code 5 with two templates for this vehicle gives matchCount 2, so the
        // sub-list for 5 opens and the tap stops here; with one template its id is looked up and
        // the tap carries on.
        if (!subListOpen) {
            int typeCode = (Integer) view.getTag();
            int matchCount;
            if (getActivity() instanceof ActivityVehicleTemplate
                    && ((ActivityVehicleTemplate) getActivity()).fuelMode) {
                matchCount = VehicleInspectionType.countFlaggedByVehicleAndCode(
                        database,
                        assetInfo.getVehicleId(),
                        typeCode
                );
            } else {
                matchCount = VehicleInspectionType.countByVehicleAndCode(
                        database,
                        assetInfo.getVehicleId(),
                        typeCode
                );
            }

            if (matchCount > 1) {
                pendingGroupId = typeCode;
                showTemplates(false, typeCode);
                subListOpen = true;
                return;
            }

            if (getActivity() instanceof ActivityVehicleTemplate
                    && ((ActivityVehicleTemplate) getActivity()).fuelMode) {
                selectedTemplateId = VehicleInspectionType.getFlaggedTemplate(
                        database,
                        assetInfo.getVehicleId(),
                        typeCode
                );
            } else {
                selectedTemplateId = VehicleInspectionType.getTemplate(
                        database,
                        assetInfo.getVehicleId(),
                        typeCode
                );
            }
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
        // activity; registering as its templateListener lets it call onBackFromSubList.
        rootView = inflater.inflate(R.layout.fragment_all_templates, container, false);
        radioGroup = rootView.findViewById(R.id.radioGroup);

        ((ActivityVehicleTemplate) Objects.requireNonNull(getActivity())).templateListener = this;

        database = AppReve.getInstance().getDatabase();
        Staff currentUser = ((ActivityVehicleTemplate) getActivity()).getStaff();
        templateLookup = new TemplateStore(database);
        assetInfo = ((ActivityVehicleTemplate) getActivity()).getVehicle();
        inspectionDraft = ((ActivityVehicleTemplate) getActivity()).getInspection();
        // The staff RANDPHOTO flag is passed on to InspectionUtil.loadTemplate when an inspection
        // starts.
        randomPhotoEnabled = StaffFlags.hasFlag(
                database,
                currentUser.getId(),
                "RANDPHOTO"
        );

        // Fuel mode with no flagged codes gets the fuel empty view, and fuel mode with flagged
        // codes builds the list. Otherwise the list is built only when the vehicle has unflagged
        // codes, and the no-inspections view is shown when it has none.
        if (getActivity() instanceof ActivityVehicleTemplate
                && ((ActivityVehicleTemplate) getActivity()).fuelMode
                && VehicleInspectionType.getFlaggedCodes(database, assetInfo.getVehicleId()) == null) {
            ((ScrollView) rootView.findViewById(R.id.rl_item)).setVisibility(View.GONE);
            EmptyView empty = rootView.findViewById(R.id.ev_empty_view);
            empty.setEmptyIconDrawable(R.drawable.ic_fuel);
            empty.setEmptyViewMode(EmptyView.Mode.MENU);
            empty.setEmptyText("ASSET NOT CONFIGURED FOR REFUELING LOG");
            empty.setVisibility(View.VISIBLE);
        } else if ((getActivity() instanceof ActivityVehicleTemplate
                && ((ActivityVehicleTemplate) getActivity()).fuelMode)
                || VehicleInspectionType.getUnflaggedCodes(database, assetInfo.getVehicleId()) != null) {
            try {
                itemsLayout = rootView.findViewById(R.id.ll_fragment_all_templates);
                // The item layout is inflated into itemsLayout, which showTemplates later searches
                // for the radio group; focus is moved there and the soft keyboard is hidden.
                getLayoutInflater().inflate(R.layout.ll_layout_insp_item, itemsLayout);
                itemsLayout.requestFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(itemsLayout.getWindowToken(), 0);
                }
            } catch (Exception e) {
                // A failure here is only logged, and refreshList still runs afterwards.
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
            // Builds the type list, or the sub-list if subListOpen is still true on this instance.
            refreshList();
        } else {
            ((ScrollView) rootView.findViewById(R.id.rl_item)).setVisibility(View.GONE);
            EmptyView empty = rootView.findViewById(R.id.ev_empty_view);
            empty.setEmptyIconDrawable(R.drawable.ic_latest_insp_icon);
            empty.setEmptyViewMode(EmptyView.Mode.MENU);
            empty.setEmptyText("NO INSPECTIONS AVAILABLE FOR THIS ASSET");
            empty.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
