/*
 * Checks the launch path from the splash screen through LoginActivity: the splash timing, the
 * first run's unpack of the bundled game data with its progress texts, a broken zip that must
 * leave nothing behind, and the background resource check that ends by starting GameActivity. Each
 * test starts from AppRun.freshPhone, which empties the SD card, the app libs and the served
 * folder and resets the app's statics. Each test ends with AppRun.endThreads. Most waits go
 * through AppRun.waitFor, which steps the main looper by 50 ms with real time passing until the
 * condition holds, and fails after 20 s.
 */
package com.login;

import static com.fenlaria.yksg.uc.AppRun.app;
import static com.fenlaria.yksg.uc.AppRun.requested;
import static com.fenlaria.yksg.uc.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.fenlaria.gameclient.DownloadService;
import com.fenlaria.gameclient.GameActivity;
import com.fenlaria.yksg.uc.AppRun;
import com.fenlaria.yksg.uc.R;
import com.platform.PlatformLogoActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

/** Splash, the first run's unpack of the bundled game data, and the background resource check. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	/**
	 * Runs before each test so that data unpacked, singletons built or requests recorded by an
	 * earlier test cannot change what this one sees.
	 */
	@Before
	public void setUp() throws Exception {
		AppRun.freshPhone();
	}

	@After
	public void tearDown() throws Exception {
		// Quits the update-check HandlerThreads and joins the download threads, up to 20 s each,
		// so that none of them writes files or sends requests during the next test's freshPhone.
		AppRun.endThreads();
	}

	@Test
	public void splashShowsLogoThenOpensLoginAndFinishes() throws Exception {
		// The two idle steps bound the splash delay. The splash is still open after 1000 ms of
		// main-looper time and finishing after 1700 ms, so its delay must fall in that window.
		Activity logo = Robolectric.buildActivity(PlatformLogoActivity.class).setup().get();
		AppRun.idle(1000);
		assertFalse(logo.isFinishing());
		AppRun.idle(700);
		assertTrue(logo.isFinishing());
		// getNextStartedActivity consumes the recorded intent, and the test expects only the login
		// screen to have been started.
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void firstRunUnpacksGameDataOnceThenChecksForUpdates() throws Exception {
		// The watcher is added only after setup() returns, so it sees just the texts set later,
		// while waitFor runs the looper. The asserts below therefore rely on the initialising text
		// and the percentages arriving after setup.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		final List<String> loading = new ArrayList<String>();
		((TextView) login.findViewById(R.id.txt_loading)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				loading.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Recorded requests read as "host path query", so this matches any query sent to the
		// update path.
		waitFor("the update check", () -> requested("update.example /action/user/update"));

		// The list of every text seen is passed as the failure message, so a failing run shows the
		// whole sequence.
		assertTrue(loading.toString(), loading.contains("正在初始化环境。。。"));
		assertTrue(loading.toString(), loading.contains("50%"));
		assertTrue(loading.contains("100%"));
		assertTrue(((TextView) login.findViewById(R.id.book_title)).getText().length() > 0);
		// The tip shown must be one of those getQiaopiTipsFromFile returns.
		assertTrue(login.getQiaopiTipsFromFile().contains(
				((TextView) login.findViewById(R.id.qiaopi_tips)).getText().toString()));
		assertTrue(new File(LoginConnect.GAMEPATH_ASSETS, "config/version.json").exists());
		assertTrue(new File(AppRun.LIBS, "libcocos2d.so").exists());
		assertTrue(new File(AppRun.LIBS, "libgame.so").exists());
		// After the unpack the stored resource version is 1000, the same value AppRun.installed
		// writes for tests that skip the unpack.
		assertEquals(1000, LoginConnect.getInstance(app()).getResVersionCode());
		assertTrue(requested("log.first-channel.example /dot.htm act=1&"));
		assertTrue(requested("log.first-channel.example /dot.htm act=2&"));

		// a second start finds the data current and goes straight to the update check
		new File(LoginConnect.GAMEPATH_ASSETS, "config/version.json").delete();
		// Clearing the requests makes sure the checks that follow see only what the second start
		// sent.
		GameServer.clearRequests();
		Robolectric.buildActivity(LoginActivity.class).setup();
		waitFor("the second update check", () -> requested("update.example /action/user/update"));
		assertFalse(new File(LoginConnect.GAMEPATH_ASSETS, "config/version.json").exists());
		assertFalse(requested("log.first-channel.example /dot.htm act=2&"));
	}

	@Test
	public void unpackOfABrokenZipWritesNothing() throws Exception {
		// Only create() runs, which gives an activity instance on which unZipFileToDir can be
		// called directly.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		File broken = new File(AppRun.SDCARD, "broken.zip");
		// The bytes begin with the letters PK but are not a valid archive.
		Files.write(broken.toPath(), "PK not a zip".getBytes());
		File dest = new File(AppRun.SDCARD, "out");
		login.unZipFileToDir(broken.getPath(), dest.getPath() + "/");
		// The test expects the target folder not to be created at all, not even empty, when the
		// archive cannot be read.
		assertFalse(dest.exists());
	}

	@Test
	public void nothingNewChecksResourcesInTheBackgroundThenOpensTheGame() throws Exception {
		// The phone starts out installed at version 1000, so this path skips the first-run unpack.
		AppRun.installed();
		new File(LoginConnect.GAMEPATH_ASSETS, "ui").mkdirs();
		Files.write(new File(LoginConnect.GAMEPATH_ASSETS, "ui/title.txt").toPath(), "kept".getBytes());
		AppRun.delete(new File(AppRun.SERVED, "res.gameserver.example/res/config/heroes.json"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView loading = (TextView) login.findViewById(R.id.txt_loading);
		// The service is only recorded when started. nextService builds it and delivers
		// onStartCommand so the downloads actually run.
		waitFor("DownloadService", () -> shadowOf(app()).peekNextStartedService() != null);
		AppRun.nextService();
		waitFor("the game", () -> shadowOf(app()).peekNextStartedActivity() != null);

		assertEquals("检查游戏资源完整性: 2/3", loading.getText().toString());
		assertEquals(GameActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.findViewById(R.id.btn_enter).isShown());
		assertTrue(new File(DownloadService.SAVE_PATH, "download_list.csv").exists());
		assertTrue(new File(DownloadService.SAVE_PATH, "config/items.json").exists());
		assertFalse(new File(DownloadService.SAVE_PATH, "config/heroes.json").exists());
		assertFalse(requested("res.gameserver.example /res/ui/title.txt"));
		assertFalse(DownloadService.isDownloadFinish(app()));
	}
}
