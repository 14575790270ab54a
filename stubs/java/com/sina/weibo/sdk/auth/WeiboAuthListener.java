/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk), a sign-in service that is not rebuilt here:
 * only the members the app calls.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	public void onComplete(Bundle values);

	public void onWeiboException(WeiboException e);

	public void onCancel();
}
