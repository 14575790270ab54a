/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk), a sign-in service that is not rebuilt here:
 * only the members the app calls.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * anthorize answers onCancel() unless a test's own call has set authorizeResult, the Bundle an
 * authorization returns, which then goes to onComplete.
 */
public class WeiboAuth {

	public static Bundle authorizeResult = null;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		Log.d("WeiboAuth", "WeiboAuth " + appKey + " " + redirectUrl + " " + scope);
	}

	public void anthorize(WeiboAuthListener listener) {
		Log.d("WeiboAuth", "anthorize " + authorizeResult);
		if (authorizeResult == null) {
			listener.onCancel();
		} else {
			listener.onComplete(authorizeResult);
		}
	}
}
