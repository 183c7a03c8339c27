/*
 * Shows a row of four icons for a device module section and routes each tap either to a form
 * dialog or to image capture. A shared touch listener tints an icon on press and, on release,
 * dispatches on the icon's tag. Copy, clear and delete are gated by two flags set once from
 * signature checks on the module, while picture offers a choice between the gallery and the
 * camera. Both capture paths call createImageUri, which makes a new jpg file under the module's
 * directory and records the picture id, module id and file Uri in formState. The activity then
 * receives the result under request code 4 for the gallery or 1 for the camera.
 */
package app.form.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mivolix.transitforms.activities.ActivityForm;

import app.core.TransitCheckApplication;
import app.util.Logger;
import com.mivolix.android.safefleet.R;
import app.dialog.FormDialogs;
import app.dialog.FormExporter;
import app.dialog.FormFiles;
import app.res.ids.IdGenerator;

import java.io.File;
import java.io.IOException;

public class ImagePickerView extends LinearLayout {

    private static final String TAG = ImagePickerView.class.getSimpleName();
    private final Context context;
    private ActivityForm formActivity;
    private ModuleSectionView deviceModule;
    /**
     * Both flags are set once in the constructor and never reassigned afterwards.
     */
    private boolean submitted = false;
    private boolean locked = false;

    public ImagePickerView(final ModuleSectionView moduleSectionView, Context context, Activity activity) {
        super(context);
        deviceModule = moduleSectionView;
        formActivity = (ActivityForm)activity;
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View pickerView = inflater.inflate(R.layout.image_picker, null);

        // The two flags come from two different FormExporter checks on the module. locked gates
        // copy, clear and delete; submitted gates only copy.
        locked = FormExporter.hasModuleSignatureView(moduleSectionView);
        submitted = FormExporter.hasSignatureView(moduleSectionView);

        ImageView copy = (ImageView)pickerView.findViewById(R.id.ICON_COPY);
        ImageView clear = (ImageView)pickerView.findViewById(R.id.ICON_CLEAR);
        ImageView camera = (ImageView)pickerView.findViewById(R.id.ICON_PICTURE);
        ImageView delete = (ImageView)pickerView.findViewById(R.id.ICON_DELETE);

        View.OnTouchListener btnHighlight = new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (v instanceof ImageView) {
                    ImageView iv = (ImageView)v;
                    // Only press and release are handled; every other action returns false, so the
                    // touch is not consumed.
                    switch (event.getAction()) {
                        //Change Color on touch
                        case MotionEvent.ACTION_DOWN:
                            iv.setColorFilter(ContextCompat.getColor(context, R.color.semiTransWhite));
                            break;
                        case MotionEvent.ACTION_UP:
                            // This calls the enclosing ImagePickerView's performClick, since the
                            // listener interface has none, and it runs before the tag dispatch.
                            performClick();
                            //Reset Color
                            iv.setColorFilter(ContextCompat.getColor(context, R.color.disableColor));
                            //Perform action
                            String TAG = iv.getTag().toString();
                            // The icon's tag selects the action. A tag outside the four cases does
                            // nothing, and a missing tag makes toString throw
                            // NullPointerException.
                            switch(TAG) {
                                case "COPY":
                                    if(!locked && !submitted) {
                                        // Copy reaches the send confirmation only when the module
                                        // options are enabled; otherwise the user sees the saved
                                        // notice.
                                        if(moduleSectionView.getModuleOptions().isEnabled()) {
                                            FormDialogs.showConfirmSend(formActivity, deviceModule.getmDeviceModuleId());
                                        } else {
                                            FormDialogs.showNoticeSaved(formActivity);
                                        }
                                    } else {
                                        FormDialogs.showInfoReminder(formActivity);
                                    }
                                    break;
                                case "CLEAR":
                                    if(!locked) {
                                        FormDialogs.showConfirmSubmit(formActivity,formActivity.formSettings
                                                .getId().longValue(),deviceModule);
                                    }else{
                                        FormDialogs.showInfoMessage(formActivity);
                                    }
                                    break;
                                case "PICTURE":
                                    // Positive opens the gallery picker and negative opens the
                                    // camera.
                                    FormDialogs.showChoiceDialog(formActivity, new FormDialogs.DialogCallback() {
                                        @Override
                                        public void onPositive() {
                                            startPicker();
                                        }

                                        @Override
                                        public void onNegative() {
                                            openCamera();
                                        }
                                    });
                                    break;
                                case "DELETE":
                                    if(!locked){
                                        // Touch events arrive on the UI thread, where
                                        // runOnUiThread runs the body at once. canRemoveModule
                                        // then chooses between the remove confirmation and the
                                        // retry confirmation.
                                        formActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(formActivity.formState.canRemoveModule()) {
                                                    FormDialogs.showConfirmRemove(formActivity, deviceModule.getmDeviceModuleId());
                                                }else {
                                                    FormDialogs.showConfirmRetry(formActivity, formActivity.formSettings
                                                            .getId().longValue(), deviceModule);
                                                }
                                            }
                                        });

                                    }else{
                                        FormDialogs.showInfoTitle(formActivity);
                                    }
                                    break;
                            }
                            break;
                        default:
                            return false;
                    }
                    // Returning true for ACTION_DOWN is what keeps the following ACTION_UP coming
                    // to this listener.
                    return true;
                }
                return false;
            }
        };

        copy.setOnTouchListener(btnHighlight);
        clear.setOnTouchListener(btnHighlight);
        camera.setOnTouchListener(btnHighlight);
        delete.setOnTouchListener(btnHighlight);
        pickerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(pickerView);
    }

    /**
     * Both capture paths call this. The boolean only decides which kind of Uri is returned;
     * formState.pictureUri always gets a plain file Uri.
     */
    private Uri createImageUri(boolean useContentProvider) {
        Uri result;
        // Create image filename
        final File imageFile;
        // Each call makes a new id, which becomes formState.pictureId and the file name, so an id
        // of 42 gives 42.jpg and each capture gets its own file.
        Long pictureID = IdGenerator.generate(3);
        formActivity.formState.pictureId = pictureID;
        String imgName = pictureID + ".jpg";
        // Create image directory
        File files = new FormFiles(Long.toString(formActivity.formSettings.getId().intValue()))
                .getModuleDir(Integer.toString(deviceModule.getSectionSequenceNumber()),
                        Long.toString(deviceModule.getmDeviceModuleId()));
        // The directory is built from the form id, the section sequence number and the module id,
        // so images are grouped per module.
        imageFile = new File(files, imgName);

        formActivity.formState.defaultModuleId = deviceModule.getmDeviceModuleId();

        // Neither step stops the method. A failed createNewFile is only logged, an IOException is
        // only printed, and a Uri is returned either way.
        if (!files.exists()) {
            files.mkdirs();
        }

        if (!imageFile.exists()) {
            try
            {
                if (!imageFile.createNewFile()){
                    Logger.logWarning(TAG, "Unable to create new file for image");
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        TransitCheckApplication application = TransitCheckApplication.getInstance();

        // Content Uri from the app's file provider, otherwise a plain file Uri
        if(useContentProvider) {
            // FileProvider.getUriForFile needs this authority to match a provider declared in the
            // app manifest, and the file must lie under one of that provider's configured paths.
            String authority = application.getApplicationContext().getPackageName() + ".provider";
            Uri imageUri = FileProvider.getUriForFile(application.getApplicationContext(), authority, imageFile);
            result = imageUri;
        } else {
            Uri imageUri = Uri.fromFile(imageFile); // convert path to Uri
            result = imageUri;
        }
        // Always store this
        formActivity.formState.pictureUri = Uri.fromFile(imageFile);

        return result;
    }

    public void startPicker() {

        boolean useContentProvider = false;

        if (Build.VERSION.SDK_INT < 24) {
            useContentProvider = true;
        }

        // The returned Uri is discarded. The picker instead uses formState.pictureUri, the file
        // Uri this call stored, as its output target.
        createImageUri(useContentProvider);

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        //Aspect ratio of the crop box 1:1
        photoPickerIntent.putExtra("aspectX", 1);
        photoPickerIntent.putExtra("aspectY", 1);
        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, formActivity.formState.pictureUri);
        // Request code 4 marks a gallery result in the activity's onActivityResult.
        formActivity.startActivityForResult(photoPickerIntent, 4);
    }

    public ImagePickerView getItem() {
        return this;
    }

    public void openCamera() {

        // Devices without a camera get a warning dialog, and nothing is launched.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            FormDialogs.showWarningForm(formActivity);
            return;
        }

        // Permissions are asked one at a time: camera with request code 2, then storage with
        // request code 3. A branch that requests a permission launches no camera.
        if(ContextCompat.checkSelfPermission(formActivity, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(formActivity,
                    new String[]{android.Manifest.permission.CAMERA}, 2);
        }
        else if (ContextCompat.checkSelfPermission(formActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(
                    formActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}
                            , 3);
        }else {

            Intent takePictureIntent;
            // Below API 24 a plain file Uri is passed along with the quick-capture extra. From 24
            // on, handing a file Uri to another app throws FileUriExposedException, so a
            // FileProvider content Uri is passed instead.
            if (Build.VERSION.SDK_INT < 24) {
                takePictureIntent = new
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        createImageUri(false));
                takePictureIntent.putExtra("android.intent.extra.quickCapture", true);
            } else {
                takePictureIntent = new
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        createImageUri(true));
            }

            // Request code 1 marks a camera result.
            formActivity.startActivityForResult(takePictureIntent, 1);
        }
    }
}
