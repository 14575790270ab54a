/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which is not rebuilt here: only the
 * members WechatApi calls.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.util.Log;

/**
 * sendReq keeps the last request in lastReq and logs it; handleIntent hands the response an
 * intent carries (its int extra EXTRA_ERR_CODE) to onResp.
 */
public class IWXAPI {

	public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	public static BaseReq lastReq = null;

	public boolean registerApp(String appId) {
		Log.d("IWXAPI", "registerApp " + appId);
		return true;
	}

	public boolean sendReq(BaseReq req) {
		lastReq = req;
		Log.d("IWXAPI", "sendReq " + req);
		return true;
	}

	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		BaseResp resp = new BaseResp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
		handler.onResp(resp);
		return true;
	}
}
