/*
 * Static getters and setters over one SharedPreferences file opened in MODE_MULTI_PROCESS and
 * fetched anew on each call. Setters write with commit, which blocks until the value is stored.
 */
package amobile.android.barcodesdk.setting;

import android.content.Context;

public class SettingPreference {
	/**
	 * The file name is this class's fully qualified name, so moving or renaming the class switches
	 * to a new, empty file.
	 */
	private static String scPreferenceName = SettingPreference.class.getName();
	
	public static boolean sGetBoolean(Context context, String key, boolean d){
		return context
				.getSharedPreferences(scPreferenceName,
						Context.MODE_MULTI_PROCESS).getBoolean(key, d);
	}
	
	public static int sGetInt(Context context, String key, int d){
		return context
				.getSharedPreferences(scPreferenceName,
						Context.MODE_MULTI_PROCESS).getInt(key, d);
	}
	
	public static String sGetString(Context context, String key, String d){
		return context
				.getSharedPreferences(scPreferenceName,
						Context.MODE_MULTI_PROCESS).getString(key, d);
	}
	
	public static void sSetBoolean(Context context, String k, boolean v){
		context.getSharedPreferences(scPreferenceName,
				Context.MODE_MULTI_PROCESS).edit().putBoolean(k, v).commit();
	}
	
	public static void sSetInt(Context context, String k, int v){
		context.getSharedPreferences(scPreferenceName, Context.MODE_MULTI_PROCESS).edit().putInt(k, v).commit();
	}
	
	public static void sSetString(Context context, String k, String v){
		context.getSharedPreferences(scPreferenceName, Context.MODE_MULTI_PROCESS).edit().putString(k, v).commit();
	}
}
