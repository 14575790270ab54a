/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which is not rebuilt here: only the
 * members WechatApi calls.
 */
package com.tencent.mm.sdk.openapi;

public class BaseResp {
	public int errCode;
}
