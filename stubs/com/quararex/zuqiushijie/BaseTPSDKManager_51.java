/*
 * Logs each call under the tag TPSDK with its name and arguments; the sign-in calls and ptbInit
 * add a signed-out line, and the pay calls add an unpaid line.
 */
package com.quararex.zuqiushijie;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the channels' sign-in and payment SDKs (channels 2, 5, 6 and 7), which are not
 * rebuilt here. Each call is logged under the tag "TPSDK" with the values it was given; sign-in
 * signs nobody in and every payment answers unpaid.
 */
public class BaseTPSDKManager_51 {
	private static final String TAG = "TPSDK";

	private static void log(String call, Object... values) {
		StringBuilder line = new StringBuilder(call);
		for (Object value : values) {
			line.append(' ').append(value);
		}
		Log.i(TAG, line.toString());
	}

	private static void unpaid(String call, Object... values) {
		log(call, values);
		Log.i(TAG, call + ": unpaid (no payment service in this stand-in)");
	}

	private static void signedOut(String call) {
		log(call);
		Log.i(TAG, call + ": nobody signed in (no sign-in service in this stand-in)");
	}

	public void gggInit(Context context, String appId, String appKey) {
		log("gggInit", appId, appKey);
	}

	public void gggLogin(Activity activity) {
		signedOut("gggLogin");
	}

	public void gggSignOut(Activity activity) {
		log("gggSignOut");
	}

	public void gggPay(Activity activity, String orderId, String payCallUrl, int gold) {
		unpaid("gggPay", orderId, payCallUrl, gold);
	}

	public void qhInit(Context context) {
		log("qhInit");
	}

	public void qhLogin(Activity activity) {
		signedOut("qhLogin");
	}

	public void qhSwitchAccount(Activity activity) {
		signedOut("qhSwitchAccount");
	}

	public void qhPay(Activity activity, Bundle bundle) {
		StringBuilder values = new StringBuilder();
		// The keys are sorted so the logged line has a stable order, and getString gives null for
		// any value that is not a string.
		for (String key : new java.util.TreeSet<String>(bundle.keySet())) {
			values.append(key).append('=').append(bundle.getString(key)).append(' ');
		}
		unpaid("qhPay", values.toString().trim());
	}

	public void qhAntiAddictionQuery(Activity activity, String qhUid, String accessToken) {
		log("qhAntiAddictionQuery", qhUid, accessToken);
	}

	public void foLogin(Activity activity) {
		signedOut("foLogin");
	}

	public void foPay(Activity activity, String orderId, String gold) {
		unpaid("foPay", orderId, gold);
	}

	public void foSetLoginServer(Activity activity, String serverId, String gameId) {
		log("foSetLoginServer", serverId, gameId);
	}

	public void fosetGameRoleNameAndGameLevel(Activity activity, String roleName, String level) {
		log("fosetGameRoleNameAndGameLevel", roleName, level);
	}

	public void ptbInit(Activity activity) {
		signedOut("ptbInit");
	}

	public void ptbPay(Activity activity, String orderId, String gold) {
		unpaid("ptbPay", orderId, gold);
	}
}
