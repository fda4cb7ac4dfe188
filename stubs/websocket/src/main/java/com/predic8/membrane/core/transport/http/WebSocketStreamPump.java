/*
 * Stand-in for the WebSocket frame relay library that cannot be had here: only what the proxy calls.
 */
package com.predic8.membrane.core.transport.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import com.predic8.membrane.core.transport.ws.WebSocketFrame;
import com.predic8.membrane.core.transport.ws.WebSocketFrameHandler;

/**
 * Reads frames from one side of an upgraded connection and hands each to its handler, which
 * writes it to the other side. Two pumps, joined by init, form the two-way relay: when one side
 * ends, the output of this pump and the input of its partner are closed, so the partner ends too.
 */
public class WebSocketStreamPump implements Runnable {

	private final InputStream in;
	private final OutputStream out;
	private final WebSocketFrameHandler frameHandler;
	private final Semaphore semaphore;
	private WebSocketStreamPump partner;

	/**
	 * @param stats, name, pumpsToRight not used by this stand-in
	 */
	public WebSocketStreamPump(InputStream in, OutputStream out, Object stats, String name, boolean pumpsToRight,
			WebSocketFrameHandler frameHandler, Semaphore semaphore) {
		this.in = in;
		this.out = out;
		this.frameHandler = frameHandler;
		this.semaphore = semaphore;
	}

	public void init(WebSocketStreamPump partner) {
		this.partner = partner;
	}

	@Override
	public void run() {
		try {
			WebSocketFrame frame;
			while ((frame = WebSocketFrame.read(in)) != null) {
				// One frame handled at a time across both directions.
				semaphore.acquire();
				try {
					frameHandler.onFrame(frame);
				} finally {
					semaphore.release();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			// the other side went away; both directions end below
		} finally {
			closeQuietly(out);
			if (partner != null)
				closeQuietly(partner.in);
		}
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
