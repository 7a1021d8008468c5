/*
 * Base activity for the web app's screen. It holds a WebView that subclasses assign. On first
 * request it creates one background-music player, one sound-effect pool and one loading dialog,
 * and later calls to each getter return that same instance for the activity's life.
 */
package com.quararex.zuqiushijie;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.webkit.WebView;

import com.quararex.a2_51.R;

/**
 * 承载 web app 的界面: WebView, 共享的背景音乐播放器和音效池, loading 提示.
 */
public class BaseWebActivity extends Activity {
	/**
	 * Null until a subclass assigns it in onCreate.
	 */
	public WebView mWebView;
	private MediaPlayer sharedMediaPlayer = null;
	private SoundPool sharedSoundPool = null;
	private ProgressDialog loadingDialog = null;

	public MediaPlayer getSharedMediaPlayer() {
		if (sharedMediaPlayer == null) {
			sharedMediaPlayer = new MediaPlayer();
		}
		return sharedMediaPlayer;
	}

	public SoundPool getSharedSoundPool() {
		if (sharedSoundPool == null) {
			sharedSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		}
		return sharedSoundPool;
	}

	public void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.loading));
			// The dialog cannot be cancelled, so back does not hide it; only dismissShowLoading
			// does.
			loadingDialog.setCancelable(false);
		}
		loadingDialog.show();
	}

	public void dismissShowLoading() {
		// Before showLoading has ever run, the dialog is null and this does nothing.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
}
