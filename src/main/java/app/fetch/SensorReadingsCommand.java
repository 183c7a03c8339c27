package app.fetch;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Arrays;

/**
 * Command that reads all current sensor readings from the device.
 * Parses sensor codes and values from the PTM response byte stream.
 */
public class SensorReadingsCommand extends PtmCommand
{
    /**
     * Sensor types code
     */
    private int typeCode = -1;

    /**
     * Sensor reading 1
     */
    private float reading1 = -1;

    /**
     * Sensor code 2
     */
    private int code2 = -1;

    /**
     * Sensor reading 2
     */
    private float reading2 = -1;

    /**
     * Sensor reading 3
     */
    private float reading3 = -1;

    /**
     * Sensor code 3
     */
    private int code3 = -1;

    /**
     * Sensor code 4
     */
    private int code4 = -1;

    /**
     * Sensor code 5
     */
    private int code5 = -1;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructor that initializes sensor readings command payload.
     */
    public SensorReadingsCommand()
    {
        super(new byte[]{});
    }

    /**
     * Parses sensor values from PTM response and populates corresponding fields.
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
                typeCode = response.getData()[2];
                reading1 = (response.getData()[3] & 0xFF) * 0.1f;
                code2 = response.getData()[4];
                reading2 = response.getData()[5] * 0.1f;
                reading3 = response.getData()[6] * 0.1f;
                code3 = response.getData()[7];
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
     * Returns the first sensor reading.
     *
     * @return The first sensor reading as a float.
     */
    public Float getReading1()
    {
        return reading1;
    }

    /**
     * Returns the sensor type code.
     *
     * @return The sensor type code as an integer.
     */
    public Integer getTypeCode()
    {
        return typeCode;
    }

    /**
     * Returns the third sensor reading.
     *
     * @return The third sensor reading as a float.
     */
    public Float getReading3()
    {
        return reading3;
    }

    /**
     * Returns the second sensor reading.
     *
     * @return The second sensor reading as a float.
     */
    public Float getReading2()
    {
        return reading2;
    }

    /**
     * Returns the second raw sensor code value.
     *
     * @return The second sensor code as an integer.
     */
    public Integer getCode2()
    {
        return code2;
    }

    /**
     * Returns the second sensor code converted from kilometers to miles.
     *
     * @return The second sensor code multiplied by 0.621371.
     */
    public double getCode2Miles()
    {
        return code2 * 0.621371f;
    }

    /**
     * Returns the fifth sensor code.
     *
     * @return The fifth sensor code as an integer.
     */
    public Integer getCode5()
    {
        return code5;
    }

    /**
     * Returns the fourth sensor code.
     *
     * @return The fourth sensor code as an integer.
     */
    public Integer getCode4()
    {
        return code4;
    }

    /**
     * Returns the third raw sensor code value.
     *
     * @return The third sensor code as an integer.
     */
    public Integer getCode3()
    {
        return code3;
    }
}
