/*
 * Runs barcode scans on a dedicated thread. Initialize connects a Decoder and sets up its
 * symbologies and light mode. Each Start releases a semaphore permit that lets the run loop
 * perform one timed decode, and the result goes to the IScannerCallBack as data, a timeout or an
 * error. The constructor takes the semaphore's only permit, so run blocks until the first Start.
 * Stop only raises a flag that run checks after the decode wait ends, while interrupt ends the
 * loop. Initialize must have connected the decoder before Start, because each pass calls the
 * Decoder directly.
 */
package amobile.android.barcodesdk.scanner;

import android.util.Log;

import com.hsm.barcode.Decoder;
import com.hsm.barcode.SymbologyConfig;

import java.util.concurrent.Semaphore;

import org.apache.http.util.EncodingUtils;

public class Scanner2D2 extends Thread implements IScanner
{
    private IScannerCallBack m_ifCallback;
    private String m_sTag = "Scanner2D";
    private Decoder m_Decoder;
    /**
     * Decode wait in milliseconds, passed to waitForDecode on each pass; SetTimeout changes it for
     * later passes.
     */
    private int m_nScanTimeOut = 2000;
    /**
     * Set by Stop and cleared by Start and at the end of a completed pass; run reads it after the
     * wait to report a cancel instead of data or a timeout.
     */
    private boolean m_bStopScan = false;
    /**
     * Stored so Initialize can apply it to a fresh Decoder; SetLightMode also pushes it to a
     * decoder that is already connected.
     */
    private int m_LightMode = 3;
    private EncodeSpec m_EncodeSpec = EncodeSpec.utf8;
    /**
     * Fair semaphore whose permits count pending Start calls: each permit run acquires allows one
     * decode pass, so two Starts before run wakes give two passes.
     */
    private Semaphore m_startSem = new Semaphore(1, true);
    private boolean m_interrupt = false;

    public enum EncodeSpec
    {
        gb2312,
        big5,
        utf8
    };

    public Scanner2D2(IScannerCallBack rt)
    {
        Log.d(m_sTag, "Scanner2D2");
        m_ifCallback = rt;

        // A new semaphore holds one permit, so this takes it and leaves zero, which makes the
        // first waitStartScan block until Start releases one.
        if (!m_startSem.tryAcquire())
        {
            try
            {
                m_startSem.acquire();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void notifyStartScan()
    {
        m_startSem.release();
    }

    /**
     * Blocks until Start releases a permit; returns false when the thread is interrupted while
     * waiting, which run treats as the signal to exit.
     */
    private boolean waitStartScan()
    {
        try
        {
            m_startSem.acquire();

            return true;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean Initialize()
    {
        Log.d(m_sTag, "Initialize");
        // Disconnecting any existing decoder first lets Initialize be called again without leaving
        // a previous connection open.
        Release();

        m_Decoder = new Decoder();

        if (m_Decoder == null)
        {
            return false;
        }

        Log.d(m_sTag, "Initialize - 1");
        m_Decoder.connectToDecoder();

        // Each symbology below follows the same steps: read its config into the object, set Mask
        // and Flags, write it back, then enable that ID.
        SymbologyConfig code128Config = new SymbologyConfig(17);
        m_Decoder.getSymbologyConfig(code128Config, false);
        code128Config.Mask= 1;
        code128Config.Flags = 1;
        m_Decoder.setSymbologyConfig(code128Config);
        m_Decoder.enableSymbology(17);

        SymbologyConfig code39Config = new SymbologyConfig(10);
        m_Decoder.getSymbologyConfig(code39Config, false);
        code39Config.Mask= 1;
        code39Config.Flags = 6;
        m_Decoder.setSymbologyConfig(code39Config);
        m_Decoder.enableSymbology(10);

        SymbologyConfig code93Config = new SymbologyConfig(9);
        m_Decoder.getSymbologyConfig(code93Config, false);
        code93Config.Mask= 1;
        code93Config.Flags = 6;
        m_Decoder.setSymbologyConfig(code93Config);
        m_Decoder.enableSymbology(9);

        SymbologyConfig ean8Config = new SymbologyConfig(19);
        m_Decoder.getSymbologyConfig(ean8Config, false);
        ean8Config.Mask = 1;
        ean8Config.Flags = 70;
        m_Decoder.setSymbologyConfig(ean8Config);
        m_Decoder.enableSymbology(19);

        SymbologyConfig ean13Config = new SymbologyConfig(20);
        m_Decoder.getSymbologyConfig(ean13Config, false);
        ean13Config.Mask = 1;
        ean13Config.Flags = 70;
        m_Decoder.setSymbologyConfig(ean13Config);
        m_Decoder.enableSymbology(20);

        SymbologyConfig gs1Config = new SymbologyConfig(21);
        m_Decoder.getSymbologyConfig(gs1Config, false);
        gs1Config.Mask = 1;
        gs1Config.Flags = 70;
        m_Decoder.setSymbologyConfig(gs1Config);
        m_Decoder.enableSymbology(21);

        m_Decoder.enableSymbology(100);

        SymbologyConfig sc = new SymbologyConfig(16);
        m_Decoder.getSymbologyConfig(sc, false);
        sc.Mask= 1;
        sc.Flags = 70;
        m_Decoder.setSymbologyConfig(sc);
        m_Decoder.enableSymbology(16);

        // Applies the stored light mode, so a SetLightMode call made before Initialize still takes
        // effect here.
        m_Decoder.setLightsMode(m_LightMode);

        Log.d(m_sTag, "Initialize - mode = " + String.valueOf(m_LightMode));

        return true;
    }

    @Override
    public void Release()
    {
        Log.d(m_sTag, "Release - enter");

        if (m_Decoder != null)
        {
            Log.d(m_sTag, "Release - enter1");

            m_Decoder.disconnectFromDecoder();
            m_Decoder = null;
        }

        Log.d(m_sTag, "Release - end");
    }

    public void SetDebugTag(String sTag)
    {
        m_sTag = sTag;
    }

    public void SetEncodeSpec(EncodeSpec encodeSpec)
    {
        m_EncodeSpec = encodeSpec;
    }

    public void SetLightMode(int modeVal)
    {
        m_LightMode = modeVal;

        // Without a connected decoder the value is only stored until Initialize.
        if(m_Decoder != null)
        {
            m_Decoder.setLightsMode(m_LightMode);
        }
    }

    @Override
    public void SetTimeout(int timeout)
    {
        m_nScanTimeOut = timeout;
    }

    @Override
    public void Start()
    {
        Log.d(m_sTag, "Start - enter");

        m_bStopScan = false;
        // Clearing the flag before releasing the permit keeps the pass woken by this call from
        // seeing a cancel left by an earlier Stop.
        notifyStartScan();

        Log.d(m_sTag, "Start - exit");
    }

    @Override
    public void Stop()
    {
        Log.d(m_sTag, "Stop - enter");

        m_bStopScan = true;
        // no need to stop interface by sem.
        // wait for timeout, then go to next pending

        Log.d(m_sTag, "Stop - exit");
    }

    @Override
    public synchronized void interrupt()
    {
        Log.d(m_sTag, "interrupt enter");

        // The flag ends the loop after the current pass; super.interrupt makes a blocked acquire
        // throw, so waitStartScan returns false and run returns.
        m_interrupt = true;
        super.interrupt();

        Log.d(m_sTag, "interrupt exit");
    }

    @Override
    public void run()
    {
        byte[] byteData;

        while (!m_interrupt)
        {
            Log.d(m_sTag, "Pending Scan 2D");

            if (!waitStartScan())
            {
                return;
            }

            Log.d(m_sTag, "Start Scan 2D");

            Log.d(m_sTag, "waitForDecode");
            // Blocks up to m_nScanTimeOut milliseconds whether or not Stop is called during it.
            m_Decoder.waitForDecode(m_nScanTimeOut);
            Log.d(m_sTag, "waitForDecode end");

            // A cancel takes priority even if a barcode was decoded; continue skips the reset
            // below, so the flag stays set until the next Start clears it.
            if (m_bStopScan == true)
            {
                m_ifCallback.onError("User canceled");
                continue;
            }
            else if(m_Decoder.getLength() > 0)
            {
                Log.d(m_sTag, "decode success");

                byteData = m_Decoder.getBarcodeByteData();

                // Returning here ends the run loop, so the thread serves no later Start calls.
                if(byteData == null)
                {
                    m_ifCallback.onError("Get scan data failed");
                    return;
                }

                // Code ID byte that goes out with the data, cast to char for onDataReady.
                byte mCodeId = m_Decoder.getCodeID();

                Log.d(m_sTag, "RAW DATA = " + byteData.toString() + "(" + String.format("%c", mCodeId) + ")");

                String s = "";

                // Maps the chosen EncodeSpec to a charset name; utf8 falls into the default case.
                switch (m_EncodeSpec)
                {
                    case gb2312:

                        s = "GB2312";

                        break;

                    case big5:

                        s = "BIG5";

                        break;

                    default:

                        s = "UTF8";

                        break;
                }


                // The Apache HttpCore EncodingUtils helper decodes the raw bytes with that
                // charset.
                String decodeData = EncodingUtils.getString(byteData, s);

                // Checked again because Stop may arrive while the data is fetched and converted;
                // in that case the cancel is reported instead of the data.
                if (!m_bStopScan)
                {
                    Log.d(m_sTag, "decodedata is " + decodeData);

                    m_ifCallback.onDataReady(decodeData, (char)mCodeId);
                }
                else
                {
                    m_ifCallback.onError("User canceled");
                }
            }
            else
            {
                // A zero length after the wait means nothing was decoded in time.
                if (!m_bStopScan)
                {
                    m_ifCallback.onTimeOut();
                }
                else
                {
                    m_ifCallback.onError("User canceled");
                }
            }

            // Resets the flag so that a Stop arriving after the checks above does not cancel the
            // next pass.
            m_bStopScan = false;

            Log.d(m_sTag, "End Scan 2D");
        }
    }
}
