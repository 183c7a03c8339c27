/*
 * Runs a floating overlay button that starts and stops a barcode scanner obtained from the
 * "barcode" system service, and sends each decoded string to an output chosen in settings.
 * onCreate reads all settings once, opens the scanner, registers this service as its listener, and
 * adds the draggable overlay only when enabled. Touch events, the two Runnables posted on
 * main-thread Handlers and the OnBarCodeReceived callback all share mScanning and mConsecutive to
 * drive the scan cycle. The icon shows the state: green when idle, red while scanning, orange
 * while waiting out the consecutive delay. onDestroy saves the button position, removes the
 * overlay, cancels pending Runnables and closes the scanner.
 */
package amobile.android.barcodesdk.ui;

import amobile.android.barcodesdk.scanner.BarcodeFilter;
import amobile.android.barcodesdk.scanner.DispatchString2;
import amobile.android.barcodesdk.scanner.MulticastString;
import amobile.android.barcodesdk.setting.SettingPreference;

import android.app.Service;
import android.barcode.BarCodeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Implements the scanner listener interface, so decoded strings arrive through OnBarCodeReceived
 * once addListener succeeds in onCreate.
 */
public class ButtonServiceGT500 extends Service implements BarCodeManager.OnBarCodeReceivedListener {

    private final String TAG = "ButtonServiceGT500";

    private WindowManager mWindowManager;
    private ImageView mFlyButtonImage;

    private BarCodeManager mBarcodeService = null;

    /**
     * Milliseconds a single trigger may run before m_timeout fires; onCreate replaces this
     * default.
     */
    private int mTimeout = 5000;
    /**
     * Both Handlers are created while the service is constructed on the main thread, so the
     * Runnables posted to them run on that thread's looper.
     */
    private Handler mTimeoutHandler = new Handler();
    private Handler mTimeDelayHandler = new Handler();
    /**
     * True from trigger(true) until a decode, timeout or cancel ends the scan in single mode, or
     * until a tap stops the loop in consecutive mode.
     */
    private boolean mScanning = false;		// sure of scanning state
    /**
     * In consecutive mode each decode or timeout re-arms the trigger instead of ending the scan;
     * onCreate overwrites this with a default of false.
     */
    private boolean mConsecutive = true;
    /**
     * Milliseconds to wait after a decode before re-triggering in consecutive mode; zero
     * re-triggers at once.
     */
    private int mConsecutiveDelay = 0;
    private WindowManager.LayoutParams mParams;
    private boolean mMovable = true;
    /**
     * Drawable ids for the three states; onCreate swaps them for the small or big variants
     * according to the size setting.
     */
    private int mGreenIconId = R.drawable.button_green;
    private int mRedIconId = R.drawable.button_red;
    private int mOrangeIconId = R.drawable.button_orange;

    /**
     * Keys in the "FLY_SCAN_BUTTON" preferences that hold the overlay's last x and y offsets.
     */
    private static final String scXKey = "POS_X";
    private static final String scYKey = "POS_Y";

    private MediaPlayer mMp = null;

    private BarcodeFilter mFilter = null;
    private boolean mShowFlyButton = false;
    /**
     * Character appended to the output string for keyboard and focused-view output; set to
     * carriage return or tab from settings.
     */
    private char mPostAction = 0;
    private String mPrefix = "";
    private String mSuffix = "";
    /**
     * Start offset and count of characters removed from each raw barcode; ignoreChars is called
     * only when the count is above zero.
     */
    private int mFirstIgnoreChar = 0;
    private int mIgnoreChars = 0;

    // network
    private boolean mMulticast = false;

    // output: 0 = keyboard dispatch, 2 = broadcast, otherwise focused view
    private DispatchString2 m_dispatchString = new DispatchString2();
    /**
     * Re-read on every barcode, so a change to the output setting applies to the next read.
     */
    private int m_outputBy = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // The sound is loaded only when enabled; if creation fails mMp stays null and reads play
        // no sound.
        if (SettingPreference.sGetBoolean(this, "setting_barcode_sound", true)) {
            try {
                mMp = MediaPlayer.create(this, R.raw.barcode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "" + mMp);
        }

        mTimeout = SettingPreference.sGetInt(this, "setting_time_out", 5);
        // Example: a setting of 5 gives (5 + 1) * 1000 = 6000 ms.
        mTimeout = (mTimeout+1) * 1000;	// Timeout needs more a second.

        Log.d(TAG, "sTimeout = " + mTimeout);

        // Barcode post action
        int barcodePostAction = SettingPreference.sGetInt(this, "setting_barcode_post_action", 1);
        // Values other than 1 or 2 leave mPostAction at 0.
        if (barcodePostAction == 1) {
            mPostAction = '\r';
        } else if (barcodePostAction == 2) {
            mPostAction = '\t';
        }

        // Prefix & Suffix
        mPrefix = SettingPreference.sGetString(this, "setting_barcode_prefix", "");
        mSuffix = SettingPreference.sGetString(this, "setting_barcode_suffix", "");

        mBarcodeService = (BarCodeManager) getApplicationContext().getSystemService("barcode");
        // The listener is registered only when the manager exists and open() succeeds; otherwise
        // no barcodes reach this service.
        if (mBarcodeService != null && mBarcodeService.open()) {
            mBarcodeService.addListener(this);
        }

        // filtering
        int filterPosition = SettingPreference.sGetInt(this, "setting_output_filter", 0);
        mFilter = new BarcodeFilter(filterPosition);

        // ignore char
        {
            mFirstIgnoreChar = SettingPreference.sGetInt(this, "setting_first_ignored_char", 0);
            mIgnoreChars = SettingPreference.sGetInt(this, "setting_ignored_chars", 0);
        }

        // multicast
        mMulticast = SettingPreference.sGetBoolean(this, "setting_barcode_network_multicast", false);
        {
            String networkAddress = SettingPreference.sGetString(this, "setting_barcode_network_multicast_ipaddr", "232.0.0.1");
            int networkPort = SettingPreference.sGetInt(this, "setting_barcode_network_multicast_port", Integer.valueOf("8226"));

            MulticastString.sSetIpAddress(networkAddress);
            MulticastString.sSetPort(networkPort);
        }

        // Overlay visibility and position are kept in their own private preferences file, separate
        // from SettingPreference.
        final SharedPreferences preferences = getSharedPreferences(
                "FLY_SCAN_BUTTON", Context.MODE_PRIVATE);
        mShowFlyButton = preferences.getBoolean("STATE_BOOLEAN", true);

        mMovable = SettingPreference.sGetBoolean(this, "setting_button_movable", true);

        // button size
        int size = SettingPreference.sGetInt(this, "setting_button_size", 1);
        // Size 0 selects small icons, 2 selects big, and any other value the normal ones.
        if (size == 0) {
            mGreenIconId = R.drawable.button_green_small;
            mRedIconId = R.drawable.button_red_small;
            mOrangeIconId = R.drawable.button_orange_small;
        } else if (size == 2) {
            mGreenIconId = R.drawable.button_green_big;
            mRedIconId = R.drawable.button_red_big;
            mOrangeIconId = R.drawable.button_orange_big;
        } else {
            mGreenIconId = R.drawable.button_green;
            mRedIconId = R.drawable.button_red;
            mOrangeIconId = R.drawable.button_orange;
        }

        // consecutive
        mConsecutive = SettingPreference.sGetBoolean(getApplicationContext(), "setting_consecutive", false);
        Log.d(TAG, "m_consecutive = " + (mConsecutive ? "true" : "false"));

        // consecutive delay
        mConsecutiveDelay = SettingPreference.sGetInt(getApplicationContext(), "setting_consecutive_delay", 0) * 1000;
        // Example: a delay setting of 3 seconds gives 3000 ms, halved to 1500 ms.
        mConsecutiveDelay /= 2;

        Log.d(TAG, "m_consecutiveDelay = " + mConsecutiveDelay);

        int charsetValue = SettingPreference.sGetInt(getApplicationContext(), "setting_gt500_charset", 0);
        // Any exception here, including one from a null scanner, is caught and logged so creation
        // continues.
        try {
            BarCodeManager.CharsetType ct = BarCodeManager.CharsetType.fromInteger(charsetValue);
            boolean result = mBarcodeService.setCharset(ct);
            Log.d(TAG, "Set Character Type = " + ct + ", " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // GT500 AIMID
        boolean isAimid = SettingPreference.sGetBoolean(getApplicationContext(), "setting_barcode_gt500_aimid", false);
        enableAIMID(isAimid);

        // UPC-A Conversion
        boolean isUpcaLong = SettingPreference.sGetBoolean(getApplicationContext(), "setting_barcode_upca_long", false);
        enableUPCA(isUpcaLong);

        m_outputBy = SettingPreference.sGetInt(getApplicationContext(), "setting_output_by", 1);

        // The dispatcher thread is started only for keyboard output, matching the interrupt in
        // onDestroy.
        if ( m_outputBy == 0 )
            m_dispatchString.start();

        // Without the overlay, mFlyButtonImage and mParams stay null; later code tests
        // mFlyButtonImage before touching the view.
        if (!mShowFlyButton) {
            return;
        }

        mWindowManager = (WindowManager)getSystemService(Service.WINDOW_SERVICE);
        mFlyButtonImage = new ImageView(this);

        mFlyButtonImage.setImageResource(mGreenIconId);

        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // Top-left gravity makes x and y offsets from the screen's top-left corner, defaulting to
        // 350 and 600.
        mParams.gravity = Gravity.TOP|Gravity.LEFT;
        mParams.x = preferences.getInt(scXKey, 350);
        mParams.y = preferences.getInt(scYKey, 600);

        mWindowManager.addView(mFlyButtonImage, mParams);

        try {
            mFlyButtonImage.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state: whether the touch became a drag, whether the press cancelled
                // a running scan, and the start positions used for drag deltas.
                private boolean mMoving = false;
                private boolean mCanceled = false;
                private int mInitialX;
                private int mInitialY;
                private float mInitialTouchX;
                private float mInitialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            mCanceled = false;

                            // In single mode a press during a scan cancels it; mCanceled keeps the
                            // following release from starting a new scan.
                            if ( !mConsecutive  && mScanning && mBarcodeService != null ) {
                                mTimeoutHandler.removeCallbacks(m_timeout);
                                mBarcodeService.trigger(false);
                                mScanning = false;
                                Log.d(TAG, "Canceled");

                                mCanceled = true;
                            }

                            if (!mCanceled)
                                mFlyButtonImage.setImageResource(mRedIconId);
                            else
                                mFlyButtonImage.setImageResource(mGreenIconId);

                            // Records the window and finger positions so ACTION_MOVE can move the
                            // button by the finger's offset.
                            mInitialX = mParams.x;
                            mInitialY = mParams.y;
                            mInitialTouchX = event.getRawX();
                            mInitialTouchY = event.getRawY();

                            break;

                        case MotionEvent.ACTION_UP:

                            // A tap that was not a drag starts a scan when idle and not just
                            // cancelled; in consecutive mode a tap during the loop stops it and
                            // clears both pending Runnables.
                            if ( !mMoving && mBarcodeService != null ) {
                                if (!mScanning && !mCanceled) {		// On scanning
                                    Log.d(TAG, "Scan");
                                    mScanning = true;
                                    mBarcodeService.trigger(true);
                                    mTimeoutHandler.postDelayed(m_timeout, mTimeout);
                                } else if (mConsecutive) {		// Off scanning
                                    mFlyButtonImage.setImageResource(mGreenIconId);
                                    mTimeoutHandler.removeCallbacks(m_timeout);
                                    mTimeDelayHandler.removeCallbacks(m_timeDelay);
                                    mBarcodeService.trigger(false);
                                    mScanning = false;
                                }
                            } else {				// Moving
                                // After a drag the icon returns to red if the consecutive loop is
                                // still running, otherwise to green.
                                if ( mMoving && mConsecutive && mScanning ) {
                                    mFlyButtonImage.setImageResource(mRedIconId);
                                } else {
                                    mFlyButtonImage.setImageResource(mGreenIconId);
                                }
                            }

                            // Resets gesture state so the next press starts fresh.
                            mMoving = false;
                            mCanceled = false;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if ( !mMovable ) {
                                break;
                            }

                            // A finger offset beyond 10 pixels on either axis marks the gesture as
                            // a drag; for example a 12 px move right sets mMoving, and it stays
                            // set until release.
                            if ((event.getRawX() - mInitialTouchX) > 10
                                    || (event.getRawX() - mInitialTouchX) < -10
                                    || (event.getRawY() - mInitialTouchY) > 10
                                    || (event.getRawY() - mInitialTouchY) < -10) {
                                mMoving = true;
                            }

                            if ( mMoving ) {
                                mFlyButtonImage.setImageResource(mGreenIconId);
                            }

                            // The button follows the finger even below the threshold, so small
                            // jitter moves it slightly without counting as a drag.
                            mParams.x = mInitialX + (int)(event.getRawX() - mInitialTouchX);
                            mParams.y = mInitialY + (int)(event.getRawY() - mInitialTouchY);

                            mWindowManager.updateViewLayout(mFlyButtonImage, mParams);
                            break;
                    }
                    return false;
                }
            });
        } catch ( Exception exception ) {
            // ignored
        }
    }

    /**
     * Fires mTimeout ms after a trigger with no decode; single mode ends the scan and shows green,
     * while consecutive mode re-arms the trigger and reposts itself, so the loop runs until a tap
     * stops it or the service is destroyed.
     */
    private Runnable m_timeout = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Time Out");

            mBarcodeService.trigger(false);

            // Consecutive
            if ( !mConsecutive ) {
                if ( mScanning ) {
                    mScanning = false;

                    if (mFlyButtonImage != null)
                        mFlyButtonImage.setImageResource(mGreenIconId);
                }
            } else {
                if ( mScanning ) {
                    mBarcodeService.trigger(true);
                    mTimeoutHandler.postDelayed(m_timeout, mTimeout);
                }
            }

        }
    };

    /**
     * Runs after the consecutive delay posted by OnBarCodeReceived; it cycles the trigger off and
     * on, shows red and arms a new timeout.
     */
    private Runnable m_timeDelay = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Consecutive Delay");

            if ( mConsecutive ) {
                mFlyButtonImage.setImageResource(mRedIconId);

                mBarcodeService.trigger(false);
                mBarcodeService.trigger(true);
                mTimeoutHandler.postDelayed(m_timeout, mTimeout);
            }
        }
    };

    @Override
    public void OnBarCodeReceived(String str) {

        Log.d(TAG, "ButtonServiceGT500 barcode = " + str);

        String barcode = str;
        // Order of work: sound, trimming, prefix and suffix, filter, output, optional multicast,
        // then the scan state update.
        m_outputBy = SettingPreference.sGetInt(getApplicationContext(), "setting_output_by", 1);

        // Skipped while the previous sound is still playing, so quick reads do not restart it.
        if (mMp != null && !mMp.isPlaying()) {
            mMp.start();
        }

        if ( mIgnoreChars > 0 ) {
            barcode = ignoreChars(barcode);
            Log.d(TAG, "Ignored : " + barcode);
        }

        // Prefix and suffix are added after trimming, so trim offsets count from the raw barcode.
        final String str2Transfer = mPrefix + barcode + mSuffix;

        // The filter sees the string with prefix and suffix; a rejected string is not sent, but
        // the scan state below is still updated.
        if ( mFilter.DoFilter(str2Transfer) ) {
            if ( m_outputBy == 0 ) {
                m_dispatchString.DispatchString(str2Transfer + mPostAction);
            } else if ( m_outputBy == 2 ) {
                // Broadcast output carries the string without the post action character in the
                // "BROADCAST_BARCODE_STRING" extra.
                Intent intent = new Intent("BROADCAST_BARCODE");
                intent.putExtra("BROADCAST_BARCODE_STRING", str2Transfer);

                getApplicationContext().sendBroadcast(intent);
            } else {
                mBarcodeService.setBarCodeToFocusView(str2Transfer + mPostAction);
            }

            if ( mMulticast ) {
                // Each multicast send runs on its own new thread so the callback does not wait on
                // the network.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MulticastString.sGetInstance(ButtonServiceGT500.this).Send(str2Transfer + mPostAction);
                    }
                }).start();
            }
        }

        // A decode arrived, so the pending timeout for this trigger is cancelled.
        mTimeoutHandler.removeCallbacks(m_timeout);

        // Single mode: the scan ends here and the icon turns green, unless there is no overlay.
        if ( !mConsecutive ) {
            mScanning = false;

            if (mFlyButtonImage == null)
                return;

        } else {
            if ( mScanning ) {

                // With no delay the trigger is cycled and a new timeout armed at once; otherwise
                // the icon turns orange and m_timeDelay restarts the scan later.
                if ( mConsecutiveDelay <= 0 ) {
                    mBarcodeService.trigger(false);
                    mBarcodeService.trigger(true);
                    mTimeoutHandler.postDelayed(m_timeout, mTimeout);
                    return;
                } else {
                    mFlyButtonImage.setImageResource(mOrangeIconId);
                    mTimeDelayHandler.postDelayed(m_timeDelay, mConsecutiveDelay);
                    return;
                }

            } else {
                if (mFlyButtonImage == null)
                    return;
            }
        }

        mFlyButtonImage.setImageResource(mGreenIconId);

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // The position is saved only when the overlay was created; commit writes each value before
        // returning.
        if ( mFlyButtonImage != null ) {
            final SharedPreferences preferences = getSharedPreferences(
                    "FLY_SCAN_BUTTON", Context.MODE_PRIVATE);

            preferences.edit().putInt(scXKey, mParams.x).commit();
            preferences.edit().putInt(scYKey, mParams.y).commit();

            mWindowManager.removeView(mFlyButtonImage);
        }

        // Pending Runnables are cancelled before the scanner is closed and the field cleared,
        // since both call the scanner.
        if (mBarcodeService != null) {
            mTimeoutHandler.removeCallbacks(m_timeout);
            mTimeDelayHandler.removeCallbacks(m_timeDelay);
            mBarcodeService.trigger(false);
            mBarcodeService.removeListener(this);
            mBarcodeService.close();
            mBarcodeService = null;
        }

        if ( m_outputBy == 0 ) {
            m_dispatchString.interrupt();
        }

        super.onDestroy();
    }

    /**
     * Example with "ABCDEFG": offset 0 and count 3 gives "DEFG"; offset 2 and count 3 gives "AB" +
     * "FG" = "ABFG"; offset 5 and count 3 keeps only "ABCDE"; an offset at or past the length
     * returns the barcode unchanged, and offset 0 with a count at or above the length returns "".
     */
    private String ignoreChars(String barcode) {
        String ignoredBarcode = barcode;

        int ignoredLength = mIgnoreChars;
        int offset = mFirstIgnoreChar;

        if ( offset == 0 ) {
            if ( ignoredLength >= ignoredBarcode.length() )
                return "";

            ignoredBarcode = ignoredBarcode.substring(ignoredLength, ignoredBarcode.length());

        } else if ( offset < ignoredBarcode.length() ) {
            String front = ignoredBarcode.substring(0, mFirstIgnoreChar);
            if ( mFirstIgnoreChar+ignoredLength < ignoredBarcode.length() ) {
                String remain = ignoredBarcode.substring(mFirstIgnoreChar+ignoredLength, ignoredBarcode.length());
                ignoredBarcode = front + remain;
            } else {
                ignoredBarcode = front;
            }
        }

        return ignoredBarcode;
    }

    /*
     * GT500 AIMID. Sends a command to the scanner; a first response byte of 1 means success.
     */
    private boolean enableAIMID(boolean enable) {
        // Returns false when there is no scanner or transreceive throws; when the call fails, the
        // second response byte, if present, is logged as the error code. onCreate does not use the
        // result.
        boolean result = false;

        if ( mBarcodeService == null )
            return false;

        try {
            byte[] returnVals = mBarcodeService.transreceive(new byte[]{});

            if ( returnVals != null ) {
                if ( returnVals[0] == 0x01 )
                    result = true;
            }

            if ( !result && returnVals.length >= 2 )
                Log.d(TAG, "error code = " + returnVals[1]);

        } catch (Exception e) {
            Log.e(TAG, "enableAIMID(): " + e.getMessage());
        }

        return result;
    }

    /*
     * UPCA Conversion. Sends a command to the scanner; a first response byte of 1 means success.
     */
    private boolean enableUPCA(boolean enable) {
        // Same flow as enableAIMID: false with no scanner or on an exception, and the second
        // response byte logged as the error code when the call fails.
        boolean result = false;

        if ( mBarcodeService == null )
            return false;

        try {
            byte[] returnVals = mBarcodeService.transreceive(new byte[]{});

            if ( returnVals != null ) {
                if ( returnVals[0] == 0x01 )
                    result = true;
            }

            if ( !result && returnVals.length >= 2 )
                Log.d(TAG, "error code = " + returnVals[1]);

        } catch (Exception e) {
            Log.e(TAG, "enableAIMID(): " + e.getMessage());
        }

        return result;
    }
}
