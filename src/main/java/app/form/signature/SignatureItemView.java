package app.form.signature;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

/**
 * Custom UI view that displays a signature item with associated metadata and label.
 * Compound view that contains an image display area with signature metadata
 * for form field identification.
 */
public class SignatureItemView extends LinearLayout {

    /**
     * These keep the constructor arguments for the getters; the view is not rebuilt if they would
     * change.
     */
    private String label;
    private int moduleId;
    private String signaturePath;

    /**
     * Constructor: Initializes the signature item view with label and image path.
     * @param context Application context for view operations
     * @param label Signature field label for identification
     * @param signatureImagePath File path to the signature image
     * @param moduleId Module identifier for signature context
     */
    public SignatureItemView(Context context, String label, String signatureImagePath, int moduleId) {
        super(context);

        // Store signature metadata
        this.label = label;
        this.signaturePath = signatureImagePath;
        this.moduleId = moduleId;

        // Create the compound layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Null parent: the root's XML layout params are dropped and replaced with MATCH_PARENT
        // below.
        View rootView = inflater.inflate(R.layout.signature_item, null);

        // Get references to child views
        TextView labelTextView = rootView.findViewById(R.id.signature_label);
        // The background set next uses Drawable.createFromPath. It returns null for a missing or
        // undecodable file, which leaves the image area blank rather than failing.
        ImageView imageView = rootView.findViewById(R.id.signature_image);

        // Configure image and label display
        imageView.setBackground(Drawable.createFromPath(signatureImagePath));
        labelTextView.setText(label);
        // Forced visible whatever the layout's default is, so the label always shows, even when
        // empty.
        labelTextView.setVisibility(View.VISIBLE);

        // Final configuration
        rootView.setLayoutParams(new LayoutParams(-1, -1));
        addView(rootView);
    }

    /**
     * Gets the signature item view instance.
     * @return This SignatureItemView instance
     */
    public SignatureItemView getItem() {
        return this;
    }

    /**
     * Gets the signature field label.
     * @return Label text for signature identification
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets the module identifier for signature context.
     * @return Module ID associated with the signature
     */
    public int getModuleId() {
        return moduleId;
    }

    /**
     * Gets the file path to the signature image.
     * @return String containing the signature file path
     */
    public String getSignaturePath() {
        return signaturePath;
    }
}
