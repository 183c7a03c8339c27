/*
 * A bound Android service that takes scan commands as Bundle messages through a Messenger, runs
 * scans with a BackgroundScan driven by a ScanThread worker, and sends each outcome back as a
 * string in a reply Bundle. CommandHandler queues start requests on the thread, cancels them or
 * changes scanner settings, then acknowledges. The scanner calls back onScanFinished, onScanError
 * or onScanTimeout; each removes the oldest queued reply Messenger, sends the text there, and
 * wakes the thread so it serves the next request. A static MediaPlayer plays a sound after
 * successful scans on non-1D scanners.
 */
package amobile.android.barcodesdk.services;

import amobile.android.barcodesdk.scanner.BackgroundScan;
import amobile.android.barcodesdk.scanner.IBackgroundScan;
import amobile.android.barcodesdk.setting.SettingPreference;
import amobile.android.barcodesdk.ui.R;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class BarcodeService extends Service implements IBackgroundScan {

	    private final String TAG = "BarcodeService";
	    /**
	     * Built during construction, so the no-argument Handler binds to the looper of the thread
	     * creating the service, and commands are handled one at a time on that thread.
	     */
	    final Messenger mc_CommandMessenger = new Messenger(new CommandHandler());
	    private BackgroundScan m_scanner = null;
	    private ScanThread mc_thread = null;
	    /**
	     * One Bundle is reused for every reply, and each sendResult overwrites its data key before
	     * sending.
	     */
	    private Bundle mResultBundle = null;
	    private int mCmdCounters = 0,mReplyCounters = 0;
	    /**
	     * Static, so a player created by one instance outlives it and is not recreated by later
	     * ones.
	     */
	    static private MediaPlayer s_mp = null;
		
	    /*
	     * On binding return messenger for command handler
	     */
		@Override
		public IBinder onBind(Intent arg0) {
			Log.d(TAG, "onBind");
			return mc_CommandMessenger.getBinder();
		}

		/*
		 * On created setup & scan thread 
		 */
		@Override
		public void onCreate() {
			Log.d(TAG, "onCreate");
			boolean bSound = SettingPreference.sGetBoolean(this,"setting_barcode_sound",
					          true);
			// With the sound setting off at creation, s_mp stays null and onScanFinished plays
			// nothing.
			if(s_mp == null && bSound)
			{
				try{
					s_mp = MediaPlayer.create(this, R.raw.barcode);
				}catch(Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, "s_mp : " + s_mp);
			}
			m_scanner = new BackgroundScan(this);
			mc_thread = new ScanThread(m_scanner);
			mc_thread.start();
		}

		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy enter");
			try {
				 // Interrupt sets the thread's stop flag and wakes any wait, so join returns once
				 // the loop ends; the scanner is released only afterwards.
				 mc_thread.interrupt();
				 mc_thread.join();
				 m_scanner.Release();
				 m_scanner = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "onDestroy exit");
			super.onDestroy();
			System.exit(0); 
		}

		@Override
		public void onScanError(String what) {
	      	// GetReplyMessenger removes the head of the queue, the request this scan was started
	      	// for, before NotifyFinished lets the thread start the next one.
	      	sendResult(what, mc_thread.GetReplyMessenger());
	      	Log.d(TAG, "onScanError : " + what);
	      	mc_thread.NotifyFinished();
		}
		
		class CommandHandler extends Handler{
			
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle  = msg.getData();
				int timeOut,lightMode;
				String strCommand = bundle.getString(IBarcodeService.mc_serviceCmd);
				// A message without a command string is dropped with no reply.
				if(strCommand == null)
				{
					Log.d(TAG, "null command");
					return;
				}
				mCmdCounters++;
				Log.d(TAG, "strCommand : " + strCommand + ", (" +mCmdCounters + ")");
				// A command that matches and does not return early falls through to the common
				// "ok" reply at the end.
				if( strCommand.compareTo(IBarcodeService.mc_cmdStartScan) == 0)
				{
					mc_thread.NewRequest(msg.replyTo);
				}else if( strCommand.compareTo(IBarcodeService.mc_cmdStartScanh) == 0)
				{
					// On a 1D scanner startScanh queues nothing, yet the client still gets "ok".
					if(m_scanner.Is1DScanner())
					{
						sendResult("Reply to : " + strCommand + " ok", msg.replyTo);
						return;
					}else{
						mc_thread.NewRequest(msg.replyTo);
					}
				}else if( strCommand.compareTo(IBarcodeService.mc_cmdStopScan) == 0)
				{
					// A non-null result means the requester was waiting behind the active scan and
					// has been removed; if it owned the active scan, the scanner is stopped and
					// nothing is sent here.
					Messenger m = mc_thread.StopRequest(msg.replyTo);
					if(m != null)
						sendResult("User canceled", m);
				}else if( strCommand.compareTo(IBarcodeService.mc_cmdSetTimeOut) == 0)
				{
					// Bundle.getInt yields 0 when the data key is absent.
					timeOut = bundle.getInt(IBarcodeService.mc_serviceData);
					Log.d(TAG, "timeOut : " + timeOut);
					m_scanner.SetTimeOut(timeOut);
				}else if( strCommand.compareTo(IBarcodeService.mc_cmdSetParameter) == 0)
				{
					// setParameter changes nothing; it is only acknowledged.
					sendResult("Reply to : " + strCommand, msg.replyTo);
					return;
				}else if( strCommand.compareTo(IBarcodeService.mc_cmdDispatchEnable) == 0)
				{	
					m_scanner.SetDispatchBarCode(true);
				}else if( strCommand.compareTo(IBarcodeService.mc_cmdDispatchDisable) == 0)
				{	
					m_scanner.SetDispatchBarCode(false);
				}else if( strCommand.compareTo(IBarcodeService.mc_cmdStopScanh) == 0)
				{
					// StopRequesth returns null in every case, so only the scanner stop takes
					// effect and no cancel message is sent.
					Messenger m = mc_thread.StopRequesth();
					if(m != null)
						sendResult("User canceled", m);
				}
				else if( strCommand.compareTo(IBarcodeService.mc_cmdSetLightMode2D) == 0)
				{
					lightMode = bundle.getInt(IBarcodeService.mc_serviceData);
					Log.d(TAG, "lightMode : " + lightMode);
					if(m_scanner.Is1DScanner())
					{
						sendResult("Reply to : " + strCommand +" Can't set light mode!", msg.replyTo);
						return;
					}
					m_scanner.SetLightMode(lightMode);
				}else{
					sendResult("Unknown command : " + strCommand, msg.replyTo);
					return;
				}
				sendResult("Reply to : " + strCommand + " ok", msg.replyTo);
			}
		};
		
		@Override
		public void onScanFinished(String value) {
			sendResult(value, mc_thread.GetReplyMessenger());
			Log.d(TAG, "onScanFinished : " + value);
			mc_thread.NotifyFinished();
			// m_scanner is null after onDestroy, so the sound step is skipped then.
			if(m_scanner == null) return;
			if(s_mp != null && !s_mp.isPlaying()&& !m_scanner.Is1DScanner()) s_mp.start();  
		}

		@Override
		public void onScanTimeout() {
	      	sendResult("Time out", mc_thread.GetReplyMessenger());
	      	Log.d(TAG, "onScanTimeout");
	      	mc_thread.NotifyFinished();
		}
		
		/**
		 * A null replyer, from an empty queue or a message without replyTo, sends nothing and
		 * leaves the counter as is; a dead binder also drops the result.
		 */
		public void sendResult(String result, Messenger replyer) {
			if(replyer == null) {
				return;
			}
			mReplyCounters++;
			Log.d(TAG, "sendResult : " + result + "(" +mReplyCounters + ")");  
			Message msg = Message.obtain();
		    if(mResultBundle == null)
		    	mResultBundle = new Bundle();
		    mResultBundle.putString(IBarcodeService.mc_serviceData, result);
		    msg.setData(mResultBundle);
		    try {
		    	 if(replyer.getBinder().isBinderAlive()== true)
		    	   replyer.send(msg);
		    } catch (RemoteException e) {
			   e.printStackTrace();
			}
		}
}
