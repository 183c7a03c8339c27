/*
 * Builds a signature form field by placing the signature view from SignatureLayout under a label
 * inflated from a layout. It copies the required flag and id from a TextItem and keeps the field's
 * path. showError puts the required-field message on the label, and clearError removes it.
 */
package app.form.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.main.form.R;
import app.dialog.SignatureLayout;
import app.form.item.ItemBase;
import app.form.item.TextItem;

public class FormFieldView extends SignatureLayout {

    private TextView labelView;
    private Context context;
    private boolean required;
    private int itemId;
    private String path;

    public FormFieldView(Activity activity, Context context, Object view, String path) {
        super(context, activity, true);
        // The object must be a TextItem; any other type throws ClassCastException before anything
        // is built.
        ItemBase item = (TextItem) view;
        this.context = context;
        required = item.isRequired();
        itemId = item.getId();
        // Inflated with no parent, so its layout params are set explicitly below before it is
        // added.
        LinearLayout mSignatureLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.signature_field_layout, null);
        labelView = (TextView) mSignatureLayout.findViewById(R.id.fieldLabel);
        labelView.setText(item.getLabel());
        this.path = path;

        mSignatureLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The superclass supplies the signature view, which goes inside the inflated layout after
        // the label.
        mSignatureLayout.addView(getSignatureView());
        addView(mSignatureLayout);
    }

    public boolean isRequired() {
        return required;
    }

    public FormFieldView getItem() {
        return this;
    }

    public int getItemId() {
        return itemId;
    }

    public String getLabel() {
        // Returns the label as it is currently shown, read back from the TextView.
        return labelView.getText().toString();
    }

    public String getPath() {
        return path;
    }

    public void clearError() {

        labelView.setError(null);
    }

    public void showError() {
        // TextView.setError shows an error icon with this message; passing null in clearError
        // removes it.
        labelView.setError(context.getString(R.string.required_field_error));
    }
}
