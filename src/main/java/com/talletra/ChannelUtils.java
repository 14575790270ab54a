/*
 * Collects device and channel identifiers and reports statistics events as HTTP GET URLs. doDotLog
 * picks one of two endpoints by isNormalChannel, builds the query from the other getters and runs
 * a DotLogTask to request it off the UI thread. The getters read the static mContext; getImei and
 * getMac tolerate it being null, but the channel getters do not. Most getters fall back to "0"
 * when a value is missing.
 */
package com.talletra;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenlaria.gameclient.GameActivity;
import com.login.LoginConnect;
import com.login.Tools;

import org.apache.http.HttpEntity;

public class ChannelUtils {

	public static Context mContext = null;
	
	/**
	 * Only callable once the native library is loaded; getFid checks GameActivity.libLoaded first.
	 */
	private static native String nativeGetFid();
	
	//统计位置
	public static final int DOT_POSITION_QDCG = 1;
	public static final int DOT_POSITION_FZZYCG = 2;
	public static final int DOT_POSITION_ZLGXCG = 3;
	public static final int DOT_POSITION_SDKDL = 4;
	public static final int DOT_POSITION_FWQCG = 5;
	public static final int DOT_POSITION_KSLX = 6;
	public static final int DOT_POSITION_QDYX = 7;
	public static final int DOT_POSITION_CJCG = 8;
	private static DotLogTask dotLogTask = null;
	
	private static DotLogTask getLogTask(){
		if(dotLogTask == null){
			dotLogTask = new DotLogTask();
		}
		return dotLogTask;
	}
	
	public static void doDotLog(int dotPosition){
		String paramString = "";
		String urlString = "";
		// Normal channels report the numeric game_channel meta-data as qn, other channels the cid
		// string.
		if(isNormalChannel()){	//正常渠道
			urlString = "http://log.first-channel.example/dot.htm?";
			paramString = "act=" + dotPosition + "&gid=" + getGid() + "&qn=" +
				getOwnChannelId() + "&mac=" + encode(getMac()) + "&ii=" + encode(getImei()) +
				"&gt=" + encode(getPhoneVersion()) + "&ua=" + encode(getPhoneModel()) +
				"&sid=" + getSid() + "&fid=" + getFid();
		}else{	//其他渠道
			urlString = "http://log.second-channel.example/dot.htm?";
			paramString = "act=" + dotPosition + "&gid=" + getGid() + "&qn=" +
				getYsChannelId() + "&mac=" + encode(getMac()) + "&ii=" + encode(getImei()) +
				"&gt=" + encode(getPhoneVersion()) + "&ua=" + encode(getPhoneModel()) +
				"&sid=" + getSid() + "&fid=" + getFid();
		}
		urlString += paramString;
		
		// A new task each call, since an AsyncTask instance can be executed only once.
		DotLogTask asy = new DotLogTask();
		asy.execute(urlString);
		Log.e("555", "do dot url =" + urlString);
	}
	
	// the device's values may hold characters that a query string must escape
	private static String encode(String value) {
		return LoginConnect.encode_url(value, "utf-8");
	}

	 /**
	  * Requests the URL through Tools.connectToURL with the static mContext and returns
	  * LOG_SUCCESS when an entity came back, else null.
	  */
	 private static class DotLogTask extends AsyncTask<String, Integer, String> {
        private static final String LOG_SUCCESS = "log_success";
		@Override
        protected String doInBackground(String... params) {
        	String url = params[0];
        	if(url != null && url.length() > 0){
        		HttpEntity entity = Tools.connectToURL(mContext,url);
        		if(entity != null){
        			Log.e("555", "dot log success");
        			return LOG_SUCCESS;
        		}else{
        			Log.e("555", "dot log failed");
        		}
        	}
            return null;
        }
    }
	
	public static String getImei(){
		String result = "0";
		if(mContext != null){
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null){
				String str = tm.getDeviceId();
				if(str != null){
					result = str;
				}
			}
		}
		return result;
	}
	
	/**
	 * An absent context, Wi-Fi service or connection info, or an empty address, all yield "0".
	 */
	public static String getMac(){
		String result = "";
		if(mContext != null){
		    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);  
		    if(wifiManager != null){
		    	   WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
		           if(wifiInfo != null){
		        	   result = wifiInfo.getMacAddress();
		           }
		    }
		}
		if(result == null || result.equals("")){
			result = "0";
		}
		return result;

	}
	
	public static String getPhoneCompany(){
		String result = Build.BRAND;
		if(result == null || result.equals("")){
			result = "0";
		}
		return result;
	}
	
	public static String getPhoneModel(){
		String result = Build.MODEL;
		if(result == null || result.equals("")){
			result = "0";
		}
		return result;
	}
	
	public static String getYsChannelId(){
		String cid = "";
		// mContext is dereferenced without a null check here, so it must be set before any channel
		// lookup.
		if(mContext.getPackageManager() != null){
			 ApplicationInfo appInfo = null;
			 try {
				 appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
				 if(appInfo != null){
					 Bundle bundle = appInfo.metaData;
					 if(bundle != null){
						 // Bundle.getString gives null when the key is missing, which the check
						 // below turns into "0".
						 cid = bundle.getString("cid");	//读取cid渠道号
					 }
				 }
			 } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			 }
		}
		if(cid == null || cid.length() <= 0){
			cid = "0";
		}
		return cid;
	}
	
	public static String getOwnChannelId(){
		String cid = "";
		if(mContext.getPackageManager() != null){
			 ApplicationInfo appInfo = null;
			 try {
				 appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
				 if(appInfo != null){
					 Bundle bundle = appInfo.metaData;
					 if(bundle != null){
						 // Bundle.getInt returns 0 for a missing key, so this yields "0" rather
						 // than empty; the fallback below matters only when the metadata itself is
						 // missing.
						 cid = "" + bundle.getInt("game_channel");	//读取自有渠道号
					 }
				 }
			 } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			 }
		}
		if(cid == null || cid.length() <= 0){
			cid = "0";
		}
		return cid;
	}
	
	public static String getPhoneVersion(){
		String str = "android";
		// For example, a RELEASE of 4.4 gives android4.4.
		return str + Build.VERSION.RELEASE;
	}
	
	public static String getSid(){
		String sid = getMac();
		if(sid.length() <= 0){
			sid = "0";
		}
		// The sid is the MD5 of the MAC string plus the suffix macsid, so a device without a MAC
		// hashes "0macsid".
		return Tools.getMD5Str(sid + "macsid");
	}
	
	public static String getFid(){
		String str = "0";
		// The native call needs the loaded library and would throw UnsatisfiedLinkError without
		// it, so "0" is sent until then.
		if(GameActivity.libLoaded){
			str = nativeGetFid();
		}
		if(str.length() <= 0){
			str = "0";
		}
		return str;
	}
	
	public static String getGid(){
		// A fixed value; the length check below never changes it.
		String str = "100";
		if(str.length() <= 0){
			str = "0";
		}
		return str;
	}
	
	//当前渠道是否为正常渠道
	public static boolean isNormalChannel(){
		boolean isNormal = true;
		if(mContext.getPackageManager() != null){
			 ApplicationInfo appInfo = null;
			 try {
				 appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
				 if(appInfo != null){
					 Bundle bundle = appInfo.metaData;
					 if(bundle != null){
						 int cId = bundle.getInt("game_channel");	//读取自有渠道号
						 // Channels 200046 to 201000 inclusive count as other channels, e.g.
						 // 200100 goes to the second endpoint; a missing game_channel reads as 0
						 // and counts as normal.
						 if(cId >= 200000 + 46 && cId <= 200000 + 1000){	//其他渠道
							 isNormal = false;
						 }else{
							 isNormal = true;
						 }
					 }
				 }
			 } catch (PackageManager.NameNotFoundException e) {
				 // Unknown package info falls back to the normal channel.
				 isNormal = true;
				e.printStackTrace();
			 }
		}
		return isNormal;
	}
	
	
	/**
	 * Logs the collected values and a query string built like the other-channel one in doDotLog,
	 * without encoding; nothing is sent.
	 */
	public static void test(){
		String str = getImei();
		Log.e("555", "imei=" + str);
		
		str = getMac();
		Log.e("555", "mac=" + str);
		
		str = getPhoneCompany();
		Log.e("555", "com=" + str);
		
		str = getPhoneModel();
		Log.e("555", "mo=" + str);
		
		String paramString = "act=" + DOT_POSITION_QDCG + "&gid=" + getGid() + "&qn=" +
		getYsChannelId() + "&mac=" + getMac() + "&ii=" + getImei() +
		"&gt=" + getPhoneVersion() + "&ua=" + getPhoneModel() +
		"&sid=" + getSid() + "&fid=" + getFid();
		Log.e("555", "pstr=" + paramString);
	}
	
}
