package com.mivolix.android.transitcheck.utils;

import android.content.Context;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.StaffFlags;
import com.mivolix.android.transitcheck.services.ServiceTakeUserImage;
import com.mivolix.android.transitcheck.tasks.CaptureImageTask;

import app.core.TransitCheckApplication;
import app.database.Staff;
import app.util.Logger;

public class SignaturePhotoUtils {

    private static final String TAG = "k";

    /**
     * Takes a signer photo only when the staff member has the SIGPHOTO flag; a null staff takes
     * none. pSigNo names the file, so 2 gives user2.png. Any failure is recorded and logged, never
     * thrown to the caller.
     */
    public static void takeSignaturePicture(Context pContext, Staff pStaff, Inspection pInspection, int pSigNo) {

        try {

            // [01] If Staff is a Valid Staff object and Staff has Flag 'SIGPHOTO'
            if (pStaff != null && StaffFlags.hasFlag(TransitCheckApplication.getInstance().getBackupDatabase(), pStaff.getId(), "SIGPHOTO")) {

                // [02] Build the filename
                String fileName = "user" + pSigNo + ".png";

                // [03] Check to see which version of Android SDK and take the photo
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Below Lollipop the capture runs as a task against the holder of a new
                    // SurfaceView, with the row id passed as text.
                    SurfaceView camView = new SurfaceView(pContext);
                    SurfaceHolder sh = camView.getHolder();
                    CaptureImageTask task = new CaptureImageTask(sh, pInspection.getRowId().toString(), fileName);
                    task.execute();
                } else {
                    // From Lollipop on, ServiceTakeUserImage does the capture, given the row id
                    // and file name under the extras INSP_ID and FILE_NAME.
                    Intent intent = new Intent(pContext, ServiceTakeUserImage.class);
                    intent.putExtra("INSP_ID", pInspection.getRowId());
                    intent.putExtra("FILE_NAME", fileName);
                    pContext.startService(intent);
                }
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Take signature picture", ex.getMessage());
        }
    }
}
