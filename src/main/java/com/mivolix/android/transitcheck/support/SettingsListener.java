/*
 * Registers itself with the AppSettings singleton when constructed and forwards each settings
 * event to a static action. The int value sets the CommandHandler retry count. The torch flag
 * starts or stops the GPS service with -1L. The availability flag starts or stops the USB reader.
 * The error flag turns DemoMode on or off.
 */
package com.mivolix.android.transitcheck.support;

import app.core.FlashlightListener;
import app.settings2.AppSettings;

import com.mivolix.android.transitcheck.commands.CommandHandler;
import com.mivolix.android.transitcheck.utils.DemoMode;

public class SettingsListener implements FlashlightListener {

    public SettingsListener() {
        AppSettings.companion.getInstance().setSettingsListener(this);
    }

    @Override
    public void onModeChanged(int newValue) {
        CommandHandler.setRetryCount(
            newValue);
    }

    @Override
    public void onTorchChanged(boolean enabled) {
        if (enabled) {
            CommandHandler.startGpsService(
                -1L);
        } else {
            CommandHandler.stopGpsService(
                -1L);
        }
    }

    @Override
    public void onAvailabilityChanged(boolean available) {
        if (available) {
            CommandHandler.startUsbReader();
        } else {
            CommandHandler.stopUsbReader();
        }
    }

    @Override
    public void onErrorStateChanged(boolean active) {
        if (active) {
            DemoMode.enableDemoMode();
        } else {
            DemoMode.disableDemoMode();
        }
    }

}
