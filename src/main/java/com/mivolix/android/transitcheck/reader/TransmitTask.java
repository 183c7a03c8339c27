/*
 * Sends a batch of hex-encoded commands to a card slot one line at a time in the background. Each
 * response is handed to the UsbCardReader on the UI thread as it arrives. Every line of the
 * request's hexData is one command. The request is kept in a field so onProgressUpdate can pass it
 * back with each response.
 */
package com.mivolix.android.transitcheck.reader;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

import com.mivolix.android.transitcheck.hex.HexUtils;
import com.mivolix.android.transitcheck.usb.UsbCardReader;

/**
 * Task for running APDU commands against a card
 */
public class TransmitTask extends AsyncTask<TransmitTask.TransmitRequest, TransmitTask.TransmitResult, Void> {

    private static final String logTag = TransmitTask.class.getSimpleName();
    /**
     * Written in doInBackground and read in onProgressUpdate, so every response is paired with the
     * same request.
     */
    private TransmitRequest request;
    private UsbCardReader manager;

    public TransmitTask(UsbCardReader manager) {
        this.manager = manager;
    }

    @Override
    protected Void doInBackground(TransmitRequest... params) {
        this.request = params[0];
        // The request is sent to the reader one line at a time
        int indexOfNewline = 0;
        int offsetIndex = 0;
        String dataHex;

        // Send data one line at a time
        do {
            // Get line of data
            indexOfNewline = params[0].hexData.indexOf('\n', offsetIndex);
            // For "FF CA 00 00\n00 A4", the first pass cuts at index 11 and moves offsetIndex to
            // 12. The second pass finds no newline, takes the rest and ends the loop. A trailing
            // newline leaves an empty last line, which is still sent as zero bytes.
            if(indexOfNewline >= 0) {
                dataHex = params[0].hexData.substring(offsetIndex, indexOfNewline);
            }
            else {
                dataHex = params[0].hexData.substring(offsetIndex);
            }

            // Convert string to array of bytes
            byte[] data = HexUtils.hexToBytes(dataHex);

            // Update the offset index to reflect first char on the next line of data
            offsetIndex = indexOfNewline + 1;

            // Prepare data to be sent to the reader
            byte[] response = new byte[300];

            // A fresh response buffer and result are needed per line. publishProgress delivers
            // them later on the UI thread, after the loop may already have moved on.
            TransmitResult result = new TransmitResult();
            int length = 0;
            try {
                // A negative channel sends the bytes to the card with transmit. Zero or more is
                // passed to control as its second argument.
                if(params[0].channel < 0) {
                    length = manager.getReader().transmit(params[0].slot, data, data.length, response, response.length);
                }
                else {
                    length = manager.getReader().control(params[0].slot, params[0].channel, data, data.length, response, response.length);
                }
                result.response = response;
                result.length = length;
                result.error = null;
            } catch (Exception e) {
                result.response = null;
                result.length = 0;
                result.error = e;
            }

            // Each line's outcome is published separately, so one failing line does not stop the
            // lines after it.
            publishProgress(result);
        } while(indexOfNewline >= 0);

        return null;
    }

    @Override
    protected void onProgressUpdate(TransmitResult... value) {
        if (value[0].error != null){
            Log.e(logTag + "/ReaderManager", value[0].error.toString());
            // A failed line is reported to the manager as a null response.
            manager.onCommandResult(null, request);
        } else {
            if(value[0].response != null && value[0].length > 0) {
                // Only the first length bytes are passed on; a successful but empty response
                // produces no callback.
                manager.onCommandResult(Arrays.copyOf(value[0].response, value[0].length), request);
            }
        }
    }

    /**
     * Result of a transmit task.
     */
    public static class TransmitResult {
        public byte[] response;
        public int length;
        public Exception error;
    }

    /**
     * Parameters of a transmit request.
     */
    public static class TransmitRequest {
        public int slot;
        /**
         * Negative selects transmit; otherwise this is the value given to control.
         */
        public int channel;
        /**
         * Hex digits for each command, with commands separated by '\n'. Characters that are not
         * hex digits are skipped by HexUtils.hexToBytes.
         */
        public String hexData;
    }
}
