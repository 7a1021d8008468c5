/*
 * Wraps a Java-WebSocket client and reports open, message, close and error to the page by posting,
 * on the main thread, a javascript: call to onSocketEvent with the socket id, event type and data.
 */
package com.strumsoft.websocket.phonegap;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Replacement for the PhoneGap WebSocket plug-in's socket, which no registry serves: a client of
 * org.java-websocket that hands each event (open, message, close, error) to the page, on the UI
 * thread, as onSocketEvent(id, type, data).
 */
public class WebSocket {
	public static final int WEBSOCKET_STATE_CONNECTING = 0;
	public static final int WEBSOCKET_STATE_OPEN = 1;
	public static final int WEBSOCKET_STATE_CLOSING = 2;
	public static final int WEBSOCKET_STATE_CLOSED = 3;

	private final WebView appView;
	private final String id;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final WebSocketClient client;

	WebSocket(WebView appView, URI uri, String id) {
		this.appView = appView;
		this.id = id;
		this.client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				toPage("open", "");
			}

			@Override
			public void onMessage(String message) {
				toPage("message", message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				toPage("close", reason);
			}

			@Override
			public void onError(Exception ex) {
				toPage("error", String.valueOf(ex.getMessage()));
			}
		};
	}

	void connect() {
		client.connect();
	}

	public String getId() {
		return id;
	}

	public void send(String text) {
		client.send(text);
	}

	public void close() {
		client.close();
	}

	public int getReadyState() {
		switch (client.getReadyState()) {
			case OPEN:
				return WEBSOCKET_STATE_OPEN;
			case CLOSING:
				return WEBSOCKET_STATE_CLOSING;
			case CLOSED:
				return WEBSOCKET_STATE_CLOSED;
			default:
				return WEBSOCKET_STATE_CONNECTING;
		}
	}

	private void toPage(String type, String data) {
		final String js = "javascript:onSocketEvent(" + JSONObject.quote(id) + "," + JSONObject.quote(type)
				+ "," + JSONObject.quote(data) + ")";
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				appView.loadUrl(js);
			}
		});
	}
}
