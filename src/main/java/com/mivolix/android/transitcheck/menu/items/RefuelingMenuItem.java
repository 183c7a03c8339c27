/*
 * Builds the refueling entries of a menu. createAll returns a one-item list labelled "NFC", and
 * that item's title and icon come from switches on its label. The private constructor sets the
 * label before it calls getTitle and getIcon.
 */
package com.mivolix.android.transitcheck.menu.items;

import android.app.Activity;
import android.content.Context;

import com.mivolix.android.safefleet.R;

import app.menu.MenuItemView;
import app.menu.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.List;

public class RefuelingMenuItem extends MenuItemView {

  private RefuelingMenuItem(Activity activity, Context context, String label) {
    super(activity, context);
    // The body runs unless all three arguments are null; label is assigned first because getTitle
    // and getIcon both switch on it.
    if (activity != null || context != null || label != null) {
      this.label = label;
      menuLabel.setText(getTitle());
      icon.setImageResource(getIcon());
    }
  }

  public static List<RefuelingMenuItem> createAll(Context context, Activity parent) {
    List<RefuelingMenuItem> menuItems = new ArrayList<>();
    menuItems.add(new RefuelingMenuItem(parent, context, "NFC"));
    return menuItems;
  }

  /**
   * The listener is set before the state.
   */
  public void applyStateAndListener(MenuItemState state, TouchFeedbackListener listener) {
    setListener(listener);
    setState(state);
  }

  public String getDescription() {
    return label;
  }

  public Integer getIcon() {
    // Switching on a null String throws NullPointerException; any label other than "NFC" gives a
    // null icon.
    switch (label) {
      case "NFC":
        return R.drawable.ic_fuel;
      default:
        return null;
    }
  }

  public String getTitle() {
    switch (label) {
      case "NFC":
        return "REFUELING LOG";
      default:
        return null;
    }
  }
}
