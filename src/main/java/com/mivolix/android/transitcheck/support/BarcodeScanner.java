/*
 * Puts several barcode back ends behind one start/stop API, chosen once by
 * DeviceInfo2.getDeviceType(): mode 1 uses the SDK Wrapper, mode 3 the system "barcode"
 * BarCodeManager, mode 2 opens BarcodeCaptureActivity, mode 0 sends a zxing SCAN intent, and any
 * other mode shows a no-scanner dialog. The constructor opens the mode 1 or mode 3 hardware
 * immediately. resumeBarCodeListener registers for mode 3 callbacks, and closeScanner releases the
 * hardware. Hardware results pass through onDataReady to ScanResultCallback, while modes 2 and 0
 * return their results to the activity under request codes 8 and 0.
 */
package com.mivolix.android.transitcheck.support;

import amobile.android.barcodesdk.api.IWrapperCallBack;
import amobile.android.barcodesdk.api.Wrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.barcode.BarCodeManager;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityInspection;
import com.mivolix.android.transitcheck.ui_ux.ScanNotificationView;
import com.mivolix.core.reader.BarcodeCaptureActivity;
import com.mivolix.core.ui.e.OptionDialog;

import app.util.DeviceInfo2;
import app.util.Logger;

public class BarcodeScanner implements IWrapperCallBack, BarCodeManager.OnBarCodeReceivedListener {

    private static final String TAG = "h";
    private final Activity activity;
    private final ScanResultCallback callback;
    /**
     * Fixed at construction; every method branches on it, so a device type change has no effect on
     * an existing scanner.
     */
    private final int scanMode;
    private BarCodeManager barCodeManager;
    private Wrapper wrapper = null;
    private final ScanNotificationView scanOverlay;

    public BarcodeScanner(Activity activity, ScanResultCallback callback,
                           ViewGroup container) {
        this.activity = activity;
        this.callback = callback;
        this.scanOverlay = new ScanNotificationView(
            activity, container
        );
        scanMode = DeviceInfo2.getDeviceType();
        openScanner();
    }

    /**
     * Turns the trigger off, unregisters and closes the manager, but keeps the field set, so later
     * mode 3 calls still reach this closed instance.
     */
    private void closeBarCodeManager() {
        if (null == barCodeManager) return;
        barCodeManager.trigger(false);
        barCodeManager.removeListener(this);
        barCodeManager.close();
    }

    @SuppressLint("WrongConstant")
    private void openScanner() {
        if (scanMode == 1) {
            try {
                // Creates the Wrapper only once. If Open fails or anything throws, the field goes
                // back to null, and every later mode 1 call then skips scanning because it checks
                // for null first.
                if (wrapper == null) {
                    wrapper = new Wrapper(
                        AppReve.getInstance2().getApplicationContext(),
                        this
                    );
                    if (wrapper.Open()) {
                        wrapper.SetDispathBarCode(false);
                        wrapper.SetLightMode2D(
                            Wrapper.LightMode2D.red
                        );
                        wrapper.SetTimeOut(10);
                    } else {
                        wrapper = null;
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, ex.getMessage());
                wrapper = null;
            }
        } else if (scanMode == 3) {
            // The service can be absent, which leaves barCodeManager null, and then startScan does
            // nothing in mode 3.
            barCodeManager = (BarCodeManager) activity
                    .getSystemService("barcode");
            if (null != barCodeManager) {
                barCodeManager.open();
            }
        }
    }

    /**
     * Sends BarCodeManager results through onDataReady so both hardware back ends share the same
     * cleanup and cancel handling.
     */
    @Override
    public void OnBarCodeReceived(String content) {
        onDataReady(content);
    }

    /**
     * Returns true when no scan overlay is up. If one is showing, it stops the active back end,
     * hides the overlay and returns false. The mode 3 branch skips the null check because only
     * startScan shows the overlay, and it does so only after finding the manager non-null.
     */
    public boolean noScanShowing() {
        boolean scanning = true;
        if (scanOverlay.isShowing()) {
            if (scanMode == 1) {
                if (null != wrapper && wrapper.IsOpen()) {
                    wrapper.Stop();
                }
            }
            if (scanMode == 3) {
                barCodeManager.trigger(false);
            }
            scanOverlay.hide();
            scanning = false;
        }
        return scanning;
    }

    public void closeScanner() {
        if (scanMode == 1) {
            if (null != wrapper) {
                wrapper.Close();
                wrapper = null;
            }
        }
        if (scanMode == 3) {
            closeBarCodeManager();
        }
    }

    /**
     * Only mode 3 uses a listener. Registration happens only when the manager exists and open()
     * succeeds.
     */
    public void resumeBarCodeListener() {
        if (scanMode == 3) {
            if (null != barCodeManager && barCodeManager.open()) {
                barCodeManager.addListener(this);
            }
        }
    }

    /**
     * Does the same as noScanShowing without a result, and it also checks the mode 3 manager
     * before releasing the trigger.
     */
    public void stopScanning() {
        if (scanOverlay.isShowing()) {
            if (scanMode == 1) {
                if (null != wrapper && wrapper.IsOpen()) {
                    wrapper.Stop();
                }
            }
            if (scanMode == 3) {
                if (null != barCodeManager && barCodeManager.open()) {
                    barCodeManager.trigger(false);
                }
            }
            scanOverlay.hide();
        }
    }

    public void startScan() {
        if (scanMode == 1) {
            if (null != wrapper && wrapper.IsOpen()) {
                scanOverlay.show();
                // Stops any scan already in progress before starting a new one, so one trigger
                // press does not overlap another.
                wrapper.Stop();
                wrapper.Scan();
            }
        } else if (scanMode == 3) {
            if (null != barCodeManager && barCodeManager.open()) {
                scanOverlay.show();
                barCodeManager.trigger(true);
            }
        } else if (scanMode == 2) {
            Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
            boolean flash;
            // Mirrors the inspection screen's torch state so the camera scanner starts with the
            // same flash setting; other activities always start without flash.
            if (activity instanceof ActivityInspection) {
                flash = ((ActivityInspection) activity).torchController.isOn();
            } else {
                flash = false;
            }
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", flash);
            activity.startActivityForResult(intent, 8);
        } else if (scanMode == 0) {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("PROMPT_MESSAGE", "Scan Required Tag");
            intent.putExtra("SAVE_HISTORY", "FALSE");
            try {
                // If no app handles the SCAN action, startActivityForResult throws
                // ActivityNotFoundException, which is only recorded and logged, so nothing opens.
                activity.startActivityForResult(intent, 0);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, ex.getMessage());
            }
        } else {
            // Reached for any device type other than 0 to 3.
            OptionDialog dialog = new OptionDialog(null, activity,
                "NO SCANNER", "There is no scanner hardware or software available to scan the barcode.",
                -1);
            dialog.setHasButtons(false);
            dialog.show();
        }
    }

    /**
     * The Wrapper's service connection events are not used; readiness is judged by IsOpen instead.
     */
    @Override
    public void onServiceConnected() {
    }

    @Override
    public void onServiceDisConnected() {
    }

    /**
     * Moves the overlay to a new container; a null container is ignored.
     */
    public void attachOverlay(ViewGroup container) {
        if (null != container) {
            if (null != scanOverlay) {
                scanOverlay.setContainer(container);
            }
        }
    }

    @Override
    public void onDataReady(String scanResult) {
        scanOverlay.hide();
        // Removes control characters U+0000 to U+001F, such as the carriage return and line feed
        // at the end of a scan, so "AB\r\n" becomes "AB". It also removes U+FFFD to U+FFFF.
        String cleaned = scanResult.replaceAll(
            "[\0-\u001f]", ""
        );
        cleaned = cleaned.replaceAll(
            "[\ufffd-\uffff]", ""
        );
        String result;
        // The status checks use the raw text. A cancel or timeout message turns into an empty
        // string, so the callback gets "" instead of the message.
        if (scanResult.contains("Staff canceled")) {
            result = "";
        } else if (scanResult.contains("Time out")) {
            result = "";
        } else if (scanResult.contains("User canceled")) {
            result = "";
        } else {
            result = cleaned;
        }
        callback.onScanResult(result);
    }

    public interface ScanResultCallback {
        void onScanResult(String rawContent);
    }

}
