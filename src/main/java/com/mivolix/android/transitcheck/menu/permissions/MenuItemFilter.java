/*
 * Enables or disables home menu items according to a staff member's menu configuration read from
 * the app database. loadMenuOptions must run first to fill options. updateEnabledState then
 * matches each item's description against the configured abbreviations. It binds each item either
 * as enabled with its own listener or as disabled with a permission-denied listener.
 */
package com.mivolix.android.transitcheck.menu.permissions;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.StaffMenu;

import app.menu.MenuItemView;
import app.menu.TouchFeedbackListener;
import ui.home.menu.HomeMenuItem;

import java.util.HashMap;
import java.util.List;

public class MenuItemFilter {

  private final SQLiteDatabase database;
  /**
   * Null until loadMenuOptions succeeds.
   */
  private StaffMenu[] options;

  public MenuItemFilter() {
    this.database = AppReve.getInstance().getDatabase();
    options = null;
  }

  /**
   * The first option whose abbreviation occurs anywhere in an item's description decides that
   * item. The item is enabled only if that option is enabled and listeners has a key equal to the
   * full description. Items matching no option are disabled, and so is a matching enabled item
   * with no listener entry. The same list is returned with its items bound in place.
   */
  public List<HomeMenuItem> updateEnabledState(Activity parent, List<HomeMenuItem> menuItems, HashMap<String, TouchFeedbackListener> listeners) {
    for (int index = 0; index < menuItems.size(); index++) {
      boolean notConfigured = true;
      // Requires loadMenuOptions to have returned true; with options still null, iterating throws
      // NullPointerException.
      for (StaffMenu menuItem : options) {
        if (menuItems.get(index).getDescription().contains(menuItem.getMenuItemAbbr())) {
          notConfigured = false;
          String menuItemText = menuItems.get(index).getDescription();
          if (menuItem.isMenuItemEnabled() && listeners.containsKey(menuItemText)) {
            menuItems.get(index).bind(MenuItemView.MenuItemState.ENABLED, listeners.get(menuItemText));
          } else {
            menuItems.get(index).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(parent));
          }
          // Stops at the first match, so a later option whose abbreviation also occurs in the
          // description cannot override it.
          break;
        }
      }
      if (notConfigured) {
        menuItems.get(index).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(parent));
      }
    }
    return menuItems;
  }

  public boolean loadMenuOptions(String staffId) {
    options = StaffMenu.getByStaffId(database, staffId);
    // Returns false when no options came back for the staff id, and options is then null.
    return (options != null);
  }
}
