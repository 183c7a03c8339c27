/*
 * Provides the same Messenger-based client for the in-package barcode service, plus helpers that
 * launch an activity to control a floating scan button, its settings, exit and a camera app. Open
 * binds asynchronously; onServiceConnected marks the wrapper open and replays the cached dispatch,
 * timeout and light-mode settings. Setters called earlier only cache their value and return true.
 * Scan and Stop need the connection. The activity helpers each send an explicit Intent to
 * mClassName in the mPkgName package, carrying one of the scAction_ strings as the action
 * (ToggleFlyButton sends none), and report false when no such activity exists.
 */
package amobile.android.barcodesdk.api;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;


public class Wrapper 
{
    /**
     * This field and m_isBound change together, and IsOpen needs both.
     */
    private Messenger m_theService = null;
    private boolean   m_isBound = false;
    /**
     * ResultHandler is built with no Looper argument, so it binds to the constructing thread's
     * Looper, and that thread must have one.
     */
    private Messenger m_resultMessenger = null;
    private Context   m_context = null;
    private IWrapperCallBack m_callback = null;
    /**
     * These cached settings are sent again each time the service connects.
     */
    private boolean m_dispatchBarCode = true;
	private int m_nTimeOut = 2;
	private LightMode2D m_lightMode = LightMode2D.mix;

	/**
	 * This is static, so every constructor call with a non-null context overwrites it for all
	 * instances, and the activity helpers then target that package.
	 */
	private static String mPkgName = "amobile.android.barcodesdk.ui";
	private static String mClassName =  "amobile.android.barcodesdk.ui.FlyScanButtonActivity";
	
    /**
     * These strings are set as the Intent action to tell the target activity what to do.
     */
    public static final String scAction_camera = "action_camera";
    public static final String scAction_camera_external  = "action_camera_external";
    public static final String scAction_setting =  "action_setting";
    public static final String scAction_onoff =  "action_onoff";
    public static final String scAction_on =  "action_on";
    public static final String scAction_off =  "action_off";
    public static final String scAction_exit =  "action_exit";
	
    public Wrapper(Context context, IWrapperCallBack iwrappercallback)
    {
    	m_context = context;   
    	m_callback = iwrappercallback;
    	// With a null context the old package name stays, and Open and Close return early.
    	if (context != null) mPkgName = context.getPackageName();
    	m_resultMessenger = new Messenger(new ResultHandler());
    }
    
    /**
     * Returns true once the message is handed to the service Messenger, not when the service has
     * acted on it.
     */
    private boolean sendCommand(String cmd)
    {
    	if (IsOpen() == false) return false;

    	Message message = Message.obtain();
    	
    	Bundle bundle = new Bundle();
    	bundle.putString("Barcode.Service.cmd", cmd );
    	
    	message.setData(bundle);
    	message.replyTo = m_resultMessenger;
    	
    	try 
    	{
    		m_theService.send(message);
    		
    		return true;
    		
        } 
    	catch (RemoteException e) 
        {
        	e.printStackTrace();
        }
    	
    	return false;
    }
    
    /**
     * Same as sendCommand, with the int put under "Barcode.Service.data" and each path logged.
     */
    private boolean sendCommand2(String cmd, int nValue)
    {
    	Log.d("Wrapper", "sendCommand2#1");
    	
    	if (IsOpen())
    	{
        	Message message = Message.obtain();
        	
        	Bundle bundle = new Bundle();
        	bundle.putString("Barcode.Service.cmd", cmd );
        	bundle.putInt("Barcode.Service.data", nValue);
        	
        	message.setData(bundle);
        	message.replyTo = m_resultMessenger;
        	
        	try 
        	{
        		m_theService.send(message);
        		Log.d("Wrapper", "sendCommand2#4");
        		
        		return true;
        		
            } 
        	catch (RemoteException e) 
            {
            	e.printStackTrace();

            	Log.d("Wrapper", "sendCommand2#3");
            }
        	
    	}
    	else
    	{
    		Log.d("Wrapper", "sendCommand2#2");
    	}
    	
    	return false;
    }
    
    public void Close() 
    {
    	// The cached settings are kept, so a later Open replays them.
    	if (m_context == null) return;
    	
    	// Clearing state first makes IsOpen false at once.
    	m_theService = null;
        m_isBound = false;
        
        try {
			// unbindService throws IllegalArgumentException when nothing is bound; the exception
			// is swallowed, so calling Close twice is harmless.
			m_context.unbindService(m_serviceConnection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
    	
    	return;
    }

    public boolean IsOpen()
    {
    	return ((m_isBound == true) && (m_theService != null));
    }

    // Open the service connection....
    public boolean Open()
    {
    	if (m_context == null) return false;

    	Intent it =new Intent("amobile.android.barcodesdk.services.BarcodeService").setPackage(m_context.getPackageName());  
    	
    	// True only means the bind was accepted; commands fail until onServiceConnected has run.
    	if (m_context.bindService( it, m_serviceConnection, Context.BIND_AUTO_CREATE))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    public boolean Scan()
    {
    	if (IsOpen())
    	{
    		return sendCommand("startScan");
    	}
    	
        return false;
    }
    
    public boolean Stop()
    {
    	if (IsOpen())
    	{
    		return sendCommand("stopScan");
    	}
    	
        return false; 
    }
    
    /**
     * Enables or disables dispatching of scan results by the service.
     * The value could be set while service is bound or not.
     */
    public boolean SetDispathBarCode(boolean value)
    {
    	// The value is stored before the open check, so an unbound call still takes effect on the
    	// next connection.
    	m_dispatchBarCode = value;
    	
    	if (IsOpen() == false)
    	{
    		return true;
    	}
    	else
    	{
    		return sendCommand(m_dispatchBarCode ? "dispatchEnable":"dispatchDisable");
    	}
    }
    
	public enum  LightMode2D {no, green, red, mix};
	
    // nValue = 0, 1 ,2, 3
    public boolean SetLightMode2D(LightMode2D value)
    {
    	m_lightMode = value;
    	
    	if (IsOpen() == false)
    	{
    		return true;
    	}
    	
    	switch(value)
    	{
    		// The enum maps to the ints 0 to 3 in declaration order; for example, green sends 1.
    		case no: return  sendCommand2("setLightMode2D", 0);
    		case green: return sendCommand2("setLightMode2D", 1);
    		case red:   return sendCommand2("setLightMode2D", 2);
    		case mix:   return sendCommand2("setLightMode2D", 3);
    	}
    	
    	return false;
    }
    
    // The value should be 1~10, default is 2.
    public boolean SetTimeOut(int nValue)
    {
    	// For example, 0 or 11 returns false and keeps the old timeout, while 7 is cached and
    	// sent.
    	if ((nValue < 1 ) || ( nValue > 10))
    	{
    		return false;
    	}
    	
    	m_nTimeOut = nValue;
    	
    	if (IsOpen() == false)
    	{
    		return true;
    	}
    	else
    	{
      		return sendCommand2("setTimeout", m_nTimeOut);
    	}
    }

    // The remote message callback handler...
    class ResultHandler extends Handler 
    {
        @Override
        public void handleMessage(Message message) 
        {
        	Bundle bundle = message.getData();     
        	String str = bundle.getString("Barcode.Service.data"); 

        	// Replies to commands are not passed on.
        	if ((str.contains("Reply to : ")==false) && (m_callback != null))
        	{
        		// Send back the simple result string.
        		m_callback.onDataReady(str);
			}
        }
    }

    private ServiceConnection m_serviceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className,IBinder service) 
        {
            // Both fields are set before the replay so IsOpen is true and each setter sends rather
            // than only caching.
            m_theService = new Messenger(service);
            m_isBound = true;

            // The cached settings are replayed in this order before onServiceConnected is reported
            // to the client.
            SetDispathBarCode(m_dispatchBarCode);
            SetTimeOut(m_nTimeOut);
            SetLightMode2D(m_lightMode);
            
            if (m_callback != null)
            {
            	m_callback.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            // This runs when the service goes away unexpectedly, not after Close.
            m_theService = null;
            m_isBound = false;
            
            if (m_callback != null)
            {
            	m_callback.onServiceDisConnected();
            }
        }
    }; 
 
    /**
     * No action is set, so the target activity gets a plain launch, unlike the helpers below.
     */
    public boolean ToggleFlyButton()
    {
 	   	Intent intent = new Intent();
		   
		   intent.setComponent(new ComponentName(mPkgName, mClassName));
		   // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-activity Context such as a
		   // service or application context.
		   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   
		   try
	       {
	           m_context.startActivity(intent);
	           
	           return true;
	       }
	       catch(ActivityNotFoundException e)
	       {
	           return false;
	       }
    }
    
    public boolean TurnOnFlyButton(boolean flag)
    {
        	Intent intent = new Intent();
   		   
		   intent.setComponent(new ComponentName(mPkgName, mClassName));
		   // For example, true sends "action_on" and false sends "action_off".
		   intent.setAction(flag ? Wrapper.scAction_on:Wrapper.scAction_off);
		   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   
		   try
	       {
	           m_context.startActivity(intent);
	           
	           return true;
	       }
	       catch(ActivityNotFoundException e)
	       {
	           return false;
	       }
    }
    
    public boolean ShowBarcodeScanWizardSetting()
    {
       Intent intent = new Intent();
       intent.setComponent(new ComponentName(mPkgName, mClassName));
       // This asks the target activity to show its settings.
       intent.setAction(scAction_setting);
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       try
       {
           m_context.startActivity(intent);
           
           return true;
       }
       catch(ActivityNotFoundException e)
       {
           return false;
       }
    	
    }
    
    public boolean SetBarcodeScanWizardExit()
    {
       // Send out signal to exit.
       Intent intent = new Intent();
       intent.setComponent(new ComponentName(mPkgName, mClassName));
       // This asks the target activity to exit.
       intent.setAction(scAction_exit);
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       try
       {
           m_context.startActivity(intent);
           
           return true;
       }
       catch(ActivityNotFoundException e)
       {
           return false;
       }
    }

   public boolean SetCameraAppStart()
   {
       Intent intent = new Intent();
       intent.setComponent(new ComponentName(mPkgName, mClassName));
       // This asks the target activity to start the camera action.
       intent.setAction(scAction_camera);
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       try
       {
           m_context.startActivity(intent);
           
           return true;
       }
       catch(ActivityNotFoundException e)
       {
           return false;
       }
   }
   
}
