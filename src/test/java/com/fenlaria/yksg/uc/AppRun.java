package com.fenlaria.yksg.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlaria.gameclient.GameActivity;
import com.login.LoginConnect;
import com.sina.weibo.sdk.auth.WeiboAuth;

import cn.uc.gamesdk.UCGameSDK;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;

/**
 * Does the system's part for runs and tests: a phone with its SD card in, the game servers' stand-in
 * serving a folder, and starting what the app asks to start.
 */
public class AppRun {

	/**
	 * Made absolute once at class load, so every user of these paths sees the same folder.
	 */
	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	public static final File SERVED = new File("target/served").getAbsoluteFile();
	/**
	 * Deleted by freshPhone, so a test has the libraries only after installed().
	 */
	public static final File LIBS = new File("/data/data/com.fenlaria.yksg.uc/libs");

	/** A fresh phone: empty SD card and app libs, statics as in a new process, server serving a copy of stubs/server. */
	public static void freshPhone() throws Exception {
		// SERVED is rebuilt from stubs/server, so files a test serves or deletes never outlive it
		// or touch stubs/server.
		delete(SDCARD);
		delete(LIBS);
		delete(SERVED);
		copy(new File("stubs/server"), SERVED);
		SDCARD.mkdirs();
		// The SD card must be mounted before checkGameChannel below reads its paths.
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Tests share one JVM, so statics keep a previous test's values unless they are reset
		// here.
		GameActivity.libLoaded = false;
		LoginConnect.CHANNEL_STRING = "";
		LoginConnect.BASE_PATH_ = "";
		// Singletons are nulled so the next getInstance builds one bound to this test's
		// application.
		setStatic("com.login.LoginConnect", "loginConnectInstance", null);
		setStatic("com.platform.PlatformManager", "mPlatformManager", null);
		setStatic("com.fenlaria.sns.SinaWBApi", "sinaWBApi", null);
		setStatic("com.fenlaria.sns.WechatApi", "wechatApi", null);
		setStatic("com.login.LoginActivity", "mUnzipHandler", null);
		setStatic("com.login.LoginActivity", "qiaopiHandler", null);
		// as the app does before anything else, so DownloadService takes the SD card's paths
		LoginConnect.checkGameChannel(app());
		// The download queue and flags are set only after checkGameChannel, so a previous test's
		// queue or stop flag never reaches this test.
		setStatic("com.fenlaria.gameclient.DownloadService", "mDownloadThreadRunning", false);
		setStatic("com.fenlaria.gameclient.DownloadService", "mStopDownload", false);
		setStatic("com.fenlaria.gameclient.DownloadService", "mDownloadList", new java.util.LinkedList<Object>());
		setStatic("com.fenlaria.gameclient.DownloadService", "mRefreshList", new java.util.HashMap<Object, Object>());
		UCGameSDK.defaultSDK().loginSid = null;
		UCGameSDK.defaultSDK().paidOrder = null;
		UCGameSDK.defaultSDK().exitCode = -703;
		WeiboAuth.authorizeResult = null;
		// clearRequests makes requested() see only this test's requests.
		GameServer.start(SERVED);
		GameServer.clearRequests();
	}

	/**
	 * Ends the threads the app leaves running (update checks, which it never quits, and downloads),
	 * so that none acts in the next test.
	 */
	public static void endThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Update-check threads are found by name. They are quit first, because they never end
			// on their own.
			if (thread instanceof HandlerThread && thread.getName().equals("AsyncRunnable")) {
				((HandlerThread) thread).quit();
				// Waits at most 20 s and then moves on without failing.
				thread.join(20000);
			} else if (thread.getClass().getName().endsWith("DownloadService$DownloadThread")) {
				// Download threads are only waited for, not stopped; they must end by themselves
				// within 20 s.
				thread.join(20000);
			}
		}
	}

	/** The state after a first run: data of game_zip_version unpacked and the libraries copied. */
	public static void installed() throws Exception {
		new File(LoginConnect.GAMEPATH_ASSETS).mkdirs();
		new File(LoginConnect.DOWNLOADPATH).mkdirs();
		// Version 1000 is what update answers are compared against; an nvid of 1000 means nothing
		// new.
		LoginConnect.getInstance(app()).setVersionCode(1000);
		LIBS.mkdirs();
		// Files.copy fails when the target exists. installed() must therefore run once per fresh
		// phone, and game() already calls it.
		for (String lib : new String[] {"libcocos2d.so", "libgame.so"}) {
			File from = new File("target/native/game/libs", lib);
			Files.copy(from.toPath(), new File(LIBS, lib).toPath());
		}
	}

	/** The game screen as LoginActivity opens it after a first run. */
	public static ActivityController<GameActivity> game() throws Exception {
		installed();
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(GameActivity.class).setup();
	}

	/** The messages logged under a tag, e.g. what the stand-ins were handed. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** What the app posted to the native game through Cocos2dxHelper.nativePostNotification. */
	public static List<String> posted() {
		List<String> posted = new ArrayList<String>();
		for (String message : logs("Cocos2dxHelper")) {
			// The prefix is stripped. For example, "nativePostNotification wechat_sendback
			// send_success" yields "wechat_sendback send_success".
			if (message.startsWith("nativePostNotification ")) {
				posted.add(message.substring("nativePostNotification ".length()));
			}
		}
		return posted;
	}

	/** Whether the server stand-in got a request that starts with "host path". */
	public static boolean requested(String hostAndPath) {
		// Requests read "host path query", so a prefix such as "update.example
		// /action/user/update" matches any query.
		for (String request : GameServer.requests()) {
			if (request.startsWith(hostAndPath)) {
				return true;
			}
		}
		return false;
	}

	/** Writes a file the server stand-in serves as http://host/path. */
	public static void serve(String hostAndPath, String body) throws IOException {
		// "update.example/action/user/update" maps to SERVED/update.example/action/user/update. An
		// existing file is overwritten.
		File file = new File(SERVED, hostAndPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body.getBytes("UTF-8"));
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the next activity the app started, or null when it started none. */
	public static Activity nextActivity() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// Intents without a component, such as the APK install intent, are consumed and give null.
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Creates the next service the app started and hands it the intent. */
	public static Service nextService() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null) {
			return null;
		}
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Service.class);
		// Start flags 0 and start id 1, as for a first start.
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}

	/** Runs the main looper, real time passing, until the condition holds; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// The 20 s limit is wall-clock time. Each round advances the looper 50 ms and sleeps 20
		// ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(50);
		}
	}

	/** Lets ms of the main looper's time pass, and a little real time for background threads. */
	public static void idle(long ms) throws InterruptedException {
		// idleFor advances the paused main looper's clock; the sleep lets real background threads
		// make progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(20);
	}

	/** The texts a screen shows, its visible TextViews in order. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** The shown view whose text is text, as a person finds a button. */
	public static View withText(View view, String text) {
		// Depth-first, returning the first match. A view inside a hidden group is never shown, so
		// it never matches.
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden views and everything under them are skipped. Empty TextViews add nothing, e.g.
		// "[50%][Loading]".
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append('[').append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	public static void setStatic(String className, String field, Object value) throws Exception {
		java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static void delete(File file) {
		// listFiles gives null for plain files and missing paths, so any File may be passed.
		// Failed deletes are ignored.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			// Targets must not exist yet; freshPhone deletes SERVED first.
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}
}
