/*
 * Shows one page of the current form section inside the hosting form activity. onCreate reads the
 * page index from the fragment arguments and takes the title and id of the section at
 * formState.sectionIndex. It updates the navigation bar and toolbar, then puts a freshly inflated
 * recycler layout into the activity's section container. That recycler is bound to an adapter
 * built from the page's modules. The same module list goes to formState.moduleEvents and the
 * recycler is registered with formState before updateRequiredState() runs, and the keyboard is
 * hidden last.
 */
package app.forms.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.mivolix.core.ui.EmptyView;
import com.mivolix.transitforms.activities.ActivityForm;
import com.mivolix.core.ui.EmptyRecyclerView;

import app.form.adapter.ModuleListAdapter;
import app.dialog.FormModuleManager;
import app.form.ui.WizardController;
import com.mivolix.android.safefleet.R;

public class FormPageFragment extends Fragment {

	private ActivityForm activity;
	private String title;
	private String pageId;
	private int pageIndex;
	private EmptyRecyclerView recyclerView;

	/**
	 * Only a focused view has a window token to hide the keyboard from; with nothing focused,
	 * nothing is done.
	 */
	private void hideKeyboard() {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context
					.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The page controls are made visible here because the results fragment hides them. Old section
	 * content is removed before the new layout is added, so only one list is shown at a time.
	 */
	private void setupRecyclerView() {
		ViewGroup view = (ViewGroup) activity.getLayoutInflater()
				.inflate(R.layout.form_recycler_layout, null);
		recyclerView = view.findViewById(R.id.recyclerView);
		activity.findViewById(R.id.pageControls)
				.setVisibility(View.VISIBLE);
		FrameLayout emptyContentView = activity.findViewById(R.id.emptyContainer);
		EmptyView emptyView = activity.findViewById(R.id.emptyView);
		emptyView.setEmptyViewMode(EmptyView.Mode.FORM);
		recyclerView.setEmptyView(emptyContentView, emptyView);
		activity.sectionContainer.removeAllViews();
		activity.sectionContainer.addView(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (ActivityForm) getActivity();

		final Bundle bundle = getArguments();
		// If the arguments are missing or sectionIndex is past the last section, pageIndex stays 0
		// and title and pageId stay null when they are passed to setTitle and setSubtitle.
		if (bundle != null && activity.formState.sectionIndex < activity.sections.size()) {
			// The page index falls back to 0 when the key is absent from the arguments.
			pageIndex = bundle.getInt(getString(R.string.pageIndexKey), 0);
			title = activity.sections.get(activity.formState.sectionIndex)
					.getTitle();
			pageId = String.valueOf(activity.sections.get(activity.formState.sectionIndex)
					.getId());
		}

		activity.navigationBar.showState(WizardController.PanelState.MAIN);
		activity.navigationBar.updateNavigation(activity.formState.sectionIndex);
		activity.setTitle(title);
		activity.setSubtitle(pageId);

		setupRecyclerView();
		recyclerView.setHasFixedSize(true);

		// canScrollVertically() reads the scroll setting at each call, so changing it applies to this layout manager
		// without replacing it.
		activity.formState.layoutManager = new LinearLayoutManager(getActivity()) {
			@Override
			public boolean canScrollVertically() {
				return activity.formSettings.isScrollEnabled();
			}

		};
		recyclerView.setLayoutManager(activity.formState.layoutManager);
		// The adapter and moduleEvents are given the same module list object for this page.
		ModuleListAdapter secondRecyclerAdapter = new ModuleListAdapter(activity.formState.sectionModules.get(pageIndex));
		activity.setRecyclerAdapter(secondRecyclerAdapter);

		FormModuleManager moduleManager = activity.formState;

		activity.formState.setRecyclerView(recyclerView);
		moduleManager.moduleEvents.setModules(moduleManager.sectionModules.get(pageIndex));
		recyclerView.setAdapter(secondRecyclerAdapter);
		// updateRequiredState() is called only after formState holds this page's recycler view and
		// modules.
		activity.formState.updateRequiredState();
		// Entering the window with the keyboard always hidden, then closing any keyboard that is
		// already open, stops a focused field from raising it when the page appears.
		activity.getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		hideKeyboard();
	}


}
