/*
 * Supplies one lazily created, process-wide TPSDKManager whose behaviour all comes from
 * BaseTPSDKManager_51; synchronized creation guarantees only one is built.
 */
package com.quararex.zuqiushijie;

public class TPSDKManager extends BaseTPSDKManager_51 {
	private static TPSDKManager sharedInstance = null;

	public static synchronized TPSDKManager getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new TPSDKManager();

		}
		return sharedInstance;

	}
}
