package com.mivolix.android.transitcheck.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.SparseArray;

import com.mivolix.android.transitcheck.hex.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.AppTestRunner;

/** How the USB reader's card bytes are read: the NDEF TLV frame from page 4 on, then its short records. */
@RunWith(AppTestRunner.class)
public class CardDataTest {
    /** 16-byte reads (18-byte buffers, as BlockReader keeps them) of 03 len message FE. */
    private static SparseArray<byte[]> chunks(byte[] message, int lengthDelta) {
        byte[] tlv = new byte[message.length + 3];
        tlv[0] = 3;
        tlv[1] = (byte) (message.length + lengthDelta);
        System.arraycopy(message, 0, tlv, 2, message.length);
        tlv[tlv.length - 1] = (byte) 0xFE;
        SparseArray<byte[]> chunks = new SparseArray<>();
        for (int i = 0; i * 16 < tlv.length; i++) {
            chunks.put(i, Arrays.copyOf(Arrays.copyOfRange(tlv, i * 16, Math.min(tlv.length, i * 16 + 16)), 18));
        }
        return chunks;
    }

    @Test
    public void cardFrameAndRecords() {
        byte[] card = new NdefMessage(NdefRecord.createMime("text/plain", "{\"A\":\"1\"}".getBytes()),
                NdefRecord.createApplicationRecord("com.mivolix.android.safefleet")).toByteArray();
        ReaderManager reader = new ReaderManager(chunks(card, 0));
        assertTrue(reader.isValidFrame());
        ArrayList<PacketParser> packets = reader.parsePackets();
        assertEquals(2, packets.size());
        // the header's low 3 bits are the TNF: 2 = MIME (the card JSON), 4 = the app record
        assertEquals(2, packets.get(0).getHeader().getTypeLength());
        assertEquals("{\"A\":\"1\"}", HexUtils.charsToString(packets.get(0).getPayloadChars()));
        assertEquals(4, packets.get(1).getHeader().getTypeLength());
        assertEquals("com.mivolix.android.safefleet", HexUtils.charsToString(packets.get(1).getPayloadChars()));

        assertFalse(new ReaderManager(chunks(card, 1)).isValidFrame());
        SparseArray<byte[]> other = chunks(card, 0);
        other.get(0)[0] = 1;
        assertFalse(new ReaderManager(other).isValidFrame());
        SparseArray<byte[]> blank = new SparseArray<>();
        blank.put(0, new byte[18]);
        assertFalse(new ReaderManager(blank).isValidFrame());

        // a record with an id (IL flag): the payload comes after type and id
        PacketParser parser = new PacketParser();
        for (byte b : new byte[]{0x1A, 1, 2, 1, 'T', 'i', 'o', 'k'}) parser.feed(b);
        assertTrue(parser.isComplete());
        assertEquals(8, parser.getHeader().getIdFlag());
        assertEquals("ok", HexUtils.charsToString(parser.getPayloadChars()));
        // an empty record (payload length 0) is complete after its type
        parser = new PacketParser();
        for (byte b : new byte[]{0x11, 1, 0, 'T'}) parser.feed(b);
        assertTrue(parser.isComplete());
    }
}
