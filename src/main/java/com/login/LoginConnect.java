/*
 * Checks a remote server for newer game resources and a newer APK, and also holds the login form
 * checks, small file helpers and alarm scheduling the client uses. checkGameChannel fills the
 * static channel, host and storage paths from manifest metadata. checkUpdate then starts a
 * background thread whose runnable calls update; update sends an encrypted query, fills the shared
 * UpdateMsg, stores both links in preferences and reports a result code to the listener. The
 * resource version is kept as JSON in a text file under DOWNLOADPATH, so the paths need to be set
 * before versions are read. One instance per process keeps the first context it was given.
 */
package com.login;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlaria.yksg.uc.R;
import com.talletra.ChannelUtils;
import com.login.utils.DESUtils;
import com.login.utils.IUpdateListener;
import com.login.utils.UpdateMsg;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginConnect {

	/**
	 * Set on each checkUpdate call and read later on the background thread when the result code is
	 * reported.
	 */
	private IUpdateListener iUpdateListener = null;
	/**
	 * A single object reused by every update check; each successful reply overwrites its fields,
	 * and getUpdateMsg hands out this same instance.
	 */
	private UpdateMsg updateMsg = new UpdateMsg();
	private Context appContext;
	/**
	 * Resource version reported when no stored version can be read.
	 */
	public static final int DefaultVersion = 999;
	public static final Boolean USE_SDCARD = true;
	public static final String DEFAULT_CHANNEL_STRING = "default_channel";
	/**
	 * Replaced from the game_zip_version manifest entry in checkGameChannel.
	 */
	public static int GameZipVersion = 1000;
	private Pattern pattern;
	private Pattern ptNum;
	public static final String CONFIG = "Config";
	public static final String APK_NAME = "GameClient";
	/**
	 * Empty until checkGameChannel runs; it is sent as cid in the update query and becomes part of
	 * every storage path.
	 */
	public static String CHANNEL_STRING = "";
	/**
	 * checkGameChannel switches this between the staging and production hosts depending on the
	 * game_test manifest flag.
	 */
	public static String BASE_HOST = "http://update.example";
	public static String BASE_PATH_ = "";
	public static String DOWNLOADPATH = "";
	public static String DOWNLOADPATH_ZIP = "";
	public static String DOWNLOADPATH_UNZIP = "";
	public static String GAMEPATH = "";
	public static String GAMEPATH_ASSETS = "";

	public static final int MODE_ALERT = 323;

	private LoginConnect(Context appContext) {
		this.appContext = appContext;
	}

	private static LoginConnect loginConnectInstance = null;

	/**
	 * Lazily creates the singleton; the context passed on the first call is kept for good, and
	 * contexts passed later are ignored.
	 */
	public synchronized static LoginConnect getInstance(Context appContext) {
		if (null == loginConnectInstance) {
			loginConnectInstance = new LoginConnect(appContext);
		}
		return loginConnectInstance;
	}

	/**
	 * Verify version
	 * */

	public void checkUpdate(Context context, IUpdateListener iListener) {
		// Stored before the network check so the background update can reach the listener.
		iUpdateListener = iListener;
		if (!Tools.isConnect(context)) {
			Logger.w("no net");
			if (null != iListener) {
				// Code 2 is reported synchronously on the caller's thread when there is no
				// network; every other code comes from the background thread.
				iListener.onUpdateReturned(2);
			}
		} else {
			final AsyncRunnable asyncRunnable = new AsyncRunnable(context, AsyncRunnable.UPDATE);
			// The runnable runs inside onLooperPrepared, so the network request runs on the new
			// thread and not on the caller's.
			HandlerThread handlerThread = new HandlerThread("AsyncRunnable") {
				@Override
				protected void onLooperPrepared() {
					super.onLooperPrepared();
					asyncRunnable.run();
				}
			};
			handlerThread.start();
		}
	}

	/**
	 * Builds the query, encrypts it, and requests it from BASE_HOST. Result codes are 4 (newer
	 * APK), 0 (newer resources only), 1 (up to date) and 3 (reply unreadable). The backup host is
	 * tried only when no entity comes back at all.
	 */
	private void update(Context context) {
		if (!Tools.isConnect(context)) {
			Logger.w("no network");
		} else {
			// idx carries the current time, so each query string differs even with the same
			// versions.
			String paramString = "cid=" + CHANNEL_STRING + "&vid="
					+ getResVersionCode() + "&avid=" + getApkVersionCode()
					+ "&idx=" + System.currentTimeMillis() + "&imei="
					+ ChannelUtils.getImei();
			String encrypted = DESUtils.encrypt(paramString);
			HttpEntity httpEntity = Tools.connectToURL(context, BASE_HOST
					+ "/action/user/update?p="
					+ encode_url(encrypted, "utf-8"));
			if (null != httpEntity) {
				try {
					String resultString = EntityUtils.toString(httpEntity);
					if (!TextUtils.isEmpty(resultString) && null != context) {
						Logger.d("update:" + resultString);
						JSONObject resultObject = new JSONObject(resultString)
								.getJSONObject("r");
						updateMsg.nvid = resultObject.getInt("nvid");
						updateMsg.updateUrl = resultObject.getString("upurl");
						// Each link is also saved to preferences so it can be read later through
						// getUpdateLink without a new request.
						setUpdateLink(updateMsg.updateUrl);
						updateMsg.sizeBytes = resultObject.getLong("size");
						updateMsg.size = Formatter
								.formatFileSize(appContext,
										resultObject.getInt("size"));
						Logger.d("updateMsg.size:" + updateMsg.size
								+ " ,getVersionCode:" + getResVersionCode()
								+ " ,updateMsg.updateUrl:"
								+ updateMsg.updateUrl);

						updateMsg.a_nvid = resultObject.getInt("avid");
						updateMsg.a_updateUrl = resultObject.getString("aurl");
						setApkUpdateLink(updateMsg.a_updateUrl);
						updateMsg.a_sizeBytes = resultObject.getLong("asize");
						updateMsg.a_size = Formatter
								.formatFileSize(appContext,
										resultObject.getInt("asize"));
						Logger.d("updateMsg.a_size:" + updateMsg.a_size
								+ " ,getApkVersionCode:" + getApkVersionCode()
								+ " ,updateMsg.a_updateUrl:"
								+ updateMsg.a_updateUrl);

						updateMsg.isForceUpdate = resultObject
								.getInt("force") == 1;
						updateMsg.earnGold = resultObject.getInt("gold");
						updateMsg.noticeStr = resultObject.getString("desc");

						// The APK check comes first. For example, with an installed versionCode of
						// 10 and avid 11, code 4 is reported even if nvid is also newer.
						if (getApkVersionCode() < updateMsg.a_nvid) {
							if (null != iUpdateListener) {
								iUpdateListener.onUpdateReturned(4);
							}
						} else {
							if (getResVersionCode() < updateMsg.nvid) {
								if (null != iUpdateListener) {
									iUpdateListener.onUpdateReturned(0);
								}
							} else {
								if (null != iUpdateListener) {
									iUpdateListener.onUpdateReturned(1);
								}
							}
						}
						// Returning here skips the code-3 report below; an empty body or any
						// caught exception falls through to it.
						return;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Logger.e("ParseExceptionupdate:" + e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Logger.e("IOExceptionupdate:" + e.getMessage());
				} catch (JSONException e) {
					Logger.e("JSONExceptionupdate:" + e.getMessage());
				}
				if (null != iUpdateListener) {
					iUpdateListener.onUpdateReturned(3);
				}
			} else {
				// Reached only when Tools.connectToURL returned null.
				updateForBackup(context);
			}
		}
	}

	/**
	 * Repeats update against the fixed backup host with the same query and reply handling. It
	 * catches every exception and reports code 3 whenever no usable reply arrives, including when
	 * this request also returns nothing.
	 */
	private void updateForBackup(Context context) {
		if (!Tools.isConnect(context)) {
			Logger.w("no network---backup");
		} else {
			String paramString = "cid=" + CHANNEL_STRING + "&vid="
					+ getResVersionCode() + "&avid=" + getApkVersionCode()
					+ "&idx=" + System.currentTimeMillis() + "&imei="
					+ ChannelUtils.getImei();
			String encrypted = DESUtils.encrypt(paramString);
			HttpEntity httpEntity = Tools.connectToURL(
					context,
					"http://update-backup.example" + "/action/user/update?p="
							+ encode_url(encrypted, "utf-8"));
			if (null != httpEntity) {
				try {
					String resultString = EntityUtils.toString(httpEntity);
					if (!TextUtils.isEmpty(resultString) && null != context) {
						Logger.d("update---backup:" + resultString);
						JSONObject resultObject = new JSONObject(resultString)
								.getJSONObject("r");
						updateMsg.nvid = resultObject.getInt("nvid");
						updateMsg.updateUrl = resultObject.getString("upurl");
						setUpdateLink(updateMsg.updateUrl);
						updateMsg.sizeBytes = resultObject.getLong("size");
						updateMsg.size = Formatter
								.formatFileSize(appContext,
										resultObject.getInt("size"));
						Logger.d("---backup updateMsg.size:" + updateMsg.size
								+ " ,getVersionCode:" + getResVersionCode()
								+ " ,updateMsg.updateUrl:"
								+ updateMsg.updateUrl);

						updateMsg.a_nvid = resultObject.getInt("avid");
						updateMsg.a_updateUrl = resultObject.getString("aurl");
						setApkUpdateLink(updateMsg.a_updateUrl);
						updateMsg.a_sizeBytes = resultObject.getLong("asize");
						updateMsg.a_size = Formatter
								.formatFileSize(appContext,
										resultObject.getInt("asize"));
						Logger.d("updateMsg.a_size:" + updateMsg.a_size
								+ " ,getApkVersionCode:" + getApkVersionCode()
								+ " ,updateMsg.a_updateUrl:"
								+ updateMsg.a_updateUrl);

						updateMsg.isForceUpdate = resultObject
								.getInt("force") == 1;
						updateMsg.earnGold = resultObject.getInt("gold");
						updateMsg.noticeStr = resultObject.getString("desc");

						if (getApkVersionCode() < updateMsg.a_nvid) {
							if (null != iUpdateListener) {
								iUpdateListener.onUpdateReturned(4);
							}
						} else {
							if (getResVersionCode() < updateMsg.nvid) {
								if (null != iUpdateListener) {
									iUpdateListener.onUpdateReturned(0);
								}
							} else {
								if (null != iUpdateListener) {
									iUpdateListener.onUpdateReturned(1);
								}
							}
						}
						return;
					}
				} catch (Exception e) {
					Logger.e("---backup JSONExceptionupdate:" + e.getMessage());
				}
			}
			if (null != iUpdateListener) {
				iUpdateListener.onUpdateReturned(3);
			}

		}
	}

	/**
	 * Dispatches background work by type; UPDATE is the only type handled.
	 */
	private class AsyncRunnable implements Runnable {
		public static final int UPDATE = 0;
		private Context context;
		private WeakReference<Context> reference;
		private int type;

		public AsyncRunnable(Context context, int type) {
			this.context = context;
			reference = new WeakReference<Context>(context);
			this.type = type;
		}

		private void update() {
			// getInstance returns the existing singleton here, so the strong context only matters
			// if none exists yet; update receives the weakly held context, which can be null.
			getInstance(context).update(reference.get());
		}

		@Override
		public void run() {
			switch (type) {
			case UPDATE:
				update();
				break;
			}
		}
	}

	/**
	 * Returns false for null or empty input without a toast; otherwise it shows a toast when the
	 * whole string fails the address pattern.
	 */
	public boolean isEmail(String strEmail) {
		if (null != strEmail && !"".equals(strEmail)) {
			String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
			Pattern p = Pattern.compile(strPattern);
			Matcher m = p.matcher(strEmail);
			if (!m.matches()) {
				showToast("邮箱格式不对,请重新输入!");
			}
			return m.matches();
		}
		return false;
	}

	/**
	 * Checks run in order and only the first failure shows a toast: empty, then letters and digits
	 * only, then length 6 to 15, then a first character that is not a digit. For example,
	 * "1abcdef" passes the first three and fails the last.
	 */
	public boolean isAccount(String accountString) {
		boolean isResult = false;
		pattern = Pattern.compile("^[a-zA-Z0-9]+$");
		// Matches any whole string whose first character is not a digit.
		ptNum = Pattern.compile("[^0-9](.)*");
		Matcher matcherA = pattern.matcher(accountString);
		Matcher mcNum = ptNum.matcher(accountString);
		if (TextUtils.isEmpty(accountString)) {
			showToast("账号不能为空");
		} else if (!matcherA.matches()) {
			showToast("账号只能为数字或者字母");
		} else if (!(accountString.length() <= 15 && accountString.length() >= 6)) {
			showToast("账号名为6~15位字符，请重新输入");
		} else if (!mcNum.matches()) {
			showToast("账号不能以数字开头，请重新输入");
		} else {
			isResult = true;
		}

		return isResult;
	}

	/**
	 * Same checks as isAccount except for the leading-digit rule; both reassign the shared pattern
	 * field on every call.
	 */
	public boolean isPassword(String key) {
		boolean isResult = false;
		pattern = Pattern.compile("^[a-zA-Z0-9]+$");
		Matcher matcherPwd = pattern.matcher(key);
		if (TextUtils.isEmpty(key)) {
			showToast("密码不能为空");
		} else if (!matcherPwd.matches()) {
			showToast("密码只能为数字或者字母");
		} else if (!(key.length() <= 15 && key.length() >= 6)) {
			showToast("密码为6~15位字符，请重新输入");
		} else {
			isResult = true;
		}
		return isResult;
	}

	/**
	 * Any characters are accepted; only emptiness and a length of 2 to 10 are checked.
	 */
	public boolean isAnswer(String answerString) {
		boolean isResult = false;
		if (TextUtils.isEmpty(answerString)) {
			showToast("答案不能为空");
		} else if (!(answerString.length() <= 10 && answerString.length() >= 2)) {
			showToast("答案长度只能为2~10");
		} else {
			isResult = true;
		}
		return isResult;
	}

	/**
	 * Validates when the field loses focus, only to show a toast; the boolean result is discarded.
	 * Setting this replaces any earlier focus listener on the same field, which also applies to
	 * the three methods below.
	 */
	public void unFocusListenerCkeckAccount(final EditText editText) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					isAccount(editText.getText().toString());
				}
			}
		});
	}

	public void unFocusListenerCkeckEmail(final EditText editText) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					isEmail(editText.getText().toString());
				}
			}
		});
	}

	public void unFocusListenerCkeckPwd(final EditText editText) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					isPassword(editText.getText().toString());
				}
			}
		});
	}

	public void unFocusListenerCkeckAnswer(final EditText editText) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					isAnswer(editText.getText().toString());
				}
			}
		});
	}

	/**
	 * Returns every line followed by "\r\n", including the last one. A missing file gives an empty
	 * string, and a read error gives whatever was read before it.
	 */
	public static String readTxtFile(File filename) {
		String str = "";
		try {
			FileReader file = new FileReader(filename);
			BufferedReader reader = new BufferedReader(file);
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					str = str + line + "\r\n";
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Reads the whole file byte by byte, decodes it as GB2312 and expects a JSON array of objects,
	 * each with a "msg" string. Any read or parse error, including an object without "msg", makes
	 * it return null rather than a partial list.
	 */
	public ArrayList<String> readTipsTxt(File file_) {
		ArrayList<String> listString = new ArrayList<String>();
		try {

			InputStream in = new FileInputStream(file_.getAbsolutePath());
			ByteArrayBuffer bb = new ByteArrayBuffer(500);
			int current = 0;
			while ((current = in.read()) != -1) {
				bb.append(current);
			}
			String strJsonGet = EncodingUtils.getString(bb.toByteArray(),
					"GB2312");
			in.close();
			JSONArray jsonArray = new JSONArray(strJsonGet);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String _string = jsonObject.getString("msg");
				if (null != _string) {
					listString.add(_string);
				}
			}
			return listString;

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens the file in read-write mode and writes from offset zero, one byte per char via
	 * writeBytes. IO errors are caught and printed inside, so the declared IOException is not
	 * thrown from the write itself.
	 */
	public static void writeTxtFile(File filename, String newStr)
			throws IOException {
		String content = newStr + "\r\n";
		RandomAccessFile randomFile = null;
		try {
			randomFile = new RandomAccessFile(filename, "rw");
			randomFile.writeBytes(content);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != randomFile) {
				try {
					randomFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public UpdateMsg getUpdateMsg() {
		return updateMsg;
	}

	/**
	 * Creates the download directory and an empty file on first use and returns 999. An empty or
	 * non-JSON file throws a JSONException that is caught, which also leaves 999. Otherwise it
	 * returns the stored "version".
	 */
	public int readVersionCode() {
		int version = DefaultVersion;
		File downloadDir = new File(DOWNLOADPATH);
		File file = new File(DOWNLOADPATH + appContext.getPackageName() + ".txt");
		try {
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			} else {
				String content = readTxtFile(file);
				JSONObject jsonObject = new JSONObject(content);
				if (!TextUtils.isEmpty(content) && jsonObject.has("version")) {
					version = jsonObject.getInt("version");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Writes {"version":N} for readVersionCode to read back; for example, setVersionCode(1005)
	 * makes later reads return 1005.
	 */
	public void setVersionCode(int _version) {
		try {
			File file = new File(DOWNLOADPATH + appContext.getPackageName()
					+ ".txt");
			JSONObject jObject = new JSONObject();
			jObject.put("version", _version);
			writeTxtFile(file, jObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getResVersionCode() {
		return readVersionCode();
	}

	/** get version name of apk */
	public String getApkVersion() {
		// Falls back to "100" when the package lookup fails.
		String version = "100";
		try {
			PackageManager manager = appContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					appContext.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	/** get version code of apk */
	public int getApkVersionCode() {
		// Falls back to 0 on failure, which makes any positive avid from the server count as
		// newer.
		int versionCode = 0;
		try {
			PackageManager manager = appContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					appContext.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * commit writes synchronously, so the link is on disk before update reports its result code.
	 */
	private void setUpdateLink(String appLink) {
		appContext.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE).edit()
				.putString("updateLink", appLink).commit();
	}

	public String getUpdateLink() {
		return appContext.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE).getString("updateLink", "");
	}
	
	private void setApkUpdateLink(String appLink) {
		appContext.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE).edit()
				.putString("a_updateLink", appLink).commit();
	}
	
	public String getApkUpdateLink() {
		return appContext.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE).getString("a_updateLink", "");
	}

	public void showToast(String msg) {
		Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Copies one byte at a time until end of stream; closing the input stream is left to the
	 * caller.
	 */
	public byte[] inputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}

	public void disableEnter(EditText editText) {
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// soft keyboard actions deliver no key event
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Same parsing as readTipsTxt but from the bundled raw resource. A read error leaves the text
	 * empty, so the JSON parse then fails and the method returns null.
	 */
	public ArrayList<String> readRawFileString() {
		ArrayList<String> listString = new ArrayList<String>();
		InputStream in = appContext.getResources().openRawResource(R.raw.tips);
		ByteArrayBuffer bb = new ByteArrayBuffer(500);
		int current = 0;
		String strJsonGet = "";
		try {
			while ((current = in.read()) != -1) {
				bb.append(current);
			}
			strJsonGet = EncodingUtils.getString(bb.toByteArray(), "GB2312");
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			JSONArray jsonArray = new JSONArray(strJsonGet);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String _string = jsonObject.getString("msg");
				if (null != _string) {
					listString.add(_string);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listString = null;
		}

		return listString;
	}

	/**
	 * Returns -1 for negative or reversed bounds. Otherwise both ends are inclusive: with 1 and 6,
	 * Math.random()*6+1 lies in [1,7), and the cast gives 1 to 6.
	 */
	public static int getRandom(int start, int end) {
		if ((start > end) || (start < 0) || (end < 0)) {
			return -1;
		}
		return (int) (Math.random() * (end - start + 1) + start);
	}

	/**
	 * get Available memory on SDCard 获取SD卡剩余空间大小
	 */
	public static long getSDCardAvailMemorySize() {
		// 得到外置储存卡（sd卡）的状态
		String status = Environment.getExternalStorageState();
		// Stays -1 when external storage is not mounted, so callers can tell that case apart from
		// zero free bytes.
		long size = -1;
		// 判断sd卡是否存在
		boolean sdCardExist = status.equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			// 得到路径
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			// 得到block的大小
			long blocSize = stat.getBlockSize();
			// 得到block的个数
			long availaBlock = stat.getAvailableBlocks();
			// For example, 4096-byte blocks with 1000 available give 4,096,000 bytes.
			size = blocSize * availaBlock;
		}
		return size;
	}// 以上是获取SD卡容量的方法

	/**
	 * Cancels any pending MODE_ALERT alarm, then schedules the AlertService with the given mode
	 * for delayTime milliseconds from now; a delay of 15000 fires about 15 seconds later. RTC
	 * alarms do not wake a sleeping device.
	 */
	public void alertByNotification(int mode, long delayTime) {
		cancelForNotification(MODE_ALERT);
		long timeTemp = System.currentTimeMillis();
		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(appContext, AlertService.class);
		intent.putExtra("mode", mode);

		// The mode doubles as the request code, so each mode has its own PendingIntent, and
		// FLAG_CANCEL_CURRENT replaces any earlier one for that mode.
		PendingIntent pendingIntent = PendingIntent.getService(appContext, mode, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC, timeTemp + delayTime, pendingIntent);
	}

	/**
	 * Reads the stored delay in milliseconds, defaulting to 15000 when none has been saved.
	 */
	private long getRecoverEnergyDelay() {
		return appContext.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE).getLong("energyDelay",
						15000L);
	}

	/**
	 * Rebuilds the PendingIntent with the same service and request code used when scheduling, so
	 * the alarm manager cancels the alarm registered for that mode.
	 */
	private void cancelForNotification(int mode) {
		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(appContext, AlertService.class);
		intent.putExtra("mode", mode);
		PendingIntent pendingIntent = PendingIntent.getService(appContext, mode, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	public void cancelForGame() {
		cancelForNotification(AlertService.MODE_ENERGY);
		cancelForNotification(AlertService.MODE_GIFT);
		cancelForNotification(AlertService.MODE_MARKET);
		cancelForNotification(AlertService.MODE_POWER);
		cancelForNotification(AlertService.MODE_UNLOGIN);
	}

	/**
	 * Empty or null input gives an empty string; an unsupported charset name gives null.
	 */
	public static String encode_url(String value, String charset) {
		String str = null;
		if (TextUtils.isEmpty(value)) {
			str = "";
			return str;
		}
		try {
			str = URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}

	/**
	 * Fills the channel only while it is still empty, so later calls keep the first result.
	 * Without metadata the channel stays "default_channel". Bundle.getInt returns 0 for a missing
	 * key, so metadata lacking game_channel gives channel "0".
	 */
	public static void checkGameChannel(Context pContext) {
		if (pContext != null) {
			if (CHANNEL_STRING == null || CHANNEL_STRING.length() <= 0) {
				CHANNEL_STRING = LoginConnect.DEFAULT_CHANNEL_STRING;
				try {
					if (pContext != null && pContext.getPackageManager() != null) {
						ApplicationInfo appInfo = pContext.getPackageManager().getApplicationInfo(
								pContext.getPackageName(), PackageManager.GET_META_DATA);
						if (appInfo != null) {
							if (appInfo.metaData != null) {
								CHANNEL_STRING = appInfo.metaData.getInt("game_channel") + "";
								GameZipVersion = appInfo.metaData.getInt("game_zip_version");
							}
						}
						boolean isTest = appInfo != null && appInfo.metaData != null
								&& appInfo.metaData.getBoolean("game_test");
						if (isTest) {
							BASE_HOST = "http://staging.example";
						} else {
							BASE_HOST = "http://update.example";
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Rebuilds every storage path when the base path does not yet mention the channel. For
			// channel 7, BASE_PATH_ becomes "/.com.gameclient.yksg.7" and DOWNLOADPATH becomes
			// that path under external storage plus "/update/".
			if (CHANNEL_STRING != null && CHANNEL_STRING.length() > 0
					&& (BASE_PATH_ == null || !BASE_PATH_.contains(CHANNEL_STRING))) {
				BASE_PATH_ = "/.com.gameclient.yksg." + CHANNEL_STRING;
				DOWNLOADPATH = Environment.getExternalStorageDirectory().getPath() + BASE_PATH_
						+ "/update/";
				DOWNLOADPATH_ZIP = Environment.getExternalStorageDirectory().getPath()
						+ BASE_PATH_ + "/update/zip/";
				DOWNLOADPATH_UNZIP = Environment.getExternalStorageDirectory().getPath() + BASE_PATH_
						+ "/update/unzip/";
				GAMEPATH = Environment.getExternalStorageDirectory().getPath() + BASE_PATH_
						+ "/";
				GAMEPATH_ASSETS = Environment.getExternalStorageDirectory().getPath() + BASE_PATH_
						+ "/assets/";
			}

			Log.e("555", "CHANNEL_STRING=" + CHANNEL_STRING);
			Log.e("555", "BASE_HOST=" + BASE_HOST);
			// Fallback so the paths are never left empty when no channel could be set above.
			if (BASE_PATH_ == null || BASE_PATH_.length() <= 0) {
				BASE_PATH_ = "/.com.gameclient.yksg." + DEFAULT_CHANNEL_STRING;
				DOWNLOADPATH = Environment.getExternalStorageDirectory().getPath() + BASE_PATH_
						+ "/update/";
				DOWNLOADPATH_ZIP = Environment.getExternalStorageDirectory().getPath()
						+ BASE_PATH_ + "/update/zip/";
				DOWNLOADPATH_UNZIP = Environment.getExternalStorageDirectory().getPath() + BASE_PATH_
						+ "/update/unzip/";
				GAMEPATH = Environment.getExternalStorageDirectory().getPath() + BASE_PATH_
						+ "/";
				GAMEPATH_ASSETS = Environment.getExternalStorageDirectory().getPath() + BASE_PATH_
						+ "/assets/";
			}
		}
	}
}
