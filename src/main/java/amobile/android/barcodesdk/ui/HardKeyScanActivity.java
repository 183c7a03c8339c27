/*
 * Launches a short-lived activity that binds to the barcode service, sends it one scan command
 * through a Messenger, and finishes at once without showing anything. onCreate builds a shared
 * reply Messenger and starts the bind. The ServiceConnection callback then chooses the command and
 * calls sendCommand, which tags the message with the reply Messenger and a stored scanning id.
 * Binding state, the service Messenger and the reply Messenger are static, so they outlive each
 * instance. The scanning flag and id live in SharedPreferences named by TAG, and results arrive on
 * ResultHandler.
 */
package amobile.android.barcodesdk.ui;

import amobile.android.barcodesdk.setting.SettingPreference;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;

public class HardKeyScanActivity extends Activity {
	private static final String	TAG = "HardKeyScanActivity";
	private ServiceConnection	m_serviceConnection;
	/**
	 * Set by onDestroy. onServiceConnected reads it to release a binding whose activity has
	 * already finished.
	 */
	private boolean				m_destroyed;
	private static Messenger	s_theService;
	private static boolean		s_isBound;
	private static Messenger	s_resultMessenger;

	/**
	 * Request and result counters, used only in log lines.
	 */
	private static int s_reqSeq = 0;
	private static int s_resSeq = 0;

	public HardKeyScanActivity() {
		super();
		m_serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, "connected");

				s_theService = new Messenger(service);
				s_isBound = true;

				Log.d(TAG, "Start Scan : " + s_reqSeq++);
				// Read on each connect, so a changed setting applies to the next key press; 5 is
				// used when the setting is unset.
				int setting = SettingPreference.sGetInt(HardKeyScanActivity.this, "setting_time_out", 5);

				// a time-out setting of 10 makes the hard key toggle scanning on and off
				if (setting == 10) {
					SharedPreferences pref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
					if (pref.getBoolean("scanning", false)) {
						sendCommand("stopScanh");
						pref.edit().putBoolean("scanning", false).commit();
					}
					else {
						sendCommand("startScanh");
						pref.edit().putBoolean("scanning", true).commit();
					}
				} else {
					sendCommand("startScanh");
				}

				// s_isBound only turned true above, so onDestroy skipped unbinding if it ran
				// first; the connection is released here after the command has gone out.
				if (m_destroyed) {
					try {
						unbindService(this);
					} catch (IllegalArgumentException e) {
						Log.d(TAG, e.getMessage());
					}
					s_isBound = false;
				}
			};

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "discoonected");
				s_theService = null;
				s_isBound = false;
			};
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		if (s_resultMessenger == null) {
			s_resultMessenger = new Messenger(new ResultHandler());
			if (s_resultMessenger == null) {
				return;
			}
		}

		// Skipped while an earlier instance's bind is still held, and then this instance sends no
		// command.
		if (s_isBound == false) {
			Intent theIntent = new Intent("amobile.android.barcodesdk.services.BarcodeService").setPackage(getPackageName());
			bindService(theIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Finishing here usually makes onDestroy run before onServiceConnected, which is the order
		// the m_destroyed check handles.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		m_destroyed = true;

		if (s_isBound == true) {
			try {
				unbindService(m_serviceConnection);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, e.getMessage());
			}
			s_isBound = false;
			// The next onCreate builds a new reply Messenger, so the next startScanh stores a
			// different scanning-id. Kept while a bind is pending: onServiceConnected replies to it.
			s_resultMessenger = null;
		}

		super.onDestroy();
	}

	public void sendCommand(String theCommand) {
		if (s_isBound == false) {
			return;
		}

		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("Barcode.Service.cmd", theCommand);
		msg.replyTo = s_resultMessenger;

		SharedPreferences pref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// startScanh records the reply Messenger's string form as the scanning id. Any other
		// command, such as stopScanh, carries the last recorded id back to the service, and it is
		// dropped unsent if no start was ever recorded.
		if (theCommand.equals("startScanh")) {
			String id = msg.replyTo.toString();
			pref.edit().putString("scanning-id", id).commit();
		} else {
			String id = pref.getString("scanning-id", null);
			if (id == null) {
				return;
			}
			bundle.putString("scanning-id", id);
		}

		msg.setData(bundle);

		try {
			// Non-null here because onServiceConnected sets it together with s_isBound. A
			// RemoteException is only printed, and the command is lost.
			s_theService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// In toggle mode, a result (not the service's reply to a command) clears the flag, so
			// the next key press starts a scan instead of stopping one.
			int setting = SettingPreference.sGetInt(HardKeyScanActivity.this, "setting_time_out", 5);
			if (setting == 10 && !msg.getData().getString("Barcode.Service.data", "").contains("Reply to : ")) {
				SharedPreferences pref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
				pref.edit().putBoolean("scanning", false).commit();
			}

			Bundle data = msg.getData();
			String bc = data.getString("Barcode.Service.data");
			Log.d(TAG, "ResultHandler : " + bc + "(" + s_resSeq++ + ")");
		}
	}
}
