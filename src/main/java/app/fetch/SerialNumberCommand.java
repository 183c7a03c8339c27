package app.fetch;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Arrays;

/**
 * Represents a PTM command to retrieve and decode the device serial number.
 * Parses the response and extracts the serial number string.
 */
public class SerialNumberCommand extends PtmCommand
{
    /**
     * The device serial number
     */
    private String serialNumber = "";

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructs a SerialNumberCommand with an empty command byte array.
     */
    public SerialNumberCommand()
    {
        super(new byte[]{});
    }

    /**
     * Parses the response buffer, decodes it using the PtmDecoder,
     * validates the result, and assembles the serial number string from
     * the decoded data.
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
                StringBuilder builder = new StringBuilder();

                builder.append((char) response.getData()[0]);
                builder.append((char) response.getData()[1]);
                builder.append((char) response.getData()[2]);
                builder.append((char) response.getData()[3]);
                builder.append((char) response.getData()[4]);
                builder.append((char) response.getData()[5]);
                builder.append((char) response.getData()[6]);
                builder.append((char) response.getData()[7]);
                builder.append((char) response.getData()[8]);

                serialNumber = builder.toString();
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
     * Returns the parsed serial number.
     *
     * @return The serial number as a String.
     */
    public String getSerialNumber()
    {
        return serialNumber;
    }
}
