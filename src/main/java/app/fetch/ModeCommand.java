package app.fetch;

import app.util.Logger;
import java.util.Arrays;

/**
 * A command to retrieve diagnostic information regarding the current operational mode of the device.
 * Parses the response to extract mode data to understand the current state of the device mode.
 */
public class ModeCommand extends PtmCommand
{
    /**
     * The device mode
     */
    private int mode;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Default constructor for the ModeCommand class.
     * Initializes the superclass with an empty byte array.
     */
    public ModeCommand()
    {
        super(new byte[]{});

        mode = -1;
    }

    /**
     * Parses the response from the PTM and extracts mode code bytes.
     * The response is decoded and validated before processing the data bytes.
     */
    @Override
    protected void parseResponse()
    {
        byte[] buffer = Arrays.copyOf(getResponseBuffer(), getResponseBuffer().length);
        PtmResponse response;
        PtmDecoder decoder = new PtmDecoder(buffer);

        response = decoder.decode();

        if (decoder.validate(response))
        {
            if (response.getData().length > 0)
            {
                byte b0 = response.getData()[0];
                byte b1 = response.getData()[1];
                byte b2 = response.getData()[2];
                mode = response.getData()[3];
                byte b4 = response.getData()[4];
            }
        }
        else
        {
            Logger.logWarning(logTag, "Invalid Response");
        }
    }

    /**
     * Retrieves the mode of the device.
     *
     * @return current mode as an integer.
     */
    public int getMode()
    {
        return mode;
    }
}
