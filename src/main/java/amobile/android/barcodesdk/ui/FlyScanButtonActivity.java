/*
 * Headless activity that reads its intent action to show, hide or tear down the floating scan
 * button and its notification, then finishes. Each action starts or stops ButtonService
 * (ButtonServiceGT500 on the listed models) and AMDashBoardSevice. Button visibility is stored in
 * the FLY_SCAN_BUTTON preference file under STATE_BOOLEAN, which DummyService also reads and
 * resets. The notification's exit action and startMySelf relaunch this same activity with new
 * actions, so state passes between launches through preferences rather than fields. onCreate also
 * binds DummyService through the application context so that it gets created.
 */
package amobile.android.barcodesdk.ui;

import amobile.android.barcodesdk.setting.SettingActivity;
import amobile.android.barcodesdk.setting.SettingPreference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;

public class FlyScanButtonActivity extends Activity {
	
	/**
	 * Key under which onCreate stores the result of the model check through SettingPreference.
	 */
	public static final String scGT500Key = "GT500_KEY";

	/**
	 * Serves both as the SharedPreferences file name and as the notification channel id.
	 */
	public static final String scPreferenceName = "FLY_SCAN_BUTTON";
	/**
	 * True means the button is shown; readers default to true when the key has never been written.
	 */
	public static final String scStateKey = "STATE_BOOLEAN";
	public static final String scCameraPkgKey = "CAMERA_PKG_KEY";
	/**
	 * A fixed id lets notify replace, and cancel remove, the same notification.
	 */
	public static final int scNotificationID = 82268558;
	
	private static boolean sGT500 = false;

	private void buildNotification(boolean stop) {
		boolean bOneShot = !SettingPreference.sGetBoolean(this, "setting_consecutive", false);
		String notoficationName = getNotoficationName();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, scPreferenceName);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(notoficationName);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		String status = "";
		// When stop is false the text shows one-shot or consecutive mode from setting_consecutive;
		// when stop is true it shows the prompt to turn the button back on.
		status = !stop ? getResources().getString(bOneShot ? R.string.app_scan_oneshot : R.string.app_scan_consecutive): getResources().getString(R.string.app_todo_turnon);
		builder.setContentText(status);
		Intent intentExit = new Intent(this,FlyScanButtonActivity.class);
		intentExit.setAction("action_exit");
		intentExit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The Exit button relaunches this activity with action_exit; FLAG_ONE_SHOT lets the
		// pending intent fire only once.
		PendingIntent pendingIntentExit = PendingIntent.getActivity(this, 0, intentExit, PendingIntent.FLAG_ONE_SHOT);
		builder.addAction(R.drawable.exit, getResources().getString(R.string.app_exit), pendingIntentExit);
		android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels are required from API 26; creating an existing channel again only
		// updates its name.
		if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new android.app.NotificationChannel(scPreferenceName, notoficationName, android.app.NotificationManager.IMPORTANCE_HIGH));
		nm.notify(scNotificationID,builder.build());
	}

	private void cancelNotification() {
		((android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(scNotificationID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String str;
		String model = Build.MODEL;
		if ((model.equals("GT-500")) || (model.equals("GT-510")) || (model.equals("zphone6735_65u_l")) || (model.equals("zphone6735_66t_l1")))
		{
			sGT500 = true;
		}
		SettingPreference.sSetBoolean(this, scGT500Key, sGT500);

		// When the name from getNotoficationName has no uppercase O, the manufacturer or model
		// must be one of those listed, or the process exits before anything is bound.
		if (!(getNotoficationName().contains("O")))
		{
			// Only supported manufacturers and models
			str = Build.MANUFACTURER;
			Log.d("FlyScanButtonActivity", "check = " + str);
			if ((( str.equals("G0550")) || (str.equals("AMOBILE")) || (str.equals("ARBOR")) || (str.equals("DASH5A1")) || (model.equals("arbor82_6128"))) == false)
			{
				// Force app to exit.
				System.exit(0);
				return;
			}
		}

		// Binding through the application context outlives this activity's finish; since
		// DummyService.onBind returns null, the callbacks stay empty.
		Intent intent = new Intent("amobile.android.barcodesdk.ui.DummyService").setPackage(getPackageName());
		getApplicationContext().bindService(intent, m_serviceConnection,Context.BIND_AUTO_CREATE);

		final SharedPreferences sharedPreferences = getSharedPreferences(scPreferenceName, 0);
		boolean visible = sharedPreferences.getBoolean(scStateKey,true);

		String action = getIntent().getAction();
		Log.d("FlyScanButtonActivity", "action = "+action);
		
		// Both actions stop the dashboard service, and they stop the button service only when the
		// stored state is hidden.
		if(("action_exit".equals(action)) || ("action_camera".equals(action)))
		{
			stopService(new Intent(this, AMDashBoardSevice.class));
			if(!visible)
			{
				Intent si;
				if (!sGT500)
				{
					si = new Intent(this, ButtonService.class);
				}
				else
				{
					Log.e("FlyScanButtonActivity", "stopService1");
					si = new Intent(this, ButtonServiceGT500.class);
				}
				stopService(si);
			}
			// finish does not return early, so the camera launch and the exit handling below still
			// run.
			finish();
			if("action_camera".equals(action))
				startExternalApp();
			// Exit stores visible as true and setting_fly_button_visible as false. A later
			// ACTION_MAIN launch therefore computes visible as false and starts hidden.
			if("action_exit".equals(action)){
				cancelNotification();
				sharedPreferences.edit().putBoolean(scStateKey,true).commit();
				SettingPreference.sSetBoolean(this, "setting_fly_button_visible", false);
				System.exit(0);
			}
		}
		else if("action_setting".equals(action)){
			stopService(new Intent(this, AMDashBoardSevice.class));
			Intent si;
			if (!sGT500)
			{
				si = new Intent(this, ButtonService.class);
			}
			else
			{
				Log.e("FlyScanButtonActivity", "stopService2");
				si = new Intent(this, ButtonServiceGT500.class);
			}
			
			stopService(si);
			
			// State is stored as visible before any password prompt, which decides what
			// startMySelf toggles to if the dialog is cancelled.
			sharedPreferences.edit().putBoolean(scStateKey,true).commit();
			SettingPreference.sSetBoolean(this, "setting_fly_button_visible", false);
			cancelNotification();
			final SharedPreferences settingPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String pass = settingPreferences.getString("management_password", "");
			// An empty management password skips the dialog and opens settings directly.
			if(pass.length() > 0)
			{
				showPasswordDialog(getResources().getString(R.string.password_dialog_title), action);
			}
			else
			{
				stopService(new Intent(this, AMDashBoardSevice.class));
				Intent sip;
				if (!sGT500)
				{
					sip = new Intent(this, ButtonService.class);
				}
				else
				{
					Log.e("FlyScanButtonActivity", "stopService3");
					sip = new Intent(this, ButtonServiceGT500.class);
				}
				stopService(sip);
				Intent i = new Intent(this, SettingActivity.class);
				startActivity(i);
				finish();
			}
		}
		else{
			// The camera opened elsewhere, so the turn-on notification is shown, both services are
			// stopped, and the state is stored as hidden so that DummyService restores the button
			// later.
			if("action_camera_external".equals(action)){
				buildNotification(true);
				Intent si;
				if (!sGT500)
				{
					si = new Intent(this, ButtonService.class);
				}
				else
				{
					Log.e("FlyScanButtonActivity", "stopService4");
					si = new Intent(this, ButtonServiceGT500.class);
				}
				stopService(si);
				
				stopService(new Intent(this, AMDashBoardSevice.class));
				sharedPreferences.edit().putBoolean(scStateKey,false).commit();
				finish();
				return;
			}
			else if(Intent.ACTION_MAIN.equals(action)){
				SettingPreference.sSetString(this, "screen_state","on");
				// setting_fly_button_visible can only push the stored state toward hidden, never
				// toward visible.
				if(!SettingPreference.sGetBoolean(this, "setting_fly_button_visible", false))
					visible = false;
				sharedPreferences.edit().putBoolean(scStateKey,visible).commit();
			}
			else if("action_on".equals(action))
			{
				visible = true;
			}
			else if("action_off".equals(action))
			{
				visible = false;
			}
			Intent intenEntredService;
			// Visible: the button service is stopped and then started, which gives it a fresh
			// start and clears setting_buttonservice_wo_ui.
			if(visible){
				buildNotification(false);
				Intent si;
				if (!sGT500)
				{
					stopService(new Intent(this, ButtonService.class));
					SettingPreference.sSetBoolean(this, "setting_buttonservice_wo_ui", false);
					intenEntredService = new Intent(this, ButtonService.class);
					si = intenEntredService;
				}
				else
				{
					Log.e("FlyScanButtonActivity", "startService1");
					stopService(new Intent(this, ButtonServiceGT500.class));
					si = new Intent(this, ButtonServiceGT500.class);
				}
				
				startService(si);
				
				if(SettingPreference.sGetBoolean(this, "setting_camera_button", false)){
					Intent sfbis = new Intent(this, AMDashBoardSevice.class);
					startService(sfbis);
				}
			}
			else{
				//	Hide Flybutton
				cancelNotification();
				// Hidden: the dashboard keeps running only if the camera button setting is on.
				// Example: when camera is true, STATE_BOOLEAN becomes false and
				// setting_fly_button_visible becomes true.
				boolean camera = SettingPreference.sGetBoolean(this, "setting_camera_button", false);
				if(camera){
					Intent si = new Intent(this, AMDashBoardSevice.class);
					startService(si);
				}
				else{
					Intent si = new Intent(this, AMDashBoardSevice.class);
					stopService(si);
				}
				
				if (!sGT500)
				{
					Intent intentService = new Intent(this, ButtonService.class);
					stopService(intentService);
					SettingPreference.sSetBoolean(this, "setting_buttonservice_wo_ui", true);
					SettingPreference.sSetBoolean(this, "setting_fly_button_visible", camera);
					sharedPreferences.edit().putBoolean(scStateKey, !camera).commit();
				}
				else
				{
					// On the listed models the hidden case restarts ButtonServiceGT500 instead of
					// leaving it stopped.
					Log.e("FlyScanButtonActivity", "startService2");
					stopService(new Intent(this, ButtonServiceGT500.class));
					intenEntredService = new Intent(this, ButtonServiceGT500.class);
					startService(intenEntredService);
				}
			}
			finish();
		}
		
	}

	private ServiceConnection m_serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
	@Override
	protected void onDestroy() {
		final SharedPreferences sharedPreferences = getSharedPreferences(scPreferenceName, 0);
		boolean visible = sharedPreferences.getBoolean(scStateKey,true);
		
		String pkgName = getIntent().getAction();
		// For every action except action_camera, the stored state is written back as it is and a
		// BROADCAST_BARCODE intent is sent with status TRUE.
		if(!"action_camera".equals(pkgName)){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor = visible ? editor.putBoolean(scStateKey,true) : editor.putBoolean(scStateKey,false);
			editor.commit();
			Intent intent = new Intent("BROADCAST_BARCODE");
			intent.putExtra("BROADCAST_BARCODEWIZARD_STATUS","TRUE");
			getApplicationContext().sendBroadcast(intent);
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the app label followed by versionName in parentheses with a trailing space, for
	 * example "App (2.0) ", or the fixed name when the package lookup fails.
	 */
	private String getNotoficationName() {
		String version = "";
		String appName = "";
		String name = "Amobile BarcodeScanWizard";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
			appName = (String) getPackageManager().getApplicationInfo(getPackageName(), 0).loadLabel(getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return name;
		}

		name = appName +" ("+version+") ";
		return name;
	}
	
	/**
	 * A wrong password reopens this dialog with the retry title, without limit; the right one
	 * opens SettingActivity; No calls startMySelf.
	 */
	private void showPasswordDialog(String display, String strAction)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(display);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_password, null));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Dialog d = ((Dialog) Dialog.class.cast(dialog));
                EditText pass = (EditText) d.findViewById(R.id.password);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The entered text is compared with the stored string as it is, so an empty stored
                // value is matched by empty input.
                String value = preferences.getString("management_password", "");
                if (pass.getText().toString().equals(value))
                {
                    Intent i = new Intent(FlyScanButtonActivity.this, SettingActivity.class);
                    startActivity(i);
                    finish();
                }
                else
                {
                    showPasswordDialog(getResources().getString( R.string.password_dialog_title_retry), strAction);
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMySelf();
                finish();
            }
        });
        builder.show();
    }
	
	private void startExternalApp()
	{
		// An empty package setting falls back to a fixed camera component; when a package is set
		// but has no launch intent, the method returns without doing anything.
		String pkgName = SettingPreference.sGetString(this, "setting_camera_pkg", "");
		Log.d("FlyScanButtonActivity", "pkgName = "+pkgName);
		//launch external camera app
		Intent intent;
		if(pkgName != null && pkgName.length() > 0){
			intent = getPackageManager().getLaunchIntentForPackage(pkgName);
			if(intent == null)
				return;
		}
		else{
			intent = new Intent();
			intent.setComponent(new ComponentName("com.android.gallery3d","com.android.camera.CameraLauncher"));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		try{
			getApplicationContext().startActivity(intent);
			// This flag is set only after a successful start; DummyService's poll reads it so that
			// the button services are not stopped for this launch.
			SettingPreference.sSetBoolean(this, "setting_camera_launch", true);
		}catch(ActivityNotFoundException ae){
			ae.printStackTrace();
			return;
		}
	}

	private void startMySelf()
	{
		final SharedPreferences sharedPreferences = getSharedPreferences(scPreferenceName, 0);
		boolean visible = sharedPreferences.getBoolean(scStateKey,true);
		
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getPackageName(),"amobile.android.barcodesdk.ui.FlyScanButtonActivity"));
		// Toggles from the stored state. Example: the settings path stored true before the dialog,
		// so cancelling relaunches with action_off and hides the button.
		intent.setAction(visible ? "action_off" : "action_on");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try{
			startActivity(intent);
		}catch(android.content.ActivityNotFoundException t){
			Log.d("FlyScanButtonActivity", t.getMessage());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the options menu is empty.
		return true;
	}
}
