/*
 * Drives one exchange with a TransitLock over the connection that TransitLockConnector sets up,
 * using the inherited mode to pick the action. onConnected sends mode 0 to verifyConnection and
 * modes 1 to 3 to exchangeWithLock, which writes one command, waits, reads the reply and reports
 * it. onFailed turns connector error codes into messages for handleModeResult, and
 * onPairingRequested supplies the pairing PIN.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import com.mivolix.android.transitcheck.lock.CommandBuilder;

import java.nio.charset.StandardCharsets;

public class TransitLockTask extends TransitLockConnector {

    public TransitLockTask(Bundle bundle) {
        super(bundle, 36);
    }

    private void exchangeWithLock() {
        try {
            StringBuilder rawResponse = new StringBuilder();
            // Stays empty for a mode outside 1 to 3, so a zero-length write is sent.
            byte[] cmd = new byte[0];

            switch(mode) {
                case 1:
                    // In mode 1 the locked flag picks LOCK when true and UNLOCK when false.
                    if (locked) {
                        cmd = transitLock.getCommand(CommandBuilder.CommandType.LOCK);
                    } else {
                        cmd = transitLock.getCommand(CommandBuilder.CommandType.UNLOCK);
                    }
                break;

                case 2:
                    cmd = transitLock.getCommand(CommandBuilder.CommandType.STATE);
                break;

                case 3:
                    cmd = transitLock.getInchingCommand(CommandBuilder.CommandType.INCHING_UNLOCK, 30);
                break;
            }

            outputStream.write(cmd, 0, cmd.length);
            outputStream.flush();

            // The 200 ms pause gives the lock time to reply. Only bytes already available
            // afterwards are read, and each byte is cast to a char.
            Thread.sleep(200);

            while(inputStream.available() > 0) {
                int read = inputStream.read();
                if (read == -1) {
                    break;
                }
                byte b = (byte) read;

                char c = (char) b;
                rawResponse.append(c);
            }

            if (mode == 1) {
                String msg = "Command processed by TransitLock";
                if (rawResponse.length() > 0) {
                    msg = rawResponse.toString();
                }

                notifyResult(true, msg);
                return;
            }

            if (mode == 2) {
                // The state is the third byte of the reply: 0x01 means unlocked and any other
                // value means locked. A reply shorter than three bytes throws here and reaches
                // handleModeResult through the catch.
                byte state = (byte) rawResponse.charAt(2);
                if (state == 0x01) {
                    notifyShiftLock(true, false, "TransitLock is unlocked");
                    return;
                } else {
                    notifyShiftLock(true, true, "ShiftLock is locked");
                    return;
                }
            }
        } catch (Exception e) {
            handleModeResult(e.getMessage());
        }
    }

    @Override
    public void onConnected() {
        if (mode == 0) {
            verifyConnection();
            return;
        }

        if (mode == 1) {
            exchangeWithLock();
            return;
        }

        if (mode == 2) {
            exchangeWithLock();
            return;
        }

        if (mode == 3) {
            exchangeWithLock();
        }
    }

    @Override
    public void onFailed(int error) {
        String result;
        switch(error) {
            case 0:
                result = "Invalid MAC address provided";
            break;

            case 1:
                result = "Failed to connect to TransitLock";
            break;

            case 2:
                result = "Error with bluetooth adapter";
            break;

            case 3:
                result = "Exception received from base class";
            break;

            // Codes other than 0 to 3 return without reporting a result.
            default:
                return;
        }

        handleModeResult(result);
    }

    @Override
    public void onPairingRequested() {
        // Firmware below 2.0 pairs with a different PIN.
        String pin = (firmwareVersion < 2.0)? "1234" : "1357";
        device.setPin(pin.getBytes(StandardCharsets.UTF_8));
    }
}
