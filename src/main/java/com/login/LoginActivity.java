/*
 * Runs the game client's launch screen. After a title animation it unpacks the bundled game.zip if
 * that archive is newer than the recorded resource version. It then asks LoginConnect whether a
 * resource update or a new APK is needed, downloads and unpacks what is required, and finally
 * starts GameActivity. Slow work runs off the UI thread: an AsyncTask for downloads, and a plain
 * thread or that task's worker for native unzip. Results come back through myHandler, whose
 * message codes act as the screen's state machine. The static qiaopiHandler and mUnzipHandler hold
 * this screen's views so that the static doUpdateProgress can reach them, and they are cleared in
 * onDestroy or gotoGame so a later screen builds its own.
 */
package com.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlaria.gameclient.DownloadService;
import com.fenlaria.gameclient.GameActivity;
import com.fenlaria.yksg.uc.R;
import com.talletra.ChannelUtils;
import com.login.utils.CopyFile;
import com.login.utils.FileUtil;
import com.login.utils.IUpdateListener;
import com.login.utils.UnzipCallBack;
import com.login.utils.UpdateMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 登录画面
 * 
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Mode passed to DownloadTask: MODE_DOWNLOAD_APK uses a modal ProgressDialog and installs the
	 * file when done, MODE_DOWNLOAD_UPDATE drives the inline progress bar and unpacks the
	 * downloaded zip.
	 */
	private final int MODE_DOWNLOAD_APK = 0;
	private final int MODE_DOWNLOAD_UPDATE = 1;
	/**
	 * Message code for unzip progress queued to mUnzipHandler by doUpdateProgress and removed
	 * again by stopUpdate.
	 */
	private static final int UNZIP_UPDATE_PROGRESS = 34935;
	/**
	 * 20 × 1024 × 1024 = 20,971,520 bytes; a resource update larger than this shows the extra size
	 * warning while it is being unpacked.
	 */
	private static final long BYTES_TOOMORE = 1024 * 1024 * 20;
	private SharedPreferences mSharedPreferences = null;
	private SharedPreferences.Editor editor;
	private LinearLayout llMain;
	private TextSwitcher txtSwitcher;

	private RelativeLayout rlUpdateAction;
	private Button btnFinish, btnUpdate;
	private Button btnEnter;
	private TextView txtTips0, txtTips1;
	private ProgressBar loadingBar;
	private ProgressBar progressBar;
	private HistoryScroll mHistoryScroll;
	private TextView txtLoading;
	private RelativeLayout llUpdate;
	private TextView  txtVersion;
	private ImageView imageTitle;
	private ArrayList<String> tips = new ArrayList<String>();
	private UpdateMsg mUpdateMsg;
	private TextView mFakeDownloadTip;
	private TextView txtQiaopitips;

	private TextView txtToomoreTips;
	/**
	 * Acquired in onResume and released in onPause, so the acquire and release counts stay paired
	 * while the screen is in front.
	 */
	private PowerManager.WakeLock mWakeLock;
	static {
		// 加载连接 NDK编译的动态库文件
		System.loadLibrary("unzip");
	}

	/**
	 * Created with the activity so setupViews can start the tip rotation right away.
	 */
	private TipHandler mTipHandler = new TipHandler();

	/**
	 * Server-reported size of the resource zip; DownloadTask compares the local file length with
	 * it to choose between done, resume and restart.
	 */
	private long sizeBytes;
	/**
	 * Server-reported size of the APK, used the same way as sizeBytes for MODE_DOWNLOAD_APK.
	 */
	private long a_sizeBytes;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginConnect.checkGameChannel(this);
		// doUnzip later reads ChannelUtils.mContext to copy the bundled archive, so it must be set
		// before any unzip starts.
		ChannelUtils.mContext = getApplicationContext();
		ChannelUtils.doDotLog(ChannelUtils.DOT_POSITION_QDCG);
		if (getWindow() != null) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// When the game's native libraries are already loaded in this process, the login flow is
		// skipped entirely and none of the views below are created.
		if (GameActivity.libLoaded) {
			gotoGame();
			return;
		}

		setContentView(R.layout.login);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = mSharedPreferences.edit();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		Tools tools = new Tools();
		// The rest of the setup runs only when Tools.cheakSD accepts the storage; otherwise no
		// view is bound and no flow starts.
		if (tools.cheakSD(this)) {
			// The asset directory must exist before tips.txt is read from it and before the first
			// unzip writes into it.
			File file = new File(LoginConnect.GAMEPATH_ASSETS);
			if (!file.exists())
				file.mkdirs();
			getTipsArray();
			setupViews();

			// The title animation starts the whole flow: its end posts message 1001 one second
			// later.
			platTitleBg();
			LoginConnect.getInstance(this).cancelForGame();
			
		// Kept static, so a new one is built only if none exists; onDestroy clears it so the next
		// screen binds its own progress views.
		if(mUnzipHandler == null)
			mUnzipHandler = new UnzipHandler(progressBar, txtLoading);
		}

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Releases the lock taken in onResume; the tip rotator is paused too and restarted on
		// resume.
		if(mWakeLock != null)
			mWakeLock.release();
		if(qiaopiHandler != null){
			qiaopiHandler.stop();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		mWakeLock.acquire();
		if(qiaopiHandler != null){
			qiaopiHandler.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// cancel(true) interrupts the worker, but bytes already written stay on disk, so the next
		// attempt resumes from the file's current length.
		if (mDownloadTask != null) {
			boolean ret = mDownloadTask.cancel(true);
			Logger.d("stop DownloadTask:" + ret);
		}

		if (mAsyncCopyData != null) {
			boolean ret = mAsyncCopyData.cancel(true);
			Logger.d("stop DownloadTask:" + ret);
		}

		// Stops the tip loop, which otherwise reposts itself every 5 seconds.
		mTipHandler.removeMessages(0);
		// The receiver may already have unregistered itself after its end signal; the flag
		// prevents a second unregister.
		if (mReceiverRegisted) {
			unregisterReceiver(mReceiver);
			mReceiverRegisted = false;
		}
		// the static handlers hold this screen's views: a new login screen makes its own
		if (qiaopiHandler != null) {
			qiaopiHandler.stop();
			qiaopiHandler = null;
		}
		mUnzipHandler = null;
	}

	/**
	 * 设置界面参数
	 * 
	 * 
	 */
	private void setupViews() {

		txtVersion = (TextView) findViewById(R.id.txt_version);
		// Shows the version recorded by LoginConnect; message 1007 replaces it with the new
		// version after an update is installed.
		txtVersion.setText("资源版本:"+LoginConnect.getInstance(this).getResVersionCode());
		loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
		// 启动画面
		imageTitle = (ImageView) findViewById(R.id.image_title);

		llMain = (LinearLayout) findViewById(R.id.ll_main);

		txtSwitcher = (TextSwitcher) findViewById(R.id.txtSwitcher);
		txtSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_up_in));
		txtSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_up_out));
		// Starts the random-tip loop in TipHandler; showTips clears any pending tick first, so
		// only one loop runs.
		mTipHandler.showTips();
		txtTips0 = (TextView) findViewById(R.id.tips0);
		txtTips1 = (TextView) findViewById(R.id.tips1);
		// Selecting the views lets marquee scrolling run if the layout enables it.
		txtTips0.setSelected(true);
		txtTips1.setSelected(true);

		llUpdate = (RelativeLayout) findViewById(R.id.ll_update);

		txtLoading = (TextView) findViewById(R.id.txt_loading);
		progressBar = (ProgressBar) findViewById(R.id.download_progress);
		rlUpdateAction = (RelativeLayout) findViewById(R.id.rl_update_action);
		btnFinish = (Button) rlUpdateAction.findViewById(R.id.btn_finish);
		btnUpdate = (Button) rlUpdateAction.findViewById(R.id.btn_update);
		btnFinish.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);

		btnEnter = (Button) rlUpdateAction.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(this);
		// The enter button stays hidden until BackgroundDownloadMsgReceiver reports progress, and
		// it lets the player skip the wait.
		btnEnter.setVisibility(View.GONE);

		mFakeDownloadTip = (TextView) findViewById(R.id.fake_download_tip);
		// Html.fromHtml renders the font tag, so the highlighted word appears in red.
		mFakeDownloadTip.setText(Html
				.fromHtml("建议通过<font color='#FF0000'>WIFI</font>下载资源后进入游戏，以获得最优体验，可跳过检测直接进入游戏，相应资源会在后台加载"));
		mHistoryScroll = (HistoryScroll) findViewById(R.id.history_scroll);
		txtQiaopitips = (TextView) findViewById(R.id.qiaopi_tips);
		txtQiaopitips.setVisibility(View.GONE);
		txtToomoreTips = (TextView) findViewById(R.id.toomore_tips);
		txtToomoreTips.setVisibility(View.GONE);
		txtSwitcher.setVisibility(View.GONE);
	}

	/**
	 * 按键监听
	 */
	@Override
	public void onClick(final View v) {
		// btn_update uses the file name and size that checkUpdate's status-0 branch stored; that
		// same branch posts the message that reveals this button.
		switch (v.getId()) {
		case R.id.btn_update:
			txtLoading.setBackgroundResource(R.drawable.login_silver);
			// Hiding the buttons keeps the download from being started twice.
			rlUpdateAction.setVisibility(View.INVISIBLE);
			mDownloadTask = new DownloadTask(MODE_DOWNLOAD_UPDATE,
					new File(LoginConnect.DOWNLOADPATH_ZIP),
					mUpdateMsg.fileName, sizeBytes);
			mDownloadTask.execute(LoginConnect.getInstance(this)
					.getUpdateLink());
			break;
		case R.id.btn_finish:
			finish();
			break;
		case R.id.btn_enter:
			gotoGame();
			break;
		}
	}

	/**
	 * Stops the tip overlay, makes sure the native libraries sit in the app's private libs folder,
	 * then starts GameActivity and closes this screen.
	 */
	private void gotoGame() {
		if (qiaopiHandler != null) {
			qiaopiHandler.stopAndHide();
			qiaopiHandler = null;
		}
		if(txtToomoreTips != null){
			txtToomoreTips.setVisibility(View.GONE);
		}

		// Both libraries are copied only when libcocos2d.so is missing; libgame.so is not checked
		// on its own.
		if (!new File("/data/data/" + getPackageName() + "/libs/libcocos2d.so")
				.exists()) {
			FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS
					+ "libs/libcocos2d.so", "/data/data/" + getPackageName()
					+ "/libs/libcocos2d.so");
			FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS + "libs/libgame.so",
					"/data/data/" + getPackageName() + "/libs/libgame.so");
		}

		startActivity(new Intent(LoginActivity.this, GameActivity.class));
		finish();
	}

	public void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * 判断是否有版本需要更新
	 */
	public void checkUpdate() {

		loadingBar.setVisibility(View.VISIBLE);
		txtLoading.setText("检测更新中，请稍候...");
		// LoginConnect reports a status code; statuses 0, 1 and 4 are turned into myHandler
		// messages, so their view changes happen in handleMessage.
		LoginConnect.getInstance(this).checkUpdate(this,
				new IUpdateListener() {

					@Override
					public void onUpdateReturned(int updateStatus) {
						Message message = myHandler.obtainMessage();
						switch (updateStatus) {
						case 0: // 有资源更新
							message.what = 0;
							myHandler.sendMessage(message);
							mUpdateMsg = LoginConnect.getInstance(
									LoginActivity.this).getUpdateMsg();
							// Example: resource version 12 and nvid 15 give "12_15.zip"; the
							// download resumes into a file of this name, so a partial file is
							// reused only for the same version pair.
							mUpdateMsg.fileName = ""
									+ LoginConnect.getInstance(
											LoginActivity.this)
											.getResVersionCode() + "_"
									+ mUpdateMsg.nvid + ".zip";
							sizeBytes = LoginConnect
									.getInstance(LoginActivity.this)
									.getUpdateMsg().sizeBytes;
							Logger.e("update size = " + sizeBytes);
							break;
						case 1: // 无更新
							message.what = 1;
							myHandler.sendMessage(message);
							break;
						case 2: // 请求超时
							if(txtQiaopitips != null){
								txtQiaopitips.setVisibility(View.GONE);
							}
							showToast("连接网络失败,请重试");
							// Code 1000 sets the status text; with mUpdateMsg still null, the
							// handler only hides the notice tip.
							Message.obtain(myHandler, 1000, "检测更新失败,请重新登录").sendToTarget();
							showRecheckUpdateDialog(LoginActivity.this);
							break;
						case 3: // 无网络连接
							if(txtQiaopitips != null){
								txtQiaopitips.setVisibility(View.GONE);
							}
							Message.obtain(myHandler, 1000, "检测更新失败,请重新登录").sendToTarget();
							showRecheckUpdateDialog(LoginActivity.this);
							break;
						case 4: // 需要更新apk
							message.what = 4;
							myHandler.sendMessage(message);
							mUpdateMsg = LoginConnect.getInstance(
									LoginActivity.this).getUpdateMsg();
							// Example: a_nvid 7 gives "GameClient_7.apk", saved under
							// DOWNLOADPATH.
							mUpdateMsg.a_fileName = "GameClient_"
									+ mUpdateMsg.a_nvid + ".apk";
							a_sizeBytes = LoginConnect
									.getInstance(LoginActivity.this)
									.getUpdateMsg().a_sizeBytes;
							showUpdateDialog(LoginActivity.this);
						default:
							break;
						}
					}
				});

	}
	private void zipAndCopyToGamePath(){
		// Removes a leftover update.zip and update folder, writes {"version": nvid} to the
		// package-named text file and hides the update panels; any failure, including a JSON
		// error, is caught and only printed.
		try {				
			txtLoading.setText("正在解压数据...");
					txtLoading.setText("正在更新数据...");
					
					File updateZip = new File(LoginConnect.DOWNLOADPATH + "update.zip");
					if(updateZip.exists()){
						updateZip.delete();
					}
					FileUtil.delAllFile(LoginConnect.DOWNLOADPATH + "update/");
					File verFile = new File(LoginConnect.DOWNLOADPATH + getPackageName() + ".txt");//版本更新使用 
					JSONObject jObject = new JSONObject();
					jObject.put("version", LoginConnect.getInstance(LoginActivity.this).getUpdateMsg().nvid);
					LoginConnect.writeTxtFile(verFile, jObject.toString());
					llUpdate.setVisibility(View.GONE);
					mHistoryScroll.setVisibility(View.GONE);
					txtSwitcher.setVisibility(View.GONE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * With isNeedChecked true, copies only when libcocos2d.so is absent, as gotoGame does; with
	 * false, it always overwrites so freshly unpacked libraries replace older copies.
	 */
	private void doCopySos(boolean isNeedChecked){
		if(isNeedChecked){
			if (!new File("/data/data/" + getPackageName() + "/libs/libcocos2d.so")
					.exists()) {
				FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS
						+ "libs/libcocos2d.so", "/data/data/" + getPackageName()
						+ "/libs/libcocos2d.so");
				FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS + "libs/libgame.so",
						"/data/data/" + getPackageName() + "/libs/libgame.so");
			}
		} else {
			FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS
					+ "libs/libcocos2d.so", "/data/data/" + getPackageName()
					+ "/libs/libcocos2d.so");
			FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS + "libs/libgame.so",
					"/data/data/" + getPackageName() + "/libs/libgame.so");
		}
	}

	public void initGameComplited(Boolean isSuc) {
		// Progress messages are stopped first so a late unzip update cannot overwrite the 100%
		// shown next.
		if(mUnzipHandler != null)
			mUnzipHandler.stopUpdate();
		if(txtLoading != null){
			txtLoading.setText("100%");
		}

		if(progressBar != null){
			progressBar.setProgress(100);
		}
		
		if(isSuc){
			// Counts finished unpacks; with TOTAL_COUNT_ZIP = 1, the first success moves the flow
			// on.
			unzipDoneCount++;
			if(unzipDoneCount >= TOTAL_COUNT_ZIP){
				
				ChannelUtils.doDotLog(ChannelUtils.DOT_POSITION_FZZYCG);
				// The bundled zip's version is recorded only when it is newer, so a version
				// installed by an earlier update is never lowered.
				if(isHasZip() && LoginConnect.GameZipVersion > LoginConnect.getInstance(getApplicationContext()).getResVersionCode()){
					LoginConnect.getInstance(LoginActivity.this).setVersionCode(LoginConnect.GameZipVersion);
				} 
				if (qiaopiHandler != null) {
					qiaopiHandler.stopAndHide();
					qiaopiHandler = null;
				}
		
				txtToomoreTips.setVisibility(View.GONE);
				// false forces the libraries to be overwritten from the assets just unpacked.
				doCopySos(false);
				checkUpdate();
				
			
				//统计解压所用时间
				long last = unzipStartTime;
				// unzipStartTime was set when message 1001 started the unzip, so the difference is
				// the unpack time: 125,000 ms gives time 125, minute 2, seconds 5.
				unzipStartTime = System.currentTimeMillis();
				Log.e("555", "time = " + (unzipStartTime - last));
				long time = (unzipStartTime - last) / 1000;
				int minute = (int)(time / 60);
				int seconds = (int)(time % 60);
			}
		}else{
			if (qiaopiHandler != null) {
				qiaopiHandler.stopAndHide();
				qiaopiHandler = null;
			}
			if(txtToomoreTips != null){
				txtToomoreTips.setVisibility(View.GONE);
			}
			// Failure leaves only one way out: a dialog whose single button closes the screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("初始化游戏环境失败.");
			builder.setNegativeButton("退出",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LoginActivity.this.finish();
						}
					});
			builder.show();
		}
	}

	public void onDownloadFailed(final int mode) {
		// The failed task is cancelled and dropped so a retry builds a fresh task, which resumes
		// from the partial file kept on disk.
		if (mDownloadTask != null) {
			mDownloadTask.cancel(true);
			mDownloadTask = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("更新失败，请在更好的网络环境下试试吧?");
		builder.setPositiveButton("重试",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Each retry uses the same folder as the first attempt, DOWNLOADPATH for
						// the APK and DOWNLOADPATH_ZIP for the resource zip, so the partial file
						// is found again.
						if (mode == MODE_DOWNLOAD_APK) {
							mDownloadTask = new DownloadTask(mode, new File(
									LoginConnect.DOWNLOADPATH), mUpdateMsg.a_fileName, a_sizeBytes);
							mDownloadTask
									.execute(LoginConnect.getInstance(
											LoginActivity.this)
											.getApkUpdateLink());
						} else {
							mDownloadTask = new DownloadTask(MODE_DOWNLOAD_UPDATE, new File(
									LoginConnect.DOWNLOADPATH_ZIP), mUpdateMsg.fileName, sizeBytes);
							mDownloadTask.execute(LoginConnect.getInstance(
									LoginActivity.this).getUpdateLink());
						}

					}
				});
		builder.setNegativeButton("退出",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.finish();
					}
				});
		builder.show();
	}

	/**
	 * 获取Tips信息
	 */
	private void getTipsArray() {
		// Prefers tips.txt from the unpacked assets and falls back to the tips LoginConnect reads
		// from the raw resource.
		File file = new File(LoginConnect.GAMEPATH_ASSETS + "tips.txt");
		if (!file.exists()) {
			tips = LoginConnect.getInstance(this).readRawFileString();
		} else {
			tips = LoginConnect.getInstance(this).readTipsTxt(file);
		}
	}

	/**
	 * Static, so they outlive a single instance; gotoGame, initGameComplited and onDestroy null
	 * them to drop this screen's views.
	 */
	private static QiaopiHandler qiaopiHandler = null;
	private static UnzipHandler mUnzipHandler = null;
	/**
	 * Number of successful unpacks initGameComplited waits for before continuing.
	 */
	private final int TOTAL_COUNT_ZIP = 1;
	private int unzipDoneCount = 0;
	/**
	 * Main-thread handler that drives the screen; background threads and callbacks post codes here
	 * rather than touching views themselves.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			
			// Checked outside the else-if chain; 4244 matches no other branch, while
			// TYPE_UNZIP_AFTERDOWNLOAD (4245) matches none at all and only reaches the final hide.
			if (message.what == TYPE_UNZIP_FIRSTUNZIP) {
				initGameComplited(true);
			}

			// 1 = no update: go to the game now, or, if DownloadService says a background download
			// should be shown, start it and wait for its broadcasts.
			if (message.what == 1) {
				boolean showDownload = DownloadService.getShowDownload(LoginActivity.this);
				if(!showDownload){
					loadingBar.setVisibility(View.GONE);
					llUpdate.setVisibility(View.GONE);
					mHistoryScroll.setVisibility(View.GONE);
					gotoGame();
				}else{				
					startBackgroundDownload();		
				}
			} else if (message.what == 0) {
				// 0 = resource update available: show the history panel, the update size, the
				// action buttons and the server notice if there is one.
				llUpdate.setVisibility(View.VISIBLE);
				if (mHistoryScroll.getVisibility() != View.VISIBLE) {
					mHistoryScroll.setVisibility(View.VISIBLE);
					mHistoryScroll.showHistoryDisplay();
				}

				txtSwitcher.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
				txtLoading.setText("有新版本,"
						+ LoginConnect.getInstance(getApplicationContext())
								.getUpdateMsg().size + ",是否更新？");
				rlUpdateAction.setVisibility(View.VISIBLE);
				if(mUpdateMsg != null && mUpdateMsg.noticeStr != null && mUpdateMsg.noticeStr.length() > 0){
					txtQiaopitips.setVisibility(View.VISIBLE);
					txtQiaopitips.setText(mUpdateMsg.noticeStr);
				} else {
					txtQiaopitips.setVisibility(View.GONE);
				}
			} else if (message.what == 4) {
				// 4 = new APK required; the panels are hidden and the dialog itself comes from
				// checkUpdate.
				txtSwitcher.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
				llUpdate.setVisibility(View.GONE);
				mHistoryScroll.setVisibility(View.GONE);
			} else if (message.what == 1000) {

				// 1000 = status text in obj; when an update message exists it also marks the start
				// of an unpack, resetting progress to percent mode (type 2) and restarting the tip
				// rotator.
				txtLoading.setText((String) message.obj);
				if (mUpdateMsg == null){
					if(txtQiaopitips != null){
						txtQiaopitips.setVisibility(View.GONE);
					}
				} else {
					if(mUnzipHandler != null){
						mUnzipHandler.startUpdate(2);
					}
					
					// The old rotator is stopped before it is replaced, so two rotators never post
					// to the same views.
					if (qiaopiHandler != null) {
						qiaopiHandler.stop();
						qiaopiHandler = null;
					}
					qiaopiHandler = new QiaopiHandler(getApplicationContext(),
							progressBar, txtQiaopitips, txtLoading);
					qiaopiHandler.start();

					// Example: sizeBytes 30,000,000 exceeds 20,971,520, so the warning is shown.
					if(mUpdateMsg != null && mUpdateMsg.sizeBytes > BYTES_TOOMORE){
						txtToomoreTips.setVisibility(View.VISIBLE);
					} else {
						txtToomoreTips.setVisibility(View.GONE);
					}
				}

			} else if (message.what == 1001) {
				// 1001 = sent one second after the title animation ends.
				imageTitle.setVisibility(View.GONE);
				llMain.setVisibility(View.VISIBLE);
				
				if(isHasZip()){
					// Example: bundled version 5 over recorded version 3 unpacks game.zip first; a
					// recorded 5 or higher goes straight to checkUpdate.
					if(LoginConnect.GameZipVersion > LoginConnect.getInstance(getApplicationContext()).getResVersionCode()){
						llUpdate.setVisibility(View.VISIBLE);
						if (mHistoryScroll.getVisibility() != View.VISIBLE) {
							mHistoryScroll.setVisibility(View.VISIBLE);
							mHistoryScroll.showHistoryDisplay();
						}

						// Type 1 shows the initialising text instead of "0%".
						if(mUnzipHandler != null)
							mUnzipHandler.startUpdate(1);
						unzipStartTime = System.currentTimeMillis();
						// The unzip runs on a new thread; when done, doUnzip sends
						// TYPE_UNZIP_FIRSTUNZIP back here, which calls initGameComplited.
						unzip(myHandler, "game.zip", LoginConnect.GAMEPATH_ASSETS,
								TYPE_UNZIP_FIRSTUNZIP);

						qiaopiHandler = new QiaopiHandler(getApplicationContext(),
								progressBar, txtQiaopitips, txtLoading);
						qiaopiHandler.start();
						txtToomoreTips.setVisibility(View.VISIBLE);
					} else {
						checkUpdate();
					}
				}else {
					checkUpdate();
				}
			} else if (message.what == 1003) {
				// 1003 = reposts itself every second to show the bar's percent as text;
				// DownloadTask starts it in onPreExecute and removes it when the transfer ends.
				txtLoading.setText("下载进度:" + progressBar.getProgress() + "%...");
				Message tempMessage = myHandler.obtainMessage();
				tempMessage.what = 1003;
				myHandler.sendMessageDelayed(tempMessage, 1000);
			} else if (message.what == 1007) {
				// 1007 = resource update fully installed: show the new version and enter the game.
				txtVersion.setText("资源版本:"+mUpdateMsg.nvid);
				txtSwitcher.setVisibility(View.GONE);
				llUpdate.setVisibility(View.GONE);
				mHistoryScroll.setVisibility(View.GONE);
				gotoGame();
			}
			// Every message ends by hiding the tip switcher.
			if(txtSwitcher != null){
					txtSwitcher.setVisibility(View.GONE);
			}
		}
	};

	private void platTitleBg() {
		 // Scales the title from 140% down to 100% about its centre over one second, with an
		 // anticipate-overshoot curve.
		 Animation titleAnimation = new ScaleAnimation(1.4f, 1, 1.4f, 1, 
				 Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  
		 titleAnimation.setInterpolator(this, android.R.anim.anticipate_overshoot_interpolator);
		 titleAnimation.setDuration(1000);
		 imageTitle.startAnimation(titleAnimation);
		 titleAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// An extra one-second pause follows the animation before message 1001.
						Message tempMessage = myHandler.obtainMessage();
						tempMessage.what = 1001;
						myHandler.sendMessageDelayed(tempMessage, 1000);
					}
				});
	}

	/**
	 * 退出键的动作
	 */
	@Override
	public void onBackPressed() {
		// super finishes the activity, then System.exit(0) ends the whole process, including any
		// running download or unzip thread.
		super.onBackPressed();
		System.exit(0);
	}

	/**
	 * Retry runs checkUpdate again and exit closes the screen; show() is wrapped so a failure to
	 * attach the window is logged rather than thrown.
	 */
	private void showRecheckUpdateDialog(Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("温馨提示");
		builder.setMessage("检测更新失败，是否重试？");
		builder.setNegativeButton("退出",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.dismiss();
					}
				});
		builder.setPositiveButton("重试",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						checkUpdate();
					}
				});
		try {
			builder.show();
		} catch (Exception e) {
			Logger.e(e.getMessage());
			e.printStackTrace();
		}
	}

	private void showUpdateDialog(Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("更新提示:");
		// The text includes the new APK version, whether Wi-Fi is on and the APK size; cancel
		// closes the screen, since play cannot go on without the new APK.
		builder.setMessage("新版本："
				+ LoginConnect.getInstance(context).getUpdateMsg().a_nvid
				+ "\n主公使用的网络"
				+ (Tools.isWifiEnabled(context) ? "为" : "不为")
				+ "wifi,"
				+ "要马上更新吗？" + "\n文件大小为："
				+ LoginConnect.getInstance(context).getUpdateMsg().a_size);
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.dismiss();
					}
				});
		builder.setPositiveButton("更新",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Positive choice downloads the APK into DOWNLOADPATH with the name and
						// size stored by checkUpdate's status-4 branch.
						mDownloadTask = new DownloadTask(MODE_DOWNLOAD_APK,
								new File(LoginConnect.DOWNLOADPATH),
								mUpdateMsg.a_fileName, a_sizeBytes);
						mDownloadTask
								.execute(LoginConnect.getInstance(
										LoginActivity.this).getApkUpdateLink());
					}
				});
		try {
			builder.show();
		} catch (Exception e) {
			Logger.e(e.getMessage());
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------
	class TipHandler extends Handler {

		String[] tipsArray;
		int index;

		@Override
		public void handleMessage(Message msg) {
			// Each tick shows a random tip and schedules the next one 5 seconds later; an empty or
			// null list ends the loop.
			if (msg.what == 0) {
				if (tips != null && tips.size() > 0) {
					// 随机值展示
					int index = LoginConnect.getRandom(0,
							tips.size() - 1);
					txtSwitcher.setText(Html.fromHtml(tips.get(index)));

					index++;
					sendEmptyMessageDelayed(0, 5000);

				}
			}
		}

		public void setTips(int resId) {
			tipsArray = getResources().getStringArray(resId);
		}

		public void showTips() {
			// Clearing pending ticks first keeps repeated calls from running two loops.
			removeMessages(0);
			sendEmptyMessage(0);
		}
	}

	/**
	 * 判断是否有游戏数据包
	 */
	private boolean isHasZip() {
		// Opening the asset is the existence test: AssetManager.open throws when the file is
		// missing, which yields false; the stream is closed at once.
		boolean isHasZip = false;
		try {
			InputStream fis = getResources().getAssets().open("game.zip");
			if (null == fis) {
				isHasZip = false;
				fis.close();
			} else {
				isHasZip = true;
				fis.close();
			}
		} catch (Exception exception) {
			isHasZip = false;
		}
		return isHasZip;
	}

	BackgroundDownloadMsgReceiver mReceiver = null;
	boolean mReceiverRegisted = false;
	boolean mGotoGame = false;
	
	/**
	 * The receiver is registered before the service starts, so no early broadcast is missed; its
	 * action is the DownloadService class name.
	 */
	private void startBackgroundDownload() {
		loadingBar.setVisibility(View.VISIBLE);
		mReceiver = new BackgroundDownloadMsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadService.class.getName());
		registerReceiver(mReceiver, intentFilter);
		mReceiverRegisted = true;
		System.out.println("login start!!!!!!!!!!");
		DownloadService.startServiceToDownloadList(this);
	}

	public class BackgroundDownloadMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// done = -1 and all = -1 is the end signal; anything else is progress. Missing extras
			// default to 0, which shows 0/0.
			int done = intent.getIntExtra(DownloadService.BROADCAST_DONE, 0);
			int all = intent.getIntExtra(DownloadService.BROADCAST_ALL, 0);
			if (done == -1 && all ==-1) {
				unregisterReceiver(mReceiver);
				mReceiverRegisted = false;
				gotoGame();
				return;
			}
			// Progress keeps the update panel visible, swaps the update and exit buttons for the
			// enter button, and sets the bar's maximum to the total count.
			llUpdate.setVisibility(View.VISIBLE);
			if (mHistoryScroll.getVisibility() != View.VISIBLE) {
				mHistoryScroll.setVisibility(View.VISIBLE);
				mHistoryScroll.showHistoryDisplay();
			}
			txtSwitcher.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			rlUpdateAction.setVisibility(View.VISIBLE);
			btnUpdate.setVisibility(View.INVISIBLE);
			btnFinish.setVisibility(View.INVISIBLE);
			btnEnter.setVisibility(View.VISIBLE);
			progressBar.setMax(all);
			progressBar.setVisibility(View.VISIBLE);
			mFakeDownloadTip.setVisibility(View.VISIBLE);
			progressBar.setProgress(done);
			txtLoading.setText("检查游戏资源完整性: "+ done+"/"+all);
			
		}
	}

	/**
	 * Downloads one file on a worker thread with resume support, then either hands an APK to the
	 * installer or unpacks a resource zip and records its version.
	 */
	class DownloadTask extends AsyncTask<String, Long, Boolean> {

		UnzipCallBack callBack;
		File dir;
		String name;
		long fileSize;
		private ProgressDialog progressDialog;
		int mode;

		public DownloadTask(int _mode, File dir, String name, long fileSize) {
			this.dir = dir;
			this.name = name;
			this.fileSize = fileSize;
			this.mode = _mode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// APK mode shows a non-cancellable dialog whose only button closes the screen; update
			// mode uses the inline bar and starts the 1003 ticker.
			if (mode == MODE_DOWNLOAD_APK) {
				progressDialog = new ProgressDialog(LoginActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle("提示");
				progressDialog.setMessage("正在下载新版本中,请稍等...");
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(false);
				progressDialog.setButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								LoginActivity.this.finish();
							}
						});
				progressDialog.show();

			} else {
				txtLoading.setText("正在下载更新包...");
				progressBar.setProgress(0);

				Message tempMessage = myHandler.obtainMessage();
				tempMessage.what = 1003;
				myHandler.sendMessage(tempMessage);

				callBack = new UnzipCallBack() {

					@Override
					public void run(int maxFileSize, int progress) {
					}
				};
			}
		}

		/**
		 * Returns the response entity, or null when there is no network, the status is 400 or
		 * higher, or the request throws; a positive startPos asks only for the remaining bytes.
		 */
		public HttpEntity connectToURL(Context context, String requestURL,
				long startPos) {
			HttpEntity entity = null;
			Logger.d(requestURL + "startPos:" + startPos);
			if (!Tools.isConnect(context)) {
				Logger.w("no net");
			} else {

				if (!Tools.isCmwap(context)) {
					// Only spaces are escaped; other characters are sent as given.
					String encodedUrl = requestURL.replaceAll(" ", "%20");
					try {
						HttpGet http = new HttpGet(
								encodedUrl);
						if (startPos > 0) {
							// Example: 1,048,576 bytes already on disk gives "bytes=1048576-",
							// asking for the rest of the file.
							http.addHeader("Range", "bytes=" + startPos + "-");
							Logger.e("http.addHeader====================");
						}
						HttpParams httpParameters = new BasicHttpParams();
						// 设置连接超时和 Socket 超时
						HttpConnectionParams.setConnectionTimeout(
								httpParameters, Tools.TIME_OUT_DUR);
						HttpConnectionParams.setSoTimeout(httpParameters,
								Tools.SO_TIME_OUT_DUR);
						HttpClient client = new DefaultHttpClient(httpParameters);
						HttpResponse response = client.execute(http);
						// For error statuses the body is consumed and the connection manager shut
						// down, so the connection is released before returning null.
						if (response.getStatusLine().getStatusCode() >= 400) {
							Logger.d("code:"
									+ response.getStatusLine().getStatusCode());
							EntityUtils.consume(response.getEntity());
							client.getConnectionManager().shutdown();
							return null;
						}
						entity = response.getEntity();
						return entity;
					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(Tools.class, e.getMessage());
					}
				} else {
					try {

						// cmwap下先经代理访问一次wap页面，再下载目标地址
						String temprequestURL = "http://wap.baidu.com/";
						long startTime = System.currentTimeMillis();
						URL tempurl = new URL(temprequestURL);
						HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");// 代理服务器
						HttpHost target = new HttpHost(tempurl.getHost(),
								tempurl.getPort(), "http");// 访问目标

						HttpClient client1;
						HttpGet http1 = new HttpGet(temprequestURL.replaceFirst(
								"http://" + tempurl.getHost(), ""));
						HttpParams httpParameters1 = new BasicHttpParams();
						// 设置连接超时和 Socket 超时
						HttpConnectionParams.setConnectionTimeout(
								httpParameters1, Tools.TIME_OUT_DUR);
						HttpConnectionParams.setSoTimeout(httpParameters1,
								Tools.SO_TIME_OUT_DUR);
						client1 = new DefaultHttpClient(httpParameters1);
						client1.getParams().setParameter(
								ConnRoutePNames.DEFAULT_PROXY, proxy);// 设置代理
						HttpClientParams.setRedirecting(httpParameters1, false);// 设置不进行跳转
						EntityUtils.consume(client1.execute(target, http1).getEntity());
						client1.getConnectionManager().shutdown();

						long endTime = System.currentTimeMillis();
						Logger.d("first wap use:" + (endTime - startTime) + "ms");

						String encodedUrl = requestURL.replaceAll(" ", "%20");
						URL url = new URL(encodedUrl);
						HttpHost proxy1 = new HttpHost("10.0.0.172", 80, "http");// 代理服务器
						HttpHost target1 = new HttpHost(url.getHost(),
								url.getPort(), "http");// 访问目标

						HttpClient client;
						HttpGet http = new HttpGet(encodedUrl.replaceFirst(
								"http://" + url.getHost(), ""));

						if (startPos > 0) {
							http.addHeader("Range", "bytes=" + startPos + "-");
						}
						HttpParams httpParameters = new BasicHttpParams();
						// 设置连接超时和 Socket 超时
						HttpConnectionParams.setConnectionTimeout(
								httpParameters, Tools.TIME_OUT_DUR);
						HttpConnectionParams.setSoTimeout(httpParameters,
								Tools.SO_TIME_OUT_DUR);
						client = new DefaultHttpClient(httpParameters);
						client.getParams().setParameter(
								ConnRoutePNames.DEFAULT_PROXY, proxy1);// 设置代理
						HttpResponse response = client
								.execute(target1, http);
						if (response.getStatusLine().getStatusCode() >= 400) {
							Logger.d("code:"
									+ response.getStatusLine().getStatusCode());
							EntityUtils.consume(response.getEntity());
							client.getConnectionManager().shutdown();
							return null;
						}
						entity = response.getEntity();
						return entity;
					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(Tools.class, e.getMessage());
					}
				}

			}
			return entity;
		}

		/**
		 * Resumes from the existing file's length, seeks the RandomAccessFile there and appends;
		 * it returns true once the stream ends without error, and the caller then checks the final
		 * length.
		 */
		public boolean downloadFile(Context context, String requestURL,
				File dir, String name) {

			String encodedUrl = requestURL.replace(" ", "%20");
			RandomAccessFile output = null;
			InputStream inputStream = null;
			try {
				HttpEntity entity = null;
				File file = new File(dir, name);
				long startPos = 0;
				if (file.exists()) // 断点续传判断
					startPos = file.length();
				entity = connectToURL(context, encodedUrl, startPos);
				if (entity == null) {
					Logger.e("entity == null");
					return false;
				}
				// For a ranged request this is the remaining length, and -1 when unknown; both
				// zero and unknown count as failure.
				long left = entity.getContentLength();
				if (left <= 0) {
					Logger.e("length\t <= 0");
					return false;
				}

				Logger.e("left length=" + left);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				byte[] b = new byte[4096];

				output = new RandomAccessFile(new File(dir, name), "rw");
				output.seek(startPos);
				inputStream = entity.getContent();
				int readLength;

				while ((readLength = inputStream.read(b)) > 0) {
					output.write(b, 0, readLength);
					startPos += readLength;
					// The published value is the absolute file position, so the percentage
					// includes bytes from earlier attempts.
					publishProgress(startPos);

				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(Tools.class, e.getMessage());
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
				}

			}
			return false;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Defaults to true so a file that is already complete skips the transfer and goes
			// straight to install or unpack.
			Boolean result = true;
			
			File f = new File(dir,name);
			// Equal length means already complete, greater means the file no longer matches the
			// server and is restarted, shorter or missing means resume.
			if(f.exists() && f.length() == fileSize){
				System.out.println("包下载完成");
			}else if(f.exists() && f.length() > fileSize){
				System.out.println("包大于服务端，删除重新下载");
				f.delete();
				result = downloadFile(LoginActivity.this, params[0],
						dir, name);
			}else{
				System.out.println("继续下载，有可能是断点，有可能是从头开始");
				result = downloadFile(LoginActivity.this, params[0], dir, name);
			}
			// removed on the main thread, so that a 1003 being handled there cannot send the next
			// one after the removal
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					if (myHandler.hasMessages(1003)) {
						myHandler.removeMessages(1003);
					}
				}
			});
			if (result) {
				// Success needs the exact server size: with fileSize 5,000,000 and 4,999,000 bytes
				// on disk this is a failure, and a retry resumes from 4,999,000.
				if (f.length() == fileSize) { // 下载完成
					if (mode == MODE_DOWNLOAD_APK) {
						System.out.println("apk包下载完成");
						return true;
					} else {
						System.out.println("资源包下载完成");
						try {
							// Code 1000 with text switches the screen into unpack mode: progress
							// reset, tip rotator and size warning.
							Message tempMessage = myHandler.obtainMessage();
							tempMessage.what = 1000;
							tempMessage.obj = "正在解压数据...";
							tempMessage.sendToTarget();

							System.out.println("开始解压资源包");
							
							// doUnzip runs on this worker thread, so the unpack finishes before
							// the zip folder is deleted; the TYPE_UNZIP_AFTERDOWNLOAD message it
							// sends only hides the switcher.
							doUnzip(myHandler, LoginConnect.DOWNLOADPATH_ZIP+name, LoginConnect.GAMEPATH, TYPE_UNZIP_AFTERDOWNLOAD);

							System.out.println("资源包解压成功，删除残留资源包");

							// Emptying the download folder stops the next update from resuming
							// into this finished file.
							FileUtil.delAllFile(LoginConnect.DOWNLOADPATH_ZIP);

							System.out.println("覆盖原有data下的数据");

							// 重新拷贝cocos2dx与lib库文件
							FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS
									+ "libs/libcocos2d.so",
									"/data/data/" + getPackageName()
											+ "/libs/libcocos2d.so");
							FileUtil.fileCopy(LoginConnect.GAMEPATH_ASSETS
									+ "libs/libgame.so", "/data/data/"
									+ getPackageName() + "/libs/libgame.so");

							System.out.println("修改版本号");

							// The new version is recorded only after unpacking and copying the
							// libraries, so an interrupted install keeps the old number.
							LoginConnect
									.getInstance(LoginActivity.this)
									.setVersionCode(
											LoginConnect
													.getInstance(LoginActivity.this)
													.getUpdateMsg().nvid);
							System.out.println("更新资源包完成");
							return true;
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("资源包解压出现异常");
						}
					}

				} else if (f.length() > fileSize) {
					if (mode == MODE_DOWNLOAD_APK) {
						System.out.println("apk包下载超出服务端总大小");
					} else {
						System.out.println("资源包下载超出服务端总大小");
					}

				} else {
					if (mode == MODE_DOWNLOAD_APK) {
						System.out.println("apk包下载失败");
					} else {
						System.out.println("资源包下载失败");
					}
				}
			}
			// Every branch other than the two successes ends here; a file left too long is deleted
			// by the next attempt's length check.
			return false;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			Logger.d("update:" + values[0] + "/" + fileSize);
			// Long arithmetic keeps position × 100 from overflowing: 2,500,000 of 10,000,000 gives
			// 25.
			int percent = (int) ((values[0] * 100) / fileSize);
			if (mode == MODE_DOWNLOAD_APK) {
				progressDialog.setProgress(percent);
			} else {
				progressBar.setMax(100);
				progressBar.setProgress(percent);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A success is logged to ChannelUtils in either mode.
			if(result){
				ChannelUtils.doDotLog(ChannelUtils.DOT_POSITION_ZLGXCG);
			}
			if (mode == MODE_DOWNLOAD_APK) {
				if (result) {
					progressDialog.dismiss();

					// Opens the APK with a VIEW intent and the package-archive type so the system
					// installer handles it, then closes this screen.
					File apkfile = new File(dir, name);
					Uri uri = Uri.fromFile(apkfile);
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					startActivity(intent);

					finish();
				} else {
					progressDialog.dismiss();
					onDownloadFailed(mode);
				}
			} else {
				if (result) {
				// 1007 shows the new version and enters the game.
				Message tempMessage = myHandler.obtainMessage();
				tempMessage.what = 1007;
				myHandler.sendMessage(tempMessage);

				} else {
					onDownloadFailed(mode);
				}
			}

		}
	}

	// ------------------------------------------------------

	/**
	 * 读取assets中qiaopi_tips.txt的提示文本
	 * 
	 * @return 按逗号拆分后的提示列表
	 */
	public ArrayList<String> getQiaopiTipsFromFile() {
		// Lines are joined with no separator and then split on commas: lines "a,b" and "c,d" give
		// "a,bc,d", so the tips are a, bc and d. An empty file gives one empty tip, and a missing
		// file gives an empty list.
		ArrayList<String> temp = new ArrayList<String>();
		String[] tempstr = null;
		InputStream fis;
		StringBuilder sb;
		try {
			fis = getAssets().open("qiaopi_tips.txt");
			InputStreamReader inputStreamReader = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			sb = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			tempstr = sb.toString().split(",");
			if (tempstr.length > 0) {
				for (int i = 0; tempstr != null && i < tempstr.length; i++) {
					temp.add(tempstr[i]);
				}
			}
			bufferedReader.close();
			inputStreamReader.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}

	// ------------------------------------------------------

	private static long unzipStartTime = 0;

	// 解压类型
	private final int TYPE_UNZIP_FIRSTUNZIP = 4244;
	/**
	 * Unzip types sent back to the handler when doUnzip finishes; FIRSTUNZIP also makes doUnzip
	 * treat the path as an asset name.
	 */
	private final int TYPE_UNZIP_AFTERDOWNLOAD = 4245;

	private DownloadTask mDownloadTask = null;
	private AsyncCopyData mAsyncCopyData = null;

	/**
	 * Implemented in the native library loaded by the static initializer.
	 */
	public native void unZipFileToDir(String zipFilepath, String destDir);

	/**
	 * Runs doUnzip on a new thread so the UI keeps responding during the bundled unpack.
	 */
	public void unzip(final Handler mHandler, final String zipFilepath,
			final String destDir, final int type) {
		(new Thread(new Runnable() {
			public void run() {
				doUnzip(mHandler, zipFilepath, destDir, type);
			}
		})).start();
	}

	public void doUnzip(final Handler mHandler, final String zipFilepath,
			final String destDir, final int type) {
		String filepath = zipFilepath;
		// For the first unpack the asset is copied to the root of external storage and unpacked
		// from there: "game.zip" becomes "<external storage>/game.zip".
		if (type == TYPE_UNZIP_FIRSTUNZIP) {
			CopyFile.copy(ChannelUtils.mContext, zipFilepath, Environment
					.getExternalStorageDirectory().getAbsolutePath(),
					zipFilepath, null);
			filepath = Environment.getExternalStorageDirectory() + "/"
					+ zipFilepath;
		}
		unZipFileToDir(filepath, destDir);
		mHandler.sendEmptyMessage(type);
	}

	/**
	 * Static, so it can be called from any thread without an activity reference; messages are
	 * queued only while mUnzipHandler accepts updates.
	 */
	public static void doUpdateProgress(int maxFileSize, int progress) {

		Message obtain = new Message();
		obtain.arg1 = maxFileSize;
		obtain.arg2 = progress;
		obtain.what = UNZIP_UPDATE_PROGRESS;
		if(mUnzipHandler != null && mUnzipHandler.isUpdating())
			mUnzipHandler.sendMessage(obtain);
	}
	
	class QiaopiHandler extends Handler {
		/**
		 * MAX_VALUE is both the tip-switch message code and, times 1000, the interval: M_VALUE =
		 * 2000 ms.
		 */
		private static final int MAX_VALUE = 2;
		private static final int M_VALUE = 1000 * MAX_VALUE;
		
		private TextView mTxtTips;
		private TextView mTxtBar;
		private ProgressBar mPb;
		private boolean isStoped = false;
		private ArrayList<String> allTips = new ArrayList<String>();
		private int curCount = 0;
		private long lastTime = 0;
		private Context mContext;

		QiaopiHandler(Context appContext, ProgressBar pb, TextView tv1, TextView tv2) {
			mContext = appContext;
			mTxtTips = tv1;
			mTxtBar = tv2;
			mPb = pb;
			isStoped = false;
			allTips = getQiaopiTipsFromFile();
			curCount = 0;
		}

		/**
		 * The flag makes already-delivered messages do nothing, and both codes are removed from
		 * the queue.
		 */
		public void stop() {
			isStoped = true;
			removeMessages(0);
			removeMessages(MAX_VALUE);
		}

		public void stopAndHide() {
			stop();
			mTxtTips.setVisibility(View.GONE);
		}
		

		/**
		 * Shows the bar, tip and status text, restarts the 2-second timer, shows the next tip and
		 * begins polling with message 0.
		 */
		public void start() {
			isStoped = false;
			if (mPb.getVisibility() != View.VISIBLE)
				mPb.setVisibility(View.VISIBLE);
			if (mTxtTips.getVisibility() != View.VISIBLE)
				mTxtTips.setVisibility(View.VISIBLE);
			if (mTxtBar.getVisibility() != View.VISIBLE)
				mTxtBar.setVisibility(View.VISIBLE);
			lastTime = System.currentTimeMillis();
			reset();
			sendEmptyMessageDelayed(0, 2);
		}


		public void reset() {
			// Wraps back to the first tip past the end; the list must hold at least one tip, since
			// index 0 is read after wrapping.
			if (curCount < 0 || curCount >= allTips.size()) {
				curCount = 0;
			}
			if (mTxtTips != null)
				mTxtTips.setText(allTips.get(curCount));
			curCount++;
		}

		
		@Override
		public void handleMessage(Message msg) {
			if (!isStoped) {
				switch (msg.what) {
				case 0:
					long curTime = System.currentTimeMillis();
					// 切换tips
					if ((curTime - lastTime) >= M_VALUE) {
						sendEmptyMessageDelayed(MAX_VALUE, 1);
					} else {
						sendEmptyMessageDelayed(0, (int) (Math.random() * 10));
					}
					break;
				case MAX_VALUE:
					start();
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	class UnzipHandler extends Handler {
		private ProgressBar pb = null;
		private TextView tx = null; 
		/**
		 * Starts true, so progress is accepted even before startUpdate is called.
		 */
		private boolean isUpdating = true;

		public UnzipHandler(ProgressBar tempPb, TextView tempTx) {
			pb = tempPb;
			tx = tempTx;
			isUpdating = true;
		}

		/**
		 * Resets the bar to 0 of 100; type 1 shows the initialising text, any other type "0%".
		 */
		public void startUpdate(int type) {
			isUpdating = true;
			if (pb != null) {
				pb.setProgress(0);
				pb.setMax(100);
			}
			if (tx != null){
				if(type == 1)
					tx.setText("正在初始化环境。。。");
				else 
					tx.setText("0%");
			}
		}
		
		public void stopUpdate(){
			// Turning the flag off makes doUpdateProgress stop queuing, and queued progress is
			// dropped so it cannot overwrite the final value.
			isUpdating = false;
			if(hasMessages(UNZIP_UPDATE_PROGRESS)){
				removeMessages(UNZIP_UPDATE_PROGRESS);
			}
		}

		public boolean isUpdating() {
			return isUpdating;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UNZIP_UPDATE_PROGRESS) {
				// Computed in double and then truncated: 300 of 1200 gives 25.
				int progress = (int) (msg.arg2 * 100.0 / msg.arg1);
				if (pb != null) {
					pb.setMax(100);
					pb.setProgress(progress);
				}
				if (tx != null)
					tx.setText("" + progress + "%");
			}
		}
	}

}
