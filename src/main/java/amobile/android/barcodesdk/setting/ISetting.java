/*
 * Defines the key strings and value constants for the SDK's settings. Most keys come with a
 * _default constant whose type shows how the value is stored (boolean, int or String), matching
 * the key and default pairs that SettingPreference's getters take. Int-valued settings such as
 * output mode, post action, light mode and scanner type are small enumerations whose codes are
 * listed next to their key, and each _default points at one of those codes. A few keys, such as
 * the hard key, charset, password and GT-500 entries, have no default constant here.
 */
package amobile.android.barcodesdk.setting;

/**
 * Interface fields are implicitly public static final, so the modifiers below change nothing, and
 * the constants are reached as ISetting.name or directly by an implementing class.
 */
public interface ISetting {
	
	// Camera button.
	//---------------------------------------------------------
	static final String scCameraButton = "setting_camera_button";
	static final boolean scCameraButton_default = false;
	
	// Fly scanner Button.
	//---------------------------------------------------------
	// Fly button visible.
	static final String scFlyButtonVisible = "setting_fly_button_visible";
	static final boolean scFlyButtonVisible_default = false;
	// Fly button movable
	static final String scFlyButtonMoveEnable = "setting_button_movable";
	static final boolean scFlyButtonMoveEnable_default = true;
	// Fly button size.
	static final String scFlyButtonSize = "setting_button_size";
	/**
	 * Size codes run 0 to 2, and the default is normal, code 1.
	 */
	static final int    scFlyButtonSize_small = 0;
	static final int    scFlyButtonSize_normal = 1;
	static final int    scFlyButtonSize_big = 2;
	static final int    scFlyButtonSize_default = scFlyButtonSize_normal;
	
	// HardKey Button.
	//---------------------------------------------------------
	static final String scHardKeyButtonEnable = "setting_hardkey_button";
	
	// buttonservice_wo_ui
	//---------------------------------------------------------
	static final String scButtonServiceWoUI = "setting_buttonservice_wo_ui";
	
	// Barcode Output By.
	//---------------------------------------------------------
	// settings.
	static final String scOutputBy = "setting_output_by";
	/**
	 * Output codes run 0 to 3, and both _default and _normal are defined as clipboard, code 1.
	 */
	static final int  scOutputBy_keyEvent = 0;
	static final int  scOutputBy_clipBoard = 1;
	static final int  scOutputBy_intent = 2;
	static final int  scOutputBy_none = 3;
	static final int  scOutputBy_default = scOutputBy_clipBoard;
	static final int  scOutputBy_normal = scOutputBy_clipBoard;
	

	// Prefix and Suffix.
	//---------------------------------------------------------
	static final String scBarcodePrefix = "setting_barcode_prefix";
	static final String scBarcodePrefix_default = "";
	
	static final String scBarcodeSuffix = "setting_barcode_suffix";
	static final String scBarcodeSuffix_default = "";
	
	static final String scBarcodeUPCALong = "setting_barcode_upca_long"; 
	
	
	// Post Action.
	//---------------------------------------------------------
	static final String scBarcodePostAction = "setting_barcode_post_action";
	/**
	 * The default is the literal 1, which equals the enter code below but is not tied to
	 * scBarcodePostAction_enter, so renumbering the codes needs this line updated too.
	 */
	static final int scBarcodePostAction_default = 1;
	static final int scBarcodePostAction_none = 0;
	static final int scBarcodePostAction_enter = 1;
	static final int scBarcodePostAction_tab = 2;
	
	// Character Encoding.
	//---------------------------------------------------------
	static final String scBarcodeCharSet = "setting_barcode_charset";
	
	// Play Sound.
	//---------------------------------------------------------
	static final String scBarcodeSound = "setting_barcode_sound";
	static final boolean scBarcodeSound_default = true;
	
	// 3rd Party Camera
	//---------------------------------------------------------
	static final String scCamera3rdParty = "setting_camera_3rdparty";

	static final String scCamera3rdPartyPkg = "setting_camera_3rdparty_pkg";
	static final String scCamera3rdPartyPkg_default = "";
	
	static final String scCamera3rdPartyTitle = "setting_camera_3rdparty_title";
	static final String scCamera3rdPartyTitle_default = "";
	
	// Camera Packages.
	//---------------------------------------------------------
	static final String scCameraApps = "setting_camera_apps1";		// Camera Apps selection
	/**
	 * This is a second key, not a value of scCameraApps.
	 */
	static final String scCameraApps_launch = "setting_camera_launch";
	static final String scCameraApps_default = "";
	
	
	// Camera Packages.
	//---------------------------------------------------------
	static final String scCameraPkg = "setting_camera_pkg";
	static final String scCameraPkg_default	= "";		// Default camera packages empty.
	
	// Consecutive
	//---------------------------------------------------------
	static final String scBarcodeConsecutive = "setting_consecutive";
	/**
	 * Consecutive scanning is off by default, and its delay defaults to 0.
	 */
	static final boolean scBarcodeConsecutive_default = false;
	
	static final String scBarcodeConsecutiveDelay = "setting_consecutive_delay";
	static final int scBarcodeConsecutiveDelay_default = 0;
	
	
	// Ignore Chars
	//---------------------------------------------------------
	static final String scIgnoredChars = "setting_ignored_chars";
	/**
	 * Both ignore settings are int-valued and default to 0.
	 */
	static final int scIgnoredChars_default = 0;
	
	// Ignore First Character
	//---------------------------------------------------------
	static final String scIgnoredFirstChar = "setting_first_ignored_char";
	static final int scIgnoredFirstChar_default = 0;
	
	// HoneyWell Barcode Laser Mode
	//---------------------------------------------------------
	static final String scLightModeHoneyWell2D = "setting_light_mode";
	/**
	 * Light mode codes run 0 to 3, and the default is mix, code 3; the key string is generic
	 * although the constant is named for the 2D scanner.
	 */
	static final int scLightMode_none = 0;
	static final int scLightMode_green = 1;
	static final int scLightMode_red = 2;
	static final int scLightMode_mix = 3;
	static final int scLightMode_default = scLightMode_mix;
	
	
	// Barcode Scanner Type
	//---------------------------------------------------------
	static final String scScannerType = "setting_scanner_type";
	/**
	 * Scanner type codes run 0 to 3 and default to none, code 0.
	 */
	static final int scScannerType_none = 0;
	static final int scScannerType_honeywell1D = 1;
	static final int scScannerType_honeywell2D = 2;
	static final int scScannerType_opticon = 3;
	static final int scScannerType_default = scScannerType_none;
	
	// GT-500 charset
	//---------------------------------------------------------
	static final String scGT500Charset = "setting_gt500_charset";
	// Aim ID Setting (GT-500)
	//---------------------------------------------------------
	static final String scGT500AimId = "setting_barcode_gt500_aimid";
	
	// Output Filter Controllers.
	//---------------------------------------------------------
	static final String scBarcodeOutputFilter = "setting_output_filter";
	static final int    scBarcodeOutputFilter_default = 0;	// 0 means no output filter.
	/**
	 * The default 0 equals the lower bound minSec, and maxSec caps the range at 5.
	 */
	static final int    scBarcodeOutputFilter_minSec = 0;
	static final int    scBarcodeOutputFilter_maxSec = 5;
	
	// Management password.
	//---------------------------------------------------------
	static final String scPassword = "management_password";
	
	// Network output(Multicast)
	//---------------------------------------------------------
	static final String sBarcodeNetworkMulticast= "setting_barcode_network_multicast";
	static final boolean sBarcodeNetworkMulticast_default= false;
	static final String sBarcodeNetworkMulticastIPAddr= "setting_barcode_network_multicast_ipaddr";
	static final String sBarcodeNetworkMulticastIPAddr_default= "232.0.0.1";
	static final String sBarcodeNetworkMulticastPort= "setting_barcode_network_multicast_port";
	/**
	 * The port default is the String "8226", not an int, so it is stored and read as text and must
	 * be parsed before use as a port.
	 */
	static final String sBarcodeNetworkMulticastPort_default= "8226";
}
