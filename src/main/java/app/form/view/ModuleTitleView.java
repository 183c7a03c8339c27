/*
 * Wraps an inflated title layout in a LinearLayout and shows any title set on it in upper case
 * using Locale.US rules.
 */
package app.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.main.form.R;

import java.util.Locale;

public class ModuleTitleView extends LinearLayout {
    
    private final TextView titleView;

    public ModuleTitleView(Context context) {
        super(context);
        // Inflated without a parent, so match-parent layout params are set before it is added to
        // this view.
        View moduleTitle = LayoutInflater.from(context).inflate(R.layout.module_title_layout, null);
        titleView = moduleTitle.findViewById(R.id.moduleTitleText);
        moduleTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(moduleTitle);
        
    }

    public ModuleTitleView getItem() {
        return this;
    }
    
    public void setModuleTitle(String name) {
        // Upper-cases again even when the caller already did, so callers may pass mixed case.
        titleView.setText(name.toUpperCase(Locale.US));
    }
}
