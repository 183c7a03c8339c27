/*
 * Static entry points for form data. Two build a task through TaskFactory and hand it to the app
 * session's scheduleImmediate in TRANSIT_FORMS mode. Two delete stored form templates and log a
 * warning when the delete returns false. One builds a FormUploadController for each stored
 * PostForm. No state is kept between calls.
 */
package app.forms.actions;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.core.TransitCheckApplication;
import app.scheduler.TaskScheduler;
import app.util.Logger;
import app.data.forms.FormTemplate;
import app.data.forms.PostForm;
import app.update.task.TaskFactory;
import app.form.ui.FormUploadController;

import java.util.List;

public class FormActions {

	private static final String TAG = "a";

	//------------------------------------------------------------------------

	public static void sendFormsRequest() {

		TransitCheckApplication application = TransitCheckApplication.getInstance();

		Bundle b = new Bundle();

		// The task is built from code 100 with an empty bundle and passed to scheduleImmediate.
		application.getAppSession().scheduleImmediate(TaskFactory.createTask(100, b), TaskScheduler.ScheduleMode.TRANSIT_FORMS);
	}
	//------------------------------------------------------------------------

	public static void deleteFormsFor(int FormId) {

		final SQLiteDatabase database = TransitCheckApplication.getInstance()
				.getReadableDatabase();

		// A failure is only logged; callers get no result.
		boolean stat = FormTemplate.deleteFormTemplate(database, FormId);

		if (!stat) {
			Logger.logWarning(TAG + " deleteAllForms", "Unable to deleteAllForms");
		}
	}

	//------------------------------------------------------------------------

	public static void deleteAllForms() {

		final SQLiteDatabase database = TransitCheckApplication.getInstance()
				.getReadableDatabase();

		boolean stat = FormTemplate.clearAll(database);

		if (!stat) {
			Logger.logWarning(TAG + " deleteAllForms", "Unable to deleteAllForms");
		}
	}
	//------------------------------------------------------------------------

	public static void requestRebuild() {

		Bundle b = new Bundle();

		// This flag and the task code 102 are the only differences from sendFormsRequest.
		b.putBoolean("REBUILD_VC", true);

		TransitCheckApplication.getInstance().getAppSession().scheduleImmediate(TaskFactory
				.createTask(102, b), TaskScheduler.ScheduleMode.TRANSIT_FORMS);
	}

	//------------------------------------------------------------------------

	public static void createFormItems(){

		final SQLiteDatabase database = TransitCheckApplication.getInstance()
				.getReadableDatabase();

		final List<PostForm> formList = PostForm.getAllForms(database);

		for (int i = 0; i < formList.size(); i++) {
			// The controller is not kept, so any work comes from its constructor; an empty list
			// creates none.
			new FormUploadController(formList.get(i));
		}
	}
	//------------------------------------------------------------------------


}
