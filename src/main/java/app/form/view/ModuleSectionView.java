/*
 * Builds one collapsible form section from a layout. It has a header, a collapsible area with
 * content and picture sub-areas, and a placeholder shown when collapsed. A header tap does not
 * change visibility itself. It tells the form's shared ExpansionTracker to collapse or expand the
 * module by deviceModuleId, and when expanding it scrolls the list to listPosition. setExpansion
 * swaps the areas. ModuleListAdapter sets listPosition and calls updateTitle on bind, so
 * moduleTitleView must be assigned before the section is bound.
 */
package app.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.main.form.R;
import app.form.item.ModuleOptions;
import app.form.ui.ExpansionTracker;

import com.mivolix.transitforms.activities.ActivityForm;

import java.util.Locale;

public class ModuleSectionView extends LinearLayout {

    /**
     * Starts true at construction. The header tap reads it to choose collapse or expand, and
     * setExpansion updates it.
     */
    public boolean expanded;
    private TextView nameView;
    private LinearLayout moduleAreaView;
    private LinearLayout contentArea;
    private Long deviceModuleId;
    public ModuleTitleView moduleTitleView;
    private int moduleId;
    private int sectionSequence;
    private String moduleName;
    private ModuleOptions moduleOptions;
    private ActivityForm form;
    /**
     * Stays -1 until ModuleListAdapter binds this section, then holds its row index for scrolling.
     */
    public int listPosition = -1;
    private LinearLayout collapsedArea;
    private LinearLayout pictureAreaView;

    public ModuleSectionView(Context context, ActivityForm form, String name, final ModuleOptions moduleOptions) {
        super(context);

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become this view's children, which is why
        // the later findViewById calls on this view find them.
        View view = vi.inflate(R.layout.module_section_layout, this, true);

        this.form = form;
        this.moduleOptions = moduleOptions;

        nameView = view.findViewById(R.id.moduleNameText);

        moduleName = name;
        nameView.setText(name);

        collapsedArea = view.findViewById(R.id.collapsedArea);
        moduleAreaView = findViewById(R.id.areaLayout);
        pictureAreaView = findViewById(R.id.pictureArea);
        contentArea = findViewById(R.id.contentArea);

        nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshot of the state at tap time that decides which tracker call is made.
                final boolean expanded = ModuleSectionView.this.expanded;

                ExpansionTracker expansionTracker = ModuleSectionView.this.form.formState.moduleEvents;
                if (expanded) {

                    // The tracker is keyed by deviceModuleId, which is null until
                    // setmDeviceModuleId is called.
                    expansionTracker.collapseModule(deviceModuleId);
                } else {

                    expansionTracker.setExpandedModule(deviceModuleId);

                    // Scrolls the row to 100 pixels below the list's start edge. If the section
                    // has never been bound, listPosition is still -1.
                    ModuleSectionView.this.form.formState.layoutManager.scrollToPositionWithOffset(listPosition, 100);

                }
            }
        });

        // Only the flag is set here. The areas keep the visibility from the layout until
        // setExpansion runs.
        expanded = true;
    }


    public void addContent(View view) {

        contentArea.addView(view);
    }

    /**
     * Position 0 gives the upper-cased name alone, and position 2 gives the name followed by 3.
     * Both the title view and the header show the same text.
     */
    public void updateTitle(int position) {
        if (position > 0) {
            moduleTitleView.setModuleTitle(moduleName.toUpperCase(Locale.US) + " " + (position + 1));
            nameView.setText(moduleName.toUpperCase(Locale.US) + " " + (position + 1));
        } else {
            moduleTitleView.setModuleTitle(moduleName.toUpperCase(Locale.US));
            nameView.setText(moduleName.toUpperCase(Locale.US));
        }
    }

    public LinearLayout getModuleAreaView() {
        return moduleAreaView;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int id) {
        moduleId = id;
    }

    public String getModuleName() {
        return moduleName;
    }

    public ModuleOptions getModuleOptions() {
        return moduleOptions;
    }

    public LinearLayout getPictureAreaView() {
        return pictureAreaView;
    }

    public int getSectionSequenceNumber() {
        return sectionSequence;
    }

    public Long getmDeviceModuleId() {
        return deviceModuleId;
    }

    public void setExpansion(boolean expanded) {
        this.expanded = expanded;

        // The collapsed placeholder is always shown opposite to the module area.
        moduleAreaView.setVisibility(this.expanded ? VISIBLE : GONE);
        collapsedArea.setVisibility(this.expanded ? GONE : VISIBLE);

        // Drops any animation still attached to the area so it does not keep playing after the
        // visibility switch.
        moduleAreaView.clearAnimation();
    }

    public void setmDeviceModuleId(Long deviceModuleId) {
        this.deviceModuleId = deviceModuleId;
    }

    public void setmSectionSequence(int sequence) {
        sectionSequence = sequence;
    }
}
