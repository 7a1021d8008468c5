/*
 * Plain holder pairing a package version with a newer version number and a download URL; the ints
 * read 0 and the URL null until set.
 */
package com.quararex.zuqiushijie;

public class FGPackage {
	public int getPackageVer() {
		return packageVer;
	}
	public void setPackageVer(int packageVer) {
		this.packageVer = packageVer;
	}
	public int getNewerVer() {
		return newerVer;
	}
	public void setNewerVer(int newerVer) {
		this.newerVer = newerVer;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	private int packageVer;
	private int newerVer;
	private String downloadUrl;
}
