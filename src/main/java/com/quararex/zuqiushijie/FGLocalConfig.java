/*
 * Holds one process-wide set of configuration strings and fills some of them from an XML file at
 * Constants.localConfigFILEDIR. getSharedInstance builds the single instance on first call.
 * refreshLocalConfig then walks the file with a pull parser and copies attributes of the center,
 * update_config, appid and web_app start tags into the fields through the setters. Fields stay
 * null until refreshLocalConfig runs or a setter is called, and only the fields tied to those four
 * tags are ever filled by it.
 */
package com.quararex.zuqiushijie;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;

public class FGLocalConfig {
	private String center_ip;
	private String cooperator_id;
	private String update_url;
	private String appid_url;
	private String webapp_ver;
	private String main_ver;
	private String apk_ver;
	private String webapp_filenum;
	private static FGLocalConfig sharedInstance=null;
    /**
     * Created lazily on first call; synchronized so two threads calling at once still end up with
     * one shared instance.
     */
    public static synchronized FGLocalConfig getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new FGLocalConfig();

        }
        return sharedInstance;
    
}
	public String getCenter_ip() {
		return center_ip;
	}
	public void setCenter_ip(String center_ip) {
		this.center_ip = center_ip;
	}
	public String getCooperator_id() {
		return cooperator_id;
	}
	public void setCooperator_id(String cooperator_id) {
		this.cooperator_id = cooperator_id;
	}
	public String getUpdate_url() {
		return update_url;
	}
	public void setUpdate_url(String update_url) {
		this.update_url = update_url;
	}
	public String getAppid_url() {
		return appid_url;
	}
	public void setAppid_url(String appid_url) {
		this.appid_url = appid_url;
	}
	public String getWebapp_ver() {
		return webapp_ver;
	}
	public void setWebapp_ver(String webapp_ver) {
		this.webapp_ver = webapp_ver;
	}
	public String getMain_ver() {
		return main_ver;
	}
	public void setMain_ver(String main_ver) {
		this.main_ver = main_ver;
	}
	public String getApk_ver() {
		return apk_ver;
	}
	public void setApk_ver(String apk_ver) {
		this.apk_ver = apk_ver;
	}
	public String getWebapp_filenum() {
		return webapp_filenum;
	}
	public void setWebapp_filenum(String webapp_filenum) {
		this.webapp_filenum = webapp_filenum;
	}
	/**
	 * Re-reads the whole file on every call and overwrites the matched fields. A tag that appears
	 * twice leaves the last one's values, and a missing attribute sets its field to null because
	 * getAttributeValue returns null then. Any failure, such as a missing file or broken XML, is
	 * only logged, and fields already set before the failure keep their new values.
	 */
	public void refreshLocalConfig() {
		try{
		XmlPullParser parser=Xml.newPullParser();
		
		File xmlFile=new File(Constants.localConfigFILEDIR);
		FileInputStream fs=new FileInputStream(xmlFile);
		parser.setInput(fs,"UTF-8");
		
		int eventtype=parser.getEventType();
		// Only START_TAG events are examined; text, end tags and other events just advance the
		// parser.
		while (eventtype!=XmlPullParser.END_DOCUMENT) {
			switch (eventtype) {
			case XmlPullParser.START_TAG:
				String tag=parser.getName();
				if (tag.equals("center")) {
					String cip=parser.getAttributeValue(null, "center_ip");
					setCenter_ip(cip);
				}
				if (tag.equals("update_config")) {
					String upconfig=parser.getAttributeValue(null, "url");
					setUpdate_url(upconfig);
				}
				if (tag.equals("appid")) {
					String appidurl=parser.getAttributeValue(null, "url");
					setAppid_url(appidurl);
				}
				if (tag.equals("web_app")) {
					String ver=parser.getAttributeValue(null, "ver");
					String mver=parser.getAttributeValue(null, "main_ver");
					setWebapp_ver(ver);
					setMain_ver(mver);
				}
				break;

			default:
				break;
			}
			eventtype=parser.next();
		}
		fs.close();
		}catch(Exception e){
			Log.d("test", e.getMessage());
		}
	}
}
