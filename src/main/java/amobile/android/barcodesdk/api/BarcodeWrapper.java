/*
 * Wraps a Messenger-based connection to a barcode service in the host app's own package, so
 * callers can start and stop scans and change scan settings. Open binds asynchronously, and the
 * connection callback later marks the wrapper open and replays the cached dispatch, timeout and
 * light-mode settings. Setters called before that point only cache their value and return true.
 * Each command is a Bundle holding a command string and, optionally, an int under
 * "Barcode.Service.data". Replies arrive on ResultHandler, and only non-reply strings reach the
 * IWrapperCallBack.
 */
package amobile.android.barcodesdk.api;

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

public class BarcodeWrapper 
{
    /**
     * This field and m_isBound are set together on connect and cleared together on disconnect or
     * Close, and IsOpen needs both.
     */
    private Messenger m_theService = null;
    private boolean   m_isBound = false;
    /**
     * ResultHandler is created with no Looper argument, so it binds to the constructing thread's
     * Looper, and that thread must have one.
     */
    private Messenger m_resultMessenger = null;
    private Context   m_context = null;
    private IWrapperCallBack m_callback = null;
    /**
     * These three settings are cached here so onServiceConnected can send them to a freshly bound
     * service.
     */
    private boolean m_dispatchBarCode = true;
	private int m_nTimeOut = 2;
	private LightMode2D m_lightMode = LightMode2D.mix;
	
    public BarcodeWrapper(Context context, IWrapperCallBack iwrappercallback)
    {
    	m_context = context;   
    	m_callback = iwrappercallback;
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
     * Same as sendCommand, but it also puts the int under "Barcode.Service.data" and logs which
     * path was taken.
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
    	
    	// State is cleared before unbinding so IsOpen turns false at once.
    	m_theService = null;
        m_isBound = false;
        
        try {
			// unbindService throws IllegalArgumentException when nothing is bound; the exception
			// is swallowed, so calling Close twice or before Open does no harm.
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

    	// The implicit action is limited to the calling app's own package.
    	Intent it =new Intent("amobile.android.barcodesdk.services.BarcodeService").setPackage(m_context.getPackageName());  
    	
    	// True only means the bind was accepted; IsOpen stays false until onServiceConnected runs.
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
    	// The value is stored first, so a later connection replays it.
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
    		// The enum maps to the ints 0 to 3 in declaration order; for example, red sends 2.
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
    	// For example, 0 or 11 returns false and leaves the cached timeout unchanged, while 5 is
    	// cached and sent.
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
            // Both fields are set before the setters run, so IsOpen is true and each setter sends
            // its cached value.
            m_theService = new Messenger(service);
            m_isBound = true;

            // The cached settings are replayed in this order before the client is told that the
            // service is connected.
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
            // onServiceDisconnected runs when the service goes away unexpectedly, not after Close,
            // so callers are notified only in that case.
            m_theService = null;
            m_isBound = false;
            
            if (m_callback != null)
            {
            	m_callback.onServiceDisConnected();
            }
        }
    }; 
    
}
