/*
 * Builds the finished form and shows it for review and signature. onCreate stamps the end time and
 * exports each section's modules, paired with the section at the same index, into an
 * ItemModuleBuilder. It then adds template and timing metadata, finishes the sections and loads
 * the result back through FormLoader. An ItemListView in signature mode turns the loaded fields
 * into views, which are placed in a recycler list that replaces the section container's content.
 * The activity keeps the adapter, the list and getSignature() as its formValidator.
 */
package app.forms.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.core.ui.EmptyView;
import com.mivolix.transitforms.activities.ActivityForm;
import com.mivolix.core.ui.EmptyRecyclerView;

import app.form.adapter.ViewListAdapter;
import app.dialog.FormExporter;
import app.form.builder.ItemListView;
import app.form.json.ItemModuleBuilder;
import app.form.loader.FormLoader;
import app.form.ui.WizardController;
import com.mivolix.android.safefleet.R;

public class FormResultsFragment extends Fragment {
	private ActivityForm activity;
	private EmptyRecyclerView recyclerView;
	/**
	 * Null until onCreate runs; after that it holds the built form, metadata included.
	 */
	public ItemModuleBuilder formData;

	private void setupRecyclerView() {
		RecyclerView view = (RecyclerView) activity.getLayoutInflater()
				.inflate(R.layout.form_recycler_layout, null);
		recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
		// Page navigation controls are hidden on the results screen.
		activity.findViewById(R.id.pageControls)
				.setVisibility(View.GONE);
		FrameLayout emptyContentView = (FrameLayout) activity.findViewById(R.id.emptyContainer);
		EmptyView emptyView = (EmptyView) activity.findViewById(R.id.emptyView);
		emptyView.setEmptyViewMode(EmptyView.Mode.FORM);
		recyclerView.setEmptyView(emptyContentView, emptyView);
		activity.sectionContainer.removeAllViews();
		activity.sectionContainer.addView(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityForm) getActivity();

		setupRecyclerView();
		activity.navigationBar.showState(WizardController.PanelState.RESULTS);

		// The end time is stamped before the export so that FORM_END_TIME below carries it.
		activity.formSettings.setEndTime(System.currentTimeMillis());
		FormExporter exporter = new FormExporter();
		formData = new ItemModuleBuilder();

		// sectionModules and sections are read with the same index, so sections needs at least as
		// many entries as sectionModules or get(i) throws IndexOutOfBoundsException.
		for (int i = 0; i < activity.formState.sectionModules.size(); i++) {
			exporter.exportSectionsTyped(formData,
					activity.formState.sectionModules.get(i),
					activity.sections.get(i));
		}
		// longValue() throws NullPointerException when getDevTemplateId() returns null.
		formData.putLong("DEV_TEMPLATE_ID", activity.formSettings.getDevTemplateId().longValue());
		formData.putLong("TEMPLATE_ID", activity.formSettings.getTemplateId());
		formData.putString("TEMPLATE_NAME", activity.formSettings.getTemplateName());
		formData.putLong("FORM_START_TIME", activity.formSettings.getStartTime());
		formData.putLong("FORM_END_TIME", activity.formSettings.getEndTime());
		formData.putString("FORM_COMPLETED_BY", activity.formSettings.getCompletedBy());

		// Metadata is added after the sections, and finishSections() runs before getForm().
		formData.finishSections();

		FormLoader oldBuilder = new FormLoader(formData.getForm());

		recyclerView.setHasFixedSize(true);
		activity.formState.layoutManager = new LinearLayoutManager(activity) {
			@Override
			public boolean canScrollVertically() {
				return activity.formSettings.isScrollEnabled();
			}

		};
		ItemListView signature = new ItemListView(activity,
				activity,
				ItemListView.ViewMode.GET_FORM_SIGNATURE);
		recyclerView.setLayoutManager(activity.formState.layoutManager);
		// The recycler is also stored as activity.sectionList, so the activity can reach the
		// results list after this fragment sets it up.
		activity.listAdapter = new ViewListAdapter(signature.buildViews(oldBuilder.getFormFields()));
		activity.sectionList = recyclerView;
		activity.sectionList.setAdapter(activity.listAdapter);
		// The signature is read only after buildViews() has built the signature-mode views.
		activity.formValidator = signature.getSignature();
	}

}
