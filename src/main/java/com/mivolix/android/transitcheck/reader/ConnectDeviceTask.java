/*
 * Scans attached USB devices in the background and looks for the first one whose vendor and
 * product ids match the reader. For that device it sends a
 * "com.android.example.USB_DEVICE_CONNECT" broadcast carrying it, which UsbReceiver handles like
 * an attach. The context is held only weakly, so the task does not keep it alive.
 */
package com.mivolix.android.transitcheck.reader;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Task for re-establishing connection with a device being reconnected
 */
public class ConnectDeviceTask extends AsyncTask<Void, Void, Void> {
	private static final String logTag = ConnectDeviceTask.class.getSimpleName();
	private UsbManager usbManager;
	
	private final WeakReference<Context> contextRef;
	
	public ConnectDeviceTask(UsbManager usbManager, Context context) {
		this.usbManager = usbManager;
		this.contextRef = new WeakReference<Context>(context);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
        	// These ids must match the ones UsbReceiver checks, or the broadcast is ignored there.
        	if(device.getVendorId() == 0x072F) {
        		if(device.getProductId() == 0x2200 || device.getProductId() == 0x223B) {
        			Log.i(logTag, "USB Device Name: " + device.getDeviceName());
        			Context context = contextRef.get();
                    Intent intent = new Intent();
                    intent.setAction("com.android.example.USB_DEVICE_CONNECT");
                    intent.putExtra(UsbManager.EXTRA_DEVICE, device);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    // The broadcast has no permission-granted extra, so UsbReceiver answers it
                    // with PERMISSION_REQUIRED and newlyConnected false.
                    context.sendBroadcast(intent);
                    // Stops at the first matching device.
                    break;
        		}
        	}
        }
        return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// result is always null for this task.
		Log.i(logTag, "Attempted to establish a connection with connected device w/ resulut: " + result);
	}
}
