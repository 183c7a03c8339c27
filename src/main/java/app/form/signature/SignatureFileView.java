package app.form.signature;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivolix.android.safefleet.R;

import java.io.File;

/**
 * Shows the image at a fixed file name, "signature.jpg", inside the given folder. It reuses the
 * signature_item layout but sets no label.
 */
public class SignatureFileView extends LinearLayout {

    /**
     * Constructor: Creates a signature image view from the provided directory.
     * @param context Application context for view operations
     * @param folder Directory containing the signature image file
     */
    public SignatureFileView(Context context, File folder) {
        super(context);

        // Build path to the signature image file
        String signaturePath = folder.getPath() + "/signature.jpg";

        // Create the compound layout for the image view
        LayoutInflater inflater = LayoutInflater.from(context);
        // createFromPath returns null for a missing or undecodable file, leaving the image area
        // without a background.
        View rootView = inflater.inflate(R.layout.signature_item, null);

        // Get reference to the image view component
        ImageView imageView = rootView.findViewById(R.id.signature_image);

        // Set the image background from the file path
        imageView.setBackground(Drawable.createFromPath(signaturePath));

        // Configure the root view layout parameters
        rootView.setLayoutParams(new LayoutParams(-1, -1));
        addView(rootView);
    }

    public SignatureFileView getItem() {
        return this;
    }
}
