/*
 * Stand-in for the WebSocket frame relay library that cannot be had here: only what the proxy calls.
 */
package com.predic8.membrane.core.transport.ws;

/**
 * Receives each frame a pump reads.
 */
public interface WebSocketFrameHandler {

	void onFrame(WebSocketFrame frame) throws Exception;
}
