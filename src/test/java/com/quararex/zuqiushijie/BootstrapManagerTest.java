/*
 * Runs the app's start against a fresh served folder, with the storage root cleared beforehand.
 * The tests cover installing the bundled web app, skipping or redoing that install, fetching the
 * channel's app id, and downloading, resuming and unpacking update packages. Each failure is
 * expected to surface as an alert dialog whose positive button retries. Tests change the served
 * files or the disk between retries, and they observe results through the files under Constants,
 * the WebView's last URL, and log lines.
 */
package com.quararex.zuqiushijie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quararex.a2_51.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class BootstrapManagerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private Path www;
	private Server server;

	@Before
	public void startServer() throws Exception {
		// Each test gets a new www folder, so AppRun's copy of the zip has no file to collide
		// with.
		www = temp.newFolder("www").toPath();
		server = AppRun.startWebServer(www);
	}

	@After
	public void stopServer() throws Exception {
		// eachFailedDownloadShowsADialogWhoseButtonRetries replaces the server, so this stops
		// whichever server is current.
		server.stop();
	}

	private static void write(Path file, String text) throws Exception {
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	/** The dialog with the message that follows the given one (null for the first). */
	private static AlertDialog waitForDialog(String message, AlertDialog previous) {
		// Comparing with the previous dialog keeps a retry's new dialog, which has the same
		// message, from being mistaken for the old one.
		AppRun.waitFor("the dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstRunUnpacksTheBundledWebAppAndShowsItsPage() throws Exception {
		// Without update_config.xml the start stops at a failure dialog (see the retry test), so
		// every test that expects the page publishes one first.
		AppRun.publishUpdateConfig(www, 0, 0, 1);
		MainActivity main = AppRun.launch();
		UpdateProgressBar bar = main.findViewById(R.id.updateProgressBar);
		AppRun.waitForPage(main);

		for (String file : new String[] {"index.html", "local_config.xml", "sound/bg.wav", "sound/click.wav"}) {
			assertTrue(file, new File(Constants.WEBAPP_SDCARD_DIR + file).isFile());
		}
		String appConfig = new String(RuntimeEnvironment.getApplication().getAssets().open("app_config.xml").readAllBytes(),
				StandardCharsets.UTF_8);
		// apk_ver.xml must match the bundled app_config.xml asset exactly;
		// laterStartsSkipTheCopyUntilTheBundledVersionChanges relies on this.
		assertEquals(appConfig, read(Constants.WEB_APP_VER_CONF_FILE_DIR));
		assertEquals(100, bar.getPercent());
		// The update URL comes from the installed local_config.xml, read through FGLocalConfig.
		assertEquals("http://127.0.0.1:18080/update_config", FGLocalConfig.getSharedInstance().getUpdate_url());

		assertEquals("file://" + Constants.WEBAPP_SDCARD_DIR + "index.html", AppRun.pageUrl(main));
		assertTrue(main.mWebView.getSettings().getJavaScriptEnabled());
		// The page's bridge must be the singleton, and that singleton must know this activity and
		// its WebView.
		assertEquals(NetworkManager.getSharedInstance(), shadowOf(main.mWebView).getJavascriptInterface("NetworkManager"));
		assertEquals(main, NetworkManager.getSharedInstance().getActivity());
		assertEquals(main.mWebView, NetworkManager.getSharedInstance().getWebView());
	}

	@Test
	public void failedInstallShowsADialogWhoseButtonInstallsAgain() throws Exception {
		AppRun.publishUpdateConfig(www, 0, 0, 1);
		File blocked = new File(Constants.HMMS_SDCARD_DIR + "web_app.zip");
		// A directory sitting at the zip's copy target makes the copy, and so the install, fail.
		assertTrue(blocked.mkdirs()); // the bundled zip cannot be copied there
		MainActivity main = AppRun.launch();
		AlertDialog failed = waitForDialog("安装资源失败", null);

		// The blocker is removed before the retry so that the second attempt can succeed.
		assertTrue(blocked.delete());
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitForPage(main);
	}

	@Test
	public void laterStartsSkipTheCopyUntilTheBundledVersionChanges() throws Exception {
		AppRun.publishUpdateConfig(www, 0, 0, 1);
		AppRun.launchUntilPageShown();
		File marker = new File(Constants.WEBAPP_SDCARD_DIR, "marker");
		// The marker survives only if the web_app folder is not wiped by a reinstall.
		assertTrue(marker.createNewFile());

		AppRun.launchUntilPageShown();
		assertTrue("a start with the same apk_ver.xml must not re-install", marker.exists());

		// Makes apk_ver.xml differ from the bundled asset, which is what triggers a reinstall.
		write(Paths.get(Constants.WEB_APP_VER_CONF_FILE_DIR), "<app_config><app_ver ver=\"0\"/></app_config>");
		AppRun.launchUntilPageShown();
		assertFalse("a changed apk_ver.xml re-installs the web app", marker.exists());
		assertTrue(new File(Constants.WEBAPP_SDCARD_DIR, "index.html").isFile());
	}

	@Test
	public void channelFetchesItsAppIdAndRetriesAfterAFailure() throws Exception {
		AppRun.publishUpdateConfig(www, 0, 0, 1);
		List<Runnable> heldCopy = new ArrayList<>();
		// Queues AsyncTask work instead of running it, so the cooperator id can be set before the
		// copy starts.
		ShadowPausedAsyncTask.overrideExecutor(heldCopy::add);
		MainActivity main = AppRun.launch();
		FGLocalConfig.getSharedInstance().setCooperator_id("2"); // as a channel build's app_config.xml gives it
		// Runs only the first queued task, the held copy, on a thread of its own.
		new Thread(heldCopy.get(0)).start();

		// appid.json does not exist yet, so the app-id fetch fails.
		AlertDialog failed = waitForDialog("网络延迟，请稍后再试", null);
		write(www.resolve("appid.json"), "{\"app_id\":\"4242\"}");
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An answer with app_id but no app_key counts as a failure too.
		failed = waitForDialog("网络延迟，请稍后再试", failed); // the answer lacks app_key
		write(www.resolve("appid.json"), "{\"app_id\":\"4242\",\"app_key\":\"key-42\",\"setPayCall_url\":\"http://127.0.0.1:18080/pay\"}");
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppRun.waitForPage(main);
		assertEquals("http://127.0.0.1:18080/pay", DataCacheManager.getSharedInstance().getPaycallurl());
		// The SDK init must have been logged with the id and key from the answer.
		assertTrue(ShadowLog.getLogsForTag("TPSDK").stream().anyMatch(l -> l.msg.equals("gggInit 4242 key-42")));
	}

	@Test
	public void updateIsDownloadedUnpackedAndTheNextStartFindsItCurrent() throws Exception {
		// Packages 1, 2 and 3 each name newver 3, so this start downloads and unpacks the
		// version-3 package.
		AppRun.publishUpdateConfig(www, 1, 2, 3);
		MainActivity main = AppRun.launchUntilPageShown();

		assertTrue(read(Constants.WEBAPP_SDCARD_DIR + "index.html").contains("web app ver 3"));
		assertEquals("3", FGLocalConfig.getSharedInstance().getWebapp_ver());
		// The download folder must be empty once the package is unpacked.
		assertEquals(0, new File(Constants.DOWNLOAD_DIR).list().length);
		assertEquals("file://" + Constants.WEBAPP_SDCARD_DIR + "index.html", AppRun.pageUrl(main));

		ShadowLog.clear();
		AppRun.launchUntilPageShown();
		assertTrue(ShadowLog.getLogsForTag("test").stream().anyMatch(l -> l.msg.equals("vercur = 3")));
		// The second start finds version 3 current and makes no ranged download.
		assertFalse(ShadowLog.getLogsForTag("test").stream().anyMatch(l -> l.msg.startsWith("contentrange:")));
	}

	/** Publishes the update to ver 3 and leaves the first half of its package in the download folder; returns the whole package. */
	private byte[] publishUpdateWithHalfItsPackageOnDisk() throws Exception {
		AppRun.publishUpdateConfig(www, 1, 2, 3);
		byte[] zip = Files.readAllBytes(AppRun.UPDATE_ZIP);
		Files.createDirectories(Paths.get(Constants.DOWNLOAD_DIR));
		// Example: for a 1000-byte zip, the first 500 bytes are written under the package's
		// download name.
		Files.write(Paths.get(Constants.DOWNLOAD_DIR + "web_app_3.zip"), Arrays.copyOf(zip, zip.length / 2));
		return zip;
	}

	@Test
	public void partlyDownloadedPackageIsResumed() throws Exception {
		byte[] zip = publishUpdateWithHalfItsPackageOnDisk();
		int had = zip.length / 2;

		AppRun.launchUntilPageShown();

		List<String> ranges = ShadowLog.getLogsForTag("test").stream().map(l -> l.msg)
				.filter(msg -> msg.startsWith("contentrange:")).collect(Collectors.toList());
		// Continuing that example, exactly one ranged answer is expected, logged as
		// contentrange:bytes 500-999/1000.
		assertEquals(Arrays.asList("contentrange:bytes " + had + "-" + (zip.length - 1) + "/" + zip.length), ranges);
		assertTrue(read(Constants.WEBAPP_SDCARD_DIR + "index.html").contains("web app ver 3"));
	}

	@Test
	public void packageFromAServerThatIgnoresTheRangeReplacesThePartOnDisk() throws Exception {
		((ResourceHandler) server.getHandler()).setAcceptRanges(false);
		publishUpdateWithHalfItsPackageOnDisk();

		AppRun.launchUntilPageShown();
		assertTrue(read(Constants.WEBAPP_SDCARD_DIR + "index.html").contains("web app ver 3"));
	}

	@Test
	public void eachFailedDownloadShowsADialogWhoseButtonRetries() throws Exception {
		// With the server stopped and the zip removed, each retry below fails at the next step
		// until both are back.
		server.stop();
		Files.delete(www.resolve("web_app_3.zip"));
		MainActivity main = AppRun.launch();
		AlertDialog failed = waitForDialog("网络不给力", null); // no server
		assertEquals(null, AppRun.pageUrl(main));

		// A new server on the same folder; assigning the field lets @After stop this one.
		server = StandInServers.startWebServer(www);
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		failed = waitForDialog("网络不给力", failed); // update_config.xml not found
		// A package ver that is not a number.
		write(www.resolve("update_config.xml"), "<update_config><package ver=\"new\"/></update_config>");
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		failed = waitForDialog("网络不给力", failed); // a version that is no number
		AppRun.publishUpdateConfig(www, 1, 2, 3);
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The config is valid now, but the package it names is missing.
		failed = waitForDialog("网络不给力", failed); // the package not found

		// With the zip restored, the next retry completes and the page loads.
		Files.copy(AppRun.UPDATE_ZIP, www.resolve("web_app_3.zip"));
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitForPage(main);
		assertTrue(read(Constants.WEBAPP_SDCARD_DIR + "index.html").contains("web app ver 3"));
	}
}
