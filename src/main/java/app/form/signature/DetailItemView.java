package app.form.signature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

import java.util.Locale;

/**
 * Key/value row with both parts uppercased using Locale.US, unlike TwoLineItemView, which keeps
 * the key as given. A null key or value throws NullPointerException.
 */
public class DetailItemView extends LinearLayout {

    /**
     * Constructor: Inflates and initializes the detail item layout with provided data.
     * @param context Application context (needed for inflating layouts and creating views)
     * @param key     Text for the field label (converted to uppercase)
     * @param value   Text for the field value (converted to uppercase)
     */
    public DetailItemView(Context context, String key, String value) {
        super(context);

        // Inflate the layout XML for the detail item
        LayoutInflater inflater = LayoutInflater.from(context);
        // Null parent: the root's XML layout params are dropped and replaced with MATCH_PARENT
        // below.
        View detailView = inflater.inflate(R.layout.detail_item, null);

        // Initialize the field label UI element
        TextView title = detailView.findViewById(R.id.detail_key);

        // Set the field label text in uppercase
        title.setText(key.toUpperCase(Locale.US));

        // Initialize the field value UI element
        TextView text = detailView.findViewById(R.id.detail_value);

        // Set the field value text in uppercase
        text.setText(value.toUpperCase(Locale.US));

        // Set the root detailView to match parent width/height
        detailView.setLayoutParams(new LayoutParams(-1, -1));

        // Add the inflated detailView to this container layout
        addView(detailView);
    }

    /**
     * Returns the current instance of this DetailItemView.
     * @return DetailItemView This object
     */
    public DetailItemView getItem() {
        return this;
    }
}
