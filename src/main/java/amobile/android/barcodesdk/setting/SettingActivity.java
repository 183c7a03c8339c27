/*
 * Shows SettingFragment as the screen content and links it to APPPickerActivity. onLaunchAppPicker
 * starts the picker for a result, and onActivityResult passes the returned title and package to
 * the fragment: request code 2 for the camera app, 3 for the third-party camera. The menu's toggle
 * item switches the fly scan button on or off.
 */
package amobile.android.barcodesdk.setting;

import amobile.android.barcodesdk.ui.FlyScanButtonActivity;
import amobile.android.barcodesdk.ui.R;
import amobile.android.barcodesdk.ui.app.APPPickerActivity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class SettingActivity extends Activity {
	private SettingFragment mSettingFragment = null;
	private boolean mAppPickerLaunched = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("SettingActivity", "onActivityResult");
		
		// Cleared on every result, cancelled ones included, so the picker can be opened again.
		mAppPickerLaunched = false;

		String strAppTitle = null;
		String strAppPkg = null;
		// Without data, for example after a cancel, title and package reach the fragment as null.
		if(data!=null){
			strAppTitle = (String)data.getCharSequenceExtra("Title");
			strAppPkg = (String)data.getCharSequenceExtra("Package");
		}

		// Other request codes are ignored.
		if(requestCode==2){
			mSettingFragment.SetCameraAppInfo(strAppTitle, strAppPkg);
		}else if(requestCode==3){
			mSettingFragment.SetCamera3rdPartyAppInfo(strAppTitle, strAppPkg);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSettingFragment = new SettingFragment();
		
		if (mSettingFragment != null){
			if(getFragmentManager()!=null){
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(android.R.id.content, mSettingFragment);
				transaction.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		return true;
	}
	
	public void onLaunchAppPicker(int requestCode){
		// Repeated calls before a result arrives start no second picker.
		if(!mAppPickerLaunched){
			mAppPickerLaunched = true;
			
			Intent fragment = new Intent(this, APPPickerActivity.class);
			fragment.putExtra("RequestCodeKey", requestCode);
			startActivityForResult(fragment, requestCode);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if(item.getItemId()==R.id.buttonToggle){
			String FLY_SCAN_BUTTON = "FLY_SCAN_BUTTON";
			String KEY_STATE_BOOLEAN = "STATE_BOOLEAN";
			
			SharedPreferences sp = this.getSharedPreferences(FLY_SCAN_BUTTON, Context.MODE_PRIVATE);
			// A missing value reads as true, so the first toggle sends action_off. The stored flag
			// is then inverted, and the next press sends action_on.
			boolean onOf = sp.getBoolean(KEY_STATE_BOOLEAN, true);
			
			Intent intentResponse = new Intent(this, FlyScanButtonActivity.class);
			intentResponse.setAction(onOf?"action_off":"action_on");
			intentResponse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intentResponse);

	    	sp.edit().putBoolean(KEY_STATE_BOOLEAN, !onOf).commit();
		}
		return true;
	}
	
	@Override
	public void onPause() {
		Log.d("SettingActivity", "onPause");
		super.onPause();
	}
}
