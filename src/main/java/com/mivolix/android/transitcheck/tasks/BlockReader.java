/*
 * Reads length bytes through the USB reader connection by building one read command per 16-byte
 * chunk, sending the commands in order and collecting the responses by chunk index. run() builds
 * the newline-separated hex commands into batch and sets chunkCount. sendCommands() then splits
 * and transmits each command and passes every result to handleResult(), which either stores the
 * response or reports an error. All of this happens synchronously inside run(), so the callback
 * fires on whichever thread runs it.
 */
package com.mivolix.android.transitcheck.tasks;

import android.util.SparseArray;

import com.mivolix.android.transitcheck.hex.HexUtils;
import com.mivolix.android.transitcheck.reader.TransmitTask.TransmitRequest;
import com.mivolix.android.transitcheck.reader.TransmitTask.TransmitResult;
import com.mivolix.android.transitcheck.usb.UsbCardReader;

/**
 * Reads a number of bytes in chunks of up to 16 bytes and reports the collected responses to a callback.
 */
public class BlockReader implements Runnable {
    /**
     * Set by run() before sendCommands() reads it; holds slot 0 and the newline-separated hex
     * commands.
     */
    private TransmitRequest batch;
    /**
     * handleResult() treats the result at index chunkCount - 1 as the final one.
     */
    private int chunkCount;
    private UsbCardReader connection;
    private int length;
    private Callback callback;
    /**
     * Response buffers keyed by command index; only successful transmits are stored.
     */
    private SparseArray<byte[]> results;

    public BlockReader(UsbCardReader connection, int length, Callback callback) {
        this.connection = connection;
        this.length = length;
        this.callback = callback;
        results = new SparseArray<>();
    }

    private void sendCommands() {
        int start = 0;
        int index = 0;
        int newline;
        do {
            // Character code 10 separates commands; when none remains, the rest of the string is
            // the last command and the loop ends after it.
            newline = batch.hexData.indexOf(10, start);
            String commands = batch.hexData;
            byte[] command = HexUtils.hexToBytes(newline >= 0 ? commands.substring(start, newline)
                    : commands.substring(start));
            start = newline + 1;
            byte[] response = new byte[18];
            TransmitResult result = new TransmitResult();
            // A failing transmit does not stop the loop, so the remaining commands are still sent
            // and each failure calls onError() on its own.
            try {
                int received = connection.getReader().transmit(batch.slot, command, command.length, response, 18);
                result.response = response;
                result.length = received;
                result.error = null;
            } catch (Exception e) {
                result.response = null;
                result.length = 0;
                result.error = e;
            }
            handleResult(result, index);
            index++;
        } while (newline >= 0);
    }

    /**
     * One chunk per started 16 bytes. For example, 17 gives 2, 40 gives 3, and 32 gives 2.
     */
    private int getChunkCount() {
        int total = length;
        return total > 16 ? total / 16 + (total % 16 != 0 ? 1 : 0) : 1;
    }

    /**
     * onComplete() fires only when the last index succeeds, and it gets whichever earlier chunks
     * succeeded; with chunkCount 3 and chunk 1 failing, the listener gets onError() and then
     * onComplete() with keys 0 and 2.
     */
    private void handleResult(TransmitResult result, int index) {
        if (result.error != null) {
            Callback listener = callback;
            if (listener != null) {
                listener.onError();
            }
        } else {
            results.put(index, result.response);
            if (index + 1 == chunkCount) {
                Callback listener = callback;
                if (listener != null) {
                    listener.onComplete(results);
                }
            }
        }
    }

    @Override
    public void run() {
        // A length of zero or less sends nothing and fires no callback.
        if (length > 0) {
            TransmitRequest commandBatch = new TransmitRequest();
            batch = commandBatch;
            int i = 0;
            commandBatch.slot = 0;
            commandBatch.channel = -1;
            StringBuilder builder = new StringBuilder();
            chunkCount = getChunkCount();
            // One read command per chunk, separated by newlines
            while (true) {
                int count = chunkCount;
                if (i >= count) {
                    break;
                }
                int chunkSize = 16;
                int next;
                String s;
                // Chunks before the last end with a newline and the last does not, so the string
                // has chunkCount - 1 separators. The offset is (i + 1) * 4 for every chunk: for
                // length 40, the three commands use offsets 4, 8 and 12, each asking for 16 bytes,
                // and only a total under 16 shrinks the single request.
                if (count != 1 && (next = i + 1) != count) {
                    if (next != count) {
                        int offset = next * 4;
                        int total = length;
                        if (total < 16) {
                            chunkSize = total;
                        }
                        builder.append(HexUtils.buildApduHeader(offset, chunkSize));
                        s = "\n";
                        builder.append(s);
                    }
                } else {
                    int offset = (i + 1) * 4;
                    int total = length;
                    if (total < 16) {
                        chunkSize = total;
                    }
                    s = HexUtils.buildApduHeader(offset, chunkSize);
                    builder.append(s);
                }
                i++;
            }
            batch.hexData = builder.toString();
            sendCommands();
            return;
        }
    }

    public interface Callback {
        void onError();

        void onComplete(SparseArray<byte[]> results);
    }
}
