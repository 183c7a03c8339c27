/*
 * Static helpers for form files: copying one file to another, deleting a file by path, resolving a
 * content Uri to a stored media path through the content resolver, and showing a saved image in a
 * full-screen dialog. Copy failures are recorded with Crashlytics instead of being thrown.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.mivolix.android.safefleet.R;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class FileUtils {

    /**
     * Copies in 1024-byte chunks until read returns -1, so a 2500-byte file is written as 1024,
     * 1024 and 452 bytes. The nested try-with-resources closes both streams, and when the source
     * cannot be opened the destination is never created. Errors are recorded, not rethrown, and
     * there is no return value to report success.
     */
    public static void copyFile(File src, File dst) {

        try (InputStream in = new FileInputStream(src)) {

            try (OutputStream out = new FileOutputStream(dst)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static boolean deleteFile(String fullPath) {
        // delete the file at the given path
        File file = new File(fullPath);
        // Returns false rather than throwing when the file is absent or cannot be removed.
        return file.delete();
    }

    public static String getFilePathFromUri(Context context, Uri uri) {

        String path = "";
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, filePathColumn, null, null, null);
            // A null cursor from the provider becomes a NullPointerException here; the finally
            // block still runs and skips the close.
            Objects.requireNonNull(cursor);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Expects at least one row; only the first row's path is read.
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return path;
    }

    public static void showImageDialog(Activity activity, String fullPath) {

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The layout must hold an AppCompatImageButton with id closeButton, because the lookup
        // below casts to that type.
        dialog.setContentView(R.layout.image_dialog);

        // set view handlers
        final ImageButton closeButton = (AppCompatImageButton) dialog.findViewById(R.id.closeButton);
        final ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);

        // Glide loads the file asynchronously, so the dialog can appear before the image does.
        Glide.with(activity).load(new File(fullPath)).into(imageView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // show the image dialog
        dialog.show();
    }
}
