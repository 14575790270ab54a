/*
 * Calls GameActivity's static platform entry points (login, logout, pay, enter and exit dialog) on
 * a GameActivity that AppRun.game builds after a fresh phone. Results are read two ways: the
 * UCGameSDK calls, logged under the tag UCGameSDK, and the notifications posted to the native
 * game, read back through AppRun.posted. Each test sets loginSid, paidOrder and exitCode on
 * UCGameSDK.defaultSDK(), which freshPhone resets. Most calls are followed by a short idle so that
 * work posted to the main looper runs before the logs are read.
 */
package com.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenlaria.gameclient.GameActivity;
import com.fenlaria.yksg.uc.AppRun;

import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.info.OrderInfo;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The UC platform, as the native game calls it on GameActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	/**
	 * Kept so that a test can reach the activity and drive its lifecycle down to destroy.
	 */
	private ActivityController<GameActivity> controller;

	@Before
	public void setUp() throws Exception {
		AppRun.freshPhone();
		controller = AppRun.game();
	}

	private static List<String> sdk() {
		return AppRun.logs("UCGameSDK");
	}

	@Test
	public void loginPostsTheSessionOnceSignedInAndMayBeTriedAgain() throws Exception {
		// With loginSid still null, login posts nothing and no float button is created.
		GameActivity.showLogin();
		AppRun.idle(10);
		assertEquals("[]", AppRun.posted().toString());
		assertFalse(sdk().contains("createFloatButton"));

		UCGameSDK.defaultSDK().loginSid = "sid42";
		GameActivity.showLogin();
		AppRun.idle(10);
		// The post carries the session id between the fixed "5_" and "_null".
		assertEquals("[platform_login_success 5_sid42_null]", AppRun.posted().toString());
		assertTrue(sdk().contains("createFloatButton"));
		assertTrue(sdk().contains("showFloatButton true"));

		// signed in: another call does not sign in again
		GameActivity.showLogin();
		AppRun.idle(10);
		assertEquals(1, AppRun.posted().size());
	}

	@Test
	public void logoutRemovesTheFloatButtonLogsOutAndExitsTheSdkThenLoginSignsInAgain() throws Exception {
		UCGameSDK.defaultSDK().loginSid = "sid42";
		GameActivity.showLogin();
		AppRun.idle(10);
		GameActivity.logout();
		AppRun.idle(10);
		List<String> calls = sdk();
		// Comparing positions in the log shows that logout is called before exitSDK.
		assertTrue(calls.indexOf("logout") < calls.indexOf("exitSDK"));
		assertTrue(calls.contains("destoryFloatButton"));

		UCGameSDK.defaultSDK().loginSid = "sid43";
		GameActivity.showLogin();
		AppRun.idle(10);
		// After logout, a new sign-in posts again with the new session id, and the earlier post
		// stays in the log.
		assertEquals("[platform_login_success 5_sid42_null, platform_login_success 5_sid43_null]",
				AppRun.posted().toString());
	}

	@Test
	public void payPaysTheAmountForTheOrderAndPostsOnlyWhenPaid() throws Exception {
		// The amount comes from the second argument and the fourth appears in customInfo.
		// customInfo ends in thirteen digits after the name, and serverId and notifyUrl are fixed.
		GameActivity.performPlatformPay("bob", 6, 60, 7);
		AppRun.idle(10);
		String pay = sdk().get(sdk().size() - 1);
		assertTrue(pay, pay.matches("pay amount=6\\.0 customInfo=100001_7_bob\\d{13} serverId=2682 .*"
				+ " notifyUrl=http://game\\.example/action/jiuyou/rechargeNotify"));
		assertFalse(AppRun.posted().contains("iap_done_callback fakemsg"));

		// With paidOrder set, the pay succeeds and only then is iap_done_callback posted.
		UCGameSDK.defaultSDK().paidOrder = new OrderInfo("uc-1", 6, 1, "alipay");
		GameActivity.performPlatformPay("bob", 6, 60, 7);
		AppRun.idle(10);
		assertTrue(AppRun.posted().contains("iap_done_callback fakemsg"));
	}

	@Test
	public void enteringSubmitsTheRoleAsTheEngineGivesIt() throws Exception {
		controller.get().getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("roleId", "102").putString("roleName", "赵云").putString("roleLevel", "12")
				.putString("serverId", "7").putString("serverName", "洛阳").commit();
		GameActivity.showPlatformEnter();
		// The logs are read with no idle, so the submit and its success message are logged during
		// the showPlatformEnter call itself.
		String submitted = sdk().get(sdk().size() - 2);
		assertTrue(submitted.startsWith("submitExtendData loginGameRole "));
		assertEquals("提交游戏扩展数据功能调用成功", sdk().get(sdk().size() - 1));
		JSONObject role = new JSONObject(submitted.substring("submitExtendData loginGameRole ".length()));
		assertEquals("102", role.getString("roleId"));
		assertEquals("赵云", role.getString("roleName"));
		assertEquals("12", role.getString("roleLevel"));
		assertEquals("7", role.getString("zoneId"));
		assertEquals("洛阳", role.getString("zoneName"));
	}

	@Test
	public void exitDialogAnsweredKeepPlayingLeavesTheGameRunning() throws Exception {
		// exitCode is -703, as freshPhone sets it, and with that code the game keeps running.
		GameActivity.showExitDialog();
		AppRun.idle(10);
		assertTrue(sdk().contains("exitSDK -703"));
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void destroyingTheGameDestroysThePlatform() throws Exception {
		// Destroying the activity logs a logout. A later login, even with a session id set, then
		// posts nothing.
		controller.pause().stop().destroy();
		AppRun.idle(10);
		assertTrue(sdk().contains("logout"));
		UCGameSDK.defaultSDK().loginSid = "sid42";
		GameActivity.showLogin();
		AppRun.idle(10);
		assertEquals("[]", AppRun.posted().toString());
	}
}
