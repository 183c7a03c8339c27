// Stand-in for the ACS USB smart-card reader library (acssmc, com.acs.smartcard.Reader; the vendor
// jar is served by no registry). It is the device itself: an ACR122U / ACR1252U contactless reader
// with one slot. A card is laid on it with insertCard(memory) (an NFC Forum Type 2 tag, whole memory
// as 4-byte pages) and taken off with removeCard(); it answers the PC/SC READ BINARY pseudo-APDU
// FF B0 00 <page> <len> from that memory. Only the members the app calls, plus the card hand.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class Reader {
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_POWERED = 4;
    public static final int CARD_SPECIFIC = 6;
    public static final int CARD_COLD_RESET = 1;
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private final UsbManager manager;
    private UsbDevice device;
    private OnStateChangeListener listener;
    private byte[] card;
    private int state = CARD_UNKNOWN;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void open(UsbDevice device) {
        if (device == null || device.getVendorId() != 0x072F) {
            throw new IllegalArgumentException("The device is not supported.");
        }
        if (manager.openDevice(device) == null) {
            throw new IllegalArgumentException("Cannot open the device.");
        }
        this.device = device;
        changeState(card != null ? CARD_PRESENT : CARD_ABSENT);
    }

    public void close() {
        device = null;
        state = CARD_UNKNOWN;
    }

    public String getReaderName() {
        if (device == null) return null;
        return device.getProductId() == 0x223B ? "ACS ACR1252 1S CL Reader PICC" : "ACS ACR122U PICC Interface";
    }

    /** Lays a Type 2 tag on the reader; memory is the tag's pages 0..n, 4 bytes each. */
    public void insertCard(byte[] memory) {
        card = memory.clone();
        if (device != null) changeState(CARD_PRESENT);
    }

    public void removeCard() {
        card = null;
        if (device != null) changeState(CARD_ABSENT);
    }

    public byte[] power(int slotNum, int action) {
        checkCard(slotNum);
        if (action != CARD_COLD_RESET && action != CARD_WARM_RESET) {
            state = CARD_PRESENT;
            return null;
        }
        state = CARD_POWERED;
        // PC/SC part 3 ATR of a contactless storage card, card name 00 03 (MIFARE Ultralight).
        byte[] atr = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00,
                0x03, 0x06, 0x03, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte tck = 0;
        for (int i = 1; i < atr.length - 1; i++) tck ^= atr[i];
        atr[atr.length - 1] = tck;
        return atr;
    }

    public int setProtocol(int slotNum, int preferredProtocols) {
        checkCard(slotNum);
        if (state < CARD_POWERED) throw new IllegalStateException("The card is not powered.");
        int active = (preferredProtocols & PROTOCOL_T1) != 0 ? PROTOCOL_T1 : preferredProtocols & PROTOCOL_T0;
        if (active == 0) throw new IllegalArgumentException("The protocol is not supported.");
        state = CARD_SPECIFIC;
        return active;
    }

    public int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer, int recvBufferLength) {
        checkCard(slotNum);
        if (state < CARD_POWERED) throw new IllegalStateException("The card is not powered.");
        return answer(sendBuffer, sendBufferLength, recvBuffer, recvBufferLength);
    }

    public int control(int slotNum, int controlCode, byte[] inputBuffer, int inputBufferLength,
                       byte[] outputBuffer, int outputBufferLength) {
        if (device == null) throw new IllegalStateException("The reader is not opened.");
        checkCard(slotNum);
        return answer(inputBuffer, inputBufferLength, outputBuffer, outputBufferLength);
    }

    private void checkCard(int slotNum) {
        if (device == null) throw new IllegalStateException("The reader is not opened.");
        if (slotNum != 0) throw new IllegalArgumentException("The slot number is invalid.");
        if (card == null) throw new IllegalStateException("The card is not present.");
    }

    // READ BINARY reads len bytes from page p1p2; like an Ultralight the tag rolls over at its end.
    private int answer(byte[] apdu, int length, byte[] out, int outLength) {
        byte[] reply;
        if (length == 5 && apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0xB0) {
            int page = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            int len = apdu[4] & 0xFF;
            if (page * 4 >= card.length) {
                reply = new byte[]{0x63, 0x00};
            } else {
                reply = new byte[len + 2];
                for (int i = 0; i < len; i++) reply[i] = card[(page * 4 + i) % card.length];
                reply[len] = (byte) 0x90;
            }
        } else {
            reply = new byte[]{0x6A, (byte) 0x81};
        }
        if (reply.length > outLength) throw new IllegalArgumentException("The buffer is too small.");
        System.arraycopy(reply, 0, out, 0, reply.length);
        return reply.length;
    }

    private void changeState(int newState) {
        int prev = state;
        state = newState;
        if (listener != null) listener.onStateChange(0, prev, newState);
    }
}
