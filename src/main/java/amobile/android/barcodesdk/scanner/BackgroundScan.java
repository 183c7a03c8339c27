/*
 * Reads scan settings from SettingPreference when it is built and chooses the 1D scanner. If that
 * scanner fails to initialize, it uses the 2D scanner instead, then starts that scanner thread and
 * a DispatchString2 thread. Results arrive through the IScannerCallBack methods, and each one
 * stops the scanner first. onDataReady trims the data, removes ignored characters, runs the
 * duplicate filter and adds the prefix and suffix, then sends keys or multicasts. Each callback
 * stores its outcome in shared fields and posts callbackRunnable to a Handler. That runnable fills
 * the clipboard or sends a broadcast, then reports to the BarcodeService through IBackgroundScan.
 */
package amobile.android.barcodesdk.scanner;

import amobile.android.barcodesdk.services.BarcodeService;
import amobile.android.barcodesdk.setting.SettingPreference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

public class BackgroundScan implements IScannerCallBack {
	private final String TAG = "BackgroundScan";

	enum ScannerType {
		scan1d, scan2d
	};

	/**
	 * Bit flags combined into mod_scanner. The constructor adds at most one output bit and at most
	 * one post-action bit, so += gives the same result as OR here.
	 */
	private static final int sc_mod_add_length = 0x2;

	private static final int sc_mod_to_clipboard = 0x10;
	private static final int sc_mod_to_broadcast = 0x20;
	private static final int sc_mod_to_newline = 0x100;
	private static final int sc_mod_to_tabkey = 0x200;
	private static final int sc_mod_upca_12_to_13 = 0x10000000;

	private static final String sc_intent_broadcast_barcode = "BROADCAST_BARCODE";
	private static final String sc_intent_broadcast_barcode_string = "BROADCAST_BARCODE_STRING";
	private static final String sc_intent_broadcast_barcode_type = "BROADCAST_BARCODE_STRING_TYPE";
	
	/**
	 * Built once in the constructor. onDataReady and callbackRunnable then read it to choose
	 * between key dispatch, clipboard and broadcast output.
	 */
	private int mod_scanner = 0;
	private IBackgroundScan ifBackgroundScan = null;
	private ScannerType m_scanType = ScannerType.scan1d;
	private DispatchString2 m_dispatchString = new DispatchString2();
	/**
	 * False when the output setting is 3 or after SetDispatchBarCode(false). It gates both direct
	 * key dispatch and clipboard pasting.
	 */
	private boolean m_dispatchBarCode = true;
	private Context m_parentContext;
	private ClipboardManager m_clipBoard;
	private BarcodeFilter m_filter = null;
	private int m_firstIgnoreChar = 0;
	private int m_IgnoreChars = 0;
	private String m_prefix = "";
	private String m_suffix = "";
	private boolean m_multicast = false;
	/**
	 * Written by onDataReady and read later by callbackRunnable. A repeat inside the filter window
	 * still reaches onScanFinished, but it is not dispatched, pasted, broadcast or multicast.
	 */
	private boolean m_bypassBarcode = false;

	private Scanner1D2 m_scanner1D;
	private Scanner2D4 m_scanner2D;
	
	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that runs the
	 * constructor.
	 */
	private final Handler callBackHandler = new Handler();
	/**
	 * Last callback outcome, shared with callbackRunnable. Non-empty data means success, empty
	 * data with an empty error means timeout, and anything else means error.
	 */
	private String mStrError = "";
	private String mScannedData = "";
	private char mCodeId = 0;

	public BackgroundScan(BarcodeService ifv) {
		Log.d(TAG, "BackgroundScan");

		m_parentContext = ifv.getApplicationContext();
		// A version name ending in D marks a demo build. Such a build writes 10 back as the stored
		// timeout and defaults output to broadcast (2) instead of clipboard (1).
		boolean isDemo = false;
		try {
			final PackageInfo pinfo = m_parentContext.getPackageManager()
					.getPackageInfo(m_parentContext.getPackageName(), 0);
			final String versionName = pinfo.versionName;
			isDemo = versionName.endsWith("D");
		} catch (PackageManager.NameNotFoundException e) {
			isDemo = false;
			e.printStackTrace();
		}

		int timeOut = 0;
		if (isDemo) {
			timeOut = SettingPreference.sGetInt(m_parentContext, "setting_time_out", 10);
			SettingPreference.sSetInt(m_parentContext, "setting_time_out", 10);
		} else {
			timeOut = SettingPreference.sGetInt(m_parentContext, "setting_time_out", 5);
		}
		// One second is added. For example, a stored 5 becomes 6, which reaches the scanner as
		// 6000 ms.
		++timeOut;
		int outputBy = 0;
		if (isDemo) {
			outputBy = SettingPreference.sGetInt(m_parentContext, "setting_output_by", 2);
		} else {
			outputBy = SettingPreference.sGetInt(m_parentContext, "setting_output_by", 1);
		}
		
		final int postActionId = SettingPreference.sGetInt(m_parentContext, "setting_barcode_post_action", 1);
		final int filterSeconds = SettingPreference.sGetInt(m_parentContext, "setting_output_filter", 0);
		m_filter = new BarcodeFilter(filterSeconds);
		m_firstIgnoreChar = SettingPreference.sGetInt(m_parentContext, "setting_first_ignored_char", 0);
		m_IgnoreChars = SettingPreference.sGetInt(m_parentContext, "setting_ignored_chars", 0);
		m_prefix = SettingPreference.sGetString(m_parentContext, "setting_barcode_prefix", "");
		m_suffix = SettingPreference.sGetString(m_parentContext, "setting_barcode_suffix", "");
		
		int lightMode = SettingPreference.sGetInt(m_parentContext, "setting_light_mode", 3);
		m_multicast = SettingPreference.sGetBoolean(m_parentContext, "setting_barcode_network_multicast", false);
		final String multicastIpAddress = SettingPreference.sGetString(m_parentContext, "setting_barcode_network_multicast_ipaddr", "232.0.0.1");
		MulticastString.sSetIpAddress(multicastIpAddress);
		final int multicastPort = SettingPreference.sGetInt(m_parentContext, "setting_barcode_network_multicast_port", Integer.valueOf("8226"));
		MulticastString.sSetPort(multicastPort);
		
		// Post action 1 sends char 10 (line feed) to the multicast helper, 2 sends char 9 (tab),
		// and 0 or any other value sends char 0, because default shares case 0.
		switch (postActionId) {
		default:
		case 0: {
			final char c = 0;
			MulticastString.sSetPostAction(c);
		}
			break;
		case 1: {
			final char c = 10;
			MulticastString.sSetPostAction(c);
		}
			break;
		case 2: {
			final char c = 9;
			MulticastString.sSetPostAction(c);
		}
			break;
		}
		
		Log.d(TAG, "Time Out = " + timeOut);
		Log.d(TAG, "Light Mode = " + lightMode);
		Log.d(TAG, "Output By = " + outputBy);
		Log.d(TAG, "Post Action ID = " + postActionId);
		Log.d(TAG, "Filter Seconds = " + filterSeconds);
		Log.d(TAG, "First ignore char = " + m_firstIgnoreChar);
		Log.d(TAG, "Ignore chars = " + m_IgnoreChars);
		Log.d(TAG, "Bar code prefix = " + m_prefix);
		Log.d(TAG, "Bar code suffix = " + m_suffix);
		Log.d(TAG, "Network Multicast = " + m_multicast);
		Log.d(TAG, "Network Multicast IP = " + multicastIpAddress);
		Log.d(TAG, "Network Multicast Port = " + multicastPort);
		
		// Output 1 sets the clipboard bit, 2 sets the broadcast bit and 3 turns dispatch off. Any
		// other value leaves mod_scanner unchanged, so onDataReady sends the data as keys through
		// m_dispatchString.
		switch (outputBy) {
		default: {
		}
			break;
		case 1: {
			mod_scanner += sc_mod_to_clipboard;
		}
			break;
		case 2: {
			mod_scanner += sc_mod_to_broadcast;
		}
			break;
		case 3: {
			m_dispatchBarCode = false;
		}
			break;
		}

		// Unknown post-action values fall into case 0 and add no bit.
		switch (postActionId) {
		default:
		case 0: {
		}
			break;
		case 1: {
			mod_scanner += sc_mod_to_newline;
		}
			break;
		case 2: {
			mod_scanner += sc_mod_to_tabkey;
		}
			break;
		}

		// The clipboard bit is only set for output 1, where dispatch is still true, so m_clipBoard
		// is non-null whenever callbackRunnable finds that bit.
		if (m_dispatchBarCode && (mod_scanner & sc_mod_to_clipboard) > 0) {
			m_clipBoard = (ClipboardManager) ifv.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		ifBackgroundScan = ifv;

		// These dispatcher settings are applied only if dispatch is on at construction. Turning it
		// on later with SetDispatchBarCode does not apply them.
		if (m_dispatchBarCode) {
			m_dispatchString.SetAddLength((mod_scanner & sc_mod_add_length) > 0);
			m_dispatchString.SetNewLine((mod_scanner & sc_mod_to_newline) > 0);
			m_dispatchString.SetTabKey((mod_scanner & sc_mod_to_tabkey) > 0);
			m_dispatchString.SetSuffix(m_suffix);
		}
		// Started in every mode: a client may enable dispatch later (SetDispatchBarCode).
		m_dispatchString.start();

		// Fall back to the 2D scanner when no 1D scanner can be initialized
		m_scanner1D = new Scanner1D2(this);
		Thread scanner = null;
		if (!m_scanner1D.Initialize()) {
			m_scanType = ScannerType.scan2d;
			m_scanner2D = new Scanner2D4(this);
			m_scanner2D.SetDebugTag("ScanThread");
			// Light modes outside 0..3 are ignored, leaving the scanner's own mode.
			if (lightMode >= 0 && lightMode <= 3) {
				m_scanner2D.SetLightMode(lightMode);
			}
			// Records the detected scanner in preferences: 2 for the 2D scanner, 1 for the 1D
			// scanner.
			SettingPreference.sSetInt(m_parentContext, "setting_scanner_type", 2);
			m_scanner2D.Initialize();
			m_scanner2D.SetTimeout(timeOut * 1000);
			scanner = m_scanner2D;
		} else {
			m_scanner1D.SetTimeout(timeOut * 1000);
			SettingPreference.sSetInt(m_parentContext, "setting_scanner_type", 1);
			scanner = m_scanner1D;
		}
		// Only the chosen scanner thread is started. From here on, m_scanType decides which
		// scanner Start, Stop, SetTimeOut and Release act on.
		scanner.start();
	}

	/**
	 * Removes m_IgnoreChars characters starting at index m_firstIgnoreChar. With first 0 and count
	 * 3, "ABCDEFG" becomes "DEFG". With first 2 and count 3 it becomes "AB" + "FG" = "ABFG". A
	 * start index at or past the end returns the input unchanged. A count reaching the end keeps
	 * only the part before the start index, and with first 0 returns "".
	 */
	private String ignoreChars(String Argument) {
		final int iCnt = m_IgnoreChars;
		final int firstIgnore = m_firstIgnoreChar;
		final String arg = Argument;
		String ret = arg;
		if (firstIgnore == 0) {
			if (iCnt >= arg.length()) {
				return "";
			} else {
				ret = arg.substring(iCnt, arg.length());
			}
		} else if (firstIgnore < arg.length()) {
			ret = arg.substring(0, firstIgnore);
			if (firstIgnore + iCnt < arg.length()) {
				ret += arg.substring(firstIgnore + iCnt, arg.length());
			}
		}

		return ret;
	}

	public Context GetAccplicationContext() {
		return m_parentContext;
	}

	public int GetScannerMode() {
		return this.mod_scanner;
	}

	public boolean Is1DScanner() {
		return m_scanType == ScannerType.scan1d;
	}

	public boolean IsDispatchBarCode() {
		return m_dispatchBarCode;
	}

	/**
	 * Order: stop scanning, interrupt and release only the active scanner, then interrupt the
	 * dispatcher, then release the multicast instance.
	 */
	public void Release() {
		Log.d(TAG, "Release");
		Stop();
		if (m_scanType == ScannerType.scan1d) {
			if (m_scanner1D != null) {
				m_scanner1D.interrupt();
				m_scanner1D.Release();
			}
		} else {
			if (m_scanner2D != null) {
				m_scanner2D.interrupt();
				m_scanner2D.Release();
			}
		}
		// The dispatcher thread ends with the scanner.
		m_dispatchString.interrupt();
		MulticastString.sReleaseInstance();
	}

	public void SetDispatchBarCode(final boolean enable) {
		m_dispatchBarCode = enable;
	}

	/**
	 * Has no effect on a 1D scanner or for values outside 0..3.
	 */
	public void SetLightMode(int lightMode) {
		if (lightMode >= 0 && lightMode <= 3) {
			if (m_scanType != ScannerType.scan1d) {
				m_scanner2D.SetLightMode(lightMode);
			}
		}
	}

	/**
	 * Converts seconds to milliseconds without the extra second the constructor adds, so 5 gives
	 * 5000 ms here but 6000 ms at construction.
	 */
	public void SetTimeOut(final int timeoutSeconds) {
		if (m_scanType == ScannerType.scan1d) {
			if (m_scanner1D != null) {
				m_scanner1D.SetTimeout(timeoutSeconds * 1000);
			}
		} else {
			if (m_scanner2D != null) {
				m_scanner2D.SetTimeout(timeoutSeconds * 1000);
			}
		}
	}

	public void Start() {
		Log.d(TAG, "Start");
		if (m_scanType == ScannerType.scan1d) {
			if (m_scanner1D != null) {
				m_scanner1D.Start();
			}
		} else {
			if (m_scanner2D != null) {
				m_scanner2D.Start();
			}
		}
	}

	public void Stop() {
		Log.d(TAG, "Stop");
		if (m_scanType == ScannerType.scan1d) {
			if (m_scanner1D != null) {
				m_scanner1D.Stop();
			}
		} else {
			if (m_scanner2D != null) {
				m_scanner2D.Stop();
			}
		}
	}

	@Override
	public void onDataReady(String Data, char dw3) {
		Log.d(TAG, Data + ", " + dw3);
		Stop();
		String scanData = Data;
		char codeId = dw3;
		// A trailing CRLF is dropped, so "123\r\n" becomes "123".
		if (scanData.endsWith("\r\n")) {
			scanData = scanData.substring(0, scanData.length() - 2);
		}
		// With the UPC-A bit set and code id 'c', a leading 0 turns 12 digits into 13.
		if ((mod_scanner & sc_mod_upca_12_to_13) == sc_mod_upca_12_to_13) {
			if (codeId == 'c') {
				scanData = "0" + scanData;
			}
		}

		if (m_IgnoreChars > 0) {
			scanData = ignoreChars(scanData);
			Log.d(TAG, "Ignored : " + scanData);
		}
		
		// The filter sees the data after characters are ignored but before the prefix and suffix
		// are added, so duplicates are compared on the bare code.
		if (m_filter.DoFilter(scanData)) {
			m_bypassBarcode = false;
		} else {
			m_bypassBarcode = true;
		}

		if (m_prefix.length() > 0) {
			scanData = m_prefix + scanData;
		}
		
		if (m_suffix.length() > 0) {
			scanData = scanData + m_suffix;
		}

		// Keys are sent here only in plain key mode. Clipboard and broadcast output happen later
		// in callbackRunnable.
		if (m_dispatchBarCode && (mod_scanner & sc_mod_to_clipboard) == 0
				&& (mod_scanner & sc_mod_to_broadcast) == 0 && !m_bypassBarcode) {
			Log.d(TAG, "Dispatch Key Event - " + scanData);
			m_dispatchString.DispatchString(scanData);
		}

		if (m_multicast && !m_bypassBarcode) {
			Log.d(TAG, "Multicast String - " + scanData);
			final String dataCopy = scanData;
			// Each accepted scan starts its own thread to send through the MulticastString
			// instance. dataCopy is final so the Runnable can capture it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					MulticastString multi = MulticastString.sGetInstance(m_parentContext.getApplicationContext());
					multi.Send(dataCopy);
				}
			}).start();
		}
		
		// Clearing mStrError and filling mScannedData makes callbackRunnable take its success
		// path.
		mStrError = "";
		mScannedData = scanData;
		mCodeId = codeId;
		callBackHandler.post(callbackRunnable);
	}

	@Override
	public void onError(String strError) {
		Log.d(TAG, "onError - " + strError);
		Stop();
		mStrError = strError;
		mScannedData = "";
		callBackHandler.post(callbackRunnable);
	}

	@Override
	public Context onGetContext() {
		return m_parentContext;
	}

	@Override
	public void onTimeOut() {
		Log.d(TAG, "onTimeOut");
		Stop();
		mStrError = "";
		mScannedData = "";
		callBackHandler.post(callbackRunnable);
	}

	/**
	 * Runs on the Handler's thread and reads the fields the last callback wrote. Bypassed
	 * duplicates go straight to onScanFinished. Otherwise the data goes to the clipboard (then
	 * pasted with Enter, Tab or Ctrl+V as configured) or to a broadcast, and only then to
	 * onScanFinished.
	 */
	final Runnable callbackRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScannedData.length() > 0) {
				String scanData = mScannedData;

				if (m_bypassBarcode) {
					Log.d(TAG, "In Handler, identical bar code - " + scanData);
					ifBackgroundScan.onScanFinished(scanData);

				} else {
					Log.d(TAG, "In Handler, " + scanData);
					// Only one output bit can be set, so clipboard and broadcast never both run.
					if ((mod_scanner & sc_mod_to_clipboard) > 0) {
						if (m_dispatchBarCode) {
							ClipData clipData = ClipData.newPlainText("BackgroundScan", scanData);
							m_clipBoard.setPrimaryClip(clipData);
							if ((mod_scanner & sc_mod_to_newline) > 0) {
								m_dispatchString.PasteWithEnter();
							} else if ((mod_scanner & sc_mod_to_tabkey) > 0) {
								m_dispatchString.PasteWithTab();
							} else {
								m_dispatchString.DispatchCtrlV();
							}
						}
					} else if ((mod_scanner & sc_mod_to_broadcast) > 0) {
						Intent intent = new Intent(sc_intent_broadcast_barcode);
						intent.putExtra(sc_intent_broadcast_barcode_string, scanData);
						// The code id is sent as a char extra next to the barcode string.
						intent.putExtra(sc_intent_broadcast_barcode_type, mCodeId);
						m_parentContext.sendBroadcast(intent);
					}
					
					Log.d(TAG, "In Handler, Call back data");
					ifBackgroundScan.onScanFinished(scanData);
				}
			} else {
				if (mStrError.length() == 0) {
					Log.d(TAG, "In Handler, Time Out");
					ifBackgroundScan.onScanTimeout();
				} else {
					Log.d(TAG, "In Handler, " + mStrError);
					ifBackgroundScan.onScanError(mStrError);
				}
			}
		}
	};
}
