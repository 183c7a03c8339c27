/*
 * Shows a staff home menu of tiles that open the inspection, history, maintenance, forms, admin
 * and other screens, and also runs a vehicle lock module through a LockController. onCreate builds
 * the tiles and applies the user's menu permissions. It also loads the staff member and the
 * vehicle whose ids are stored in PrefsStore. onResume finds the vehicle's lock module, creates or
 * replaces the controller, and sets up the lock tile at index 4. The controller reports numeric
 * state codes to onStateChanged, which passes them through postLockState to showLockState on the
 * UI thread, where each code rebinds the tile's icon, label and tap action. Tile taps and NFC
 * badge reads send lock commands through requestLockChange. A USB reader service is bound between
 * onStart and onStop, and it reaches this activity only between onResume and onPause.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandHandler;
import com.mivolix.android.transitcheck.inspection.StaffFlags;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.lock.LockController;
import com.mivolix.android.transitcheck.menu.permissions.MenuItemFilter;
import com.mivolix.android.transitcheck.nfc.NfcBaseActivity;
import com.mivolix.android.transitcheck.support.PhoneUtils;
import com.mivolix.android.transitcheck.support.SettingsListener;
import com.mivolix.android.transitcheck.usb_card_reader.services.USBReaderService;
import com.mivolix.android.transitcheck.utils.VehicleLabelUtils;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;
import com.mivolix.core.ui.e.PromptDialog;
import com.mivolix.transitforms.activities.ActivityFormsMenu;

import app.database.Staff;
import app.menu.MenuGridLayout;
import app.menu.MenuItemView;
import app.menu.TouchFeedbackListener;
import ui.home.menu.HomeMenuItem;
import app.util.AnalyticsEvents;
import app.util.Logger;
import app.util.PrefsStore;
import app.util.XorCipher;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ActivityStaffMenu extends NfcBaseActivity implements LockController.Listener {
    /**
     * Tag used for every Logger call in this activity.
     */
    private static final String LOG_TAG2 = ActivityStaffMenu.class.getSimpleName();

    /**
     * openVehicleTemplate puts this value into the EASY_VIN extra, and inspectionExtra into the
     * INSPECTION extra; both are constant null here.
     */
    private static final String easyVinExtra = null;
    private static final Long inspectionExtra = null;
    /**
     * Read from PrefsStore in onCreate, with -1 when no value is stored. It is passed to the
     * history, maintenance and lock screens, and used for the module lookup in onResume.
     */
    private Integer vehicleId = null;
    /**
     * Set by onNfcRead just before a lock command is sent. The next onResume then only reattaches
     * the reader service and returns early, without redoing the module lookup and lock tile
     * handling.
     */
    private boolean skipNextResume = false;
    /**
     * Loaded from LAST_USER_ID in onCreate; onNfcRead reloads it with the badge's user, so later
     * PIN checks and the override flag lookup apply to that person.
     */
    private Staff userManager;
    private MenuGridLayout menuView;
    private List<HomeMenuItem> menuItems;
    /**
     * Assigned only when the menu permissions load in onCreate; otherwise it stays null, and
     * onResume skips the lock tile update.
     */
    private HomeMenuItem transitLockItem;
    /**
     * Created in onResume and released in onDestroy, or when the vehicle's module MAC address no
     * longer matches it.
     */
    private LockController transitLockController;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; every use of
     * readerService checks it first.
     */
    private boolean serviceBound = false;
    private USBReaderService readerService;
    /**
     * Reloaded from vehicleId on each requestLockChange, so the immobilized check uses the current
     * database row.
     */
    private Vehicle vehicleStatus;
    private final TouchFeedbackListener maintenanceAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            openMaintenance();
        }
    };
    private final TouchFeedbackListener historyAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            openHistory();
        }
    };
    private final TouchFeedbackListener inspectionAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            checkBatteryThenOpenTemplate();
        }
    };
    private final TouchFeedbackListener adminAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            openAdminMenu();
        }
    };
    private final TouchFeedbackListener formsAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            // Index 6 is read as the forms tile; the ADMIN_MENU extra is true only when that
            // tile's state is exactly ENABLED.
            MenuItemView.MenuItemState formsItemState = menuItems.get(6).getState();
            Intent intent = new Intent(ActivityStaffMenu.this, ActivityFormsMenu.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing forms menu instance instead of stacking
            // a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("ADMIN_MENU", formsItemState.equals(MenuItemView.MenuItemState.ENABLED));
            try {
                startActivity(intent);
            } catch (Exception e) {
                // Any failure to start the forms activity ends here; the dialog has no buttons and
                // only informs the user.
                OptionDialog oDialog = new OptionDialog(null, ActivityStaffMenu.this, "TRANSIT FORMS UNAVAILABLE", "TransitForms is not installed on ActivityStaffMenu.this tablet", -1);
                oDialog.setHasButtons(false);
                oDialog.show();
            }
        }
    };
    private final TouchFeedbackListener otherAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            openOtherMenu();
        }
    };
    private final TouchFeedbackListener callHomeAction = new TouchFeedbackListener() {
        // CALLHOME maps to this listener, so a tap on that tile does nothing.
        @Override
        public void showMessage() {
        }
    };
    private final TouchFeedbackListener helpAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            openManual();
        }
    };

    /**
     * Looked up in onResume, trying module type code 2 first and then 1. Once found it is cached
     * and not looked up again.
     */
    VehicleModule transitLock = null;

    /**
     * TransitLock menu item actions
     */
    private final TouchFeedbackListener unableToConnectAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            // Bound for the failure states 3, 7 and 9, so a tap opens the full lock screen for
            // this vehicle.
            launchTransitLock();
        }
    };
    /**
     * Bound while connecting (states 1 and 2), so taps during that phase are ignored.
     */
    private final TouchFeedbackListener noOpAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {

        }
    };
    private final TouchFeedbackListener connectingAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            Toast.makeText(ActivityStaffMenu.this, "CONNECTING TO TRANSITLOCK", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Bound in the settled states 6 and 8. A tap goes through requestLockChange(false), which
     * checks the immobilized flag and then lets syncLockMode pick lock or unlock.
     */
    private final TouchFeedbackListener lockRetryAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            requestLockChange(false);
        }
    };
    private final TouchFeedbackListener commandBusyAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            Toast.makeText(ActivityStaffMenu.this, "LAST COMMAND TO TRANSITLOCK HAS NOT FINISHED", Toast.LENGTH_SHORT).show();
        }
    };
    private final TouchFeedbackListener bluetoothDisabledAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            OptionDialog option = new OptionDialog(new OptionDialog.OptionListener() {
                @Override
                public void onConfirmed(Integer optionId) {
                    // Confirming only repaints the tile icon; it sends no command and does not
                    // retry the connection.
                    transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(ActivityStaffMenu.this, R.drawable.ic_lock));
                    transitLockItem.icon.setColorFilter(ContextCompat.getColor(ActivityStaffMenu.this, R.color.dark_orange));
                }

                @Override
                public void onCancelled(Integer optionId) {

                }
            }, ActivityStaffMenu.this, "BLUETOOTH DISABLED", "BLUETOOTH IS DISABLED. PLEASE ENABLE BLUETOOTH AND TRY AGAIN", -1);
            option.setHasButtons(false);
            option.show();
        }
    };

    /**
     * Opens the lock screen with the vehicle id and module MAC, and sets lock_type to true only
     * for module type code 2. Without a cached module it shows a toast instead.
     */
    private void launchTransitLock() {
        if (transitLock != null) {
            Intent tlIntent = new Intent(this, ActivityTransitLock.class);
            tlIntent.putExtra("return_to_staff_menu", true);
            tlIntent.putExtra("vehicle_id", vehicleId);
            tlIntent.putExtra("mac", transitLock.getMacAddress());
            tlIntent.putExtra("lock_type", transitLock.getModuleTypeCode() == 2);
            startActivity(tlIntent);
        } else {
            Toast.makeText(ActivityStaffMenu.this, "Unable to communicate with lock", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a {@link HashMap} mapping menu actions to {@link TouchFeedbackListener} objects.
     *
     * @return {@link HashMap}
     */
    private HashMap<String, TouchFeedbackListener> buildActionMap() {
        // The keys name tile actions; onCreate passes this map to
        // MenuItemFilter.updateEnabledState, which binds permitted tiles to these listeners.
        HashMap<String, TouchFeedbackListener> actions = new HashMap<String, TouchFeedbackListener>();
        actions.put("HISTORY", historyAction);
        actions.put("INSPECTION", inspectionAction);
        actions.put("OTHER", otherAction);
        actions.put("MAINTENANCE", maintenanceAction);
        actions.put("HELP", helpAction);
        actions.put("FORMS", formsAction);
        actions.put("ADMIN", adminAction);
        actions.put("CALLHOME", callHomeAction);
        return actions;
    }

    /**
     * Hides the soft keyboard using a window token taken from the given view. If that is null, it
     * uses the currently focused view, and as a last resort a new detached View.
     */
    private void hideKeyboard3(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        if (view == null) {
            view = this.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(this);
            }
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            Logger.logError(LOG_TAG2, "Unable to get input method manager in hideKeyboard()");
        }
    }

    /**
     * The view argument only fits the setTitleClickListener signature; a title tap opens the
     * vehicle selector in staff mode.
     */
    private void openVehicleSelector(View fake) {
        Intent vehicleSelector = new Intent(this, ActivityVehicleSelector.class);
        vehicleSelector.putExtra("VEHICLE SELECTOR TYPE", ActivityVehicleSelector.SELECTOR_STAFF);
        startActivity(vehicleSelector);
    }

    // Updates the TransitLock menu tile for a state code reported by the LockController.
    private void showLockState(int state) {
        switch (state) {
            case 1:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, noOpAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lock));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.DARK_SECONDARY_COLOR));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_attempting_to_connect));
                break;
            case 2:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, noOpAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lock));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.DARK_SECONDARY_COLOR));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_attempting_ready));
                break;
            case 3:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, unableToConnectAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lock));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.extra_dark_orange));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_unable_to_connect));
                break;
            case 4:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, commandBusyAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_verification_checking));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.DARK_SECONDARY_COLOR));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_processing_unlock));
                break;
            case 5:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, commandBusyAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_verification_checking));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.DARK_SECONDARY_COLOR));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_processing_lock));
                break;
            case 6:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, lockRetryAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lock_open));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.PRIMARY_ACCENT_COLOR));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_lock));
                // Entering the unlocked display starts the controller's auto-lock timer; case 8
                // cancels it once the vehicle is locked.
                transitLockController.scheduleAutoLock();
                break;
            case 7:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, unableToConnectAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lock));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.extra_dark_orange));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_unable_to_unlock));
                ToastHelper.showError("UNABLE TO PROCESS UNLOCK COMMAND");
                break;
            case 8:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, lockRetryAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lock));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.EXTRA_ACCENT_COLOR));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_unlock));
                transitLockController.cancelAutoLock();
                break;
            case 9:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, unableToConnectAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lock));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.extra_dark_orange));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_unable_to_lock));
                ToastHelper.showError("UNABLE TO PROCESS LOCK COMMAND");
                break;
            case 10:
                transitLockItem.bind(MenuItemView.MenuItemState.TRANSIT_LOCK, bluetoothDisabledAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lock));
                transitLockItem.icon.setColorFilter(ContextCompat.getColor(this, R.color.extra_dark_orange));
                transitLockItem.getMenuLabel().setText(getString(R.string.tl_bluetooth_disabled));
        }
    }

    /**
     * Picks the command from the controller's lock status. Status 2 (shown as unlocked, see
     * onStateChanged case 12) sends true, which locks. Status 1 or 0 sends false, which unlocks.
     * For example, a tap while status is 1 sends one unlock command.
     */
    private void syncLockMode() {
        if (transitLockController.getLockStatus() == 2) {
            transitLockController.sendCommand(true);
        } else if (transitLockController.getLockStatus() == 1) {
            transitLockController.sendCommand(false);
        }
        if (transitLockController.getLockStatus() == 0) {
            transitLockController.sendCommand(false);
        }
    }

    private void openAdminMenu() {
        new SettingsListener();
        Intent adminIntent = new Intent(this, ActivityAdminMenu.class);
        startActivity(adminIntent);
    }

    private void openHistory() {
        Intent historyIntent = new Intent(ActivityStaffMenu.this, ActivityReportHistory.class);
        // History is filtered by this vehicle through the VEHICLE_ID extra.
        historyIntent.putExtra("VEHICLE_ID", vehicleId);
        startActivity(historyIntent);
    }

    private void openVehicleTemplate() {
        Intent templateIntent = new Intent(this, ActivityVehicleTemplate.class);
        templateIntent.putExtra("INSPECTION", inspectionExtra);
        templateIntent.putExtra("EASY_VIN", easyVinExtra);
        startActivity(templateIntent);
    }

    /**
     * Warns before an inspection when the battery is at or below 10 percent. The sticky
     * ACTION_BATTERY_CHANGED intent is read by registering a null receiver. Confirming the warning
     * opens the template, and cancelling stays on this menu.
     */
    private void checkBatteryThenOpenTemplate() {
        /* check for battery power */
        try {
            Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (batteryLevel > -1 && batteryScale > -1) {
                // For example, level 15 on scale 200 gives 7.5, which the message shows as 7%.
                // With scale 0, float division gives Infinity or NaN, and neither is at or below
                // 10, so the template opens without a warning.
                float batteryPct = (float) ((float) (batteryLevel * 100) / batteryScale);
                if (batteryPct <= 10) {
                    String message = "Battery power is at " + (int) batteryPct + "%. Please be aware you might not have enough battery power to complete an inspection.";
                    OptionDialog option = new OptionDialog(new OptionDialog.OptionListener() {
                        @Override
                        public void onConfirmed(Integer optionId) {
                            openVehicleTemplate();
                        }

                        @Override
                        public void onCancelled(Integer optionId) {

                        }
                    }, this, "Low Battery", message, -1);
                    option.setHasButtons(true);
                    option.show();
                    // The template is opened only from the dialog's confirm callback, so returning
                    // here stops a second launch.
                    return;
                }
            }
            openVehicleTemplate();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            openVehicleTemplate();
        }
    }

    private void openMaintenance() {
        Intent maintenanceIntent = new Intent(this, ActivityVehicleMaintenanceItems.class);
        maintenanceIntent.putExtra("VEHICLE ID", vehicleId);
        maintenanceIntent.putExtra("ITEM ID", -1);
        startActivity(maintenanceIntent);
    }

    private void openManual() {
        // The manual is read from the app-specific external files directory. Below Android N a
        // file URI is used; on N and above a FileProvider content URI with authority package name
        // plus ".provider" is used. The read-grant flag lets the PDF viewer open that content URI.
        File file = new File(this.getExternalFilesDir(null), "manual.pdf");
        if (file.exists()) {
            try {
                Context appContext = AppReve.getInstance2().getApplicationContext();
                String authority = appContext.getPackageName() + ".provider";
                Uri path = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file) : FileProvider.getUriForFile(appContext, authority, file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(path, "application/pdf");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.logDebug(LOG_TAG2, e.getMessage());
                // Reached when no installed app can handle application/pdf.
                OptionDialog oDialog = new OptionDialog(null, this, "No ApplicationCore For File", "There is no application to open requested PDF. Check the App Store and try again.", -1);
                oDialog.setHasButtons(false);
                oDialog.show();
            }
        } else {
            ToastHelper.showError("MANUAL IS MISSING.\nCONTACT MANAGER FOR A COPY");
        }
    }

    private void openOtherMenu() {
        Intent otherIntent = new Intent(this, ActivityOtherMenu.class);
        startActivity(otherIntent);
    }

    /**
     * Lock controller callbacks may arrive on any thread; runOnUiThread moves each tile update to
     * the UI thread, or runs it at once when already there.
     */
    private void postLockState(final int state) {
        runOnUiThread(() -> showLockState(state));
    }

    /**
     * Blocks the command when the vehicle's lock status code equals Vehicle.FLAG_CLEAR and the
     * current staff member's TLOVERRIDE flag is not 1. If vehicleId loads no row with an id above
     * 0, that check is skipped. onNfcRead passes true and sends an unlock without a PIN; tile taps
     * pass false and use syncLockMode.
     */
    private void requestLockChange(final boolean qrScan) {
        boolean permissionForUnlock = true;
        vehicleStatus.loadById(vehicleId);
        if(vehicleStatus != null && vehicleStatus.getVehicleId() > 0){
            if (vehicleStatus.getTransitlockStatusCode().equals(Vehicle.FLAG_CLEAR) && StaffFlags.getFlagValue(AppReve.getInstance2().getDatabase(), userManager.getId(), "TLOVERRIDE") != 1) {
                OptionDialog immobilized = new OptionDialog(null, this, "Warning", "This vehicle is immobilized. Please see your supervisor.", -1);
                immobilized.setHasButtons(false);
                immobilized.show();
                permissionForUnlock = false;
                // Sets the controller back to its current state so the tile goes back to the
                // display for that state after the refusal.
                transitLockController.setState(transitLockController.getState());
            }
        }
        if(permissionForUnlock){
            if (qrScan) {
                transitLockController.sendCommandWithoutPin(false);
            } else {
                syncLockMode();
            }
        }
    }

    @Override
    protected void onNfcError(String errors) {
    }

    /**
     * Expects JSON whose keys are XorCipher encryptions of USER and TAG under the default key. The
     * user id must parse as an int and load a Staff row, and a controller must exist. A missing or
     * non-numeric user id throws a NumberFormatException, which is caught and reported below.
     */
    @Override
    protected void onNfcRead(String data) {
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);

                String userId = json.optString(XorCipher.encryptWithDefaultKey("USER"), "");
                String tagId = json.optString(XorCipher.encryptWithDefaultKey("TAG"), "");
                if (tagId != null && userManager.loadById(Integer.parseInt(userId)) && transitLockController != null) {
                    // Set before the command so that the onResume that comes after the NFC read
                    // does not redo the lock setup while the command is running.
                    skipNextResume = true;
                    requestLockChange(true);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(LOG_TAG2, e.getMessage());
            }
        }
    }

    @Override
    protected void onNfcWrite(String tagId) {

    }

    @Override
    public void onBackPressed() {
        // Finishes this screen and returns to the main activity; CLEAR_TOP removes any activities
        // above an existing main instance.
        this.finish();
        Intent mainIntent = new Intent(this, ActivityMain.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // In landscape the grid may hide its logo on small screens; portrait always shows
                // it again.
                menuView.hideLogoOnSmallScreen(orientation);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                menuView.showLogo();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_menu);

        LinearLayout activityEntity = findViewById(R.id.ll_entity);

        setupToolbar(true, false);

        menuItems = HomeMenuItem.createAll(this, ActivityStaffMenu.this);

        HashMap<String, TouchFeedbackListener> actionMap = buildActionMap();

        // Prefs take priority; the launching intent's USER extra is used only when no last user id
        // is stored.
        int lastUserId = PrefsStore.getInt2("LAST_USER_ID", -1);
        vehicleId = PrefsStore.getInt2("VEHICLE_ID", -1);
        if (lastUserId < 0) {
            lastUserId = getIntent().getIntExtra("USER", -1);
        }

        menuView = new MenuGridLayout(this);

        MenuItemFilter permissions = new MenuItemFilter();
        // When permissions load for this user, updateEnabledState sets each tile's state and binds
        // actions from actionMap, and the lock tile reference is taken from index 4.
        if (permissions.loadMenuOptions(String.valueOf(lastUserId))) {
            List<HomeMenuItem> menuPermissions = menuItems;
            permissions.updateEnabledState(this, menuPermissions, actionMap);
            menuItems = menuPermissions;

            if(!PhoneUtils.isPhone()){
                menuItems.get(7).bind(MenuItemView.MenuItemState.NOT_SUPPORTED_BY_HW,
                        TouchFeedbackListener.createUnsupportedHardwareListener(this));
            }

            menuItems.get(7).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(this));

            transitLockItem = menuItems.get(4);

        } else {
            // When no permissions load, all eight tiles are disabled with a permission-denied
            // listener and transitLockItem stays null.
            menuItems.get(0).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(this));
            menuItems.get(1).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(this));
            menuItems.get(2).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(this));
            menuItems.get(3).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(this));
            menuItems.get(4).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(this));
            menuItems.get(5).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(this));
            menuItems.get(6).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(this));
            menuItems.get(7).bind(MenuItemView.MenuItemState.DISABLED, TouchFeedbackListener.createPermissionDeniedListener(this));
        }

        menuView.setUpMenu(menuItems);
        activityEntity.addView(menuView);
        setTitleClickListener(this::openVehicleSelector);
        // Staff and vehicle are loaded after the menu is built; the toolbar title and
        // year/make/model subtitle are built from them.
        userManager = new Staff(AppReve.getInstance2().getDatabase());
        userManager.loadById(lastUserId);

        vehicleStatus = new Vehicle(AppReve.getInstance2().getDatabase());
        vehicleStatus.loadById(vehicleId);

        updateTitle(null, userManager, null);

        setToolbarSubtitle(VehicleLabelUtils.buildYmmLabel(vehicleStatus));


        // onConfigurationChanged only covers later rotations, so the starting orientation is
        // applied here.
        menuView.hideLogoOnSmallScreen(getResources().getConfiguration().orientation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(serviceBound){
            // Detaching while paused means the reader service sends nothing to this activity while
            // it is in the background; onResume reattaches it.
            readerService.attachActivity(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(serviceBound){
            readerService.attachActivity(this);
        }

        if(skipNextResume){
            skipNextResume = false;
            return;
        }

        // Runs only while no module is cached. Type code 2 is preferred, and type 1 is used only
        // when the vehicle has no type 2 module.
        if (transitLock == null) {
            int moduleTypeCode = 2;
            transitLock = VehicleModule.getByVehicleAndType(AppReve.getInstance2().getDatabase(), vehicleId, moduleTypeCode);
            if (transitLock == null) {
                transitLock = VehicleModule.getByVehicleAndType(AppReve.getInstance2().getDatabase(), vehicleId, 1);
            }
        }

        // A new controller is built when none exists yet, or when the module's MAC differs from
        // the current controller's; the old one is released first so that only one controller is
        // live.
        if ((transitLockController == null && transitLock != null) || (transitLock != null && !transitLock.getMacAddress().equals(transitLockController.getMacAddress()))) {
            if (transitLockController != null) transitLockController.release();
            transitLockController = new LockController(transitLock, this);
        }

        try {
            // A vehicle with no lock module turns an enabled index 4 tile into a Help tile.
            if ((transitLock == null && menuItems.get(4).getState().equals(MenuItemView.MenuItemState.ENABLED))) {
                menuItems.get(4).bind(MenuItemView.MenuItemState.ENABLED, helpAction);
                transitLockItem.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_help_icon));
                transitLockItem.getMenuLabel().setText(getString(R.string.help));
            } else if (transitLockController != null && transitLockItem != null) {
                // Lock status 0 starts a connection check. Otherwise failed commands are resent:
                // state 9 (lock failed) retries the lock and state 7 (unlock failed) retries the
                // unlock. States 8 and 6 only redraw the tile.
                if (transitLockController.getLockStatus() == 0) {
                    menuItems.get(4).bind(MenuItemView.MenuItemState.TRANSIT_LOCK, connectingAction);
                    menuItems.get(4).icon.setColorFilter(ContextCompat.getColor(this, R.color.DARK_PRIMARY_COLOR));
                    transitLockController.verifyConnection();
                } else if (transitLockController.getState() == 9) {
                    transitLockController.sendCommand(true);
                } else if (transitLockController.getState() == 7) {
                    transitLockController.sendCommand(false);
                } else if (transitLockController.getState() == 8) {
                    postLockState(8);
                } else if (transitLockController.getState() == 6) {
                    postLockState(6);
                }
            }
        } catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(LOG_TAG2 + " ActivityStaffMenu", e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // settings comes from the base activity. BIND_AUTO_CREATE starts the reader service if
        // needed, and serviceBound becomes true only in onServiceConnected.
        if(settings.isUsbReaderEnabled()){
            Intent readerIntent = CommandHandler.startUsbReader();
            bindService(readerIntent, readerConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(serviceBound){
            // Cleared before unbinding, because an explicit unbindService does not trigger
            // onServiceDisconnected.
            serviceBound = false;
            unbindService(readerConnection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the controller so it does not outlive the activity.
        if (transitLockController != null) transitLockController.release();
    }

    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case 0:
                Log.i(LockController.TAG, "Initializing");
                break;
            case 1:
                Log.i(LockController.TAG, "Attempting to verify connection");
                postLockState(1);
                break;
            case 2:
                Log.i(LockController.TAG, "Verifying connection succeeded");
                if (transitLockController.isFirmwareAtLeast2()) {
                    transitLockController.verifyState();
                    break;
                }
                postLockState(8);
                break;
            case 3:
                Log.e(LockController.TAG, "Verifying connection failed");
                postLockState(3);
                break;
            case 4:
                Log.i(LockController.TAG, "Attempting to process UNLOCK command");
                postLockState(4);
                break;
            case 5:
                Log.i(LockController.TAG, "Attempting to process LOCK command");
                postLockState(5);
                break;
            case 6:
                AnalyticsEvents.logTransitLockEvent("unlock_success");
                Log.i(LockController.TAG, "UNLOCK command succeeded");
                postLockState(6);
                break;
            case 7:
                AnalyticsEvents.logTransitLockEvent("unlock_failure");
                Log.e(LockController.TAG, "UNLOCK command failed");
                postLockState(7);
                break;
            case 8:
                AnalyticsEvents.logTransitLockEvent("lock_success");
                Log.i(LockController.TAG, "LOCK command succeeded");
                postLockState(8);
                break;
            case 9:
                AnalyticsEvents.logTransitLockEvent("lock_failure");
                Log.i(LockController.TAG, "LOCK command failed");
                postLockState(9);
                break;
            case 10:
                postLockState(10);
                break;
            case 11:
                transitLockController.verifyConnection();
                break;
            case 12:
                if (transitLockController.getLockStatus() == 2) {
                    postLockState(6);
                } else {
                    postLockState(8);
                }
                break;
            case 13:
                postLockState(8);
                break;
        }
    }

    /**
     * Connection to the {@link USBReaderService}.
     */
    ServiceConnection readerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            USBReaderService.LocalBinder binder = (USBReaderService.LocalBinder) iBinder;
            readerService = binder.getService();
            readerService.attachActivity(ActivityStaffMenu.this);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            readerService.attachActivity(null);
            serviceBound = false;
        }
    };

    @Override
    public void onTimeout() {
        String message = "Enter pin to operate " + (transitLock.getModuleTypeCode() == 2 ? "TransitLock" : "shift lock");
        PromptDialog dialog = new PromptDialog(new PromptDialog.PromptListener() {
            @Override
            public void onSubmit(String response) {
                String pin = userManager.getPin();
                if (pin != null && pin.equals(response)) {
                    transitLockController.resetTimeout();
                    transitLockController.sendCommand(transitLockController.getState() == 5);
                } else {
                    ToastHelper.showError("INVALID PIN PROVIDED");
                    transitLockController.setState(transitLockController.getState() == 5 ? 6 : 8);
                }
            }

            @Override
            public void onConfirm(String response, View confirmed) {
                // The prompt's keyboard may still be open, so it is hidden using the view passed
                // to this callback before the state is reset.
                hideKeyboard3(confirmed);
                transitLockController.setState(transitLockController.getState() == 5 ? 6 : 8);
            }
        }, this, "LOCK PIN REQUIRED", message, "OK", "CANCEL");
        dialog.show();
    }
}
