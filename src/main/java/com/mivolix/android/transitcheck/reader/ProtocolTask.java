/*
 * Sets the communication protocol for a card slot in the background. It then tells the
 * UsbCardReader through onProtocolSet whether that worked.
 */
package com.mivolix.android.transitcheck.reader;

import android.os.AsyncTask;
import android.util.Log;

import com.mivolix.android.transitcheck.usb.UsbCardReader;

/**
 * Task for setting the protocol to use with the card during communication
 */
public class ProtocolTask extends AsyncTask<ProtocolTask.ProtocolRequest, Void, ProtocolTask.ProtocolResult> {
	private static final String logTag = ProtocolTask.class.getSimpleName();
	private UsbCardReader manager;

	public ProtocolTask(UsbCardReader manager) {
		this.manager = manager;
	}
	
	@Override
	protected ProtocolResult doInBackground(ProtocolRequest... params) {
		ProtocolResult result = new ProtocolResult();
		try{
			// setProtocol returns the protocol now in use. An exception leaves protocol at 0 and
			// is kept in error.
			result.protocol = manager.getReader().setProtocol(params[0].slot, params[0].mode);
		} catch (Exception e) {
			result.error = e;
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(ProtocolResult result) {
		if(result.error != null) {
			Log.e(logTag, result.error.toString());
			manager.onProtocolSet(false);
		} else {
			String protocolString;
			// The value is mapped for the log only: 1 is T=0, 2 is T=1, and anything else is shown
			// as Unknown. Success is reported to the manager whichever value came back.
			switch (result.protocol){
			case 1:
				protocolString = "T=0";
				break;
			case 2:
				protocolString = "T=1";
				break;
			default:
				protocolString = "Unknown";
			}
			Log.i(logTag, "Active Protocol: " + protocolString);
			manager.onProtocolSet(true);
		}
	}
	
	public class ProtocolResult {
		public int protocol;
		public Exception error;
	}
	
	/**
	 * Parameters of a protocol request.
	 */
	public static class ProtocolRequest {
		public int slot;
		public int mode;
	}

}
