/*
 * Drives a ShiftLock device over the connection that TransitLockConnector sets up. It runs the one
 * command chosen by the mode field and reports the result through the base class's notify methods.
 * onPairingRequested, onConnected and onFailed override that class's hooks. onConnected closes the
 * socket right after each command and before reporting. Failures passed to onFailed and exceptions
 * inside onConnected both reach handleModeResult with a message.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import app.fetch.AckCommand;
import app.fetch.CalibrateCommand;
import app.fetch.ModeCommand;
import app.fetch.TestCommand;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;

public class ShiftLockTask extends TransitLockConnector {

    private static final String TAG = ShiftLockTask.class.getSimpleName();

    public ShiftLockTask(Bundle bundle) {
        super(bundle, 39);
    }

    @Override
    void onPairingRequested() {

        // Only the PIN is set here; no pairing confirmation is sent.
        this.device.setPin("1234".getBytes(StandardCharsets.UTF_8));

    }

    @Override
    void onFailed(int errorCode) {

        String msg;

        // Codes 0 to 3 map to messages. Any other code returns early, so handleModeResult is not
        // called and nothing is reported.
        switch (errorCode) {

            case 0:
                msg = "Invalid MAC address provided";
                break;
            case 1:
                msg = "Failed to connect to TransitLock";
                break;
            case 2:
                msg = "Error with bluetooth adapter";
                break;
            case 3:
                msg = "Exception received from base class";
                break;
            default:
                return;

        }

        this.handleModeResult(msg);
    }

    @Override
    void onConnected() {

        try {

            AckCommand aCmd;
            ModeCommand mCmd;
            TestCommand tCmd;
            CalibrateCommand cCmd;
            int mode;
            boolean result;
            String cmdName;

            // Mode 0 checks that the lock acknowledges, mode 1 locks or unlocks depending on
            // locked, and mode 2 queries the current state. Any other mode runs no command, leaves
            // the socket open and reports nothing.
            switch (this.mode) {

                case 0:

                    aCmd = new AckCommand();
                    aCmd.execute(this.inputStream, this.outputStream);

                    this.closeSocket();

                    this.notifySuccess(aCmd.isAcknowledged(), "Verify connection");

                    break;

                case 1:

                    // When locked is true, the calibrate command is sent as the lock action; when
                    // false, the test command is sent as the unlock action. The reported result is
                    // that command's own flag.
                    if (this.locked) {

                        cmdName = "ShiftLock lock command";

                        cCmd = new CalibrateCommand();
                        cCmd.execute(this.inputStream, this.outputStream);

                        this.closeSocket();

                        result = cCmd.isCalibrated();

                    } else {

                        cmdName = "ShiftLock unlock command";

                        tCmd = new TestCommand();
                        tCmd.execute(this.inputStream, this.outputStream);

                        this.closeSocket();

                        result = tCmd.isPassed();
                    }

                    this.notifyResult(result, cmdName);

                    break;

                case 2:

                    mCmd = new ModeCommand();

                    mCmd.execute(this.inputStream, this.outputStream);

                    this.closeSocket();

                    mode = mCmd.getMode();

                    // A mode value of 0 is reported as unlocked and 1 as locked. Any other value
                    // is reported as a failed query with locked false.
                    if (mode == 0) {
                        this.notifyShiftLock(true, false, "ShiftLock is unlocked");
                    } else if (mode == 1) {
                        this.notifyShiftLock(true, true, "ShiftLock is locked");
                    } else {
                        this.notifyShiftLock(false, false, "ShiftLock returned invalid state");
                    }

                    break;


            }

        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
            // The exception message, which may be null, is passed on as the failure text.
            String msg = ex.getMessage();
            this.handleModeResult(msg);
        }
    }

}
