package app.fetch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract base class for all PTM commands.
 * Manages command execution lifecycle:
 * sends command, reads response, and parses it.
 */
public abstract class PtmCommand
{
    private final byte[] commandBytes;

    private final byte[] responseBuffer;

    private long delayMillis = 200;

    private long startTime = -1;

    private long endTime = -1;

    /**
     * Constructs a command with the given byte patterns. Initializes the response buffer
     * based on the command type (A, S, V, C, D, or default).
     *
     * @param commandBytes The byte sequence representing the command.
     */
    public PtmCommand(byte[] commandBytes)
    {
        this.commandBytes = commandBytes;

        switch ((char) this.commandBytes[0])
        {
            case 'A':
            case 'D':
                this.responseBuffer = new byte[20];
                break;

            case 'C':
            case 'S':
                this.responseBuffer = new byte[10];
                break;

            case 'V':
                this.responseBuffer = new byte[31];
                break;

            default:
                this.responseBuffer = new byte[64];
                break;
        }
    }

    /**
     * Reads a response from the InputStream into the buffer.
     * Stops reading after a newline is received or the buffer is full.
     *
     * @param in The input stream to read from.
     * @throws IOException if reading fails.
     */
    private void readResponse(InputStream in) throws IOException
    {
        int i = 0;
        byte b;

        do
        {
            b = (byte) in.read();
            responseBuffer[i++] = b;
        }
        while (b != '\n' && i < responseBuffer.length);
    }

    /**
     * Reads response bytes into buffer and invokes response parsing.
     *
     * @param in The input stream to read from.
     * @throws IOException if reading fails.
     */
    private void readAndParse(InputStream in) throws IOException
    {
        readResponse(in);
        parseResponse();
    }

    /**
     * Sends the command to the output stream and
     * waits for a delay to allow for response processing.
     *
     * @param out The output stream to write to.
     * @throws IOException          If writing fails.
     * @throws InterruptedException If delay is interrupted.
     */
    private void sendCommand(OutputStream out) throws IOException, InterruptedException
    {
        out.write(commandBytes, 0, commandBytes.length);
        out.flush();

        Thread.sleep(delayMillis);
    }

    /**
     * Returns the raw response buffer.
     *
     * @return The response buffer containing the PTM response.
     */
    byte[] getResponseBuffer()
    {
        return responseBuffer;
    }

    /**
     * Parses the response. Should be implemented by command-specific classes.
     */
    protected abstract void parseResponse();

    /**
     * Executes the command by sending it and parsing the response.
     *
     * @param in  The input stream to read the response from.
     * @param out The output stream to send the command to.
     * @throws IOException          If I/O operations fail.
     * @throws InterruptedException If delay is interrupted.
     */
    public void execute(InputStream in, OutputStream out) throws IOException, InterruptedException
    {
        this.startTime = System.currentTimeMillis();

        sendCommand(out);

        readAndParse(in);

        this.endTime = System.currentTimeMillis();
    }
}
