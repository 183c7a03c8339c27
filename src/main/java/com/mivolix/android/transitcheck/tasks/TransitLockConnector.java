/*
 * Turns the outcome of a Bluetooth lock operation into numbered status callbacks. The task bundle
 * supplies the firmware version, a mode and the requested lock state; the firmware version
 * configures a CommandBuilder, and the mode chooses which report handleModeResult sends. Each
 * notify method fixes a status id and the lock values handed to StatusCallback.onStatus, and
 * nothing is sent when no callback is set.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.mivolix.android.transitcheck.lock.CommandBuilder;

import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class TransitLockConnector extends BluetoothDeviceTask {

    public final static String TAG12 = TransitLockConnector.class.getSimpleName();

    /**
     * Read from the bundle keys _FIRMWARE, _MODE and _LOCK with defaults 1.0, 0 and false; final,
     * so they cannot change after construction.
     */
    final double firmwareVersion;
    final int mode;
    final Boolean locked;
    CommandBuilder transitLock;

    private StatusCallback callback;

    public interface StatusCallback {
      void onStatus(int id, boolean lockInfo, Boolean lockChanged, String message);
    }

    // Callback object that receives the status updates
    public void setCallback(StatusCallback md) {

      this.callback = md;
    }

    /**
     * The field is read once into a local so the null check and the call use the same reference
     * even if setCallback runs in between.
     */
    private void notifyCallback(int id, boolean lockInfo, Boolean lockChanged, String message) {

      StatusCallback callback = this.callback;
      if (callback != null) {

        callback.onStatus(id, lockInfo, lockChanged, message);
      }

    }

    TransitLockConnector(@NonNull Bundle taskData, int taskId)
    {
        super(taskData, taskId);

        //We need to know the firmware version to correctly build the commands
        this.firmwareVersion = taskData.getDouble("_FIRMWARE", 1.0);
        this.mode = taskData.getInt("_MODE", 0);
        //Status to start the process
        this.locked = taskData.getBoolean("_LOCK", false);

        this.transitLock = new CommandBuilder(this.firmwareVersion);
    }

    /**
     * The base class's pairing, failure and connection hooks do nothing here, so none of them
     * produce a status callback.
     */
    @Override
    void onPairingRequested()
    {
        // IGNORE
    }

    @Override
    void onFailed(int reason)
    {
        // IGNORE
    }

    @Override
    void onConnected()
    {
        // IGNORE
    }

    /**
     * Sends id 0 on success with lockChanged equal to the requested state, or id 1 on failure with
     * lockChanged null; lockInfo is the requested state either way.
     */
    void notifyResult(boolean success, String message)
    {
        Boolean lockChanged;
        boolean lockInfo = this.locked;
        if(success)
        {
            lockChanged = this.locked;
            notifyCallback(0, lockInfo, lockChanged, message);
        }
        else
        {
            lockChanged = null;
            notifyCallback(1, lockInfo, lockChanged, message);
        }
    }

    /**
     * Uses id 2 for success and 3 for failure, always with lockChanged null.
     */
    void notifySuccess(boolean success, String message)
    {
        int id;
        id = success ? 2 : 3;
        notifyCallback(id, this.locked, null, message);
    }

    /**
     * The inherited socket is closed on every path before the result is reported, so no connection
     * stays open after verification.
     */
    void verifyConnection()
    {
        try
        {
            if (socket.isConnected())
            {
                closeSocket();
                notifySuccess(true, "Verify TransitLock Connection Succeeded");
            }
            else
            {
                closeSocket();
                notifySuccess(false, "Connected via MAC but could not connect to the socket -- Verify Connection Failed");
            }
        }
        catch (Exception ex)
        {
            closeSocket();
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG12, ex.getMessage());
            notifySuccess(false, ex.getMessage());
        }
    }

    /**
     * The parameter shadows the mode field: this.mode chooses the report and the parameter only
     * supplies its message. Mode 2 ignores the parameter and sends a fixed text; any mode other
     * than 0, 1 or 2 reports nothing.
     */
    void handleModeResult(String mode)
    {
        if (this.mode == 1) notifyResult(false, mode);
        else if (this.mode == 2)
        {//ShiftLock status
            notifyShiftLock(false, false, "ShiftLock is locked");
        }
        else if (this.mode == 0)
        {
            notifySuccess(false, mode);
        }
    }

    /**
     * Success sends id 4 with lockChanged taken from statusCode, failure sends id 5 with
     * lockChanged true, and lockInfo is always false; e.g. notifyShiftLock(false, false, msg)
     * calls onStatus(5, false, true, msg).
     */
    void notifyShiftLock(boolean success, boolean statusCode, String statusMessage)
    {
        int id;
        Boolean lockInfo;
        if (success)
        {
            id = 4;
            lockInfo = Boolean.valueOf(statusCode);
        }
        else
        {
            id = 5;
            lockInfo = Boolean.valueOf(true);
        }
        notifyCallback(id, false, lockInfo, statusMessage);
    }

}
