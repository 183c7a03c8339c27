/*
 * Builds the administrator tile menu and sends each tile to its screen. onCreate fills a
 * MenuGridLayout with four system tiles, each bound to a listener field whose showMessage calls
 * one private launcher. The Bluetooth tile first loads the vehicle stored under VEHICLE_ID, then
 * uses a single-choice dialog to ask which module type to relate, and hands the choice to
 * launchRelateActivity. The NFC tile is marked unsupported when the device has no NFC adapter.
 * Logo visibility follows the screen orientation both at creation and on later configuration
 * changes.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.dialogs.SingleChoiceDialog;
import com.mivolix.android.transitcheck.nfc.ActivityNFCMain;
import com.mivolix.android.transitcheck.utils.VehicleLabelUtils;
import com.mivolix.core.activity.SettingsActivity;

import app.launcher.SystemTile;
import app.menu.MenuGridLayout;
import app.menu.MenuItemView.MenuItemState;
import app.menu.TouchFeedbackListener;
import app.util.PrefsStore;

import java.util.List;

public class ActivityAdminMenu extends BaseActivity {

    /**
     * Set in onCreate; onConfigurationChanged reads it to show or hide the logo.
     */
    private MenuGridLayout menuView;

    /**
     * Bound to the first tile in onCreate; the override opens the NFC screen rather than showing a
     * message.
     */
    private final TouchFeedbackListener nfcAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            openNfc();
        }
    };

    private final TouchFeedbackListener bluetoothAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            showBluetoothRelateDialog();
        }
    };

    private final TouchFeedbackListener diagnosticsAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            openDiagnostics();
        }
    };


    private final TouchFeedbackListener settingsAction = new TouchFeedbackListener() {
        @Override
        public void showMessage() {
            openSettings();
        }
    };

    // Methods //


    private void launchRelateActivity(Vehicle vehicle, int type){
        // Choices 0 and 1 both open ActivityTransitLockRelate for the same vehicle and differ only
        // in the MODULE_TYPE extra, e.g. choice 1 sends "INTERMOTIVE PTM". Any other value only
        // shows a toast.
        switch (type) {
            case 0: {
                startActivity(new Intent(ActivityAdminMenu.this, ActivityTransitLockRelate.class)
                        .putExtra("VEHICLE_ID", vehicle.getVehicleId())
                        .putExtra("MODULE_TYPE", "TRANSITLOCK"));
                break;
            }
            case 1: {
                startActivity(new Intent(ActivityAdminMenu.this, ActivityTransitLockRelate.class)
                        .putExtra("VEHICLE_ID", vehicle.getVehicleId())
                        .putExtra("MODULE_TYPE", "INTERMOTIVE PTM"));
                break;
            }
            default: {
                Toast.makeText(ActivityAdminMenu.this, "Invalid Selection", Toast.LENGTH_SHORT).show();
                break;
            }
        }


    }

    private void openDiagnostics() {
        Intent intent = new Intent(this, ActivityDiagnostics.class);
        // ActivityDiagnostics treats any value other than 0 as ADMINISTRATOR, so 1 opens it in
        // administrator mode.
        intent.putExtra("DIAGNOSTICS_TYPE", 1);
        startActivity(intent);
    }

    private void showBluetoothRelateDialog(){

        // Defaults to -1 when no vehicle id is stored. The vehicle is loaded before the dialog is
        // built so its label can go into the prompt, and the same object reaches the callback.
        Integer vehicleId = PrefsStore.getInt2("VEHICLE_ID", -1);
        Vehicle mVehicle = new Vehicle(AppReve.getInstance().getBackupDatabase());
        mVehicle.loadById(vehicleId);

        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog((choice)->{

            launchRelateActivity(mVehicle,choice);
        }, ActivityAdminMenu.this, "RELATE BLUETOOTH MODULE", "Select the type of bluetooth device to relate to " + VehicleLabelUtils.buildYmmLabel(mVehicle));

        singleChoiceDialog.show();

    }

    private void openNfc(){
        Intent intent = new Intent(ActivityAdminMenu.this, ActivityNFCMain.class );
        // Passes the id stored under LAST_USER_ID as the admin id, or -1 when none is stored.
        intent.putExtra("ADMIN_USER_ID", PrefsStore.getInt2("LAST_USER_ID", -1));
        startActivity(intent);
    }

    private void openSettings(){
        startActivity(new Intent(ActivityAdminMenu.this, SettingsActivity.class));
    }

    // Override //

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait always shows the logo, while landscape leaves the decision to
        // hideLogoOnSmallScreen; any other orientation value changes nothing.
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
        setUpHeader(true, false);

        LinearLayout llEntity = findViewById(R.id.ll_entity);

        menuView = new MenuGridLayout(this);
        List<SystemTile> items = SystemTile.create(this, this);

        // Tiles are taken by index, so the list needs at least four entries: index 0 gets the NFC
        // action, 1 Bluetooth, 2 diagnostics and 3 settings.
        items.get(0).configure(MenuItemState.ENABLED, nfcAction);
        items.get(1).configure(MenuItemState.ENABLED, bluetoothAction);
        items.get(2).configure(MenuItemState.ENABLED, diagnosticsAction);
        items.get(3).configure(MenuItemState.ENABLED, settingsAction);

        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = (manager != null) ? manager.getDefaultAdapter() : null;
        // A missing NFC service or default adapter reconfigures the first tile as
        // NOT_SUPPORTED_BY_HW; it keeps the same listener.
        if (adapter == null) {
            items.get(0).configure(MenuItemState.NOT_SUPPORTED_BY_HW, nfcAction);
        }

        menuView.setUpMenu(items);
        // Index 0 puts the menu ahead of any children the layout already holds.
        llEntity.addView(menuView, 0);
        // Applies the starting orientation, since onConfigurationChanged only fires on later
        // changes.
        menuView.hideLogoOnSmallScreen(getResources().getConfiguration().orientation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header on every return to this screen, for example after coming back from
        // settings.
        refreshHeader();
    }
}
