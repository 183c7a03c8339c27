/*
 * Adapts a list of objects for a spinner-style widget while tracking a validation error shown on a
 * separate TextView, with showError and clearError keeping hasError in step with that view's
 * error.
 */
package app.form.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ValidatedArrayAdapter<T> extends ArrayAdapter<T> {
  private final TextView errorView;
  public Boolean hasError = false;

  public ValidatedArrayAdapter(Context context, int resource, int textViewResourceId,
                               List<T> objects, TextView error) {
    super(context, resource, textViewResourceId, objects);
    errorView = error;
  }

  public void clearError() {
    errorView.setError(null);
    hasError = false;
  }

  public void showError(CharSequence error) {
    errorView.setError(error);
    hasError = true;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // Drop-down rows are built with the same view as the selected item, so the open list looks
    // like the closed widget.
    return super.getView(position, convertView, parent);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return super.getView(position, convertView, parent);
  }
}
