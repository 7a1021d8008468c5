package com.strumsoft.websocket.phonegap;

import android.webkit.WebView;

import java.net.URI;

/**
 * Replacement for the PhoneGap WebSocket plug-in's factory, which no registry serves: it makes
 * sockets that hand on to org.java-websocket and report to the page in the given WebView.
 */
public class WebSocketFactory {
	private final WebView appView;
	private int nextId = 0;

	public WebSocketFactory(WebView appView) {
		this.appView = appView;
	}

	/** Makes a socket for the url and starts connecting it. */
	public WebSocket getInstance(String url) {
		WebSocket socket = new WebSocket(appView, URI.create(url), "WEBSOCKET." + nextId++);
		socket.connect();
		return socket;
	}
}
