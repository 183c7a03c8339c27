/*
 * Opens the reader over USB for the given device in the background, then logs either the reader
 * name or the failure on the UI thread.
 */
package com.mivolix.android.transitcheck.reader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.acs.smartcard.Reader;

/**
 * Task for opening a USB connection with the reader
 */
public class OpenReaderTask extends AsyncTask<UsbDevice, Void, Exception> {

	private static final String logTag = OpenReaderTask.class.getSimpleName();
	private Reader reader;
	
	public OpenReaderTask(Reader reader, UsbManager usbManager) {
		this.reader = reader;
	}
	
	@Override
	protected Exception doInBackground(UsbDevice... params) {
		Exception exception = null;
		try {
			// Only the first device is used. A failure is returned as the task result instead of
			// thrown, so onPostExecute can log it.
			reader.open(params[0]);
		} catch (Exception e) {
			exception = e;
		}
		
		return exception;
	}
	
	@Override
	protected void onPostExecute(Exception e) {
		if(e != null) {
			Log.e(logTag, e.toString());
		} else {
			Log.i(logTag, "Opened Reader: " + reader.getReaderName());
		}
	}
}
