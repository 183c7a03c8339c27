/*
 * Wraps a signature pad in a vertical layout and writes the drawn bitmap to disk as a full-quality
 * JPEG. The constructor builds the pad and, outside editor mode, attaches it. Callers then check
 * hasSignature, save through one of the two save methods, and read back the bitmap or the saved
 * path. saveSignatureWithId names the file from an id fixed when the layout is created and records
 * the written path. saveSignatureToDir writes a fixed file name inside the directory that
 * FormFiles derives, and records no path.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import app.res.ids.IdGenerator;
import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.support.SignatureView;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureLayout extends LinearLayout {
    private static final String LOG_TAG = SignatureLayout.class.getSimpleName();
    /**
     * Generated once per instance, so every saveSignatureWithId call on this layout targets the
     * same file name.
     */
    private final Long signatureId = IdGenerator.generate(3);
    private SignatureView signatureView;
    /**
     * Stays empty until writeJpeg succeeds; getModuleSignaturePath returns it as is.
     */
    private String signaturePath = "";

    public SignatureLayout(Context ctx, Activity activity, boolean isEditor) {
        super(ctx);
        setup(ctx, activity, isEditor);
    }

    private void setup(Context ctx, Activity activity, boolean isEditor) {
        setOrientation(LinearLayout.VERTICAL);
        // The minimum height set below is 160 density-independent units converted to pixels, e.g.
        // 320 px at density 2.0.
        signatureView = new SignatureView(ctx);
        // The pad's canvas fills its parent, which wraps it: without a height of its own it is 0 tall.
        signatureView.getChildAt(0).setMinimumHeight((int) (160 * getResources().getDisplayMetrics().density));
        // In editor mode the pad is built but never added, so it is not shown in this layout;
        // getSignatureView still returns it.
        if (!isEditor) {
            addView(signatureView);
        }
    }

    /**
     * Returns true only when compression and close both finish. On any exception the path is left
     * unchanged and the error goes to Crashlytics.
     */
    private boolean writeJpeg(File saveFile) {
        boolean wasSaved = false;
        try {
            FileOutputStream out = new FileOutputStream(saveFile);
            signatureView.getSignature().compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            signaturePath = saveFile.getPath();
            wasSaved = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return wasSaved;
    }

    public void clear() {
        signatureView.clear();
    }

    public Boolean hasSignature() {
        return signatureView.hasSignature();
    }

    public Boolean saveSignatureToDir(String saveDir) {
        boolean wasSaved = false;
        File dirParent = new FormFiles(saveDir).getSignatureDir();
        File jpegFile = new File(dirParent.getPath(), "signature.jpg");
        if (!dirParent.exists()) {
            dirParent.mkdirs();
        }
        try {
            // createNewFile returns false when signature.jpg already exists, so an existing file
            // is kept and the method returns false.
            if (jpegFile.createNewFile()) {
                FileOutputStream out = new FileOutputStream(jpegFile);
                signatureView.getSignature().compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                wasSaved = true;
            }
        } catch (Exception e) {
            Logger.logWarning(LOG_TAG, e.getMessage());
        }
        return wasSaved;
    }

    public Boolean saveSignatureWithId(String saveDir) {
        boolean wasSaved = false;
        File dirParent = new File(saveDir);
        File jpegFile = new File(saveDir, signatureId + ".jpg");
        if (!dirParent.exists()) {
            dirParent.mkdirs();
        }
        try {
            // The result of createNewFile is ignored: if the file already exists, writeJpeg opens
            // it and overwrites it.
            jpegFile.createNewFile();
            wasSaved = writeJpeg(jpegFile);
        } catch (Exception e) {
            Logger.logWarning(LOG_TAG, e.getMessage());
        }
        return wasSaved;
    }

    public String getModuleSignaturePath() {
        return signaturePath;
    }

    public Bitmap getSignature() {
        return signatureView.getSignature();
    }

    public View getSignatureView() {
        return signatureView;
    }
}
