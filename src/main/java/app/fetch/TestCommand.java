package app.fetch;

import app.util.Logger;
import java.util.Arrays;

/**
 * Command class for testing the PTM by sending a test command
 * and validating the response.
 * Extends PtmCommand and provides logic to determine if the test passed.
 */
public class TestCommand extends PtmCommand
{
    /**
     * The test completion status
     */
    private boolean passed;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructs a TestCommand.
     */
    public TestCommand()
    {
        super(new byte[]{});

        passed = false;
    }

    /**
     * Parses the response from the PTM after the test command has been executed.
     * Sets the passed flag if validation is successful.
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
            passed = true;
        }
        else
        {
            Logger.logWarning(logTag, "Invalid Response");
        }
    }

    /**
     * Returns whether the test passed based on the device's response.
     *
     * @return true if the test passed; false otherwise.
     */
    public boolean isPassed()
    {
        return passed;
    }
}
