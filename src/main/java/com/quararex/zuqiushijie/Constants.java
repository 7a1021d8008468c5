/*
 * External-storage paths, all built from one root folder: the unpacked web app with its version
 * and config files, the downloaded update config, and the download folder for update packages.
 * They are computed once, when the class loads.
 */
package com.quararex.zuqiushijie;

import android.os.Environment;

public class Constants {
	/** 程序在外部存储上的目录 */
	public static final String HMMS_SDCARD_DIR = Environment.getExternalStorageDirectory().getPath() + "/hmms/";
	/** web app 解压目录 */
	public static final String WEBAPP_SDCARD_DIR = HMMS_SDCARD_DIR + "web_app/";
	/** 已安装 web app 对应的 apk 版本文件 */
	public static final String WEB_APP_VER_CONF_FILE_DIR = WEBAPP_SDCARD_DIR + "apk_ver.xml";
	/**
	 * By Android convention, media scanners skip a folder that holds a .nomedia file.
	 */
	public static final String NO_MEDIA_DIR = HMMS_SDCARD_DIR + ".nomedia";
	/** web app 本地配置 */
	public static final String localConfigFILEDIR = WEBAPP_SDCARD_DIR + "local_config.xml";
	/** 下载的更新配置 */
	public static final String updateXMLFILEDIR = HMMS_SDCARD_DIR + "update_config.xml";
	/** 更新包下载目录 */
	public static final String DOWNLOAD_DIR = HMMS_SDCARD_DIR + "download/";
}
