/*
 * Filled by AppUtils.getVersionInfo; the fields stay null and 0 if the package lookup fails.
 */
package com.privavo.jd.bean;

public class VersionInfo {
	public String versionName;
	public int versionCode;
}
