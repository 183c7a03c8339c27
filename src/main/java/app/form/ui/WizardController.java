/*
 * Drives a two-panel wizard inside the activity's content frame: a main panel with add, previous
 * and next buttons, and a results panel with finalize and return buttons. The constructor inflates
 * both panels once and wires their click handlers from a map keyed by "ADD", "PREVIOUS", "NEXT"
 * and "FINALIZE". showState swaps which panel sits in the frame. updateNavigation restyles the
 * main panel's previous and next buttons for the current step index.
 */
package app.form.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.mivolix.android.safefleet.R;

import java.util.HashMap;

public class WizardController {
    /**
     * MAIN shows the step panel with the header visible; RESULTS shows the results panel with the
     * header hidden.
     */
    public enum PanelState { MAIN, RESULTS }

    private final Activity activity;
    private final FrameLayout contentFrame;
    private final LinearLayout headerLayout;
    private final View mainView;
    private final View resultsView;
    /**
     * The last valid index, stepCount - 1, is the step where the next button reads FINALIZE.
     */
    private final int stepCount;

    /**
     * Kept as fields so updateNavigation can restyle them; they are assigned in bindListeners
     * during construction.
     */
    private Button nextButton;
    private Button previousButton;

    public WizardController(Activity activity,
                            HashMap<String, View.OnClickListener> listeners,
                            int stepCount) {
        this.activity = activity;
        this.contentFrame = activity.findViewById(R.id.content_frame);
        this.headerLayout = activity.findViewById(R.id.header_layout);
        // Both panels are inflated without a parent and reused on every showState call, so their
        // listeners stay attached while they are off screen.
        this.mainView = activity.getLayoutInflater().inflate(R.layout.wizard_main, null);
        this.resultsView = activity.getLayoutInflater().inflate(R.layout.wizard_results, null);
        this.stepCount = stepCount;
        bindListeners(listeners);
    }

    private void bindListeners(HashMap<String, View.OnClickListener> listeners) {
        FloatingActionButton addButton = mainView.findViewById(R.id.add_button);
        previousButton = mainView.findViewById(R.id.previous_button);
        nextButton = mainView.findViewById(R.id.next_button);

        // A key missing from the map yields null, which leaves that button with no click listener.
        addButton.setOnClickListener(listeners.get("ADD"));
        previousButton.setOnClickListener(listeners.get("PREVIOUS"));
        nextButton.setOnClickListener(listeners.get("NEXT"));

        Button finalizeButton = resultsView.findViewById(R.id.finalize_button);
        // The same PREVIOUS handler is attached to this return button, so it receives clicks from
        // both panels.
        Button returnButton = resultsView.findViewById(R.id.previous_button);
        finalizeButton.setOnClickListener(listeners.get("FINALIZE"));
        returnButton.setOnClickListener(listeners.get("PREVIOUS"));
    }

    /**
     * Shows or hides the frame and the header together; it does not change which panel is
     * attached.
     */
    public void setCompact(boolean compact) {
        contentFrame.setVisibility(compact ? View.GONE : View.VISIBLE);
        headerLayout.setVisibility(compact ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes a zero-based index. For example, with stepCount 3, index 0 disables previous, index 1
     * enables it and shows NEXT, and index 2 relabels next as FINALIZE.
     */
    public void updateNavigation(int currentIndex) {
        if (currentIndex == 0) {
            previousButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.nav_button_disabled));
            previousButton.setClickable(false);
        } else {
            previousButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.nav_button_enabled));
            previousButton.setAlpha(1.0f);
            previousButton.setClickable(true);
        }

        if (currentIndex == stepCount - 1) {
            nextButton.setText("FINALIZE");
        } else if (!nextButton.getText().equals("NEXT")) {
            nextButton.setText("NEXT");
        }
    }

    public void showState(PanelState state) {
        switch (state) {
            case MAIN:
                // Clearing the frame first detaches the other panel, so each panel has no parent
                // when it is added again and only one panel is ever shown.
                contentFrame.removeAllViews();
                contentFrame.addView(mainView);
                headerLayout.setVisibility(View.VISIBLE);
                break;
            case RESULTS:
                contentFrame.removeAllViews();
                contentFrame.addView(resultsView);
                headerLayout.setVisibility(View.GONE);
                break;
        }
    }
}
