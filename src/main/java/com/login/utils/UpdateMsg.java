package com.login.utils;

/**
 * What the update server answered; the a_ fields are the APK's.
 */
public class UpdateMsg {
	/**
	 * Fields the answer leaves out keep Java defaults: 0, false or null.
	 */
	public int nvid;
	public String updateUrl;
	public long sizeBytes;
	public String size;
	public int a_nvid;
	public String a_updateUrl;
	public long a_sizeBytes;
	public String a_size;
	public boolean isForceUpdate;
	public int earnGold;
	public String noticeStr;
	public String fileName;
	public String a_fileName;
}
