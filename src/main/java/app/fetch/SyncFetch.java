package app.fetch;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Arrays;

/**
 * Command to fetch the fifth diagnostic trouble code from a device using the PTM protocol.
 * Decodes the same response pattern as ErrorCodeCommand.
 */
public class SyncFetch extends PtmCommand
{
    /**
     * The diagnostic trouble code
     */
    private String dtc;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructs a SyncFetch.
     */
    public SyncFetch()
    {
        super(new byte[]{});

        dtc = null;
    }

    /**
     * Parses the PTM response for the diagnostic trouble code.
     */
    @Override
    protected void parseResponse()
    {
        byte[] responseBuffer = getResponseBuffer();
        byte[] buffer = Arrays.copyOf(responseBuffer, responseBuffer.length);
        PtmResponse response;
        PtmDecoder decoder = new PtmDecoder(buffer);

        response = decoder.decode();

        if (decoder.validate(response))
        {
            try
            {
                dtc = PtmDecoder.formatCode(response.getData());
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);

                Logger.logFatal(logTag, e.getMessage());
            }
        }
        else
        {
            Logger.logWarning(logTag, "Invalid Response");
        }
    }

    /**
     * @return The formatted trouble code, or null if not available.
     */
    public String getDtc()
    {
        return dtc;
    }

    public String getResponse()
    {
        return dtc;
    }
}
