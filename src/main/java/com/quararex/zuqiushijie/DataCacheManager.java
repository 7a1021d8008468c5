/*
 * Process-wide singleton. It holds the payment callback URL and passes cooperator-id reads through
 * to FGLocalConfig's shared instance.
 */
package com.quararex.zuqiushijie;

public class DataCacheManager {
	private static DataCacheManager sharedInstance = null;
	private String paycallurl;

	/**
	 * Synchronized so that two threads making the first call at the same moment cannot create two
	 * instances.
	 */
	public static synchronized DataCacheManager getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new DataCacheManager();
		}
		return sharedInstance;
	}

	/** 渠道号: BootstrapManager.loadAppConfig 从 app_config.xml 读到的 cooperator_id */
	public String getCooperator_id() {
		return FGLocalConfig.getSharedInstance().getCooperator_id();
	}

	public String getPaycallurl() {
		// Null until setPaycallurl is called.
		return paycallurl;
	}

	public void setPaycallurl(String paycallurl) {
		this.paycallurl = paycallurl;
	}
}
