package app.fetch;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Arrays;

/**
 * A command for fetching the device version information.
 * This class decodes the response and extracts the version string.
 */
public class VersionCommand extends PtmCommand
{
    /**
     * The device version
     */
    private String version = "";

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Default constructor for the VersionCommand class.
     * Initializes the superclass with an empty byte array.
     */
    public VersionCommand()
    {
        super(new byte[]{});
    }

    /**
     * Parses the response from the PTM
     * and extracts the version information.
     * The response is decoded and validated before being processed.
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
                StringBuilder builder = new StringBuilder();
                builder.append((char) response.getData()[0]);
                builder.append((char) response.getData()[1]);
                builder.append((char) response.getData()[2]);
                builder.append((char) response.getData()[3]);
                builder.append((char) response.getData()[4]);
                builder.append((char) response.getData()[5]);
                builder.append((char) response.getData()[6]);
                builder.append((char) response.getData()[7]);

                version = builder.toString();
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
     * Retrieves the parsed device version string.
     *
     * @return The version string of the device.
     */
    public String getVersion()
    {
        return version;
    }
}
