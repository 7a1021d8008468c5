/*
 * Bridges a WebView page with native code: page JavaScript calls the @JavascriptInterface methods
 * to drive a single WebSocket and to send jsBridge messages, which are decoded and dispatched by
 * cmd number to private handlers for loading views, login, payment, audio, screen flags and device
 * info. setActivity must run first, since it takes the WebView from the BaseWebActivity and builds
 * the socket factory from it; most handlers also reach that activity through getActivity. Replies
 * go back to the page through jsBridgeCall, which evaluates jsBridge.trigger inside the WebView.
 * The MAC address lives in a shared field that getWifiMacAddress fills, possibly later from a
 * background thread.
 */
package com.quararex.zuqiushijie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.strumsoft.websocket.phonegap.WebSocket;
import com.strumsoft.websocket.phonegap.WebSocketFactory;

import org.json.JSONObject;

public class NetworkManager {
	private static NetworkManager sharedInstance = null;
	private WebView m_webView = null;
	private Activity m_activity = null;
	private WebSocketFactory m_webSocketFactory;
	private WebSocket m_webSocket;
	/**
	 * Written by getWifiMacAddress and read through getMacAddress; stays null until a read
	 * succeeds.
	 */
	public String macAddress = null;
	/**
	 * Lazily creates the one instance; synchronized so simultaneous first calls cannot build two.
	 */
	public static synchronized NetworkManager getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new NetworkManager();
		}
		return sharedInstance;
	}

	public WebView getWebView() {
		return m_webView;
	}

	public void setWebView(WebView _webView) {
		m_webView = _webView;
	}

	public Activity getActivity() {
		return m_activity;
	}

	/**
	 * Casts to BaseWebActivity, so any other Activity throws ClassCastException here. Replaces a
	 * WebView given earlier through setWebView and builds a new factory, so sockets created
	 * afterwards belong to this page.
	 */
	public void setActivity(Activity _act) {
		this.m_activity = _act;
		BaseWebActivity bActivity = (BaseWebActivity)_act;
		this.m_webView = bActivity.mWebView;
		this.m_webSocketFactory = new WebSocketFactory(m_webView);
	}

	/**
	 * Always returns 0 without looking at the network.
	 */
	public int checkNetworkState() {
		return 0;
	}
    //for java
	static String getMacAddress() {
		// Static route to the singleton's field so callers need no instance; returns null while
		// the MAC is still unknown.
		return NetworkManager.getSharedInstance().macAddress;
	}
    // wifi 关闭时临时打开以读取 mac 地址
    public void getWifiMacAddress(Context context){
    	// Reads the MAC from the current connection info at once. If that gives null and Wi-Fi is
    	// off, a thread switches Wi-Fi on, polls up to 10 times with 500 ms pauses (about 5 s at
    	// most), then switches it off again. The field is set from that thread, so a caller
    	// reading macAddress right after this returns may still see null. If Wi-Fi is already on
    	// and the MAC is null, nothing more is tried.
    	final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	if(wifi!= null){
    		WifiInfo info = wifi.getConnectionInfo();
    		this.macAddress = info.getMacAddress();
    		if(this.macAddress == null && wifi.isWifiEnabled() == false){
    			new Thread(){
    				public void run(){

    					try{
        		        	wifi.setWifiEnabled(true);
        		        	for(int i = 0;i<10;++i){
        		        		WifiInfo _info = wifi.getConnectionInfo();
        		        		NetworkManager.this.macAddress = _info.getMacAddress();
        		        		if(NetworkManager.this.macAddress!= null) {
        		        			break;
        		        		}else{
        		        			Thread.sleep(500);
        		        		}
        		        	}
        		    		// Reached whether the loop found a MAC or gave up after 10 tries,
        		    		// returning Wi-Fi to off.
        		    		wifi.setWifiEnabled(false);

    				}catch(Exception e){
    					Log.d("test", "getWifiMacAddress error:" + e.getMessage());
    				} 
    				}
    			}.start();
    		}
    	}
    }
	/**
	 * Needs a WebView set first, otherwise getWebView returns null and the call throws.
	 */
	public void reloadWebview() {
		this.getWebView().stopLoading();
		this.getWebView().reload();
	}

	@JavascriptInterface
	public WebSocket getInstance(String url) {
		// Each call replaces the remembered socket, so getId, send, close and getReadyState act
		// only on the most recent one.
		m_webSocket = m_webSocketFactory.getInstance(url);
		return m_webSocket;
	}

	@JavascriptInterface
	public String getId() {
		return this.m_webSocket == null ? null : this.m_webSocket.getId();
	}

	@JavascriptInterface
	public void send(String text) {
		// Text is dropped without notice when no socket exists.
		if (this.m_webSocket != null) {
			this.m_webSocket.send(text);
		}
	}

	@JavascriptInterface
	public void close() {
		if (this.m_webSocket != null) {
			this.m_webSocket.close();
			// Clearing the field makes later calls behave as if no socket was ever created.
			this.m_webSocket = null;
		}
	}

	@JavascriptInterface
	public int getReadyState() {
		// -999 signals that no socket exists, kept apart from the socket's own ready states.
		return this.m_webSocket == null ? -999 : this.m_webSocket.getReadyState();
	}

    public void jsBridgeCall(String name,String message){
        Log.d("test","jsBridgeCall:"+name+":"+message);
        // name goes inside single quotes but message is inserted as-is, so it must already be
        // valid JavaScript such as JSON text; e.g. name js_set with message {"message":{...}}
        // loads javascript:jsBridge.trigger('js_set',{"message":{...}}).
        String str = String.format("jsBridge.trigger('%s',%s)", name, message);
        this.m_webView.loadUrl("javascript:" + str);
    }

    /**
     * The default constructor binds this Handler to the looper of the thread that first created
     * the singleton, and jsBridge work runs there.
     */
    Handler jsBridgeHandler = new Handler();
    @JavascriptInterface
    public void jsBridge(String bData){
        Log.d("test",bData);
        // JavaScript interface methods are called on a WebView background thread, so decoding and
        // dispatch are posted to jsBridgeHandler to reach views and the window from its thread.
        // Expects JSON shaped {"name":...,"userInfo":{"message":{"cmd":N,...}}}; a missing key
        // throws inside run and is only logged.
        jsBridgeHandler.post(new Runnable() {
            String name = null;
            JSONObject message = null;
            public void run(){
                try{
                    JSONObject jsonParser = new JSONObject(bData);
                    this.name = jsonParser.getString("name");
                    this.message = jsonParser.getJSONObject("userInfo").getJSONObject("message");
                    // Names compare case-insensitively: Host_Get dispatches on cmd, host_log only
                    // logs, and any other name is ignored.
                    if (this.name.equalsIgnoreCase("Host_Get")) {
                        Log.d("test", "jsbrige host_get:" + this.message.toString());
                        int cmdNum = this.message.getInt("cmd");
                        // Each cmd number maps to one handler; numbers not listed reach default
                        // and do nothing.
                        switch (cmdNum) {
                            case 995/**
						 * 要loading中
						 */:
                                callHostStartLoading(this.message);
                                break;
                            case 996:
                                callGotoPayment(this.message);
				/**
				 * 准备点充值
				 */
                                break;
                            case 993:
                                callSwitchUser(this.message);
                                break;
                            case 997:
                                callAtonceUpdate(this.message);
                                break;
                            case 1000:
                                callDownImage(this.message);
                                break;
                            case 100: //请求登陆超时
                                callGetTimeout(this.message);
                                break;
                            case 994:/*
				 * 要把loading去掉
				 * 了
				 */
                                callHostEndLoading(this.message);
                                break;
                            case 990:/*
				 * 通知进入游戏
				 */
                                callNoticeHostEnterGame(this.message);
                                break;
                            case 70000:
                                callLoginWithMessage(this.message);
                                break;
                            case 1012:// 设置屏幕相关信息
                                callScreenNoIdleOn(this.message);
                                break;
                            case 1013:// 设置屏幕相关信息
                                callScreenNoIdleOff(this.message);
                                break;
                            case 1014:// 设置屏幕和Mac地址相关信息
                                callGetDeviceInfo(this.message);
                                break;
                            case 1015:// 通知客户端还原主界面
                                callCancelIndexWithMessage(this.message);
                                break;
                            case 1017:// 统计TalkingData用
                                callTalkingData(this.message);
                                break;
                            case 40001:/** 背景音乐播放和停止 **/
                                callPlayBackgroundMusic(this.message);
                                break;
                            case 40002:
                                callStopBackgroundMusic(this.message);
                                break;
                            case 40003:/** 音频文件播放 **/
                                callPlayEffect(this.message);
                                break;
                            case 1019:/** 360用户信息 **/
                                callQhUserInfo(this.message);
                                break;
                            default:
                                break;
                        }
                    }else if (this.name.equalsIgnoreCase("host_log")) {

                        Log.d("test", "jsbridge host_log:" + this.message.toString());
                    }
                }catch (Exception e) {
                    Log.d("test", "jsBridge exception:" + e.getMessage());
                }
            }
        });

    }

	/**
	 * 登出返回登录界面
	 */
	public void callPublicSignout() {
		// Relaunches the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP, closing activities
		// above it in the task so the user lands back on the start screen.
		Intent i = getActivity().getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(i);
	}

	/**
	 * 通知客户端还原主界面
	 * @param message cancelIndexMessage = {"cmd":1015,"data":{}}
	 */
	private void callCancelIndexWithMessage(JSONObject message) {
		try {
			// The cooperator id is parsed as an integer; a null or non-numeric id throws into the
			// catch and nothing is relaunched. Ids 7 and default only relaunch, id 2 calls
			// gggSignOut before relaunching, and id 5 calls qhSwitchAccount without relaunching.
			int cid = Integer.parseInt(DataCacheManager.getSharedInstance().getCooperator_id());
			switch (cid) {
				case 7:
					Intent i = getActivity().getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getActivity().startActivity(i);
					break;
				case 2:
					TPSDKManager.getSharedInstance().gggSignOut(getActivity());

					i = getActivity().getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getActivity().startActivity(i);
					break;
				case 5:
					TPSDKManager.getSharedInstance().qhSwitchAccount(getActivity());
					break;
				default:
					i = getActivity().getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getActivity().startActivity(i);
					break;

			}

		} catch (Exception e) {
			Log.d("test", "signout fail");
			e.printStackTrace();
		}
	}

	/**
	 * 调用登录
	 * @param message loginMessage = {"cmd":70000}
	 */
	private void callLoginWithMessage(JSONObject message) {
		try {
			Log.d("test", "callLoginWithMessage");
			// Separate string checks with no else, so only ids 2, 5, 6 and 7 trigger a call and
			// any other id, 39 included, does nothing; a null id throws and is logged.
			String cid = DataCacheManager.getSharedInstance().getCooperator_id();

			if (cid.equals("2")) {

				TPSDKManager.getSharedInstance().gggLogin(getActivity());

			}
			if (cid.equals("39")) {
			}

			if (cid.equals("5")) {//360
				TPSDKManager.getSharedInstance().qhLogin(getActivity());
			}
			if (cid.equals("6")) {
				TPSDKManager.getSharedInstance().foLogin(getActivity());
			}
			if (cid.equals("7")) {
				TPSDKManager.getSharedInstance().ptbInit(getActivity());
			}

		} catch (Exception e) {
			Log.d("test", "callLoginWithMessage exception:" + e.getMessage());
			e.printStackTrace();
		}


	}

	/**
	 * 播放背景音乐
	 */
	private void callPlayBackgroundMusic(JSONObject message) {
		try {
			String url = message.getString("url");
			// url is joined straight onto web_app, so it needs a leading slash to form a path;
			// e.g. /sound/bg.mp3 gives HMMS_SDCARD_DIR + web_app/sound/bg.mp3.
			String abPath = Constants.HMMS_SDCARD_DIR + "web_app" + url;
			BaseWebActivity bActivity = (BaseWebActivity)this.getActivity();
			MediaPlayer shareMediaPlayer = bActivity.getSharedMediaPlayer();
			// reset first lets the shared player take a new source even while playing; prepare is
			// synchronous and blocks the handler's thread until the file is ready, and looping
			// keeps the track repeating until cmd 40002.
			shareMediaPlayer.reset();
			shareMediaPlayer.setDataSource(abPath);
			shareMediaPlayer.setLooping(true);
			shareMediaPlayer.prepare();
			shareMediaPlayer.start();
		} catch (Exception e) {
			Log.d("test", "callPlayBackgroundMusic fail:" + e.getMessage());
		}

	}

	/**
	 * 停止背景音乐
	 */
	private void callStopBackgroundMusic(JSONObject message) {
		BaseWebActivity bActivity = (BaseWebActivity)this.getActivity();
		MediaPlayer shareMediaPlayer = bActivity.getSharedMediaPlayer();
		// Only a playing player is stopped and reset; a paused or idle one is left alone.
		if (shareMediaPlayer.isPlaying()) {
			shareMediaPlayer.stop();
			shareMediaPlayer.reset();
		}
	}

	/**
	 * 播放音频
	 */
	private void callPlayEffect(JSONObject message) {
		try {
			String url = message.getString("url");
			String abPath = Constants.HMMS_SDCARD_DIR + "web_app" + url;
			BaseWebActivity bActivity = (BaseWebActivity)this.getActivity();
			final SoundPool sharedSoundPool = bActivity.getSharedSoundPool();

			// load is asynchronous, so playback waits for the completion callback. The listener
			// replaces any earlier one on the shared pool; it plays at full left and right volume,
			// priority 1, no loop, normal rate, then unloads the sample.
			final int sid = sharedSoundPool.load(abPath, 1);
			//設置音頻流加載的監聽器
			sharedSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					int streamId = sharedSoundPool.play(sid, 1, 1, 1, 0, 1);
					Log.d("test", "" + streamId);
					sharedSoundPool.unload(sampleId);
				}

			});
		} catch (Exception e) {
			Log.d("test", "callPlayEffect fail:" + e.getMessage());
		}

	}

	/**
	 * 强制更新
	 */
	private void callAtonceUpdate(JSONObject message) {
		try {
			// Performs no update itself; it relaunches the start activity like sign-out, and any
			// failure is swallowed without logging.
			Intent i = getActivity().getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getActivity().startActivity(i);
		} catch (Exception e) {

		}
	}

	/**
	 * 发起支付
	 */
	private void callGotoPayment(JSONObject message) {
		try {
			// Each cooperator id reads its own keys from message, and getString throws on a
			// missing key, so the payment call is skipped and only logged. For id 2, gold must
			// parse as an int, e.g. "60" becomes 60.
			String cid = DataCacheManager.getSharedInstance().getCooperator_id();
			if (cid.equals("2")) {
				String paycallurl = DataCacheManager.getSharedInstance().getPaycallurl();
				String orderid = message.getString("order_id");
				String gold = message.getString("gold");
				Log.d("test", "" + message.toString());
				int t = Integer.parseInt(gold);
				TPSDKManager.getSharedInstance().gggPay(this.getActivity(), orderid, paycallurl,
						t);
			}
			if (cid.equals("5")) {// 360支付
				String paycallurl = DataCacheManager.getSharedInstance().getPaycallurl();
				String orderid = message.getString("order_id");
				String gold = message.getString("gold");
				// Neither result is kept; a non-numeric gold or a missing id_360 throws here and
				// skips qhPay.
				Integer.parseInt(gold);
				String club_id = message.getString("club_id");
				String club_name = message.getString("club_name");
				String access_token = message.getString("access_token");
				message.getString("id_360");
				String url_360 = message.getString("url_360");
				String zone = message.getString("server_id");
				// Bundle keys differ from message keys: order_id is stored as orderid and
				// server_id as zone.
				Bundle bundle = new Bundle();
				bundle.putString("paycallurl", paycallurl);
				bundle.putString("orderid", orderid);
				bundle.putString("gold", gold);
				bundle.putString("club_id", club_id);
				bundle.putString("club_name", club_name);
				bundle.putString("access_token", access_token);
				bundle.putString("access_token", access_token);
				bundle.putString("url_360", url_360);
				bundle.putString("zone", zone);
				TPSDKManager.getSharedInstance().qhPay(this.getActivity(), bundle);
			}
			if (cid.equals("6")) {
				Log.d("test", "" + message.toString());
				String orderid = message.getString("order_id");
				String gold = message.getString("gold");
				TPSDKManager.getSharedInstance().foPay(this.getActivity(), orderid, gold);
			}
			if (cid.equals("7")) {
				Log.d("test", "" + message.toString());
				String orderid = message.getString("order_id");
				String gold = message.getString("gold");
				TPSDKManager.getSharedInstance().ptbPay(this.getActivity(), orderid, gold);
			}
		} catch (Exception e) {
			Log.d("test", "callGotoPayment error:" + e.getMessage());
		}

	}

	/**
	 * 要loading中
	 */
	private void callHostStartLoading(JSONObject message) {
		BaseWebActivity bActivity = (BaseWebActivity)this.getActivity();
		// Shows the activity's loading view; cmd 994 dismisses it through callHostEndLoading.
		bActivity.showLoading();

	}

	/**
	 * 要把loading去掉了
	 */
	private void callHostEndLoading(JSONObject message) {
		BaseWebActivity bActivity = (BaseWebActivity)this.getActivity();
		bActivity.dismissShowLoading();

	}

	/**
	 * 切换用户
	 */
	private void callSwitchUser(JSONObject message) {

	}

	/**
	 * 请求登陆超时
	 */
	private void callGetTimeout(JSONObject message) {

	}

	private void callDownImage(JSONObject message) {

	}

	/**
	 * 通知进入游戏
	 */
	private void callNoticeHostEnterGame(JSONObject message) {
		try {
			
			// Only cooperator 6 acts, passing server_id from the message along with the fixed
			// second argument.
			if (DataCacheManager.getSharedInstance().getCooperator_id().equals("6")) {
				String sid = message.getString("server_id");
				Log.d("test", "callNoticeHostEnterGame:" + sid);
				TPSDKManager.getSharedInstance().foSetLoginServer(this.getActivity(), sid, "51_80");

			}
		} catch (Exception e) {
			Log.d("test", "callNoticeHostEnterGame fail:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 设置屏幕保持唤醒
	 * @param message setScreenInfo = {"cmd":1012}
	 */
	private void callScreenNoIdleOn(JSONObject message) {
		// Keeps the screen on while this window is visible; cmd 1013 clears the same flag.
		this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * 取消屏幕保持唤醒
	 * @param message setScreenInfo = {"cmd":1013}
	 */
	private void callScreenNoIdleOff(JSONObject message) {
		this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 获取手机参数setScreenInfo = {"cmd":1014}
	 */
	private void callGetDeviceInfo(JSONObject message) {
		try{
			// macStr is null if the MAC has not been read yet; JSONObject.put with a null value
			// removes the key, so the page then receives no mac field.
			String macStr = getMacAddress();
			DisplayMetrics metric = new DisplayMetrics();
			this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
			JSONObject obj = new JSONObject();
			obj.put("ret", 1);
			obj.put("cmd", 1014);
			JSONObject data = new JSONObject();
			data.put("mac", macStr);
			data  .put("devicewidth", metric.widthPixels);
			data  .put("deviceheight", metric.heightPixels);
			data  .put("density", metric.density);
			data  .put("densitydpi", metric.densityDpi);
			data  .put("scaleddensity", metric.scaledDensity);
			data  .put("xdpi", metric.xdpi);
			data  .put("ydpi", metric.ydpi);
			obj.put("data", data);
			Log.d("test", "JSONObject" + obj.toString());
			JSONObject mess = new JSONObject();
			// Wrapped so the page receives {"message":{"ret":1,"cmd":1014,"data":{...}}} through
			// the js_set trigger.
			mess.put("message", obj);	
			jsBridgeCall("js_set", mess.toString());
		} catch (Exception e) {
			Log.d("test", "callGetDeviceInfo fail:" + e.getMessage());
		}
				
			
		
	}
	/**
	 * 对接talkingdata用
	 * @param message {"cmd":1017,"data":{"sub_cmd":...}}
	 */
	private void callTalkingData(JSONObject message){
		try {
				JSONObject dataJsonObject = message.getJSONObject("data");
				int _subCmd = dataJsonObject.getInt("sub_cmd");
				// Accepts sub_cmd from 1000 through 2000 inclusive; e.g. 999 or 2001 is logged and
				// dropped.
				if( _subCmd > 2000 || _subCmd < 1000){
					Log.d("test", "talking data subcmd with no meaning");
					return;
				}



				// Only 1001 does work: it needs a non-empty accountId, then passes accountName and
				// level, which optString turns into empty strings when missing. Afterwards the
				// case falls into default, which just returns.
				switch(_subCmd){
				case 1001:
					String _uid = dataJsonObject.optString("accountId");
						String _roleName = dataJsonObject.optString("accountName");
						String _level = dataJsonObject.optString("level");
						if(_uid.length() < 1){
							Log.d("test", "talking data error:account uid = nil");
							return;
						}
		        		TPSDKManager.getSharedInstance().fosetGameRoleNameAndGameLevel(this.getActivity(), _roleName, _level);

				default:

					return;
				}


		} catch (Exception e) {
			Log.d("test", "callTalkingData fail:" + e.getMessage());
			e.printStackTrace();
		}

		}

	/**
	 * 准备360用户信息
	 * @param message
	 */
	private void callQhUserInfo(JSONObject message) {
		try {
			// Both keys are required; a missing one throws and the query is not made.
			String qhuid = message.getString("id_360");
			String accessToken = message.getString("access_token");
		TPSDKManager.getSharedInstance().qhAntiAddictionQuery(getActivity(),qhuid,accessToken);
		} catch (Exception e) {
			Log.d("test", "callQhUserInfo fail:" + e.getMessage());
			e.printStackTrace();
		}


	}

	}
