/*
 * Robolectric tests of the Weibo login and WeChat share that GameActivity offers the native game.
 * They set WeiboAuth.authorizeResult to the authorization answer they want and read the last
 * WeChat request from IWXAPI.lastReq. Each test begins on a fresh phone with the game activity
 * created, and reads answers to the native side from AppRun.posted as an event name followed by
 * its payload.
 */
package com.fenlaria.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.fenlaria.gameclient.GameActivity;
import com.fenlaria.yksg.uc.AppRun;
import com.fenlaria.yksg.uc.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Weibo login and WeChat share, as the native game calls them on GameActivity. */
@RunWith(RobolectricTestRunner.class)
public class SnsTest {

	private GameActivity game;

	@Before
	public void setUp() throws Exception {
		AppRun.freshPhone();
		game = AppRun.game().get();
	}

	/**
	 * Builds the bundle a Weibo authorization returns; expires_in is in seconds from now, so a
	 * negative value gives a token that has already expired.
	 */
	private static Bundle authorization(String token, String expiresIn) {
		Bundle bundle = new Bundle();
		bundle.putString("uid", "5201314");
		bundle.putString("access_token", token);
		bundle.putString("expires_in", expiresIn);
		bundle.putString("remind_in", "7200");
		bundle.putString("code", "21325");
		return bundle;
	}

	@Test
	public void weiboLoginKeepsAValidTokenAndPostsIt() throws Exception {
		WeiboAuth.authorizeResult = authorization("2.00tok", "7200");
		long now = System.currentTimeMillis();
		GameActivity.loginSinaWeboJNI();
		AppRun.idle(10);
		String posted = AppRun.posted().get(AppRun.posted().size() - 1);
		assertTrue(posted.startsWith("sina_weibo_loginback {"));
		JSONObject json = new JSONObject(posted.substring("sina_weibo_loginback ".length()));
		assertEquals(1, json.getInt("type"));
		assertEquals("2.00tok", json.getString("access_token"));
		assertEquals("7200", json.getString("remind_in"));
		assertEquals("5201314", json.getString("uid"));
		// The name field holds the literal text unkown.
		assertEquals("unkown", json.getString("name"));
		// expires_in is posted as an absolute time in milliseconds: 7200 s becomes now plus
		// 7200000.
		assertTrue(Math.abs(Long.parseLong(json.getString("expires_in")) - now - 7200000) < 5000);
		assertTrue(GameActivity.isSinaWeboLoginedJNI());
		GameActivity.loginOutSinaWeboJNI();
		assertFalse(GameActivity.isSinaWeboLoginedJNI());
	}

	@Test
	public void cancelledOrTokenlessWeiboLoginTellsThePlayer() throws Exception {
		// With no authorization result set, the login fails, and both the native side and the
		// player are told.
		GameActivity.loginSinaWeboJNI();
		AppRun.idle(10);
		assertTrue(AppRun.posted().contains("sina_weibo_loginback login_failed"));
		assertEquals(game.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());

		// An expiry 60 s in the past gives an invalid token: the toast shows the authorization
		// code and no login is kept.
		WeiboAuth.authorizeResult = authorization("2.00tok", "-60");
		GameActivity.loginSinaWeboJNI();
		AppRun.idle(10);
		assertTrue(ShadowToast.showedToast("登陆失败\nObtained the code: 21325"));
		assertFalse(GameActivity.isSinaWeboLoginedJNI());
	}

	@Test
	public void sinaApiKeepsTheTokenThroughAccessTokenKeeper() {
		SinaWBApi api = SinaWBApi.getApi(game);
		final List<String> told = new ArrayList<String>();
		WeiboAuthListener listener = new WeiboAuthListener() {
			public void onComplete(Bundle values) {
				told.add("complete");
			}

			public void onWeiboException(WeiboException e) {
			}

			public void onCancel() {
				told.add("cancel");
			}
		};
		// The first login has no authorization result and reports cancel; the second reports
		// complete and keeps the token.
		api.login(game, listener);
		WeiboAuth.authorizeResult = authorization("2.00tok", "7200");
		api.login(game, listener);
		assertEquals("[cancel, complete]", told.toString());
		assertTrue(api.isLogin());
		api.loginOut();
		assertFalse(api.isLogin());
		assertFalse(api.getOauth2AccessToken().isSessionValid());

		Oauth2AccessToken expired = Oauth2AccessToken.parseAccessToken(authorization("2.00old", "-1"));
		// setOauth2AccessToken saves the token through AccessTokenKeeper even when the token has
		// expired.
		api.setOauth2AccessToken(expired);
		assertFalse(api.getOauth2AccessToken().isSessionValid());
		assertEquals("2.00old", AccessTokenKeeper.readAccessToken(game).getToken());
		AccessTokenKeeper.clear(game);
		assertEquals("", AccessTokenKeeper.readAccessToken(game).getToken());
	}

	@Test
	public void wechatShareSendsTextToTheTimelineAndTellsTheAnswer() throws Exception {
		GameActivity.sendWechatJNI("我在三国志等你", "share.png");
		AppRun.idle(10);
		SendMessageToWX.Req req = (SendMessageToWX.Req) IWXAPI.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("我在三国志等你", req.message.description);
		assertTrue(AppRun.logs("IWXAPI").contains("sendReq " + req));

		WechatApi api = WechatApi.getApi(game, null);
		// errCode 0 posts send_success, -2 and -4 post send_failed, and -1 posts nothing.
		int[] codes = {0, -2, -4, -1};
		String[] answers = {"send_success", "send_failed", "send_failed", null};
		for (int i = 0; i < codes.length; i++) {
			int before = AppRun.posted().size();
			BaseResp resp = new BaseResp();
			resp.errCode = codes[i];
			api.onResp(resp);
			List<String> posted = AppRun.posted();
			if (answers[i] == null) {
				assertEquals(before, posted.size());
			} else {
				assertEquals("wechat_sendback " + answers[i], posted.get(posted.size() - 1));
			}
		}
		assertTrue(ShadowToast.showedToast(game.getString(R.string.send_wc_success)));
		assertTrue(ShadowToast.showedToast(game.getString(R.string.send_wc_failed)));

		// an answer that comes with the intent the game screen starts with
		AppRun.setStatic("com.fenlaria.sns.WechatApi", "wechatApi", null);
		WechatApi.getApi(game, new Intent().putExtra(IWXAPI.EXTRA_ERR_CODE, 0));
		assertEquals(2, java.util.Collections.frequency(AppRun.posted(), "wechat_sendback send_success"));
		// and with a later one
		WechatApi.getApi(game, new Intent().putExtra(IWXAPI.EXTRA_ERR_CODE, 0));
		assertEquals(3, java.util.Collections.frequency(AppRun.posted(), "wechat_sendback send_success"));
	}
}
