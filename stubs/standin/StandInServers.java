package standin;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-ins for the servers the app talks to, for the start and the tests; not part of the app.
 * The update/app-id web server is Jetty's ResourceHandler over a folder of files (stubs/www), with
 * range requests, on 127.0.0.1:18080, where the bundled local config points. The game's WebSocket
 * server is an echo server from Java-WebSocket.
 */
public class StandInServers {
	public static final int WEB_PORT = 18080;
	public static final int SOCKET_PORT = 18081;

	public static Server startWebServer(Path folder) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", WEB_PORT));
		ResourceHandler files = new ResourceHandler() {
			@Override
			protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized bufferPool) {
				// no cache: a file published in the folder is served at once
				return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), bufferPool);
			}
		};
		files.setBaseResource(ResourceFactory.of(files).newResource(folder));
		files.setDirAllowed(false);
		server.setHandler(files);
		server.start();
		return server;
	}

	public static WebSocketServer startEchoServer(int port) throws InterruptedException {
		final CountDownLatch started = new CountDownLatch(1);
		WebSocketServer echo = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				conn.send(message);
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
			}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		echo.setReuseAddr(true);
		echo.start();
		started.await(10, TimeUnit.SECONDS);
		return echo;
	}
}
