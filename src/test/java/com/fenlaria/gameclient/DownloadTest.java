/*
 * Robolectric tests of DownloadService, the login log services and channel dot logs, run against
 * GameServer, which records each request as a line of host, path and query. Each test starts on a
 * fresh phone through AppRun, points ChannelUtils at the test application and stops background
 * threads at the end, so no download carries over into the next test. The helpers write the SD
 * card copy of the file list, start a list download, wait for its end broadcast and read which
 * resource paths were fetched.
 */
package com.fenlaria.gameclient;

import static com.fenlaria.yksg.uc.AppRun.app;
import static com.fenlaria.yksg.uc.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlaria.yksg.uc.AppRun;
import com.talletra.ChannelLoginLogService;
import com.talletra.ChannelUtils;

import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;

/** Background downloads, login logs and dot logs, each through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshPhone();
		// ChannelUtils keeps its context in a static field, so each test points it at that test's
		// fresh application.
		ChannelUtils.mContext = app();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.endThreads();
	}

	private static List<String> fetched() {
		List<String> paths = new ArrayList<String>();
		for (String request : GameServer.requests()) {
			// Only requests to the resource host count; the second space-separated part is the
			// path, so "res.gameserver.example /res/ui/title.txt" gives "/res/ui/title.txt".
			if (request.startsWith("res.gameserver.example ")) {
				paths.add(request.split(" ")[1]);
			}
		}
		return paths;
	}

	/** Starts a list download with the SD card's copy of the list as given. */
	private static void startList(String sdList) throws Exception {
		new File(DownloadService.SAVE_PATH).mkdirs();
		// The list is written where DownloadService keeps its saved copy, so each test decides
		// which version the service compares with.
		Files.write(new File(DownloadService.SAVE_PATH, DownloadService.FILE_LIST).toPath(), sdList.getBytes());
		DownloadService.startServiceToDownloadList(app());
		AppRun.nextService();
		waitFor("the download thread", () -> AppRun.logs("DownloadService").contains("start new thread to download"));
	}

	private static void waitForTheEnd() throws InterruptedException {
		waitFor("the end of the download", () -> {
			for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
				// The end of a download is a broadcast whose BROADCAST_DONE extra is -1; an intent
				// without that extra reads as 0 and does not match.
				if (sent.getIntExtra(DownloadService.BROADCAST_DONE, 0) == -1) {
					return true;
				}
			}
			return false;
		});
		// Broadcasts and logs are cleared so that a second download in the same test waits for its
		// own end marker and log lines.
		shadowOf(app()).clearBroadcastIntents();
		ShadowLog.clear();
	}

	/** Runs a list download with the SD card's copy of the list as given. */
	private static void downloadList(String sdList) throws Exception {
		startList(sdList);
		waitForTheEnd();
	}

	@Test
	public void fileForTheGameIsDownloadedAndItsImageRefreshed() throws Exception {
		AppRun.game();
		shadowOf(app()).clearStartedServices();
		GameActivity.addFileToDownload("ui/title.txt");
		AppRun.nextService();
		waitFor("the refresh", () -> AppRun.logs("Cocos2dxHelper").contains("nativeNotifyToRefreshImage ui/title.txt"));
		// The file is saved under SAVE_PATH at its own relative path, and no temp_ prefixed file
		// is left next to it.
		assertEquals("三国志\n", new String(Files.readAllBytes(new File(DownloadService.SAVE_PATH, "ui/title.txt").toPath()), "UTF-8"));
		assertFalse(new File(DownloadService.SAVE_PATH, "ui/temp_title.txt").exists());
		waitForTheEnd();
		// A single-file download does not mark the list as finished.
		assertFalse(DownloadService.isDownloadFinish(app()));
	}

	@Test
	public void fileAskedForWhileTheListDownloadsIsFetchedAndRefreshed() throws Exception {
		AppRun.game();
		synchronized (GameServer.class) { // the server answers nothing while this is held
			AppRun.nextService();
			waitFor("the download thread", () -> AppRun.logs("DownloadService").contains("start new thread to download"));
			// This request reaches the service while the list thread is still held up by the
			// server.
			GameActivity.addFileToDownload("ui/title.txt");
			AppRun.nextService();
			waitFor("the file request", () -> AppRun.logs("DownloadService").contains("add file to download"));
		}
		waitFor("the refresh", () -> AppRun.logs("Cocos2dxHelper").contains("nativeNotifyToRefreshImage ui/title.txt"));
	}

	@Test
	public void olderSdListIsReplacedAndExistingFilesSkipped() throws Exception {
		new File(DownloadService.SAVE_PATH, "config").mkdirs();
		Files.write(new File(DownloadService.SAVE_PATH, "config/items.json").toPath(), "kept".getBytes());
		// The saved list has version 0, which is older than the server's, so it is replaced;
		// items.json already exists locally and is not fetched again, which leaves two requests.
		downloadList("name,0\n1,old,1,config,old.json\n");
		assertEquals("[/res/config/heroes.json, /res/ui/title.txt]", fetched().toString());
		assertTrue(DownloadService.isDownloadFinish(app()));
		assertFalse(DownloadService.getShowDownload(app()));
	}

	@Test
	public void emptySdListLeftByACutCopyIsReplaced() throws Exception {
		// An empty list file, such as a cut-short copy leaves behind, is replaced, and all three
		// listed resources are fetched.
		downloadList("");
		assertEquals("[/res/config/items.json, /res/config/heroes.json, /res/ui/title.txt]", fetched().toString());
	}

	@Test
	public void currentSdListIsKeptAndPathsOutsideTheSaveFolderRefused() throws Exception {
		// With version 1 the saved list is used as it is: the entry whose folder is .. is refused,
		// only title.txt is fetched, and the list is not marked finished.
		downloadList("name,1\n1,evil,1,..,evil.txt\n2,title,1,ui,title.txt\n");
		assertEquals("[/res/ui/title.txt]", fetched().toString());
		assertFalse(new File(new File(DownloadService.SAVE_PATH).getParentFile(), "evil.txt").exists());
		assertFalse(DownloadService.isDownloadFinish(app()));
	}

	@Test
	public void stopEndsTheDownloadAfterTheCurrentFileAndALaterOneRunsWhole() throws Exception {
		String list = "name,1\n1,items,1,config,items.json\n2,heroes,1,config,heroes.json\n3,title,1,ui,title.txt\n";
		synchronized (GameServer.class) { // the server answers nothing while this is held
			startList(list);
			Robolectric.buildService(DownloadService.class,
					new Intent(app(), DownloadService.class).putExtra(DownloadService.INTENT_KEY_STOP, 3410))
					.create().startCommand(0, 1);
			waitFor("the stop", () -> AppRun.logs("DownloadService").contains("stop download"));
		}
		waitForTheEnd();
		// Only the file being fetched when the stop arrived was downloaded; a new download of the
		// same list then fetches all three files.
		assertEquals("[/res/config/items.json]", fetched().toString());
		downloadList(list);
		assertEquals("[/res/config/items.json, /res/config/heroes.json, /res/ui/title.txt]", fetched().toString());
	}

	@Test
	public void loginLogUrlsAreSentInOrderAndEmptyOnesIgnored() throws Exception {
		AppRun.game();
		shadowOf(app()).clearStartedServices();
		GameActivity.loginLogByUrl("");
		// An empty URL starts no service.
		assertNull(shadowOf(app()).getNextStartedService());
		GameActivity.loginLogByUrl("http://log.first-channel.example/login?step=1");
		GameActivity.loginLogByUrl("http://log.first-channel.example/login?step=2");
		Intent first = shadowOf(app()).getNextStartedService();
		Intent second = shadowOf(app()).getNextStartedService();
		assertEquals(ChannelLoginLogService.class.getName(), first.getComponent().getClassName());
		// Both intents go to one ChannelLoginLogService instance in the order they were started,
		// and the server must receive step 1 before step 2.
		ServiceController<ChannelLoginLogService> service =
				Robolectric.buildService(ChannelLoginLogService.class, first).create().startCommand(0, 1);
		service.withIntent(second).startCommand(0, 2);
		waitFor("both logs", () -> GameServer.requests().size() >= 2);
		assertEquals("[log.first-channel.example /login step=1, log.first-channel.example /login step=2]",
				GameServer.requests().toString());

		LoginLogService once;
		synchronized (GameServer.class) { // the server answers nothing while this is held
			long start = System.currentTimeMillis();
			once = Robolectric.buildService(LoginLogService.class,
					new Intent().putExtra(LoginLogService.LOGIN_LOG_TYPE_STR, "http://log.first-channel.example/login?step=3"))
					.create().startCommand(0, 3).get();
			// Returning within 5 s while the server cannot answer shows that the request is not
			// sent on the main thread.
			assertTrue("the log was sent on the main thread", System.currentTimeMillis() - start < 5000);
		}
		waitFor("the log service to stop", () -> shadowOf(once).isStoppedBySelf());
		assertTrue(GameServer.requests().contains("log.first-channel.example /login step=3"));
	}

	private static String dotLog(int act) throws InterruptedException {
		// Requests are cleared first so that the first one recorded is this dot log.
		GameServer.clearRequests();
		ChannelUtils.doDotLog(act);
		waitFor("the dot log", () -> !GameServer.requests().isEmpty());
		return GameServer.requests().get(0);
	}

	@Test
	public void dotLogsGoToTheChannelsLogHost() throws Exception {
		// sid is the MD5 of the MAC followed by the text macsid, written as 32 lower-case hex
		// digits with leading zeros kept.
		String sid = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest((ChannelUtils.getMac() + "macsid").getBytes("UTF-8"))));
		ShadowBuild.setModel("MI 2S+");
		// Query values are URL-encoded, so the model "MI 2S+" is sent as MI+2S%2B.
		assertEquals("log.first-channel.example /dot.htm act=4&gid=100&qn=100001&mac="
				+ URLEncoder.encode(ChannelUtils.getMac(), "UTF-8") + "&ii=0&gt=android15&ua=MI+2S%2B&sid=" + sid
				+ "&fid=0", dotLog(4));

		// Changing the game_channel metadata while the app runs changes the log host and the qn
		// value of the next dot log.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
				.applicationInfo.metaData.putInt("game_channel", 200100);
		assertTrue(dotLog(5).startsWith("log.second-channel.example /dot.htm act=5&gid=100&qn=uc&"));
	}
}
