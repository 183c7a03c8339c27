/*
 * Touch handler for menu icons that dims an active icon while it is pressed and, on release, calls
 * showMessage for the state it holds. The factory methods return anonymous subclasses bound to a
 * blocked state and a Toast text shown through the given activity. Subclasses built with the
 * protected constructor start with no state, so setState must run before the first touch, as
 * MenuItemView.setState does.
 */
package app.menu;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.TransitCheckApplication;
import app.menu.MenuItemView.MenuItemState;

import com.mivolix.android.safefleet.R;

public abstract class TouchFeedbackListener implements View.OnTouchListener {

    /**
     * Null until set; onTouch switches on it, so a null state throws on the first down or up
     * event.
     */
    private MenuItemState state = null;

    private TouchFeedbackListener(MenuItemState state) {
        this.state = state;
    }

    protected TouchFeedbackListener() {
    }

    public static TouchFeedbackListener createPermissionDeniedListener(final Activity activity) {
        return new TouchFeedbackListener(MenuItemState.DISABLED) {
            @Override
            public void showMessage() {
                Toast.makeText(activity, "YOU DO NOT HAVE PERMISSION TO ACCESS THIS FEATURE", Toast.LENGTH_SHORT).show();
            }
        };
    }

    public static TouchFeedbackListener createTransitLockUnassignedListener(final Activity activity) {
        return new TouchFeedbackListener(MenuItemState.DISABLED) {
            @Override
            public void showMessage() {
                Toast.makeText(activity, "TRANSITLOCK IS NOT ASSIGNED TO THIS VEHICLE", Toast.LENGTH_SHORT).show();
            }
        };
    }

    public static TouchFeedbackListener createUnsupportedHardwareListener(final Activity activity) {
        return new TouchFeedbackListener(MenuItemState.NOT_SUPPORTED_BY_HW) {
            @Override
            public void showMessage() {
                Toast.makeText(activity, "THIS DEVICE IS UNABLE TO SUPPORT THIS FEATURE", Toast.LENGTH_SHORT).show();
            }
        };
    }

    public static TouchFeedbackListener createUnderDevelopmentListener(final Activity activity) {

        return new TouchFeedbackListener(MenuItemState.UNDER_DEV) {
            @Override
            public void showMessage() {
                Toast.makeText(activity, "THIS PRODUCT IS UNDER DEVELOPMENT", Toast.LENGTH_SHORT).show();
            }
        };
    }

    public void setState(MenuItemState state) {
        this.state = state;
    }


    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        // Touches on any view other than an ImageView are not consumed.
        if (arg0 instanceof ImageView) {
            ImageView iv = (ImageView) arg0;

            int action = arg1.getAction();

            // Returning true on ACTION_DOWN claims the gesture so the matching ACTION_UP is
            // delivered here.
            if (action == MotionEvent.ACTION_DOWN) {
                switch (this.state) {
                    case ENABLED:
                    case TRANSIT_LOCK:
                        // Only active states get the pressed tint; blocked icons keep the color
                        // MenuItemView gave them.
                        iv.setColorFilter(ContextCompat.getColor(TransitCheckApplication.getInstance().getApplicationContext(), R.color.button_disabled));
                        break;
                    default:
                        break;
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP) {

                switch (this.state) {
                    // An active item's release restores the enabled tint before showing its
                    // message.
                    case ENABLED:
                        iv.setColorFilter(ContextCompat.getColor(TransitCheckApplication.getInstance().getApplicationContext(), R.color.button_enabled));
                        showMessage();
                        break;
                    case TRANSIT_LOCK:
                    case DISABLED:
                    case NOT_SUPPORTED_BY_HW:
                    case UNDER_DEV:
                    case TRANSITLOCK_NOT_ASSIGNED:
                        showMessage();
                        break;
                    default:
                        break;

                }
                return true;
            }
        }
        // Other actions, such as move or cancel, fall through and are not consumed.
        return false;
    }

    /**
     * Called on release for every state except HIDDEN, which reaches the default branch.
     */
    protected abstract void showMessage();

}
