/*
 * Stand-in for the websocket client library the app was written against (not served by any
 * registry here): connect(url, listener), isConnected() and send(text), handing the work on to
 * Java-WebSocket. A failed connect is reported through onClosed with a code below 4000.
 */
package websocket;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {

	private org.java_websocket.client.WebSocketClient client;

	public void connect(String url, final WebSocketListener listener) throws URISyntaxException {
		client = new org.java_websocket.client.WebSocketClient(new URI(url)) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onOpen();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onClosed(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				// onClose follows every error, so the listener hears of it there.
			}
		};
		client.connect();
	}

	public boolean isConnected() {
		return client != null && client.isOpen();
	}

	public void send(String text) {
		client.send(text);
	}
}
