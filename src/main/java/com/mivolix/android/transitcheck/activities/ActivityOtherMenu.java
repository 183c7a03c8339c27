/*
 * Shows a single menu grid built from RefuelingMenuItem entries, where only the first entry is
 * given a state and a click action that opens the vehicle template screen with the FUEL_INSPECTION
 * flag set. The grid is created in onCreate and kept in menuView so that later orientation changes
 * can show or hide its logo. onResume refreshes the shared header.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.menu.items.RefuelingMenuItem;

import app.menu.MenuGridLayout;
import app.menu.MenuItemView.MenuItemState;
import app.menu.TouchFeedbackListener;

import java.util.List;

public class ActivityOtherMenu extends BaseActivity {
  private MenuGridLayout menuView;

  private void openVehicleTemplate() {
    Intent intent = new Intent(ActivityOtherMenu.this, ActivityVehicleTemplate.class);
    intent.putExtra("FUEL_INSPECTION", true);
    startActivity(intent);
  }

  /**
   * Its showMessage callback is the click action of the one enabled menu item.
   */
  private final TouchFeedbackListener menuClickListener = new TouchFeedbackListener() {
    @Override
    public void showMessage() {
      openVehicleTemplate();
    }
  };

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Portrait always shows the logo, landscape defers to hideLogoOnSmallScreen, and any other
    // orientation leaves the logo as it was.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      menuView.showLogo();
    } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      menuView.hideLogoOnSmallScreen(newConfig.orientation);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_staff_menu);
    setupHeader(true, false);
    LinearLayout content_view = (LinearLayout) findViewById(R.id.ll_entity);

    menuView = new MenuGridLayout(this);
    List<RefuelingMenuItem> items = RefuelingMenuItem.createAll(this, this);
    // get(0) needs createAll to return at least one item, because an empty list throws here. Only
    // this first item is set to ENABLED with the listener, and any others keep the state createAll
    // gave them.
    RefuelingMenuItem menuItem = items.get(0);
    menuItem.applyStateAndListener(MenuItemState.ENABLED, menuClickListener);
    menuView.setUpMenu(items);
    content_view.addView(menuView);

    // Applies the logo rule once at start-up with the current orientation, since
    // onConfigurationChanged only handles later changes.
    Configuration newConfig = getResources().getConfiguration();
    menuView.hideLogoOnSmallScreen(newConfig.orientation);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshHeader();
  }
}
