/*
 * Uploads one saved form in stages: the form JSON first, then its pictures, then the signature.
 * Each stage schedules an immediate task from TaskFactory with its parameters in a Bundle, and
 * this object registers as the task's callback when the task type matches. Callback results lead
 * to response handlers, which update the form's posted flags in the database and call the
 * inherited refresh() after a successful step. form, stage, pendingCount and fileRecord come from
 * AbstractFormTask.
 */
package app.form.ui;

import android.content.Context;
import android.os.Bundle;

import app.core.TransitCheckApplication;
import app.data.forms.FormGps;
import app.data.forms.PostForm;
import app.data.forms.PostPicture;
import app.data.forms.PostSignature;
import app.main.form.util.JsonUtil;
import com.mivolix.android.safefleet.R;
import app.scheduler.TaskScheduler;
import app.sync.AbstractFormTask;
import app.sync.FormIdResponseHandler;
import app.sync.SaveResultResponseHandler;
import app.sync.StoreResultResponseHandler;
import app.task.Task;
import app.update.task.CallbackUpdateTask;
import app.update.task.NamedUpdateTask;
import app.update.task.PlaceholderUpdateTask;
import app.update.task.TaskFactory;
import app.util.Logger;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class FormUploadController extends AbstractFormTask implements CallbackUpdateTask.ResultCallback, 
																		PlaceholderUpdateTask.NamedResultCallback, 
																			NamedUpdateTask.ResultCallback {
	
	private static final String TAG = "c";
	/**
	 * Taken from the application singleton when the object is created; it is used only to resolve
	 * string resources.
	 */
	private final Context context = TransitCheckApplication.getInstance().getApplicationContext();
	

	/**
	 * form must be assigned before refresh(), which starts the stage handling.
	 */
	public FormUploadController(PostForm form) {
		this.form = form;
		refresh();
	}

	/**
	 * The callback is set only when the created task is a CallbackUpdateTask; any other task type
	 * would report no result here.
	 */
	private void postForm() {
		Bundle params = new Bundle();
		params.putBoolean(context.getString(R.string.param_upload_flag), true);
		params.putInt(context.getString(R.string.param_form_id), form.getFormId());
		params.putString(context.getString(R.string.param_form_json), JsonUtil.formatForPost(form.getFormJson()));
		// 103: form upload task
		Task task = TaskFactory.createTask(103, params);
		if (task instanceof CallbackUpdateTask) {
			((CallbackUpdateTask) task).setCallback(this);
		}
		TransitCheckApplication.getInstance().getAppSession().scheduleImmediate(task, TaskScheduler.ScheduleMode.TRANSIT_FORMS);
	}

	
	/**
	 * Success needs both process() to return true and an OK form id other than -1 in RESULTS. That
	 * id is stored as the portal id, and the form's GPS rows are deleted only after the form row
	 * is updated. Any other outcome posts an error event and logs the whole response.
	 */
	private void processFormResponse(JSONObject jsonObject) {
		FormIdResponseHandler formIdResponseHandler = new FormIdResponseHandler(jsonObject);
		if(formIdResponseHandler.process() && formIdResponseHandler.findOkFormId(jsonObject.optJSONArray("RESULTS")) != -1) {
			EventBus.getDefault().post(new CallbackUpdateTask.UpdateEvent("UPDATE_COMPLETE", context.getString(R.string.msg_form_posted)));
			form.setFormPosted(PostForm.FLAG_YES);
			form.setPortalId(formIdResponseHandler.findOkFormId(jsonObject.optJSONArray("RESULTS")));
			form.updateRow(TransitCheckApplication.getInstance().getReadableDatabase());
			FormGps.deleteForm(TransitCheckApplication.getInstance().getReadableDatabase(), form.getFormId());
			refresh();
		} else {
			EventBus.getDefault().post(new CallbackUpdateTask.UpdateEvent("UPDATE_ERROR", context.getString(R.string.msg_upload_error)));
			Logger.logWarning(TAG + " processPostFormResponse ", jsonObject.toString());
		}
	}

	/**
	 * Relies on form.getPortalId() being set, which processFormResponse does; toString() on a null
	 * id would throw.
	 */
	private void postPicture(String filePath, String folderId, String fileName) {
		Bundle params = new Bundle();
		params.putBoolean(context.getString(R.string.param_upload_flag), true);
		params.putString(context.getString(R.string.param_picture_path), filePath);
		params.putString(context.getString(R.string.param_portal_id), form.getPortalId().toString());
		params.putString(context.getString(R.string.param_folder_id), folderId);
		params.putString(context.getString(R.string.param_file_name), fileName);
		// 104: picture upload task
		Task task = TaskFactory.createTask(104, params);
		if (task instanceof PlaceholderUpdateTask) {
			((PlaceholderUpdateTask) task).setCallback(this);
		}
		TransitCheckApplication.getInstance().getAppSession().scheduleImmediate(task, TaskScheduler.ScheduleMode.TRANSIT_FORMS);
	}

	/**
	 * Each picture's row is marked posted as its response arrives. Only when pendingCount reaches
	 * 0, meaning no responses are outstanding, is allItemsUploaded checked and refresh called.
	 * onResult decrements pendingCount before this runs.
	 */
	private void processPictureResponse(JSONObject jsonObject, String fileName) {
		StoreResultResponseHandler storeResultResponseHandler = new StoreResultResponseHandler(jsonObject);
		if(storeResultResponseHandler.process()) {
			EventBus.getDefault().post(new PlaceholderUpdateTask.UpdateEvent("UPDATE_COMPLETE", context.getString(R.string.msg_picture_posted)));

			PostPicture item = findItemByName(fileName);
			if (item != null) {
				item.setIsPicturePosted(PostPicture.STATE_POSTED);
				item.updateRow(TransitCheckApplication.getInstance().getReadableDatabase());
			}
			if (pendingCount == 0) {
				if (allItemsUploaded()) {
					form.setPicturesPosted(PostForm.FLAG_YES);
					form.updateRow(TransitCheckApplication.getInstance().getReadableDatabase());
				}
				refresh();
			}
		} else {
			EventBus.getDefault().post(new CallbackUpdateTask.UpdateEvent("UPDATE_ERROR", context.getString(R.string.msg_upload_error)));
			Logger.logWarning(TAG + " processPostPictureResponse ", jsonObject.toString());

		}
	}

	
	
	/**
	 * imageSpace is the form's portal id, passed by onRecordFile.
	 */
	private void postSignature(String filePath, String imageSpace) {
		Bundle params = new Bundle();
		params.putBoolean(context.getString(R.string.param_upload_flag), true);
		params.putString(context.getString(R.string.param_signature_path), filePath);
		params.putString(context.getString(R.string.param_signature_portal_id), imageSpace);
		// 105: signature upload task
		Task task = TaskFactory.createTask(105, params);
		if (task instanceof NamedUpdateTask) {
			((NamedUpdateTask) task).setCallback(this);
		}
		TransitCheckApplication.getInstance().getAppSession().scheduleImmediate(task, TaskScheduler.ScheduleMode.TRANSIT_FORMS);
	}

	/**
	 * fileRecord must have been loaded for the signature stage. Both the signature row and the
	 * form flag are updated before refresh.
	 */
	private void processSignatureResponse(JSONObject jsonObject) {
		SaveResultResponseHandler saveResultResponseHandler = new SaveResultResponseHandler(jsonObject);
		if(saveResultResponseHandler.process()) {
			EventBus.getDefault().post(new NamedUpdateTask.UpdateEvent("UPDATE_COMPLETE", context.getString(R.string.msg_signature_posted)));
			fileRecord.setIsSignaturePosted(PostSignature.STATE_POSTED);
			fileRecord.updateRow(TransitCheckApplication.getInstance().getReadableDatabase());
			form.setSignaturePosted(PostForm.FLAG_YES);
			form.updateRow(TransitCheckApplication.getInstance().getReadableDatabase());
			refresh();
		} else {
			EventBus.getDefault().post(new NamedUpdateTask.UpdateEvent("UPDATE_ERROR", context.getString(R.string.msg_signature_error)));
			Logger.logWarning(TAG + " processPostSignatureResponse ", jsonObject.toString());

		}
	}

	/**
	 * A result of 1 means success and 0 means failure. Any other value is ignored, and
	 * String.valueOf copes with a null response.
	 */
	@Override
	public void onResult(JSONObject jsonObject, Integer result) {
		switch (result) {
			case 1:
				processSignatureResponse(jsonObject);
				break;

			case 0:
				Logger.logWarning(TAG + " onPostSignatureResponse ", String.valueOf(jsonObject));
				break;
		}
	}

	/**
	 * The decrement comes before the switch, so failed uploads also count down. On failure nothing
	 * calls refresh, even for the last outstanding picture.
	 */
	@Override
	public void onResult(JSONObject jsonObject, Integer result, String fileName) {
		pendingCount--;
		switch (result) {
			case 1:
				processPictureResponse(jsonObject, fileName);
				break;

			case 0:
				String toLog = jsonObject != null ? jsonObject.toString() : "Null jsonObject";
				Logger.logWarning(TAG + " onPostPictureResponse ", toLog);
				break;
		}

	}

	@Override
	public void onResult2(JSONObject jsonObject, Integer result) {
		switch (result) {
			case 1:
				processFormResponse(jsonObject);
				break;

			case 0:
				Logger.logWarning(TAG + " onPostFormResponse ", String.valueOf(jsonObject));
				break;
		}
	}

	/**
	 * The folder id is whatever follows the last "/M" in the parent path, so a parent of
	 * /data/pics/M42 gives "42". A parent without "/M" makes lastIndexOf return -1, and substring
	 * throws.
	 */
	@Override
	public void onItemFile(File file) {
		String folderId = file.getParent().substring(file.getParent().lastIndexOf("/M")).replace("/M", "");
		String fileName = file.getName();
		postPicture(file.toString(), folderId, fileName);
	}

	@Override
	public void onRecordFile(File file) {
		postSignature(file.toString(), form.getPortalId().toString());
	}

	/**
	 * Stages other than these three do nothing here.
	 */
	@Override
	public void onStageReady() {
		switch (stage) {
			case POST_FORM:
				postForm();
				break;
			case POST_PICTURES:
				loadItems();
				break;
			case POST_SIGNATURE:
				loadFileRecord();
				break;
		}

	}

}
