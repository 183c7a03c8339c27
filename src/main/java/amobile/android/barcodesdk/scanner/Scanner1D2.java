package amobile.android.barcodesdk.scanner;

import android.app.ScanSerialManager;
import android.hardware.GpioManager;
import android.hardware.GpioPort;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Drives a hardware scanner. run() starts a scan through the GPIO port and polls its scan flag,
 * while the decoded text arrives separately on m_Handler. Without an open port, run() skips the
 * scan.
 */
public class Scanner1D2 extends Thread implements IScanner {
    private static final int REGISTER_GET_SCAN_DATA = 1;

    /**
     * Static, so across instances only the handler from the most recent Initialize() passes data
     * on; the others drop their messages.
     */
    private static int m_sHandlerHashCode = 0;
    private final int mc_nWaitDelay = 200;
    private String m_sTag = "Scanner1D2";

    private GpioManager m_GpioManager;
    private GpioPort m_GpioPort = null;
    private ScanSerialManager m_ScanSerialManager;
    private Messenger m_Messenger;
    private IBinder m_Binder;

    private int m_nScanTimeOut = 10 * 1000;
    /**
     * Number of 200 ms polls, for example 10000 / 200 = 50.
     */
    private int m_TimeOutCounter = m_nScanTimeOut / mc_nWaitDelay;
    private boolean m_bStopScan = true;

    private Semaphore m_startSem = new Semaphore(1, true);
    private boolean m_interrupt = false;
    private IScannerCallBack m_ifCallback;

    public Scanner1D2(IScannerCallBack callback) {
        m_ifCallback = callback;
        if (!m_startSem.tryAcquire()) {
            try {
                m_startSem.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyStartScan()
    {
        m_startSem.release();
    }

    private boolean waitStartScan()
    {
        try {
            m_startSem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean Initialize() {
        m_ScanSerialManager = (ScanSerialManager) m_ifCallback.onGetContext().getSystemService("scan_serial");
        if (m_ScanSerialManager == null)
            return false;

        m_GpioManager = (GpioManager) m_ifCallback.onGetContext().getSystemService("gpio");
        if (m_GpioManager == null)
            return false;

        m_sHandlerHashCode = m_Handler.hashCode();
        m_Messenger = new Messenger(m_Handler);
        m_Binder = m_Messenger.getBinder();

        try {
            m_ScanSerialManager.registerForReadSerialData(m_Binder, REGISTER_GET_SCAN_DATA);
        } catch (Exception e) {
            return false;
        }

        try {
            m_GpioPort = m_GpioManager.openGpioPort("/dev/barcode_scanner");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Needs a prior successful Initialize(), since m_ScanSerialManager is used without a null
     * check.
     */
    @Override
    public void Release() {
        if (m_GpioPort != null) {
            try {
                m_GpioPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_GpioPort = null;
        }

        m_ScanSerialManager.unRegisterForReadSerialData(m_Binder);
    }

    public void SetDebugTag(String sTag) {
        m_sTag = sTag;
    }

    /**
     * The value is milliseconds, so 3000 gives 15 polls. Below 200 the count is 0, and run()
     * reports a timeout right after starting the scan.
     */
    @Override
    public void SetTimeout(int nTOMsec) {
        m_nScanTimeOut = nTOMsec;
        m_TimeOutCounter = m_nScanTimeOut / mc_nWaitDelay;
    }

    /**
     * Each call adds one permit, so calls made during a scan queue further scan cycles.
     */
    @Override
    public void Start() {
        Log.d(m_sTag, "Start");
        m_bStopScan = false;
        notifyStartScan();
    }

    /**
     * m_bStopScan is set only when a port is open.
     */
    @Override
    public void Stop() {
        Log.d(m_sTag, "Stop");
        if (m_GpioPort != null) {
            m_GpioPort.stopScan();
            m_GpioPort.clearScanFlag();
            m_bStopScan = true;
        }
    }

    /**
     * Setting the flag first makes run() leave its loop after an interrupted wait; an interrupted
     * sleep is also reported through onError.
     */
    @Override
    synchronized
    public void interrupt()
    {
        Log.d(m_sTag, "interrupt enter");
        m_interrupt = true;
        super.interrupt();
        Log.d(m_sTag, "interrupt exit");
    }

    @Override
    public void run() {
        // Resets the scanner before waiting for the first Start().
        Stop();
        while(!m_interrupt)
        {
            Log.d(m_sTag, "Pending Scan");
            if (!waitStartScan())
                break;

            Log.d(m_sTag, "Start Scan (" + m_GpioPort + ", " + m_bStopScan +")");
            try {
                if ((m_GpioPort != null) && (!m_bStopScan)) {
                    int i;
                    Log.d(m_sTag, "m_GpioPort != null(" + this.hashCode() + ")");
                    // Port and stop flag are checked again after the 500 ms delay, so a Stop() in
                    // that window cancels without starting the scan.
                    Thread.sleep(500);
                    if ((m_GpioPort != null) && (!m_bStopScan)) {
                        m_GpioPort.startScan();

                        // Polling ends on the scan flag, on stop, or after m_TimeOutCounter polls.
                        // Only running all polls leaves i equal to the counter, which is what
                        // reports a timeout.
                        for (i = 0; i < m_TimeOutCounter; i++) {
                            if (m_GpioPort == null || m_bStopScan) {
                                m_ifCallback.onError("User canceled");
                                break;
                            }

                            if (1 == m_GpioPort.getScanFlag()) {
                                break;
                            }

                            Thread.sleep(mc_nWaitDelay);
                        }

                        if (i >= m_TimeOutCounter) {
                            m_ifCallback.onTimeOut();
                        }
                    } else {
                        m_ifCallback.onError("User canceled");
                    }
                }
            } catch (InterruptedException e) {
                m_ifCallback.onError(e.getMessage());
            }
            Log.d(m_sTag, "End Scan");
        }
    }

    /**
     * Built during construction, so it binds to the constructing thread's Looper, which must
     * exist. The decoded text comes under "read_text".
     */
    private Handler m_Handler = new Handler() {
        public void handleMessage(Message msg) {
            String message;

            switch(msg.what) {
                case REGISTER_GET_SCAN_DATA:
                    message = (String) msg.getData().getString("read_text");
                    Log.d(m_sTag, "message = " + message + "(" + hashCode() + ", " + m_sHandlerHashCode + ")");
                    Log.d(m_sTag, "length = " + message.length());

                    if (m_sHandlerHashCode != hashCode()) {
                        Log.d(m_sTag, "Unknown Handler!!!(" + hashCode() + ")");
                        return;
                    }

                    m_ifCallback.onDataReady(message, '\0');

                    break;
            }
        }

    };
}
