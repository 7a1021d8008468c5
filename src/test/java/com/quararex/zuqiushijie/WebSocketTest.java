/*
 * Runs the app under Robolectric against a local web server and a local echo WebSocket server,
 * then drives sockets through the object the app exposes to the page as "NetworkManager". Each
 * test opens a socket and waits for the matching onSocketEvent calls that the socket loads into
 * the WebView. The waits work by polling the WebView's last loaded URL into pageCalls, so a test
 * can assert on the order of the page calls.
 */
package com.quararex.zuqiushijie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.strumsoft.websocket.phonegap.WebSocket;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private Server server;
	private WebSocketServer echo;
	private MainActivity main;
	private NetworkManager networkManager;
	private final List<String> pageCalls = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		server = AppRun.startWebServer(temp.getRoot().toPath());
		AppRun.publishUpdateConfig(temp.getRoot().toPath(), 0, 0, 1);
		// The echo server must be listening before any test calls getInstance; it sends every text
		// message straight back, so a send produces one "message" event.
		echo = StandInServers.startEchoServer(StandInServers.SOCKET_PORT);
		main = AppRun.launchUntilPageShown();
		// This is the same object the page calls from JavaScript, so the test uses the page's own
		// entry points.
		networkManager = (NetworkManager) shadowOf(main.mWebView).getJavascriptInterface("NetworkManager");
	}

	@After
	public void stopServers() throws Exception {
		// Both servers stop after every test so their ports are free for the next test's setup.
		echo.stop();
		server.stop();
	}

	/** Runs the app until the page is called with the expected event, noting each call into the page. */
	private void waitForPageCall(String expected) {
		// pageCalls only ever gets the last loaded URL at each check, and only when it differs
		// from the last entry. So a URL repeated in a row is recorded once, and one replaced
		// before it is read is never recorded.
		AppRun.waitFor(expected + " in the page; it got " + pageCalls,
				() -> !pageCalls.isEmpty() && pageCalls.get(pageCalls.size() - 1).equals(expected), () -> {
					String url = shadowOf(main.mWebView).getLastLoadedUrl();
					if (pageCalls.isEmpty() || !pageCalls.get(pageCalls.size() - 1).equals(url)) {
						pageCalls.add(url);
					}
				});
	}

	/**
	 * Builds the expected URL with no escaping, so callers pass data already escaped the way the
	 * page receives it.
	 */
	private static String event(WebSocket socket, String type, String data) {
		return "javascript:onSocketEvent(\"" + socket.getId() + "\",\"" + type + "\",\"" + data + "\")";
	}

	@Test
	public void pageSocketOpensSendsReceivesAndCloses() {
		WebSocket socket = networkManager.getInstance("ws://127.0.0.1:" + StandInServers.SOCKET_PORT);
		assertEquals(socket.getId(), networkManager.getId());
		waitForPageCall(event(socket, "open", ""));
		assertEquals(WebSocket.WEBSOCKET_STATE_OPEN, networkManager.getReadyState());

		networkManager.send("{\"cmd\":1,\"text\":\"kick off\"}");
		// The socket quotes the echoed text as a JSON string, so {"cmd":1,...} reaches the page as
		// {\"cmd\":1,...}, which in Java source needs \\\".
		waitForPageCall(event(socket, "message", "{\\\"cmd\\\":1,\\\"text\\\":\\\"kick off\\\"}"));

		networkManager.close();
		assertEquals(-999, networkManager.getReadyState());
		waitForPageCall(event(socket, "close", ""));
		assertEquals(WebSocket.WEBSOCKET_STATE_CLOSED, socket.getReadyState());
	}

	@Test
	public void socketToANonListeningPortEndsInErrorAndClosed() throws Exception {
		int nobody;
		// Binding port 0 gets a port from the system; closing it at once leaves a port that nobody
		// is listening on.
		try (ServerSocket free = new ServerSocket(0)) {
			nobody = free.getLocalPort();
		}
		WebSocket socket = networkManager.getInstance("ws://127.0.0.1:" + nobody);
		// A refused connection ends with a close event whose data is the failure text.
		waitForPageCall(event(socket, "close", "Connection refused"));
		// The error event must be the call recorded just before the close. Only its prefix is
		// checked, because the error text is not fixed.
		assertTrue(pageCalls.toString(), pageCalls.get(pageCalls.size() - 2).startsWith(
				"javascript:onSocketEvent(\"" + socket.getId() + "\",\"error\","));
		assertEquals(WebSocket.WEBSOCKET_STATE_CLOSED, networkManager.getReadyState());
	}
}
