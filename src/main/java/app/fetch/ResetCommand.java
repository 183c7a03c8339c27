package app.fetch;

import app.util.Logger;
import java.util.Arrays;

/**
 * A command for resetting the device via a PTM command sequence.
 */
public class ResetCommand extends PtmCommand
{
    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructs a ResetCommand.
     */
    public ResetCommand()
    {
        super(new byte[]{});
    }

    /**
     * Parses the response from the device to validate the reset acknowledgement.
     */
    @Override
    protected void parseResponse()
    {
        byte[] responseBuffer = getResponseBuffer();
        byte[] buffer = Arrays.copyOf(responseBuffer, responseBuffer.length);
        PtmResponse response;
        PtmDecoder decoder = new PtmDecoder(buffer);

        response = decoder.decode();

        if (!decoder.validate(response))
        {
            Logger.logWarning(logTag, "Invalid Response");
        }
    }
}
