/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper (org.cocos2dx.lib): the native calls the
 * Java code makes are plain Java methods that log what they get or give (tag "Cocos2dxHelper").
 * The game's values are read from the engine's SharedPreferences file, so a run can set them.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Cocos2dxHelper {

	public static final String PREFS_NAME = "Cocos2dxPrefsFile";
	private static final String TAG = "Cocos2dxHelper";

	private static SharedPreferences prefs() {
		return Cocos2dxActivity.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setResourcePath(String path) {
		Log.d(TAG, "setResourcePath " + path);
	}

	public static void setNativeResourcePath(String path) {
		Log.d(TAG, "setNativeResourcePath " + path);
	}

	public static int getIntegerForKey(String key, int defaultValue) {
		return prefs().getInt(key, defaultValue);
	}

	public static boolean getBoolForKey(String key, boolean defaultValue) {
		return prefs().getBoolean(key, defaultValue);
	}

	public static void terminateProcess() {
		Log.d(TAG, "terminateProcess");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void nativeSetVertionStr(String version) {
		Log.d(TAG, "nativeSetVertionStr " + version);
	}

	public static void nativePostNotification(String name, String data) {
		Log.d(TAG, "nativePostNotification " + name + " " + data);
	}

	public static void nativeNotifyToRefreshImage(String file) {
		Log.d(TAG, "nativeNotifyToRefreshImage " + file);
	}

	private static String give(String key) {
		String value = prefs().getString(key, "");
		Log.d(TAG, "nativeGet " + key + " " + value);
		return value;
	}

	public static String nativeGetRoleId() {
		return give("roleId");
	}

	public static String nativeGetRoleName() {
		return give("roleName");
	}

	public static String nativeGetRoleLevel() {
		return give("roleLevel");
	}

	public static String nativeGetServerId() {
		return give("serverId");
	}

	public static String nativeGetServerName() {
		return give("serverName");
	}
}
