/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which is not rebuilt here: only the
 * members WechatApi calls.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
