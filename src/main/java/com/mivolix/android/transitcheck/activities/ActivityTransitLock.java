/*
 * Connects to a lock module fitted to a vehicle and lets the user lock or unlock it. onCreate
 * loads the vehicle from the vehicle_id extra and picks the module of type 2 or 1 according to the
 * lock_type flag. It wraps that module in a LockController and starts the connection. The
 * controller reports progress through onStateChanged; each report is moved to the main thread and
 * mapped onto views in showLockState, which also records isLocked for redrawing the icons after a
 * configuration change. The controller is released in onDestroy.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.lock.LockController;
import com.mivolix.core.ui.TCProgressView;

import app.database.Staff;
import app.util.PrefsStore;

public class ActivityTransitLock extends BaseActivity implements LockController.Listener {

    private VehicleModule lockConnection;
    private LockController lockController;
    private Vehicle vehicleStore;
    /**
     * Starts true, so before any lock state is reported a configuration change shows the unlock
     * icon.
     */
    private boolean isLocked = true;

    private ImageView unlockIcon;

    private ImageView lockIcon;

    private TextView statusText;

    private TextView helperText;

    private TextView directionsText;

    private RelativeLayout locksLayout;
    private RelativeLayout messageLayout;

    private Button retryButton;
    private TCProgressView progressView;
    /**
     * When true, a successful connection (state 2) closes the screen instead of showing the lock
     * controls.
     */
    private boolean returnToStaffMenu = false;
    private boolean isTransitLock;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Retry clears the helper text, hides the failure controls and reconnects. The unlock
            // icon sends false, and any other registered view, which is the lock icon here, sends
            // true.
            switch (view.getId()) {
                case R.id.btn_retry:
                    helperText.setText("");
                    retryButton.setVisibility(View.GONE);
                    directionsText.setVisibility(View.GONE);
                    startConnection();
                    break;
                case R.id.ivUnLock:
                    lockController.sendCommandWithoutPin(false);
                    break;
                default:
                    lockController.sendCommandWithoutPin(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transit_lock);
        configureScreen(true, false);

        // Defaults to -1 when the extra is absent; that value is passed to loadById unchanged.
        int vehicleId = getIntent().getIntExtra("vehicle_id", -1);
        this.returnToStaffMenu = getIntent().getBooleanExtra("return_to_staff_menu", false);

        getIntent().getStringExtra("mac");

        this.isTransitLock = getIntent().getBooleanExtra("lock_type",false);

        vehicleStore = new Vehicle(AppReve.getInstance2().getDatabase());
        vehicleStore.loadById(vehicleId);

        this.unlockIcon = findViewById(R.id.ivUnLock);
        this.lockIcon = findViewById(R.id.ivLock);
        this.statusText = findViewById(R.id.tv_lock_status);
        this.locksLayout = findViewById(R.id.rl_locks);
        this.messageLayout = findViewById(R.id.rl_message);
        this.retryButton = findViewById(R.id.btn_retry);
        this.directionsText = findViewById(R.id.tv_directions);
        this.helperText = findViewById(R.id.tv_lock_helper);

        this.unlockIcon.setOnClickListener(clickListener);
        this.lockIcon.setOnClickListener(clickListener);
        this.retryButton.setOnClickListener(clickListener);

        this.progressView = findViewById(R.id.tc_progress_view);

        // The module type code chosen here, 2 or 1, is checked again in showLockState to pick the
        // failure message.
        if(isTransitLock){
            this.lockConnection = VehicleModule.getByVehicleAndType(AppReve.getInstance2().getDatabase(), vehicleStore.getVehicleId(), 2);
            progressView.setProgressText("CONNECTING TO TRANSITLOCK");
        }else{
            this.lockConnection = VehicleModule.getByVehicleAndType(AppReve.getInstance2().getDatabase(), vehicleStore.getVehicleId(), 1);
            progressView.setProgressText("CONNECTING TO SHIFT LOCK");
        }

        this.lockController = new LockController(this.lockConnection, this);

        startConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is refreshed only when a LAST_USER_ID of 0 or more is stored; the default -1
        // leaves it unchanged.
        Integer lastUserId = PrefsStore.getInt2("LAST_USER_ID", -1);

        if (lastUserId > -1) {
            Staff userStore = new Staff(AppReve.getInstance2().getDatabase());
            userStore.loadRowById(lastUserId.longValue());

            updateTitle(null, userStore, this.vehicleStore);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.lockController.release();
    }

    @Override
    public void onTimeout() {}

    @Override
    public void onStateChanged(final int state) {
        // The controller can call this from any thread, so the view changes are posted to the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLockState(state);
            }
        });
    }

    private void showLockState(int state) {
        // States 9 and 7 only show a toast and leave isLocked unchanged. States 8 and 6 swap which
        // icon is visible and update isLocked. State 2 either finishes or reveals the lock
        // controls, state 3 shows the failure message with retry, and any other state is ignored.
        switch (state) {
            case 9:
                Toast.makeText(ActivityTransitLock.this, "FAILED TO LOCK", Toast.LENGTH_SHORT).show();
                break;
            case 8:
                lockIcon.setVisibility(View.GONE);
                unlockIcon.setVisibility(View.VISIBLE);
                helperText.setText(getString(R.string.tl_is_locked));
                isLocked = true;
                break;
            case 7:
                Toast.makeText(ActivityTransitLock.this, "FAILED TO UNLOCK", Toast.LENGTH_SHORT).show();
                break;
            case 6:
                helperText.setText(getString(R.string.tl_is_unlocked));
                lockIcon.setVisibility(View.VISIBLE);
                unlockIcon.setVisibility(View.GONE);
                isLocked = false;
                break;
            case 2:
                if (returnToStaffMenu) {
                    finish();
                } else {
                    helperText.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    messageLayout.setVisibility(View.GONE);
                    helperText.setText(getString(R.string.tl_connected));
                    locksLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                progressView.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);
                helperText.setVisibility(View.GONE);
                // Uses the module's own type code rather than isTransitLock to choose the failure
                // text.
                if(this.lockConnection.getModuleTypeCode() == 2){
                    statusText.setText(getString(R.string.unable_to_connect_to_transitlock));
                }else{
                    statusText.setText(getString(R.string.unable_to_connect_to_shift_lock));
                }
                statusText.setGravity(Gravity.CENTER);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(ActivityTransitLock.this, R.color.PRIMARY_ACCENT_COLOR));
                // The size is in scaled pixels, the default unit for setTextSize with one
                // argument.
                statusText.setTextSize(26);
                locksLayout.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                directionsText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void startConnection() {
        // The progress view stays visible until a state 2 or state 3 report hides it.
        progressView.setVisibility(View.VISIBLE);
        this.lockController.verifyConnection();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the icons from the last reported lock state.
        if (isLocked) {
            lockIcon.setVisibility(View.GONE);
            unlockIcon.setVisibility(View.VISIBLE);
        } else {
            lockIcon.setVisibility(View.VISIBLE);
            unlockIcon.setVisibility(View.GONE);
        }
    }
}
