/*
 * Runs a floating scan button in an overlay window and drives a bound barcode service through
 * Messenger commands. onCreate sizes and places the button from saved settings, binds the service
 * and installs a touch listener that both drags the button and, on a tap while bound, sends
 * startScan or stopScan. Replies arrive in ResultHandler on the main thread, which updates the
 * icon and, in consecutive mode, starts the next scan at once or after a delay. A watchdog thread
 * shares two sequence counters with sendCommand and ResultHandler; when a command gets no reply
 * within the timeout, it resets the button and rebinds the service. onDestroy stops the watchdog,
 * saves the button position and unbinds.
 */
package amobile.android.barcodesdk.ui;

import amobile.android.barcodesdk.setting.SettingPreference;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ButtonService extends Service
{
	private final String TAG = "ButtonService";
	private static final String scXKey = "POS_X";
	private static final String scYKey = "POS_Y";
	/**
	 * Milliseconds the watchdog waits for any reply after a command before it rebinds the service.
	 */
	private static final long scTimeOut = 20000;
	
	private ImageView mFlyButtonImage;

	/**
	 * Icon ids for idle (green), scanning (red) and waiting between scans (orange); onCreate
	 * replaces them with the size variant chosen in the settings.
	 */
	private int mGreenIconId;
	private int mRedIconId;
	private int mOrangeIconId;
	private boolean mShowButton;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private boolean mMovable;
	private boolean m_isBound;
	private Messenger m_theService = null;
	private Messenger m_resultMessenger = null;
	/**
	 * True from a tapped startScan until a reply or a stop ends the scan; both the main thread and
	 * the watchdog write it.
	 */
	private boolean m_scanning = false;

	private boolean m_consecutive = true;
	private int m_consecutiveDelay = 0;
	private Handler m_timerHandler = new Handler();

	/**
	 * One Bundle is reused by every command; only its command string is overwritten each time.
	 */
	private Bundle mCmdBundle = null;

	public ButtonService()
	{
		mMovable = true;
		mGreenIconId = R.drawable.button_green;
		mRedIconId = R.drawable.button_red;
		mOrangeIconId = R.drawable.button_orange;
		mShowButton = false;
	}

	/**
	 * Returning null means nothing can bind to this service, so it runs only as a started service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.d(TAG, "onCreate");
		
	    mMovable = SettingPreference.sGetBoolean(this, 
	    		"setting_button_movable", true);
	    
	    int buttonSize = SettingPreference.sGetInt(this, 
	    		"setting_button_size", 1);
	    
	    // Size 0 picks the small icons, 2 the big ones, and any other value the normal ones.
	    if (buttonSize == 0)
	    {
	    	mGreenIconId = R.drawable.button_green_small;
	    	mRedIconId = R.drawable.button_red_small;
	    	mOrangeIconId = R.drawable.button_orange_small;
	    }
	    else if (buttonSize == 2)
	    {
	    	mGreenIconId = R.drawable.button_green_big;
	    	mRedIconId = R.drawable.button_red_big;
	    	mOrangeIconId = R.drawable.button_orange_big;
	    } 
	    else
	    {
	    	mGreenIconId = R.drawable.button_green;
	    	mRedIconId = R.drawable.button_red;
	    	mOrangeIconId = R.drawable.button_orange;
	    }
	    

        //Create the image button
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mFlyButtonImage = new ImageView(this);
		mFlyButtonImage.setImageResource(mGreenIconId);
		// TYPE_APPLICATION_OVERLAY is needed for overlay windows from API 26 on, and TYPE_PHONE
		// serves older releases; FLAG_NOT_FOCUSABLE leaves key input to the windows beneath the
		// button.
		mParams = new WindowManager.LayoutParams(
			    WindowManager.LayoutParams.WRAP_CONTENT,
			    WindowManager.LayoutParams.WRAP_CONTENT,
			    android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
			    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			    PixelFormat.TRANSLUCENT
		);

		SharedPreferences mPref = getSharedPreferences("FLY_SCAN_BUTTON", Context.MODE_PRIVATE);
		// With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner, so the saved
		// position restores exactly; 350 and 600 apply when nothing was saved yet.
		mParams.gravity = Gravity.TOP | Gravity.LEFT;
	    mParams.x = mPref.getInt(scXKey, 350);
	    
        mParams.y = mPref.getInt(scYKey, 600);

	    //show the button unless running without UI
	    if(!SettingPreference.sGetBoolean(this,
	    			"setting_buttonservice_wo_ui", false)) {
	    	// mShowButton records that the view was added, so onDestroy removes it only in that
	    	// case.
	    	mShowButton = true;
	    	mWindowManager.addView(mFlyButtonImage, mParams);
	    }

	    // Built on the main thread, so replies are handled where the ImageView may be changed.
	    m_resultMessenger = new Messenger(new ResultHandler());
	    
	    //bind service
	    Intent i = new Intent("amobile.android.barcodesdk.services.BarcodeService").setPackage(getPackageName());
	    // Binding completes asynchronously, and until onServiceConnected sets m_isBound, taps and
	    // sendCommand do nothing.
	    bindService(i, m_serviceConnection, Context.BIND_AUTO_CREATE);

	    //get consecutive and delay settings
	    m_consecutive = SettingPreference.sGetBoolean(getApplicationContext(),
	    		"setting_consecutive", false);
	    Log.d("FlyScanButtonActivity", "m_consecutive = "
	    								+ ((m_consecutive == true) ? "true" : "false"));

	    m_consecutiveDelay = SettingPreference.sGetInt(getApplicationContext(),
	    		"setting_consecutive_delay", 0);
	    // A stored 3 gives (3*1000)/2 = 1500 ms between consecutive scans; 0 makes ResultHandler
	    // restart at once.
	    m_consecutiveDelay = ((m_consecutiveDelay * 1000) / 2);

	    //touch listener
	    try
	    {
	    	mFlyButtonImage.setOnTouchListener(new View.OnTouchListener()
	    	{
	    		private int mInitialX;
	    		private int mInitialY;
	    		private float mInitialTouchX;
	    		private float mInitialTouchY;
	    		private boolean mMoving = false;

	    		public boolean onTouch(View v, MotionEvent event)
	    		{
	    			switch (event.getAction())
	    			{
	    				// Pressing turns the button red and records the window position and raw
	    				// touch point that ACTION_MOVE measures the drag against.
	    				case MotionEvent.ACTION_DOWN:

	    					//if it's not consecutive and a scan is running yet, cancel it
	    					if ((m_consecutive == false) && (m_scanning == true))
	    					{
	    						sendCommand("stopScan");
	    					}

	    					mFlyButtonImage.setImageResource(mRedIconId);

	    					mInitialX = mParams.x;
	    					mInitialY = mParams.y;
	    					mInitialTouchX = event.getRawX();
	    					mInitialTouchY = event.getRawY();
	    					break;
	    				// A release without dragging counts as a tap: it starts a scan when idle,
	    				// or in consecutive mode stops the running one and cancels any pending
	    				// delayed restart. In single-scan mode, a tap while scanning relies on the
	    				// stopScan already sent on ACTION_DOWN.
	    				case MotionEvent.ACTION_UP:
	    					if ((mMoving == false) && (m_isBound == true))
	    					{
	    						if (m_scanning == false)
	    						{
	    	    					m_scanning = true;
	    	    					sendCommand("startScan");
	    						}
	    						else if (m_consecutive == true)
	    						{
	    	    					m_timerHandler.removeCallbacks(m_consecutiveDelayRunnable);
	    	    					sendCommand("stopScan");
	    	    					m_scanning = false;
	    						}
	    					}
	    					else
	    					{
	    						// After a drag or while unbound, the icon returns to green unless
	    						// a consecutive scan is still running, in which case it stays red.
	    						if ((mMoving == true) && (m_consecutive == true)
	    								&& (m_scanning == true))
	    						{
	    							mFlyButtonImage.setImageResource(mRedIconId);
	    						}
	    						else
	    						{
	    							mFlyButtonImage.setImageResource(mGreenIconId);
	    						}
	    					}

	    					mMoving = false;

	    					break;
	    				// Moving more than 10 px from the touch point on either axis marks a drag,
	    				// so release won't scan; the window follows by the same offset, e.g. start
	    				// x 350 and a drag of +40 gives x 390.
	    				case MotionEvent.ACTION_MOVE:
	    					if (mMovable == true)
	    					{
	    						if ((event.getRawX() - mInitialTouchX > 10) ||
	    							(event.getRawX() - mInitialTouchX < -10) ||
	    							(event.getRawY() - mInitialTouchY > 10) ||
	    							(event.getRawY() - mInitialTouchY < -10))
	    						{
	    							mMoving = true;
	    						}

	    						if (mMoving == true)
	    						{
	    							mFlyButtonImage.setImageResource(mGreenIconId);
	    						}

	    						mParams.x = mInitialX + (int) (event.getRawX() - mInitialTouchX);
	    						mParams.y = mInitialY + (int) (event.getRawY() - mInitialTouchY);
	    						mWindowManager.updateViewLayout(mFlyButtonImage, mParams);
	    					}
	    					break;
	    			}
	    			return false;
	    		}
	    	});
	    }
	    catch (Exception e){}

	    // A stored 10 gives 11 here, and then the watchdog is not started; onDestroy repeats this
	    // test to decide whether to stop it.
	    int timeOut = SettingPreference.sGetInt(getApplicationContext(),
	    		"setting_time_out", 5) + 1;
	    if (timeOut != 11)
	    {
	    	m_scannerMonitor.start();
	    }
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		
	    int timeOut = SettingPreference.sGetInt(getApplicationContext(),
	    		"setting_time_out", 5) + 1;
	    if (timeOut != 11)
	    {
	    	try
	    	{
	    		// interrupt breaks the watchdog out of either wait and ends its loop; join waits
	    		// for it to finish before the view and the binding are torn down.
	    		m_scannerMonitor.interrupt();
	    		m_scannerMonitor.join();
	    	}
	    	catch (InterruptedException e){ e.printStackTrace(); }
	    }

	    m_timerHandler.removeCallbacks(m_consecutiveDelayRunnable);

		if(mFlyButtonImage != null)
		{
			SharedPreferences mPref = getSharedPreferences("FLY_SCAN_BUTTON", Context.MODE_PRIVATE);
		    // The position is saved before the view is removed, so the next onCreate restores it.
		    mPref.edit().putInt(scXKey, mParams.x).commit();
		    mPref.edit().putInt(scYKey, mParams.y).commit();
		    
		    if(mShowButton)
		    	mWindowManager.removeView(mFlyButtonImage);
		}
		
		if (m_isBound == true)
		{
			try
			{
				// unbindService throws IllegalArgumentException when the connection is no longer
				// registered, e.g. after the watchdog has unbound it; the error is only logged.
				unbindService(m_serviceConnection);
			}
			catch (IllegalArgumentException ex)
			{
				Log.d(TAG, ex.getMessage());
			}
			m_isBound = false;
		}
		
		super.onDestroy();
	}

	/**
	 * Returns early while unbound. Each message carries the result Messenger as replyTo, so the
	 * service answers into ResultHandler.
	 */
	public void sendCommand(String cmd)
	{
		if (m_isBound == false)
			return;

		Message msg = Message.obtain();
		if (mCmdBundle == null)
			mCmdBundle = new Bundle();
		
		mCmdBundle.putString("Barcode.Service.cmd", cmd);
		msg.setData(mCmdBundle);
		msg.replyTo = m_resultMessenger;
		// Waking mReplyObject first ends the monitor's wait for any earlier reply. Waking
		// mCmdObject then starts timing this command. The counters keep either notify from being
		// lost when the monitor is not yet waiting at that moment.
		synchronized (mReplyObject)
		{
			// Example: after a first command mCmdSeq is 1 and the watchdog waits while mReplySeq <
			// 1; a second command sets mReplySeq to 1, ending that wait, then raises mCmdSeq to 2,
			// which the watchdog times next.
			mReplySeq = mCmdSeq;
			mReplyObject.notify();
		}
		synchronized (mCmdObject){
			mCmdSeq++;
			mCmdObject.notify();
		}
		try
		{
			m_theService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	private ServiceConnection m_serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			m_theService = new Messenger(service);
			m_isBound = true;
		}
		
		// While disconnected, m_isBound is false, so commands are dropped until onServiceConnected
		// runs again.
		public void onServiceDisconnected(ComponentName name)
		{
			m_theService = null;
			m_isBound = false;
		}
	};

	class ResultHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			String buf = msg.getData().getString("Barcode.Service.data");
			Log.d(TAG, "ResultHandler : " + buf);
			
			// Any reply, acknowledgement or scan data, marks every command sent so far as
			// answered, so the watchdog stops timing.
			synchronized (mReplyObject)
			{
				mReplySeq = mCmdSeq;
				mReplyObject.notify();
			}
			// In single-scan mode, text containing "Reply to : " acknowledges a command rather
			// than carrying scan data, so the scan stays running; anything else ends it.
			if (m_consecutive == false)
			{
				//if it's not consecutive, and it's reply it's the response to startScan,
				// not the data from scanning, so ignore it
				if (buf.contains("Reply to : "))
					return;
				m_scanning = false;
			}
			else
			{
				// In consecutive mode, a reply while scanning restarts at once when the delay is
				// 0; otherwise it shows orange and schedules one restart, and removing first keeps
				// at most one restart pending.
				if (m_scanning == true)
				{
					if (m_consecutiveDelay == 0)
					{
						sendCommand("startScan");
						return;
					}

					mFlyButtonImage.setImageResource(mOrangeIconId);

					m_timerHandler.removeCallbacks(m_consecutiveDelayRunnable);
					m_timerHandler.postDelayed(m_consecutiveDelayRunnable, m_consecutiveDelay);
					return;
				}
			}
			
			mFlyButtonImage.setImageResource(mGreenIconId);
		}
	}

	private Runnable m_consecutiveDelayRunnable = new Runnable()
	{
		public void run()
		{
			mFlyButtonImage.setImageResource(mRedIconId);
			sendCommand("startScan");
		}
	};

	/**
	 * mCmdSeq counts commands sent, and mReplySeq is the command count known to be answered;
	 * volatile lets the watchdog see values written on the main thread.
	 */
	private Object mCmdObject = new Object();
	private Object mReplyObject = new Object();
	private volatile long mCmdSeq = 0;
	private volatile long mReplySeq = 0;
	/**
	 * The watchdog waits for a new command, then waits up to scTimeOut for mReplySeq to catch up
	 * with it; it leaves its loop only when interrupted.
	 */
	private Thread m_scannerMonitor = new Thread()
	{
		public void run()
		{
			Log.d(TAG, "Start");
			InterruptedException e;
			long seen = 0;
			while (true)
			{
				long sendCmd;
				try{
					synchronized (mCmdObject)
					{
						// Looping on the counter covers spurious wakeups and skips the wait when a
						// command arrived before this thread got here.
						while (mCmdSeq == seen)
							mCmdObject.wait();
						seen = mCmdSeq;
					}
				}catch(InterruptedException ex){
					e = ex;
					break;
				}
				sendCmd = System.currentTimeMillis();
				Log.d(TAG, "Time Stamp = " + sendCmd);
				
				try{ 
					synchronized (mReplyObject)
					{
						long left;
						// Each wait uses only the time left, so repeated wakeups still end 20000
						// ms after the command was seen.
						while ((mReplySeq < seen)
								&& ((left = scTimeOut - (System.currentTimeMillis() - sendCmd)) > 0))
							mReplyObject.wait(left);
					}
				}catch(InterruptedException ex){
					e = ex;
					break;
				}
				long reply = System.currentTimeMillis();
				Log.d(TAG, "Time Stamp = " + reply);
				// With no reply in time, the scanning flag is cleared, the icon is reset through
				// the main looper because views may only be changed there, and the service is
				// unbound and bound again.
				if (mReplySeq < seen)
				{
					m_scanning = false;
					Handler mainThread = new Handler(Looper.getMainLooper());
					mainThread.post(new Runnable(){

						@Override
						public void run() {
							mFlyButtonImage.setImageResource(mGreenIconId);							
						}
						
					});

					if (m_isBound == true)
					{
						try
						{
							unbindService(m_serviceConnection);
						}
						catch (IllegalArgumentException ex)
						{
							Log.d(TAG, ex.getMessage());
						}
						m_isBound = false;
					}

					Intent i = new Intent("amobile.android.barcodesdk.services.BarcodeService").setPackage(getPackageName());
					bindService(i, m_serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
			// Reached only after an interrupt ends either wait.
			e.printStackTrace();
			Log.d(TAG, "Stop");
		}
	};
}
