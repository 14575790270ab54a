/*
 * Checks the helpers that the login jobs rest on: how Tools reads the network kind and the SD
 * card, what CopyFile returns, and how XZip reports progress. network() sets a connected
 * NetworkInfo of the given type and extra info as the active network on the Robolectric
 * ConnectivityManager, so Tools reads it as the phone's connection. Each test starts from
 * AppRun.freshPhone, with the SD card mounted.
 */
package com.login;

import static com.fenlaria.yksg.uc.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.fenlaria.yksg.uc.AppRun;
import com.login.utils.CopyFile;
import com.login.utils.XZip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The rules the login jobs rest on: network kind, SD card, copying and unpacking the game data. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshPhone();
	}

	private static void network(int type, String extraInfo) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED);
		// The extra info carries the access point name, here cmwap, cmnet or uniwap, which isCmwap
		// is checked against.
		shadowOf(info).setExtraInfo(extraInfo);
		shadowOf((ConnectivityManager) app().getSystemService(app().CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}

	@Test
	public void cmwapIsAMobileWapConnectionAndWifiIsWifi() {
		network(ConnectivityManager.TYPE_MOBILE, "cmwap");
		assertTrue(Tools.isCmwap(app()));
		assertFalse(Tools.isWifiEnabled(app()));
		network(ConnectivityManager.TYPE_MOBILE, "cmnet");
		assertFalse(Tools.isCmwap(app()));
		// Even with a WAP-looking name, a wifi connection is not cmwap and does count as wifi, so
		// the connection type matters as well as the name.
		network(ConnectivityManager.TYPE_WIFI, "uniwap");
		assertFalse(Tools.isCmwap(app()));
		assertTrue(Tools.isWifiEnabled(app()));
	}

	@Test
	public void loginWithoutSdCardTellsThePlayerAndStops() {
		// This overrides the mounted state set by freshPhone. The test expects onCreate alone to
		// show the toast and not to create the assets folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		assertEquals("请插入SD卡", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(LoginConnect.GAMEPATH_ASSETS).exists());
		assertFalse(new Tools().cheakSD(login));
		// Called with a null message, the test requires only that this does not throw.
		Logger.e(Tools.class, null);
	}

	@Test
	public void copyAnswersCopiedThenAlreadyThereThenFailed() throws Exception {
		final List<Integer> done = new ArrayList<Integer>();
		String dir = AppRun.SDCARD.getPath();
		// A first copy returns a positive value. The listener's last progress value equals the
		// copied file's length, so progress is counted in bytes.
		assertTrue(CopyFile.copy(app(), "game.zip", dir, "game.zip", (max, progress) -> done.add(progress)) > 0);
		assertEquals((int) new File(dir, "game.zip").length(), (int) done.get(done.size() - 1));
		// With the target already present the result is 0, and with a missing asset it is
		// negative. Both calls pass a null listener.
		assertEquals(0, CopyFile.copy(app(), "game.zip", dir, "game.zip", null));
		assertTrue(CopyFile.copy(app(), "missing.zip", dir, "missing.zip", null) < 0);

		final List<String> unpacked = new ArrayList<String>();
		// The bundled game.zip holds six entries, and the listener is called once per entry with
		// the count so far and the total, from 1/6 to 6/6.
		XZip.UnZipFolder(dir + "/game.zip", dir + "/data/", (max, progress) -> unpacked.add(progress + "/" + max));
		assertEquals("[1/6, 2/6, 3/6, 4/6, 5/6, 6/6]", unpacked.toString());
		assertTrue(new File(dir, "data/libs/libgame.so").exists());
	}
}
