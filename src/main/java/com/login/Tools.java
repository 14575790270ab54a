/*
 * Static helpers for checking storage and network state, hashing strings to MD5 hex, and fetching
 * a URL with a GET that returns the response body entity. connectToURL first requires an available
 * active network, then uses isCmwap to choose between a direct request and a proxied path that
 * sends a throwaway request before the real one. Both paths apply the 10-second connect and read
 * timeouts and return the entity only on status 200. Any other status consumes the body, shuts the
 * client down and returns null. cheakSD is the only instance method and needs an Activity to show
 * its toast.
 */
package com.login;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import java.net.URL;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Tools {
	
	/**
	 * Connection timeout in milliseconds; SO_TIME_OUT_DUR is the socket read timeout. Both are 10
	 * seconds.
	 */
	public static final int TIME_OUT_DUR = 10000;
	public static final int SO_TIME_OUT_DUR = 10000;

	public Tools()
	{
	}

	/**
	 * True when the SD card is mounted; otherwise the player is told and false is returned.
	 */
	public boolean cheakSD(Activity activity) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		Toast.makeText(activity, "请插入SD卡", Toast.LENGTH_LONG).show();
		return false;
	}

	/** Lower-case hex MD5 of the UTF-8 bytes of str. */
	public static String getMD5Str(String str) {
		try {
			// The catch-all below covers both the missing-algorithm and the unsupported-encoding
			// checked exceptions. On either failure, the error is logged and an empty string is
			// returned.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps the signed byte to 0..255, so each byte prints as exactly
				// two digits (0x0a gives "0a") and the digest yields 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			Logger.e(Tools.class, e.getMessage());
			return "";
		}
	}

	public static boolean isWifiEnabled(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
			Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network, meaning no connection, gives false.
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
    /**
     * 判断是否是cmwap
     */
    public static boolean isCmwap(Context context) {
    	boolean flag=false;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
         // Only a non-wifi active network is examined, and its extra info must exactly equal one
         // of the three listed names, matched case-sensitively.
         if ((networkInfo != null) && (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)){
           String extraInfo = networkInfo.getExtraInfo();
           if((extraInfo != null)&&(extraInfo.equals("cmwap")||extraInfo.equals("3gwap")||extraInfo.equals("uniwap"))) 
           {
        	   flag=true; 
           }
      }
		return flag;
	}

    public static boolean isConnect(Context context) {
    	ConnectivityManager connectivitymanager = (ConnectivityManager) context.getSystemService(
    		Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
    	// Uses isAvailable, not isConnected, so a network that exists but is not yet connected
    	// still counts.
    	return networkinfo != null && networkinfo.isAvailable();
    }
	public static HttpEntity connectToURL(Context context,String requestURL){
		Logger.d(requestURL);
		HttpEntity httpEntity = null;
		// No request is attempted without an available active network.
		if(!isConnect(context)){
			Logger.w("no net");
			return null;
		}
		if(!isCmwap(context)){
			// Only spaces are percent-encoded; every other character is passed as given.
			requestURL = requestURL.replaceAll(" ", "%20");
			try{
	 			HttpGet httpget = new HttpGet(requestURL);
	 			HttpParams params = new BasicHttpParams();
	 			HttpConnectionParams.setConnectionTimeout(params, TIME_OUT_DUR);
	 			HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT_DUR);
	 			HttpClient httpclient = new DefaultHttpClient(params);
	 			
	 			HttpResponse httpResponse = httpclient.execute(httpget);
	 			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
	 				// On success the client is not shut down, so its connection stays open for the
	 				// caller to read the entity.
	 				httpEntity = httpResponse.getEntity();
	 			}else{
	 				// The body is consumed before shutdown so the connection is released.
	 				EntityUtils.consume(httpResponse.getEntity());
	 				httpclient.getConnectionManager().shutdown();
	 				return null;
	 			}
	 		}catch (Exception e) {
	 			e.printStackTrace();	
	 			Logger.e(Tools.class, e.getMessage());
	 			return null;
	 		}  	
		}else{
			try{	
				// A first request to wap.baidu.com is sent and its response is dropped. Only the
				// time it took is logged, and any failure returns null before the real request.
				long now=System.currentTimeMillis();
				String temprequestURL="http://wap.baidu.com/";
				URL url = new URL(temprequestURL);
				HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
				// This URL has no explicit port, so getPort() returns -1 and HttpHost falls back
				// to the scheme's default port.
				HttpHost target = new HttpHost(url.getHost(), url.getPort(),"http");
				
				// Removing the scheme and host leaves "/" as the request path. The host goes in
				// target, and the request is routed through the proxy.
				temprequestURL = temprequestURL.replaceFirst("http://" + url.getHost(), "");
				HttpGet httpget = new HttpGet(temprequestURL);
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, TIME_OUT_DUR);
				HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT_DUR);
				HttpClient httpclient = new DefaultHttpClient(params);
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				HttpClientParams.setRedirecting(params, false); 
				// The warm-up response's status is ignored; its body is consumed and its client
				// shut down before timing is logged.
				EntityUtils.consume(httpclient.execute(target, httpget).getEntity());
				httpclient.getConnectionManager().shutdown();
				long use=System.currentTimeMillis()-now;
				Logger.d("first wap use:"+use+"ms");
				
				
				requestURL = requestURL.replaceAll(" ", "%20");
				URL url2 = new URL(requestURL);
				HttpHost proxy2 = new HttpHost("10.0.0.172", 80, "http");
				HttpHost target2 = new HttpHost(url2.getHost(), url2.getPort(),"http");
				
				String file = url2.getFile();
				HttpGet httpget2 = new HttpGet(file);
				HttpParams params2 = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params2, TIME_OUT_DUR);
				HttpConnectionParams.setSoTimeout(params2, SO_TIME_OUT_DUR);
				HttpClient httpclient2 = new DefaultHttpClient(params2);
				httpclient2.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy2);
				
				HttpResponse httpResponse = httpclient2.execute(target2, httpget2);
				// Applies the same 200-only rule as the direct path, and on success again leaves
				// httpclient2 open.
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
		 			httpEntity = httpResponse.getEntity();
		 		else {
		 			EntityUtils.consume(httpResponse.getEntity());
		 			httpclient2.getConnectionManager().shutdown();
		 			return null;
		 		}
			} catch (Exception e) {
	 			// Any exception in either request, including a malformed URL, ends the call with
	 			// null.
	 			e.printStackTrace();	
	 			Logger.e(Tools.class, e.getMessage());
	 			return null;
	 		}
		}
		return httpEntity;
	}
}
