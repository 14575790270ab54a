/*
 * Robolectric tests of the static entry points that the native game calls on GameActivity:
 * start-up and library loading, login log types, exit reminders, kick and return to login, the
 * crash screen and device ids. Each test starts on a fresh phone with the game activity created
 * through AppRun and checks the results through Robolectric shadows, captured log lines and
 * standard output.
 */
package com.fenlaria.gameclient;

import static com.fenlaria.yksg.uc.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenlaria.yksg.uc.AppRun;
import com.fenlaria.yksg.uc.R;
import com.login.AlertService;
import com.login.LoginActivity;
import com.talletra.ChannelUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/** The game screen and what the native game calls on it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private ActivityController<GameActivity> controller;
	private GameActivity game;

	@Before
	public void setUp() throws Exception {
		AppRun.freshPhone();
		controller = AppRun.game();
		game = controller.get();
	}

	@Test
	public void enteringTheGameLoadsTheLibrariesAndStartsItsParts() throws Exception {
		assertTrue(GameActivity.libLoaded);
		assertTrue(AppRun.logs("Cocos2dxHelper").contains("nativeSetVertionStr 1000"));
		assertTrue(AppRun.logs("IWXAPI").contains("registerApp YOUR_WECHAT_APP_ID"));
		assertTrue(AppRun.logs("UCGameSDK").contains("initSDK"));
		assertEquals(DownloadService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// The wake lock follows the activity's lifecycle: it is held while the activity is
		// resumed, released on pause and taken again on resume.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
	}

	@Test
	public void loginLogTypesReachTheirNativeCalls() {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The native calls appear as lines on standard output, so it is captured here and restored
		// in finally even when an assertion fails.
		System.setOut(new PrintStream(printed, true));
		try {
			GameActivity.loginLogByType(LoginLogService.LOGIN_LOG_TYPE_1);
			GameActivity.loginLogByType(LoginLogService.LOGIN_LOG_TYPE_2);
			GameActivity.loginLogByType(LoginLogService.LOGIN_LOG_TYPE_3);
			// getFid also goes through a native call, which is the fourth printed line.
			assertEquals("1001", ChannelUtils.getFid());
		} finally {
			System.setOut(out);
		}
		assertEquals("libgame: nativeLoginIn\nlibgame: nativeLoginPause\nlibgame: nativeLoginExit\n"
				+ "libgame: nativeGetFid\n", printed.toString());
	}

	@Test
	public void gameExitSetsRemindersOverAMinuteAndTheirNotificationOpensLogin() throws Exception {
		game.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("time_qili", 90).putInt("time_power", 60).putInt("time_zhengjiang", 61).commit();
		long now = System.currentTimeMillis();
		GameActivity.onGameExit();
		assertTrue(AppRun.logs("UCGameSDK").contains("logout"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm market = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			int mode = shadowOf(alarm.operation).getSavedIntent().getIntExtra("mode", -1);
			assertTrue(mode == 0 || mode == 2);
			// Mode 0 belongs to time_qili and mode 2 to time_zhengjiang, so their delays are 90000
			// and 61000 ms; the 5 s margin covers the time that passed before the alarms were set.
			long delay = mode == 0 ? 90000 : 61000;
			assertTrue(Math.abs(alarm.triggerAtTime - now - delay) < 5000);
			if (mode == 2) {
				market = alarm;
			}
		}

		// the alarm goes off: the system starts AlertService with its intent
		Intent fired = shadowOf(market.operation).getSavedIntent();
		Robolectric.buildService(AlertService.class, fired).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		AppRun.waitFor("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification uses a custom view, so it is inflated into a spare parent to read its
		// text.
		TextView text = (TextView) notification.contentView.apply(app(), new FrameLayout(app()))
				.findViewById(R.id.text);
		assertEquals(app().getString(R.string.market), text.getText().toString());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void noRemindersWhenPushIsOff() {
		game.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("time_qili", 90).putBoolean("key_push", false).commit();
		GameActivity.onGameExit();
		assertEquals(0, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().size());
		assertFalse(AppRun.logs("UCGameSDK").contains("logout"));
	}

	@Test
	public void kickAndBackToLoginOpenLoginAndEndTheProcess() throws Exception {
		GameActivity.onKick();
		// Idling lets onKick's dialog appear before the test reads it.
		AppRun.idle(10);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		Intent login = shadowOf(app()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen learns through the backToLogin extra that it is a return from the game;
		// libLoaded is cleared and the process is killed.
		assertTrue(login.getBooleanExtra("backToLogin", false));
		assertFalse(GameActivity.libLoaded);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// libLoaded is set again and the kill record cleared so the second path is checked on its
		// own.
		GameActivity.libLoaded = true;
		ShadowProcess.clearKilledProcesses();
		GameActivity.backToLoginActivity();
		assertTrue(shadowOf(app()).getNextStartedActivity().getBooleanExtra("backToLogin", false));
		assertFalse(GameActivity.libLoaded);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void nativeCrashOpensTheCrashScreenWhoseButtonClosesIt() throws Exception {
		GameActivity.onNativeCrashed();
		CrashHandler crash = (CrashHandler) AppRun.nextActivity();
		assertTrue(AppRun.texts(crash).contains("[游戏已停止运行]"));
		AppRun.withText(crash.getWindow().getDecorView(), "关闭").performClick();
		assertTrue(crash.isFinishing());
	}

	@Test
	public void imeiFallsBackAndCidIsTheChannel() {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		assertEquals("860000000000001", GameActivity.getIMEI());
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// Without a device id, getIMEI falls back to a fixed value; getCID gives the channel
		// number.
		assertEquals("1111111111", GameActivity.getIMEI());
		assertEquals("100001", GameActivity.getCID());
	}
}
