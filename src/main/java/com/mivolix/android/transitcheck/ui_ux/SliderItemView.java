/*
 * Builds an inspection slider from ll_layout_slider and reports the chosen value to a
 * SliderCallback when its confirm button is pressed. configure reads a minimum, maximum, step and
 * unit from parameters keyed 1 to 4, sizes the SeekBar in whole steps and derives a per-step
 * remainder. The change listener maps each bar position back to a value and labels it. setValue
 * positions the bar from a stored value.
 */
package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.model.InspectionParameter;

import java.text.DecimalFormat;

/**
 * SliderItemView to add slider in view
 *
 */
public class SliderItemView extends LinearLayout {
    private SeekBar seekBar;
    private View sliderView;
    private SliderCallback listener;
    private TextView valueLabel;
    private DecimalFormat formatter;
    /**
     * Last value mapped from the bar; it holds a fraction whenever stepRemainder is non-zero.
     */
    private double sliderValue = 0.0;
    /**
     * Set by any progress change, from the user or from setValue, and gates the confirm callback.
     */
    private boolean valueChanged = false;
    /**
     * These defaults stand until configure receives a valid minimum, maximum and step together.
     */
    private int stepSize = 1;
    private int maxValue = 100;
    private int minValue = 0;
    /**
     * Extra value added per step so that the last bar position lands on maxValue; zero until
     * computeStepRemainder runs.
     */
    private double stepRemainder = 0.0;
    private String unitSuffix = "";
    private Context context;

    /**
     * Default constructor
     *
     * @param context Application context
     */
    public SliderItemView(final Context context, SliderCallback listener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        sliderView = inflater.inflate(R.layout.ll_layout_slider, this, true);

        LayoutParams sliderLayout = new LayoutParams
                (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sliderView.setLayoutParams(sliderLayout);

        this.listener = listener;

        Button confirmValue = (Button) findViewById(R.id.bNextStep);
        valueLabel = (TextView) findViewById(R.id.tvFuelLevel);
        formatter = new DecimalFormat("###");
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressItem = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueChanged = true;
                progressItem = progress;
                // With min 0, max 10 and step 3, progress 3 gives 9 + 3 * (1/3) + 0 = 10.
                sliderValue = (progressItem * stepSize) + (progressItem * stepRemainder) + minValue;
                // The "###" pattern shows no decimals, so 3.33 is displayed as "3".
                String numberDisplay =
                        formatter.format(sliderValue) +
                        unitSuffix;
                valueLabel.setText(numberDisplay);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // required override but we don't use it
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // required override but we don't use it
            }
        });
        seekBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.seek_progressbar));
        seekBar.setThumb(ContextCompat.getDrawable(context, R.drawable.seek_thumb));
        seekBar.setProgress(0);
        // Moves the thumb and track to the new position without running their state animations.
        seekBar.jumpDrawablesToCurrentState();
        valueLabel.setText(formatter.format(sliderValue) + unitSuffix);

        confirmValue.setOnClickListener(v -> onConfirmClicked(v));

        this.context = context;
    }

    private void onConfirmClicked(View v) {
        if (valueChanged) {
            // The cast drops any fraction, so 3.33 is sent as 3.
            listener.onValueConfirmed((int) sliderValue, v);
        } else {
            Toast.makeText(context,
                    "USE SLIDER TO SET ITEM VALUE BEFORE PROCEEDING", Toast.LENGTH_SHORT).show();
        }
    }

    private void computeStepRemainder() {
        double fullRange = (maxValue - minValue);
        // integer division: number of whole steps in the range
        double stepDivisions = ((maxValue - minValue) / stepSize);

        // The range left over after whole steps is spread evenly across them: range 10 and step 3
        // give 3 divisions and 1/3 per step.
        stepRemainder = (fullRange % stepSize) / stepDivisions;
    }

    /**
     * return slider view.
     */
    public View getSliderInspectionItemView() {
        return sliderView;
    }

    /**
     * Configure the slider view.
     */
    public void configure(SparseArray<InspectionParameter> params) {
        InspectionParameter minValueParam = params.get(1);
        InspectionParameter maxValueParam = params.get(2);
        InspectionParameter stepParam = params.get(3);

        // Min, max and step are applied only when all three are present and valid. Otherwise the
        // earlier values stay, but the remainder is still recomputed below.
        if (maxValueParam != null && stepParam != null && minValueParam != null &&
                maxValueParam.getParameterValue() > 0 &&
                minValueParam.getParameterValue() != Integer.MIN_VALUE &&
                stepParam.getParameterValue() > 0) {
            this.maxValue = maxValueParam.getParameterValue();
            this.stepSize = stepParam.getParameterValue();
            this.minValue = minValueParam.getParameterValue();
            seekBar.setMax((maxValue - minValue) / stepSize);
        }

        InspectionParameter measuringParam = params.get(4);
        // Unit code 1 shows no suffix. Code 2, or a missing or non-positive code, shows " %". Any
        // other code keeps the current suffix.
        if (measuringParam != null && measuringParam.getParameterValue() > 0) {
            if (measuringParam.getParameterValue() == 1) {
                this.unitSuffix = "";
            } else if (measuringParam.getParameterValue() == 2) {
                this.unitSuffix = " %";
            }
        } else {
            this.unitSuffix = " %";
        }

        computeStepRemainder();
    }

    /**
     * Sets the value for the slider.
     *
     * @param value at which the slider should be set on view.
     */
    public void setValue(String value) {
        double doubleValue = Double.valueOf(value);
        // Truncates to a whole step and ignores stepRemainder, so with min 0 and step 3 the value
        // "10" gives progress 3. A non-numeric string throws NumberFormatException.
        int progress = (int) ((doubleValue - minValue) / stepSize);
        seekBar.setProgress(progress);
        seekBar.jumpDrawablesToCurrentState();
    }

    /**
     * Interface to get the slider value once it is confirmed.
     */
    public interface SliderCallback {

        /**
         * Event triggered whenever the slider value is confirmed
         *
         * @param sliderValue Current slider value
         * @param view Clicked view
         */
        void onValueConfirmed(Integer sliderValue, View view);
    }
}
