package com.mivolix.android.transitcheck.reader;

import android.os.AsyncTask;
import android.util.Log;

import d.a.a.i_2;

/**
 * Task for closing a USB connection with the reader
 */
public class CloseReaderTask extends AsyncTask<Void, Void, Void> {
	private static final String logTag = CloseReaderTask.class.getSimpleName();
	private i_2 reader;
	
	public CloseReaderTask(i_2 reader) {
		this.reader = reader;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		reader.p();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		Log.i(logTag + "/ReaderManager", "Closed USB Reader");
	}
}
