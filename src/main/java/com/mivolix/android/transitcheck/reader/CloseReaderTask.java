/*
 * Closes the reader's USB connection off the UI thread, then logs on the UI thread that it was
 * closed. The close is not checked, so the log appears in every case.
 */
package com.mivolix.android.transitcheck.reader;

import android.os.AsyncTask;
import android.util.Log;

import com.acs.smartcard.Reader;

/**
 * Task for closing a USB connection with the reader
 */
public class CloseReaderTask extends AsyncTask<Void, Void, Void> {
	private static final String logTag = CloseReaderTask.class.getSimpleName();
	private Reader reader;
	
	public CloseReaderTask(Reader reader) {
		this.reader = reader;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		reader.close();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		Log.i(logTag + "/ReaderManager", "Closed USB Reader");
	}
}
