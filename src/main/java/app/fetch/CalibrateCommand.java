package app.fetch;

import app.util.Logger;
import java.util.Arrays;

/**
 * Command to initiate a calibration sequence on the PTM device.
 * Parses the response to determine whether the calibration was successful.
 */
public class CalibrateCommand extends PtmCommand
{
    /**
     * Whether the device was set to calibrated state
     */
    private boolean calibrated;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructs a CalibrateCommand.
     */
    public CalibrateCommand()
    {
        super(new byte[]{});

        calibrated = false;
    }

    /**
     * Parses the response buffer and determines if calibration was successful.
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
            calibrated = true;
        }
        else
        {
            Logger.logWarning(logTag, "Invalid Response");
        }
    }

    /**
     * Returns the calibration result.
     *
     * @return True if calibration was successful, false otherwise.
     */
    public boolean isCalibrated()
    {
        return calibrated;
    }
}
