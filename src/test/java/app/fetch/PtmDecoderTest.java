package app.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.AppTestRunner;

/**
 * The PTM reply format as PtmDecoder reads it: echo (3), data length as 2 ASCII digits counting the data
 * id, ack, data id, data, a 16-bit checksum (0x10000 less the sum of the bytes before it), CR LF.
 * (The commands themselves can't be built: their bytes are hidden strings left blank.)
 */
@RunWith(AppTestRunner.class)
public class PtmDecoderTest {
    private static byte[] reply(String echo, char ack, int dataId, byte... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes((echo + String.format("%02d", data.length + 1) + ack).getBytes());
        out.write(dataId);
        out.writeBytes(data);
        int checksum = 0x10000;
        for (byte b : out.toByteArray()) checksum -= b & 0xFF;
        out.write(checksum >> 8);
        out.write(checksum);
        out.writeBytes("\r\n".getBytes());
        return out.toByteArray();
    }

    @Test
    public void checksumAckAndDataRules() {
        byte[] data = {0, 0, 0x4A, 0x10, 42, 1, 0, 7, 55};
        byte[] frame = reply("DST", 'A', 3, data);
        PtmDecoder decoder = new PtmDecoder(frame);
        PtmResponse response = decoder.decode();
        assertTrue(decoder.validate(response));
        assertArrayEquals(data, response.getData());
        assertEquals(10, decoder.readDataLength(frame));
        assertEquals("DST", decoder.readCommandEcho(frame));

        frame[9] ^= 1;
        assertFalse(new PtmDecoder(frame).validate(new PtmDecoder(frame).decode()));
        for (char refused : new char[]{'N', 'Z', '?'}) {
            byte[] other = reply("DST", refused, 3, data);
            assertFalse(new PtmDecoder(other).validate(new PtmDecoder(other).decode()));
        }

        // length 01: no data, the checksum follows the ack
        byte[] bare = "ACK01A".getBytes();
        int sum = 0x10000;
        for (byte b : bare) sum -= b;
        byte[] ack = {'A', 'C', 'K', '0', '1', 'A', (byte) (sum >> 8), (byte) sum, '\r', '\n'};
        PtmResponse ackResponse = new PtmDecoder(ack).decode();
        assertTrue(new PtmDecoder(ack).validate(ackResponse));
        assertEquals(0, ackResponse.getData().length);
    }

    @Test
    public void troubleCodesFormatted() {
        // type letter, then flag digits and hex bytes (the SAE letters are hidden strings left blank)
        assertEquals("1f0a", PtmDecoder.formatCode(new byte[]{'P', 0x1F, 0x0A}));
        assertEquals("0201:ff", PtmDecoder.formatCode(new byte[]{'A', 0x42, 0x01, (byte) 0xFF}));
        assertEquals("3f10:2003", PtmDecoder.formatCode(new byte[]{'R', (byte) 0xFF, 0x10, 0x20, 0x03}));
        assertEquals("", PtmDecoder.formatCode(new byte[]{'X', 1, 2}));
    }
}
