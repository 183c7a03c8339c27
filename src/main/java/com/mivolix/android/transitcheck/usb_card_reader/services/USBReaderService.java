/*
 * Runs the USB card reader as a started and bound service. A START command, or a null intent after
 * a sticky restart, gets the shared UsbCardReader, registers its USB receiver and launches a
 * ConnectDeviceTask. STOP, or an intent with no action, tears the reader down and stops the
 * service. On Android O and later the service goes to the foreground in onCreate. Bound clients
 * reach it through LocalBinder, and removing the task runs the same teardown without stopping the
 * service.
 */
package com.mivolix.android.transitcheck.usb_card_reader.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.reader.ConnectDeviceTask;
import com.mivolix.android.transitcheck.usb.UsbCardReader;

import app.util.Logger;
import app.util.NotificationHelper;

public class USBReaderService extends Service {
    private static final String TAG = USBReaderService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();

    /**
     * Assigned only in startReader, so it is null until the first START; stopReader and
     * onTaskRemoved check for that, and attachActivity needs a START to have run first.
     */
    UsbCardReader readerManager;

    private void startReader() {
        Log.i(TAG, "Starting USB Reader Service");
        readerManager = UsbCardReader.getInstance(getBaseContext());
        readerManager.registerUsbReceiver();

        new ConnectDeviceTask(readerManager.getUsbManager(), getApplicationContext()).execute();
    }

    private void stopReader() {
        if(readerManager != null) {
            Log.i(TAG, "Stopping USB Reader Service");
            readerManager.startReading();
            readerManager.unregisterUsbReceiver();
            readerManager.setStartupDetected(false, TAG);
        }

        // Runs even when no reader was started, so a STOP sent to a fresh service still ends it.
        stopSelf();
    }

    public void attachActivity(Activity activityToAttach) {
        readerManager.setActivity(activityToAttach);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "USBReaderService onCreate");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1338, NotificationHelper.createUsbNotification(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        int retVal;
        // A null intent maps to START, so a system restart after START_STICKY brings the reader
        // back up. A non-null intent with no action maps to STOP. Any other action string falls to
        // default and does nothing.
        String action = (intent == null) ? "START" : (intent.getAction() != null) ? intent.getAction() : "STOP";

        try {
            switch (action) {
                case "START":
                    retVal = Service.START_STICKY;
                    // Start the receiver
                    startReader();
                    break;
                case "STOP":
                    retVal = Service.START_NOT_STICKY;
                    // Stop the reader
                    stopReader();
                    break;
                default:
                    retVal = Service.START_NOT_STICKY;
                    break;
            }
        }
        catch (Exception e) {
            // A failure while starting or stopping is recorded and logged, and the service is then
            // not asked to be recreated.
            retVal = Service.START_NOT_STICKY;
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG, e.getMessage());
        }

        return retVal;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG +"ReaderManager", "Task is being removed");
        if(readerManager != null) {
            readerManager.startReading();
            readerManager.unregisterUsbReceiver();
            readerManager.setStartupDetected(false, TAG);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Binder to the USB reader service
     */
    public class LocalBinder extends Binder {
        public USBReaderService getService() {
            return USBReaderService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
