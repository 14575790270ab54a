package com.login.utils;

/**
 * Answer of LoginConnect.checkUpdate: 0 new resources, 1 nothing new, 2 no network, 3 failed,
 * 4 new APK.
 */
public interface IUpdateListener {
	public void onUpdateReturned(int updateStatus);
}
