/*
 * Serializes scans: reply Messengers queue in arrival order, and the loop waits for a non-empty
 * queue, starts the scanner, then waits until a callback reports completion before the next pass.
 * Two monitor tokens separate "request arrived" from "scan finished", and the queue list is also
 * guarded by the thread's own lock. NotifyFinished must follow each GetReplyMessenger, or the loop
 * stays blocked.
 */
package amobile.android.barcodesdk.services;

import amobile.android.barcodesdk.scanner.BackgroundScan;

import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScanThread extends Thread{
	
	private final String TAG = "ScanThread";
    /**
     * The head is the requester of the running scan; it leaves the queue only through
     * GetReplyMessenger or an interior StopRequest.
     */
    private List<Messenger>m_replyMessengers = new ArrayList<Messenger>();
    private Object m_requestToken = new Object(), m_finishedToken = new Object();
    private BackgroundScan m_scanner = null;
    private boolean m_interrupt = false;
    /**
     * Reset before each Start, so a callback arriving before waitForFinishing leaves it true and
     * the loop does not wait for a notify already sent.
     */
    private boolean m_finished = false;
	
    public ScanThread(BackgroundScan scanner) {
		m_scanner = scanner;
	}
	
	private void waitForFinishing()
	{
		synchronized(m_finishedToken) {
			Log.d(TAG, "waitForFinishing (REQ=" + m_replyMessengers.size() + ")");
			// No wait when the queue is empty or the scan already finished; either way no further
			// notify would come.
			if(m_replyMessengers.size() > 0 && !m_finished)
			{
				try {
					Log.d(TAG, "waitForFinishing 1");
		            m_finishedToken.wait();
					Log.d(TAG, "waitForFinishing 2");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		       }
		}
	}
	
	private void waitForRequest()
	{
		Log.d(TAG, "waitForRequest (REQ=" + m_replyMessengers.size() + ")");
		synchronized(m_requestToken) {
		   // Checked under the token, so NewRequest cannot notify between this check and the wait.
		   if(m_replyMessengers.size() > 0)
		      return;
		   try {
				m_requestToken.wait();
		   } catch (InterruptedException e) {
				e.printStackTrace();
		   }
		}
	}

	synchronized public int GetReqCounts()
	{
		return m_replyMessengers.size();
	}
	
	synchronized public Messenger GetReplyMessenger()
	{
		Messenger m;
		if(m_replyMessengers.size() > 0)
		{
			m = m_replyMessengers.remove(0);
		}else{
			m = null;
		}
		Log.d(TAG, "GetReplyMessenger (REQ=" + m_replyMessengers.size() + ")");
		return m;
	}
	
	public void NewRequest(Messenger replyTo)
	{
		synchronized(m_requestToken) {
			Log.d(TAG, "NewRequest: " + replyTo);
	        synchronized(this) {
	        	m_replyMessengers.add(replyTo);
	        }
	        // Notify only on the move from empty to one entry, since the loop waits only on an
	        // empty queue; later entries are seen on the next pass.
	        if(m_replyMessengers.size() == 1)
	          m_requestToken.notify();
	        Log.d(TAG, "NewRequest (REQ=" + m_replyMessengers.size() + ")");
		}
	}
	
	public void NotifyFinished()
	{
		Log.d(TAG, "NotifyFinished");
		synchronized(m_finishedToken) {
			m_finished = true;
			m_finishedToken.notify();
		}
	}
	
	synchronized public Messenger StopRequest(Messenger replyer)
	{
		Log.d(TAG, "StopRequest enter");
		if(replyer != null && m_replyMessengers.size() > 0 ) {
        	for(int i = 0;i < m_replyMessengers.size(); i++) {
        		if(replyer.equals(m_replyMessengers.get(i))) {
        			// The head is the running scan: it is stopped but stays queued, and null is
        			// returned.
        			if(i != 0) { 
        				replyer = m_replyMessengers.remove(i);
        				Log.d(TAG, "StopRequest (REQ=" + m_replyMessengers.size() + ")");
        		        return replyer;
        			}else{
        				if(m_scanner != null)
        				 m_scanner.Stop();
        				Log.d(TAG, "StopRequest!!!");
        			}
        		}
        	}
        	Log.d(TAG, "StopRequest exit");
        	return null;
        }
        Log.d(TAG, "StopRequest2");
		return null;
	}
	
	synchronized public Messenger StopRequesth()
	{
		Log.d(TAG, "StopRequesth enter");
		if(m_replyMessengers.size() > 0 ){
       		if(m_scanner != null)
       		 m_scanner.Stop();
		}else{
			Log.d(TAG, "StopRequesth 2");
			return null;
		}
        Log.d(TAG, "StopRequesth exit");
		return null;
	}

	@Override
	synchronized public void interrupt() {
		Log.d(TAG, "interrupt enter");
		m_interrupt = true;
		m_scanner = null;
		super.interrupt();
		Log.d(TAG, "interrupt exit");
	}

	@Override
	public void run() {
		while(m_interrupt == false)
		{
		      Log.d(TAG, "****************************");
		      Log.d(TAG, "run wait for req");
		      waitForRequest();
		      if(m_interrupt == false) {
		    	  Log.d(TAG, "m_scanner.Start() - enter");
		    	  synchronized(m_finishedToken) {
		    		  m_finished = false;
		    	  }
		    	  if(m_scanner != null)
		    		  m_scanner.Start();
		    	  Log.d(TAG, "m_scanner.Start() - exit");
		      }else
		    	  Log.d(TAG, "interrupt");
		      // Waited after Start, not first: a request queued before this thread ran is no scan yet.
		      waitForFinishing();
		}
	}

}
