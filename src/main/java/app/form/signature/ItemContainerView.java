package app.form.signature;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivolix.android.safefleet.R;

/**
 * Custom UI view that provides a container for item lists.
 * Holds multiple item views inside an inner linear layout.
 */
public class ItemContainerView extends LinearLayout {

    /**
     * Internal container linear layout where items are added.
     * This is the actual container that holds child views.
     */
    private final LinearLayout itemContainer;

    /**
     * Constructor: Initializes the container view with custom layout.
     * Inflates the container layout and sets up the item holder.
     * @param context Application context for view operations
     * @param attrs XML attributes for the custom view
     */
    public ItemContainerView(Context context, AttributeSet attrs) {
        // The two-argument constructor is the one used when this view is declared in XML.
        super(context, attrs);

        // Inflate the container layout from XML
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the layout's children children of this view, which is why
        // findViewById below can find the inner list.
        inflater.inflate(R.layout.item_container, this, true);

        // Initialize the item container holder
        itemContainer = findViewById(R.id.item_list);
        // Forced visible even if the XML hides it. addItem puts items into this inner list;
        // calling addView directly would place them beside it instead.
        itemContainer.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * Adds a custom view to the internal item container.
     * This method allows external items to be added to the container dynamically.
     * @param view The view to be added to the container
     */
    public void addItem(View view) {
        // Add the view to the internal item container
        itemContainer.addView(view);
    }
}
