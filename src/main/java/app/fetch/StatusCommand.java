package app.fetch;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Arrays;

/**
 * A command for retrieving status information from the device via PTM protocol.
 * Parses device identifier, status code, and status label from response data.
 */
public class StatusCommand extends PtmCommand
{
    /**
     * Device identifier string
     */
    private String identifier;

    /**
     * Numeric status code
     */
    private int statusCode;

    /**
     * Descriptive status label
     */
    private String label;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructs a StatusCommand with default initialization.
     */
    public StatusCommand()
    {
        super(new byte[]{});
        identifier = "";
        statusCode = 0x08;
        label = "";
    }

    /**
     * Parses the device response and extracts status-related information.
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
            try
            {
                String newIdentifier = "";
                newIdentifier += (char) response.getData()[0];
                newIdentifier += (char) response.getData()[1];
                newIdentifier += "";
                newIdentifier += (char) response.getData()[2];
                newIdentifier += (char) response.getData()[3];
                identifier = newIdentifier.replaceAll("", "");

                statusCode = response.getData()[4];

                String newLabel = "";
                newLabel += (char) response.getData()[5];
                newLabel += (char) response.getData()[6];
                newLabel += (char) response.getData()[7];
                label = newLabel.replaceAll("", "");
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);

                Logger.logFatal(logTag, e.getMessage());
            }
        }
        else
        {
            Logger.logWarning(logTag, "");
        }
    }

    /**
     * Returns the device identifier string.
     *
     * @return Identifier string.
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * Returns the numeric status code.
     *
     * @return Status code.
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Returns whether the lowest bit of the status code is set.
     *
     * @return true if bit 0 of the status code is set.
     */
    public boolean isEnabled()
    {
        return (statusCode & 0x01) == 0x01;
    }

    /**
     * Returns the status label.
     *
     * @return Status label string.
     */
    public String getLabel()
    {
        return label;
    }
}
