/*
 * Builds the barcode scanner settings screen from the preference XML and keeps each widget in step
 * with the values stored through SettingPreference. onCreate first reads the app's version name
 * and the stored GT500 flag. These decide which options are enabled, which defaults apply and
 * whether a BarCodeManager is fetched. For each preference it then registers a change listener,
 * which stores the new value and refreshes the summary, and restores the stored value into the
 * widget. The camera app checkboxes set the static sGoToAppPicker flag and ask the hosting
 * SettingActivity to open an app picker; SetCameraAppInfo and SetCamera3rdPartyAppInfo then take
 * the picked title, clear the flag, and either fill in the "on" summary or uncheck the box.
 */
package amobile.android.barcodesdk.setting;

import amobile.android.barcodesdk.ui.FlyScanButtonActivity;
import amobile.android.barcodesdk.ui.R;

import android.app.Activity;
import android.barcode.BarCodeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

public class SettingFragment extends PreferenceFragment {

	public static final String TAG = "SettingFragment";

	/**
	 * Set to true just before an app picker is launched, and reset to false in onCreate and in
	 * both Set...AppInfo methods. Because it is static, other classes can read it through
	 * IsGoToAppPicker without holding this fragment.
	 */
	private static boolean sGoToAppPicker;
	/**
	 * Assigned partway through onCreate. The camera button listener and SetCameraAppInfo
	 * dereference it, so both depend on onCreate having run.
	 */
	private CheckBoxPreference mCameraChkBoxPref = null;
	/**
	 * Assigned near the end of onCreate; SetCamera3rdPartyAppInfo dereferences it, so that method
	 * must not run before onCreate.
	 */
	private CheckBoxPreference mCamera3rdPartyChkBoxPref = null;
	/**
	 * Holds the ignored-character count loaded in onCreate and replaced by the count listener
	 * before it is written back to storage.
	 */
	private int mIgnoreCounts = 0;
	/**
	 * Only set in GT500 mode; every use below checks it for null first, so in other modes the
	 * device calls are skipped.
	 */
	private BarCodeManager mBarcodeService = null;	

	public static boolean IsGoToAppPicker() {
		return sGoToAppPicker;
	}

    /**
     * Sends the command bytes through transreceive and reports success only when the first reply
     * byte is 0x01. When the reply is not a success and has at least two bytes, the second byte is
     * logged as an error code. Any exception is logged and gives false.
     */
    private boolean enableAIMID(boolean enable)
    {
    	byte[]  sCmd = {};
    	
    	// Outside GT500 mode there is no service, so the method returns false without any device
    	// call.
    	if(mBarcodeService == null)
            return false;
    	
    	byte[]  sRes;
    	boolean result = false;
    	
    	try{
    		sRes = mBarcodeService.transreceive(sCmd);
    		if( sRes != null )
    		{   if( sRes[0] == 0x01)
    				result = true;
    		}
    		
    		if(!result && sRes.length >= 2)
    		{
    			Log.d( TAG, "error code = " + sRes[1] );
    		}
    	}
    	catch( Exception ex )
    	{
    		Log.e( TAG, "enableAIMID(): " + ex.getMessage() );
        }
    	return result;
    }
    
    /**
     * Uses the same exchange with the scanner service as enableAIMID: success only when the first
     * reply byte is 0x01; otherwise the second byte is logged, and exceptions give false.
     */
    private boolean enableUPCA(boolean enable)
    {
    	byte[]  sCmd = {};
    	
    	if(mBarcodeService == null)
            return false;
    	
    	byte[]  sRes;
    	boolean result = false;
    	
    	try{
    		sRes = mBarcodeService.transreceive(sCmd);
    		if( sRes != null )
    		{   if( sRes[0] == 0x01)
    				result = true;
    		}
    		
    		if(!result && sRes.length >= 2)
    		{
    			Log.d( TAG, "error code = " + sRes[1] );
    		}
    	}
    	catch( Exception ex )
    	{
    		Log.e( TAG, "enableAIMID(): " + ex.getMessage() );
        }
    	return result;
    }
	
	/**
	 * An empty or null title falls back to the title already stored for the third-party app. If
	 * that is empty too, the checkbox is unchecked, which undoes the check made when the picker
	 * was opened. Otherwise every "?" in the summary template is replaced by the title, so a
	 * template "Linked: ?" with title "Cam" gives "Linked: Cam".
	 */
	public void SetCamera3rdPartyAppInfo(String title, String pkgName) {
		sGoToAppPicker = false;
		Activity act = getActivity();

		if (title == null || title.length() <= 0) {
			title = SettingPreference.sGetString(act,
					"setting_camera_3rdparty_title", "");

			if (title == null || title.length() <= 0) {
				// restore checkboxpreference state
				mCamera3rdPartyChkBoxPref.setChecked(false);
				return;
			}
		}

		Resources res = act.getResources();
		String szOnSummary = res.getString(R.string.camera_3rdparty_on_summery);
		String tmp = szOnSummary.replace("?", title);

		// Only the "on" summary is changed; the checked state is left as the listener set it.
		mCamera3rdPartyChkBoxPref.setSummaryOn(tmp);
	}

	/**
	 * Same flow as SetCamera3rdPartyAppInfo, but the fallback title is read from the built-in
	 * camera app key and the result goes to mCameraChkBoxPref.
	 */
	public void SetCameraAppInfo(String title, String pkgName) {
		
		sGoToAppPicker = false;
		Activity act = getActivity();

		if (title == null || title.length() <= 0) {
			title = SettingPreference.sGetString(act,
					"setting_camera_apps1", "");

			if (title == null || title.length() <= 0) {
				// restore checkboxpreference state
				mCameraChkBoxPref.setChecked(false);
				return;
			}
		}

		Resources res = act.getResources();
		String szOnSummary = res.getString(R.string.camera_external_app_on_summery);
		String tmp = szOnSummary.replace("?", title);

		mCameraChkBoxPref.setSummaryOn(tmp);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any findPreference call, because every preference looked up below comes
		// from this XML.
		addPreferencesFromResource(R.xml.setting);

		sGoToAppPicker = false;

		final Activity act = getActivity();

		boolean isGTC;
		
		// A version name ending in "D" selects the alternate defaults used for the timeout and
		// output lists. If the package lookup fails, the ordinary defaults are used.
		try {
			String verCode = act.getPackageManager().getPackageInfo(act.getPackageName(), 0 ).versionName;
			isGTC = verCode.endsWith("D");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			isGTC = false;
		}

		// When this flag is true, the charset, AIM ID and UPC-A options are enabled and the light
		// mode list is disabled.
		final boolean isGT500Mode = SettingPreference.sGetBoolean(getActivity().getApplicationContext(), "GT500_KEY", false);

		if ( isGT500Mode )
		{
			// Fetched from the system service named "barcode" and cast to BarCodeManager; it stays
			// null when not in GT500 mode.
			mBarcodeService = (BarCodeManager) (act.getSystemService("barcode"));
		}

		//시간초과
		final ListPreference timeOutPref = (ListPreference) findPreference("setting_time_out");
		// The new value is the selected entry's value string, parsed as an int and used directly
		// as an index into getEntries(). So each value must equal its entry position; for example
		// "3" shows entries[3] as the summary and stores 3.
		timeOutPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference arg0,
				Object newVal) {
				int newType  = Integer.valueOf((String)newVal);
				
				CharSequence[] newTypes = timeOutPref.getEntries();
				timeOutPref.setSummary(newTypes[newType]);
				
				SettingPreference.sSetInt(act, "setting_time_out", newType);
				return true;
			}
		});


		int scannerType = SettingPreference.sGetInt(act,
				"setting_scanner_type", 0);

		int timeIndex;
		CharSequence[] timeoutTypes = timeOutPref.getEntries();

		// These defaults apply only when no timeout is stored: index 10 with the version-name flag
		// and scanner type 2, otherwise index 4.
		if (isGTC && scannerType == 2) {
			timeIndex = SettingPreference.sGetInt(act,
					"setting_time_out", 10);
		} else {
			timeIndex = SettingPreference.sGetInt(act,
					"setting_time_out", 4);
		}

		// The value index is set while the full entry list is still in place, before the last
		// entry may be removed below.
		timeOutPref.setValueIndex(timeIndex);

		// 스캐너 타입이 2가 아니면 마지막 항목을 목록에서 제외
		if (scannerType != 2) {
			// Copies every entry except the last one. For example, 12 entries become 11, so the
			// final choice is offered only for scanner type 2.
			int count = timeoutTypes.length - 1;

			CharSequence[] newTypes = new CharSequence[count];

			for (int i = 0; i < count; i++) {
				newTypes[i] = timeoutTypes[i];
			}

			timeOutPref.setEntries(newTypes);
		}

		// timeoutTypes still refers to the array read before trimming, so this lookup uses the
		// full list.
		timeOutPref.setSummary(timeoutTypes[timeIndex]);
		
		//조명 모드 설정
		final ListPreference lightPref = (ListPreference) findPreference("setting_light_mode");
		// Same index-as-value pattern as the timeout list, stored under the light mode key.
		lightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newVal) {
				//빛 종류 
				int newType  = Integer.valueOf((String)newVal);
				
				CharSequence[] newTypes = lightPref.getEntries();
				lightPref.setSummary(newTypes[newType]);
				
				SettingPreference.sSetInt(act, "setting_light_mode", newType);
				return true;
			}
		});
		
		
		if ( isGT500Mode || SettingPreference.sGetInt(act, "setting_scanner_type", 0) != 2 )
		{ 
			//GT500 모드이거나 스캐너 타입이 2가 아니면 불능으로 전환
			lightPref.setEnabled(false);
		}
		else
		{
			// The stored index, or 3 by default, is restored only on this branch, so a disabled
			// list keeps its XML summary.
			lightPref.setEnabled(true);
			int lightIndex = SettingPreference.sGetInt(act,"setting_light_mode", 3);
			lightPref.setValueIndex(lightIndex);
			CharSequence[] lightTypes = lightPref.getEntries();
			lightPref.setSummary(lightTypes[lightIndex]);
		}
		
		
		//수동모드 버튼크기
		final ListPreference buttonSizePref = (ListPreference) findPreference("setting_button_size");
		// Same index-as-value pattern; this list is enabled and disabled together with the fly
		// button visibility.
		buttonSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newVal) 
			{
				int newType  = Integer.valueOf((String) newVal);

				CharSequence[] newTypes = buttonSizePref.getEntries();

				buttonSizePref.setSummary(newTypes[newType]);
				
				SettingPreference.sSetInt(act, "setting_button_size", newType);

				return true;
			}
		});
		
		// Only the summary is restored from storage (default index 1); the selected value is left
		// to the preference itself.
		int index = SettingPreference.sGetInt(act,"setting_button_size", 1);
		
		CharSequence[] newTypes = buttonSizePref.getEntries();		

		buttonSizePref.setSummary(newTypes[index]);

		//출력 방식
		final ListPreference outputByPref = (ListPreference) findPreference("setting_output_by");
		outputByPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newVal) 
			{
				int newType  = Integer.valueOf((String) newVal);

				CharSequence[] outputTypes = outputByPref.getEntries();

				outputByPref.setSummary(outputTypes[newType]);
				
				SettingPreference.sSetInt(act, "setting_output_by", newType);

				return true;
			}
		});

		// The entry array is swapped before the entries are read, so the summary below and later
		// listener lookups use the list for the current mode.
		outputByPref.setEntries(!isGT500Mode ? R.array.listOptions_output_by : R.array.listOptions_output_by_gt500);
		CharSequence[] outputTypes = outputByPref.getEntries();
		int outputIndex;
		// The default output index is 1 normally and 2 when the version name ends in "D"; a stored
		// value overrides either.
		if (!isGTC) {
			outputIndex = SettingPreference.sGetInt(act, "setting_output_by", 1);
		} else {
			outputIndex = SettingPreference.sGetInt(act, "setting_output_by", 2);
		}
		outputByPref.setValueIndex(outputIndex);
		outputByPref.setSummary(outputTypes[outputIndex]);

		//출력 필터
		final ListPreference outputFilterPref = (ListPreference) findPreference("setting_output_filter");
		// Index 0 shows the fixed "no filter" summary. Any other index puts its entry text in
		// place of "?" in the seconds template.
		outputFilterPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newVal) 
			{
				int newType  = Integer.valueOf((String) newVal);

				CharSequence[] filterTypes = outputFilterPref.getEntries();

				if (newType == 0) {
					outputFilterPref.setSummary(R.string.barcode_output_filter_summery_no);
				} else {
					String summary = getResources()
							.getString(R.string.barcode_output_filter_summery_in_seconds)
							.replace("?", filterTypes[newType]);
					outputFilterPref.setSummary(summary);
				}
				
				SettingPreference.sSetInt(act, "setting_output_filter", newType);

				return true;
			}
		});

		CharSequence[] filterTypes = outputFilterPref.getEntries();
		int filterIndex = SettingPreference.sGetInt(act, "setting_output_filter", 0);
		if (filterIndex == 0) {
			outputFilterPref.setSummary(R.string.barcode_output_filter_summery_no);
		} else {
			outputFilterPref.setSummary(getResources().getString(R.string.barcode_output_filter_summery_in_seconds)
					.replace("?", filterTypes[filterIndex]));
		}

		//무시할 문자 설정
		final NumberPickerPreference firstIgnoreCharPref = (NumberPickerPreference) findPreference("setting_first_ignored_char");
		final NumberPickerPreference ignoreCharsPref = (NumberPickerPreference) findPreference("setting_ignored_chars");
		// Changing the count resets the start position to 0, both in storage and in the picker, so
		// a previous start is not kept for a new count. A count of 0 disables the start picker and
		// shows the "no ignore" summary on both pickers. The count is written to storage last.
		ignoreCharsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newVal) 
			{
				mIgnoreCounts = (Integer) newVal;

				// 무시할 문자 수가 바뀌면 시작 위치를 0으로 초기화
				SettingPreference.sSetInt(act, "setting_first_ignored_char", 0);
				firstIgnoreCharPref.SetValue(0);

				if (mIgnoreCounts == 0) {
					ignoreCharsPref.setSummary(R.string.barcode_output_no_ignore_char_summery);
					firstIgnoreCharPref.setSummary(R.string.barcode_output_no_ignore_char_summery);
					firstIgnoreCharPref.setEnabled(false);
				} else {
					String countSummary = act.getResources().getString(R.string.barcode_output_ignore_chars_summery)
							.replace("?", String.valueOf(mIgnoreCounts));
					ignoreCharsPref.setSummary(countSummary);
					String firstSummary = act.getResources().getString(R.string.barcode_output_first_ignore_char_summery)
							.replace("?", String.valueOf(0));
					firstIgnoreCharPref.setSummary(firstSummary);
					firstIgnoreCharPref.setEnabled(true);
				}

				SettingPreference.sSetInt(act, "setting_ignored_chars", mIgnoreCounts);
				return true;
			}
		});

		// The count is restored before the start picker is configured below, which depends on it.
		mIgnoreCounts = SettingPreference.sGetInt(act, "setting_ignored_chars", 0);
		if (mIgnoreCounts == 0) {
			ignoreCharsPref.setSummary(R.string.barcode_output_no_ignore_char_summery);
			ignoreCharsPref.SetValue(0);
		} else {
			ignoreCharsPref.setSummary(act.getResources().getString(R.string.barcode_output_ignore_chars_summery)
					.replace("?", String.valueOf(mIgnoreCounts)));
			ignoreCharsPref.SetValue(mIgnoreCounts);
		}

		// Shows the chosen start position in the summary template and stores it unchanged.
		firstIgnoreCharPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newVal) 
			{
				int firstChar = (Integer) newVal;
				String summary = act.getResources().getString(R.string.barcode_output_first_ignore_char_summery)
						.replace("?", String.valueOf(firstChar));
				firstIgnoreCharPref.setSummary(summary);
				SettingPreference.sSetInt(act, "setting_first_ignored_char", firstChar);
				return true;
			}
		});

		// The start picker is enabled only when there is something to ignore. With a count of 0 it
		// is also forced back to 0.
		if (mIgnoreCounts == 0) {
			firstIgnoreCharPref.setSummary(R.string.barcode_output_no_ignore_char_summery);
			firstIgnoreCharPref.setEnabled(false);
			firstIgnoreCharPref.SetValue(0);
		} else {
			firstIgnoreCharPref.setEnabled(true);
			int firstChar = SettingPreference.sGetInt(act, "setting_first_ignored_char", 0);
			firstIgnoreCharPref.setSummary(act.getResources()
					.getString(R.string.barcode_output_first_ignore_char_summery).replace("?", String.valueOf(firstChar)));
			firstIgnoreCharPref.SetValue(firstChar);
		}

		//인식음
		CheckBoxPreference scBarcodeSoundPref = (CheckBoxPreference) findPreference("setting_barcode_sound");
		// Stores the parsed boolean from the new value; the checkbox itself shows the change.
		scBarcodeSoundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				Log.d(TAG, "scBarcodeSound: " + newValueObj.toString());
				SettingPreference.sSetBoolean(act, "setting_barcode_sound", Boolean.valueOf(newValueObj.toString()));
				return true;
			}
		});

		scBarcodeSoundPref.setChecked(SettingPreference.sGetBoolean(act, "setting_barcode_sound", true));

		// Overrides the value restored just above: outside GT500 mode with a scanner type other
		// than 2, the sound is unchecked, disabled and stored as false.
		if (!isGT500Mode && SettingPreference.sGetInt(act, "setting_scanner_type", 0) != 2) {
			scBarcodeSoundPref.setChecked(false);
			scBarcodeSoundPref.setEnabled(false);
			SettingPreference.sSetBoolean(act, "setting_barcode_sound", false);
		}

		//플라이 스캔 버튼
		final CheckBoxPreference chkBoxMovablePref = (CheckBoxPreference) findPreference("setting_button_movable");
		CheckBoxPreference flyButtonVisiblePref = (CheckBoxPreference) findPreference("setting_fly_button_visible");
		// Showing or hiding the button also enables or disables the size list and the movable
		// checkbox. It stores the choice and starts FlyScanButtonActivity in a new task with
		// action "action_on" or "action_off". Finally it writes the opposite of the visibility
		// under that activity's state key.
		flyButtonVisiblePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				Log.d(TAG, "scScannerButtonMovable: " + newValueObj.toString());
				boolean visible = Boolean.valueOf(newValueObj.toString());

				buttonSizePref.setEnabled(visible);
				chkBoxMovablePref.setEnabled(visible);
				SettingPreference.sSetBoolean(act, "setting_fly_button_visible", visible);

				Intent intent = new Intent(getActivity(), FlyScanButtonActivity.class);
				intent.setAction(visible ? "action_on" : "action_off");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				act.getSharedPreferences(FlyScanButtonActivity.scPreferenceName, 0).edit().putBoolean(FlyScanButtonActivity.scStateKey, !visible).commit();
				return true;
			}
		});

		// The restored visibility (default false) also decides whether the size and movable
		// preferences start enabled.
		boolean flyVisible = SettingPreference.sGetBoolean(act, "setting_fly_button_visible", false);
		flyButtonVisiblePref.setChecked(flyVisible);
		buttonSizePref.setEnabled(flyVisible);
		chkBoxMovablePref.setEnabled(flyVisible);

		chkBoxMovablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				Log.d(TAG, "scScannerButtonMovable: " + newValueObj.toString());
				SettingPreference.sSetBoolean(act, "setting_button_movable", Boolean.valueOf(newValueObj.toString()));
				return true;
			}
		});

		// Default is true when nothing is stored.
		chkBoxMovablePref.setChecked(SettingPreference.sGetBoolean(act, "setting_button_movable", true));

		//연속 스캔
		CheckBoxPreference scConsecutivePref = (CheckBoxPreference) findPreference("setting_consecutive");
		final ListPreference consecutiveDelayPref = (ListPreference) findPreference("setting_consecutive_delay");
		// The delay list is enabled whenever consecutive scanning is turned on.
		scConsecutivePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				SettingPreference.sSetBoolean(getActivity(), "setting_consecutive",
						Boolean.valueOf(newValueObj.toString()));
				Log.d(TAG, "scBarcodeConsecutive: " + newValueObj.toString());
				consecutiveDelayPref.setEnabled(Boolean.valueOf(newValueObj.toString()));
				return true;
			}
		});

		// Setting the checked state in code does not call the change listener, so the delay list's
		// enabled state is set separately below.
		if (SettingPreference.sGetBoolean(act, "setting_consecutive", false))
			scConsecutivePref.setChecked(true);
		else
			scConsecutivePref.setChecked(false);

		consecutiveDelayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newVal) 
			{
				int newType  = Integer.valueOf((String) newVal);

				CharSequence[] delayTypes = consecutiveDelayPref.getEntries();

				consecutiveDelayPref.setSummary(delayTypes[newType]);
				
				SettingPreference.sSetInt(act, "setting_consecutive_delay", newType);

				return true;
			}
		});

		if (scConsecutivePref.isChecked())
			consecutiveDelayPref.setEnabled(true);
		else
			consecutiveDelayPref.setEnabled(false);

		// Only the summary is restored from the stored delay index (default 0); the list's
		// selected value is left as the preference holds it.
		consecutiveDelayPref.setSummary(consecutiveDelayPref.getEntries()[SettingPreference.sGetInt(act,
				"setting_consecutive_delay", 0)]);

		//인식 후 동작
		final ListPreference postActionPref = (ListPreference) findPreference("setting_barcode_post_action");
		// Index 0 shows the fixed "no action" summary. Any other index puts its entry text in
		// place of "?" in the action template.
		postActionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newVal) 
			{
				int newType  = Integer.valueOf((String) newVal);
				String summary;

				if (newType == 0) {
					summary = getResources().getString(R.string.barcode_post_no_action_summery);
				} else {
					CharSequence[] actionTypes = postActionPref.getEntries();
					summary = getResources().getString(R.string.barcode_post_action_summery)
							.replace("?", actionTypes[newType]);
				}

				postActionPref.setSummary(summary);
				SettingPreference.sSetInt(act, "setting_barcode_post_action", newType);
				return true;
			}
		});

		// Default index 1 is used when nothing is stored.
		int actionIndex = SettingPreference.sGetInt(act, "setting_barcode_post_action", 1);
		postActionPref.setValueIndex(actionIndex);
		String actionSummary;
		if (actionIndex == 0) {
			actionSummary = getResources().getString(R.string.barcode_post_no_action_summery);
		} else {
			CharSequence[] actionTypes = postActionPref.getEntries();
			actionSummary = getResources().getString(R.string.barcode_post_action_summery).replace("?", actionTypes[actionIndex]);
		}
		postActionPref.setSummary(actionSummary);

		//바코드 접두어 (최대 10자)
		final EditTextPreference barcodePrefixPref = (EditTextPreference) findPreference("setting_barcode_prefix");
		// Empty input is accepted, stored, and shown with a placeholder summary. More than 10
		// characters, for example an 11-character prefix, returns false: the preference keeps its
		// old text, nothing is stored, and the summary shows the too-long message.
		barcodePrefixPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				String prefix = (String) newValueObj;

				if (prefix.length() == 0) {
					barcodePrefixPref.setSummary(getResources().getString(R.string.barcode_prefix_summery));
				} else {
					if (prefix.length() > 10) {
						barcodePrefixPref.setSummary(getResources().getString(R.string.barcode_prefix_too_long_summery));
						return false;
					}
					barcodePrefixPref.setSummary(prefix);
				}

				SettingPreference.sSetString(act, "setting_barcode_prefix", prefix);
				return true;
			}
		});

		String prefix = SettingPreference.sGetString(act, "setting_barcode_prefix", "");
		if (prefix.length() == 0) {
			barcodePrefixPref.setSummary(getResources().getString(R.string.barcode_prefix_summery));
		} else if (prefix.length() > 10) {
			barcodePrefixPref.setSummary(getResources().getString(R.string.barcode_prefix_too_long_summery));
			SettingPreference.sSetString(act, "setting_barcode_prefix", "");
		} else {
			barcodePrefixPref.setSummary(prefix);
		}

		//바코드 접미어 (최대 10자)
		final EditTextPreference barcodeSuffixPref = (EditTextPreference) findPreference("setting_barcode_suffix");
		// Same rules as the prefix: empty is allowed, at most 10 characters, and longer input is
		// rejected without being stored.
		barcodeSuffixPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				String suffix = (String) newValueObj;

				if (suffix.length() == 0) {
					barcodeSuffixPref.setSummary(getResources().getString(R.string.barcode_suffix_summery));
				} else {
					if (suffix.length() > 10) {
						barcodeSuffixPref.setSummary(getResources().getString(R.string.barcode_suffix_too_long_summery));
						return false;
					}
					barcodeSuffixPref.setSummary(suffix);
				}

				SettingPreference.sSetString(act, "setting_barcode_suffix", suffix);
				return true;
			}
		});

		String suffix = SettingPreference.sGetString(act, "setting_barcode_suffix", "");
		if (suffix.length() == 0) {
			barcodeSuffixPref.setSummary(getResources().getString(R.string.barcode_suffix_summery));
		} else if (suffix.length() > 10) {
			barcodeSuffixPref.setSummary(getResources().getString(R.string.barcode_suffix_too_long_summery));
			SettingPreference.sSetString(act, "setting_barcode_suffix", "");
		} else {
			barcodeSuffixPref.setSummary(suffix);
		}

		//GT500 문자셋
		final ListPreference charsetByPref = (ListPreference) findPreference("setting_gt500_charset");
		// The index is stored first and then sent to the scanner as a CharsetType. A failure in
		// that call is only printed, and the listener still returns true, so the stored choice
		// stays even if the device did not take it.
		charsetByPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newVal) 
			{
				int newType  = Integer.valueOf((String) newVal);

				charsetByPref.setSummary(charsetByPref.getEntries()[newType]);
				SettingPreference.sSetInt(act, "setting_gt500_charset", newType);

				if (mBarcodeService != null) {
					try {
						BarCodeManager.CharsetType type = BarCodeManager.CharsetType.fromInteger(newType);
						mBarcodeService.setCharset(type);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});

		if (isGT500Mode) {
			// The summary comes from the preference's own persisted value, not from
			// SettingPreference, so it must hold an integer string within the entry range.
			int charsetIndex = Integer.valueOf(charsetByPref.getValue());
			charsetByPref.setSummary(charsetByPref.getEntries()[charsetIndex]);
		} else {
			charsetByPref.setEnabled(false);
		}

		//GT500 AIM ID
		CheckBoxPreference aimIdPref = (CheckBoxPreference) findPreference("setting_barcode_gt500_aimid");
		// Calls enableAIMID and then stores the checkbox value; the stored value does not depend
		// on the scanner's reply.
		aimIdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				enableAIMID(Boolean.valueOf(newValueObj.toString()));
				SettingPreference.sSetBoolean(act, "setting_barcode_gt500_aimid", Boolean.valueOf(newValueObj.toString()));
				return true;
			}
		});

		// Outside GT500 mode the option is disabled and its summary cleared.
		if (!isGT500Mode) {
			aimIdPref.setSummary("");
			aimIdPref.setEnabled(false);
		}

		//UPC-A
		CheckBoxPreference upcaLongPref = (CheckBoxPreference) findPreference("setting_barcode_upca_long");
		// Same pattern as the AIM ID checkbox, using enableUPCA and the UPC-A key.
		upcaLongPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				enableUPCA(Boolean.valueOf(newValueObj.toString()));
				SettingPreference.sSetBoolean(act, "setting_barcode_upca_long", Boolean.valueOf(newValueObj.toString()));
				return true;
			}
		});

		if (!isGT500Mode) {
			upcaLongPref.setSummary("");
			upcaLongPref.setEnabled(false);
		}

		//네트워크 멀티캐스트
		final EditTextPreference networkMulticastIPAddrPref = (EditTextPreference) findPreference("setting_barcode_network_multicast_ipaddr");
		final EditTextPreference networkMulticastPortPref = (EditTextPreference) findPreference("setting_barcode_network_multicast_port");
		CheckBoxPreference chkBoxNetworkMulticastPref = (CheckBoxPreference) findPreference("setting_barcode_network_multicast");
		// The address and port fields are enabled only while multicast is on.
		chkBoxNetworkMulticastPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				Log.d(TAG, "chkBoxNetworkMulticastPref: " + newValueObj.toString());
				boolean multicast = Boolean.valueOf(newValueObj.toString());
				networkMulticastIPAddrPref.setEnabled(multicast);
				networkMulticastPortPref.setEnabled(multicast);
				SettingPreference.sSetBoolean(act, "setting_barcode_network_multicast", multicast);
				return true;
			}
		});

		// IP 주소 입력 필터: 입력 후 문자열이 형식에 맞지 않거나 255를 넘는 숫자가 있으면 입력을 막는다
		InputFilter[] filters = { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// The filter builds the text as it would read after the edit. Deletions (end equal
				// to start) pass unchecked. The pattern allows a partial address of up to four
				// groups of 1 to 3 digits, so "192.168." passes because split drops the trailing
				// empty group. "1234" fails the pattern and "300" fails the range check. Returning
				// "" discards the typed text; null accepts it.
				if (end > start) {
					String destTxt = dest.toString();
					String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
					if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
						return "";
					}
					String[] splits = resultingTxt.split("\\.");
					for (int i = 0; i < splits.length; i++) {
						if (Integer.valueOf(splits[i]).intValue() > 255) {
							return "";
						}
					}
				}
				return null;
			}
		} };

		networkMulticastIPAddrPref.getEditText().setFilters(filters);
		// Empty input clears the text, summary and stored address and returns false. Any other
		// text that passed the input filter is stored and shown as the summary.
		networkMulticastIPAddrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				String ipAddr = (String) newValueObj;

				if (ipAddr.length() == 0) {
					networkMulticastIPAddrPref.setText("");
					networkMulticastIPAddrPref.setSummary("");
					SettingPreference.sSetString(act, "setting_barcode_network_multicast_ipaddr", "");
					return false;
				}

				networkMulticastIPAddrPref.setText(ipAddr);
				networkMulticastIPAddrPref.setSummary(ipAddr);
				SettingPreference.sSetString(act, "setting_barcode_network_multicast_ipaddr", ipAddr);
				return true;
			}
		});

		String ipAddr = SettingPreference.sGetString(act, "setting_barcode_network_multicast_ipaddr", "");
		if (ipAddr.length() == 0) {
			ipAddr = "232.0.0.1";
		}
		networkMulticastIPAddrPref.setText(ipAddr);
		networkMulticastIPAddrPref.setSummary(ipAddr);
		SettingPreference.sSetString(act, "setting_barcode_network_multicast_ipaddr", ipAddr);

		boolean multicast = SettingPreference.sGetBoolean(act, "setting_barcode_network_multicast", false);
		// The port field's enabled state is set from the same flag after its own setup below.
		networkMulticastIPAddrPref.setEnabled(multicast);

		// A value is accepted when it parses as an int no larger than 65535. A parse failure, or a
		// value such as 70000, resets the field and the stored port to 8226 and returns false.
		networkMulticastPortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{			
				String tmpPortStr = "";
				String value = (String) newValueObj;
				try{
					if(Integer.valueOf(value).intValue() <= 65535){
						tmpPortStr = value;
					}
				}catch(NumberFormatException e){			
				}
				
				if(tmpPortStr.length() == 0) {
					networkMulticastPortPref.setText("8226");
					networkMulticastPortPref.setSummary("8226");
					SettingPreference.sSetInt(act, "setting_barcode_network_multicast_port", Integer.valueOf("8226"));
					return false;
				}

				networkMulticastPortPref.setText(tmpPortStr);
				networkMulticastPortPref.setSummary(tmpPortStr);
				SettingPreference.sSetInt(act, "setting_barcode_network_multicast_port", Integer.valueOf(tmpPortStr));
				return true;		
			}
		});

		// A stored port of 0 is replaced by 8226, and the result is written back, so storage and
		// the field agree.
		int port = SettingPreference.sGetInt(act, "setting_barcode_network_multicast_port", Integer.valueOf("8226"));
		if( port == 0)
		{
			port = Integer.valueOf("8226");
		}
		
		networkMulticastPortPref.setText(String.valueOf(port));
		networkMulticastPortPref.setSummary(String.valueOf(port));
		SettingPreference.sSetInt(act, "setting_barcode_network_multicast_port", port);
		networkMulticastPortPref.setEnabled(multicast);

		//카메라 버튼
		CheckBoxPreference scCameraButtonPref = (CheckBoxPreference) findPreference("setting_camera_button");
		// Turning the camera button off clears the stored app title and package, then unchecks and
		// disables the app checkbox. mCameraChkBoxPref is assigned further down, but the listener
		// only runs on a user change after onCreate, by which time it is set.
		scCameraButtonPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				Log.d(TAG, "scCameraButton: " + newValueObj.toString());
				SettingPreference.sSetBoolean(act, "setting_camera_button", Boolean.valueOf(newValueObj.toString()));

				if (Boolean.valueOf(newValueObj.toString())) {
					mCameraChkBoxPref.setEnabled(true);
				} else {
					SettingPreference.sSetString(act, "setting_camera_apps1", "");
					SettingPreference.sSetString(act, "setting_camera_pkg", "");
					mCameraChkBoxPref.setChecked(false);
					mCameraChkBoxPref.setEnabled(false);
				}
				return true;
			}
		});

		boolean cameraButton = SettingPreference.sGetBoolean(act, "setting_camera_button", false);
		scCameraButtonPref.setChecked(cameraButton);

		//카메라 외부 앱 연결
		mCameraChkBoxPref = (CheckBoxPreference) findPreference("setting_camera_apps1");
		// Checking sets the picker flag and asks the host SettingActivity to open the picker with
		// code 2; the cast requires the host to be that activity. Returning true leaves the box
		// checked while the picker is open, and SetCameraAppInfo unchecks it if no title is found.
		// Unchecking clears the stored title and package.
		mCameraChkBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				Log.d(TAG, "scCameraApps");

				if (Boolean.valueOf(newValueObj.toString())) {
					sGoToAppPicker = true;
					((SettingActivity) act).onLaunchAppPicker(2);
				} else {
					SettingPreference.sSetString(act, "setting_camera_apps1", "");
					SettingPreference.sSetString(act, "setting_camera_pkg", "");
				}
				return true;
			}
		});

		// The app checkbox is checked only when the camera button is on and a title is stored; the
		// stored title also fills the "on" summary.
		if (cameraButton) {
			mCameraChkBoxPref.setEnabled(true);
			String title = SettingPreference.sGetString(act, "setting_camera_apps1", "");
			if (title != null && title.length() != 0) {
				if (act != null) {
					String tmp = act.getResources().getString(R.string.camera_external_app_on_summery).replace("?", title);
					mCameraChkBoxPref.setSummaryOn(tmp);
				}
				mCameraChkBoxPref.setChecked(true);
			} else {
				mCameraChkBoxPref.setChecked(false);
			}
		} else {
			mCameraChkBoxPref.setChecked(false);
			mCameraChkBoxPref.setEnabled(false);
		}

		//서드파티 카메라 앱 연결
		mCamera3rdPartyChkBoxPref = (CheckBoxPreference) findPreference("setting_camera_3rdparty");
		// Same as the camera app checkbox, but the picker is opened with code 3 and the
		// third-party keys are used. This checkbox does not depend on the camera button.
		mCamera3rdPartyChkBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				Log.d(TAG, "scCamera3rdParty");

				if (Boolean.valueOf(newValueObj.toString())) {
					sGoToAppPicker = true;
					((SettingActivity) act).onLaunchAppPicker(3);
				} else {
					SettingPreference.sSetString(act, "setting_camera_3rdparty_title", "");
					SettingPreference.sSetString(act, "setting_camera_3rdparty_pkg", "");
				}
				return true;
			}
		});

		// A stored third-party title both checks the box and fills the "on" summary.
		String thirdPartyTitle = SettingPreference.sGetString(act, "setting_camera_3rdparty_title", "");
		if (thirdPartyTitle != null && thirdPartyTitle.length() != 0) {
			if (act != null) {
				String tmp = act.getResources().getString(R.string.camera_3rdparty_on_summery).replace("?", thirdPartyTitle);
				mCamera3rdPartyChkBoxPref.setSummaryOn(tmp);
			}
			mCamera3rdPartyChkBoxPref.setChecked(true);
		} else {
			mCamera3rdPartyChkBoxPref.setChecked(false);
		}

		//관리자 비밀번호
		final EditTextPreference passwordPref = (EditTextPreference) findPreference("management_password");
		// The summary shows the entered text, or the "not set" string when the input is null or
		// empty. The value is not written through SettingPreference; returning true lets the
		// preference update its own text.
		passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValueObj)
			{
				String password = (String) newValueObj;
				String summary = password == null || password.length() <= 0
						? act.getResources().getString(R.string.management_password_not_set) : password;
				passwordPref.setSummary(summary);
				return true;
			}
		});

		// Read from the preference's own text rather than from SettingPreference, matching the
		// listener above.
		String password = passwordPref.getText();
		passwordPref.setSummary(password == null || password.length() <= 0
				? act.getResources().getString(R.string.management_password_not_set) : password);
	}
}
