/*
 * Powers a card slot on a background thread and tells the UsbCardReader on the UI thread whether
 * an ATR came back. Only the first request passed to execute is used.
 */
package com.mivolix.android.transitcheck.reader;

import android.os.AsyncTask;
import android.util.Log;

import com.mivolix.android.transitcheck.usb.UsbCardReader;

import java.util.Arrays;

/**
 * Task for obtaining an ATR from the card
 */
public class AtrTask extends AsyncTask<AtrTask.AtrRequest, Void, AtrTask.AtrResult> {
	private static final String logTag = AtrTask.class.getSimpleName();
	private UsbCardReader manager;

	public AtrTask(UsbCardReader manager) {
		this.manager = manager;
	}
	
	@Override
	protected AtrResult doInBackground(AtrRequest... params) {
		AtrResult result = new AtrResult();
		try {
			// power returns the card's ATR bytes. Any exception is kept in the result rather than
			// thrown, so onPostExecute can report it.
			result.atr = manager.getReader().power(params[0].slot, params[0].mode);
		} catch (Exception e) {
			if(e.getMessage() != null) {
				Log.e(logTag, e.getMessage());
			}
			result.error = e;
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(AtrResult result) {
		// An error reports false to onWarmResetDone and a non-null ATR reports true. A null ATR
		// with no error is only logged, so the manager gets no callback in that case.
		if(result.error != null) {
			if(result.error.getMessage() != null) {
				Log.e(logTag, "Error: " + result.error.toString());
			}
			manager.onWarmResetDone(false);
		} else {
			if(result.atr != null) {
				manager.onWarmResetDone(true);
				Log.i(logTag, "ATR: " + Arrays.toString(result.atr));
			}
			else {
				Log.e(logTag, "ATR: None");
			}
		}
	}

	class AtrResult {
		byte[] atr;
		Exception error;
	}
	
	/**
	 * Parameters of an ATR request.
	 */
	public static class AtrRequest {
		public int slot;
		public int mode;
	}

}
