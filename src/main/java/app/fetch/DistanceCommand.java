package app.fetch;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Command to fetch distance data from the device.
 * Handles both metric and non-metric formatting of distance values.
 */
public class DistanceCommand extends PtmCommand
{
    /**
     * The status code
     */
    private int statusByte = -1;

    /**
     * The mode on/off status
     */
    private int modeByte = -1;

    /**
     * The index byte
     */
    private int indexByte = -1;

    /**
     * The raw value word
     */
    private int valueWord = -1;

    /**
     * The distance in kilometers
     */
    private float distanceKilometers = -1;

    /**
     * The distance in miles
     */
    private float distanceMiles = -1;

    /**
     * Indicates whether metric units are used
     */
    private final boolean metric;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructor for distance command
     *
     * @param metric Whether to interpret distance in metric units
     */
    public DistanceCommand(boolean metric)
    {
        super(new byte[]{});

        this.metric = metric;
    }

    /**
     * Parse the distance response and convert bytes into numeric values.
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
                byte[] temp = new byte[]{
                        response.getData()[0],
                        response.getData()[1],
                        response.getData()[2],
                        response.getData()[3]
                                              };

                // Distance data retrieved from the PTM
                int distance = new BigInteger(temp).intValue();

                if (metric)
                {
                    if ((distance & 0x7FFFFFFF) != distance)
                    {
                        distanceKilometers = (distance & 0x7FFFFFFF) * 0.005f;
                    }
                    else
                    {
                        distanceKilometers = (distance & 0x7FFFFFFF) * 0.125f;
                    }
                }
                else
                {
                    distanceKilometers = distance * 0.1f;
                }

                distanceMiles = distanceKilometers * 0.621371f;

                statusByte = response.getData()[4];
                modeByte = response.getData()[5];

                temp = new byte[]{response.getData()[6], response.getData()[7]};
                valueWord = new BigInteger(temp).intValue();

                indexByte = response.getData()[8];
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
     * Get the distance status byte
     *
     * @return The distance status code
     */
    public int getStatusByte()
    {
        return statusByte;
    }

    /**
     * Get the raw value word
     *
     * @return The raw value word
     */
    public int getValueWord()
    {
        return valueWord;
    }

    /**
     * Returns whether the mode byte is set to on.
     *
     * @return true if the mode byte equals 1
     */
    public boolean isModeOn()
    {
        return modeByte == 1;
    }

    /**
     * Get distance in kilometers
     *
     * @return Distance in kilometers
     */
    public float getDistanceKilometers()
    {
        return distanceKilometers;
    }

    /**
     * Get distance in miles
     *
     * @return distance in miles
     */
    public float getDistanceMiles()
    {
        return distanceMiles;
    }

    /**
     * Get the index byte
     *
     * @return The index byte
     */
    public int getIndexByte()
    {
        return indexByte;
    }
}
