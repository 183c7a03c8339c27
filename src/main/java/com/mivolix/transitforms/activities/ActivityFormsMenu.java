/*
 * Shows the main forms menu as a grid of four tiles that open new, edit, completed and admin
 * activities. onCreate takes the tiles from FormTile.create by position, so that list must hold at
 * least four entries in this order. The admin tile is hidden unless the ADMIN_MENU extra is true.
 * Each onResume shows the current user's name and, when the staff row loads, copies staff id,
 * vehicle id and staff name into the shared preferences that ActivityForm reads when a form opens.
 */
package com.mivolix.transitforms.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.core.BaseActivity;
import app.core.TransitCheckApplication;
import app.database.Staff;
import app.menu.MenuGridLayout;
import app.menu.MenuItemView;
import app.menu.TouchFeedbackListener;
import app.launcher.FormTile;
import app.util.PrefsStore;
import com.mivolix.android.safefleet.R;

import java.util.List;
import java.util.Locale;

public class ActivityFormsMenu extends BaseActivity {
  private MenuGridLayout menuView;
  /**
   * showMessage is the callback given to each tile here; it only starts the matching activity.
   */
  private final TouchFeedbackListener newFormListener = new TouchFeedbackListener() {
    @Override
    public void showMessage() {
      Intent intent = new Intent(ActivityFormsMenu.this, ActivityNewForm.class);
      startActivity(intent);
    }
  };

  private final TouchFeedbackListener editFormsListener = new TouchFeedbackListener() {
    @Override
    public void showMessage() {
      Intent intent = new Intent(ActivityFormsMenu.this, ActivityEditForms.class);
      startActivity(intent);
    }
  };

  private final TouchFeedbackListener completedFormsListener = new TouchFeedbackListener() {
    @Override
    public void showMessage() {
      Intent intent = new Intent(ActivityFormsMenu.this, ActivityCompletedForms.class);
      startActivity(intent);
    }
  };

  private final TouchFeedbackListener adminListener = new TouchFeedbackListener() {
    @Override
    public void showMessage() {
      Intent intent = new Intent(ActivityFormsMenu.this, ActivityAdmin.class);
      startActivity(intent);
    }
  };

  @Override
  public void onBackPressed() {
    // Back closes the menu with finish().
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Portrait always shows the logo. Landscape passes the orientation to hideLogoOnSmallScreen to
    // decide.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      menuView.showLogo();
    } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      menuView.hideLogoOnSmallScreen(newConfig.orientation);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forms_menu);
    setupToolbar(true, false);

    LinearLayout container = findViewById(R.id.content);

    menuView = new MenuGridLayout(this);

    List<FormTile> menuItems = FormTile.create(this, this);

    menuItems.get(0).configure(MenuItemView.MenuItemState.ENABLED, newFormListener);
    menuItems.get(1).configure(MenuItemView.MenuItemState.ENABLED, editFormsListener);
    menuItems.get(2).configure(MenuItemView.MenuItemState.ENABLED, completedFormsListener);
    // The admin tile is configured again below from adminMode, so its final state comes from that
    // second call.
    menuItems.get(3).configure(MenuItemView.MenuItemState.ENABLED, adminListener);

    Intent intent = getIntent();
    boolean adminMode = intent.getBooleanExtra("ADMIN_MENU", false);

    FormTile adminTile = menuItems.get(3);
    if (adminMode) {
      adminTile.configure(MenuItemView.MenuItemState.ENABLED, adminListener);
    } else {
      adminTile.configure(MenuItemView.MenuItemState.HIDDEN, adminListener);
    }
    menuView.setUpMenu(menuItems);
    container.addView(menuView);
    // Sets the initial logo state from the current orientation, since onConfigurationChanged only
    // reports later changes.
    menuView.hideLogoOnSmallScreen(getResources().getConfiguration().orientation);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Both ids default to -1 when PrefsStore has no value.
    Integer userId = PrefsStore.getInt2("LAST_USER_ID", -1);
    int vehicleId = PrefsStore.getInt2("VEHICLE_ID", -1);

    Staff staff = new Staff(TransitCheckApplication.getInstance().getBackupDatabase());
    boolean rows = staff.loadRowById(userId.longValue());
    String firstName = "";
    String lastName = "";
    // Null name parts become empty strings; with no staff row the label is just a space.
    if(staff.getFirstName() != null) {
      firstName = staff.getFirstName();
    }
    if(staff.getLastName() != null) {
      lastName = staff.getLastName();
    }
    setUserName(firstName.toUpperCase(Locale.US) + " "  + lastName.toUpperCase(Locale.US));
    // Preferences are written only when the staff row loaded; otherwise the earlier values stay. A
    // missing vehicle id is stored as -1.
    if(rows) {
      SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(getString(R.string.pref_vehicle_id), vehicleId);
      editor.putInt(getString(R.string.pref_staff_id), staff.getId());
      editor.putString(getString(R.string.pref_staff_name), firstName + " " + lastName);
      editor.apply();
    }
  }
}
