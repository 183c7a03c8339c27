package app.form.signature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

import java.util.Locale;

/**
 * One uppercased line of text filling this layout. A null value throws NullPointerException at
 * toUpperCase.
 */
public class SingleLineItemView extends LinearLayout {

    /**
     * Constructor: Creates the single-line item view with the provided text.
     * @param context Application context used for inflating the layout
     * @param value   Text to display in the single line (converted to uppercase)
     */
    public SingleLineItemView(Context context, String value) {
        super(context);

        // Inflate the layout for a single-line item
        LayoutInflater inflater = LayoutInflater.from(context);
        // Null parent: root XML params are dropped and replaced with MATCH_PARENT before addView.
        View singleLineView = inflater.inflate(R.layout.single_line_item, null);

        // Get reference to the text view in the layout
        TextView text = singleLineView.findViewById(R.id.single_line_text);

        // Set the text content in uppercase
        text.setText(value.toUpperCase(Locale.US));

        // Set the layout parameters to match parent width and height
        singleLineView.setLayoutParams(new LayoutParams(-1, -1));

        // Add the inflated layout to this view
        addView(singleLineView);
    }

    /**
     * Returns the current instance of this SingleLineItemView.
     * @return The current SingleLineItemView instance
     */
    public SingleLineItemView getItem() {
        return this; // Return reference to current object
    }
}
