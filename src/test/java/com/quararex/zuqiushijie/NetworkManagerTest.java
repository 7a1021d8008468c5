/*
 * Tests the JavaScript bridge the page calls. Each test launches the app until its page shows,
 * with a known Wi-Fi MAC, and takes the NetworkManager registered on the WebView. Commands are
 * sent as Host_Get JSON carrying a cmd number, and the main looper is then idled so posted UI work
 * has run before the assertions. Channel SDK calls are read from TPSDK log lines, and restarts
 * from the next activity the main activity started.
 */
package com.quararex.zuqiushijie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
	/**
	 * The MAC the shadow Wi-Fi reports; the device-info reply must echo it.
	 */
	private static final String MAC = "0a:1b:2c:3d:4e:5f";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private Server server;
	private MainActivity main;
	private NetworkManager networkManager;

	@Before
	public void startApp() throws Exception {
		server = AppRun.startWebServer(temp.getRoot().toPath());
		// The served update config lets the start reach the page.
		AppRun.publishUpdateConfig(temp.getRoot().toPath(), 0, 0, 1);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(MAC);
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Set before launch, because MainActivity.onCreate asks the NetworkManager for the Wi-Fi
		// MAC.
		shadowOf(wifiManager).setConnectionInfo(wifi);
		main = AppRun.launchUntilPageShown();
		networkManager = (NetworkManager) shadowOf(main.mWebView).getJavascriptInterface("NetworkManager");
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** What the page sends: NetworkManager.jsBridge('{"name":"Host_Get","userInfo":{"message":...}}'). */
	private void hostGet(String message) {
		networkManager.jsBridge("{\"name\":\"Host_Get\",\"userInfo\":{\"message\":" + message + "}}");
		// Idling runs whatever the bridge posted to the main thread before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> sdkCalls() {
		List<String> calls = new ArrayList<>();
		ShadowLog.getLogsForTag("TPSDK").forEach(l -> calls.add(l.msg));
		return calls;
	}

	/** The SDK calls that the page's commands make under the given cooperator id. */
	private List<String> sdkCallsAs(String cooperatorId, String... commands) {
		// Clearing the log first means only this sequence's SDK calls are returned.
		ShadowLog.clear();
		FGLocalConfig.getSharedInstance().setCooperator_id(cooperatorId); // as that channel's app_config.xml gives it
		for (String command : commands) {
			hostGet(command);
		}
		return sdkCalls();
	}

	private boolean restartedAtLauncher() {
		Intent next = shadowOf(main).getNextStartedActivity();
		// A restart means SplashActivity was started with CLEAR_TOP. getNextStartedActivity
		// consumes the intent, so each check sees only starts made since the previous check.
		return next != null && next.getComponent().getClassName().equals(SplashActivity.class.getName())
				&& (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
	}

	@Test
	public void loadingIsShownAndDismissed() {
		// Command 995 must show the loading dialog and 994 must dismiss it.
		hostGet("{\"cmd\":995}");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		hostGet("{\"cmd\":994}");
		assertFalse(loading.isShowing());
	}

	@Test
	public void screenIsKeptOnAndReleased() {
		// Command 1012 must set keep-screen-on and 1013 must clear it.
		hostGet("{\"cmd\":1012}");
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		hostGet("{\"cmd\":1013}");
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void deviceInfoAnswersWithTheMacAndDisplayAndHostLogIsLogged() throws Exception {
		hostGet("{\"cmd\":1014}");
		String url = shadowOf(main.mWebView).getLastLoadedUrl();
		String prefix = "javascript:jsBridge.trigger('js_set',";
		assertTrue(url, url.startsWith(prefix));
		// Strips the prefix and the closing parenthesis; the remaining JSON's message field holds
		// the reply.
		JSONObject reply = new JSONObject(url.substring(prefix.length(), url.length() - 1)).getJSONObject("message");
		assertEquals(1014, reply.getInt("cmd"));
		JSONObject data = reply.getJSONObject("data");
		assertEquals(MAC, data.getString("mac"));
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, data.getInt("devicewidth"));
		assertEquals(main.getResources().getDisplayMetrics().heightPixels, data.getInt("deviceheight"));

		// A host_log message must be logged under the test tag as it was sent.
		networkManager.jsBridge("{\"name\":\"host_log\",\"userInfo\":{\"message\":{\"text\":\"hello host\"}}}");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("test").stream().anyMatch(l -> l.msg.equals("jsbridge host_log:{\"text\":\"hello host\"}")));
	}

	@Test
	public void backgroundMusicLoopsAndStopsAndEffectsPlayThroughTheSoundPool() {
		String music = Constants.WEBAPP_SDCARD_DIR + "sound/bg.wav";
		// Registers the file with ShadowMediaPlayer, with a 500 ms duration and no preparation
		// delay, so the player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(500, 0));
		// The page's path /sound/bg.wav must resolve to that file under WEBAPP_SDCARD_DIR.
		hostGet("{\"cmd\":40001,\"url\":\"/sound/bg.wav\"}");
		MediaPlayer player = main.getSharedMediaPlayer();
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		hostGet("{\"cmd\":40002}");
		assertFalse(player.isPlaying());

		String effect = Constants.WEBAPP_SDCARD_DIR + "sound/click.wav";
		hostGet("{\"cmd\":40003,\"url\":\"/sound/click.wav\"}");
		// The pool plays an effect only after its load is reported complete, so the load is
		// reported by hand here.
		shadowOf(main.getSharedSoundPool()).notifyPathLoaded(effect, true);
		assertTrue(shadowOf(main.getSharedSoundPool()).wasPathPlayed(effect));
	}

	@Test
	public void restartCommandsReturnToTheLauncher() {
		// Commands 997 and 1015 and a public sign-out each restart at the launcher.
		hostGet("{\"cmd\":997}");
		assertTrue(restartedAtLauncher());
		hostGet("{\"cmd\":1015}");
		assertTrue(restartedAtLauncher());
		networkManager.callPublicSignout();
		assertTrue(restartedAtLauncher());

		int reloads = shadowOf(main.mWebView).getReloadInvocations();
		networkManager.reloadWebview();
		assertEquals(reloads + 1, shadowOf(main.mWebView).getReloadInvocations());
	}

	@Test
	public void channelSdkGetsThePagesValuesAndPaymentsStayUnpaid() {
		// The pay URL that the payment calls below must carry.
		DataCacheManager.getSharedInstance().setPaycallurl("http://127.0.0.1:18080/pay");
		String pay = "{\"cmd\":996,\"order_id\":\"o-9\",\"gold\":\"60\",\"club_id\":\"c1\",\"club_name\":\"FC\","
				+ "\"access_token\":\"tok\",\"id_360\":\"q7\",\"url_360\":\"http://u\",\"server_id\":\"s3\"}";

		// Cooperator id 2 must produce ggg calls, and 1015 must also restart.
		assertTrue(sdkCallsAs("2", "{\"cmd\":70000}", pay, "{\"cmd\":1015}").containsAll(Arrays.asList(
				"gggLogin", "gggPay o-9 http://127.0.0.1:18080/pay 60", "gggSignOut")));
		assertTrue(restartedAtLauncher());

		// Under cooperator id 5, 1015 must switch accounts instead of restarting, and 1019 must
		// query anti-addiction with the page's id and token.
		assertTrue(sdkCallsAs("5", "{\"cmd\":70000}", pay, "{\"cmd\":1015}",
				"{\"cmd\":1019,\"id_360\":\"q7\",\"access_token\":\"tok\"}").containsAll(Arrays.asList("qhLogin",
				"qhPay access_token=tok club_id=c1 club_name=FC gold=60 orderid=o-9 paycallurl=http://127.0.0.1:18080/pay "
						+ "url_360=http://u zone=s3", "qhSwitchAccount", "qhAntiAddictionQuery q7 tok")));
		assertFalse(restartedAtLauncher());

		// Under cooperator id 6, 990 must set the login server and 1017 with sub_cmd 1001 must
		// pass the role name and level.
		assertTrue(sdkCallsAs("6", "{\"cmd\":70000}", pay, "{\"cmd\":990,\"server_id\":\"s3\"}",
				"{\"cmd\":1017,\"data\":{\"sub_cmd\":1001,\"accountId\":\"a1\",\"accountName\":\"Ann\",\"level\":\"12\"}}")
				.containsAll(Arrays.asList("foLogin", "foPay o-9 60", "foSetLoginServer s3 51_80",
						"fosetGameRoleNameAndGameLevel Ann 12")));

		// Cooperator id 7 must produce ptb calls and restart on 1015.
		assertTrue(sdkCallsAs("7", "{\"cmd\":70000}", pay, "{\"cmd\":1015}").containsAll(Arrays.asList(
				"ptbInit", "ptbPay o-9 60")));
		assertTrue(restartedAtLauncher());
	}

	@Test
	public void badCommandsAreRefusedAndTheAppGoesOn() {
		FGLocalConfig.getSharedInstance().setCooperator_id("6");
		// Malformed JSON must be logged as a jsBridge exception and not thrown.
		networkManager.jsBridge("{not json");
		// An unknown sub_cmd must be logged and refused.
		hostGet("{\"cmd\":1017,\"data\":{\"sub_cmd\":2500,\"accountId\":\"a1\"}}");
		// An empty accountId must be refused with an error log.
		hostGet("{\"cmd\":1017,\"data\":{\"sub_cmd\":1001,\"accountId\":\"\",\"accountName\":\"Ann\",\"level\":\"1\"}}");
		assertTrue(sdkCalls().isEmpty());
		assertTrue(ShadowLog.getLogsForTag("test").stream().anyMatch(l -> l.msg.startsWith("jsBridge exception:")));
		assertTrue(ShadowLog.getLogsForTag("test").stream().anyMatch(l -> l.msg.equals("talking data subcmd with no meaning")));
		assertTrue(ShadowLog.getLogsForTag("test").stream().anyMatch(l -> l.msg.equals("talking data error:account uid = nil")));

		// The bridge must keep working after the bad commands, and none of them may restart the
		// app.
		hostGet("{\"cmd\":995}");
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
