package amobile.android.barcodesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import amobile.android.barcodesdk.ScannerTestBase;
import amobile.android.barcodesdk.setting.SettingActivity;
import amobile.android.barcodesdk.setting.TestPreferences;
import amobile.android.barcodesdk.ui.app.APPPickerActivity;
import amobile.android.barcodesdk.ui.app.ImageItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import testsupport.AppTestRunner;

/** The floating camera icon opens the camera app picked in the settings. */
@RunWith(AppTestRunner.class)
public class CameraShortcutTest extends ScannerTestBase {
    private static final ComponentName CAMERA = new ComponentName("com.example.snapcam", "com.example.snapcam.Shoot");

    private void installCameraApp() {
        PackageInfo p = new PackageInfo();
        p.packageName = CAMERA.getPackageName();
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.nonLocalizedLabel = "Snap Camera";
        shadowOf(app.getPackageManager()).installPackage(p);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(CAMERA);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(CAMERA, launcher);
    }

    private Intent nextStarted(Class<?> activity) {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedActivity();
        } while (!activity.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    @Test
    public void cameraIconOpensThePickedApp() throws Exception {
        ShadowBuild.setManufacturer("AMOBILE");
        installCameraApp();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        TestPreferences.click(screen, screen.findPreference("setting_camera_button"));
        TestPreferences.click(screen, screen.findPreference("setting_camera_apps1"));
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        APPPickerActivity picker = Robolectric.buildActivity(APPPickerActivity.class, pick).setup().get();
        GridView grid = picker.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("Snap Camera".equals(((ImageItem) grid.getAdapter().getItem(i)).getTitle())) {
                grid.getAdapter().getView(i, null, grid).findViewById(i).performLongClick();
            }
        }
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Camera app: Snap Camera", ((CheckBoxPreference) screen.findPreference("setting_camera_apps1")).getSummaryOn());

        Robolectric.buildActivity(FlyScanButtonActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Robolectric.buildService(AMDashBoardSevice.class, nextStartedService(AMDashBoardSevice.class)).create();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View icon = windows.getViews().get(windows.getViews().size() - 1);
        Thread.sleep(3100); // taps in the icon's first 3 s are ignored
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 120, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 500, 120, 0));
        Intent tapped = nextStarted(FlyScanButtonActivity.class);
        assertEquals("action_camera", tapped.getAction());
        Robolectric.buildActivity(FlyScanButtonActivity.class, tapped).setup();
        assertEquals(CAMERA, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
