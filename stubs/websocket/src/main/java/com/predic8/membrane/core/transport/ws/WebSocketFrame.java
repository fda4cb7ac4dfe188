/*
 * Stand-in for the WebSocket frame relay library that cannot be had here: only what the proxy calls.
 */
package com.predic8.membrane.core.transport.ws;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One RFC 6455 frame, kept as read (masked or not) so that it is written on unchanged.
 */
public class WebSocketFrame {

	private int finAndOpcode;
	private byte[] maskingKey;
	private byte[] payload;

	/**
	 * Reads one frame, or returns null at the end of the stream before a frame starts.
	 */
	public static WebSocketFrame read(InputStream in) throws IOException {
		int first = in.read();
		if (first == -1)
			return null;
		WebSocketFrame frame = new WebSocketFrame();
		frame.finAndOpcode = first;
		int second = readByte(in);
		long length = second & 0x7F;
		if (length == 126) {
			length = (readByte(in) << 8) | readByte(in);
		} else if (length == 127) {
			length = 0;
			for (int i = 0; i < 8; i++)
				length = (length << 8) | readByte(in);
		}
		if (length < 0 || length > Integer.MAX_VALUE)
			throw new IOException("WebSocket frame too long: " + length);
		if ((second & 0x80) != 0)
			frame.maskingKey = readFully(in, 4);
		frame.payload = readFully(in, (int) length);
		return frame;
	}

	public void write(OutputStream out) throws IOException {
		int maskBit = (maskingKey != null) ? 0x80 : 0;
		out.write(finAndOpcode);
		if (payload.length < 126) {
			out.write(maskBit | payload.length);
		} else if (payload.length <= 0xFFFF) {
			out.write(maskBit | 126);
			out.write(payload.length >> 8);
			out.write(payload.length);
		} else {
			out.write(maskBit | 127);
			for (int i = 7; i >= 0; i--)
				out.write((int) (((long) payload.length) >> (8 * i)));
		}
		if (maskingKey != null)
			out.write(maskingKey);
		out.write(payload);
		out.flush();
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1)
			throw new EOFException("WebSocket frame cut short");
		return b;
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int done = 0;
		while (done < length) {
			int n = in.read(data, done, length - done);
			if (n == -1)
				throw new EOFException("WebSocket frame cut short");
			done += n;
		}
		return data;
	}
}
