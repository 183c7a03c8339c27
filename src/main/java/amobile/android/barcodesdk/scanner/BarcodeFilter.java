/*
 * Suppresses a barcode repeated within a set number of seconds of its last accepted read. DoFilter
 * returns true to accept a code, then records that code and the time.
 */
package amobile.android.barcodesdk.scanner;

public class BarcodeFilter {
	private int mMilliSeconds = 0;
	private String mLastBarcode = "";
	private long mLastTimeStamp = 0;

	public BarcodeFilter(final int seconds) {
		// Values outside 0..5, and 0 itself, turn filtering off. For example, 3 gives a 3000 ms
		// window.
		if (seconds < 0 || seconds > 5) {
			mMilliSeconds = 0;
		} else {
			mMilliSeconds = seconds * 1000;
		}
	}

	public boolean DoFilter(String barcode) {
		if (mMilliSeconds == 0) {
			return true;
		}
		
		boolean bOutput = false;
		
		long currentTimeStamp;
		// A timestamp of 0 means nothing has been accepted yet. Rejected reads keep the old
		// timestamp, so repeats every second with a 3 s window are accepted again 3 s after the
		// last accepted read.
		if (mLastTimeStamp == 0) {
			currentTimeStamp = System.currentTimeMillis();
			bOutput = true;
		} else {
			if (barcode.equals(mLastBarcode)) {
				currentTimeStamp = System.currentTimeMillis();
				long delta = currentTimeStamp - mLastTimeStamp;
				if (delta >= mMilliSeconds) {
					bOutput = true;
				} else {
					bOutput = false;
				}
			} else {
				currentTimeStamp = System.currentTimeMillis();
				bOutput = true;
			}
		}
		
		if (bOutput) {
			mLastTimeStamp = currentTimeStamp;
			mLastBarcode = barcode;
		}
		
		return bOutput;
	}
}
