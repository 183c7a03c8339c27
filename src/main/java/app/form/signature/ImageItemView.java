package app.form.signature;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dialog.FileUtils;
import com.mivolix.android.safefleet.R;

/**
 * Custom UI view that displays an image item and opens the image when clicked.
 */
public class ImageItemView extends LinearLayout {

    private Activity activity;
    private ImageView imageView;

    /**
     * Constructor: Initializes the image item view with image path and click handling.
     * @param context Application context for view operations
     * @param activity Parent activity for dialog operations
     * @param imagePath File path to the image to display
     */
    public ImageItemView(Context context, Activity activity, String imagePath) {
        super(context);
        // The click listener below reads this field, so the activity is held as long as this view
        // lives.
        this.activity = activity;

        // Create image container from layout resource
        LayoutInflater inflater = LayoutInflater.from(context);
        // The cast requires the layout root to be a LinearLayout, otherwise a ClassCastException
        // is thrown.
        LinearLayout imageContainer = (LinearLayout) inflater.inflate(R.layout.image_item, null);

        // Get image view reference
        this.imageView = imageContainer.findViewById(R.id.image_item_image);

        // Set up click listener that shows the image
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is loaded into the image here; imagePath is only passed on at click
                // time. getImageView lets callers fill the image.
                FileUtils.showImageDialog(ImageItemView.this.activity, imagePath);
            }
        });

        // Final configuration
        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        addView(imageContainer);
    }

    /**
     * Gets the underlying image view for direct manipulation.
     * @return The ImageView instance
     */
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Gets this image item view.
     * @return This image item view instance
     */
    public ImageItemView getItem() {
        return this;
    }
}
