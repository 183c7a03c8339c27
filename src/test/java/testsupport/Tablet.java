package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/**
 * Drives the app's real screens as a user does, against the portal stand-in (in AppTestRunner tests).
 * new Tablet(), then each step returns the screen it leads to (also kept in `screen`):
 *   register(): portal started and reset, launcher → ActivityMain → ActivityInit, types KEY, waits for the
 *     init chain (lookups, staff, vehicles, templates), returns the ActivityMain it comes back to.
 *   signIn(user, pin): types into ActivityMain's fields, taps START; the next screen, or ActivityMain.
 *   pickVehicle(assetOrVin): types into ActivityVehicleSelector, taps NEXT; ActivityStaffMenu, or the selector.
 * Static helpers: launch(intent) builds and sets up the intent's activity, the user allowing the
 *   permissions it asks for; follow(from) launches the screen `from` started next (null if none);
 *   peekNext(from) that intent (past permission dialogs); await(what, condition) idles the main looper
 *   until the condition holds (fails after 30 s); idle() runs what is queued on the main looper;
 *   dialog() the texts of the dialog on screen, one per line ("" if none); dialogButton(id) taps its button.
 */
public final class Tablet {
    public static final String KEY = "MT-4821-TABLET";

    public Activity screen;

    public Activity register() {
        PortalServer.start();
        PortalServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        Activity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity init = follow(main);
        ((EditText) init.findViewById(R.id.etInit)).setText(KEY);
        init.findViewById(R.id.bStart).performClick();
        await("init to return to the login screen", () -> peekNext(init) != null);
        // the staff update (30) still loads the agreements (31) when init returns
        await("the staff agreements", () -> AppReve.getInstance2().getAppSession().getImmediateTasksOfTypes(30, 31).isEmpty());
        return screen = follow(init);
    }

    public Activity signIn(String user, String pin) {
        ((EditText) screen.findViewById(R.id.etUser)).setText(user);
        ((EditText) screen.findViewById(R.id.etPass)).setText(pin);
        return tap(R.id.bStart);
    }

    public Activity pickVehicle(String assetOrVin) {
        ((EditText) screen.findViewById(R.id.etBus)).setText(assetOrVin);
        return tap(R.id.bStart);
    }

    private Activity tap(int button) {
        screen.findViewById(button).performClick();
        idle();
        Activity next = follow(screen);
        return next != null ? screen = next : screen;
    }

    public static Activity follow(Activity from) {
        Intent next = peekNext(from);
        return next == null ? null : launch(shadowOf(from).getNextStartedActivity());
    }

    /** The next screen `from` started, past the system's permission dialogs (answered in launch). */
    public static Intent peekNext(Activity from) {
        Intent next;
        while ((next = shadowOf(from).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            grantRequested(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user allows what the screen asks for; the system hands the answer back. */
    private static void grantRequested(Activity activity) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    public static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Lays the screen out at the display's size, as its window does. */
    public static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
