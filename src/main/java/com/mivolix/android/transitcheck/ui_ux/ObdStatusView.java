/*
 * Shows one connection status strip (text, status icon and an optional resolve button) inflated
 * into this LinearLayout. A caller builds it with the full constructor, which attaches it to the
 * given parent, and then drives it through setState. Each state change looks up the text from
 * StatusMessages for this view's connection type, and refreshStatusView then maps the state to an
 * icon and to the button's visibility. Every widget change goes through the stored Activity's
 * runOnUiThread, so setState can be called from a background thread.
 */
package com.mivolix.android.transitcheck.ui_ux;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

public class ObdStatusView extends LinearLayout {
    public enum ConnectionState
    {
        INITIAL,
        TRYING,
        ERROR_WITH_RESOLVE_BTN,
        ERROR,
        SUCCEEDED,
        FAILED
    };

    private Activity activity = null;
    private StatusMessages.ConnectionType connectionType = null;
    private ConnectionState state = null;
    private Button resolveButton = null;
    private ImageView statusIcon = null;
    private TextView statusText = null;

    public ObdStatusView(Context context, Activity theActivity ,StatusMessages.ConnectionType type, ConnectionState initialState, LinearLayout parent)
    {
        // Delegating first inflates the layout and binds the three widgets, which setState below
        // needs.
        this(context, null);

        activity = theActivity;

        connectionType = type;

        // activity and connectionType must be assigned before this call, because setState reads
        // the type and every UI update goes through activity.
        setState(initialState);

        parent.addView(this);
    }

    public ObdStatusView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutInflater != null)
        {
            // attachToRoot is true, so the strip's children become children of this view and the
            // findViewById calls below can find them.
            layoutInflater.inflate(R.layout.ll_obd_visual_strip, this, true);

            statusText = findViewById(R.id.tvOBDStatus);
            statusIcon = findViewById(R.id.ivOBDStatus);
            resolveButton = findViewById(R.id.bOBDResolve);
        }
    }

    private void showMessage(String messageString)
    {
        setTextHelper(messageString);

        refreshStatusView();
    }

    private void setResolveButtonVisibility(int visibility)
    {
        resolveButton.setVisibility(visibility);
    }

    private void setStatusImage(int rId)
    {
        statusIcon.setImageResource(rId);
    }

    private void setStatusText(String message)
    {
        statusText.setText(message);
    }

    private void refreshStatusView()
    {
        int  iconId = -1;

        // Shows the icon and hides the button first, so each state starts from the same baseline.
        // Runnables posted through runOnUiThread run in order, so the later GONE for INITIAL wins.
        activity.runOnUiThread(() -> statusIcon.setVisibility(VISIBLE));

        setButtonVisibilityHelper(GONE);

        switch (state)
        {
            case INITIAL:
                // INITIAL leaves no icon and no button, and it returns before setImageHelper, so
                // the icon resource is not changed.
                activity.runOnUiThread(() -> statusIcon.setVisibility(GONE));

                return;

            case TRYING:
                iconId = R.drawable.ic_verification_checking;

                break;

            case ERROR_WITH_RESOLVE_BTN:
                // This falls through into ERROR, so this state shows the resolve button together
                // with the same error icon.
                setButtonVisibilityHelper(VISIBLE);

            case ERROR:
                iconId = R.drawable.ic_verification_error;

                break;

            case SUCCEEDED:
                iconId = R.drawable.ic_verification_verified;

                break;

            case FAILED:
                iconId = R.drawable.ic_verification_failed;

                break;

            default:
                return;
        }

        setImageHelper(iconId);
    }

    private void setButtonVisibilityHelper(int visibility)
    {
        activity.runOnUiThread(() -> setResolveButtonVisibility(visibility));
    }

    private void setImageHelper(int rId)
    {
        activity.runOnUiThread(() -> setStatusImage(rId));
    }

    private void setTextHelper(String message)
    {
        activity.runOnUiThread(() -> setStatusText(message));
    }

    public void setState(ConnectionState theState)
    {
        // The field is set before showMessage because refreshStatusView switches on it.
        state = theState;

        showMessage(StatusMessages.getStatusMessage(connectionType, theState));
    }
}
