/*
 * Shows a splash layout for about three seconds, then opens MainActivity, after starting
 * TalkingData analytics with the cooperator id read from the app_config.xml asset. A background
 * thread counts up in 100 ms steps while _active is true, then starts MainActivity and finishes
 * this activity. The back key is swallowed meanwhile, and onResume and onPause report the
 * lifecycle to TalkingData.
 */
package com.quararex.zuqiushijie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;

import com.quararex.a2_51.R;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SplashActivity extends Activity {
	private int mtime=0;
	private Handler timerHandler=new Handler();
	
	protected boolean _active= true;
    /**
     * Splash length in milliseconds; with 100 ms steps the wait loop runs 30 times.
     */
    protected int _splashTime= 3000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getCooperatorId runs before the layout is set and gives null if the asset cannot be
		// read.
		TalkingDataGA.init(this,"YOUR_TALKINGDATA_APP_ID",getCooperatorId());  
		setContentView(R.layout.activity_splash);
		ImageView view=this.findViewById(R.id.splashImage);
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try { 
					int waited = 0;
					// Setting _active to false ends the wait early; an interrupt ends it too, and
					// finally moves on to MainActivity either way.
					while(_active&&(waited<_splashTime)){ 
						sleep(100);
						if(_active){
							waited+=100;
						}
					}
				}catch(InterruptedException e){
					// do nothing
				}finally{
					Intent intent = new Intent(); 
					intent.setClass(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					
				}
			}
		};
		splashThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}
	@Override
	protected void onResume() {
		super.onResume();  
		TalkingDataGA.onResume(this);  
	}
	@Override
	protected void onPause() {
		super.onPause();  
		TalkingDataGA.onPause(this);  
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean flag = true;
        // Back presses return true so the splash cannot be left; menu presses are logged and also
        // consumed; every other key gets the default handling.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
           // 屏蔽返回键
        }else if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU){
        	 Log.d("test","menu");
        } else{
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
public String getCooperatorId(){
		
		
		
		DocumentBuilderFactory builderfactory=DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder builder=builderfactory.newDocumentBuilder();
			
			// Takes the cooperator_id attribute of the first cooperator element; with no such
			// element item(0) is null, getAttribute throws and the method returns null.
			InputStream xmlStream=getAssets().open("app_config.xml");
			Document xml=builder.parse(xmlStream);
			xmlStream.close();
			Element root=xml.getDocumentElement();
			NodeList coolist=root.getElementsByTagName("cooperator");
			Element cooperator=(Element)coolist.item(0);
			String cooperatorId=cooperator.getAttribute("cooperator_id");
			Log.d("test", "cooperatorId:"+cooperatorId);
			return cooperatorId;
	}catch (Exception e) {
		Log.d("test", e.getMessage());
		return null;
	}
		
	}
}
