/*
 * Stand-in for the websocket client library the app was written against (not served by any
 * registry here): the callbacks of one connection. WebSocketClient hands the work on to
 * Java-WebSocket.
 */
package websocket;

public class WebSocketListener {

	/** The connection is open. */
	public void onOpen() {
	}

	/** A text frame arrived. */
	public void onMessage(String payload) {
	}

	/**
	 * The connection closed, or could not be opened. Codes below 4000 are the protocol's own
	 * (1000 normal, 1006 connection lost or refused ...).
	 */
	public void onClosed(int code, String reason) {
	}
}
