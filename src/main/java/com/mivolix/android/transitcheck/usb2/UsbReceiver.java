/*
 * Turns USB broadcasts into state changes on the UsbCardReader. System attach events, permission
 * replies and the custom connect broadcast from ConnectDeviceTask all go through the same check.
 * Devices whose vendor and product ids do not match the reader are ignored. A matching device is
 * handed to the manager, which moves to OPEN_READER when permission was granted and to
 * PERMISSION_REQUIRED otherwise.
 */
package com.mivolix.android.transitcheck.usb2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

import com.mivolix.android.transitcheck.usb.UsbCardReader;

/**
 * This class listens for intents triggered by the OS related to USB
 * devices and tells the UsbCardReader what to do.
 */
public class UsbReceiver extends BroadcastReceiver {
	private static final String logTag = UsbReceiver.class.getSimpleName();
	private UsbCardReader readerManager;
	
	public UsbReceiver(UsbCardReader manager) {
		readerManager = manager;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("ReaderManager/USBR", intent.getAction());
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) 
        		|| "com.android.example.USB_PERMISSION".equals(action)
        		|| "com.android.example.USB_DEVICE_CONNECT".equals(action)) {
            // Locks on this receiver so overlapping broadcasts handled by this instance are
            // processed one at a time.
            synchronized (this) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                
                if(device != null) {
                	// Accepts only vendor id 0x072F with one of the same two product ids that
                	// ConnectDeviceTask looks for.
                	if(device.getVendorId()!=0x072F || (device.getProductId()!=0x2200 && device.getProductId()!=0x223B)) {
                		return;
                	}
                	// The device is stored before the permission check, so the manager has it even
                	// while permission is still missing.
                	readerManager.setDevice(device);
                	// Only a granted permission reply carries this extra as true; attach and
                	// connect broadcasts fall to the else branch.
                	if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    	// Check whether permission allowed is permission to an already connected device or 
                    	// a new device that has just connected
                    	boolean isNewDevice = false;
                        Bundle dataBundle = intent.getExtras();
                        if(dataBundle != null) {
                        	// IS_NEW_DEVICE, false when absent, decides whether startup detection
                        	// is flagged; the receiver's tag goes along with it.
                        	isNewDevice = dataBundle.getBoolean("IS_NEW_DEVICE", false);
                        }
                        
                        if(isNewDevice) {
                        	readerManager.setStartupDetected(true, logTag);
                        }
                        else {
                        	readerManager.setStartupDetected(false, logTag);
                        }
                        
                        readerManager.setState(UsbCardReader.ReaderState.OPEN_READER, false);
                    } 
                    else {
                    	// True only for a system attach event. This lets the manager tell a
                    	// freshly plugged device from a reconnect broadcast or a denied permission
                    	// reply.
                    	boolean newlyConnected = action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    	readerManager.setState(UsbCardReader.ReaderState.PERMISSION_REQUIRED, newlyConnected);
                    }
                }
            }
        } 
        else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // Detaching is not handled here
        }
   }
}
