/*
 * Installs a bundled web app and keeps it current through a chain of asynchronous steps. It reads
 * the packaged app_config.xml and compares it with a file on external storage, then either
 * reinstalls the web app from assets or reads the local config. From there it may fetch app
 * credentials, downloads an update manifest, picks one package, downloads it and unzips it over
 * the installed files. Each network or file step runs on a worker thread or AsyncTask and reports
 * back through a Handler, whose handleMessage starts the next step on the thread that created this
 * object. Shared fields such as the package url and filename, the file length and the entry count
 * carry data from each worker to its handler. Failures end in a dialog whose button retries the
 * step, and a finished run ends in delegate.didUpdateFinished().
 */
package com.quararex.zuqiushijie;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

public class BootstrapManager {
    /**
     * Message codes for loadAppidHandler; they share the values 1 and 2 with the update-config
     * codes below, which works only because each set is sent to its own handler.
     */
    private static final int LOAD_APPID_SUCCESS_MSG = 1;
    private static final int LOAD_APPID_FAIL_MSG = 2;
    private static final int UPDATE_CONFIG_DOWNLOAD_SUCCESS_MSG = 1;
    private static final int UPDATE_CONFIG_DOWNLOAD_FAIL = 2;
    private Context m_context = null;
    private AssetManager assetManager = null;
    private FGLocalConfig localConfigData = null;
    /**
     * Lowest, middle and highest package versions from the sorted update manifest, set by
     * parseUpdateConfig to choose which package to download.
     */
    private int verMin = 0;
    private int verMid = 0;
    private int verMax = 0;
    /**
     * Packages parsed from the update manifest; the list is rebuilt at START_DOCUMENT on every
     * parse and then sorted by ascending version.
     */
    private List<FGPackage> fgPackages;
    /**
     * Set by the web app copy from the asset stream's available() count and used as the divisor
     * for copy progress.
     */
    private int WEBAPP_ASSETS_SIZE = 0;
    private int CURRENT_VERSION = 1;
    private FileManager fileManager = new FileManager();
    private UpdateProgressBar progressBar = null;

    /**
     * Set by parseUpdateConfig and read later by the download and unzip worker threads, so they
     * must be assigned before downloadUpdatePackage runs.
     */
    private String updatePackageUrl = null;
    private String updatePackageFilename = null;
    private BootstrapManagerDelegate delegate;
    /**
     * Total package size parsed from the Content-Range header by the download thread and read by
     * the progress handler; it stays zero until a download has parsed it.
     */
    private int lengthOfFile = 0;
    /**
     * Number of entries in the zip being unpacked, written by whichever unzip routine runs and
     * used as the divisor for its progress.
     */
    private int zipFileLength = 0;

    /**
     * External storage root; only LoadUpdateConfig writes here.
     */
    File rootDir = Environment.getExternalStorageDirectory();

    /**
     * Takes the asset manager from the context, hands it to the shared FileManager, and binds to
     * the shared FGLocalConfig so values parsed here are visible to other users of that instance.
     * The Handler fields are created during construction and bind to the constructing thread's
     * Looper, so the object must be built on a thread that has one.
     */
    public BootstrapManager(Context _context) {
        this.m_context = _context;
        this.assetManager = m_context.getAssets();
        this.fileManager.setAssetManager(this.assetManager);
        this.localConfigData = FGLocalConfig.getSharedInstance();
    }

    public BootstrapManagerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(BootstrapManagerDelegate delegate) {
        this.delegate = delegate;
    }

    public UpdateProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(UpdateProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    /**
     * Replaces the assets source and passes it on to fileManager so both read from the same
     * AssetManager.
     */
    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
        this.fileManager.setAssetManager(this.assetManager);
    }

    /**
     * setProgressBar must be called first, because the paths started by checkVersionConf update
     * the bar. loadAppConfig runs first so the packaged version and cooperator id are in place
     * before later steps read them.
     */
    public void start() {
        Log.d("test", "begin bootstrapmanager");
        Log.d("test", "" + WEBAPP_ASSETS_SIZE);
        this.loadAppConfig();
        this.checkVersionConf();
    }

    /**
     * 加载程序相关配置
     */
    public void loadAppConfig() {
        // Parses the packaged app_config.xml with DOM and takes the ver attribute of the first
        // app_ver element and cooperator_id of the first cooperator element. Both values are
        // stored only after parsing succeeds, so any failure, such as a missing element, is just
        // logged and leaves localConfigData as it was.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();

            InputStream inputStream = this.assetManager.open("app_config.xml");
            Document document = builder.parse(inputStream);
            Element root = document.getDocumentElement();

            Element appver = (Element) root.getElementsByTagName("app_ver").item(0);
            String ver = appver.getAttribute("ver");

            Element copid = (Element) root.getElementsByTagName("cooperator").item(0);
            String copid_str = copid.getAttribute("cooperator_id");
            inputStream.close();

            this.localConfigData.setWebapp_ver(ver);
            this.localConfigData.setCooperator_id(copid_str);
        } catch (Exception e) {
            Log.d("test", e.getMessage());
        }
    }

    /**
     * 检测版本文件
     */
    public void checkVersionConf() {
        try {
            // The file at WEB_APP_VER_CONF_FILE_DIR decides between reuse and reinstall. The web
            // app is recopied from assets if that file is absent, if the last copy did not finish,
            // or if its bytes differ from the packaged app_config.xml. Only a byte-identical file
            // with the flag cleared goes straight to loadLocalConfig.
            File version_data = new File(Constants.WEB_APP_VER_CONF_FILE_DIR);

            if (version_data.exists() == true) {
                File fno = new File(Constants.NO_MEDIA_DIR);
                if(fno.exists() == false) {
                    fno.mkdir();
                }

                SharedPreferences settings = m_context.getSharedPreferences("sp_setting", Context.MODE_PRIVATE);
                // The flag is set true at the start of every copy and cleared only when the copy
                // reports 100 percent, so true here means the previous install was interrupted.
                boolean flag = settings.getBoolean("copywebappfail_flag", false);
                if(flag == false) {
                    Log.d("test", "apk_ver.xml in WEBAPP_SDCARD_DIR exist");
                    InputStream stream1 = this.assetManager.open("app_config.xml");
                    FileInputStream stream2 = new FileInputStream(version_data);
                    boolean isEqual = true;

                    // Compares the two files byte by byte. read returns -1 at end of stream, so
                    // files of different length end up unequal: for a 10-byte asset against an
                    // 11-byte file, the read at position 10 returns -1 against a byte.
                    while(true) {
                        int char1 = stream1.read();
                        int char2 = stream2.read();

                        if((char1 == -1) && (char2 == -1))
                            break;
                        if(char1 != char2) {
                            isEqual = false;
                            break;
                        }
                    }

                    stream1.close();
                    stream2.close();
                    if(isEqual == true) {
                        Log.d("test", "apk版本一致");
                        this.loadLocalConfig();
                    }
                    else {
                        Log.d("test", "apk版本不同");
                        CopyWebAppToData cwatd = new CopyWebAppToData();
                        cwatd.execute("web_app");
                    }
                }
                else {
                    CopyWebAppToData cwatd = new CopyWebAppToData();
                    cwatd.execute("web_app");
                }
            }
            else {
                // mkdir creates a single level and its result is ignored, so a failure here only
                // shows up later, when the copy opens its output file under HMMS_SDCARD_DIR.
                File fhmms = new File(Constants.HMMS_SDCARD_DIR);
                if(fhmms.exists() == false) {
                    fhmms.mkdir();
                }
                File fno = new File(Constants.NO_MEDIA_DIR);
                if(fno.exists() == false) {
                    fno.mkdir();
                }
                Log.d("test", "apk_ver.xml in WEBAPP_SDCARD_DIR not exist");

                CopyWebAppToData cwatd = new CopyWebAppToData();
                cwatd.execute("web_app");
            }
        } catch (Exception e) {
            Log.d("test", "checkversionconf fail" + e.getMessage());
        }
    }

    /**
     * 读取本地配置文件
     */
    private void loadLocalConfig() {
        try {
            progressBar.setUpdateStatus(1002);
            progressBar.setPercent(1);
            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例

            // Reads the installed local config with a pull parser, and each recognised start tag
            // copies attributes into localConfigData: center_ip from center, url from
            // update_config and from appid, and ver and main_ver from web_app. The web_app ver
            // overwrites the version loadAppConfig took from the packaged file. A parse failure is
            // only logged, and control still falls through to the appid step with whatever values
            // were set.
            File xmlFile = new File(Constants.localConfigFILEDIR);
            FileInputStream fs = new FileInputStream(xmlFile);

            parser.setInput(fs, "UTF-8");   //设置输入流 并指明编码方式

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName(); //获取解析器当前指向的元素的名称
                        if (tag.equals("center")) {
                            //如果节点名称为center
                            //判断属性名等于center_ip的属性
                            String cip = parser.getAttributeValue(null, "center_ip");
                            this.localConfigData.setCenter_ip(cip);
                        }
                        if (tag.equals("update_config")) {
                            String upconfig = parser.getAttributeValue(null, "url");
                            this.localConfigData.setUpdate_url(upconfig);
                        }
                        if(tag.equals("appid")) {
                            String appidurl = parser.getAttributeValue(null, "url");
                            this.localConfigData.setAppid_url(appidurl);
                        }
                        if (tag.equals("web_app")) {
                            String ver = parser.getAttributeValue(null, "ver");
                            String mver =parser.getAttributeValue(null, "main_ver");
                            this.localConfigData.setWebapp_ver(ver);
                            this.localConfigData.setMain_ver(mver);
                        }
                        break;
                }
                eventType = parser.next();//进入下一个元素并触发相应事件
            }
            fs.close();
        } catch (Exception e) {
            Log.d("test", e.getMessage());
        }

        // This cooperator id comes from DataCacheManager, whereas loadUpdateConfig reads it from
        // localConfigData. Any id other than "1" first fetches app credentials, while "1" goes
        // straight to the manifest download.
        String cid = DataCacheManager.getSharedInstance().getCooperator_id();
        if(cid.equals("1") == false) {
            String appidUrl = this.localConfigData.getAppid_url();

            if (appidUrl == null) {
                Log.d("test", "app id url parse error");
            } else {
                // Only "&" is added, so the appid url is expected to carry a query string already.
                // For example, a url ending in "?x=1" with cid "5" becomes "?x=1&cooperator_id=5".
                final String fixedAppidUrl = appidUrl + "&cooperator_id=" + cid;

                // Runs the request off the creating thread and reads the whole body into one
                // string, dropping line breaks. The outcome is posted to loadAppidHandler, which
                // continues on the creating thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection conn = null;
                        InputStreamReader in = null;
                        String result = null;
                        try {
                            URL url = new URL(fixedAppidUrl);
                            conn = (HttpURLConnection) url.openConnection();

                            in = new InputStreamReader(conn.getInputStream());
                            BufferedReader bufferedReader = new BufferedReader(in);
                            StringBuffer strBuffer = new StringBuffer();
                            String line = null;
                            while ((line = bufferedReader.readLine()) != null) {
                                strBuffer.append(line);
                            }
                            result = strBuffer.toString();
                        } catch (Exception e) {
                            // On failure the fail message is posted and the return skips the
                            // success message; the finally block still disconnects and closes the
                            // reader.
                            Log.d("test", "appid 获取cuowu");
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = LOAD_APPID_FAIL_MSG;
                            Bundle bundle = new Bundle();
                            msg.setData(bundle);
                            loadAppidHandler.sendMessage(msg);
                            return;
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Message msg = new Message();
                        msg.what = LOAD_APPID_SUCCESS_MSG;
                        Bundle bundle = new Bundle();
                        bundle.putString("result", result);
                        msg.setData(bundle);
                        loadAppidHandler.sendMessage(msg);
                    }
                });
                thread.start();
            }
        }
        else {
            this.loadUpdateConfig();
        }
    }

    /**
     * Downloads the update manifest on a worker thread into updateXMLFILEDIR and reports to
     * updateXmlHandler. Its success branch parses the file, and its fail branch offers a retry
     * that calls this method again.
     */
    private void loadUpdateConfig() {
        Log.d("test", "loadUpdateConfig start");
        progressBar.setUpdateStatus(1002);
        progressBar.setPercent(1);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlXML = localConfigData.getUpdate_url();
                    // The manifest name is the update url plus ".xml", or plus "_39.xml" when
                    // cooperator_id in localConfigData is "39". A null cooperator id throws inside
                    // the try and is reported as a failed download.
                    String urlFix = urlXML + ".xml";
                    String cooperator_id = localConfigData.getCooperator_id();

                    if (cooperator_id.equals("39")) {
                        urlFix = urlXML + "_39.xml";
                    }

                    // 随机参数，避免取到缓存
                    double tmpN = 999998 * Math.random() + 1;
                    // Math.random lies in [0,1), so tmpN lies in [1, 999999) and rounding gives 1
                    // to 999999; a random value of 0.5 gives 500000.
                    int tt = (int) Math.round(tmpN);

                    urlFix = urlFix + "?" + tt;

                    URL url = new URL(urlFix);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    con.setDoInput(true);
                    con.connect();

                    int response_code = con.getResponseCode();
                    // Integer division keeps the status class: 404 gives 4 and 503 gives 5, both
                    // reported as failure, while 2xx and 3xx fall through and the body is saved.
                    final int res_code = response_code / 100;

                    if (res_code == 4 || res_code == 5) {
                        Message msg = new Message();
                        msg.what = UPDATE_CONFIG_DOWNLOAD_FAIL;
                        updateXmlHandler.sendMessage(msg);
                        return;
                    }

                    Log.d("test", "response code:" + response_code);

                    InputStream inputStream = con.getInputStream();

                    // The file is overwritten on every download, so parseUpdateConfig always reads
                    // the latest manifest.
                    FileOutputStream fileOutputStream = new FileOutputStream(Constants.updateXMLFILEDIR);

                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    while ((len1 = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len1);
                    }

                    inputStream.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    Message msg = new Message();
                    msg.what = UPDATE_CONFIG_DOWNLOAD_SUCCESS_MSG;
                    updateXmlHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    updateXmlHandler.sendEmptyMessage(UPDATE_CONFIG_DOWNLOAD_FAIL);
                }
            }
        });
        thread.start();
    }

    /**
     * Parses the saved manifest, picks one package for the installed version, and starts its
     * download.
     */
    private void parseUpdateConfig() {
        FGPackage package1 = null;
        try {
            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
            File xmlFile = new File(Constants.updateXMLFILEDIR);
            FileInputStream fs = new FileInputStream(xmlFile);
            parser.setInput(fs, "UTF-8");   //设置输入流 并指明编码方式

            int eventType = parser.getEventType();


            // Each package element opens a new FGPackage whose version is its first attribute read
            // as an int. newver and download elements fill the open package from their first
            // attribute and are ignored when no package is open. The closing package tag appends
            // the package to the list. A non-numeric version or any parse error goes to the fail
            // handler, whose retry downloads the manifest again.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag=null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        this.fgPackages = new ArrayList<FGPackage>();
                        break;
                    case XmlPullParser.START_TAG:
                        tag = parser.getName(); //获取解析器当前指向的元素的名称
                        if (tag.equals("package")) {
                            package1 = new FGPackage();
                            String verStr = parser.getAttributeValue(0);
                            package1.setPackageVer(Integer.parseInt(verStr));
                        }
                        if (package1 != null) {
                            if (tag.equals("newver")) {
                                String newVerString = parser.getAttributeValue(0);
                                package1.setNewerVer(Integer.parseInt(newVerString));
                            }
                            if (tag.equals("download")) {
                                String downloadString = parser.getAttributeValue(0);
                                package1.setDownloadUrl(downloadString);
                            }

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("package")) {
                            this.fgPackages.add(package1);

                            package1 = null;
                        }
                        break;
                }
                eventType = parser.next();//进入下一个元素并触发相应事件
            }
            fs.close();
        } catch (Exception e) {
            Log.d("test", "parse fail " + e.getMessage());
            updateXmlHandler.sendEmptyMessage(UPDATE_CONFIG_DOWNLOAD_FAIL);
            return;
        }
        Log.d("test", "parse success");

        CompareVer newCompareVer = new CompareVer();

        // Sorting by ascending version puts the three lowest versions at indexes 0 to 2. At least
        // three packages are required, and only those three are read.
        Collections.sort(this.fgPackages, newCompareVer);

        this.verMin = this.fgPackages.get(0).getPackageVer();
        this.verMid = this.fgPackages.get(1).getPackageVer();
        this.verMax = this.fgPackages.get(2).getPackageVer();

        // Picks the package from where the installed version lies. With versions 10, 20 and 30: 5
        // or 15 selects index 0, 25 selects index 1, 29 (one below the top) selects index 2, and
        // 30 or higher leaves -1, meaning no update.
        int verCur = Integer.parseInt(this.localConfigData.getWebapp_ver());
        Log.d("test", "vercur = " + verCur);
        int verFit = -1;
        if (verCur == this.verMax - 1) {
            verFit = 2;
        }
        if (verCur >= this.verMin && verCur < this.verMid) {
            verFit = 0;
        }
        if (verCur >= this.verMid && verCur < this.verMax - 1) {
            verFit = 1;
        }

        if (verCur < this.verMin) {
            verFit = 0;
        }

        // With nothing to install the run ends here through the delegate, skipping the unzip,
        // cleanup and config refresh steps.
        if (verFit == -1) {
            Log.d("test", "当前版本是最新版本，不用更新");
            if (this.delegate != null) {
                this.delegate.didUpdateFinished();
            }
            return;
        }

        // A missing or empty download url is handled like a failed manifest download, so the
        // user's retry fetches the manifest again.
        String d_url = this.fgPackages.get(verFit).getDownloadUrl();
        if (d_url == null) {
            Log.d("test", "更新包下载地址解析出错");
            updateXmlHandler.sendEmptyMessage(UPDATE_CONFIG_DOWNLOAD_FAIL);
            return;
        }

        if (d_url.length() == 0) {
            Log.d("test", "更新包下载地址解析出错");
            updateXmlHandler.sendEmptyMessage(UPDATE_CONFIG_DOWNLOAD_FAIL);
            return;
        }

        // The package filename is the last path segment of the url, so "a/b/pkg_12.zip" gives
        // "pkg_12.zip".
        String[] strArr = d_url.split("/");
        this.updatePackageFilename = strArr[strArr.length - 1];
        this.updatePackageUrl = d_url;
        progressBar.setUpdateStatus(1003);
        progressBar.setPercent(0);
        this.downloadUpdatePackage();
    }

    /**
     * Downloads the chosen package into DOWNLOAD_DIR on a worker thread and resumes any partial
     * file by requesting only the bytes after those already on disk. Messages to
     * downloadUpdatePackageHandler are 1 for done, 2 for progress with the running byte total in
     * obj, and 3 for failure. The failure dialog calls this method again, which resumes from the
     * file's new length.
     */
    private void downloadUpdatePackage() {
        File ckUpdateFolder = new File(Constants.DOWNLOAD_DIR);
        if (ckUpdateFolder.exists() == false) {
            ckUpdateFolder.mkdir();
        }


        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(updatePackageUrl);


                    URLConnection conn = url.openConnection();

                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(10000);

                    String filePath = Constants.DOWNLOAD_DIR + updatePackageFilename;
                    File fileThatExists = new File(filePath);
                    // Append mode makes resumed bytes extend the partial file; the Range start
                    // below is read from the same file's current length.
                    FileOutputStream output = new FileOutputStream(filePath, true);


                    conn.setRequestProperty("Range", "bytes=" + fileThatExists.length() + "-");//头字段指定对象的未来开始和结束范围
                    conn.connect();

                    String contentRange = conn.getHeaderField("Content-Range");
                    String contentLength = conn.getHeaderField("Content-Length");//Content-Range:尚未下载的字节范围
                    Log.d("test", "contentrange:" + contentRange);
                    Log.d("test", "contentLength:" + contentLength);
                    // With 1000 bytes on disk the request asks for bytes=1000-, and a reply of
                    // "bytes 1000-4999/5000" splits into start "1000" and total "5000". A 200
                    // reply carries no Content-Range, so one is built from Content-Length as
                    // "bytes 0-/5000", which the same splitting reads as start 0 and total 5000.
                    if (contentRange == null && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // the server sent the whole package, not the range: write it from the start
                        output.getChannel().truncate(0);
                        contentRange = "bytes 0-/" + contentLength;
                    }

                    String[] cArr = contentRange.split("\\-");
                    String[] aArr = cArr[0].split("\\s");
                    String[] bArr = cArr[cArr.length - 1].split("\\/");

                    String startByte = aArr[aArr.length - 1];
                    String totalLength = bArr[bArr.length - 1];
                    HttpURLConnection httpcon = (HttpURLConnection) conn;
                    int rescode = httpcon.getResponseCode();

                    Log.d("test", "rescode:" + rescode);

                    lengthOfFile = Integer.parseInt(totalLength);

                    InputStream input = conn.getInputStream();
                    byte[] data = new byte[1024];
                    int count = -1;
                    // total starts at the resume offset, so progress includes bytes already on
                    // disk: resuming at 1000 of 5000 and then reading 1500 more reports 2500,
                    // shown as 50 percent.
                    int total = Integer.parseInt(startByte);
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);

                        Message tmsg = new Message();
                        tmsg.obj = total;
                        tmsg.what = 2;
                        downloadUpdatePackageHandler.sendMessage(tmsg);
                    }
                    input.close();
                    output.close();
                    Message msg = new Message();
                    msg.what = 1;
                    downloadUpdatePackageHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 3;
                    downloadUpdatePackageHandler.sendMessage(msg);
                }

            }
        });
        t.start();

    }

    /**
     * 解压更新包
     */
    private void unzipUpdatePackage() {
        // Unpacks the downloaded package over WEBAPP_SDCARD_DIR on a worker thread, posting each
        // entry's index before handling it and message 1 when done. On any failure the download
        // folder is cleared and the package is fetched again from byte 0, because the file that
        // set the Range start is gone.
        progressBar.setUpdateStatus(1004);
        progressBar.setPercent(0);


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String zipFile = Constants.DOWNLOAD_DIR + updatePackageFilename;
                    String folderPath = Constants.WEBAPP_SDCARD_DIR;

                    ZipFile zfile = new ZipFile(zipFile);
                    zipFileLength = zfile.size();
                    Enumeration<? extends ZipEntry> zList = zfile.entries();
                    ZipEntry ze = null;

                    // split takes a regex, so its "." matches any character; for "pkg_12.zip" the
                    // first piece is "pkg_12", the top folder expected inside the archive.
                    String[] sname = updatePackageFilename.split(".zip");

                    byte[] buf = new byte[1024];
                    int entryIndex = 0;
                    while (zList.hasMoreElements()) {
                        Message tmsg = new Message();
                        tmsg.what = 2;
                        tmsg.obj = entryIndex;
                        entryIndex++;

                        unzipUpdatePackageHandler.sendMessage(tmsg);

                        ze = zList.nextElement();
                        // The top folder entry itself is skipped, and other names lose that
                        // prefix: "pkg_12/js/a.js" splits into "" and "js/a.js", and the last
                        // piece is kept. An entry without the prefix keeps its full name.
                        if (ze.getName().equals(sname[0] + "/")) {
                            continue;
                        }

                        String[] fname = ze.getName().split(sname[0] + "/");
                        String dName = fname[fname.length - 1];
                        //新建一个和源文件名称相同的文件
                        OutputStream os;
                        if (ze.isDirectory()) {
                            String dirstr = folderPath + dName;
                            Log.d("upZipFile", "ze.getName() = " + dirstr);
                            // The directory path's ISO-8859-1 bytes are reread as GB2312 before
                            // the folder is created, the same conversion getRealFileName applies
                            // to file names.
                            String str = new String(dirstr.getBytes("8859_1"), "GB2312");
                            Log.d("upZipFile", "str = " + str);
                            File f = new File(str);
                            // An entry whose canonical path falls outside the target folder, for
                            // example through "..", is skipped rather than created.
                            if (!isInsideDir(folderPath, f)) {
                                continue;
                            }
                            if (!f.exists()) {
                                f.mkdir();

                            }
                            continue;

                        }
                        Log.d("upZipFile", "ze.getName() = " + dName);
                        // The leading slash makes getRealFileName treat every piece but the last
                        // as a folder and create it with mkdirs, so a file can be written before
                        // its directory entry is seen.
                        File rFile = getRealFileName(folderPath, "/" + dName);
                        Log.d("rFile", "rFile = " + rFile.getAbsolutePath());
                        if (!isInsideDir(folderPath, rFile)) {
                            continue;
                        }
                        //获得文件流
                        os = new BufferedOutputStream(new FileOutputStream(rFile));
                        InputStream is = new BufferedInputStream(zfile
                                .getInputStream(ze));
                        int readLen = 0;
                        while ((readLen = is.read(buf, 0, 1024)) != -1) {
                            os.write(buf, 0, readLen);
                        }
                        is.close();
                        os.close();




                    }
                    zfile.close();

                    Message msg = new Message();
                    msg.what = 1;
                    unzipUpdatePackageHandler.sendMessage(msg);

                    Log.d("test", "unzip finish");
                } catch (Exception e) {
                    Log.d("test", "unzip update error");
                    e.printStackTrace();
                    fileManager.delAllFile(Constants.DOWNLOAD_DIR);
                    progressBar.setUpdateStatus(1003);
                    progressBar.setPercent(0);
                    downloadUpdatePackage();
                }
            }
        });
        thread.start();
    }


    //给定根目录，返回一个相对路径所对应的实际文件名.
    public static File getRealFileName(String baseDir, String absFileName) {
        // Builds a File under baseDir from a slash-separated relative name. Each piece's
        // ISO-8859-1 bytes are reread as GB2312, and a piece is left unchanged if that charset is
        // unsupported. Every piece but the last is joined as a folder and created with mkdirs, and
        // the last becomes the file name. A name with no slash returns baseDir itself.
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);

        if (dirs.length > 1) {
            String substr;
            for (int i = 0; i < dirs.length - 1; i++) {
                substr = dirs[i];
                try {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret = new File(ret, substr);
            }
            if (!ret.exists())
                ret.mkdirs();
            substr = dirs[dirs.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ret = new File(ret, substr);


        }
        return ret;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * to base so a sibling sharing its prefix does not count: with base /sd/w, /sd/w/x is inside
     * but /sd/w2/x is not. The base itself also counts as inside.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Downloads the raw update url, without the suffix loadUpdateConfig adds, into
     * update_config.xml at the external storage root. It publishes the percent as bytes read times
     * 100 over the content length, so 512 of 2048 gives "25". Its local lengthOfFile shadows the
     * field, leaving the package download's total untouched, and progress and completion are only
     * logged.
     */
    private class LoadUpdateConfig extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... aurl) {
            try {
                URL u = new URL(localConfigData.getUpdate_url());
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(true);
                c.connect();
                int lengthOfFile = c.getContentLength();


                FileOutputStream fileOutputStream = new FileOutputStream(new File(rootDir, "update_config.xml"));

                InputStream in = c.getInputStream();

                byte[] buffer = new byte[1024];
                int len1 = 0;
                long total = 0;
                while ((len1 = in.read(buffer)) > 0) {
                    total += len1;
                    // total is a long, so total * 100 stays exact beyond about 21 MB, where an int
                    // product would pass 2147483647.
                    publishProgress("" + (int) (total * 100 / lengthOfFile));
                    fileOutputStream.write(buffer, 0, len1);
                }
                fileOutputStream.close();


            } catch (Exception e) {
                Log.d("test", e.getMessage());
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("test", progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("test", "updatexmlfile finished");

        }

    }

    /**
     * Runs on the thread that created this object. On success it expects JSON with app_id, app_key
     * and setPayCall_url and caches the pay-call url. Ids 2 and 5 first initialise their SDK, and
     * every id then continues to loadUpdateConfig. A missing key or non-numeric id reposts the
     * fail code, whose dialog button reruns loadLocalConfig and with it the whole credential
     * request.
     */
    private Handler loadAppidHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_APPID_SUCCESS_MSG:
                    try {
                        String result = msg.getData().getString("result");
                        JSONObject jstr = new JSONObject(result);
                        String appid = jstr.getString("app_id");
                        String appkey = jstr.getString("app_key");
                        String paycallurl = jstr.getString("setPayCall_url");
                        DataCacheManager.getSharedInstance().setPaycallurl(paycallurl);

                        int cid = Integer.parseInt(DataCacheManager.getSharedInstance().getCooperator_id());
                        switch (cid) {
                            case 2:
                                TPSDKManager.getSharedInstance().gggInit(m_context, appid, appkey);
                                loadUpdateConfig();
                                break;
                            case 5:
                                TPSDKManager.getSharedInstance().qhInit(m_context);
                                loadUpdateConfig();
                                break;
                            case 6:
                                loadUpdateConfig();
                                break;
                            case 7:
                                loadUpdateConfig();
                                break;
                            default:
                                loadUpdateConfig();
                                break;
                        }
                    } catch (Exception e) {
                        Log.d("test", "appid appkey 获取错误" + e.getMessage());
                        loadAppidHandler.sendEmptyMessage(LOAD_APPID_FAIL_MSG);
                    }
                    break;
                case LOAD_APPID_FAIL_MSG:
                    //alert
                    Dialog alertDialog = new AlertDialog.Builder(m_context).
                            setTitle("网络异常").
                            setMessage("网络延迟，请稍后再试").
                            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    loadLocalConfig();
                                }
                            }).
                            create();
                    alertDialog.show();
                    break;
            }
        }
    };

    /**
     * On success it shows 100 percent and parses the manifest on this handler's thread. A failure,
     * either from the download or from parseUpdateConfig, shows a dialog whose button downloads
     * the manifest again.
     */
    private Handler updateXmlHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_CONFIG_DOWNLOAD_SUCCESS_MSG:
                    progressBar.setPercent(100);

                    Log.d("test", "update xml downloaded success");
                    parseUpdateConfig();
                    break;
                case UPDATE_CONFIG_DOWNLOAD_FAIL:
                    Dialog alertDialog = new AlertDialog.Builder(m_context).
                            setTitle("").
                            setMessage("网络不给力").
                            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    loadUpdateConfig();
                                }
                            }).
                            create();
                    alertDialog.show();

                    break;
            }
        }
    };

    /**
     * Moves the package download along: message 1 starts the unzip, 2 updates the percent and size
     * text, and 3 offers a retry that resumes the download.
     */
    private Handler downloadUpdatePackageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    Log.d("test", "download finish");
                    unzipUpdatePackage();
                    break;
                case 2:
                    Integer intCount = (Integer) msg.obj;
                    // With 2621440 of 5242880 bytes received, this gives 50 percent and the size
                    // text "2.50 MB/5.00 MB".
                    float ppp = (float) intCount / lengthOfFile * 100;
                    int t = (int) ppp;
                    Log.d("test", "downlowd:" + t);
                    progressBar.setPercent(t);
                    progressBar.invalidate();

                    float recMB = (float) (intCount / 1024.0 / 1024.0);
                    float updMB = (float) (lengthOfFile / 1024.0 / 1024.0);
                    String str = String.format("%.2f MB/%.2f MB", recMB, updMB);
                    progressBar.setUpdateSize(str);
                    break;
                case 3:
                    Dialog alertDialog = new AlertDialog.Builder(m_context).
                            setTitle("").
                            setMessage("网络不给力").
                            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("test", "重新下载");
                                    downloadUpdatePackage();
                                }
                            }).
                            create();
                    alertDialog.show();
                    break;
            }

        }
    };

    /**
     * Message 1 deletes the package, clears the download folder, calls refreshLocalConfig on the
     * shared config and reports completion to the delegate. Message 2 shows the entry index as a
     * percent of zipFileLength, so entry 30 of 120 gives 25. Indexes are posted before each entry,
     * so the last one shown is 99 for 120 entries.
     */
    private Handler unzipUpdatePackageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.d("test", "unzipUpdatePackage finish");
                    File uFile = new File(Constants.DOWNLOAD_DIR + updatePackageFilename);
                    uFile.delete();
                    fileManager.delAllFile(Constants.DOWNLOAD_DIR);

                    localConfigData.refreshLocalConfig();

                    if (delegate != null) {
                        delegate.didUpdateFinished();
                    }
                    break;
                case 2:
                    Integer intR = (Integer) msg.obj;
                    float ppp = (float) intR / zipFileLength * 100;
                    progressBar.setPercent((int)ppp);
                    progressBar.invalidate();
                    break;
            }
        }

    };

    /**
     * Orders packages by ascending package version, so after sorting index 0 holds the lowest.
     */
    private class CompareVer implements Comparator<FGPackage> {
        @Override
        public int compare(FGPackage p1, FGPackage p2) {
            int ver1 = p1.getPackageVer();
            int ver2 = p2.getPackageVer();

            if (ver1 >= ver2) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Streams a zip with ZipInputStream and writes each file entry, one byte at a time, to
     * _location plus its full entry name. Directory entries are passed over and parent folders are
     * not created, so they must already exist. Entries that resolve outside _location are skipped.
     * per counts written files and is published, but onProgressUpdate ignores it, errors are only
     * logged, and the result is always -1.
     */
    private class UnzipWebAppToData extends AsyncTask<Void,Integer,Integer>
    {
        private String _zipFile;
        private String _location;
        private int per = 0;

        public UnzipWebAppToData(String zipFile, String location)
        {
            _zipFile = zipFile;
            _location = location;
        }

        @Override
        protected Integer doInBackground(Void... arg0)
        {
            try {
                ZipFile zfile = new ZipFile(_zipFile);
                FileInputStream fin = new FileInputStream(_zipFile);
                ZipInputStream zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                while((ze = zin.getNextEntry()) != null)
                {
                    Log.v("Decompress", "Unzipping " + ze.getName());

                    if(ze.isDirectory()) {

                    }
                    else {
                        File outFile = new File(_location + ze.getName());
                        if (!isInsideDir(_location, outFile)) {
                            continue;
                        }
                        per++;
                        publishProgress(per);
                        FileOutputStream fout = new FileOutputStream(outFile);
                        int c;
                        for (c = zin.read(); c != -1; c = zin.read()) {
                            fout.write(c);
                        }

                        zin.closeEntry();
                        fout.close();
                    }
                }
                zin.close();
            }
            catch(Exception e) {
                Log.e("Decompress", "unzip", e);
            }

            return -1;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        protected void onPostExecute(Integer... result) {

            Log.i("Completed. Total size: ", "" + result);
        }
    }

    /**
     * Reinstalls the web app from assets in one background pass. It removes any previous install,
     * marks the copy as unfinished in preferences, copies the web_app.png asset to web_app.zip
     * under HMMS_SDCARD_DIR, and unpacks that into WEBAPP_SDCARD_DIR. Progress from 0 to 100
     * drives the bar, and reaching 100 clears the mark and continues with loadLocalConfig on the
     * UI thread. A failure returns "fail", and the dialog's button starts a new task because an
     * AsyncTask instance runs only once.
     */
    private class CopyWebAppToData extends AsyncTask<String, Integer, String> implements FileManagerDelegate
    {
        int webAppCopySize = 0;
        private FileManager asFileManager = new FileManager();

        @Override
        protected String doInBackground(String... params) {
            try {
                File webappFile = new File(Constants.WEBAPP_SDCARD_DIR);
                if(webappFile.exists() == true) {
                    Log.d("test", "上次初始化失败,重新安装webapp");
                    // Deleting first keeps files from an interrupted or older install out of the
                    // new one.
                    fileManager.delFolder(Constants.WEBAPP_SDCARD_DIR);
                }

                // commit writes synchronously, so the mark is stored before any file is copied; if
                // the process dies mid-copy, the next checkVersionConf sees true and reinstalls.
                m_context.getSharedPreferences("sp_setting", Context.MODE_PRIVATE).
                        edit().
                        putBoolean("copywebappfail_flag", true).
                        commit();

                asFileManager.setAssetManager(assetManager);
                asFileManager.setDelegate(this);

                InputStream in = assetManager.open("web_app.png");
                WEBAPP_ASSETS_SIZE = in.available();
                Log.d("test", "WEBAPP_ASSETS_SIZE:" + WEBAPP_ASSETS_SIZE);

                String newFileName = Constants.HMMS_SDCARD_DIR + "web_app" + ".zip";

                OutputStream out = new FileOutputStream(newFileName);


                byte[] buffer = new byte[65536];
                int read;


                Log.d("test", "start copy web_app.zip");
                while((read = in.read(buffer)) != -1) {
                    //每读入一次bufer的数据 计算进度
                    webAppCopySize += read;

                    // The copy phase uses 0 to 20 of the bar: the copied fraction times 100, then
                    // times 2/10. Copying 3 MB of a 6 MB asset gives 50, then 10.
                    float pp = (float) webAppCopySize / WEBAPP_ASSETS_SIZE * 100;
                    pp = pp * 2 / 10;
                    int ppInt = (int)pp;

                    if(ppInt >= 50) {
                        ppInt = 50;
                    }
                    publishProgress(ppInt);

                    out.write(buffer, 0, read);
                }

                in.close();

                out.flush();
                out.close();
                Log.d("test", "finish copy web_app.zip");


                //解压web
                String folderPath = Constants.WEBAPP_SDCARD_DIR;
                String zipFileName = "web_app.zip";
                ZipFile zfile = new ZipFile(newFileName);
                zipFileLength = zfile.size();
                Enumeration<? extends ZipEntry> zList = zfile.entries();
                ZipEntry ze = null;

                String[] sname = zipFileName.split(".zip");

                byte[] buf = new byte[1024];
                int entryIndex = 0;
                Log.d("test", "start unzip web_app.zip");
                while (zList.hasMoreElements()) {

                    // The unzip phase maps entry progress onto 20 to 100: the entry index over the
                    // entry count, times 80, plus 20. Entry 50 of 200 gives 25 percent, then 40.
                    // The explicit 100 published after the loop is what finishes the install.
                    float ppp = (float) entryIndex / zipFileLength * 100;
                    ppp = (ppp * 8 / 10) + 20;
                    int pppInt = (int)ppp;
                    publishProgress(pppInt);
                    entryIndex++;

                    ze = zList.nextElement();
                    // As in unzipUpdatePackage, splitting "web_app.zip" on the regex ".zip" gives
                    // "web_app", so the top web_app/ folder entry is skipped and that prefix is
                    // removed from entry names.
                    if (ze.getName().equals(sname[0] + "/")) {
                        continue;
                    }

                    String[] fname = ze.getName().split(sname[0] + "/");
                    String dName = fname[fname.length - 1];
                    //新建一个和源文件名称相同的文件
                    OutputStream os;
                    if (ze.isDirectory()) {
                        String dirstr = folderPath + dName;
                        String str = new String(dirstr.getBytes("8859_1"), "GB2312");
                        File f = new File(str);
                        if (!isInsideDir(folderPath, f)) {
                            continue;
                        }
                        if (!f.exists()) {
                            f.mkdir();
                        }
                        continue;
                    }
                    File rFile = getRealFileName(folderPath, "/" + dName);
                    if (!isInsideDir(folderPath, rFile)) {
                        continue;
                    }
                    //获得文件流
                    os = new BufferedOutputStream(new FileOutputStream(rFile));
                    InputStream is = new BufferedInputStream(zfile
                            .getInputStream(ze));
                    int readLen = 0;
                    while ((readLen = is.read(buf, 0, 1024)) != -1) {
                        os.write(buf, 0, readLen);
                    }
                    is.close();
                    os.close();
                }
                zfile.close();
                publishProgress(100);
                Log.d("test", "unzip finish");
            } catch(Exception e) {
                Log.d("test", "CopyWebAppToData fail in doInBackground");
                e.printStackTrace();
                return "fail";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A non-null result means doInBackground failed. Null means success, and the next step
            // was already started from onProgressUpdate.
            if (result != null) {
                Dialog alertDialog = new AlertDialog.Builder(m_context).
                        setTitle("").
                        setMessage("安装资源失败").
                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new CopyWebAppToData().execute("web_app");
                            }
                        }).
                        create();
                alertDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int percent = values[0];
            progressBar.setPercent(percent);

            // 100 is published only once, after every entry is unpacked, so this block runs once
            // per successful copy.
            if(percent >= 100) {
                Log.d("test", "copy finished");
                SharedPreferences sp = m_context.getSharedPreferences("sp_setting", Context.MODE_PRIVATE);
                sp.edit().putBoolean("copywebappfail_flag", false).commit();

                loadLocalConfig();
            }
            Log.d("test", "copy webapp: " + percent + " bytes progress:" + percent);
        }

        @Override
        public void didCopiedFile(FileManager fileManager, int fileSize, boolean copySuc) {
        }

        @Override
        public void didCopiedFileFromAssets(FileManager fileManager, int fileSize, boolean copySuc) {
        }

        @Override
        public void didCopyItemWithFile(String srcFile, String toPath) {

        }
    }
}
