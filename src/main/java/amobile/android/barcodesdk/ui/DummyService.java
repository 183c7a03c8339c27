/*
 * Keeps a bound Messenger connection to this package's barcode service while the screen is on, and
 * drops it when the screen is off or a camera or settings activity is on top. onCreate and onStart
 * check the screen state and either connect or disconnect; when the screen is on they also
 * schedule trackCameraUI. trackCameraUI polls the top running activity every 500 ms and compares
 * it with camera packages stored in preferences. Connecting also registers the media button
 * receiver and publishes the instance through sGetInstance, and disconnecting undoes both. On the
 * four listed models, connect and disconnect return without doing anything.
 */
package amobile.android.barcodesdk.ui;

import amobile.android.barcodesdk.setting.SettingPreference;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class DummyService extends Service
{
	/**
	 * Delay in milliseconds between polls; each run of trackCameraUI reposts itself with this
	 * delay.
	 */
	private static final int sc_interval = 500;

	private Handler m_timerHandler = new Handler();

	/**
	 * Set only in onServiceConnected, so connect and disconnect treat a non-null value as the
	 * bound flag.
	 */
	private Messenger m_theService = null;

	/**
	 * Set by onStart when the screen is on, so the next poll restores the Fly Scan Button once and
	 * then clears it.
	 */
	private static boolean s_wakeUp = false;
	/**
	 * True while a camera activity was last seen on top; the first later poll showing any activity
	 * other than FlyScanButton reconnects and restores the button.
	 */
	private static boolean m_cameraUI = false;
	/**
	 * Makes disableFlyScanButton run only once per camera session, and only when the camera was
	 * not launched through setting_camera_launch.
	 */
	private static boolean m_cameraUI_external = false;
	/**
	 * Remembers that a settings activity was on top, so leaving it reconnects exactly once.
	 */
	private static boolean s_setting = false;
	private static boolean sGT500 = false;

	// Set while the media button receiver is registered
	private static DummyService sThis;

	/**
	 * Non-null only between registerMediaButtonRecv(true) and (false), so callers must check for
	 * null.
	 */
	public static DummyService sGetInstance() {
		return sThis;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Returning null means a bind gets no IBinder and onServiceConnected is not called; the
		// bind only keeps the service created.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("DummyService", "onCreate");

		// Screen on and off broadcasts reach only receivers registered at runtime, which is why
		// this one is registered in code.
		BroadcastReceiver broadCastReceiver = new ScreenOnOffReceiver();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(broadCastReceiver, intentFilter);
		String model = Build.MODEL;

		if ((model.equals("GT-500")) || (model.equals("GT-510"))|| (model.equals("zphone6735_65u_l")) || (model.equals("zphone6735_66t_l1")))
		{
			sGT500 = true;
		}

		PowerManager pm= (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Polling starts only with the screen on; otherwise nothing is scheduled until onStart
		// runs.
		if(pm.isScreenOn()){
			Log.d("DummyService", "Screen State - On");
			// Connect barcode service
			connectBarcodeService();
			m_timerHandler.postDelayed(trackCameraUI, sc_interval);
		}else{
			Log.d("DummyService", "Screen State - Off");
			// Disconnect barcode service
			disconnectBarcodeService();
		}
	}

	@Override
	public void onDestroy()
	{
		Log.d("DummyService", "onDestroy");
		SettingPreference.sSetString(this, "screen_state","on");
		// Polling stops before unbinding so that a queued run cannot rebind after teardown.
		m_timerHandler.removeCallbacks(trackCameraUI);
		disconnectBarcodeService();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d("DummyService", "onStart - enter");
		// Screen on
		PowerManager pm= (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The screen state at the moment of each startService call decides between connecting and
		// disconnecting.
		if(pm.isScreenOn()){
			Log.d("DummyService", "Screen On");
			if (!sGT500)
			{
				// Connect barcode service
				connectBarcodeService();
			}
			//start tracking foreground activity for camera
			s_wakeUp = true;
			m_timerHandler.postDelayed(trackCameraUI, sc_interval);
		}else{
			Log.d("DummyService", "Screen Off");
			// Disconnect barcode service
			m_timerHandler.removeCallbacks(trackCameraUI);
			disableFlyScanButton();
			if (!sGT500)
			{
				disconnectBarcodeService();
			}
		}
		Log.d("DummyService", "onStart - exit");
	}

	private Runnable trackCameraUI = new Runnable()
	{

		@Override
		public void run()
		{
			PowerManager pm= (PowerManager) getSystemService(Context.POWER_SERVICE);
			if(pm.isScreenOn()){
				//track foreground activity
				ActivityManager am = (ActivityManager)getApplication().getSystemService(Context.ACTIVITY_SERVICE);
				if(am != null)
				{
					// Only index 0 is used. ComponentName.toString yields
					// "ComponentInfo{package/class}", so the contains checks below match package
					// or class names.
					List<ActivityManager.RunningTaskInfo> activitys = am.getRunningTasks(3);
					if(activitys != null && !activitys.isEmpty()){
						String mainActivity = activitys.get(0).topActivity.toString();
						if(mainActivity != null){
							Log.d("DummyService", "UI : "+mainActivity);
							String cameraSel = SettingPreference.sGetString(DummyService.this, "setting_camera_3rdparty_pkg", "");
							// With no third-party camera set, any top activity whose name contains
							// CameraLaunch counts as the camera.
							if(cameraSel == null || cameraSel.length() == 0)
								cameraSel = "CameraLaunch";
							String camera = SettingPreference.sGetString(DummyService.this, "setting_camera_pkg", "");
							if(mainActivity.contains("amobile.android.barcodesdk.setting")){
								s_setting = true;
								disconnectBarcodeService();
							}
							else if(s_setting){
								s_setting = false;
								connectBarcodeService();
							}
							//camera Shortcut app & external camera app exist in foreground ?
							if(mainActivity.contains(cameraSel) || (camera != null && camera.length() >0 &&mainActivity.contains(camera))){
								disconnectBarcodeService();
								if(!m_cameraUI_external && !SettingPreference.sGetBoolean(DummyService.this, "setting_camera_launch", false))
								{
									m_cameraUI_external = true;
									disableFlyScanButton();
								}
								m_cameraUI = true;
							}
							else{
								boolean bStartNormalPos = false;
								// Example: the camera was on top and the next poll shows the
								// launcher, so the service reconnects and the button is restored.
								// If FlyScanButton is on top, the restore waits.
								if(m_cameraUI && !mainActivity.contains("FlyScanButton")){  
									connectBarcodeService();
									bStartNormalPos = true;
								}
								else if(mainActivity.contains("amobile.android.barcodesdk.setting.SettingActivity") || mainActivity.contains("amobile.android.barcodesdk.ui.app.APPPickerActivity") || !s_wakeUp)
								{
									bStartNormalPos = false;
								}else{
									s_wakeUp = false;
									bStartNormalPos = true;
								}
								//restore the Fly Scan Button after the camera left the foreground or after wake-up
								if(bStartNormalPos){
									m_cameraUI_external = false;
									SettingPreference.sSetBoolean(DummyService.this, "setting_camera_launch", false);
									// This uses the same file and key as FlyScanButtonActivity. A
									// false value means the button was hidden, so it is set back
									// to true and the activity is relaunched; otherwise only the
									// dashboard service is restarted, and only if it is enabled.
									final SharedPreferences sharedPreferences = getSharedPreferences(FlyScanButtonActivity.scPreferenceName, 0);
									boolean visible = sharedPreferences.getBoolean(FlyScanButtonActivity.scStateKey, true);
									if(!visible){
										sharedPreferences.edit().putBoolean(FlyScanButtonActivity.scStateKey, true).commit();
										startFlyScanButton();
									}
									else{
										if(SettingPreference.sGetBoolean(DummyService.this, "setting_camera_button", false)){
											Intent si = new Intent(DummyService.this, AMDashBoardSevice.class);
											startService(si);
										}
									}
									m_cameraUI = false;
								}
							}
						}
					}
				}
			}
			
			// Reposts whether or not the screen is on, so polling continues until removeCallbacks
			// runs.
			m_timerHandler.postDelayed(this, sc_interval);
		}

	};

	//Keyevent Utils
	public void SendCommand(String buffer) {
		// Commands sent before onServiceConnected, or after a disconnect, are dropped without
		// notice.
		if (m_theService == null)
			return;
		// send barcode command
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putString("Barcode.Service.cmd", buffer);
		msg.setData(b);
		// No replyTo is set, so the barcode service has no Messenger to answer through.
		msg.replyTo = null;
		try {
			m_theService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return;
	}

	private void connectBarcodeService() {
		if (sGT500)
			return;
		if (m_theService != null)
		{
			return;
		}

		// The explicit package lets the action resolve inside this app; bindService rejects purely
		// implicit intents from Android 5 onward.
		Intent i = new Intent("amobile.android.barcodesdk.services.BarcodeService").setPackage(getPackageName());
		bindService(i, m_serviceConnection, Context.BIND_AUTO_CREATE);
		registerMediaButtonRecv(true);
	}


	private ServiceConnection m_serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			m_theService = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			m_theService = null;
		}
	};

	private void disconnectBarcodeService()
	{
		if(sGT500) return;
		if (m_theService != null)
		{
			registerMediaButtonRecv(false);
			// unbindService throws IllegalArgumentException when the connection is not registered;
			// here it is only logged.
			try {
				unbindService(m_serviceConnection);
			} catch (IllegalArgumentException t) {
				Log.d("DummyService", t.getMessage());
			}
			m_theService = null;
		}
	}

	private void registerMediaButtonRecv(boolean value)
	{
		AudioManager aManager = (AudioManager)getSystemService (Context.AUDIO_SERVICE);
		ComponentName cName = new ComponentName (getPackageName (), MediaButtonBroadcastReceiver.class.getCanonicalName ());
		if(value){
			sThis = this;
			aManager.registerMediaButtonEventReceiver (cName);
		}
		else{
			sThis = null;
			aManager.unregisterMediaButtonEventReceiver (cName);
		}
	}
	
	private void startFlyScanButton()
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getPackageName(),"amobile.android.barcodesdk.ui.FlyScanButtonActivity"));
		intent.setAction(Intent.ACTION_MAIN);
		// Starting from a service context needs NEW_TASK; CLEAR_TASK makes the activity begin in a
		// fresh task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			startActivity(intent);
		}catch(ActivityNotFoundException t)
		{
			Log.d("DummyService", t.getMessage());
		}
	}
	
	private void disableFlyScanButton()
	{
		stopService(new Intent(this, AMDashBoardSevice.class));
		stopService(new Intent(this, ButtonService.class));
	}
}
