/*
 * Tracks module views by device module id so that a newly added or chosen module can be expanded
 * and the previous one collapsed. expandedId holds the currently expanded id, and 0 means none.
 * Looking up an id that was never registered makes requireNonNull throw.
 */
package app.form.ui;

import app.form.view.ModuleSectionView;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ExpansionTracker {
	
	public enum ChangeType{
		ADDED,
		REMOVED,
	};
	
	private final HashMap<Long, ModuleSectionView> expansionItems = new HashMap<>();
	/**
	 * 0 is the "nothing expanded" marker, so real module ids are expected to be positive.
	 */
	private Long expandedId = 0L;

	
	/**
	 * Ids of 0 or below are ignored. The new view is expanded before the previously expanded one
	 * is collapsed.
	 */
	public void setExpandedModule(Long moduleId) {
		if (moduleId > 0){
			Objects.requireNonNull(expansionItems.get(moduleId)).setExpansion(true);
			if (expandedId > 0) {
				Objects.requireNonNull(expansionItems.get(expandedId)).setExpansion(false);
			}
			expandedId = moduleId;
		}
	}
	
	
	/**
	 * ADDED registers the view under its own device module id but expands the moduleId argument.
	 * On REMOVED, a successor is chosen only when the removed module was the expanded one or
	 * nothing was expanded; nextId then becomes expanded, and a null nextId leaves nothing
	 * expanded.
	 */
	public void onModuleChanged(ChangeType changeType, ModuleSectionView moduleView, Long moduleId, Long nextId) {

		switch (changeType) {
		case ADDED:
			expansionItems.put(moduleView.getmDeviceModuleId(), moduleView);
			setExpandedModule(moduleId);
			break;

		case REMOVED:
			expansionItems.remove(moduleId);
			if ( expandedId.equals(moduleId) || expandedId.equals(0L) ) {
				if (nextId != null ) {
					Objects.requireNonNull(expansionItems.get(nextId)).setExpansion(true);
					expandedId = nextId;
				} else {
					expandedId = 0L;
				}
			}
			break;
		}
	}

	
	/**
	 * Marks nothing as expanded whichever module was expanded, so a later setExpandedModule
	 * collapses no other view.
	 */
	public void collapseModule(Long moduleId) {
		Objects.requireNonNull(expansionItems.get(moduleId)).setExpansion(false);
		expandedId = 0L;
	}

	
	
	/**
	 * Replaces all tracked views and derives expandedId from the views' own expanded flags,
	 * without changing any view.
	 */
	public void setModules(List<ModuleSectionView> moduleList) {
		
		expansionItems.clear();
		expandedId = 0L;
		// The last expanded view in the list decides expandedId.
		for(ModuleSectionView view: moduleList) {
			expansionItems.put(view.getmDeviceModuleId(), view);
			if (view.expanded) {
				expandedId = view.getmDeviceModuleId();
			}
		}
	}

}
