/*
 * Test helper that runs the app under Robolectric the way a user starts it. It clears the app's
 * storage root, serves a folder through StandInServers' local web server, resolves the launcher
 * intent to an activity class, and follows each activity the previous one starts. Waiting always
 * happens by running main-looper tasks one at a time until a condition holds or 20 seconds pass.
 * Callers run startWebServer before launching, so every run begins with an empty hmms folder.
 */
package com.quararex.zuqiushijie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Server;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServers;

/** Runs the app as a user starts it: the launcher intent, the splash, then what the splash opens. */
final class AppRun {
	/**
	 * The package the published update config points at. startWebServer copies it into the served
	 * folder.
	 */
	static final Path UPDATE_ZIP = Paths.get("stubs/www/web_app_3.zip");

	private AppRun() {
	}

	/** Empties the app's folder on external storage and starts the stand-in web server over www. */
	static Server startWebServer(Path www) throws Exception {
		// Clears the whole storage root, so no test sees files left by an earlier one.
		new FileManager().delFolder(Constants.HMMS_SDCARD_DIR);
		// Files.copy without REPLACE_EXISTING throws if the file already exists, so www must be a
		// fresh folder each time.
		Files.copy(UPDATE_ZIP, www.resolve("web_app_3.zip"));
		return StandInServers.startWebServer(www);
	}

	static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		// The class comes from the intent's component name. The cast is unchecked, so the caller's
		// T must match that class.
		Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** The activity that the given one starts next, once it has started one. */
	static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
		// The peek leaves the intent in place for getNextStartedActivity to consume on the next
		// line.
		waitFor("an activity started by " + from.getLocalClassName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return start(shadowOf(from).getNextStartedActivity());
	}

	static MainActivity launch() throws ClassNotFoundException {
		// The launcher opens the splash, and follow then returns the activity the splash starts.
		return follow(start(launcherIntent()));
	}

	static String pageUrl(MainActivity main) {
		// Null until the WebView has loaded something.
		return shadowOf(main.mWebView).getLastLoadedUrl();
	}

	static void waitForPage(MainActivity main) {
		waitFor("the web app's page", () -> pageUrl(main) != null);
	}

	static MainActivity launchUntilPageShown() throws ClassNotFoundException {
		MainActivity main = launch();
		waitForPage(main);
		return main;
	}

	/** Publishes in the stand-in server's folder an update config whose packages have the given vers. */
	static void publishUpdateConfig(Path www, int... packageVers) throws IOException {
		StringBuilder xml = new StringBuilder("<update_config>");
		for (int ver : packageVers) {
			xml.append("<package ver=\"").append(ver).append("\"><newver ver=\"3\"/>")
					.append("<download url=\"http://127.0.0.1:18080/web_app_3.zip\"/></package>");
		}
		Files.write(www.resolve("update_config.xml"), xml.append("</update_config>").toString().getBytes(StandardCharsets.UTF_8));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, () -> {
		});
	}

	/** Runs the main looper task by task, calling afterEachTask, until the condition holds; fails after 20 s. */
	static void waitFor(String what, BooleanSupplier condition, Runnable afterEachTask) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Only one task runs per pass, so the condition is checked and afterEachTask samples
			// state after every task.
			if (!looper.isIdle()) {
				looper.runOneTask();
				afterEachTask.run();
			} else if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			} else {
				try {
					// The short sleep gives background threads, such as downloads, time to post
					// their next task.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}
}
