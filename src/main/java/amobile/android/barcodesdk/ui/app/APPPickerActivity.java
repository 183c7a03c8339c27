/*
 * Shows a grid of installed non-system apps so the user can pick one. getData builds the ImageItem
 * list from the package manager, and onCreate hands it to GridViewAdapter. The adapter handles the
 * choice itself: it reads this activity's request-code extra and returns the title and package as
 * the result.
 */
package amobile.android.barcodesdk.ui.app;

import amobile.android.barcodesdk.ui.R;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class APPPickerActivity extends Activity {
	/**
	 * Values of the RequestCodeKey extra in the launching intent; the adapter saves the pick under
	 * different setting keys for each.
	 */
	public static final int scRequestCodeCamera = 2;
	public static final int scRequestCodeCamera3rdParty = 3;
	public static final String scRequestCodeKey = "RequestCodeKey";

	private GridView gridView;
	private GridViewAdapter customGridAdapter;

	private ArrayList<?> getData() {
		ArrayList<ImageItem> imageItems = new ArrayList<>();

        PackageManager pm = getApplicationContext().getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);

        String title = getResources().getString(R.string.app_name);
		for(int i=0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // skip system apps
            if (((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) {
            	continue;
            }
            Bitmap bmp = getBmpFromPackageInfo(p);
            String appName = String.valueOf(pm.getApplicationLabel(p.applicationInfo));
            // Drops any app whose label equals this app's own name, so the picker does not list
            // itself.
            if (title.equals(appName) == false) {
				imageItems.add(new ImageItem(bmp, appName, p.packageName));
            }
        }

		return imageItems;
	}

    public Bitmap getBmpFromPackageInfo(PackageInfo packageInfo) {
        Bitmap bitmap = null;
        if (packageInfo != null) {
            PackageManager pm = getApplicationContext().getPackageManager();
            Drawable drawable = packageInfo.applicationInfo.loadIcon(pm);
            // Icons that are not a BitmapDrawable, such as adaptive or vector icons, yield null,
            // and the grid cell then shows no image.
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        }
        return bitmap;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apppicker);
		Log.d("APPPickerActivity", "onCreate");

		gridView = (GridView) findViewById(R.id.gridView);
		customGridAdapter = new GridViewAdapter(this, R.layout.app_grid, getData());
		customGridAdapter.SetActivity(this);
		gridView.setAdapter(customGridAdapter);
	}
}
