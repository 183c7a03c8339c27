package app.fetch;

import app.util.Logger;
import java.util.Arrays;

/**
 * Command class for acknowledging device commands or messages.
 * Extends the base PtmCommand and provides parsing of a PTM acknowledgement response.
 */
public class AckCommand extends PtmCommand
{
    /**
     * Indicates the command has been acknowledged
     */
    private boolean acknowledged;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructs an AckCommand with default initialization.
     */
    public AckCommand()
    {
        super(new byte[]{});

        acknowledged = false;
    }

    /**
     * Parses the response buffer from the device.
     * Validates the PTM response and updates the acknowledged status.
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
            acknowledged = true;
        }
        else
        {
            Logger.logWarning(logTag, "Invalid Response");
        }
    }

    /**
     * Checks whether the command was acknowledged by the device.
     *
     * @return true if acknowledged, false otherwise.
     */
    public boolean isAcknowledged()
    {
        return acknowledged;
    }
}
