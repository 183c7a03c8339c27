package testsupport;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.menu.MenuItemView;

import com.mivolix.android.safefleet.R;

import com.mivolix.android.transitcheck.activities.ActivityInspection;

import org.robolectric.Robolectric;

/** From the staff menu: the user presses INSPECTION, then taps the template; the inspection screen opens. */
public final class InspectionStart {
    public static ActivityInspection begin(Tablet tablet, String template) {
        // WorkManager (the inspection-started worker) starts from its manifest provider, as at app start
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.mivolix.android.safefleet.androidx-startup");
        MenuItemView item = (MenuItemView) find(tablet.screen.getWindow().getDecorView(), v -> v instanceof MenuItemView
                && "START INSPECTION".contentEquals(((MenuItemView) v).getMenuLabel().getText()));
        press(item.icon);
        Activity templates = Tablet.follow(tablet.screen);
        View choice = find(templates.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains(template));
        while (!choice.hasOnClickListeners()) choice = (View) choice.getParent();
        choice.performClick();
        Tablet.idle();
        return (ActivityInspection) (tablet.screen = Tablet.follow(templates));
    }

    /** POST-TRIP answered (interior clean, odometer) and signed on the pad: the landing screen. */
    public static Activity passAndSignPostTrip(Activity inspection) {
        find(inspection.findViewById(R.id.activity_content), v -> v instanceof RadioButton
                && "YES".contentEquals(((RadioButton) v).getText())).performClick();
        Tablet.idle();
        EditText odometer = inspection.findViewById(R.id.etValue);
        odometer.setText("48500");
        odometer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Tablet.idle();
        Activity signature = Tablet.follow(inspection);
        View pad = ((ViewGroup) signature.findViewById(R.id.rl_signature)).getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 90, 20, 0));
        signature.findViewById(R.id.bCertify).performClick();
        Tablet.idle();
        return Tablet.follow(signature);
    }

    public static void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Tablet.idle();
    }

    public static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
