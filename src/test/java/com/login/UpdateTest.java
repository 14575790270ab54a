/*
 * Exercises LoginConnect.checkUpdate and the LoginActivity flows built on it: the encrypted query,
 * the status each answer maps to, the retry dialog, the resource zip update, the APK update and
 * the input checks. Each test starts from an installed phone at resource version 1000 and steers
 * the server by writing its answer into the served folder with AppRun.serve. answer() builds that
 * JSON from the new resource version nvid, its zip link and size, the new app version avid, and
 * its APK link and size. Status codes seen here are 4 for a newer app, 0 for newer resources, 1
 * for nothing new, 3 for an unreadable or missing answer, and 2 with no network.
 */
package com.login;

import static com.fenlaria.yksg.uc.AppRun.app;
import static com.fenlaria.yksg.uc.AppRun.waitFor;
import static com.fenlaria.yksg.uc.AppRun.requested;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.Formatter;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlaria.gameclient.GameActivity;
import com.fenlaria.yksg.uc.AppRun;
import com.fenlaria.yksg.uc.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** The update check, the resource update, the APK update and LoginConnect's input checks. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * Written as host/path because AppRun.serve takes a path under the served folder. requested
	 * instead matches "host path", with a space.
	 */
	private static final String UPDATE = "update.example/action/user/update";

	@Before
	public void setUp() throws Exception {
		AppRun.freshPhone();
		AppRun.installed();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.endThreads();
	}

	private static String answer(int nvid, String upurl, long size, int avid, String aurl, long asize) {
		return "{\"r\":{\"nvid\":" + nvid + ",\"upurl\":\"" + upurl + "\",\"size\":" + size
				+ ",\"avid\":" + avid + ",\"aurl\":\"" + aurl + "\",\"asize\":" + asize
				+ ",\"force\":0,\"gold\":5,\"desc\":\"新武将登场\"}}";
	}

	/**
	 * Waits only for the first status the callback reports and returns it. Any later status is
	 * ignored.
	 */
	private static int check() throws InterruptedException {
		final List<Integer> status = new ArrayList<Integer>();
		LoginConnect.getInstance(app()).checkUpdate(app(), s -> status.add(s));
		waitFor("the update answer", () -> !status.isEmpty());
		return status.get(0);
	}

	/**
	 * Returns the newest dialog once it is showing, which lets a test wait for a dialog raised
	 * from a background result.
	 */
	private static AlertDialog dialog() throws InterruptedException {
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void updateQueryCarriesTheDesOfTheVersions() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		waitFor("the update check", () -> requested("update.example /action/user/update"));
		// The third space-separated field of the last request is its query string.
		String query = GameServer.requests().get(GameServer.requests().size() - 1).split(" ")[2];
		assertTrue(query.startsWith("p="));
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("yksg2014".getBytes())));
		// The p value is URL-decoded, then Base64-decoded, then DES/ECB/PKCS5-decrypted with the
		// key given above. vid=1000 in the plain text is the installed resource version.
		String plain = new String(des.doFinal(Base64.decode(URLDecoder.decode(query.substring(2), "utf-8"),
				Base64.DEFAULT)), "UTF-8");
		assertTrue(plain, plain.matches("cid=100001&vid=1000&avid=1&idx=\\d+&imei=.+"));
	}

	@Test
	public void answersLeadToTheirStatus() throws Exception {
		AppRun.serve(UPDATE, answer(1000, "", 0, 2, "http://update.example/a.apk", 10));
		assertEquals(4, check());
		AppRun.serve(UPDATE, answer(1001, "http://update.example/u.zip", 10, 1, "", 0));
		assertEquals(0, check());
		assertEquals("http://update.example/u.zip", LoginConnect.getInstance(app()).getUpdateLink());
		AppRun.serve(UPDATE, answer(1000, "", 0, 1, "", 0));
		assertEquals(1, check());
		AppRun.serve(UPDATE, "<html>busy</html>");
		assertEquals(3, check());

		// no answer from the main host: the backup host is asked
		AppRun.delete(new File(AppRun.SERVED, UPDATE));
		AppRun.serve("update-backup.example/action/user/update", answer(1001, "u", 10, 1, "", 0));
		GameServer.clearRequests();
		assertEquals(0, check());
		assertTrue(requested("update-backup.example /action/user/update"));
		AppRun.delete(new File(AppRun.SERVED, "update-backup.example"));
		assertEquals(3, check());

		// With no active network the status is 2.
		shadowOf((ConnectivityManager) app().getSystemService(app().CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals(2, check());
	}

	@Test
	public void failedCheckShowsTheRetryDialogWhoseRetryAsksAgain() throws Exception {
		// An answer that is not JSON makes the screen offer the retry dialog.
		AppRun.serve(UPDATE, "not json");
		Robolectric.buildActivity(LoginActivity.class).setup();
		AlertDialog retry = dialog();
		assertEquals("检测更新失败，是否重试？", message(retry));
		GameServer.clearRequests();
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the second check", () -> requested("update.example /action/user/update"));
		// The retry's failure must raise a new dialog, not leave the first one as the latest.
		waitFor("the second dialog", () -> ShadowDialog.getLatestDialog() != retry);
	}

	private static byte[] updateZip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String[][] entries = {{"assets/libs/libcocos2d.so", "engine 1001"},
				{"assets/libs/libgame.so", "game 1001"}, {"assets/config/new.json", "{}"}};
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1].getBytes());
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** The login screen once it offers the resource update the server announced. */
	private static LoginActivity offered() throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("the update offer", () -> login.findViewById(R.id.btn_update).isShown());
		return login;
	}

	@Test
	public void resourceUpdateResumesUnpacksAndOpensTheGame() throws Exception {
		byte[] zip = updateZip();
		File served = new File(AppRun.SERVED, "res.gameserver.example/u.zip");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), zip);
		AppRun.serve(UPDATE, answer(1001, "http://res.gameserver.example/u.zip", zip.length, 1, "", 0));
		// The first 40 bytes of the zip are left under DOWNLOADPATH_ZIP as 1000_1001.zip, named
		// from the installed and new versions, like a download cut short. The test expects the
		// update to complete from there.
		File part = new File(LoginConnect.DOWNLOADPATH_ZIP, "1000_1001.zip");
		part.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(part);
		out.write(zip, 0, 40);
		out.close();

		LoginActivity login = offered();
		TextView loading = (TextView) login.findViewById(R.id.txt_loading);
		// The offer text gives the size from the answer, formatted by Formatter.formatFileSize.
		assertEquals("有新版本," + Formatter.formatFileSize(app(), zip.length) + ",是否更新？",
				loading.getText().toString());
		assertEquals("新武将登场", ((TextView) login.findViewById(R.id.qiaopi_tips)).getText().toString());

		login.findViewById(R.id.btn_update).performClick();
		waitFor("the game", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(GameActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("{}", new String(Files.readAllBytes(
				new File(LoginConnect.GAMEPATH_ASSETS, "config/new.json").toPath())));
		assertArrayEquals("game 1001".getBytes(), Files.readAllBytes(new File(AppRun.LIBS, "libgame.so").toPath()));
		// After the unpack the download folder is empty, partial file included.
		assertEquals(0, new File(LoginConnect.DOWNLOADPATH_ZIP).list().length);
		assertEquals(1001, LoginConnect.getInstance(app()).getResVersionCode());
		assertEquals("资源版本:1001", ((TextView) login.findViewById(R.id.txt_version)).getText().toString());
		// A finished update sends the act=3 dot log.
		waitFor("dot log 3", () -> requested("log.first-channel.example /dot.htm act=3&"));
	}

	@Test
	public void downloadOfTheWrongSizeShowsRetryAndExit() throws Exception {
		// The served body is 5 bytes while the answer announces 999, so the downloaded size does
		// not match.
		AppRun.serve("res.gameserver.example/u.zip", "short");
		AppRun.serve(UPDATE, answer(1001, "http://res.gameserver.example/u.zip", 999, 1, "", 0));
		offered().findViewById(R.id.btn_update).performClick();
		AlertDialog failed = dialog();
		assertEquals("更新失败，请在更好的网络环境下试试吧?", message(failed));
		assertEquals("退出", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		GameServer.clearRequests();
		// The positive button retries. The test expects the zip to be requested again.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the second download", () -> requested("res.gameserver.example /u.zip"));
	}

	@Test
	public void apkUpdateDownloadsThenAsksToInstall() throws Exception {
		// The body is 13 bytes, matching the asize of 13 in the answer.
		AppRun.serve("update.example/GameClient.apk", "new apk bytes");
		AppRun.serve(UPDATE, answer(1000, "", 0, 2, "http://update.example/GameClient.apk", 13));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog offer = dialog();
		// With no wifi set up, the offer warns that the network is not wifi and gives the new
		// version and the formatted size.
		assertEquals("新版本：2\n主公使用的网络不为wifi,要马上更新吗？\n文件大小为："
				+ Formatter.formatFileSize(app(), 13), message(offer));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the install intent", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is saved as GameClient_ plus the new version, in DOWNLOADPATH, and the install
		// intent points at that file with the package-archive MIME type.
		File apk = new File(LoginConnect.DOWNLOADPATH, "GameClient_2.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals("new apk bytes", new String(Files.readAllBytes(apk.toPath())));
		assertTrue(login.isFinishing());
	}

	@Test
	public void apkOfferCancelledClosesTheScreen() throws Exception {
		AppRun.serve(UPDATE, answer(1000, "", 0, 2, "http://update.example/GameClient.apk", 13));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Declining the APK offer closes the login screen.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the screen to close", login::isFinishing);
	}

	@Test
	public void inputChecksAnswerAndTell() {
		// Rules the test expects: an account must start with a letter, use only letters and
		// digits, and be 6 to 15 characters. A password must be 6 to 15 characters, and an answer
		// 2 to 10. Each failed check shows its own toast.
		LoginConnect connect = LoginConnect.getInstance(app());
		assertTrue(connect.isEmail("zhao.yun@example.com"));
		assertFalse(connect.isEmail("zhaoyun@"));
		assertEquals("邮箱格式不对,请重新输入!", ShadowToast.getTextOfLatestToast());
		assertFalse(connect.isEmail(""));
		assertTrue(connect.isAccount("zhaoyun1"));
		assertFalse(connect.isAccount("1zhaoyun"));
		assertEquals("账号不能以数字开头，请重新输入", ShadowToast.getTextOfLatestToast());
		assertFalse(connect.isAccount("zhao_yun"));
		assertEquals("账号只能为数字或者字母", ShadowToast.getTextOfLatestToast());
		assertFalse(connect.isAccount("zhao"));
		assertEquals("账号名为6~15位字符，请重新输入", ShadowToast.getTextOfLatestToast());
		assertTrue(connect.isPassword("abc123"));
		assertFalse(connect.isPassword("abc"));
		assertEquals("密码为6~15位字符，请重新输入", ShadowToast.getTextOfLatestToast());
		assertTrue(connect.isAnswer("长坂坡"));
		assertFalse(connect.isAnswer("长"));
		assertEquals("答案长度只能为2~10", ShadowToast.getTextOfLatestToast());

		EditText account = new EditText(app());
		// The listener checks the account field when it loses focus. An empty field shows the
		// empty-account toast.
		connect.unFocusListenerCkeckAccount(account);
		account.setText("");
		account.getOnFocusChangeListener().onFocusChange(account, false);
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
	}
}
