package app.form.signature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

import java.util.Locale;

/**
 * Custom UI view that renders a two-line item display with title and value.
 */
public class TwoLineItemView extends LinearLayout {

    /**
     * Constructor: Initializes the two-line item view with key-value pair.
     * @param context Application context for view operations
     * @param key Primary text for the key/label line
     * @param value Secondary text for the value line (displayed in uppercase)
     */
    public TwoLineItemView(Context context, String key, String value) {
        super(context);

        // Create two-line container from layout resource
        LayoutInflater inflater = LayoutInflater.from(context);
        // Null parent: the root's XML layout params are dropped, so MATCH_PARENT (-1) is set
        // before adding.
        View twoLineView = inflater.inflate(R.layout.two_line_item, null);

        // Set primary line text
        TextView title = twoLineView.findViewById(R.id.two_line_key);
        title.setText(key);

        // Set secondary line text in uppercase
        TextView text = twoLineView.findViewById(R.id.two_line_value);
        // Only the value is uppercased; the key keeps its case. Locale.US keeps casing independent
        // of the device locale. A null value throws NullPointerException.
        text.setText(value.toUpperCase(Locale.US));

        // Finalize view configuration
        twoLineView.setLayoutParams(new LayoutParams(-1, -1));
        addView(twoLineView);
    }

    /**
     * Gets the underlying two-line view.
     * @return This two-line view instance
     */
    public View getItem() {
        return this;
    }
}
