/*
 * Runs barcode scans on a dedicated thread. A Decoder is connected and configured by Initialize,
 * and each Start releases a semaphore permit that lets run perform one decode pass, reporting
 * data, a timeout or an error through the IScannerCallBack. The decode wait is split into 1000 ms
 * rounds, so Stop and interrupt take effect between rounds, and a timeout of 11000 means scan
 * until cancelled. The constructor takes the semaphore's only permit, so run waits for the first
 * Start. Initialize must have connected the decoder before Start, since each pass calls it
 * directly.
 */
package amobile.android.barcodesdk.scanner;

import android.util.Log;

import com.hsm.barcode.Decoder;
import com.hsm.barcode.SymbologyConfig;

import java.util.concurrent.Semaphore;

import org.apache.http.util.EncodingUtils;

public class Scanner2D4 extends Thread implements IScanner
{
    private IScannerCallBack m_ifCallback;
    private String m_sTag = "Scanner2D4";
    private Decoder m_Decoder;
    /**
     * Total decode wait in milliseconds; the value 11000 makes waitForDecoder poll until Stop or
     * interrupt instead of timing out.
     */
    private int m_nScanTimeOut = 2000;
    /**
     * Set by Stop, cleared by Start and after each completed pass; waitForDecoder checks it
     * between rounds and run checks it after the wait.
     */
    private boolean m_bStopScan = false;
    private int m_LightMode = 3;
    private EncodeSpec m_EncodeSpec = EncodeSpec.utf8;
    /**
     * Fair semaphore whose permits count pending Start calls; each permit acquired in run allows
     * one decode pass.
     */
    private Semaphore m_startSem = new Semaphore(1, true);
    private boolean m_interrupt = false;

    public enum EncodeSpec
    {
        gb2312,
        big5,
        utf8
    };

    public Scanner2D4(IScannerCallBack rt)
    {
        Log.d(m_sTag, "Scanner2D4");
        m_ifCallback = rt;

        // A new semaphore holds one permit, so this leaves zero and the first waitStartScan blocks
        // until Start.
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
     * Makes repeated 1000 ms waitForDecode calls, checking Stop and interrupt between them so
     * either ends the wait within about one second; returns as soon as getLength reports data,
     * which run then reads.
     */
    private void waitForDecoder()
    {
        if (m_nScanTimeOut != 11000)
        {
            // poll in 1000 ms rounds until the timeout is used up
            int remainingTime = m_nScanTimeOut;
            // Example: a 2500 ms timeout runs rounds with 2500, 1500 and 500 remaining, three
            // calls of 1000 ms, so the wait can last up to 3000 ms; a timeout of zero or less
            // makes no call.
            int waitRound = 1000;

            while (!m_interrupt && !m_bStopScan && (remainingTime > 0))
            {
                m_Decoder.waitForDecode(waitRound);
                if (m_Decoder.getLength() > 0)
                {
                    return;
                }
                remainingTime -= waitRound;
            }
        }
        else
        {
            // continually scan until user cancel
            while (!m_interrupt && !m_bStopScan)
            {
                // No time counter here, so only a decode, Stop or interrupt leaves this loop.
                m_Decoder.waitForDecode(1000);
                if (m_Decoder.getLength() > 0)
                {
                    break;
                }
            }
        }
    }

    /**
     * Blocks until Start releases a permit; returns false if the thread is interrupted while
     * waiting, which makes run exit.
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
        // Disconnects any earlier decoder so repeated Initialize calls leave one connection.
        Release();

        m_Decoder = new Decoder();

        if (m_Decoder == null)
        {
            return false;
        }

        m_Decoder.connectToDecoder();

        SymbologyConfig config;
        int i;

        // Sets Mask to 1 and Flags to 1|2, which is 3, for IDs 0 through 51 without enabling them;
        // the blocks below then override chosen IDs and enable them.
        for (i = 0; i < 52; ++i)
        {
            config = new SymbologyConfig(i);
            m_Decoder.getSymbologyConfig(config, false);
            config.Mask = 1;
            config.Flags = 1;
            config.Flags |= 2;

            m_Decoder.setSymbologyConfig(config);
        }

        // Each block reads the config, sets Mask and Flags, writes it back and enables the ID;
        // Flags end up as 1, 3 (1|2), 7 (1|2|4) or 0x47 (1|2|4|0x40).
        SymbologyConfig code128Config = new SymbologyConfig(17);
        m_Decoder.getSymbologyConfig(code128Config, false);
        code128Config.Mask= 1;
        // Overwrites the 3 the loop wrote for this ID with 1.
        code128Config.Flags = 1;
        m_Decoder.setSymbologyConfig(code128Config);

        m_Decoder.enableSymbology(17);

        SymbologyConfig code39Config = new SymbologyConfig(10);
        m_Decoder.getSymbologyConfig(code39Config, false);
        code39Config.Mask = 1;
        code39Config.Flags = 1;
        code39Config.Flags |= 2;
        code39Config.Flags |= 4;
        m_Decoder.setSymbologyConfig(code39Config);

        m_Decoder.enableSymbology(10);

        SymbologyConfig code93Config = new SymbologyConfig(9);
        m_Decoder.getSymbologyConfig(code93Config, false);
        code93Config.Mask = 1;
        code93Config.Flags = 1;
        code93Config.Flags |= 2;
        code93Config.Flags |= 4;
        m_Decoder.setSymbologyConfig(code93Config);

        m_Decoder.enableSymbology(9);

        SymbologyConfig ean8Config = new SymbologyConfig(19);
        m_Decoder.getSymbologyConfig(ean8Config, false);
        ean8Config.Mask = 1;
        ean8Config.Flags = 1;
        ean8Config.Flags |= 2;
        ean8Config.Flags |= 4;
        ean8Config.Flags |= 0x40;
        m_Decoder.setSymbologyConfig(ean8Config);

        m_Decoder.enableSymbology(19);

        SymbologyConfig ean13Config = new SymbologyConfig(20);
        m_Decoder.getSymbologyConfig(ean13Config, false);
        ean13Config.Mask = 1;
        ean13Config.Flags = 1;
        ean13Config.Flags |= 2;
        ean13Config.Flags |= 4;
        ean13Config.Flags |= 0x40;
        m_Decoder.setSymbologyConfig(ean13Config);

        m_Decoder.enableSymbology(20);

        SymbologyConfig gs1Config = new SymbologyConfig(21);
        m_Decoder.getSymbologyConfig(gs1Config, false);
        gs1Config.Mask = 1;

        gs1Config.Flags = 1;
        gs1Config.Flags |= 2;
        gs1Config.Flags |= 4;
        gs1Config.Flags |= 0x40;

        m_Decoder.setSymbologyConfig(gs1Config);

        m_Decoder.enableSymbology(21);

        SymbologyConfig upcAConfig = new SymbologyConfig(11);
        m_Decoder.getSymbologyConfig(upcAConfig, false);
        upcAConfig.Mask = 1;
        upcAConfig.Flags = 1;
        upcAConfig.Flags |= 2;

        m_Decoder.setSymbologyConfig(upcAConfig);

        m_Decoder.enableSymbology(11);

        SymbologyConfig intConfig = new SymbologyConfig(1);
        m_Decoder.getSymbologyConfig(intConfig, false);
        intConfig.Mask = 1;
        intConfig.Flags = 1;
        m_Decoder.setSymbologyConfig(intConfig);

        m_Decoder.enableSymbology(1);

        SymbologyConfig codaBarConfig = new SymbologyConfig(4);
        m_Decoder.getSymbologyConfig(codaBarConfig, false);
        codaBarConfig.Mask = 1;
        codaBarConfig.Flags = 1;
        m_Decoder.setSymbologyConfig(codaBarConfig);

        m_Decoder.enableSymbology(4);

        // ID 100 is enabled without a config change and ID 14 is disabled; the light mode set last
        // applies any value stored by SetLightMode.
        m_Decoder.enableSymbology(100);
        m_Decoder.disableSymbology(14);
        m_Decoder.setLightsMode(m_LightMode);

        return true;
    }

    @Override
    public void Release()
    {

        if (m_Decoder != null)
        {
            m_Decoder.disconnectFromDecoder();
            m_Decoder = null;
        }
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

        // With no connected decoder the value is only stored until Initialize applies it.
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

        // Clearing the flag before releasing the permit keeps the pass woken here from seeing a
        // cancel left by an earlier Stop.
        m_bStopScan = false;
        notifyStartScan();

        Log.d(m_sTag, "Start - exit");
    }

    @Override
    public void Stop()
    {
        m_bStopScan = true;
        // no need to stop interface by sem.
        // wait for timeout, then go to next pending
    }

    @Override
    public synchronized void interrupt()
    {
        Log.d(m_sTag, "interrupt enter");

        // The flag stops the run loop and the polling rounds; super.interrupt makes a blocked
        // acquire throw so run returns.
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
            // Returns early on data, Stop or interrupt, or once the timeout rounds are used up.
            waitForDecoder();
            Log.d(m_sTag, "waitForDecode end");

            // A cancel takes priority over any decoded data; continue skips the reset below, so
            // the flag stays set until the next Start.
            if (m_bStopScan == true)
            {
                m_ifCallback.onError("User canceled");
                continue;
            }
            else if(m_Decoder.getLength() > 0)
            {
                Log.d(m_sTag, "decode success");

                byteData = m_Decoder.getBarcodeByteData();

                if(byteData == null)
                {
                    m_ifCallback.onError("Get scan data failed");
                    // continue goes back to waiting for the next Start, so a failed read does not
                    // end the thread.
                    continue;
                }

                // Code ID byte sent with the data, cast to char for onDataReady.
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

                // Checked again because Stop may arrive during fetching and conversion; the cancel
                // is then reported instead of the data.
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
                // No data after the wait; if interrupt ended the wait without a Stop, this path
                // also calls onTimeOut before the loop exits.
                if (!m_bStopScan)
                {
                    m_ifCallback.onTimeOut();
                }
                else
                {
                    m_ifCallback.onError("User canceled");
                }
            }

            // Resets the flag so a Stop arriving after the checks above does not cancel the next
            // pass.
            m_bStopScan = false;

            Log.d(m_sTag, "End Scan 2D");
        }
    }
}
