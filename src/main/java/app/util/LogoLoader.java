/*
 * Shows a logo on an ImageView. It decodes the logo from a file under the app's external logos
 * folder when that file exists, and otherwise from the bundled default_logo drawable.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

import app.core.TransitCheckApplication;
import com.mivolix.android.safefleet.R;

public class LogoLoader {
    public static void loadLogoInto(File logoFile, ImageView logoTargetView) {
        if (logoFile.exists())
        {
            Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            // A file that exists but fails to decode leaves the view unchanged rather than falling
            // back to the default.
            if (bitmap != null && logoTargetView != null) {
                logoTargetView.setImageBitmap(bitmap);
            }
        }
        else
        {
            setDefaultLogo(R.drawable.default_logo, logoTargetView);
        }
    }

    public static File getLogoDirectory(){
        return new File(TransitCheckApplication.getInstance().getExternalFilesDir(null), "/logos/");
    }

    public static File getLogoFile(String name){
        return new File(TransitCheckApplication.getInstance().getExternalFilesDir(null), "/logos/"+ name);
    }

    private static void setDefaultLogo(Integer defaultLogo, ImageView logoTargetView) {
        // An id of zero or less is skipped without touching the view.
        if (defaultLogo > 0) {
            Bitmap bmp = BitmapFactory.decodeResource( TransitCheckApplication.getInstance().getResources(), defaultLogo);
            if (bmp != null) {
                logoTargetView.setImageBitmap(bmp);
            }
        }
    }
}
