package app.fetch;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Arrays;

/**
 * Command to fetch and parse error codes from a device using the PTM protocol.
 * This class extends PtmCommand and handles decoding the specific response pattern
 * used for error reporting.
 */
public class ErrorCodeCommand extends PtmCommand
{
    /**
     * The error code
     */
    private String errorCode;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructs an ErrorCodeCommand.
     */
    public ErrorCodeCommand()
    {
        super(new byte[]{});

        errorCode = null;
    }

    /**
     * Parses the PTM response for the error code.
     * Converts the response data bytes into a structured error code.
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
                errorCode = PtmDecoder.formatCode(response.getData());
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
     * Returns the error code parsed from the response.
     *
     * @return The formatted error code, or null if not available.
     */
    public String getErrorCode()
    {
        return errorCode;
    }
}
