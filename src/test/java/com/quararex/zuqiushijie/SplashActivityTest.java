/*
 * Launches the app from its launcher intent and checks the splash screen. The image must show and
 * the channel must be logged. Back must be swallowed without finishing or starting anything.
 * MainActivity must open no earlier than 3 seconds after launch, and the splash must then finish.
 */
package com.quararex.zuqiushijie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ImageView;

import com.quararex.a2_51.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void launcherShowsSplashSwallowsBackAndOpensMainAfterTheWait() throws Exception {
		long started = System.currentTimeMillis();
		SplashActivity splash = AppRun.start(AppRun.launcherIntent());

		ImageView image = splash.findViewById(R.id.splashImage);
		assertNotNull(image.getDrawable());
		assertTrue(image.isShown());
		// The first TalkingDataGA log line must end with channel=1.
		assertTrue(ShadowLog.getLogsForTag("TalkingDataGA").get(0).msg.endsWith("channel=1"));

		// A true return means the splash consumed the back key.
		assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).peekNextStartedActivity());

		MainActivity main = AppRun.follow(splash);
		// At least 3000 ms must pass between the launch and MainActivity.
		assertTrue(System.currentTimeMillis() - started >= 3000);
		assertEquals(MainActivity.class, main.getClass());
		// A finished splash leaves nothing behind MainActivity, so back exits the app.
		AppRun.waitFor("the splash to close, so that back leaves the app", splash::isFinishing);
	}
}
