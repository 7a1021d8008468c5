/*
 * Turns on JavaScript in the WebView and exposes the NetworkManager singleton to the page under
 * the name NetworkManager. It then starts a BootstrapManager with the progress bar and this
 * activity as its delegate. When bootstrap reports completion, the bar is hidden and the unpacked
 * index.html is loaded.
 */
package com.quararex.zuqiushijie;

import android.os.Bundle;
import android.view.View;

import com.quararex.a2_51.R;

/**
 * 安装/更新 web app, 完成后在 WebView 中显示它.
 */
public class MainActivity extends BaseWebActivity implements BootstrapManagerDelegate {
	private UpdateProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mWebView = findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		progressBar = findViewById(R.id.updateProgressBar);

		NetworkManager networkManager = NetworkManager.getSharedInstance();
		networkManager.setActivity(this);
		networkManager.getWifiMacAddress(this);
		// The page reaches this object as NetworkManager, calling for example
		// NetworkManager.jsBridge(json).
		mWebView.addJavascriptInterface(networkManager, "NetworkManager");

		BootstrapManager bootstrapManager = new BootstrapManager(this);
		bootstrapManager.setProgressBar(progressBar);
		// The delegate is set before start so that the completion callback has a receiver.
		bootstrapManager.setDelegate(this);
		bootstrapManager.start();
	}

	@Override
	public void didUpdateFinished() {
		progressBar.setVisibility(View.GONE);
		mWebView.loadUrl("file://" + Constants.WEBAPP_SDCARD_DIR + "index.html");
	}
}
