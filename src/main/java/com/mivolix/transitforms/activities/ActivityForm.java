/*
 * Runs one fill-in session of a multi-section form. onCreate reads a template JSON and ids from
 * the launching intent, builds one fragment per section with TemplateBuilder, creates the shared
 * state objects formState and formAdapter over a per-section answers list, and fills formSettings
 * from the intent and shared preferences. The ADD, PREVIOUS, NEXT and FINALIZE listeners given to
 * WizardController move formState.sectionIndex and swap fragments through replaceFragment, which
 * also stores a GPS record when a fix is known. After the last section validates, a results
 * fragment is shown; finalizing saves the signature, the form and pending uploads, then returns to
 * ActivityFormsMenu. Photo results arrive in onActivityResult and are written to
 * formState.pictureUri.
 */
package com.mivolix.transitforms.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.core.gps.FusedGPSForActivity;

import app.core.BaseActivity;
import app.core.TransitCheckApplication;
import app.database.Staff;
import app.util.DeviceInfo2;
import app.util.Logger;
import app.util.PrefsStore;
import com.mivolix.android.safefleet.R;
import app.form.adapter.ViewListAdapter;
import app.form.builder.TemplateBuilder;
import app.form.ui.FormUploadController;
import app.form.ui.WizardController;
import app.data.forms.FormEdit;
import app.data.forms.FormGps;
import app.data.forms.PostForm;
import app.forms.ui.FormPageFragment;
import app.forms.ui.FormResultsFragment;
import app.dialog.FileUtils;
import app.dialog.FormDialogs;
import app.dialog.FormModuleManager;
import app.dialog.PictureManager;
import app.dialog.SignatureLayout;
import app.res.ids.IdGenerator;
import app.form.settings.ReportSettings;
import app.form.settings.TemplateInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationUpdateListener so the fused GPS provider can push each new fix into
 * lastLocation.
 */
public class ActivityForm extends BaseActivity implements FusedGPSForActivity.LocationUpdateListener {
  private static final String TAG = ActivityForm.class.getSimpleName();

  // Form handling
  public PictureManager formAdapter;
  /**
   * Shared form state: sectionIndex is the section on screen, and formType is treated as the
   * section count by the listeners and the progress bar.
   */
  public FormModuleManager formState;
  public ViewListAdapter listAdapter;
  public List<ReportSettings> sections; // Holds the structure of every section
  public TemplateInfo formSettings;
  public SignatureLayout formValidator;

  /**
   * Started in onResume and stopped in onPause; null while not running.
   */
  private HandlerThread backgroundThread;

  // Location services
  private Location lastLocation = null;

  // Views
  private TextView titleView;
  private TextView subtitleView;
  public WizardController navigationBar;
  private ProgressBar progressBar;
  public FrameLayout sectionContainer;
  public RecyclerView sectionList;
  /**
   * One fragment per template section, indexed by sectionIndex and reused each time that section
   * is shown again.
   */
  private List<FormPageFragment> sectionFragments;
  private FusedGPSForActivity locationProvider;

  // Whether the soft keyboard is currently shown
  boolean keyboardVisible = false;

  @Override
  public void onLocationUpdate(Location location) {
    lastLocation = location;
  }

  /**
   * Callers must make sure a next section exists; nextListener calls this only when the current
   * index is not the last one.
   */
  public void showNextSection() {
    ++formState.sectionIndex;
    replaceFragment(null, formState.sectionIndex);
  }

  /**
   * Create listeners for navigation bar
   */
  private final OnClickListener nextListener = new OnClickListener() {

    @Override
    public void onClick(View v) {

      // True on the last section, e.g. formType 5 and sectionIndex 4. Moving on then means showing
      // results. The index is raised to formType and -1 is passed, so replaceFragment uses the
      // given results fragment.
      if ((formState.sectionIndex + 1) == formState.formType) {
        if (formState.moduleCount > 0) {
          if (formAdapter.validateAll()) {
            ++formState.sectionIndex;
            replaceFragment(new FormResultsFragment(), -1);
          } else {
            FormDialogs.showSectionDialog(ActivityForm.this, FormDialogs.SectionDialogKind.FINALIZE);
          }
        } else {
          // With a module count of zero, the results page is never reached; a notice dialog is
          // shown instead.
          FormDialogs.showNoticeForm(ActivityForm.this);
        }
      } else {
        // On any other section, only the current section must validate before moving forward.
        if (formAdapter.validateSection(formState.sectionIndex)) {
          showNextSection();
          updateProgress();
        } else {
          if (formState.sectionIndex == formState.formType - 1) {
            FormDialogs.showSectionDialog(ActivityForm.this, FormDialogs.SectionDialogKind.FINALIZE);
          } else {
            FormDialogs.showSectionDialog(ActivityForm.this, FormDialogs.SectionDialogKind.SECTION);
          }
        }
      }
      // Runs after every press, whether or not the section changed.
      hideKeyboard();
    }
  };

  private final OnClickListener previousListener = new OnClickListener() {

    @Override
    public void onClick(View v) {

      // At index 0 the index is left alone and a toast is shown. Going back from the results page
      // (index formType) shows the last section's fragment again.
      if ((formState.sectionIndex - 1) == -1) {
        Toast.makeText(ActivityForm.this, getString(R.string.first_section_notice), Toast.LENGTH_SHORT).show();
      } else {
        --formState.sectionIndex;
        replaceFragment(null, formState.sectionIndex);
      }
      // The progress bar is refreshed in both branches.
      updateProgress();
      hideKeyboard();

    }
  };

  private final OnClickListener addListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      // A new module cannot be added while modules exist and the current module options are
      // unsaved.
      if (formState.getModuleCount() != 0 && !formState.getModuleOptions().isSaved()) {
        FormDialogs.showNoticeSaved(ActivityForm.this);
      } else {
        // Adding is refused on the results page, where nextListener has raised sectionIndex to
        // formType.
        if (formState.sectionIndex < formState.formType) {
          formState.handleAction("ADD", null);
        } else {
          Toast.makeText(ActivityForm.this, getString(R.string.add_not_allowed_notice), Toast.LENGTH_SHORT).show();
        }
      }
    }
  };

  private final OnClickListener finalizeListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // Order matters: the signature is written to a directory named by the form id first. Only if
      // that write succeeds is the form saved, its draft deleted, pending posts uploaded
      // and the menu reopened; otherwise the screen stays as it is.
      if (formValidator.hasSignature()) {
        // The directory name is the form id's int value as decimal text. A false return leaves the
        // screen as it is.
        if (formValidator.saveSignatureToDir(Long.toString(formSettings.getId().intValue()))) {
          formState.saveCompletedForm();
          formState.saveToDatabase();
          // A new form's draft, saved when it opened, goes too.
          FormEdit.deleteForm(TransitCheckApplication.getInstance().getReadableDatabase(), formSettings.isEditing() ? formSettings.getSavedFormId() : formSettings.getId());
          if(!DeviceInfo2.getConnectionType().equals(0)) {
            List<PostForm> posts = PostForm.getAllForms(TransitCheckApplication.getInstance().getReadableDatabase());
            if(posts.size() > 0){
              // Each post from PostForm.getAllForms gets a new FormUploadController; the instances
              // are not kept.
              for(PostForm post :  posts) {
                new FormUploadController(post);
              }
            }
          }
          Intent intent = new Intent(ActivityForm.this, ActivityFormsMenu.class);
          // CLEAR_TOP finishes the activities above an existing menu instance in the task, so Back
          // from the menu does not return to this finished form.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
      } else {
        // Without a signature, the end of the list is brought into view before the toast asks for
        // one.
        sectionList.smoothScrollToPosition(listAdapter.getItemCount() - 1);
        Toast.makeText(ActivityForm.this, getString(R.string.signature_required_notice), Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * The same adapter goes to both formState and formAdapter, so both act on one list.
   */
  public void setRecyclerAdapter(RecyclerView.Adapter adapterView) {
    formState.setAdapter(adapterView);
    formAdapter.setAdapter(adapterView);
  }

  /**
   * Replaces the fragment shown in the section container.
   * Every section is represented by a FormPageFragment. The fragment
   * used to put the next section might be the section template fragment or the results
   * fragment once all the sections have been validated.
   * When a location is known, a GPS record for the current section is saved first.
   *
   * @param fragment : if there is one, it will be used to put in the section container
   * @param index    : if no fragment is passed the fragment to use can be obtained
   *                 based on the index provided
   */
  private void replaceFragment(Fragment fragment, int index) {

    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    Log.e(TAG, "Section index: " + formState.sectionIndex);
    if (lastLocation != null) {
      // The record is tied to the section before the current index, or to section 0 when the index
      // is 0. Example: after NEXT from 2 to 3, sectionId is 2; on the results page (index
      // formType) it is formType - 1. This uses formState.sectionIndex, not the index parameter.
      int sectionId = formState.sectionIndex > 0 ? formState.sectionIndex - 1 : formState.sectionIndex;
      FormGps form =
        new FormGps(TransitCheckApplication.getInstance().getReadableDatabase(), formSettings.getId(),
          sections.get(sectionId).getId(), lastLocation.getProvider(),
          lastLocation.getTime(), lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude(),
          lastLocation.getAccuracy(), lastLocation.getSpeed(), lastLocation.getBearing());
      form.save();
    }
    // An index of -1, or an empty fragment list, selects the passed fragment under the results
    // tag. Otherwise the stored section fragment gets its index written into its existing
    // arguments bundle.
    if (sectionFragments.size() > 0 && index > -1) {
      Bundle argumentsList = sectionFragments.get(index).getArguments();
      argumentsList.putInt(getString(R.string.key_section_index), index);
      sectionFragments.get(index).setArguments(argumentsList);
      transaction.replace(R.id.section_container, sectionFragments.get(index), getString(R.string.tag_section_fragment));
    } else {
      transaction.replace(R.id.section_container, fragment, getString(R.string.tag_results_fragment));
    }
    transaction.commit();
  }

  /**
   * Does nothing when no view has focus, since the window token comes from the focused view.
   */
  private void hideKeyboard() {
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  public void setSubtitle(String text) {
    // Locale.US keeps uppercasing the same on every device locale, e.g. for a Turkish dotted i.
    subtitleView.setText(text.toUpperCase(Locale.US));
  }

  public void setTitle(String text) {
    titleView.setText(text.toUpperCase(Locale.US));
  }

  public void updateProgress() {
    // Shows index + 1 of max formType, so the first section reads 1. On the results page the value
    // formType + 1 is clamped by ProgressBar to its max.
    progressBar.setProgress(formState.sectionIndex + 1);
  }

  /**
   * Callback to receive the result of taking a photo (request code 1) or picking one (request code 4).
   * A picked image is copied to the form's picture file; an image from the Google Photos app is
   * decoded from its content URI and written as JPEG. Then formAdapter.setPicture is called.
   * @param requestCode : The Integer request code originally supplied to startActivityForResult()
   * @param resultCode : if it is not RESULT_OK the picture file is deleted
   * @param data : holds the URI of a picked image
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only codes 1 and 4 are handled; any other request code is passed only to super.
    if ((requestCode == 1) || (requestCode == 4)) {
      try {
        switch (resultCode) {
          case Activity.RESULT_OK:
            if (requestCode == 4) {
              Uri photoPath = data.getData();
              // Images from this content authority are decoded and rewritten as JPEG at quality
              // 100 to the pictureUri path. Other URIs are resolved to a file path and copied. A
              // null stream or a missing file returns without calling setPicture.
              if (data.getData().toString().startsWith("content://com.google.android.apps.photos.content")) {
                Bitmap bmp;
                try {
                  InputStream in = getContentResolver().openInputStream(photoPath);
                  if (in == null) {
                    return;
                  }
                  bmp = BitmapFactory.decodeStream(in);
                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                  return;
                }
                // try-with-resources closes the output stream. A failed write is only logged, and
                // setPicture still runs afterwards.
                try (FileOutputStream out = new FileOutputStream(formState.pictureUri.getPath())) {
                  bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                  Log.e(TAG, e.getMessage());
                }
              } else {
                try {
                  FileUtils.copyFile(new File(FileUtils.getFilePathFromUri(this, photoPath)), new File(formState.pictureUri.getPath()));
                } catch (Exception exception) {
                  FirebaseCrashlytics.getInstance().recordException(exception);
                  return;
                }
              }
              formAdapter.setPicture(formState.defaultModuleId, formState.pictureUri, formState.sectionIndex);
            } else {
              // Request code 1 does no copy and passes pictureUri straight to setPicture.
              formAdapter.setPicture(formState.defaultModuleId, formState.pictureUri, formState.sectionIndex);
            }
            break;
          default:
            // Any result other than OK deletes the file at pictureUri, so a cancelled photo leaves
            // no file behind.
            FileUtils.deleteFile(formState.pictureUri.getPath());
            break;
        }
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        Logger.logWarning(TAG, e.getMessage());
      }
    }
  }

  /**
   * This method sets a dialog to confirm if the user wants to leave the current inspection
   */
  @Override
  public void onBackPressed() {
    // A resumed form asks only to exit. A new form asks whether to delete it, passing both its id
    // and its saved-form id.
    if(formSettings.isEditing()) {
      FormDialogs.showExitConfirm(ActivityForm.this);
    } else {
      FormDialogs.showConfirmDeleteForm(ActivityForm.this, formSettings.getId().longValue(), formSettings.getSavedFormId());
    }
  }

  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureWindow(false);
    setContentView(R.layout.activity_form);

    final View rootView = findViewById(android.R.id.content);

    // The keyboard counts as open when the hidden part of the root exceeds 15% of its height.
    // Example: root 2000 px gives K = 300; a visible frame bottom of 1200 gives heightDiff 800 >
    // 300, so visible.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        //r will be populated with the coordinates of your view that area still visible.
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int heightDiff = rootView.getRootView().getHeight() - r.bottom;
        Log.d(TAG, "keypadHeight = " + heightDiff);

        double ratio = 0.15;
        double K = rootView.getRootView().getHeight() * ratio;
        // Switch the navigation bar to compact while the keyboard is open.
        boolean visible = (heightDiff > K);
        if (visible == keyboardVisible) {
          return;
        }
        keyboardVisible = visible;
        onKeyboardVisibilityChanged(visible);
      }

    });

    setupToolbar(true, false);

    Intent intent = getIntent();
    String json = intent.getStringExtra(getString(R.string.extra_template_json));
    // Missing extras default to -1 for the ids and to false for the resume flag.
    Integer formId = intent.getIntExtra(getString(R.string.extra_form_id), -1);
    String formDate = intent.getStringExtra(getString(R.string.extra_form_date));
    Boolean resumeSession = intent.getBooleanExtra(getString(R.string.extra_resume_session), false);
    Integer editId = intent.getIntExtra(getString(R.string.extra_edit_id), -1);

    progressBar = findViewById(R.id.upload_form_task_progress);
    sectionContainer = findViewById(R.id.section_container);
    titleView = findViewById(R.id.main_title);
    subtitleView = findViewById(R.id.subtitle);

    // If parsing throws JSONException, the empty object is passed to TemplateBuilder.
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject = new JSONObject(json);
    }catch (JSONException e) {
      Logger.logWarning(TAG, e.getMessage());
    }

    TemplateBuilder builder = new TemplateBuilder(ActivityForm.this, jsonObject, false);

    sectionFragments = builder.createSectionFragments();
    List<JSONArray> moduleList = builder.getSectionModules();
    sections = builder.getSectionList();

    // One empty list per section; the same list object is passed to both formState and
    // formAdapter.
    List answersMap = new ArrayList<>();
    for (int i = 0; i < sectionFragments.size(); i++) {
      answersMap.add(i, new ArrayList());
    }
    formState = new FormModuleManager(ActivityForm.this, sectionFragments.size(), moduleList, answersMap);
    // Built after formState because it reads formState.adapter.
    formAdapter = new PictureManager(ActivityForm.this, formState.adapter, answersMap);

    formSettings = builder.getTemplateInfo();

    // A resumed session reuses editId as the form id, and -1 if the extra was missing. A new
    // session gets a generated id.
    if(resumeSession) {
      formSettings.setId(editId);
    } else {
      formSettings.setId(IdGenerator.generate().intValue());
    }
    // These values are written by ActivityFormsMenu.onResume; before that they read -1 or an empty
    // name.
    SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
    formSettings.setStaffId(prefs.getInt(getString(R.string.pref_staff_id), -1));
    formSettings.setVehicleId(prefs.getInt(getString(R.string.pref_vehicle_id), -1));
    formSettings.setFormId(formId);
    formSettings.setStaffName(prefs.getString(getString(R.string.pref_staff_name), ""));
    formSettings.setEditing(resumeSession);
    formSettings.setEditId(editId);

    // Keyed by action name; "ADD" is also the action string that addListener passes to
    // formState.handleAction.
    HashMap<String, OnClickListener> listenersMap = new HashMap<>();
    listenersMap.put("ADD", addListener);
    listenersMap.put("PREVIOUS", previousListener);
    listenersMap.put("NEXT", nextListener);
    listenersMap.put("FINALIZE", finalizeListener);
    // The max equals formType, so the last section (index formType - 1) fills the bar.
    progressBar.setMax(formState.formType);
    progressBar.setScaleY(5f);
    updateProgress();
    if(resumeSession) {
      formState.loadSectionsUpTo(sectionFragments.size(), formDate, true, true);
    }
    // 0 is ConnectionResult.SUCCESS. Without Play services no location provider is created.
    int googleServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    if (googleServicesAvailable == 0) {
      locationProvider = new FusedGPSForActivity(this, this);
      // The provider observes this activity's lifecycle. Its enabled flag saved in
      // onSaveInstanceState is then reapplied.
      getLifecycle().addObserver(locationProvider);
      restoreLocationUpdates(savedInstanceState);
    }
    navigationBar = new WizardController(ActivityForm.this, listenersMap, formState.formType);

    // Shows the first section. With index 0, any GPS record goes to section 0.
    replaceFragment(null, 0);
    formState.submitForm();

    // Keep the soft keyboard hidden when the form opens
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Paired with startBackgroundThread in onResume.
    stopBackgroundThread();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 2 and 3 show a toast when the request was denied or returned no results. Any
    // other code is ignored.
    switch (requestCode) {
      case 2:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(this, "Camera permission denied to take photo", Toast.LENGTH_SHORT).show();
        }
        break;
      case 3:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(this, "Permission denied for photo storage", Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    startBackgroundThread();
    Integer userId = PrefsStore.getInt2("LAST_USER_ID", -1);
    Staff staff = new Staff(TransitCheckApplication.getInstance().getBackupDatabase());
    boolean rows = staff.loadRowById(userId.longValue());
    // The name is shown only when the row loaded and both name parts are non-null.
    if(rows && staff.getFirstName() != null && staff.getLastName() != null){
      setUserName(staff.getFirstName().toUpperCase(Locale.US) + " "  + staff.getLastName().toUpperCase(Locale.US));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (locationProvider != null) {
      // Stored under the key that restoreLocationUpdates reads back on recreation.
      outState.putBoolean("location updates", locationProvider.getLocationUpdatesEnabled());
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  // UI

  /**
   * Switch to compact size when the keyboard opens.
   */
  void onKeyboardVisibilityChanged(boolean visible) {
      // Called only on a change of state, from the layout listener in onCreate.
      navigationBar.setCompact(visible);
  }

  // Helpers
  private void startBackgroundThread() {
    // Creates a thread only if none is running, so a repeated onResume does not start a second
    // one.
    if (backgroundThread == null) {
      try {
        backgroundThread = new HandlerThread("InspectionBackground");
        backgroundThread.start();
        new Handler(backgroundThread.getLooper());
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        Logger.logFatal(TAG, e.getMessage());
      }
    }
  }

  private void stopBackgroundThread() {
    if (backgroundThread != null) {
      // quitSafely lets queued messages finish, and join waits for the thread to end. The field is
      // cleared only if join completes, so after an interrupt it stays set.
      backgroundThread.quitSafely();
      try {
        backgroundThread.join();
        backgroundThread = null;
      } catch (InterruptedException e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        Logger.logFatal(TAG, e.getMessage());
      }
    }
  }

  private void restoreLocationUpdates(Bundle savedInstanceState) {
    // A first launch has no saved state, so nothing is restored.
    if (savedInstanceState == null) {
      return;
    }

    if (locationProvider != null && savedInstanceState.keySet().contains("location updates")) {
      boolean updates = savedInstanceState.getBoolean("location updates");
      locationProvider.setLocationUpdatesEnabled(updates);
    }
  }
}
