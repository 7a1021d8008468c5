/*
 * Prints what each screen shows during two consecutive app starts. Unlike the other tests, it
 * serves stubs/www itself instead of going through AppRun.startWebServer. The storage root is
 * therefore left as found, and the first start's output depends on what an earlier run left there.
 * An echo WebSocket server runs alongside the web server for the whole test.
 */
package com.quararex.zuqiushijie;

import android.app.Activity;
import android.view.View;

import com.quararex.a2_51.R;

import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

/**
 * Starts the app in its host (README: mvn test -Dtest=StartApp): with the stand-in servers from
 * stubs/ running, Robolectric launches the manifest's launcher intent, follows the splash into
 * MainActivity until the web app's page is loaded, and prints what the screens show. It starts the
 * app twice: the first start installs the bundled web app and applies the update in stubs/www,
 * the second finds both current.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Server web = StandInServers.startWebServer(Paths.get("stubs/www"));
		WebSocketServer echo = StandInServers.startEchoServer(StandInServers.SOCKET_PORT);
		try {
			for (int run = 1; run <= 2; run++) {
				show("start " + run);
			}
		} finally {
			// Both servers stop in finally, so a failed run does not leave their ports bound.
			echo.stop();
			web.stop();
		}
	}

	private static void show(String run) throws Exception {
		Activity splash = AppRun.start(AppRun.launcherIntent());
		boolean image = splash.findViewById(R.id.splashImage).isShown();
		System.out.println("[" + run + "] launcher opens " + splash.getLocalClassName() + (image ? ", showing splashImage" : ""));

		MainActivity main = AppRun.follow(splash);
		System.out.println("[" + run + "] " + main.getLocalClassName() + " shown");
		UpdateProgressBar bar = main.findViewById(R.id.updateProgressBar);
		// A one-element array, because the lambda cannot assign a local variable; it holds the
		// last line printed.
		String[] progress = {""};
		Runnable report = () -> {
			String now = bar.getStatusText() + " " + bar.getPercent() + "%";
			// Prints only changed text, and only while the bar is visible. Once the update
			// finishes and the bar is hidden, nothing more is printed.
			if (!now.equals(progress[0]) && bar.getVisibility() == View.VISIBLE) {
				System.out.println("[" + run + "]   progress: " + now);
				progress[0] = now;
			}
		};
		report.run();
		// report runs after each main-looper task, so every progress change between tasks gets a
		// chance to print.
		AppRun.waitFor("the web app's page", () -> AppRun.pageUrl(main) != null, report);
		System.out.println("[" + run + "] page loaded: " + AppRun.pageUrl(main) + " (web app ver "
				+ FGLocalConfig.getSharedInstance().getWebapp_ver() + ")");
	}
}
