package app.fetch;

import android.util.Log;
import app.util.Logger;

/**
 * Decodes raw PTM response bytes into structured, human-readable information.
 * Handles checksum validation and various interpretation utilities.
 */
public class PtmDecoder
{
    /**
     * The raw response frame
     */
    private byte[] frame;

    private static final String logTag = "";

    /**
     * Constructs a PtmDecoder with the given byte frame.
     *
     * @param frame The byte array representing the full PTM response.
     */
    public PtmDecoder(byte[] frame)
    {
        this.frame = frame;
    }

    /**
     * Reads a 16-bit response word from the frame.
     *
     * @param bytes      The full response bytes.
     * @param dataLength The length of the data section.
     * @return The 16-bit word constructed from two bytes.
     */
    private int readResponseWord(byte[] bytes, int dataLength)
    {
        int index = 6 + dataLength;
        int word = 0;

        try
        {
            word = combineBytes(bytes[index], bytes[index + 1]);
        }
        catch (Exception e)
        {
            Logger.logFatal(logTag, e.getMessage());
        }

        return word;
    }

    /**
     * Computes the checksum by subtracting every response byte except the last four from 0x10000.
     *
     * @param bytes      The response byte array.
     * @param dataLength The length of the data section; the checksum follows it.
     * @return The computed checksum value.
     */
    private int computeChecksum(byte[] bytes, int dataLength)
    {
        int checksum = 0x10000;
        for (int index = 0; index < 6 + dataLength; index++)
        {
            checksum -= bytes[index] & 0xFF;
        }

        return checksum;
    }

    /**
     * Extracts the data payload from the response bytes.
     *
     * @param bytes      The response byte array.
     * @param dataLength The length of the data to extract.
     * @return A byte array containing the extracted data.
     */
    private byte[] extractData(byte[] bytes, int dataLength)
    {
        int size = dataLength == 0 ? 0 : dataLength - 1;
        byte[] data = new byte[size];

        int index = 0;

        if (dataLength > 0)
        {
            while (index < size)
            {
                try
                {
                    data[index] = bytes[7 + index];
                    index++;
                }
                catch (Exception e)
                {
                    Logger.logFatal(logTag, e.getMessage());

                    break;
                }
            }
        }

        return data;
    }

    /**
     * Formats error/status code bytes into a readable code string.
     *
     * @param bytes The data bytes of the status code.
     * @return The formatted status code string.
     */
    public static String formatCode(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();

        switch (bytes[0])
        {
            case 'A':
            case 'B':
                builder.append(formatFlags(bytes[1]));
                builder.append(toHexPadded(bytes[2] & 0xFF));
                builder.append(':');
                builder.append(toHexPadded(bytes[3] & 0xFF));
                break;

            case 'P':
                builder.append(formatFlags(bytes[1]));
                builder.append(toHexPadded(bytes[2] & 0xFF));
                break;

            case 'R':
                builder.append(formatFlags(bytes[1]));
                builder.append(toHexPadded(bytes[2] & 0xFF));
                builder.append(':');
                builder.append(toHexPadded(bytes[3] & 0xFF));
                builder.append(toHexPadded(bytes[4] & 0xFF));
                break;
        }

        return builder.toString();
    }

    /**
     * Formats a byte for display.
     *
     * @param b The byte to format.
     * @return A string representation of the byte.
     */
    public static String formatByte(byte b)
    {
        String value = "";
        value += String.format("", b).toUpperCase() + " ";

        return value;
    }

    /**
     * Reads the data id from the response bytes.
     *
     * @param bytes      The response byte array.
     * @param dataLength The length of actual data in the response.
     * @return The data id value, or -1 if there is none.
     */
    private int readDataId(byte[] bytes, int dataLength)
    {
        int dataId = -1;

        try
        {
            if (dataLength > 0)
            {
                dataId = bytes[6];
            }
        }
        catch (Exception e)
        {
            Logger.logFatal(logTag, e.getMessage());
        }

        return dataId;
    }

    /**
     * Combines two bytes into a single integer.
     *
     * @param msb Most significant byte.
     * @param lsb Least significant byte.
     * @return The combined 16-bit integer value.
     */
    private int combineBytes(byte msb, byte lsb)
    {
        return ((0xFF & msb) << 8) | (0xFF & lsb);
    }

    /**
     * Formats the flag bits of a byte into a numeric string.
     *
     * @param b The byte from which flags are extracted.
     * @return A formatted string representing the flag values.
     */
    private static String formatFlags(byte b)
    {
        StringBuilder builder = new StringBuilder();

        switch ((b & 0b1100_0000) >> 6)
        {
            case 0:
                builder.append("");
                break;

            case 1:
                builder.append("");
                break;

            case 2:
                builder.append("");
                break;

            case 3:
                builder.append("");
                break;
        }

        builder.append((b & 0b0011_0000) >> 4).append(Integer.toHexString(b & 0x0F));

        return builder.toString();
    }

    /**
     * Converts a byte value to a padded hexadecimal string.
     *
     * @param b The byte to convert.
     * @return The padded hexadecimal string.
     */
    public static String toHexPadded(int b)
    {
        if (b < 0x10)
        {
            return "0" + Integer.toHexString(b);
        }

        return Integer.toHexString(b);
    }

    /**
     * Reads the acknowledgement character from the response.
     *
     * @param bytes The response byte array.
     * @return The acknowledgement character.
     */
    public char readAcknowledgement(byte[] bytes)
    {
        char acknowledgement = 'Z';

        try
        {
            acknowledgement = (char) bytes[5];
        }
        catch (Exception e)
        {
            Logger.logFatal(logTag, e.getMessage());
        }

        return acknowledgement;
    }

    /**
     * Reads the command echo string from the response.
     *
     * @param bytes The response byte array.
     * @return The command echo string.
     */
    public String readCommandEcho(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();

        try
        {
            builder.append((char) bytes[0]);
            builder.append((char) bytes[1]);
            builder.append((char) bytes[2]);
        }
        catch (Exception e)
        {
            Logger.logFatal(logTag, e.getMessage());
        }

        return builder.toString().toUpperCase();
    }

    /**
     * Decodes the entire response into a PtmResponse object.
     *
     * @return The decoded PtmResponse instance.
     */
    public PtmResponse decode()
    {
        PtmResponse ptmResponse = null;

        try
        {
            String commandEcho = readCommandEcho(frame);
            int dataLength = readDataLength(frame);

            // A data length of 1 is treated as no data
            if (dataLength == 1)
            {
                dataLength = 0;
            }

            char acknowledgement = readAcknowledgement(frame);
            int dataId = readDataId(frame, dataLength);
            byte[] data = extractData(frame, dataLength);
            int expectedChecksum = readResponseWord(frame, dataLength);
            int actualChecksum = computeChecksum(frame, dataLength);

            PtmResponse.PtmResponseBuilder builder;
            builder = new PtmResponse.PtmResponseBuilder();
            builder.setCommandEcho(commandEcho);
            builder.setDataLength(dataLength);
            builder.setAcknowledgement(acknowledgement);
            builder.setDataId(dataId);
            builder.setData(data);
            builder.setExpectedChecksum(expectedChecksum);
            builder.setActualChecksum(actualChecksum);
            ptmResponse = builder.build();
        }
        catch (Exception e)
        {
            Log.e(logTag, e.getMessage());
        }

        return ptmResponse;
    }

    /**
     * Reads the response data length from the response bytes.
     *
     * @param bytes The response byte array.
     * @return The length of the data section.
     */
    public int readDataLength(byte[] bytes)
    {
        String buffer = "";
        int result = 0;

        try
        {
            buffer += (char) bytes[3];
            buffer += (char) bytes[4];
            result = Integer.valueOf(buffer);
        }
        catch (Exception e)
        {
            Logger.logFatal(logTag, e.getMessage());
        }

        return result;
    }

    /**
     * Validates the decoded PtmResponse for correctness and acknowledgement status.
     *
     * @param ptmResponse The response to validate.
     * @return True if valid and acknowledged, false otherwise.
     */
    public boolean validate(PtmResponse ptmResponse)
    {
        if (ptmResponse == null)
        {
            Logger.logWarning(logTag, "Unable to decode PTM response -- ptmResponse is null.");

            return false;
        }

        if (ptmResponse.getChecksumActual() != ptmResponse.getChecksumExpected())
        {
            Logger.logWarning(logTag, "Checksum expected and checksum actual do not match" + ptmResponse.describe());

            return false;
        }

        if (ptmResponse.getAcknowledgement() == 'Z')
        {
            Logger.logWarning(logTag, "Command not recognized by the PTM" + ptmResponse.describe());

            return false;
        }

        if (ptmResponse.getAcknowledgement() == 'N')
        {
            Logger.logWarning(logTag, "Command cannot be processed by the PTM" + ptmResponse.describe());

            return false;
        }

        Logger.logDebug(logTag, "PTM Command processed successfully" + ptmResponse.describe());

        return ptmResponse.getAcknowledgement() == 'A';
    }
}
