/*
 * Runs a floating camera button as an overlay window. onCreate measures the screen, restores the
 * saved position from the FLY_SCAN_BUTTON preferences and adds the image, and a touch listener
 * then tells taps from drags. A tap more than three seconds after creation starts
 * FlyScanButtonActivity with action_camera. A drag moves the window, and on release a background
 * thread slides it outward, with layout updates posted to the main thread. onDestroy saves the
 * position and removes the view.
 */
package amobile.android.barcodesdk.ui;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class AMDashBoardSevice extends Service {
	private final String TAG = "AMDashBoardSevice";
	/**
	 * Taps within 3000 ms of onCreate do nothing.
	 */
	private static long scReadyTimeMilli = 3 * 1000;
	private ImageView mDashBoardImage;
	private WindowManager.LayoutParams mParams;
	private WindowManager mWindowManager;
	private static final String scXKey = "POS_DASH_X";
	private static final String scYKey = "POS_DASH_Y";
	private final static int scImageSize = 96;
	private int mScreenWidth = 624;
	private int mHalfWidth = mScreenWidth / 2;

	private Handler mHandler = new Handler();

	private long mTimeStamp = 0L;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate");
		mTimeStamp = System.currentTimeMillis();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// get screen width.
		mScreenWidth = getScreenWidth() - scImageSize;
		// getScreenWidth above needs mWindowManager, so it runs after that is set. With the
		// 96-pixel image taken off, a 720-pixel screen gives 624 and a half width of 312.
		mHalfWidth = mScreenWidth / 2;

		mDashBoardImage = new ImageView(this);
		mDashBoardImage.setImageResource(R.drawable.camera);

		// API 26 and later require TYPE_APPLICATION_OVERLAY for such windows, and earlier versions
		// use TYPE_PHONE.
		mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,// 当View大小改变的时候，重新计算尺寸
				WindowManager.LayoutParams.WRAP_CONTENT, // 当View大小改变的时候，重新计算尺寸
				android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,// 不需要获得输入焦点
				PixelFormat.TRANSLUCENT);
		SharedPreferences sp = getSharedPreferences("FLY_SCAN_BUTTON",
				MODE_PRIVATE);
		mParams.x = sp.getInt(scXKey, mHalfWidth);
		mParams.y = sp.getInt(scYKey, 120);

		mWindowManager.addView(mDashBoardImage, mParams);

		mDashBoardImage.setOnTouchListener(new View.OnTouchListener() {
			private int mInitialX;
			private int mInitialY;
			private float mInitialTouchX;
			private float mInitialTouchY;
			private boolean mMoving = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDashBoardImage.setImageResource(R.drawable.camera_pressed);

					// remember the initial position.
					mInitialX = mParams.x;
					mInitialY = mParams.y;

					// get the touch location
					mInitialTouchX = event.getRawX();
					mInitialTouchY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					mDashBoardImage.setImageResource(R.drawable.camera);

					if (!mMoving) {
						Long tsLong = System.currentTimeMillis();

						// stopMySelf does not stop the service; it only launches the activity.
						if (tsLong - mTimeStamp > scReadyTimeMilli)
							stopMySelf();
						break;
					} else {
						// slide the button towards the nearer screen edge.
						new Thread() {
							public void run() {
								while (true) {
									// Pushes x away from 0 by 10 every 15 ms until it leaves the
									// open range between -half and +half. With a half width of
									// 312, x 300 becomes 310, then 320, and the loop ends; x 0
									// moves right.
									if (mParams.x > -mHalfWidth && mParams.x < mHalfWidth) {
										if (mParams.x >= 0)
											mParams.x = mParams.x + 10;
										else
											mParams.x = mParams.x - 10;
										// Layout updates must run on the UI thread, so they go
										// through mHandler, which was created with the service on
										// the main thread.
										mHandler.postDelayed(runnable, 0);
										try {
											Thread.sleep(15);
										} catch (InterruptedException e) {
											e.printStackTrace();

											break;
										}
									} else {
										break;
									}
								}
							}
						}.start();
					}
					
					// Reset so that the next gesture starts as a tap.
					mMoving = false;

					break;
				case MotionEvent.ACTION_MOVE:
					// A move of more than 10 pixels on either axis turns the gesture into a drag,
					// which then lasts until release.
					if (event.getRawX() - mInitialTouchX > 10
							|| event.getRawX() - mInitialTouchX < -10
							|| event.getRawY() - mInitialTouchY > 10
							|| event.getRawY() - mInitialTouchY < -10)
						mMoving = true;
					if (mMoving) {
						mDashBoardImage.setImageResource(R.drawable.camera);
						mParams.x = mInitialX
								+ (int) (event.getRawX() - mInitialTouchX);
						mParams.y = mInitialY
								+ (int) (event.getRawY() - mInitialTouchY);
						mWindowManager.updateViewLayout(mDashBoardImage,
								mParams);
					}
					break;
				}
				return false;
			}

		});
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (mDashBoardImage != null) {
			// update current position, this function will not call onDestroy if
			// it is killed by Android OS.
			SharedPreferences sp = getSharedPreferences("FLY_SCAN_BUTTON",
					MODE_PRIVATE);
			sp.edit().putInt(scXKey, mParams.x).commit();
			sp.edit().putInt(scYKey, mParams.y).commit();

			// Removing the view keeps the overlay from outliving the service.
			mWindowManager.removeView(mDashBoardImage);
		}

		super.onDestroy();
	}
	
	private int getScreenWidth(){
		Display display = mWindowManager.getDefaultDisplay();
		Rect outSize = new Rect();
		display.getRectSize(outSize);
		return outSize.right;
	}
	
	private void stopMySelf(){
		Intent intentResponse = new Intent(this, FlyScanButtonActivity.class);
		intentResponse.setAction("action_camera");
		intentResponse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intentResponse);
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Reads mParams when it runs, so it shows whatever x the slide thread has reached by
			// then.
			mWindowManager.updateViewLayout(mDashBoardImage, mParams);
		}
	};
}
