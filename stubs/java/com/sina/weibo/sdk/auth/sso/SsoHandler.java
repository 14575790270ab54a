/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk), a sign-in service that is not rebuilt here:
 * only the members the app calls.
 */
package com.sina.weibo.sdk.auth.sso;

import android.content.Intent;
import android.util.Log;

public class SsoHandler {
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.d("SsoHandler", "authorizeCallBack " + requestCode + " " + resultCode);
	}
}
