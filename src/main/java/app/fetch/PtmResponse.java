package app.fetch;

/**
 * Represents structured and decoded data from a PTM response.
 * Encapsulates individual response fields and supports a builder pattern.
 */
public class PtmResponse
{
    /**
     * Expected checksum included in the response
     */
    private final int checksumExpected;

    /**
     * Actual checksum computed from the received bytes
     */
    private final int checksumActual;

    /**
     * Acknowledgement character in the response
     */
    private final char acknowledgement;

    /**
     * Command string echoed back by the device
     */
    private final String commandEcho;

    /**
     * Number of data bytes in the response
     */
    private int dataLength;

    /**
     * Byte array containing the response data
     */
    private final byte[] data;

    /**
     * Identifier of the response data
     */
    private int dataId;

    /**
     * Constructor accepting a builder for PtmResponse.
     *
     * @param builder The builder object with response data.
     */
    public PtmResponse(PtmResponseBuilder builder)
    {
        this.checksumExpected = builder.expectedChecksum;
        this.checksumActual = builder.actualChecksum;
        this.acknowledgement = builder.acknowledgement;
        this.commandEcho = builder.commandEcho;
        this.dataLength = builder.dataLength;
        this.data = builder.data;
        this.dataId = builder.dataId;
    }

    /**
     * Returns the acknowledgement character from the response.
     *
     * @return The acknowledgement character.
     */
    public char getAcknowledgement()
    {
        return acknowledgement;
    }

    /**
     * Returns the actual checksum calculated from the response.
     *
     * @return The actual checksum.
     */
    public int getChecksumActual()
    {
        return checksumActual;
    }

    /**
     * Returns the expected checksum from the response.
     *
     * @return The expected checksum.
     */
    public int getChecksumExpected()
    {
        return checksumExpected;
    }

    /**
     * Returns the data payload of the response.
     *
     * @return Byte array of response data.
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * Returns a human-readable string describing the contents of the response.
     *
     * @return A formatted description of the PTM response.
     */
    public String describe()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("\n\nDecoded Response: \n\n");

        builder.append("Command Echo: ").append(commandEcho);

        builder.append('\n')
               .append("Bytes of Data: ")
               .append(dataLength)
               .append(" bytes");

        builder.append('\n')
               .append("Acknowledgement: ")
               .append(acknowledgement);

        if (dataLength > 0)
        {
            builder.append('\n')
                   .append("Data ID: ")
                   .append(dataId);

            for (int i = 0; i < data.length; i++)
            {
                builder.append('\n')
                       .append("Data #").append(i).append(" : ")
                       .append(PtmDecoder.formatByte(data[i]));
            }
        }

        builder.append('\n')
               .append("Checksum Expected: ")
               .append(checksumExpected);

        builder.append('\n')
               .append("Checksum Actual: ")
               .append(checksumActual)
               .append("\n\n");

        return builder.toString();
    }

    /**
     * Builder class for constructing PtmResponse instances.
     */
    public static class PtmResponseBuilder
    {
        /**
         * Expected checksum
         */
        private int expectedChecksum;

        /**
         * Actual checksum calculated
         */
        private int actualChecksum;

        /**
         * Acknowledgement character received
         */
        private char acknowledgement;

        /**
         * The command string echoed by the device
         */
        private String commandEcho;

        /**
         * Byte array containing the response data
         */
        private byte[] data;

        /**
         * Data Id
         */
        private int dataId;

        /**
         * Length of data
         */
        private int dataLength;

        /**
         * Sets the acknowledgement character.
         *
         * @param acknowledgement The acknowledgement character received.
         * @return The builder for method chaining.
         */
        public PtmResponseBuilder setAcknowledgement(char acknowledgement)
        {
            this.acknowledgement = acknowledgement;

            return this;
        }

        /**
         * Builds and returns a PtmResponse instance.
         *
         * @return The constructed PtmResponse object.
         */
        public PtmResponse build()
        {
            return new PtmResponse(this);
        }

        /**
         * Sets the actual checksum computed from the response.
         *
         * @param actualChecksum The computed checksum.
         * @return The builder for method chaining.
         */
        public PtmResponseBuilder setActualChecksum(int actualChecksum)
        {
            this.actualChecksum = actualChecksum;

            return this;
        }

        /**
         * Sets the expected checksum from the response.
         *
         * @param expectedChecksum The expected checksum.
         * @return The builder for method chaining.
         */
        public PtmResponseBuilder setExpectedChecksum(int expectedChecksum)
        {
            this.expectedChecksum = expectedChecksum;

            return this;
        }

        /**
         * Sets the echoed command string.
         *
         * @param commandEcho The echoed command.
         * @return The builder for method chaining.
         */
        public PtmResponseBuilder setCommandEcho(String commandEcho)
        {
            this.commandEcho = commandEcho;

            return this;
        }

        /**
         * Sets the response data payload.
         *
         * @param data The data payload.
         * @return The builder for method chaining.
         */
        public PtmResponseBuilder setData(byte[] data)
        {
            this.data = data;

            return this;
        }

        /**
         * Sets the data id.
         *
         * @param dataId The data id of the response.
         * @return The builder for method chaining.
         */
        public PtmResponseBuilder setDataId(int dataId)
        {
            this.dataId = dataId;

            return this;
        }

        /**
         * Sets the response data length.
         *
         * @param dataLength The data length associated with the payload.
         * @return The builder for method chaining.
         */
        public PtmResponseBuilder setDataLength(int dataLength)
        {
            this.dataLength = dataLength;

            return this;
        }
    }
}
