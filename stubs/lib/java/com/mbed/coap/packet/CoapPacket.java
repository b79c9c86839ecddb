// Stand-in for mbed java-coap 4.x/5.x (com.mbed.coap), not served by any registry: a CoAP message with the
// RFC 7252 binary encoding (header, token, Observe/Uri-Path/Content-Format options, payload).
package com.mbed.coap.packet;

import com.mbed.coap.exception.CoapException;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CoapPacket {
    private static final int OPT_OBSERVE = 6, OPT_URI_PATH = 11, OPT_CONTENT_FORMAT = 12;

    private Method method;
    private Code code;
    private MessageType messageType = MessageType.Confirmable;
    private int messageId;
    private byte[] token = new byte[0];
    private byte[] payload = new byte[0];
    private final Headers headers = new Headers();
    private InetSocketAddress remoteAddress;

    public CoapPacket(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public CoapPacket(Method method, MessageType messageType, String uriPath, InetSocketAddress remoteAddress) {
        this(remoteAddress);
        this.method = method;
        this.messageType = messageType;
        headers.setUriPath(uriPath);
    }

    public Method getMethod() { return method; }
    public void setMethod(Method method) { this.method = method; }
    public Code getCode() { return code; }
    public void setCode(Code code) { this.code = code; }
    public MessageType getMessageType() { return messageType; }
    public void setMessageType(MessageType messageType) { this.messageType = messageType; }
    public int getMessageId() { return messageId; }
    public void setMessageId(int messageId) { this.messageId = messageId & 0xFFFF; }
    public byte[] getToken() { return token; }
    public void setToken(byte[] token) { this.token = token == null ? new byte[0] : token; }
    public byte[] getPayload() { return payload; }
    public void setPayload(byte[] payload) { this.payload = payload == null ? new byte[0] : payload; }
    public Headers headers() { return headers; }
    public InetSocketAddress getRemoteAddress() { return remoteAddress; }
    public void setRemoteAddress(InetSocketAddress remoteAddress) { this.remoteAddress = remoteAddress; }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x40 | messageType.ordinal() << 4 | token.length);
        out.write(method != null ? method.getCode() : code != null ? code.getCoapCode() : 0);
        out.write(messageId >> 8);
        out.write(messageId & 0xFF);
        out.write(token, 0, token.length);
        int last = 0;
        if (headers.observe != null) last = writeOption(out, last, OPT_OBSERVE, uint(headers.observe));
        if (headers.uriPath != null) {
            for (String segment : headers.uriPath.split("/")) {
                if (!segment.isEmpty()) last = writeOption(out, last, OPT_URI_PATH, segment.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (headers.contentFormat != null) writeOption(out, last, OPT_CONTENT_FORMAT, uint(headers.contentFormat & 0xFFFF));
        if (payload.length > 0) {
            out.write(0xFF);
            out.write(payload, 0, payload.length);
        }
        return out.toByteArray();
    }

    public static CoapPacket read(InetSocketAddress remoteAddress, byte[] bytes) throws CoapException {
        return read(remoteAddress, bytes, bytes.length);
    }

    public static CoapPacket read(InetSocketAddress remoteAddress, byte[] bytes, int length) throws CoapException {
        try {
            ByteBuffer buf = ByteBuffer.wrap(bytes, 0, length);
            CoapPacket p = new CoapPacket(remoteAddress);
            int first = buf.get() & 0xFF;
            if (first >> 6 != 1) throw new CoapException("Unsupported CoAP version " + (first >> 6));
            p.messageType = MessageType.values()[first >> 4 & 3];
            int c = buf.get() & 0xFF;
            if (c >> 5 == 0) {
                p.method = Method.valueOf(c);
                if (p.method == null && c != 0) throw new CoapException("Unknown method code " + c);
            } else if ((p.code = Code.valueOf(c)) == null) {
                throw new CoapException("Unknown response code " + (c >> 5) + "." + (c & 0x1F));
            }
            p.messageId = buf.getShort() & 0xFFFF;
            if ((first & 0xF) > 8) throw new CoapException("Token too long");
            p.token = new byte[first & 0xF];
            buf.get(p.token);
            StringBuilder path = null;
            int number = 0;
            while (buf.hasRemaining()) {
                int h = buf.get() & 0xFF;
                if (h == 0xFF) {
                    p.payload = new byte[buf.remaining()];
                    buf.get(p.payload);
                    break;
                }
                number += extended(buf, h >> 4);
                byte[] value = new byte[extended(buf, h & 0xF)];
                buf.get(value);
                // Only Observe, Content-Format and Uri-Path options are kept. Any other option,
                // such as Uri-Query, ETag or Block2, is read past and lost, and toByteArray writes
                // none back. The library's packet keeps the full option set.
                if (number == OPT_OBSERVE) p.headers.observe = (int) uint(value);
                else if (number == OPT_CONTENT_FORMAT) p.headers.contentFormat = (short) uint(value);
                else if (number == OPT_URI_PATH) (path == null ? path = new StringBuilder() : path).append('/').append(new String(value, StandardCharsets.UTF_8));
            }
            if (path != null) p.headers.uriPath = path.toString();
            return p;
        } catch (BufferUnderflowException e) {
            throw new CoapException("Truncated CoAP packet", e);
        }
    }

    private static int writeOption(ByteArrayOutputStream out, int previous, int number, byte[] value) {
        int delta = number - previous, len = value.length;
        out.write(nibble(delta) << 4 | nibble(len));
        writeExtended(out, delta);
        writeExtended(out, len);
        out.write(value, 0, value.length);
        return number;
    }

    private static int nibble(int v) { return v < 13 ? v : v < 269 ? 13 : 14; }

    private static void writeExtended(ByteArrayOutputStream out, int v) {
        if (v >= 269) { out.write(v - 269 >> 8); out.write(v - 269 & 0xFF); }
        else if (v >= 13) out.write(v - 13);
    }

    private static int extended(ByteBuffer buf, int nibble) throws CoapException {
        if (nibble == 13) return (buf.get() & 0xFF) + 13;
        if (nibble == 14) return (buf.getShort() & 0xFFFF) + 269;
        if (nibble == 15) throw new CoapException("Invalid option nibble 15");
        return nibble;
    }

    private static byte[] uint(long v) {
        int n = 0;
        while (n < 8 && v >>> (8 * n) != 0) n++;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[n - 1 - i] = (byte) (v >>> (8 * i));
        return b;
    }

    private static long uint(byte[] b) {
        long v = 0;
        for (byte x : b) v = v << 8 | (x & 0xFF);
        return v;
    }

    @Override
    public String toString() {
        return messageType + " " + (method != null ? method : code) + " MID:" + messageId + " Token:" + Arrays.toString(token)
                + " " + headers + " pl:" + payload.length + "B" + (remoteAddress != null ? " " + remoteAddress : "");
    }

    /** The options this stand-in understands; others are skipped when reading. */
    public static class Headers {
        private Integer observe;
        private String uriPath;
        private Short contentFormat;

        public Integer getObserve() { return observe; }
        public void setObserve(Integer observe) { this.observe = observe; }
        public String getUriPath() { return uriPath; }
        public void setUriPath(String uriPath) { this.uriPath = uriPath; }
        public Short getContentFormat() { return contentFormat; }
        public void setContentFormat(Short contentFormat) { this.contentFormat = contentFormat; }

        @Override
        public String toString() {
            return "URI:" + uriPath + (observe != null ? " obs:" + observe : "") + (contentFormat != null ? " ct:" + contentFormat : "");
        }
    }
}
