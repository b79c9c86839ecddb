/*
 * Encodes and decodes a single TLV record laid out as a two-byte big-endian type, a two-byte
 * big-endian length, and then the value.
 */
package me.jalnerel.jalnerel.homekitclient.networking.thread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TlvHelpers {
    /**
     * For example, type 1 with value {0xAA} gives 00 01 00 01 AA. ByteBuffer writes big-endian by
     * default, which matches the decoders below.
     */
    public static byte[] BuildTlvPayload(short type, byte[] value) {
        byte[] buffer = new byte[4+value.length];
        System.arraycopy(ByteBuffer.allocate(2).putShort(type).array(), 0, buffer, 0, 2);
        System.arraycopy(ByteBuffer.allocate(2).putShort((short)value.length).array(), 0, buffer, 2, 2);
        System.arraycopy(value, 0, buffer, 4, value.length);

        return buffer;
    }

    /**
     * Needs at least four bytes, the full header, though only the first two are read.
     */
    public static short ExtractTypeFromPayload(byte[] tlvPayload) throws Exception {
        if (tlvPayload.length < 4) throw new Exception();

        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(tlvPayload[0]);
        bb.put(tlvPayload[1]);

        return bb.getShort(0);
    }

    public static byte[] ExtractValueFromPayload(short expectedType, byte[] tlvPayload) throws Exception {
        if (tlvPayload.length < 4) throw new Exception();

        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(tlvPayload[0]);
        bb.put(tlvPayload[1]);
        short type = bb.getShort(0);

        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(tlvPayload[2]);
        bb.put(tlvPayload[3]);
        // The mask reads the length as unsigned, so 0x8000 gives 32768 rather than a negative
        // size.
        int length = bb.getShort(0) & 0xFFFF;

        if (type != expectedType) throw new Exception();

        // Type is as expected, extract the value
        byte[] value = new byte[length];
        // Bytes past the declared length are ignored, and a length larger than what follows the
        // header makes arraycopy throw.
        System.arraycopy(tlvPayload, 4, value, 0, length);
        return value;
    }
}
