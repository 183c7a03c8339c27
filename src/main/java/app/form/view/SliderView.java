/*
 * Shows a labelled SeekBar and reports its position as a whole-number percentage of the bar's
 * maximum. updatePercent keeps the percent field and the label text in step on each progress
 * change. getSeekBarValue formats that same field without the percent sign. validate fails only
 * while the percent label is blank, which is the state reset leaves it in.
 */
package app.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import com.mivolix.android.safefleet.R;
import app.form.item.SeekBarItem;

public class SliderView extends LinearLayout {

    private Context context;
    private TextView percentLabel;
    private SeekBar slider;
    private Double percent = 0.00;
    private boolean required;
    private DecimalFormat decimalFormat;
    private int itemId;
    private TextView label;


    public SliderView(Context context, Object seekBarItem) {
        super(context);
        this.context = context;
        SeekBarItem item = (SeekBarItem)seekBarItem;
        this.required = item.isRequired();
        this.itemId = item.getId();

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.slider_item, null);
        slider = (SeekBar) v.findViewById(R.id.SLIDER);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePercent(progress,seekBar.getMax());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // N/A
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                label.setError(null);
            }
        });
        percentLabel = (TextView) v.findViewById(R.id.PERCENT_LABEL);
        label = (TextView) v.findViewById(R.id.LABEL);
        label.setText(item.getLabel());

        // The pattern has no fraction digits and rounds half-even by default. Progress 1 of max 3
        // is 33.33 and shows as 33, and 2.5 would show as 2.
        decimalFormat = new DecimalFormat("###");

        if (item.hasValue()) {

            // Integer.valueOf throws NumberFormatException for text that is not a whole number.
            // SeekBar clamps values outside its range.
            slider.setProgress(Integer.valueOf(item.getValue()));

            // This call is needed because setProgress fires the listener only when the progress
            // changes, so a stored value of 0 would otherwise leave the label unset.
            updatePercent(slider.getProgress(), slider.getMax());

        }

        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(v);
    }

    private void updatePercent(int currentProgress, int maxProgress) {

        // For example, progress 37 of max 100 gives 37.0, shown as "37 %".
        percent = (double) currentProgress / (double) maxProgress * 100.0;

        String formattedPercent;

         formattedPercent = decimalFormat.format(percent) + " %";

        percentLabel.setText(formattedPercent);
    }

    public void reset() {
        slider.setProgress(0);
        percent = 0.00;
        // The label is cleared after setProgress because moving to 0 fires updatePercent, which
        // would write "0 %". The blank label is what validate checks.
        percentLabel.setText("");
    }

    public boolean getRequired() {
        return this.required;
    }

    public boolean validate() {
        boolean result = true;

        if (percentLabel.getText().toString().trim().equals("")){
            result = false;

            label.setError(context.getString(R.string.FIELD_REQUIRED));
        }

        return result;
    }

    public SliderView getItem() {
        return this;
    }

    public int getItemId() {
        return itemId;
    }

    public String getLabel() {
        return this.label.getText().toString();
    }

    public String getSeekBarValue() {
        return decimalFormat.format(percent);
    }
}
