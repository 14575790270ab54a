/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which is not rebuilt here: only the
 * members WechatApi calls.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneTimeline = 1;
		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return 2;
		}

		@Override
		public String toString() {
			return "transaction=" + transaction + " scene=" + scene + " text="
					+ ((WXTextObject) message.mediaObject).text;
		}
	}
}
