/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which is not rebuilt here: only the
 * members WechatApi calls.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI();
	}
}
