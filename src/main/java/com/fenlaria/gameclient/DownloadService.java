/*
 * Downloads game resource files from a fixed server into SAVE_PATH on a background thread, driven
 * by intents. A list-type intent starts a DownloadThread that copies the CSV list out of the app
 * assets when the asset copy has a newer version, queues each listed file missing on disk, and
 * fetches the queue one file at a time. A file-type intent pushes one path onto the front of the
 * same queue and records it, so native code is told to refresh it once it arrives. The queue and
 * the refresh map are static and guarded by locks. Progress goes out as broadcasts, and two
 * SharedPreferences flags record whether to show the download dialog and whether the whole list is
 * done.
 */
package com.fenlaria.gameclient;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.login.Logger;
import com.login.LoginConnect;
import com.login.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxHelper;

public class DownloadService extends IntentService {
	private static final String TAG = DownloadService.class.getSimpleName();

	public static final String SAVE_PATH = LoginConnect.GAMEPATH_ASSETS;
	private static final String SERVER_DOMAIN = "http://res.gameserver.example/res/";
	public static final String FILE_LIST = "download_list.csv";

	public static final String INTENT_KEY_TYPE = "type";
	public static final String INTENT_KEY_PATH = "path";
	public static final String INTENT_KEY_STOP = "stop";
	public static final int INTENT_VALUE_CSV = 1110;
	public static final int INTENT_VALUE_FILE = 2110;
	public static final int INTENT_VALUE_STOP = 3410;

	public static final String BROADCAST_DONE = "done";
	public static final String BROADCAST_ALL = "all";

	class DownloadInfo {
		public String mFileName;

		// ends with "/"
		public String mFilePath;
	}

	/**
	 * Shared by all instances. onHandleIntent sets mDownloadThreadRunning before starting a
	 * thread, so an intent handled right after it sees the flag and does not start a second
	 * thread.
	 */
	private static boolean mDownloadThreadRunning = false;
	private static boolean mStopDownload = false;
	// shared by every instance: a thread started by an earlier instance may still be running
	private static LinkedList<DownloadInfo> mDownloadList = new LinkedList<DownloadInfo>();
	private static Object mDownloadListLock = new Object();
	/**
	 * Keyed by path plus file name, e.g. "ui/" + "icon.png" gives "ui/icon.png". Holds files
	 * requested one by one whose arrival must be reported to native code.
	 */
	private static HashMap<String, DownloadInfo> mRefreshList = new HashMap<String, DownloadInfo>();
	private static Object mRefreshListLock = new Object();
	/**
	 * Progress for the current run: mNumberDone counts list files found on disk plus downloaded
	 * files that were not requested one by one; mNumberAll counts CSV rows with five fields.
	 */
	private int mNumberDone = 0;
	private int mNumberAll = 0;
	/**
	 * A template reused for every progress broadcast; its action is the class name, which
	 * receivers must filter on.
	 */
	private Intent mBroadcastIntent = new Intent(DownloadService.class.getName());

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public DownloadService() {
		this(DownloadService.class.getName());
	}

	/**
	 * Creates a IntentService. Invoked by your subclass's constructor.
	 * 
	 * @param name
	 *            Used to name the worker thread, important only for debugging.
	 */
	public DownloadService(String name) {
		super(name);
	}

	class DownloadThread extends Thread {
		private boolean mIsDownloadFromCsv;

		/**
		 * True makes run rebuild the queue from the CSV first; false only drains what addFile
		 * queued.
		 */
		DownloadThread(boolean isDownloadFromCsv) {
			mIsDownloadFromCsv = isDownloadFromCsv;
		}

		@Override
		public void run() {
			// when start download, hide download progressdialog
			setShowDownload(false);
			// Each early return and the normal end clear this flag again, so a later intent can
			// start a new thread.
			mDownloadThreadRunning = true;

			if (mIsDownloadFromCsv) {
				if (!initDownloadList()) {
					mDownloadThreadRunning = false;
					return;
				}
			}

			HttpClient httpClient = initNetwork();
			if (httpClient == null) {
				mDownloadThreadRunning = false;
				return;
			}

			boolean result;
			DownloadInfo info;
			while (!checkDownlistIsEmpty()) {
				info = getAndRemoveInfoFromDownloadList();
				// Null means the queue was emptied between the empty check and the take, so the
				// loop checks again.
				if (info == null) {
					continue;
				}

				result = downloadFile(httpClient, info);
				if (result) {
					Log.d(TAG, "File " + info.mFileName + " Download Done!!!");

					// A file requested on its own is reported to native code instead of being
					// counted, so the done count stays tied to the list total.
					if (!checkAndNotifyToRefresh(info)) {
						mNumberDone++;
					}
				} else {
					Log.d(TAG, "File " + info.mFileName + " Download Fail!!!");
				}

				// notify to main activity
				sendBroadcastToActivity(mNumberDone, mNumberAll);

				// The stop flag is read only after a file finishes, so a stop request waits for
				// the current transfer.
				if (mStopDownload) {
					break;
				}
			}
			// Only list runs that reached every counted file mark the list finished.
			if (mIsDownloadFromCsv && mNumberDone >= mNumberAll) {
				setDownloadFinish(true);
			}
			// Both values at -1 tell receivers the thread has ended.
			sendBroadcastToActivity(-1, -1);

			mDownloadThreadRunning = false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Intents without the stop extra get 0 and fall through to the type check.
			int stopDownload = intent.getIntExtra(INTENT_KEY_STOP, 0);
			if (stopDownload == INTENT_VALUE_STOP) {
				// stop download
				mStopDownload = true;
				Log.d(TAG, "stop download");
				return;
			} else {
				int type = intent.getIntExtra(INTENT_KEY_TYPE, 0);
				if (type == INTENT_VALUE_CSV) {
					// download all resources
					if (!mDownloadThreadRunning) {
						mDownloadThreadRunning = true;
						mStopDownload = false;
						(new DownloadThread(true)).start();
						Log.d(TAG, "start new thread to download");
					} else {
						Log.d(TAG, "already downloading");
					}
				} else if (type == INTENT_VALUE_FILE) {
					// add one resources and download it
					String filePath = intent.getStringExtra(INTENT_KEY_PATH);
					// The file is queued before the running check, so a thread that is already
					// running takes it next.
					addFile(filePath);

					if (!mDownloadThreadRunning) {
						mDownloadThreadRunning = true;
						mStopDownload = false;
						(new DownloadThread(false)).start();
						Log.d(TAG,
								"add file and start new thread to download");
					} else {
						Log.d(TAG, "add file to download");
					}
				}
			}
		}
	}

	/**
	 * Splits at the last slash: "ui/icons/a.png" gives path "ui/icons/" and file "a.png". A path
	 * with no slash, or with its only slash at index 0, is ignored.
	 */
	public void addFile(String filePath) {
		int lastIndex = filePath.lastIndexOf("/");
		if (lastIndex > 0) {
			String path = filePath.substring(0, lastIndex + 1);
			String file = filePath.substring(lastIndex + 1, filePath.length());

			DownloadInfo info = new DownloadInfo();
			info.mFileName = file;
			info.mFilePath = path;

			addInfoToDownloadListFront(info);
			addToRefreshList(info);
		}
	}

	private boolean checkFileExists(String path, String fileName) {
		boolean result = false;

		// path is joined to SAVE_PATH by plain concatenation, so it ends with "/" as DownloadInfo
		// expects.
		File fullPath = new File(SAVE_PATH + path);
		File file = new File(fullPath, fileName);
		if (file.exists()) {
			result = true;
		}

		return result;
	}

	void addInfoToDownloadListFront(DownloadInfo info) {
		synchronized (mDownloadListLock) {
			// Inserting at index 0 lets single requests jump ahead of the list files.
			mDownloadList.add(0, info);
		}
	}

	void addInfoToDownloadListEnd(DownloadInfo info) {
		synchronized (mDownloadListLock) {
			mDownloadList.add(info);
		}
	}

	DownloadInfo getAndRemoveInfoFromDownloadList() {
		DownloadInfo info = null;
		synchronized (mDownloadListLock) {
			if (!mDownloadList.isEmpty()) {
				// poll takes from the head, so front insertions are served first.
				info = mDownloadList.poll();
			}
		}
		return info;
	}

	boolean checkDownlistIsEmpty() {
		boolean result = false;
		synchronized (mDownloadListLock) {
			result = mDownloadList.isEmpty();
		}
		return result;
	}

	int getDownloadListNumber() {
		int number = 0;
		synchronized (mRefreshListLock) {
			number = mDownloadList.size();
		}
		return number;
	}

	void addToRefreshList(DownloadInfo info) {
		synchronized (mRefreshListLock) {
			String key = info.mFilePath + info.mFileName;

			mRefreshList.put(key, info);
		}
	}

	/**
	 * Ensures a current CSV exists in SAVE_PATH, then queues each missing file and sets the
	 * counters. Returns false if any read or copy fails, and the thread then ends without
	 * downloading.
	 */
	private boolean initDownloadList() {
		boolean result = true;
		boolean needCopy = false;
		InputStream apkInputStream = null;
		BufferedReader apkBuffReader = null;
		BufferedReader sdBuffReader = null;
		try {
			File sdCsvFile = new File(SAVE_PATH + FILE_LIST);
			if (!sdCsvFile.exists()) {
				needCopy = true;
			} else {
				int ApkVersion = 0;
				int SdVersion = -1;
				String ApkLine = null;
				String SdLine = null;
				// check version if need download
				apkInputStream = getResources().getAssets().open(FILE_LIST);
				apkBuffReader = new BufferedReader(new InputStreamReader(
						apkInputStream));
				ApkLine = apkBuffReader.readLine();
				// The first line is expected as "name,version". If it doesn't split into two parts
				// or doesn't parse, ApkVersion stays 0.
				String[] checkSplit = ApkLine.split(",");
				if (checkSplit.length == 2) {
					try {
						ApkVersion = Integer.parseInt(checkSplit[1]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				sdBuffReader = new BufferedReader(new FileReader(sdCsvFile));
				SdLine = sdBuffReader.readLine();
				// an empty list (a copy cut short) has no version line and is copied again
				checkSplit = SdLine == null ? new String[0] : SdLine.split(",");
				if (checkSplit.length == 2) {
					try {
						SdVersion = Integer.parseInt(checkSplit[1]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				// SdVersion starts at -1, so an unreadable SD version always loses to an asset
				// version of 0 or more; e.g. asset "v,7" against SD "v,5" gives 7 > 5 and a copy.
				if (ApkVersion > SdVersion) {
					// apk version > sd version
					needCopy = true;
				}

			}
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} finally {
			try {
				if (sdBuffReader != null) {
					sdBuffReader.close();
				}
				if (apkBuffReader != null) {
					apkBuffReader.close();
				}
				if (apkInputStream != null) {
					apkInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (result == false) {
			return false;
		}

		if (needCopy) {
			// Cleared first so a new list counts as unfinished until its rows are checked below.
			setDownloadFinish(false);

			InputStream inputStream = null;
			FileOutputStream fileOutStream = null;
			try {
				inputStream = getResources().getAssets().open(FILE_LIST);
				if (inputStream != null) {
					File sdDir = new File(SAVE_PATH);
					if (!sdDir.exists()) {
						sdDir.mkdirs();
					}

					File file = new File(SAVE_PATH + FILE_LIST);
					if (!file.exists()) {
						file.createNewFile();
					}

					// FileOutputStream truncates the existing file, so the old list is replaced
					// entirely.
					fileOutStream = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int i = 0;
					while ((i = inputStream.read(buffer)) != -1) {
						fileOutStream.write(buffer, 0, i);
					}
				}

			} catch (FileNotFoundException e) {
				result = false;
				e.printStackTrace();
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			} finally {
				try {
					if (fileOutStream != null) {
						fileOutStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (result == false) {
				return false;
			}
		}

		// Reset on each run so counts from an earlier list do not carry over.
		mNumberDone = 0;
		mNumberAll = 0;
		BufferedReader buffReader = null;
		try {
			File file = new File(SAVE_PATH + FILE_LIST);

			buffReader = new BufferedReader(new FileReader(file));

			// Skips the version line read above.
			buffReader.readLine();
			String line = null;
			while ((line = buffReader.readLine()) != null) {
				String[] splits = line.split(",");
				// Only five-field rows count: field 3 is the directory and field 4 the file name,
				// e.g. "a,b,c,ui,icon.png" gives "ui/" and "icon.png". Other rows are neither
				// queued nor counted.
				if (splits.length == 5) {
					String path = splits[3] + "/";
					String fileName = splits[4];

					if (checkFileExists(path, fileName)) {
						// exists, skip it
						Log.d(TAG,
								"File " + fileName + " exists, SKIP!!!!");
						mNumberDone++;
					} else {
						Log.d(TAG, "File " + fileName
								+ " not exists, DOWNLOAD!!!!");

						DownloadInfo info = new DownloadInfo();
						info.mFilePath = path;
						info.mFileName = fileName;
						addInfoToDownloadListEnd(info);
					}
					mNumberAll++;
				}
			}

			// When every file is already on disk, the queue stays empty and the run ends at once
			// with the list marked finished.
			if (mNumberDone >= mNumberAll) {
				setDownloadFinish(true);
			}
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} finally {
			try {
				if (buffReader != null) {
					buffReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns null when Tools.isConnect reports no network. The thread then exits without sending
	 * the final -1 broadcast.
	 */
	private HttpClient initNetwork() {
		HttpClient httpClient = null;
		if (!(Tools.isConnect(this))) {
			Logger.w("no net");
		} else {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, Tools.TIME_OUT_DUR);
			HttpConnectionParams.setSoTimeout(params, Tools.SO_TIME_OUT_DUR);
			httpClient = new DefaultHttpClient(params);
			// Set cmwap
			if (Tools.isCmwap(this)) {

				HttpHost host = new HttpHost("10.0.0.172", 80, "http");
				httpClient.getParams().setParameter("http.route.default-proxy",
						host);
			}
		}

		return httpClient;
	}

	/**
	 * Returns true at once when the file is already present, which covers a file both queued from
	 * the list and requested on its own. Otherwise fetches SERVER_DOMAIN plus path plus name.
	 */
	private boolean downloadFile(HttpClient httpClient, DownloadInfo info) {
		boolean result = false;

		if (checkFileExists(info.mFilePath, info.mFileName)) {
			result = true;

		} else {
			String urlString = SERVER_DOMAIN + info.mFilePath + info.mFileName;
			HttpGet get = new HttpGet(urlString);
			try {
				// Canonical checks on both target names stop a path containing ".." from writing
				// outside SAVE_PATH.
				if (!isInsideSavePath(new File(SAVE_PATH + info.mFilePath,
						info.mFileName))
						|| !isInsideSavePath(new File(SAVE_PATH
								+ info.mFilePath, "temp_" + info.mFileName))) {
					Log.d(TAG, "File " + info.mFileName
							+ " is outside of save path");
					return false;
				}

				HttpResponse response = httpClient.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode >= 400) {
					// Consuming the error body frees the connection for the shared client, which
					// is reused for the next file.
					EntityUtils.consume(response.getEntity());
					return false;
				}

				File path = new File(SAVE_PATH + info.mFilePath);
				if (!path.exists()) {
					path.mkdirs();
				}

				// create temp file
				File dlFile = new File(SAVE_PATH + info.mFilePath, "temp_"
						+ info.mFileName);
				if (!dlFile.exists()) {
					dlFile.createNewFile();
				}

				InputStream is = response.getEntity().getContent();
				FileOutputStream fos = new FileOutputStream(dlFile);
				try {
					if (is != null) {
						byte[] buffer = new byte[1024];
						int i = 0;
						while ((i = is.read(buffer)) != -1) {
							fos.write(buffer, 0, i);
						}
					}

					fos.flush();
				} finally {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				}

				// rename the temp file to file
				File file = new File(SAVE_PATH + info.mFilePath, info.mFileName);
				dlFile.renameTo(file);

				result = true;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; an empty SAVE_PATH means the working
	 * directory. The separator is appended so base "/x/res" does not accept "/x/res2/a".
	 */
	private static boolean isInsideSavePath(File file) throws IOException {
		String base = new File(SAVE_PATH.length() == 0 ? "." : SAVE_PATH)
				.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Removing the key means each requested file is reported only once. Returns true only for
	 * files that came through addFile.
	 */
	boolean checkAndNotifyToRefresh(DownloadInfo info) {
		boolean result = false;
		synchronized (mRefreshListLock) {
			String key = info.mFilePath + info.mFileName;
			if (mRefreshList.containsKey(key)) {
				mRefreshList.remove(key);
				Cocos2dxHelper.nativeNotifyToRefreshImage(key);
				result = true;
			}
		}
		return result;
	}

	void sendBroadcastToActivity(int done, int all) {
		mBroadcastIntent.putExtra(BROADCAST_DONE, done);
		mBroadcastIntent.putExtra(BROADCAST_ALL, all);
		// a copy each time: the thread goes on changing mBroadcastIntent while receivers read it
		sendBroadcast(new Intent(mBroadcastIntent));
	}

	/**
	 * run writes false at its start; getShowDownload returns true until that first write.
	 */
	private void setShowDownload(boolean show) {
		SharedPreferences sp = this.getSharedPreferences("DownloadService",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("show_download", show);
		editor.commit();
	}

	private void setDownloadFinish(boolean downloadFinish) {
		SharedPreferences sp = this.getSharedPreferences("DownloadService",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("download_finish", downloadFinish);
		editor.commit();
	}

	public static boolean getShowDownload(Context cxt) {
		SharedPreferences sp = cxt.getSharedPreferences("DownloadService",
				Context.MODE_PRIVATE);
		// Defaults to true when no download has ever started.
		return sp.getBoolean("show_download", true);
	}

	public static boolean isDownloadFinish(Context cxt) {
		SharedPreferences sp = cxt.getSharedPreferences("DownloadService",
				Context.MODE_PRIVATE);
		// Defaults to false until a list run has checked or fetched every listed file.
		return sp.getBoolean("download_finish", false);
	}

	/**
	 * Both helpers only start the service; the work happens in onHandleIntent.
	 */
	public static void startServiceToDownloadList(Context cxt) {
		Intent intent = new Intent(cxt, DownloadService.class);
		intent.putExtra(INTENT_KEY_TYPE, INTENT_VALUE_CSV);
		cxt.startService(intent);
	}

	public static void startServiceToDownloadFile(Context cxt, String filePath) {
		Intent intent = new Intent(cxt, DownloadService.class);
		intent.putExtra(INTENT_KEY_TYPE, INTENT_VALUE_FILE);
		intent.putExtra(INTENT_KEY_PATH, filePath);
		cxt.startService(intent);
	}
}
