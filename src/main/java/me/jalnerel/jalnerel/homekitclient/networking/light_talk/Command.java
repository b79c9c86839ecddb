/*
 * Models one Light Talk command, made of an ASCII endpoint path, an optional value and a one-byte
 * error code. It converts lists of commands to and from CoAP packets addressed to the "/nlltpdu"
 * path. Each command is encoded as type-length-value records (a 2-byte type, a 2-byte length and
 * the bytes), first for the endpoint and then, when a value exists, for the payload. Outgoing
 * packets concatenate the commands' encodings into one payload. Incoming payloads are split back
 * into commands, with the first payload byte read as the error code.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

import com.mbed.coap.exception.CoapException;
import com.mbed.coap.packet.CoapPacket;
import com.mbed.coap.packet.MessageType;
import com.mbed.coap.packet.Method;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;

public class Command implements Comparable<Command> {
	private static final String TAG = "Command";

	/**
	 * Record type tags, written as 2-byte big-endian shorts: 0x0001 before the endpoint and 0x0002
	 * before the value.
	 */
	private static final byte CommandEndpointType = (byte)0x01;
	private static final byte CommandPayloadType = (byte)0x02;

	/**
	 * Values that can arrive as the first byte of a response payload; a command built locally
	 * without an explicit code starts at ErrorCodeSuccess.
	 */
	public static final byte ErrorCodeSuccess = (byte)0x00;
	public static final byte ErrorCodeCannotRead = (byte)0x01;
	public static final byte ErrorCodeCannotWrite = (byte)0x02;
	public static final byte ErrorCodeInvalidValue = (byte)0x03;
	public static final byte ErrorCodeInvalidEndpoint = (byte)0x04;
	public static final byte ErrorCodeMalformedPayload = (byte)0x05;

	private String endpoint;
	private byte errorCode;
	private byte[] value;

	/**
	 * The result depends only on this command's endpoint: a brightness command compares greater
	 * and any other compares less. The argument is never inspected.
	 */
	@Override
	public int compareTo(Command command) {
		if (this.endpoint.equals(Endpoints.BrightnessEndpoint)) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * A null value makes this a read request, whose encoding carries only the endpoint record.
	 */
	public Command(String endpoint, byte[] value) {
		this.endpoint = endpoint;
		this.value = value;
		this.errorCode = ErrorCodeSuccess;
	}

	/**
	 * Used when parsing responses, where the error code comes from the payload.
	 */
	public Command(String endpoint, byte errorCode, byte[] value) {
		this.endpoint = endpoint;
		this.errorCode = errorCode;
		this.value = value;
	}

	/**
	 * Wraps the commands in a confirmable CoAP request with a random message id and a 2-byte
	 * random token. nextInt(65280) yields 0 to 65279, so ids fall between 256 and 65535.
	 */
	public static byte[] BuildCommandCoapPacketBytes(Method method, List<Command> commands) throws IOException {
		Random random = new Random();
		CoapPacket coapPacket = new CoapPacket(method, MessageType.Confirmable, "/nlltpdu", new InetSocketAddress(0));
		coapPacket.setMessageId(256 + random.nextInt(65280));
		byte[] tokenBytes = new byte[2];
		random.nextBytes(tokenBytes);
		coapPacket.setToken(tokenBytes);
		coapPacket.setPayload(buildCommandPayloadBytes(commands));

		return coapPacket.toByteArray();
	}

	/**
	 * Concatenates each command's encoding, without error codes, in list order; an empty list
	 * gives an empty payload.
	 */
	public static byte[] buildCommandPayloadBytes(List<Command> commands) throws IOException {
		JalnerelLog.d(TAG, "buildCommandPayloadBytes");
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (Command command : commands) {
			outputStream.write(command.toByteArray());
		}
		JalnerelLog.d(TAG, "buildCommandPayloadBytes: outputStream length is : " + outputStream.toByteArray().length);
		return outputStream.toByteArray();
	}

	/**
	 * Decodes a whole CoAP message but returns only the commands parsed from its payload; header
	 * fields such as the token are dropped.
	 */
	public static List<Command> ParseCommandCoapPacketBytes(byte[] responseBytes)
			throws CoapException {
		JalnerelLog.d(TAG, "parsing coap packet bytes: " + Helpers.bytesToHexString(responseBytes));

		CoapPacket coapPacket = CoapPacket.read(new InetSocketAddress(0), responseBytes);
		return ParseCommandPayloadBytes(coapPacket.getPayload());
	}

	/**
	 * Reads records until the buffer is exhausted: a 2-byte command type (ignored), a 2-byte
	 * endpoint length, the endpoint, a 2-byte payload type (ignored), a 2-byte value length, then
	 * the error code byte and the rest of the value. A truncated record raises
	 * BufferUnderflowException, which is logged and ends parsing with the commands read so far, so
	 * a short payload never throws.
	 */
	public static List<Command> ParseCommandPayloadBytes(byte[] responseBytes) throws CoapException {
		List<Command> commands = new ArrayList<>();
		ByteBuffer byteBuffer = ByteBuffer.wrap(responseBytes);

		try {
			while (byteBuffer.hasRemaining()) {
				short commandType = byteBuffer.getShort();

				short endpointSize = byteBuffer.getShort();
				// A negative length (a short above 32767 read as signed) or one that runs past the
				// buffer's end stops parsing, and the commands read so far are returned.
				if ((endpointSize < 0) || (byteBuffer.position() + endpointSize > byteBuffer.limit())) {
					JalnerelLog.d(TAG, "Endpoint length: " + endpointSize);
					JalnerelLog.d(TAG, "ParseCommandPayloadBytes: Stop parse of bytes payload due to: " +
							((endpointSize < 0) ?
							"array length is negative " + (int) endpointSize :
							"the buffer current position " + byteBuffer.position() + " is incremented to greater than its limit " + byteBuffer.limit()));
					return commands;
				}

				byte[] endpointBytes = new byte[endpointSize];
				byteBuffer.get(endpointBytes, 0, endpointSize);

				byteBuffer.getShort();

				short valueLength = byteBuffer.getShort();

				// A record with a zero or negative value length is dropped even though its
				// endpoint was consumed. A length of 3 gives the error code byte plus 2 value
				// bytes; a length of 1 gives an error code with an empty value.
				if (valueLength > 0) {
					int adjustedValueLength = valueLength - 1;
					byte[] valueBytes = new byte[adjustedValueLength];
					byte errorCode = byteBuffer.get();
					byteBuffer.get(valueBytes, 0, adjustedValueLength);

					Command command = new Command(new String(endpointBytes, StandardCharsets.US_ASCII), errorCode, valueBytes);
					JalnerelLog.d(TAG, "Parsed command: " + command.toString());
					commands.add(command);
				}
			}
		} catch (BufferUnderflowException e) {
			JalnerelLog.e(TAG, e.getMessage());
		}
		return commands;
	}

	/**
	 * Example: endpoint "lb/0/oo" with value {01} and no error code encodes as 00 01, 00 07, the 7
	 * endpoint bytes, 00 02, 00 01, 01, which is 16 bytes in all. With includeErrorCode, the value
	 * length grows by one and the error code byte precedes the value, which is the layout the
	 * parser reads.
	 */
	public byte[] toByteArray(boolean includeErrorCode) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		outputStream.write(ByteBuffer.allocate(2).putShort(CommandEndpointType).array());
		// The char count is written as the length; US_ASCII encoding produces one byte per char,
		// so the two agree.
		outputStream.write(ByteBuffer.allocate(2).putShort((short)endpoint.length()).array());
		outputStream.write(endpoint.getBytes(StandardCharsets.US_ASCII));

		if (value != null) {
			outputStream.write(ByteBuffer.allocate(2).putShort(CommandPayloadType).array());
			if (includeErrorCode) {
				outputStream.write(ByteBuffer.allocate(2).putShort((short) (value.length + 1)).array());
				outputStream.write(errorCode);
			} else {
				outputStream.write(ByteBuffer.allocate(2).putShort((short) value.length).array());
			}

			outputStream.write(value);
		}

		return outputStream.toByteArray();
	}

	public byte[] toByteArray() throws IOException {
		return toByteArray(false);
	}

	@Override
	public String toString() {
		String description = "Command{endpoint='" + endpoint + "'";

		description += ", errorCode='" + errorCode + "'";

		if (value != null) {
			description += ", value=" + Helpers.bytesToHexString(value);
		}

		description += "}";
		return description;
	}

	public String getEndpoint() {
		return endpoint;
	}


	/**
	 * True only for the "ci" and "th/tc" endpoints; a null endpoint gives false.
	 */
	public boolean hasWriteResponse() {
		return endpoint != null && (endpoint.equals(Endpoints.CommandInterface) || endpoint.equals(Endpoints.ThreadControl));
	}

	public byte[] getValue() {
		return value;
	}

	public byte getErrorCode() {
		return errorCode;
	}

	/**
	 * Carries the non-zero error code of a response command so the caller can read it back.
	 */
	public static class CommandException extends Exception {
		private byte errorCode;

		public CommandException(byte errorCode) {
			this.errorCode = errorCode;
		}

		public byte getErrorCode() {
			return errorCode;
		}

		@Override
		public String getMessage() {
			return "Error code: " + errorCode;
		}
	}
}
