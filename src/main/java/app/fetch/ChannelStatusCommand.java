package app.fetch;

import app.database.ObdRecord;
import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.math.BigInteger;

/**
 * Represents a command to fetch and decode the status of data acquisition channels.
 * Decodes measurement values and channel readiness based on protocol flags.
 */
public class ChannelStatusCommand extends PtmCommand
{
    /**
     * First measured value
     */
    private float measuredValue1 = -1;

    /**
     * Second measured value
     */
    private float measuredValue2 = -1;

    /**
     * An array of channel states, indexed by channel
     */
    private ObdRecord.ReadinessStatus[] channelStates = new ObdRecord.ReadinessStatus[11];

    /**
     * Indicates if the new channel status command is used.
     */
    private final boolean newFormat;

    /**
     * Log tag
     */
    private static final String logTag = "";

    /**
     * Constructs a ChannelStatusCommand and determines if the new response format is used.
     *
     * @param newFormat Flag to indicate if the response format is new.
     */
    public ChannelStatusCommand(boolean newFormat)
    {
        super(new byte[]{});

        this.newFormat = newFormat;
    }

    /**
     * Decodes a 24-bit measured value from three bytes received in the PTM response.
     * Applies conversion depending on whether the new format is used.
     *
     * @param byte1 The most significant byte of the 24-bit value.
     * @param byte2 The middle byte of the 24-bit value.
     * @param byte3 The least significant byte of the 24-bit value.
     * @return The decoded float value.
     */
    private float decodeWideValue(byte byte1, byte byte2, byte byte3)
    {
        int value = new BigInteger(new byte[]{byte1, byte2, byte3}).intValue();

        if (newFormat)
        {
            int mask = (value & 0x800000) >> 23;
            float temp = 0;
            if (mask == 1)
            {
                temp = (value & 0x7FFFFF) * 0.005f;
            }
            else
            {
                temp = value * 0.125f;
            }
            return temp * 0.621371f;
        }

        return value * 0.032f;
    }

    /**
     * Decodes a 24-bit measured value from three bytes received in the PTM response.
     * Applies conversion depending on whether the new format is used.
     *
     * @param byte1 The most significant byte of the 24-bit value.
     * @param byte2 The middle byte of the 24-bit value.
     * @param byte3 The least significant byte of the 24-bit value.
     * @return The decoded float value.
     */
    private float decodeNarrowValue(byte byte1, byte byte2, byte byte3)
    {
        int value = new BigInteger(new byte[]{byte1, byte2, byte3}).intValue();

        if (newFormat)
        {
            int mask = (value & 0x800000) >> 23;

            float temp = 0;
            if (mask == 1)
                temp = 0.001f * (value & 0x7FFFFF);
            else
                temp = 0.5f * value;
            return 0.2642f * temp;
        }
        else
        {
            return 0.005533f * value;
        }
    }

    /**
     * Decodes 11 channel state flags (2 bits per channel) from 3 bytes of response data.
     * The states are stored in the channelStates array.
     *
     * @param byte1 The most significant byte.
     * @param byte2 The middle byte.
     * @param byte3 The least significant byte.
     */
    private void decodeChannelStates(byte byte1, byte byte2, byte byte3)
    {
        int index = 0;
        byte[] bytes = new byte[]{byte1, byte2, byte3};
        for (int i = 2; i >= 0; i--)
        {
            index = bytes[i];
            for (int j = 3; j >= 0; j--)
            {
                int channel = (i * 4) + j;
                if ((channel > -1) && (channel < 11))
                {
                    if ((index & 0x02) == 0x02)
                    {
                        this.channelStates[channel] = ObdRecord.ReadinessStatus.NOTAVAIL;
                    }
                    else
                    {
                        if ((index & 0x01) == 0x01)
                        {
                            this.channelStates[channel] = ObdRecord.ReadinessStatus.READY;
                        }
                        else
                        {
                            this.channelStates[channel] = ObdRecord.ReadinessStatus.NOTREADY;
                        }
                    }
                }
                index = index >> 2;
            }
        }
    }

    /**
     * Parses the PTM response buffer and populates the channel state and measured values.
     */
    @Override
    protected void parseResponse()
    {
        PtmDecoder decoder = new PtmDecoder(getResponseBuffer());
        PtmResponse response = decoder.decode();

        if (decoder.validate(response))
        {
            try
            {
                if (!newFormat)
                {
                    decodeChannelStates(response.getData()[0], response.getData()[1], response.getData()[2]);
                }

                measuredValue1 = decodeNarrowValue(response.getData()[3], response.getData()[4], response.getData()[5]);
                measuredValue2 = decodeWideValue(response.getData()[6], response.getData()[7], response.getData()[8]);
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
     * Returns the second measured value.
     *
     * @return Measured value 2 as a float.
     */
    public Float getMeasuredValue2()
    {
        return measuredValue2;
    }

    /**
     * Returns the first measured value.
     *
     * @return Measured value 1 as a float.
     */
    public Float getMeasuredValue1()
    {
        return measuredValue1;
    }

    /**
     * Returns the readiness state of a specific channel.
     *
     * @param event The event identifier (0-10).
     * @return The readiness state as a string.
     */
    public String getChannelState(int event)
    {
        String state = "";

        if ((event < channelStates.length) && channelStates[event] != null)
        {
            state = channelStates[event].toString();
        }

        return state;
    }
}
